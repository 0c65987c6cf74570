/*
 * Draws all of a round's boards in one row, each as a square scene preview with its caption
 * underneath. The measure step picks the height from the width and the board count, and the draw
 * step fits the squares into the height it is given. The title and the answer state for each board
 * are both taken by index, and the titles also form the view's spoken description.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The round's boards side by side in scene drawing, each with the state at the same index in
 * answers and its title below.
 */
public final class SceneBoardView extends View {
    public final JSONObject round;
    public final JSONArray answers;
    public final float density;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SceneBoardView(Context context, JSONObject round, JSONArray answers) {
        super(context);
        this.round = round;
        this.answers = answers;
        density = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(context.getColor(R.color.zz_guided_ink));
        StringBuilder description = new StringBuilder();
        // Titles are joined with " / ", so two boards titled A and B read "A / B".
        for (int i = 0; i < boards().length(); i++) description.append(i > 0 ? " / " : "").append(boards().optJSONObject(i).optString("title"));
        setContentDescription(description.toString());
    }

    public final JSONArray boards() { return round.optJSONArray("boards"); }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), gap = Math.round(8 * density);
        // At least 1 avoids dividing by zero when there are no boards.
        int count = Math.max(1, boards().length());
        // Each board is square within its column, at most 180 dp, with one text line below.
        int side = Math.min(Math.round(180 * density), (width - (count - 1) * gap) / count);
        // For example, a width of 1000 px at density 2 with 3 boards gives a gap of 16 and a side
        // of min(360, 322) = 322, so the height is 322 + 16 + one line of text.
        setMeasuredDimension(width, side + gap + Math.round(paint.getFontSpacing()));
    }

    @Override public void onDraw(Canvas canvas) {
        int count = boards().length();
        if (count == 0) return;
        float gap = 8 * density, column = (getWidth() - (count - 1) * gap) / count;
        // The side is worked out again from the actual height in case the layout gave less than
        // was measured.
        float side = Math.min(column, getHeight() - gap - paint.getFontSpacing());
        for (int i = 0; i < count; i++) {
            JSONObject board = boards().optJSONObject(i);
            // Each square is centered inside its column.
            float left = i * (column + gap) + (column - side) / 2;
            VisualSceneConverter.drawPreview(getContext(), canvas, new RectF(left, 0, left + side, side), board,
                    answers == null ? null : answers.optJSONObject(i));
            // Subtracting the negative ascent puts the top of the text one gap below the square.
            canvas.drawText(board.optString("prompt193", board.optString("title")), left + side / 2,
                    side + gap - paint.ascent(), paint);
        }
    }
}
