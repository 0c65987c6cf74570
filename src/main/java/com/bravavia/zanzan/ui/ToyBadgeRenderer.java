/*
 * Draws a badge in three layers: a frame image, a translucent yellow disc, and an icon image over
 * the disc. The frame is shrunk when needed so it stays at least 2 px inside the canvas clip. The
 * disc and the icon are placed around a separate icon centre and are not clamped. Both images are
 * built once in the constructor and have their bounds reset on each draw.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class ToyBadgeRenderer {
    public final Drawable iconDrawable;
    public final Drawable frameDrawable;
    /**
     * Left in the default fill style, so drawCircle paints a solid disc.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ToyBadgeRenderer(Context context) {
        this.iconDrawable = new ResourceDrawable(context, "v229:toys:11");
        this.frameDrawable = new ResourceDrawable(context, "v229:toys:8");
    }

    public void drawBadgeIcon(
            Canvas canvas,
            float frameCenterX,
            float frameCenterY,
            float iconCenterX,
            float iconCenterY,
            float radius,
            boolean highlighted) {
        Rect clip = canvas.getClipBounds();
        float candidate = radius * 0.65f;
        // Keep the frame inside the clip bounds with a 2px margin
        float available = Math.min(frameCenterX - clip.left, clip.right - frameCenterX);
        float verticalAvailable = Math.min(frameCenterY - clip.top, clip.bottom - frameCenterY);
        // For radius 100, a clip of 0..200 by 0..300 and a frame centre of (50, 100): candidate =
        // 65, horizontal room = 50, vertical room = 100, so edge = min(65, 50 - 2) = 48. A centre
        // outside the clip gives negative room, and the clamp to 0 makes the frame empty.
        float edge = Math.min(candidate, Math.min(available, verticalAvailable) - 2.0f);
        float frameRadius = Math.max(0f, edge);
        frameDrawable.setBounds(
                Math.round(frameCenterX - frameRadius),
                Math.round(frameCenterY - frameRadius),
                Math.round(frameCenterX + frameRadius),
                Math.round(frameCenterY + frameRadius));
        frameDrawable.draw(canvas);
        // Both ARGB values share the same RGB and differ only in alpha, 0x99 when highlighted and
        // 0x66 when not.
        paint.setColor(highlighted ? 0x99F9D865 : 0x66F9D865);
        canvas.drawCircle(iconCenterX, iconCenterY, radius * 0.65f, paint);
        float halfWidth = radius * 0.45f;
        // The icon box is 0.9·radius wide and sits mostly above the icon centre, from 0.78·radius
        // above it to 0.22·radius below it.
        iconDrawable.setBounds(
                Math.round(iconCenterX - halfWidth),
                Math.round(iconCenterY - radius * 0.78f),
                Math.round(iconCenterX + halfWidth),
                Math.round(iconCenterY + radius * 0.22f));
        iconDrawable.draw(canvas);
    }
}
