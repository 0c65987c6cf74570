/*
 * Lays out and draws one board per answer, pairing entry i of the config's "boards" array with
 * answer i, either side by side or stacked. onMeasure picks the layout and a side length, and
 * onDraw repeats the same column test through isTwoColumn against the measured width. onDraw then
 * splits the view into equal cells and hands each cell to BoardRenderer.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BoardPairView extends View {
    public final JSONObject config;
    public final JSONArray answers;
    public final float density;

    public BoardPairView(Context context, JSONObject config, JSONArray answers) {
        super(context);
        this.config = config;
        this.answers = answers;
        density = getResources().getDisplayMetrics().density;
        // The accessibility text joins every board title with " / ", so titles A and B are read as
        // "A / B".
        StringBuilder description = new StringBuilder();
        JSONArray boards = config.optJSONArray("boards");
        for (int index = 0; index < boards.length(); ++index) {
            if (index > 0) description.append(" / ");
            description.append(boards.optJSONObject(index).optString("title"));
        }
        setContentDescription(description.toString());
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(8) is 22.
     */
    public final int dp(int value) {
        return Math.round(value * density);
    }

    /**
     * Side by side needs at least two answers and either the "visualSelf338" flag or a measured
     * width of at least 400dp. onMeasure repeats this test with the spec width, because the
     * measured width is not yet set there.
     */
    public final boolean isTwoColumn() {
        return answers.length() > 1
                && (config.optBoolean("visualSelf338") || getMeasuredWidth() >= dp(400));
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int gap = dp(8);
        boolean columns = answers.length() > 1
                && (config.optBoolean("visualSelf338") || width >= dp(400));
        int pairWidth = columns ? (width - gap) / 2 : width;
        // Side is 150dp or 210dp by flag, capped at 65% of a cell's width. At density 2 with a
        // 1000px width and two answers, cells are (1000-16)/2=492px, so side is min(420, 320)=320
        // and the height is 320.
        int side = dp(config.optBoolean("visualSelf267") ? 150 : 210);
        side = Math.min(side, Math.round(pairWidth * .65f));
        // Stacked, each answer gets a side-high row with an 8dp gap between rows.
        int height = columns ? side : side * answers.length() + (answers.length() - 1) * gap;
        setMeasuredDimension(width, height);
    }

    @Override public void onDraw(Canvas canvas) {
        int count = answers.length();
        int gap = dp(8);
        boolean columns = isTwoColumn();
        // Cells fill the measured size evenly, so a stacked board gets the full width rather than
        // a square.
        float width = columns ? (getWidth() - gap) / 2f : getWidth();
        float height = columns ? getHeight() : (float) (getHeight() - gap * (count - 1)) / count;
        for (int index = 0; index < count; ++index) {
            float left = columns ? index * (width + gap) : 0f;
            float top = columns ? 0f : index * (height + gap);
            BoardRenderer.drawBoard(getContext(), canvas, new RectF(left, top, left + width, top + height),
                    config.optJSONArray("boards").optJSONObject(index), answers.optJSONObject(index), 0, -1f, false);
        }
    }
}
