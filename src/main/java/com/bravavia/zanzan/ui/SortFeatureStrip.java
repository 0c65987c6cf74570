/*
 * Shows a row of three equal cells, one per sort feature (color, shape, size), each with a caption
 * above a swatch. The swatch reflects the value the data supplier reports at that moment. The
 * supplier is read on every onDraw and every refreshDescriptions call, so the strip keeps no copy
 * of the data. A new value appears after an invalidate, but the spoken content descriptions change
 * only when refreshDescriptions runs. The strip sizes each cell to a third of its width and leaves
 * a gap below the row, and each cell paints its own rounded background and the swatch under its
 * label.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Top summary of the current sort feature values.
 */
public final class SortFeatureStrip extends ViewGroup {

    /**
     * These are the keys read from the supplied JSON object; their order matches the label array
     * in the constructor and fixes the left-to-right cell order.
     */
    private static final String[] FEATURES = {"color", "shape", "size"};

    public final Supplier<JSONObject> dataSupplier;
    public final FeatureCell[] featureCells = new FeatureCell[FEATURES.length];

    public SortFeatureStrip(Context context, Supplier<JSONObject> dataSupplier) {
        super(context);
        this.dataSupplier = dataSupplier;
        setTag("sort-feature-strip");
        int[] labels = {
                R.string.zz_sort_feature_color,
                R.string.zz_sort_feature_shape,
                R.string.zz_sort_feature_size
        };
        for (int i = 0; i < FEATURES.length; i++) {
            FeatureCell cell = new FeatureCell(context, FEATURES[i], labels[i]);
            featureCells[i] = cell;
            addView(cell);
        }
        refreshDescriptions();
    }

    public void refreshDescriptions() {
        for (FeatureCell cell : featureCells) {
            JSONObject data = dataSupplier.get();
            // There are three cases. No data object gives the choose text. A missing or negative
            // key gives unknown, because optInt falls back to -1. Any other value gives known. The
            // cell's caption fills the string's placeholder.
            int label = data == null
                    ? R.string.zz_sort_feature_choose
                    : data.optInt(cell.feature, -1) < 0
                    ? R.string.zz_sort_feature_unknown
                    : R.string.zz_sort_feature_known;
            cell.setContentDescription(getContext().getString(label, cell.label.getText()));
            // The redraw keeps the swatch in step with the data just read for the description.
            cell.invalidate();
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int rowHeight = 0;
        for (FeatureCell cell : featureCells) {
            // Each cell is measured at exactly a third of the width with unbounded height, and the
            // row takes the tallest result.
            cell.measure(MeasureSpec.makeMeasureSpec(width / FEATURES.length, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, cell.getMeasuredHeight());
        }
        // The extra gap height is added here and left empty below the cells by onLayout.
        setMeasuredDimension(width, rowHeight + pixelSize(R.dimen.zz_sort_scene_gap));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < featureCells.length; i++) {
            FeatureCell cell = featureCells[i];
            // Edges are computed from the full width at each boundary, so rounding leaves no
            // uncovered pixels: width 1000 gives 0–333, 333–666 and 666–1000.
            int cellLeft = getWidth() * i / FEATURES.length;
            int cellRight = getWidth() * (i + 1) / FEATURES.length;
            cell.layout(cellLeft, 0, cellRight, getHeight() - pixelSize(R.dimen.zz_sort_scene_gap));
        }
    }

    public final int pixelSize(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    /**
     * As an inner class, each cell reads the outer strip's supplier and pixelSize.
     */
    public final class FeatureCell extends ViewGroup {

        public final String feature;
        public final TextView label;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public FeatureCell(Context context, String feature, int labelResId) {
            super(context);
            this.feature = feature;
            setTag("sort-feature:" + feature);
            // A ViewGroup skips onDraw unless this flag is cleared.
            setWillNotDraw(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setIncludeFontPadding(false);
            label.setText(labelResId);
            label.setTextColor(context.getColor(R.color.zz_feeling_accent));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_sort_scene_label));
            label.setBackgroundColor(Color.TRANSPARENT);
            addView(label);
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            label.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The cell height is the caption height plus a fixed swatch area.
            setMeasuredDimension(width, label.getMeasuredHeight()
                    + pixelSize(R.dimen.zz_sort_feature_height));
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            label.layout(0, 0, getWidth(), label.getMeasuredHeight());
        }

        @Override
        public void onDraw(Canvas canvas) {
            float radius = pixelSize(R.dimen.zz_sort_scene_gap);
            paint.setColor(getContext().getColor(R.color.zz_feeling_paper));
            // The background is inset horizontally by a quarter of the corner radius, so
            // neighboring cells show a small gap between them.
            canvas.drawRoundRect(radius / 4, 0, getWidth() - radius / 4, getHeight(),
                    radius, radius, paint);
            JSONObject data = dataSupplier.get();
            // The swatch fills the space under the caption, inset by the full radius on the left
            // and right.
            RectF swatch = new RectF(radius, label.getBottom(), getWidth() - radius, getHeight());
            if (data == null || data.optInt(feature, -1) < 0) {
                paint.setColor(getContext().getColor(R.color.zz_feeling_accent));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(pixelSize(R.dimen.zz_sort_feature_symbol));
                // ascent is negative, so subtracting half of ascent plus descent moves the
                // baseline down until the glyphs sit centered on the swatch.
                float textY = swatch.centerY() - (paint.ascent() + paint.descent()) / 2f;
                canvas.drawText(getContext().getString(data == null
                                ? R.string.zz_sort_feature_empty
                                : R.string.zz_sort_feature_question),
                        swatch.centerX(), textY, paint);
            } else {
                // The painter receives a two-element array holding the feature key and its value.
                JSONArray faceup = new JSONArray()
                        .put(feature)
                        .put(data.optInt(feature));
                SceneCardPainter.drawItem(canvas, getContext(), paint, swatch, faceup, true);
            }
        }
    }
}
