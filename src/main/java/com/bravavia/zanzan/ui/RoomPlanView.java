/*
 * Draws a 6x6 seat plan from a JSON object, but only once a static check has confirmed the plan is
 * well formed. isValidPlan runs on every draw, so a malformed plan leaves the view blank. The
 * constructor keeps the plan and exposes its description text to accessibility services. Drawing
 * fills the background, shades the aisle columns, draws a 7-line grid over the 6x6 area, and
 * paints each seat as two rounded rectangles inside its cell.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RoomPlanView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final JSONObject plan;

    // A 6x6 seat grid: seats must be unique integer cells that stay out of the aisle columns.
    public static boolean isValidPlan(JSONObject plan) {
        if (plan == null) return false;
        int aisleStart = plan.optInt("aisleStart");
        int aisleWidth = plan.optInt("aisleWidth");
        // The aisle must fit within the six columns. Start 4 with width 2 ends at column 5 and
        // passes, while start 5 with width 2 fails. A missing width reads as 0 and fails.
        if (aisleStart < 0 || aisleWidth < 1 || aisleStart + aisleWidth > 6) return false;
        JSONArray seats = plan.optJSONArray("gridSeats");
        // The declared seat count must equal the number of listed seats.
        if (seats == null || seats.length() != plan.optInt("seats")) return false;
        // Bitmask over the 36 cells at bit y*6+x, which fits in a long. Seat [2,3] sets bit 20,
        // and a repeated seat finds its bit already set and fails.
        long occupied = 0;
        for (int i = 0; i < seats.length(); i++) {
            JSONArray seat = seats.optJSONArray(i);
            if (seat == null || seat.length() != 2) return false;
            // Each coordinate must be a JSON number equal to its int conversion, so 2.5 or the
            // string "2" is rejected.
            for (int j = 0; j < 2; j++) if (!(seat.opt(j) instanceof Number) || ((Number) seat.opt(j)).doubleValue() != seat.optInt(j)) return false;
            int x = seat.optInt(0), y = seat.optInt(1);
            // Columns from aisleStart up to but not including aisleStart+aisleWidth are aisle.
            // With start 2 and width 2, seats in columns 2 and 3 fail.
            if (x < 0 || x > 5 || y < 0 || y > 5 || x >= aisleStart && x < aisleStart + aisleWidth) return false;
            long bit = 1L << (y * 6 + x);
            if ((occupied & bit) != 0) return false;
            occupied |= bit;
        }
        return true;
    }

    public RoomPlanView(Context context, JSONObject plan) {
        super(context);
        this.plan = plan;
        setTag("pr-room-plan");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription(plan.optString("description"));
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isValidPlan(plan)) return;
        // One seventh of the smaller side, leaving half a cell of margin along that axis. A
        // 700x490 view gives cell 70, left (700-420)/2 = 140 and top (490-420)/2 = 35.
        float cell = Math.min(getWidth() / 7f, getHeight() / 7f);
        float left = (getWidth() - cell * 6) / 2f;
        float top = (getHeight() - cell * 6) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getContext().getColor(R.color.zz_game_paper));
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 16, 16, paint);
        paint.setColor(getContext().getColor(R.color.zz_sort_blue));
        int aisleStart = plan.optInt("aisleStart");
        int aisleWidth = plan.optInt("aisleWidth");
        canvas.drawRect(left + aisleStart * cell, top, left + (aisleStart + aisleWidth) * cell, top + cell * 6, paint);
        paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
        // One density-independent pixel wide.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        for (int i = 0; i <= 6; i++) {
            canvas.drawLine(left + i * cell, top, left + i * cell, top + cell * 6, paint);
            canvas.drawLine(left, top + i * cell, left + cell * 6, top + i * cell, paint);
        }
        JSONArray seats = plan.optJSONArray("gridSeats");
        for (int i = 0; i < seats.length(); i++) {
            JSONArray seat = seats.optJSONArray(i);
            float cx = left + (seat.optInt(0) + .5f) * cell;
            float cy = top + (seat.optInt(1) + .5f) * cell;
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            canvas.drawRoundRect(cx - cell * .31f, cy - cell * .24f, cx + cell * .31f, cy + cell * .31f, cell * .09f, cell * .09f, paint);
            paint.setColor(getContext().getColor(R.color.zz_sort_yellow));
            canvas.drawRoundRect(cx - cell * .31f, cy - cell * .37f, cx + cell * .31f, cy - cell * .20f, cell * .06f, cell * .06f, paint);
        }
    }
}
