/*
 * Draws a mark icon on a 100 by 100 unit grid that is scaled to the drawable's bounds. With a
 * picture195 entry it draws a thin coloured strip holding three marks above a large picture.
 * Without one it draws a full coloured card with three larger marks above a paper panel holding an
 * art icon. The mark shape comes from the mark field and the card or strip colour from the color
 * field, and every fill goes through applyColor so the drawable alpha applies.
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

import org.json.JSONObject;

/** Mark icon drawn on a 100x100 grid: a full card, or a small mark strip above a picture. */
public final class MarkIconDrawable extends Drawable {
    /**
     * ResourceDrawable when picture195 is present, otherwise an ItemIconDrawable for art; drawn
     * inside the grid in both layouts.
     */
    public final Drawable picture;
    public final boolean hasPicture;
    public final int markColor;
    public final int paperColor;
    public final int highlightColor;
    public final int markType;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    /**
     * Drawable alpha from 0 to 255, combined with each colour's own alpha in applyColor.
     */
    public int alpha = 255;

    public MarkIconDrawable(Context context, JSONObject mark) {
        int[] markColors = {
                R.color.zz_so_blue,
                R.color.zz_so_orange,
                R.color.zz_so_green,
                R.color.zz_so_purple
        };
        // The color field must be 0 to 3 to index markColors; optInt gives 0 when it is absent, so
        // a missing colour picks the first entry.
        markColor = context.getColor(markColors[mark.optInt("color")]);
        paperColor = context.getColor(R.color.zz_guided_paper);
        highlightColor = context.getColor(R.color.zz_sl_highlight);
        markType = mark.optInt("mark");
        hasPicture = mark.has("picture195");
        picture = hasPicture
                ? new ResourceDrawable(context, mark.optString("picture195"))
                : new ItemIconDrawable(context, mark.optString("art"));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int save = canvas.save();
        // After translate and scale, every coordinate below is in grid units; bounds of 200 by 150
        // scale x by 2 and y by 1.5, so the icon stretches to fit.
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
        paint.setAlpha(alpha);
        if (hasPicture) {
            drawSmallMark(canvas);
            // restoreToCount undoes the translate and scale before the early return.
            canvas.restoreToCount(save);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        applyColor(markColor);
        canvas.drawRoundRect(1f, 1f, 99f, 99f, 13f, 13f, paint);

        applyColor(paperColor);
        canvas.drawRoundRect(6f, 35f, 94f, 94f, 8f, 8f, paint);
        applyColor(highlightColor);
        paint.setStrokeWidth(2.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Three marks at x 24, 50 and 76, all centred on y 19 in the band above the paper panel.
        for (int dot = 0; dot < 3; dot++) {
            float cx = 24f + dot * 26f;
            if (markType == 0) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, 19f, 5f, paint);
            } else if (markType == 1) {
                paint.setStyle(Paint.Style.STROKE);
                for (int line = -1; line <= 1; line++) {
                    float y = 19f + line * 5f;
                    canvas.drawLine(cx - 7f, y, cx + 7f, y, paint);
                }
            } else if (markType == 2) {
                path.rewind();
                // A five-pointed star: ten vertices 36 degrees apart starting straight up,
                // alternating radius 9 and 4, so point 0 sits at (cx, 10).
                for (int point = 0; point < 10; point++) {
                    double angle = -Math.PI / 2d + point * Math.PI / 5d;
                    float radius = point % 2 == 0 ? 9f : 4f;
                    float x = cx + (float) Math.cos(angle) * radius;
                    float y = 19f + (float) Math.sin(angle) * radius;
                    if (point == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                path.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(cx - 7f, 12f, cx + 7f, 26f, paint);
                canvas.drawLine(cx, 12f, cx, 26f, paint);
                canvas.drawLine(cx - 7f, 19f, cx + 7f, 19f, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        // The picture sits inside the paper panel (6, 35)-(94, 94), in grid units.
        picture.setBounds(20, 38, 80, 91);
        picture.setAlpha(alpha);
        picture.draw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Same marks on a thin strip, centred at x 29, 50 and 71 on y 10, with the picture filling
     * most of the rest; it relies on draw having already scaled the canvas to the grid.
     */
    public final void drawSmallMark(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        applyColor(markColor);
        canvas.drawRoundRect(8f, 3f, 92f, 17f, 5f, 5f, paint);
        applyColor(highlightColor);
        paint.setStrokeWidth(1.5f);
        for (int dot = 0; dot < 3; dot++) {
            float cx = 29f + dot * 21f;
            if (markType == 0) {
                canvas.drawCircle(cx, 10f, 2.7f, paint);
            } else if (markType == 1) {
                canvas.drawLine(cx - 4f, 8f, cx + 4f, 8f, paint);
                canvas.drawLine(cx - 4f, 12f, cx + 4f, 12f, paint);
            } else if (markType == 2) {
                path.rewind();
                for (int point = 0; point < 10; point++) {
                    double angle = -Math.PI / 2d + point * Math.PI / 5d;
                    float radius = point % 2 == 0 ? 5f : 2f;
                    float x = cx + (float) Math.cos(angle) * radius;
                    float y = 10f + (float) Math.sin(angle) * radius;
                    if (point == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                path.close();
                canvas.drawPath(path, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(cx - 3f, 7f, cx + 3f, 13f, paint);
                canvas.drawLine(cx, 7f, cx, 13f, paint);
                canvas.drawLine(cx - 3f, 10f, cx + 3f, 10f, paint);
                // Back to fill so the next mark is filled.
                paint.setStyle(Paint.Style.FILL);
            }
        }
        picture.setBounds(4, 21, 96, 97);
        picture.setAlpha(alpha);
        picture.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means no intrinsic size, so without a picture the icon takes whatever bounds it is
        // given.
        return hasPicture ? 100 : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return hasPicture ? 100 : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        picture.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private void applyColor(int color) {
        paint.setColor(color);
        // Scales the colour's own alpha by the drawable alpha, e.g. an opaque colour at alpha 128
        // draws at 128; this replaces the alpha set at the top of draw.
        paint.setAlpha(Color.alpha(color) * alpha / 255);
    }
}
