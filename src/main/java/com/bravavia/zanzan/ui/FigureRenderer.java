/*
 * Paints a seated puppet figure onto a Canvas by combining shaded stroked sticks with regions cut
 * from one sprite bitmap. drawBody paints back to front: two wooden sticks, a seat and a support
 * bar, the lower limbs with sprites at their ends, an optional cape, the neck, the sprites at
 * index 1 and then 0, and finally two bent arms with hand sprites. Positions are multiples of unit
 * measured from (cx, cy), and the pose array shifts the upper body and places the hands. drawStick
 * and drawPart share one paint and the srcRect and dstRect fields, so each call sets the paint
 * state it needs before drawing.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

public final class FigureRenderer {

    /**
     * When true, drawBody adds a filled and outlined cape path after the lower limbs and before
     * the neck.
     */
    public final boolean hasCape;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final int woodDarkColor;
    public final int woodColor;
    public final int woodLightColor;
    public final int seatColor;
    public final int seatLightColor;
    public final int supportColor;
    public final int skinDarkColor;
    public final int skinColor;
    public final int skinLightColor;
    public final int pantsDarkColor;
    public final int pantsColor;
    public final int pantsLightColor;
    /**
     * Scratch rectangles overwritten by every drawPart call; their values hold only until the next
     * call.
     */
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();

    /**
     * Sprite regions in a 1536×1024 reference layout, rescaled by drawPart to the real bitmap
     * size; drawBody draws index 0 and 1 at the neck, 2 at each hand and 3 at the lower end of
     * each leg stick.
     */
    public static final Rect[] sourceRects = new Rect[]{
            new Rect(131, 2, 735, 551),
            new Rect(851, 69, 1413, 545),
            new Rect(229, 570, 637, 989),
            new Rect(785, 600, 1437, 984)
    };

    public final Bitmap puppetBitmap;

    public FigureRenderer(Context context) {
        this(context, false);
    }

    public FigureRenderer(Context context, boolean hasCape) {
        this.hasCape = hasCape;
        woodDarkColor = context.getColor(R.color.zz_bm_wood_dark);
        woodColor = context.getColor(R.color.zz_bm_wood);
        woodLightColor = context.getColor(R.color.zz_bm_wood_light);
        seatColor = context.getColor(R.color.zz_bm_seat);
        seatLightColor = context.getColor(R.color.zz_bm_seat_light);
        supportColor = context.getColor(R.color.zz_bm_support);
        skinDarkColor = context.getColor(R.color.zz_bm_skin_dark);
        skinColor = context.getColor(R.color.zz_bm_skin);
        skinLightColor = context.getColor(R.color.zz_bm_skin_light);
        pantsDarkColor = context.getColor(R.color.zz_bm_pants_dark);
        pantsColor = context.getColor(R.color.zz_bm_pants);
        pantsLightColor = context.getColor(R.color.zz_bm_pants_light);
        puppetBitmap = TileDrawable.loadBitmap(context, R.drawable.zz_body_puppet_v34);
    }

    /**
     * Draws a shaded rod as three round-capped lines: a dark base at full width, the main colour
     * at 80% shifted up-left, and a thin highlight shifted further; for width 10 the main line is
     * 8 wide offset 0.4 on both axes, the highlight 2.8 wide offset 1.6 left and 1.2 up.
     */
    public final void drawStick(Canvas canvas, float fromX, float fromY, float toX, float toY,
                                float width, int darkColor, int color, int highlightColor) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        paint.setColor(darkColor);
        canvas.drawLine(fromX, fromY, toX, toY, paint);
        paint.setStrokeWidth(width * 0.80f);
        paint.setColor(color);
        float offset = width * 0.04f;
        canvas.drawLine(fromX - offset, fromY - offset, toX - offset, toY - offset, paint);
        paint.setStrokeWidth(width * 0.28f);
        paint.setColor(highlightColor);
        float highlightOffset = width * 0.16f;
        float highlightShift = width * 0.12f;
        canvas.drawLine(fromX - highlightOffset, fromY - highlightShift,
                toX - highlightOffset, toY - highlightShift, paint);
        // Leaves the paint filling, which the seat and support round rectangles in drawBody rely
        // on after the first sticks.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * pose needs at least five values in units: left hand x and y, right hand x and y, then a
     * horizontal body offset that the hands, neck and cape top are measured from.
     */
    public void drawBody(Canvas canvas, float cx, float cy, float unit, float[] pose) {
        float handLeftX = pose[0];
        float handLeftY = pose[1];
        float handRightX = pose[2];
        float handRightY = pose[3];
        float bodyCenterX = pose[4];
        float legLeftX = cx - unit * 0.45f;
        float legTopY = cy + unit * 0.70f;
        float legBottomY = cy + unit * 1.26f;
        drawStick(canvas, legLeftX, legTopY, legLeftX, legBottomY, unit * 0.07f,
                woodDarkColor, woodColor, woodLightColor);
        float legRightX = cx + unit * 0.45f;
        drawStick(canvas, legRightX, legTopY, legRightX, legBottomY, unit * 0.07f,
                woodDarkColor, woodColor, woodLightColor);
        float seatY = cy + unit * 0.64f;
        paint.setColor(seatColor);
        canvas.drawRoundRect(cx - unit * 0.56f, seatY, cx + unit * 0.56f, cy + unit * 0.78f,
                unit * 0.06f, unit * 0.06f, paint);
        paint.setColor(seatLightColor);
        canvas.drawRoundRect(cx - unit * 0.56f, seatY, cx + unit * 0.56f, cy + unit * 0.68f,
                unit * 0.04f, unit * 0.04f, paint);
        paint.setColor(supportColor);
        canvas.drawRoundRect(cx - unit * 0.82f, cy + unit * 1.29f, cx + unit * 0.82f, cy + unit * 1.37f,
                unit * 0.04f, unit * 0.04f, paint);
        // side 0 is the left side with direction -1; only its foot sprite is mirrored.
        for (int side = 0; side < 2; side++) {
            float direction = side == 0 ? -1f : 1f;
            float shoulderX = cx + direction * unit * 0.15f;
            float shoulderY = cy + unit * 0.57f;
            float palmX = cx + direction * unit * 0.34f;
            float palmY = cy + unit * 0.87f;
            drawStick(canvas, shoulderX, shoulderY, palmX, palmY, unit * 0.19f,
                    pantsDarkColor, pantsColor, pantsLightColor);
            drawStick(canvas, palmX, palmY, palmX, cy + unit * 1.17f, unit * 0.16f,
                    pantsDarkColor, pantsColor, pantsLightColor);
            drawPart(canvas, 3, palmX + direction * unit * 0.055f,
                    cy + unit * 1.20f, unit * 0.36f, unit * 0.23f, side == 0);
        }
        if (hasCape) {
            Path cape = new Path();
            // The cape top follows the body offset while its bottom corners stay at ±0.24 unit
            // from cx, so a shifted body slants the cape.
            float capeLeftX = cx + (bodyCenterX - 0.27f) * unit;
            float capeRightX = cx + (bodyCenterX + 0.27f) * unit;
            float capeTop = cy + unit * 0.39f;
            float capeBottom = cy + unit * 0.68f;
            cape.moveTo(capeLeftX, capeTop);
            cape.lineTo(capeRightX, capeTop);
            cape.quadTo(cx + unit * 0.31f, cy + unit * 0.57f,
                    cx + unit * 0.24f, capeBottom);
            cape.lineTo(cx - unit * 0.24f, capeBottom);
            cape.quadTo(cx - unit * 0.31f, cy + unit * 0.57f, capeLeftX, capeTop);
            cape.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pantsColor);
            canvas.drawPath(cape, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unit * 0.025f);
            paint.setColor(pantsDarkColor);
            canvas.drawPath(cape, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // Neck, index 1 and index 0 are drawn in that order, so each later one covers the earlier
        // ones where they overlap.
        float neckX = cx + bodyCenterX * unit;
        float neckLowerY = cy + unit * 0.04f;
        float neckStartY = cy - unit * 0.08f;
        drawStick(canvas, neckX, neckStartY, neckX, neckLowerY, unit * 0.20f,
                skinDarkColor, skinColor, skinLightColor);
        drawPart(canvas, 1, neckX, cy + unit * 0.18f, unit * 0.65f, unit * 0.91f, false);
        drawPart(canvas, 0, neckX, cy - unit * 0.36f, unit * 0.68f, unit * 0.62f, false);
        for (int side = 0; side < 2; side++) {
            float sourceX = side == 0 ? -0.25f : 0.25f;
            float sourceY = 0.03f;
            float targetX = side == 0 ? handLeftX : handRightX;
            float targetY = side == 0 ? handLeftY : handRightY;
            // Puts the elbow just past the shoulder–hand midpoint horizontally and 0.08 unit
            // lower; with shoulder x -0.25 and hand (-0.6, 0.5), elbow x = -0.85 × 0.52 = -0.442
            // and y = 0.08 + 0.53 × 0.5 = 0.345.
            float elbowX = (sourceX + targetX) * 0.52f;
            float elbowY = 0.08f + (sourceY + targetY) * 0.5f;
            float shoulderWorldX = cx + (sourceX + bodyCenterX) * unit;
            float shoulderWorldY = cy + sourceY * unit;
            float elbowWorldX = cx + (elbowX + bodyCenterX) * unit;
            float elbowWorldY = cy + elbowY * unit;
            float handWorldX = cx + (targetX + bodyCenterX) * unit;
            float handWorldY = cy + targetY * unit;
            drawStick(canvas, shoulderWorldX, shoulderWorldY, elbowWorldX, elbowWorldY,
                    unit * 0.14f, skinDarkColor, skinColor, skinLightColor);
            drawStick(canvas, elbowWorldX, elbowWorldY, handWorldX, handWorldY,
                    unit * 0.12f, skinDarkColor, skinColor, skinLightColor);
            int save = canvas.save();
            // Turns the hand sprite by the forearm angle plus 90°; a forearm pointing straight
            // down (90°) gives a 180° turn around the hand point.
            float angle = (float) Math.toDegrees(Math.atan2(targetY - elbowY, targetX - elbowX));
            canvas.rotate(angle + 90f, handWorldX, handWorldY);
            drawPart(canvas, 2, handWorldX, handWorldY, unit * 0.22f, unit * 0.23f, side == 1);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Cuts region id (0 to 3) from puppetBitmap and draws it centred on (cx, cy), scaled uniformly
     * to fit inside targetWidth by targetHeight.
     */
    public void drawPart(Canvas canvas, int id, float cx, float cy,
                         float targetWidth, float targetHeight, boolean flip) {
        Rect source = sourceRects[id];
        // Integer division truncates: on a 768×512 bitmap region 0 becomes (65, 1, 367, 275).
        srcRect.set(source.left * puppetBitmap.getWidth() / 1536,
                source.top * puppetBitmap.getHeight() / 1024,
                source.right * puppetBitmap.getWidth() / 1536,
                source.bottom * puppetBitmap.getHeight() / 1024);
        // The smaller ratio keeps the aspect ratio with neither side over its target; a 302×274
        // source into 68×62 uses 0.2252, giving about 68×61.7.
        float scale = Math.min(targetWidth / srcRect.width(), targetHeight / srcRect.height());
        float width = srcRect.width() * scale;
        float height = srcRect.height() * scale;
        dstRect.set(cx - width / 2f, cy - height / 2f, cx + width / 2f, cy + height / 2f);
        int saveCount = canvas.save();
        if (flip) {
            // Mirrors about the centre, so the destination box stays in place.
            canvas.scale(-1f, 1f, cx, cy);
        }
        paint.setShader(null);
        // Resets opacity, since setColor calls elsewhere also set the shared paint's alpha.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(puppetBitmap, srcRect, dstRect, paint);
        canvas.restoreToCount(saveCount);
    }
}
