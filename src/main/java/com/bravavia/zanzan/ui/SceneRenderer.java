/*
 * Paints the meadow background stretched to a target size, and badge icons through a
 * ToyBadgeRenderer with an optional pale ring around each.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/** 绘制草地背景，以及可带高亮圈的徽章。 */
public final class SceneRenderer {
    public final Drawable background;
    public final ToyBadgeRenderer bookRenderer;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SceneRenderer(Context context) {
        background = new ResourceDrawable(context, "v316:meadow");
        bookRenderer = new ToyBadgeRenderer(context);
    }

    public void drawBackground(Canvas canvas, int width, int height) {
        canvas.save();
        // Maps the 1536x1024 authored space onto the target without keeping aspect: a 768x1024
        // target gives scales of 0.5 and 1.0.
        canvas.scale(width / 1536f, height / 1024f);
        background.setBounds(0, 0, 1536, 1024);
        background.draw(canvas);
        canvas.restore();
    }

    public void drawWithHighlight(Canvas canvas, float x, float y, float bottomX, float bottomY, float previousX, float previousY, float size, boolean blocked, boolean highlighted) {
        bookRenderer.drawBadgeIcon(canvas, x, y, bottomX, bottomY, size, blocked);
        if (highlighted) {
            paint.setColor(0xfffff7ce);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke is at least 2 px; size 30 would give 1.5, so 2 is used.
            paint.setStrokeWidth(Math.max(2, size * .05f));
            canvas.drawCircle(bottomX, bottomY, size * .65f, paint);
            // Returns the shared paint to fill style after the ring.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
