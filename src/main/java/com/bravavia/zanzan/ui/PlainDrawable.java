/*
 * Draws one of four fixed pictures, chosen by a type string, in a 100×100 design space that is
 * stretched to the drawable's bounds. isKnownType lists the names draw recognises, but draw never
 * consults it: any other string renders through the last branch. The single paint is reused for
 * every shape and also receives the alpha and color filter set through the Drawable API.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class PlainDrawable extends Drawable {
    /**
     * Flag value 3 combines ANTI_ALIAS_FLAG (1) and FILTER_BITMAP_FLAG (2).
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final String type;

    public PlainDrawable(String str) {
        this.type = str;
    }

    /**
     * Accepts exactly four strings. A null argument throws NullPointerException.
     */
    public static boolean isKnownType(String str) {
        return str.equals("勺子") || str.equals("碗") || str.equals("椅子") || str.equals("纸圆");
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(Canvas canvas) {
        // Restoring to this count at the end keeps the translate, scale and rotate from leaking to
        // the caller.
        int alpha = this.paint.getAlpha();
        Rect bounds = getBounds();
        int save = canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom, alpha);
        canvas.translate(bounds.left, bounds.top);
        // The scale is non-uniform. For example, bounds of 200×50 give factors 2 and 0.5, so the
        // design point (50,50) lands 100 right and 25 down from the top-left corner.
        canvas.scale(bounds.width() / 100.0f, bounds.height() / 100.0f);
        // Every branch overwrites this color before drawing anything.
        this.paint.setColor(Color.rgb(236, 180, 77));
        if (this.type.equals("纸圆")) {
            this.paint.setColor(Color.rgb(245, 194, 62));
            canvas.drawCircle(50.0f, 50.0f, 30.0f, this.paint);
            this.paint.setColor(Color.rgb(255, 229, 135));
            canvas.drawCircle(44.0f, 44.0f, 22.0f, this.paint);
        } else if (this.type.equals("勺子")) {
            // Rotating about the design centre tilts the spoon by 25 degrees inside the same box.
            canvas.rotate(25.0f, 50.0f, 50.0f);
            this.paint.setColor(Color.rgb(41, 139, 172));
            canvas.drawRoundRect(44.0f, 35.0f, 56.0f, 92.0f, 6.0f, 6.0f, this.paint);
            canvas.drawOval(29.0f, 7.0f, 71.0f, 51.0f, this.paint);
            this.paint.setColor(Color.rgb(98, 194, 214));
            canvas.drawOval(35.0f, 12.0f, 65.0f, 37.0f, this.paint);
        } else if (this.type.equals("碗")) {
            this.paint.setColor(Color.rgb(47, 139, 171));
            // A 0 to 180 degree arc with useCenter true fills the lower half of the oval as the
            // bowl body.
            canvas.drawArc(13.0f, 13.0f, 87.0f, 86.0f, 0.0f, 180.0f, true, this.paint);
            this.paint.setColor(Color.rgb(179, 233, 229));
            canvas.drawOval(13.0f, 42.0f, 87.0f, 58.0f, this.paint);
            this.paint.setColor(Color.rgb(37, 110, 137));
            // The stroke pass outlines the rim, and the style is set back to FILL so later draws
            // fill again.
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(4.0f);
            canvas.drawOval(13.0f, 42.0f, 87.0f, 58.0f, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
        } else {
            // This branch handles 椅子 and any unrecognised type.
            this.paint.setColor(Color.rgb(146, 89, 40));
            canvas.drawRoundRect(20.0f, 9.0f, 78.0f, 51.0f, 7.0f, 7.0f, this.paint);
            canvas.drawRoundRect(18.0f, 44.0f, 82.0f, 61.0f, 5.0f, 5.0f, this.paint);
            canvas.drawRoundRect(22.0f, 57.0f, 32.0f, 93.0f, 4.0f, 4.0f, this.paint);
            canvas.drawRoundRect(68.0f, 57.0f, 78.0f, 93.0f, 4.0f, 4.0f, this.paint);
            this.paint.setColor(Color.rgb(226, 175, 98));
            canvas.drawRoundRect(25.0f, 14.0f, 73.0f, 41.0f, 5.0f, 5.0f, this.paint);
            canvas.drawRoundRect(21.0f, 46.0f, 79.0f, 53.0f, 3.0f, 3.0f, this.paint);
        }
        this.paint.setAlpha(alpha);
        canvas.restoreToCount(save);
    }

    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int i) {
        this.paint.setAlpha(i);
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }
}
