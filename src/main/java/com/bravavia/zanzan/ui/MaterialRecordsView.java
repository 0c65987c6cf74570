/*
 * Builds a vertical list describing exactly three material records taken from a JSON array.
 * isValidRecords checks the whole array first. Only when it passes does the constructor add, for
 * each record, a name label, a water label with a row of ten circles, a fold label with a row of
 * ten rounded squares, and optionally a cost label. Each BarView fills as many of its ten markers
 * as its value. Invalid input leaves an empty view that still carries its tag and background.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MaterialRecordsView extends LinearLayout {
    public MaterialRecordsView(Context context, JSONArray records) {
        // Cost labels are shown by default.
        this(context, records, true);
    }

    public MaterialRecordsView(Context context, JSONArray records, boolean showCost) {
        super(context);
        setOrientation(VERTICAL);
        setTag("pr-material-records");
        setBackgroundColor(context.getColor(R.color.zz_game_paper));
        // The loop below reads records without null checks, so validation must pass first; on
        // failure the view stays empty.
        if (!isValidRecords(records)) { return; }
        for (int index = 0; index < 3; index++) {
            JSONObject record = records.optJSONObject(index);
            addView(createLabel(context.getString(R.string.zz_mt76_name,
                    record.optString("name"))));
            addView(createLabel(context.getString(R.string.zz_mt76_water,
                    record.optInt("water"))));
            BarView waterBar = new BarView(context, record.optInt("water"), true);
            waterBar.setTag("mt-water:" + index);
            addView(waterBar, new LayoutParams(MATCH_PARENT, getDimensionSize(R.dimen.zz_mt76_bar)));
            // The fold label is formatted with both the fold value and the value one higher: fold
            // 3 gives the arguments 3 and 4.
            addView(createLabel(context.getString(R.string.zz_mt76_fold,
                    record.optInt("fold"), record.optInt("fold") + 1)));
            BarView foldBar = new BarView(context, record.optInt("fold"), false);
            foldBar.setTag("mt-fold:" + index);
            addView(foldBar, new LayoutParams(MATCH_PARENT, getDimensionSize(R.dimen.zz_mt76_bar)));
            if (showCost) {
                // A cost of -1, the only negative value validation lets through, shows the
                // unknown-cost text instead of a number.
                TextView cost = createLabel(record.optInt("cost") < 0 ? context.getString(
                        R.string.zz_mt76_unknown_cost) : context.getString(
                        R.string.zz_mt76_cost, record.optInt("cost")));
                cost.setTag("mt-cost:" + index);
                addView(cost);
            }
        }
    }

    /**
     * Requires exactly three objects, each with a non-empty name. water, fold and cost must be
     * JSON numbers equal to their int reading: 2.5 fails because optInt gives 2, and the string
     * "3" fails because it is not a Number. Allowed ranges are water 0 to 10, fold 1 to 10 and
     * cost -1 or more.
     */
    public static boolean isValidRecords(JSONArray records) {
        if (records == null || records.length() != 3) { return false; }
        for (int index = 0; index < 3; index++) {
            JSONObject record = records.optJSONObject(index);
            if (record == null || record.optString("name").isEmpty()) { return false; }
            for (String key : new String[] {"water", "fold", "cost"}) {
                Object value = record.opt(key);
                if (!(value instanceof Number)
                        || ((Number) value).doubleValue() != (double) record.optInt(key)) {
                    return false;
                }
            }
            if (record.optInt("water") < 0 || record.optInt("water") > 10
                    || record.optInt("fold") < 1 || record.optInt("fold") > 10
                    || record.optInt("cost") < -1) { return false; }
        }
        return true;
    }

    public TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        // The dimension is already in pixels, so the size unit is set to pixels to avoid scaling
        // it twice.
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_pr60_text));
        int padding = getDimensionSize(R.dimen.zz_game_gap);
        label.setPadding(padding, padding, padding, padding);
        return label;
    }

    public int getDimensionSize(int resourceId) {
        return getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Draws a row of ten markers and fills the first value of them; circular picks circles over
     * rounded squares.
     */
    public static final class BarView extends View {
        public final int value;
        public final boolean circular;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public BarView(Context context, int value, boolean circular) {
            super(context);
            this.value = value;
            this.circular = circular;
            // Gives the bar a description with its count so screen readers can announce the value
            // that the drawing only shows.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setContentDescription(context.getString(circular
                    ? R.string.zz_mt76_water_count : R.string.zz_mt76_fold_count, value));
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Divides the width into twelve slots: the ten centres sit at 1.5 to 10.5 slots,
            // leaving 1.5 slots on each side. For width 600 and height 40, spacing is 50 and the
            // radius is min(17.5, 11.2) = 11.2.
            float spacing = getWidth() / 12f;
            float centerY = getHeight() / 2f;
            float radius = Math.min(spacing * .35f, getHeight() * .28f);
            for (int scale = 0; scale < 10; scale++) {
                float centerX = spacing * (scale + 1.5f);
                paint.setStyle(Paint.Style.FILL);
                // A value of 0 leaves all ten markers paper-coloured; a value above 10 fills them
                // all.
                paint.setColor(getContext().getColor(scale < value
                        ? (circular ? R.color.zz_sort_blue : R.color.zz_fg_green) : R.color.zz_game_paper));
                if (circular) {
                    canvas.drawCircle(centerX, centerY, radius, paint);
                } else {
                    float corner = radius * .2f;
                    canvas.drawRoundRect(centerX - radius, centerY - radius, centerX + radius,
                            centerY + radius, corner, corner, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                // An outline one density-independent pixel wide, drawn over the fill of the same
                // shape.
                paint.setStrokeWidth(getResources().getDisplayMetrics().density);
                paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
                if (circular) {
                    canvas.drawCircle(centerX, centerY, radius, paint);
                } else {
                    float corner = radius * .2f;
                    canvas.drawRoundRect(centerX - radius, centerY - radius, centerX + radius,
                            centerY + radius, corner, corner, paint);
                }
            }
        }
    }
}
