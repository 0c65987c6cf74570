/*
 * Draws forest-style card backgrounds chosen by a style constant: either a green pill button drawn
 * from shapes and gradients, or cuts of two bitmaps that are decoded once and shared by every
 * instance. The node bitmap is drawn whole for the two full styles, with an optional radial glow,
 * or cut into three slices for the strip. The paper bitmap is cut into nine slices for the two
 * tile styles. In dark mode the bitmap draws are multiplied by a night wood colour. One Paint
 * serves every step, so each branch resets its shader, style, filter and alpha before it returns.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

/** Forest-themed card surfaces drawn from the paper and node bitmaps, or as a green rounded button. */
public final class ForestCardDrawable extends Drawable {
    public static final int STYLE_LARGE_TILE = 0; //大图
    public static final int STYLE_SMALL_TILE = 1; //小图
    public static final int STYLE_STRIP = 2;
    public static final int STYLE_FULL = 3;
    public static final int STYLE_FULL_GLOW = 4;
    public static final int STYLE_GREEN_BUTTON = 5;
    /**
     * These bitmaps are static and shared by all instances, so the first constructor call decodes
     * them with its own context's resources.
     */
    public static Bitmap TILE_BITMAP, NODE_BITMAP;

    public final Context context;
    public final int style;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public boolean pressed;

    public ForestCardDrawable(Context context, int style) {
        this.context = context;
        this.style = style;
        if (TILE_BITMAP == null)
            TILE_BITMAP = BitmapFactory.decodeResource(context.getResources(), R.drawable.zz_forest_paper_v3);
        if (NODE_BITMAP == null)
            NODE_BITMAP = BitmapFactory.decodeResource(context.getResources(), R.drawable.zz_forest_node_v3);
    }

