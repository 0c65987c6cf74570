/*
 * Gives plain text views a reading look and formats task text. applyReadingStyle walks a view
 * tree, and each view that isPlainTextView accepts gets wider padding where the layout allows, the
 * reading ink colour and a PaperDrawable background. That drawable works out, at each draw, a
 * rounded filled and stroked box around only the laid-out lines, following padding and vertical
 * gravity. applyTaskStyle separately sizes, aligns and sets the font of one task TextView and pads
 * its container.
 */
package com.bravavia.zanzan.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

import androidx.core.content.res.ResourcesCompat;

public final class FeedbackVisuals {
    /**
     * True only for an exact TextView or AppCompatTextView with no click or long-click handling,
     * no background and no compound drawables; subclasses such as Button and EditText never match.
     */
    public static boolean isPlainTextView(View v) {
        if (v == null) return false;
        if (v.getClass() != TextView.class && v.getClass() != AppCompatTextView.class) return false;
        TextView textView = (TextView) v;
        if (textView.isClickable() || textView.isLongClickable() || textView.getBackground() != null) return false;
        Drawable[] drawables = textView.getCompoundDrawables();
        for (Drawable drawable : drawables) if (drawable != null) return false;
        return true;
    }

    /**
     * Styles v when it is plain, otherwise recurses into each child of a ViewGroup. A styled view
     * then has a background, so a second pass skips it instead of restyling it.
     */
    public static void applyReadingStyle(View v) {
        if (isPlainTextView(v)) {
            TextView view = (TextView) v;
            int sideInset = view.getResources().getDimensionPixelSize(R.dimen.zz_reading_horizontal);
            int verticalInset = view.getResources().getDimensionPixelSize(R.dimen.zz_reading_vertical);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (view.getParent() instanceof LinearLayout || view.getParent() instanceof FrameLayout)) {
                // Padding grows only for wrap-content height in a LinearLayout or FrameLayout, and
                // only up to the inset the box extends past the text: with a 16px inset, left
                // padding 8 becomes 16 and 24 stays 24.
                view.setPadding(Math.max(sideInset, view.getPaddingLeft()), Math.max(verticalInset, view.getPaddingTop()),
                        Math.max(sideInset, view.getPaddingRight()), Math.max(verticalInset, view.getPaddingBottom()));
            }
            view.setTextColor(view.getContext().getColor(R.color.zz_reading_ink));
            view.setBackground(new PaperDrawable(view, false));
        }

        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) applyReadingStyle(group.getChildAt(i));
        }
    }

    /**
     * Most setters below are guarded by a comparison, so repeating the call on an already styled
     * view sets almost nothing again.
     */
    public static void applyTaskStyle(View container, TextView view) {
        if (container == null || view == null) return;
        Resources resources = view.getResources();
        int taskSideInset = resources.getDimensionPixelSize(R.dimen.zz_reading_task_side);
        int taskVerticalInset = resources.getDimensionPixelSize(R.dimen.zz_reading_task_vertical);
        // Only left and top are compared, so right or bottom padding that alone differs is kept.
        if (container.getPaddingLeft() != taskSideInset || container.getPaddingTop() != taskVerticalInset) {
            container.setPadding(taskSideInset, taskVerticalInset, taskSideInset, taskVerticalInset);
        }

        // Long or multi-line text is start-aligned, short text is centred
        boolean singleSentence = view.length() > 32 || view.getText().toString().contains("\n");
        int gravity = singleSentence ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER;
        if (view.getGravity() != gravity) view.setGravity(gravity);

        boolean textCaseTask = !singleSentence && !"self338-task".equals(view.getTag()) && !"self-craft-task".equals(view.getTag());
        float size = resources.getDimension(textCaseTask ? R.dimen.zz_fs_task : R.dimen.zz_reading_task_body);
        // Scene tags override that size, and the reading391-task check below overrides everything
        // because it runs last.
        if ("sort-scene-task".equals(view.getTag()) || "memory-scene-task".equals(view.getTag())
                || "rotation-scene-task".equals(view.getTag()) || "classify-scene-task".equals(view.getTag())
                || "trace-scene-task".equals(view.getTag())) {
            size = resources.getDimension(R.dimen.zz_memory_scene_task);
        }
        if ("reading391-task".equals(view.getTag())) {
            // At a font scale of 1.3 or more the size drops from 18sp to 16sp; the SP conversion
            // still applies the scale.
            float sp = resources.getConfiguration().fontScale >= 1.3f ? 16f : 18f;
            size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
        }
        float currentSize = view.getTextSize();
        // Sizes within 0.1px count as equal, so float rounding causes no change.
        if (Math.abs(currentSize - size) > 0.1f) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }

        int fontId = singleSentence ? R.font.zz_misans_medium : R.font.zz_misans_demibold;
        Typeface typeface = ResourcesCompat.getFont(view.getContext(), fontId);
        if (view.getTypeface() != typeface) view.setTypeface(typeface);
        if (view.getIncludeFontPadding()) view.setIncludeFontPadding(false);

        float lineGap = resources.getDimension(R.dimen.zz_reading_task_line_gap);
        if (view.getLineSpacingExtra() != lineGap) {
            view.setLineSpacing(lineGap, 1f);
        }
        // Unlimited lines and no ellipsis keep task text from being truncated.
        if (view.getMaxLines() != Integer.MAX_VALUE) view.setMaxLines(Integer.MAX_VALUE);
        if (view.getEllipsize() != null) view.setEllipsize(null);
        view.setTextColor(view.getContext().getColor(R.color.zz_reading_ink));
    }

    /**
     * Reads the host TextView's layout, padding and gravity at each draw, so it fits only the view
     * it was built with and follows text changes without being rebuilt.
     */
    public static final class PaperDrawable extends Drawable {
        public final TextView textView;
        public final boolean leafMode;
        public final int paperColor;
        public final int disabledColor;
        public final int edgeColor;
        public final float horizontalInset;
        public final float verticalInset;
        public final float cornerRadius;
        public final float edgeWidth;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF bounds = new RectF();
        /**
         * Applied after every setColor in draw, because setColor also replaces the paint's alpha.
         */
        public int alpha = 255;

        public PaperDrawable(TextView textView, boolean leafMode) {
            this.textView = textView;
            this.leafMode = leafMode;
            this.paperColor = textView.getContext().getColor(leafMode ? R.color.zz_reading_leaf : R.color.zz_reading_paper);
            this.disabledColor = textView.getContext().getColor(R.color.zz_reading_paper);
            this.edgeColor = textView.getContext().getColor(leafMode ? R.color.zz_reading_leaf : R.color.zz_reading_edge);
            this.horizontalInset = textView.getResources().getDimension(R.dimen.zz_reading_horizontal);
            this.verticalInset = textView.getResources().getDimension(R.dimen.zz_reading_vertical);
            this.cornerRadius = textView.getResources().getDimension(R.dimen.zz_reading_corner);
            this.edgeWidth = textView.getResources().getDimension(R.dimen.zz_reading_edge_width);
        }

        @Override public void draw(Canvas canvas) {
            Layout layout = textView.getLayout();
            if (layout == null || textView.length() == 0) return;
            // The box spans from the smallest line start to the largest line end; these are layout
            // coordinates, hence the compound left padding added below.
            float left = Float.MAX_VALUE;
            float right = -Float.MAX_VALUE;
            for (int i = 0; i < layout.getLineCount(); i++) {
                left = Math.min(left, layout.getLineLeft(i));
                right = Math.max(right, layout.getLineRight(i));
            }
            int free = textView.getHeight() - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom();
            int vertical = textView.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            float offset = 0f;
            // The offset reproduces the vertical gravity: with 200px free and a 120px layout,
            // bottom gives 80, centre 40 and any other gravity 0; a layout taller than the space
            // gives 0.
            if (vertical == Gravity.BOTTOM) offset = Math.max(0, free - layout.getHeight());
            else if (vertical == Gravity.CENTER_VERTICAL) offset = Math.max(0f, (free - layout.getHeight()) / 2f);
            float top = textView.getCompoundPaddingTop() + offset;
            // Text bounds grow by the insets, then are kept at least edgeWidth inside each view
            // edge so the stroke is not clipped.
            bounds.set(
                    Math.max(edgeWidth, textView.getCompoundPaddingLeft() + left - horizontalInset),
                    Math.max(edgeWidth, top - verticalInset),
                    Math.min(textView.getWidth() - edgeWidth, textView.getCompoundPaddingLeft() + right + horizontalInset),
                    Math.min(textView.getHeight() - edgeWidth, top + layout.getHeight() + verticalInset));
            // The disabled colour is used only in leaf mode; applyReadingStyle builds non-leaf
            // drawables.
            paint.setColor(leafMode && !textView.isEnabled() ? disabledColor : paperColor);
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            paint.setColor(edgeColor);
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(edgeWidth);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        /**
         * Translucent because rounded corners, the area outside the box and alpha below 255 leave
         * pixels uncovered.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
