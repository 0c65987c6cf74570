/*
 * Draws one of two icons into its bounds, chosen by the constructor flag: a block shape made of a
 * front face, a slanted top and a slanted side, or a filled, outlined tile with a tick-marked
 * strip along its bottom edge. Colors come from resources through setPaintColor, which folds in
 * the alpha set by setAlpha before each shape.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

/** isHut 为 true 时绘制立体方块，否则绘制带格线的地块。 */
public final class GameIconDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Context context;
    public final boolean isHut;
    /**
     * Alpha from setAlpha, kept so that each later color change can be scaled by it.
     */
    private int drawAlpha = 255;

    public GameIconDrawable(Context context, boolean isHut) {
        this.context = context;
        this.isHut = isHut;
    }

    public final void setPaintColor(int color) {
        paint.setStyle(Paint.Style.FILL);
        int c = context.getColor(color);
        paint.setColor(c);
        // Multiplies the resource color's alpha by drawAlpha, e.g. 255 with drawAlpha 128 gives
        // 128, so a new color does not discard the faded look.
        paint.setAlpha(Color.alpha(c) * drawAlpha / 255);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width(); float h = b.height();
        // Drawing uses coordinates relative to the bounds; restoring to the saved count undoes the
        // translate.
        int save = canvas.save();
        canvas.translate(b.left, b.top);
        if (isHut) {
            // The block fills 72% of the smaller side and is centred; roof is the depth of the top
            // and side faces, 16% of that size.
            float s = Math.min(w, h) * 0.72f;
            float x = (w - s) / 2f; float y = (h - s) / 2f;
            float roof = s * 0.16f;
            setPaintColor(R.color.zz_game_accent);
            canvas.drawRoundRect(x, y + roof, x + s - roof, y + s, roof * 0.2f, roof * 0.2f, paint);
            setPaintColor(R.color.zz_game_line);
            Path roofPath = new Path(); roofPath.moveTo(x, y + roof);
            roofPath.lineTo(x + roof, y); roofPath.lineTo(x + s, y); roofPath.lineTo(x + s - roof, y + roof);
            roofPath.close(); canvas.drawPath(roofPath, paint);
            setPaintColor(R.color.zz_game_rock);
            Path side = new Path(); side.moveTo(x + s - roof, y + roof);
            side.lineTo(x + s, y); side.lineTo(x + s, y + s - roof); side.lineTo(x + s - roof, y + s);
            side.close(); canvas.drawPath(side, paint);
        } else {
            // Inset is 4% of the smaller side and also sets the corner radius, stroke width and
            // strip height.
            float inset = Math.min(w, h) * .04f;
            setPaintColor(R.color.zz_game_soil);
            canvas.drawRoundRect(inset, inset, w - inset, h - inset, inset * 2f, inset * 2f, paint);
            setPaintColor(R.color.zz_game_roof);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, inset * .25f));
            canvas.drawRoundRect(inset, inset, w - inset, h - inset, inset * 2f, inset * 2f, paint);
            // Seven ticks split the width into eight parts within the bottom strip, which is two
            // insets tall.
            for (int column = 1; column < 8; column++) {
                float tx = column * w / 8f;
                canvas.drawLine(tx, h - inset * 3f, tx, h - inset, paint);
            }
            canvas.drawLine(inset, h - inset * 3f, w - inset, h - inset * 3f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int alpha) { drawAlpha = alpha; paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