    @Override public void draw(Canvas canvas) {
        RectF bounds = new RectF(getBounds());
        float density = context.getResources().getDisplayMetrics().density;
        boolean dark = ThemeHelper.isDarkNow(context);
        // A pressed or focused card is drawn slightly translucent. The result of setAlpha is
        // overwritten on every draw.
        paint.setAlpha(pressed ? 215 : 255);
        if (style == STYLE_GREEN_BUTTON) {
            bounds.inset(density, 2 * density);
            // The radius is capped at half the inset height, which gives a full pill. For example,
            // at density 2 with a height of 40 px the radius is min(44, 20) = 20.
            float radius = Math.min(22 * density, bounds.height() / 2f);
            paint.setColor(resolveColor(R.color.zz_learning_green_dark));
            // setColor also replaces the paint's alpha, so the pressed alpha must be applied again
            // afterwards.
            paint.setAlpha(pressed ? 215 : 255);
            // The same shape is drawn first in the dark colour, shifted 3 dp down, as a drop
            // shadow under the gradient face.
            canvas.drawRoundRect(new RectF(bounds.left, bounds.top + 3*density, bounds.right, bounds.bottom + 3*density), radius, radius, paint);
            paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, resolveColor(R.color.zz_learning_green_light), resolveColor(R.color.zz_learning_green_dark), Shader.TileMode.CLAMP));
            canvas.drawRoundRect(bounds, radius, radius, paint); paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f*density); paint.setColor(resolveColor(R.color.zz_learning_gold)); paint.setAlpha(125);
            // The gold outline sits 2 dp inside the face. Style and alpha are set back to fill and
            // 255 so the shared paint starts clean next time.
            bounds.inset(2*density, 2*density); canvas.drawRoundRect(bounds, radius, radius, paint); paint.setAlpha(255); paint.setStyle(Paint.Style.FILL); return;
        }
        if (dark) paint.setColorFilter(new PorterDuffColorFilter(resolveColor(R.color.zz_learning_night_wood_light), PorterDuff.Mode.MULTIPLY));
        if (style == STYLE_FULL || style == STYLE_FULL_GLOW) {
            // The tint filter is cleared at once so it does not darken the glow drawn next.
            canvas.drawBitmap(NODE_BITMAP, null, bounds, paint); paint.setColorFilter(null);
            if (style == STYLE_FULL_GLOW) {
                // The glow is centred 40% down the card with a radius of 34% of its width, and
                // fades to the clear colour.
                paint.setShader(new RadialGradient(bounds.centerX(), bounds.top + bounds.height()*0.40f, bounds.width()*0.34f, resolveColor(R.color.zz_forest_glow), resolveColor(R.color.zz_forest_glow_clear), Shader.TileMode.CLAMP));
                canvas.drawOval(new RectF(bounds.left+bounds.width()*0.16f, bounds.top+bounds.height()*0.08f, bounds.right-bounds.width()*0.16f, bounds.top+bounds.height()*0.64f), paint); paint.setShader(null);
            }
        } else if (style == STYLE_STRIP) {
            // Only the horizontal band from 64.5% to 94% of the node bitmap's height is used. Each
            // end cap is 42% of the height or 16% of the width, whichever is smaller. For example,
            // a 300 by 50 strip gets min(21, 48) = 21 px caps.
            int bw = NODE_BITMAP.getWidth(), bh = NODE_BITMAP.getHeight(); int sy1 = (int)(bh*0.645f), sy2 = (int)(bh*0.94f); float pill = Math.min(bounds.height()*0.42f, bounds.width()*0.16f);
            int sx1 = (int)(bw*0.04f), sx2 = (int)(bw*0.15f), sx4 = (int)(bw*0.97f), sx3 = bw - sx2;
            // The left and right slices keep their source at a fixed width, while the middle slice
            // stretches to fill the space between the caps.
            canvas.drawBitmap(NODE_BITMAP, new Rect(sx1,sy1,sx2,sy2), new RectF(bounds.left,bounds.top,bounds.left+pill,bounds.bottom), paint);
            canvas.drawBitmap(NODE_BITMAP, new Rect(sx2,sy1,sx3,sy2), new RectF(bounds.left+pill,bounds.top,bounds.right-pill,bounds.bottom), paint);
            canvas.drawBitmap(NODE_BITMAP, new Rect(sx3,sy1,sx4,sy2), new RectF(bounds.right-pill,bounds.top,bounds.right,bounds.bottom), paint);
        } else {
            // Corner padding is 42 dp for large tiles and 19 dp for small ones, capped at 27% of
            // the shorter side. For example, a 200 by 100 small tile at density 2 gets min(38, 27)
            // = 27.
            int bw = TILE_BITMAP.getWidth(), bh = TILE_BITMAP.getHeight(); float pad = Math.min((style == STYLE_LARGE_TILE ? 42 : 19) * density, Math.min(bounds.width(), bounds.height()) * 0.27f);

            // The source is divided at 18% and 82% across and at 30% and 70% down.
            int[] cols = {0, (int)(bw*0.18f), (int)(bw*0.82f), bw}, rows = {0, (int)(bh*0.30f), (int)(bh*0.70f), bh};
            float[] xs = {bounds.left, bounds.left + pad, bounds.right - pad, bounds.right}; float[] ys = {bounds.top, bounds.top + pad, bounds.bottom - pad, bounds.bottom};
            // The corners are drawn at the padding size, the edges stretch along one axis and the
            // centre stretches along both, so the border art keeps its look at any size.
            for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) canvas.drawBitmap(TILE_BITMAP, new Rect(cols[col],rows[row],cols[col+1],rows[row+1]), new RectF(xs[col],ys[row],xs[col+1],ys[row+1]), paint);
        }
        paint.setColorFilter(null); paint.setAlpha(255);
    }
    @Override public boolean onStateChange(int[] states) {
        // Pressed and focused count the same. The method returns whether the state flipped, and it
        // redraws only when it did.
        boolean selected = false; for (int s : states) if (s == android.R.attr.state_pressed || s == android.R.attr.state_focused) selected = true; boolean changed = pressed != selected; pressed = selected; if (changed) invalidateSelf(); return changed;
    }
    @Override public boolean isStateful() { return true; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    public final int resolveColor(int id) { return context.getColor(id); }
}
