/*
 * Draws one habitat picture cut from a shared sprite sheet, scaled to fit its bounds while keeping
 * its aspect ratio. Names with no sprite get a CardDrawable instead, through create.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class HabitatDrawable extends Drawable {
    /**
     * Source rectangles in pixels of a 1983 by 793 sheet, in the order habitatIndex numbers the
     * names, so index 0 is "spring" and index 9 is "leaves".
     */
    public static final Rect[] spriteRects = new Rect[]{new Rect(22, 86, 393, 410),new Rect(414, 180, 775, 414),new Rect(795, 17, 1182, 420),new Rect(1192, 180, 1562, 418),new Rect(1586, 80, 1952, 417),new Rect(16, 432, 375, 773),new Rect(397, 479, 790, 767),new Rect(800, 513, 1190, 765),new Rect(1190, 478, 1574, 769), new Rect(1603, 537, 1967, 764)};
    private static final int sourceWidth = 1983, sourceHeight = 793;
    public final Bitmap sheet;
    public final Rect sourceRect;
    public final RectF destRect = new RectF();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Rescales the chosen rectangle from the reference size to the decoded bitmap using integer
     * division; a 991-pixel-wide bitmap maps left 22 to 22*991/1983 = 10. An unknown name gives
     * index -1 and an ArrayIndexOutOfBoundsException, so callers go through create.
     */
    public HabitatDrawable(final Context context, final String name) { sheet = TileDrawable.loadBitmap(context, R.drawable.zz_habitat_resources_v46); final Rect source = spriteRects[habitatIndex(name)]; sourceRect = new Rect(source.left * sheet.getWidth() / sourceWidth, source.top * sheet.getHeight() / sourceHeight, source.right * sheet.getWidth() / sourceWidth, source.bottom * sheet.getHeight() / sourceHeight); }
    public static int habitatIndex(final String name) { switch (name) { case "spring": return 0; case "food": return 1; case "canopy": return 2; case "meadow": return 3; case "bush": return 4; case "stream": return 5; case "pond": return 6; case "space": return 7; case "shelter": return 8; case "leaves": return 9; default: return -1; } }
    public static Drawable create(final Context context, final String name) { return habitatIndex(name) < 0 ? new CardDrawable(context, name) : new HabitatDrawable(context, name); }
    /**
     * Takes the smaller of the two scale factors and centres the result. For example, 200x200
     * bounds and the 371x324 "spring" rectangle give scale 0.539 and a 200x174.7 image with about
     * 12.6 pixels free above and below.
     */
    @Override public void draw(final Canvas canvas) { final Rect bounds = getBounds(); final float scale = Math.min((float) bounds.width() / sourceRect.width(), (float) bounds.height() / sourceRect.height()); final float width = sourceRect.width() * scale, height = sourceRect.height() * scale; destRect.set(bounds.exactCenterX() - width / 2f, bounds.exactCenterY() - height / 2f, bounds.exactCenterX() + width / 2f, bounds.exactCenterY() + height / 2f); canvas.drawBitmap(sheet, sourceRect, destRect, paint); }
    @Override public void setAlpha(final int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(final ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * Reports translucent because fit-centering can leave parts of the bounds undrawn.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
