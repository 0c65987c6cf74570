/*
 * Selects one of three rectangles by sceneIndex, scales it from sheet coordinates to the loaded
 * bitmap and draws it centred in the bounds at the largest size that keeps its aspect ratio. Alpha
 * and color filter act on the shared paint and trigger a redraw.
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

/** Draws one scene prop cropped from the shared prop sheet. */
public final class ScenePropDrawable extends Drawable {
    /**
     * Sheet coordinates of the three props; sceneIndex must be 0 to 2, otherwise draw throws.
     */
    public static final Rect[] SCENE_RECTS = {
            new Rect(103,   6, 675, 710),
            new Rect(832,  81,1340, 637),
            new Rect(1537,153,2128, 629)
    };
    public final Bitmap sceneBitmap;
    public final int sceneIndex;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();

    public ScenePropDrawable(Context context, int sceneIndex) {
        this.sceneIndex = sceneIndex;
        sceneBitmap = TileDrawable.loadBitmap(context, R.drawable.zz_scene_props_v34);
    }

    @Override public void draw(Canvas canvas) {
        Rect src = SCENE_RECTS[sceneIndex];
        Rect bounds = getBounds();
        // Scene rects are given in a 2172x724 sheet and scaled to the loaded bitmap.
        srcRect.set(
                src.left * sceneBitmap.getWidth() / 2172,
                src.top * sceneBitmap.getHeight() / 724,
                src.right * sceneBitmap.getWidth() / 2172,
                src.bottom * sceneBitmap.getHeight() / 724);
        // Fit-inside scale: the first prop, 572×704, in 200×200 bounds uses min(0.350, 0.284) =
        // 0.284. That gives about 162.5×200, leaving equal margins left and right.
        float scale = Math.min((float) bounds.width() / srcRect.width(),
                (float) bounds.height() / srcRect.height());
        float width = srcRect.width() * scale;
        float height = srcRect.height() * scale;
        dstRect.set(bounds.exactCenterX() - width / 2, bounds.exactCenterY() - height / 2,
                bounds.exactCenterX() + width / 2, bounds.exactCenterY() + height / 2);
        canvas.drawBitmap(sceneBitmap, srcRect, dstRect, paint);
    }
    /**
     * Redraws so the new alpha shows at once.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
