/*
 * Builds a vertical poster for a literacy task from a JSON object, which the constructor first
 * checks with isValid and rejects with an exception if it fails. The kind field picks the layout.
 * A poster adds title, main and foot text lines. A count adds the title and a row of up to twelve
 * symbols. Bars adds the title and two value lines, each followed by a BarView whose bar length is
 * a percentage of the drawable width. Each child view gets a string tag such as "poster107-bar:0".
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public final class LiteracyPosterView extends LinearLayout {
    /**
     * BAR_LEFT and BAR_RIGHT are fractions of the bar view's width where the bar and the
     * horizontal axis start and end. The 0.94 span in BarView.rightEdge is their difference, so a
     * length of 100 ends exactly at BAR_RIGHT (0.03 + 0.94 = 0.97).
     */
    static final float BAR_LEFT = 0.03F;
    static final float BAR_RIGHT = 0.97F;
    /**
     * Fraction of the bar view's height where the vertical axis stops, just below the horizontal
     * axis drawn at 0.8.
     */
    static final float AXIS_BOTTOM = 0.84F;

    public final JSONObject poster;

    public LiteracyPosterView(Context context, JSONObject poster) {
        super(context);
        // Validating first lets the layout code below read arrays with optJSONArray without null
        // checks, since isValid only accepts arrays of the expected length for each kind.
        if (!isValid(poster))
            throw new IllegalArgumentException("Invalid literacy picture");
        this.poster = poster;
        setOrientation(VERTICAL);
        setTag("reading-poster107");
        int padding = getResources().getDimensionPixelSize(R.dimen.zz_game_gap);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(context.getColor(R.color.zz_game_paper));
        addLine(poster.optString("title"), true, "poster107-title");
        String kind = poster.optString("kind");
        if (kind.equals("poster")) {
            addLine(poster.optString("main"), false, "poster107-main");
            addLine(poster.optString("foot"), false, "poster107-foot");
            return;
        }
        if (kind.equals("count")) {
            int count = poster.optJSONArray("counts").optInt(0);
            DiagramView.ItemRowView symbols = new DiagramView.ItemRowView(context, count,
                    false, context.getColor(R.color.zz_sort_yellow));
            symbols.setTag("poster107-count");
            symbols.setContentDescription(context.getString(R.string.zz_literacy107_count, count));
            // The height reserves one touch-size row per six symbols, rounded up: a count of 7
            // gives (7 + 5) / 6 = 2 rows, and a count of 6 gives 1.
            addView(symbols, new LayoutParams(LayoutParams.MATCH_PARENT,
                    ((count + 5) / 6) * getResources().getDimensionPixelSize(R.dimen.zz_reading_touch)));
            return;
        }
        // Any kind other than poster or count reaching here is bars, the only other kind isValid
        // accepts, with exactly two labels, counts and lengths.
        for (int index = 0; index < 2; index++) {
            addLine(context.getString(R.string.zz_literacy107_value,
                    poster.optJSONArray("labels").optString(index), poster.optJSONArray("counts").optInt(index)),
                    false, "poster107-value:" + index);
            BarView bar = new BarView(context, poster.optJSONArray("lengths").optInt(index));
            bar.setTag("poster107-bar:" + index);
            bar.setContentDescription(context.getString(R.string.zz_literacy107_bar));
            addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.zz_reading_touch)));
        }
    }

    /**
     * Whole-number checks compare doubleValue with optInt, so 2.5 fails because optInt gives 2,
     * and a string such as "3" fails the Number test; a null object or any unknown kind returns
     * false.
     */
    public static boolean isValid(JSONObject poster) {
        if (poster == null)
            return false;
        String kind = poster.optString("kind");
        if (kind.equals("poster"))
            return !poster.optString("title").isEmpty() && !poster.optString("main").isEmpty()
                    && !poster.optString("foot").isEmpty();
        JSONArray counts = poster.optJSONArray("counts");
        // The count kind needs exactly one count and every other kind two; an unknown kind with
        // two counts gets past this and is rejected once the kind is checked below.
        if (counts == null || counts.length() != (kind.equals("count") ? 1 : 2))
            return false;
        for (int index = 0; index < counts.length(); index++)
            if (!(counts.opt(index) instanceof Number)
                    || ((Number) counts.opt(index)).doubleValue() != counts.optInt(index)
                    || counts.optInt(index) < 1 || counts.optInt(index) > 100)
                return false;
        if (kind.equals("count"))
            return counts.optInt(0) <= 12;
        if (!kind.equals("bars"))
            return false;
        JSONArray lengths = poster.optJSONArray("lengths");
        JSONArray labels = poster.optJSONArray("labels");
        if (lengths == null || labels == null || lengths.length() != 2 || labels.length() != 2)
            return false;
        for (int index = 0; index < 2; index++)
            if (!(lengths.opt(index) instanceof Number)
                    || ((Number) lengths.opt(index)).doubleValue() != lengths.optInt(index)
                    || lengths.optInt(index) < 1 || lengths.optInt(index) > 100)
                return false;
        return true;
    }

    /**
     * Appends a full-width text line; heading lines use the heading size and bold style, and every
     * line gets the same gap padding on all sides.
     */
    public void addLine(String text, boolean heading, String tag) {
        TextView line = new TextView(getContext());
        line.setText(text);
        line.setTag(tag);
        line.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        line.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(heading
                ? R.dimen.zz_literacy107_heading : R.dimen.zz_reading_text));
        if (heading) {
            line.setTypeface(line.getTypeface(), Typeface.BOLD);
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.zz_game_gap);
        line.setPadding(padding, padding, padding, padding);
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static final class BarView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int length;

        public BarView(Context context, int length) {
            super(context);
            this.length = length;
        }

        /**
         * Right edge in pixels is the left margin plus length percent of the 94% span: for width
         * 200 and length 50 that is 6 + 200 × 0.94 × 0.5 = 100.
         */
        public float rightEdge() {
            return getWidth() * BAR_LEFT + getWidth() * 0.94F * length / 100f;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float left = getWidth() * BAR_LEFT;
            float top = getHeight() * 0.18F;
            paint.setColor(getContext().getColor(R.color.zz_sort_blue));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, rightEdge(), getHeight() * 0.75F, paint);
            paint.setColor(getContext().getColor(R.color.zz_guided_ink));
            // Stroke width follows the display density but never drops below one pixel, so the
            // axes stay visible on low-density screens.
            paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
            canvas.drawLine(left, top * 0.5f, left, getHeight() * AXIS_BOTTOM, paint);
            canvas.drawLine(left, getHeight() * 0.8F, getWidth() * BAR_RIGHT, getHeight()
                    * 0.8F, paint);
        }
    }
}
