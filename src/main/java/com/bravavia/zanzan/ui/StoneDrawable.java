/*
 * Draws one of six marker images stretched to its bounds, tinted in dark theme or by an external
 * filter, with a radial glow over the marker area while selected. Marker bitmaps are decoded
 * lazily into a static cache shared by every instance and indexed by miniApp, so miniApp must be 0
 * to 5. Each bounds change recomputes the drawing rectangles and the glow shader that draw reads,
 * so nothing is drawn until bounds are set.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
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

public final class StoneDrawable extends Drawable {
    public static final int[] markerResIds = new int[]{
            R.drawable.zz_marker_language,
            R.drawable.zz_marker_math,
            R.drawable.zz_marker_english,
            R.drawable.zz_marker_science,
            R.drawable.zz_marker_logic,
            R.drawable.zz_marker_life
    };
    /**
     * Slots line up with markerResIds; a slot stays null until loadMarker first decodes that
     * index.
     */
    public static final Bitmap[] markerBitmaps = new Bitmap[6];
    public final Context context;
    public final Bitmap bitmap;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF boundsRect = new RectF();
    public final RectF markerRect = new RectF();
    /**
     * Multiplies the bitmap's colours by one fixed colour; draw uses it only in dark theme when no
     * external filter is set.
     */
    public final PorterDuffColorFilter tintFilter =
            new PorterDuffColorFilter(-5457713, PorterDuff.Mode.MULTIPLY);
    public boolean selected;
    public RadialGradient glowShader;
    private ColorFilter externalFilter;

    public StoneDrawable(Context context, int miniApp, boolean selected) {
        this.context = context;
        this.selected = selected;
        this.bitmap = loadMarker(context, miniApp);
    }

    // Decodes each marker once at half resolution and caches it for all instances.
    public static synchronized Bitmap loadMarker(Context context, int miniApp) {
        // The method is synchronized, so concurrent callers cannot decode the same index twice.
        if (markerBitmaps[miniApp] == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves both dimensions, so a 400x400 image decodes to about
            // 200x200, a quarter of the pixels.
            options.inSampleSize = 2;
            markerBitmaps[miniApp] = BitmapFactory.decodeResource(
                    context.getResources(), markerResIds[miniApp], options);
        }
        return markerBitmaps[miniApp];
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            this.invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // An external filter takes priority; if none is set and the theme is light, the bitmap is
        // drawn untinted.
        if (externalFilter != null) {
            paint.setColorFilter(externalFilter);
        } else if (ThemeHelper.isDarkNow(context)) {
            paint.setColorFilter(tintFilter);
        }
        canvas.drawBitmap(bitmap, null, boundsRect, paint);
        // Clearing the filter keeps the tint off the glow; an external filter still returns on the
        // next draw because it is re-read from externalFilter.
        paint.setColorFilter(null);
        // glowShader is null while bounds have zero width, so no glow is drawn then.
        if (selected && glowShader != null) {
            paint.setShader(glowShader);
            canvas.drawOval(markerRect, paint);
            paint.setShader(null);
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        boundsRect.set(bounds);
        // For bounds 0,0,100,200 the marker area is 16,16,84,130: 16% inset at each side, from 8%
        // to 65% of the height.
        markerRect.set(
                boundsRect.left + boundsRect.width() * 0.16f,
                boundsRect.top + boundsRect.height() * 0.08f,
                boundsRect.right - boundsRect.width() * 0.16f,
                boundsRect.top + boundsRect.height() * 0.65f
        );
        // For bounds 0,0,100,200 the glow is centred at 50,74 with radius 34, fading to the clear
        // colour and clamped beyond that radius.
        glowShader = boundsRect.width() > 0
                ? new RadialGradient(
                        boundsRect.centerX(),
                        boundsRect.top + boundsRect.height() * 0.37f,
                        boundsRect.width() * 0.34f,
                        context.getColor(R.color.zz_forest_glow),
                        context.getColor(R.color.zz_forest_glow_clear),
                        Shader.TileMode.CLAMP)
                : null;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        externalFilter = colorFilter;
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because setAlpha can change the paint's alpha and the glow fades
        // to a clear colour.
        return PixelFormat.TRANSLUCENT;
    }
}
