/*
 * Draws one cast member, scaled to fit and centred in its bounds. The constructor maps a role name
 * to an index. For indexes 0 to 3 it loads the shared sheet, and draw crops the matching rectangle
 * from it. For index 4 it builds a MoodDrawable, and draw, alpha and colour-filter calls are
 * forwarded to that drawable instead.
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

/**
 * Draws one cast member cropped from a shared sheet. Role 4 instead delegates to a MoodDrawable
 * and loads no sheet.
 */
public final class CastMemberDrawable extends Drawable {
    /**
     * One crop per sheet role, indexed by roleIndexOf's results 0 to 3. Index 4 has no entry
     * because that role never reads the sheet.
     */
    public static final Rect[] cropRects = new Rect[]{
            new Rect(299, 8, 676, 502),
            new Rect(868, 51, 1215, 505),
            new Rect(289, 507, 692, 1006),
            new Rect(845, 507, 1242, 1006)
    };

    public final int roleIndex;
    public final Bitmap sheet;
    public final Drawable roleDrawable;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();

    /**
     * Fails fast on an unknown role, so roleIndex is always 0 to 4 afterwards. roleDrawable is set
     * only for index 4, and the sheet is loaded only for indexes 0 to 3.
     */
    public CastMemberDrawable(Context context, String role) {
        roleIndex = roleIndexOf(role);
        if (roleIndex < 0) {
            throw new IllegalArgumentException("Unmapped social role: " + role);
        }
        roleDrawable = roleIndex == 4 ? new MoodDrawable(context, false) : null;
        sheet = roleIndex == 4 ? null
                : TileDrawable.loadBitmap(context, R.drawable.zz_social_cast_v34);
    }

    /**
     * Two names map to index 4. A null role throws NullPointerException from the string switch.
     */
    public static int roleIndexOf(String role) {
        switch (role) {
            case "小兔": return 0;
            case "小鸭": return 1;
            case "小猫": return 2;
            case "小熊": return 3;
            case "赞赞":
            case "小猪赞赞": return 4;
            default: return -1;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (roleDrawable != null) {
            roleDrawable.setBounds(getBounds());
            roleDrawable.draw(canvas);
            return;
        }
        // Crop rects are given in the 1536x1024 source sheet's coordinates.
        Rect source = cropRects[roleIndex];
        Rect bounds = getBounds();
        // Integer arithmetic truncates here: on a 768x512 sheet the first rect (299, 8, 676, 502)
        // becomes (149, 4, 338, 251).
        srcRect.set(source.left * sheet.getWidth() / 1536,
                source.top * sheet.getHeight() / 1024,
                source.right * sheet.getWidth() / 1536,
                source.bottom * sheet.getHeight() / 1024);
        // Taking the smaller ratio keeps the aspect ratio and fits the whole crop. For example,
        // 100x200 bounds and a 189x247 crop give min(0.53, 0.81) = 0.53, so the image is about
        // 100x131 and centred vertically.
        float scale = Math.min(bounds.width() / (float) srcRect.width(),
                bounds.height() / (float) srcRect.height());
        float scaledWidth = srcRect.width() * scale;
        float scaledHeight = srcRect.height() * scale;
        dstRect.set(bounds.exactCenterX() - scaledWidth / 2f,
                bounds.exactCenterY() - scaledHeight / 2f,
                bounds.exactCenterX() + scaledWidth / 2f,
                bounds.exactCenterY() + scaledHeight / 2f);
        canvas.drawBitmap(sheet, srcRect, dstRect, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        if (roleDrawable != null) {
            roleDrawable.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        if (roleDrawable != null) {
            roleDrawable.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    /**
     * Always reports translucent, since the crops are drawn with alpha and do not fill the bounds.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
