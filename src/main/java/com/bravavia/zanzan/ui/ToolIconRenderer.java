/*
 * Paints small game icons directly onto a caller's Canvas: a label badge, a numbered basket, a
 * crate on two wheels, a plus sign, a number badge and a row of rails on posts. All methods share
 * one Paint and two scratch RectFs, so each method sets the style and colour it needs before
 * drawing. Settings such as stroke cap carry over into later calls. Most colours are read once in
 * the constructor. Every size is a fraction of the caller's size argument, so icons scale
 * together.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

public final class ToolIconRenderer {
    public final Context context;
    /**
     * Shared by all methods and never reset between calls. Stroke cap set to ROUND in drawCross or
     * drawStripes stays for every later line.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rect reused by drawCrate; drawCrate sets it again each call before inflating it.
     */
    public final RectF frame = new RectF();
    public final RectF shapeRect = new RectF();
    public final SpriteRenderer labelBadge;
    public final TileDrawable pinDrawable;
    public final GamePropDrawable basketDrawable;
    public final int inkColor;
    public final int lightColor;
    public final int goldColor;
    public final int roofColor;
    /**
     * Resource ids, resolved to colours at draw time. drawCrate picks one by color modulo the
     * array length.
     */
    public static final int[] playColors = {
            R.color.zz_play_blue, R.color.zz_play_orange, R.color.zz_play_purple, R.color.zz_form_primary};

    public ToolIconRenderer(Context context) {
        this.context = context;
        labelBadge = new SpriteRenderer(context);
        pinDrawable = new TileDrawable(context, 1);
        basketDrawable = new GamePropDrawable(context, "basket");
        pinDrawable.setState(new int[] { android.R.attr.state_enabled });
        inkColor = context.getColor(R.color.zz_fg_ink);
        lightColor = context.getColor(R.color.zz_joy_light);
        goldColor = context.getColor(R.color.zz_fg_gold);
        roofColor = context.getColor(R.color.zz_game_roof);
    }

    public void drawLabel(Canvas canvas, float width, float height, String tool) {
        labelBadge.drawTile(canvas, width, height,
                tool.equals("tools") ? 1 : tool.equals("cause") ? 4 : 2, 105);
    }

    public void drawBasketIcon(Canvas canvas, float x, float y, float size, int index, boolean selected) {
        if (selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(goldColor);
            paint.setStrokeWidth(size * 0.025f);
            // The selection ring is an ellipse taller below the centre (0.39) than above it
            // (0.26).
            canvas.drawOval(x - size * 0.43f, y - size * 0.26f, x + size * 0.43f,
                    y + size * 0.39f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // The basket fills a square of side size centred on (x, y), cut to whole pixels. For size
        // 100 at (200, 150), the bounds are 150, 100, 250, 200.
        final int left = (int) (x - size * 0.50f);
        final int top = (int) (y - size * 0.50f);
        final int right = (int) (x + size * 0.50f);
        final int bottom = (int) (y + size * 0.50f);
        basketDrawable.setBounds(left, top, right, bottom);
        basketDrawable.draw(canvas);
        // The badge shows index + 1, so index 0 shows "1". It sits 0.08 size below the centre.
        drawNumberBadge(canvas, x, y + size * 0.08f, size, index + 1);
    }

    public void drawCrate(Canvas canvas, float x, float y, float size, int color, boolean checked, float fan) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inkColor);
        // setColor also sets alpha from the colour, so alpha must be lowered after it for this
        // faint shadow.
        paint.setAlpha(25);
        canvas.drawOval(x - size * 0.43f, y + size * 0.43f, x + size * 0.43f,
                y + size * 0.62f, paint);
        paint.setAlpha(255);
        paint.setColor(roofColor);
        paint.setStrokeWidth(size * 0.05f);
        // Canvas.drawLine ignores the paint style and always strokes, so this line shows even
        // though the style is FILL.
        canvas.drawLine(x - size * 0.50f, y + size * 0.24f, x + size * 0.50f,
                y + size * 0.24f, paint);
        frame.set(x - size * 0.43f, y - size * 0.43f, x + size * 0.43f, y + size * 0.40f);
        pinDrawable.setBounds((int) frame.left, (int) frame.top,
                (int) frame.right, (int) frame.bottom);
        pinDrawable.draw(canvas);
        shapeRect.set(x - size * 0.34f, y - size * 0.33f, x + size * 0.34f,
                y + size * 0.27f);
        paint.setColor(lightColor);
        canvas.drawRoundRect(shapeRect, size * 0.10f, size * 0.10f, paint);
        // color must be non-negative: a negative value gives a negative remainder and an
        // out-of-range index. For example, color 5 gives index 1, the orange entry.
        paint.setColor(context.getColor(playColors[color % playColors.length]));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.045f);
        canvas.drawRoundRect(shapeRect, size * 0.10f, size * 0.10f, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 2; i++) {
            final float wheelX = x + (i == 0 ? -1 : 1) * size * 0.26f;
            final float wheelY = y + size * 0.47f;
            paint.setColor(roofColor);
            canvas.drawCircle(wheelX, wheelY, size * 0.12f, paint);
            paint.setColor(goldColor);
            canvas.drawCircle(wheelX, wheelY, size * 0.073f, paint);
            paint.setColor(inkColor);
            paint.setStrokeWidth(size * 0.014f);
            // The spokes turn by fan times 4 pi, so an increase of 0.5 in fan is one full turn.
            // The second spoke swaps and negates the components to stay at right angles to the
            // first.
            double angle = fan * Math.PI * 4.0;
            float spokeX = (float) Math.cos(angle) * size * 0.058f;
            float spokeY = (float) Math.sin(angle) * size * 0.058f;
            canvas.drawLine(wheelX - spokeX, wheelY - spokeY, wheelX + spokeX,
                    wheelY + spokeY, paint);
            canvas.drawLine(wheelX - spokeY, wheelY + spokeX, wheelX + spokeY,
                    wheelY - spokeX, paint);
            canvas.drawCircle(wheelX, wheelY, size * 0.025f, paint);
        }
        if (checked) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(goldColor);
            paint.setStrokeWidth(size * 0.045f);
            // A negative inset grows the frame by 0.04 size on each side. This changes the shared
            // frame, which the next call sets again.
            frame.inset(-size * 0.04f, -size * 0.04f);
            canvas.drawRoundRect(frame, size * 0.13f, size * 0.13f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Draws a plus sign whose arms meet at (x, y - 0.03 size). The style is left as it is, since
     * line drawing ignores it.
     */
    public void drawCross(Canvas canvas, float x, float y, float size) {
        paint.setColor(context.getColor(R.color.zz_form_primary));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(size * 0.045f);
        canvas.drawLine(x - size * 0.10f, y - size * 0.03f, x + size * 0.10f,
                y - size * 0.03f, paint);
        canvas.drawLine(x, y - size * 0.13f, x, y + size * 0.07f, paint);
    }

    public void drawNumberBadge(Canvas canvas, float x, float y, float size, int number) {
        paint.setColor(lightColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, size * 0.16f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(goldColor);
        paint.setStrokeWidth(size * 0.015f);
        canvas.drawCircle(x, y, size * 0.16f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inkColor);
        paint.setTextSize(size * 0.22f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so this shifts the baseline down to centre the glyphs on y. For
        // ascent -20 and descent 5, the baseline is at y + 7.5.
        canvas.drawText(Integer.toString(number), x,
                y - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    /**
     * size sets the horizontal span and height the vertical one, with y as the top.
     */
    public void drawStripes(Canvas canvas, float size, float y, float height) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(roofColor);
        paint.setAlpha(155);
        for (int i = 0; i < 19; i++) {
            // The 19 posts run from 0.04 to 0.958 of size, 0.051 apart.
            float x = size * (0.04f + i * 0.051f);
            canvas.drawRoundRect(x - height * 0.035f, y + height * 0.49f,
                    x + height * 0.035f, y + height * 0.76f,
                    height * 0.02f, height * 0.02f, paint);
        }
        paint.setAlpha(255);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(height * 0.035f);
        canvas.drawLine(size * 0.025f, y + height * 0.56f, size * 0.975f,
                y + height * 0.56f, paint);
        canvas.drawLine(size * 0.025f, y + height * 0.68f, size * 0.975f,
                y + height * 0.68f, paint);
        paint.setColor(lightColor);
        paint.setAlpha(150);
        paint.setStrokeWidth(height * 0.012f);
        // A thin light line just above the upper rail, at 0.55 of height against the rail's 0.56.
        canvas.drawLine(size * 0.025f, y + height * 0.55f, size * 0.975f,
                y + height * 0.55f, paint);
        paint.setAlpha(255);
    }
}
