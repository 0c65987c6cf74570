/*
 * Draws animated greeting emotes onto a Canvas: drawEmote picks a motion by id from progress,
 * moves or fades a sprite through SpriteRenderer, and places one or two banner shapes with
 * drawBanner, which draws in a 100-unit local space. A negative progress draws a still pose; both
 * methods share one Paint, so its colour is set before each shape.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bravavia.zanzan.R;

public final class GreetingPainter {
    public final Context context;
    public final SpriteRenderer textRenderer;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public GreetingPainter(Context context) {
        this.context = context;
        this.textRenderer = new SpriteRenderer(context);
    }

    public final int colorOf(int resId) {
        return context.getColor(resId);
    }

    public void drawEmote(Canvas canvas, String id, int sprite, float cx, float cy, float size, float progress, boolean gemini) {
        float t = progress < 0 ? 0.16f : progress;
        if (id.equals("Hello") || id.equals("Bye") || id.equals("Goodbye")) {
            // Hello slides in from 3×size to the right as t goes from 0 to 1, while Bye and
            // Goodbye slide out the same distance; a still pose has no offset.
            float rabbit = progress < 0 ? 0 : (id.equals("Hello") ? (1 - t) : t) * size * 3f;
            int saveCount = canvas.save();
            // Farewells fade the sprite through a layer whose alpha is 255·(1−t), 127 at t = 0.5;
            // restoreToCount drops that layer together with the save.
            if (!id.equals("Hello") && progress >= 0) canvas.saveLayerAlpha(null, (int) (255 * (1 - t)));
            textRenderer.drawSprite(canvas, sprite, cx + rabbit, cy, size * 1.3f);
            canvas.restoreToCount(saveCount);
            float banner = size * .55f;
            float swing = progress < 0 ? 15 : (float) Math.sin(t * Math.PI * 6) * 18;
            drawBanner(canvas, cx - size * .62f + rabbit, cy + size * .12f, banner, swing, false);
            if (gemini) {
                float rightSwing = (float) Math.sin(t * Math.PI * 6) * -18;
                drawBanner(canvas, cx - size * .98f, cy + size * .2f, banner, rightSwing, true);
            }
        } else if (id.equals("wave")) {
            float swing = progress < 0 ? 18 : (float) Math.sin(t * Math.PI * 6) * 23;
            drawBanner(canvas, cx, cy, size, swing, false);
        } else if (id.equals("clap")) {
            // sin² of 3πt rises and falls three times, peaking at t of 1/6, 1/2 and 5/6, so the
            // banners close from 0.42·size apart to 0.18·size three times.
            float beat = progress < 0 ? 0 : (float) Math.pow(Math.sin(t * Math.PI * 3), 2);
            float separation = size * (0.42f - 0.24f * beat);
            drawBanner(canvas, cx - separation, cy, size * .8f, 18, false);
            drawBanner(canvas, cx + separation, cy, size * .8f, -18, true);
            // Sparks appear only near each peak, as three lines at 45, 90 and 135 degrees above
            // the centre.
            if (beat > 0.92f) {
                paint.setColor(colorOf(R.color.zz_ps_gold_dark));
                paint.setStrokeWidth(size * .025f);
                for (int i = 1; i <= 3; i++) {
                    double angle = (float) (i * Math.PI / 4.0);
                    canvas.drawLine(cx + (float) Math.cos(angle) * size * .2f, cy - .65f * size - (float) Math.sin(angle) * size * .12f,
                            cx + (float) Math.cos(angle) * size * .32f, cy - .65f * size - (float) Math.sin(angle) * size * .28f, paint);
                }
            }
        }
    }

    public final void drawBanner(Canvas canvas, float cx, float cy, float size, float angle, boolean left) {
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(angle);
        // Shapes are laid out in a 100-unit box, so size 50 scales by 0.5; left mirrors the shape
        // horizontally.
        canvas.scale(size / 100f * (left ? -1 : 1), size / 100f);

        paint.setColor(colorOf(R.color.zz_ps_gold_dark));
        canvas.drawRoundRect(-24, -6, 24, 59, 16, 16, paint);
        paint.setColor(colorOf(R.color.zz_sort_yellow));
        canvas.drawRoundRect(-22, -8, 22, 54, 15, 15, paint);

        for (int i = 0; i < 4; i++) {
            float x = -22 + i * 11;
            float notch = i == 1 ? 12 : i == 2 ? 7 : 0;
            canvas.drawRoundRect(x, -44 - notch, x + 10, 16, 5, 5, paint);
        }

        canvas.save();
        canvas.rotate(-35, -17, 16);
        canvas.drawRoundRect(-31, 0, -18, 39, 6, 6, paint);
        canvas.restore();
        paint.setColor(colorOf(R.color.zz_fg_green));
        canvas.drawRoundRect(-21, 46, 21, 63, 4, 4, paint);
        canvas.restore();
    }
}
