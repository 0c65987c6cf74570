/*
 * Paints a footer bitmap across the content root's width at the bottom of a frame, and skips it
 * while the keyboard is visible. The bitmap is decoded once and shared through a static soft
 * reference, so later renderers reuse it until the garbage collector clears it. draw() clips a
 * rounded hole around the cottage view and draws the bitmap into an offscreen layer. A DST_IN
 * gradient then fades the top edge, and the canvas is restored to its entry state.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsCompat;

import com.bravavia.zanzan.R;

import java.lang.ref.SoftReference;

/**
 * Draws the forest footer bitmap at the bottom of a frame, faded in at the
 * top and cut out around the cottage view.
 */
public final class ForestFooterRenderer {

    /**
     * This reference can be cleared under memory pressure, and the constructor then decodes the
     * resource again.
     */
    public static SoftReference<Bitmap> cachedBitmap =
            new SoftReference<>(null);

    public final Context  context;
    public final Bitmap   footerBitmap;
    public final Paint    bitmapPaint;
    public final Paint    fadePaint;
    public final RectF    bounds;
    public final Rect     cottageRect;

    public ForestFooterRenderer(Context context) {
        this.context       = context;
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.fadePaint = new Paint();
        this.bounds      = new RectF();
        this.cottageRect = new Rect();

        // Reading get() once into a local keeps the bitmap from being cleared between the null
        // check and its use.
        Bitmap cached = cachedBitmap.get();
        if (cached == null) {
            cached = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.zz_forest_footer);
            cachedBitmap = new SoftReference<>(cached);
        }
        footerBitmap = cached;
        // With DST_IN, the fade paint scales the pixels already drawn by its own alpha and adds no
        // colour, so it acts as a mask.
        fadePaint.setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public void draw(Canvas canvas, FrameLayout frame, View contentRoot) {
        // Skip the footer while these insets are visible.
        WindowInsetsCompat insets = androidx.core.view.ViewCompat.getRootWindowInsets(frame);
        if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) return;

        int maxHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.zz_forest_footer_max);
        int width  = contentRoot.getWidth();
        // The height is a third of the content width, capped by the dimension; a 900 px width
        // gives 300 px unless the cap is smaller.
        int height = Math.min(maxHeight, width / 3);

        bounds.set(contentRoot.getLeft(),
                   frame.getHeight() - height,
                   contentRoot.getRight(),
                   frame.getHeight());

        // Saving before the clip lets restoreToCount at the end remove the cottage clip as well.
        int checkpoint = canvas.save();

        // Avoid drawing forest pixels behind the cottage view.
        View cottage = contentRoot.findViewById(R.id.zz_cottage_mini);
        if (cottage != null && cottage.getVisibility() == View.VISIBLE) {
            cottageRect.set(0, 0, cottage.getWidth(), cottage.getHeight());
            // This converts the cottage's local rectangle into frame coordinates, which is the
            // space the canvas draws in.
            frame.offsetDescendantRectToMyCoords(cottage, cottageRect);
            // Keep a small gap around the cottage.
            int guard = (int) (2
                    * context.getResources().getDisplayMetrics().density);
            // A negative inset grows the rectangle on each side; 2 dp at density 3 gives 6 px.
            cottageRect.inset(-guard, -guard);
            // Build a rounded clip path to cut the cottage out of the footer.
            Path holePath = new Path();
            // Radii of half the height make both ends semicircular, which gives a pill-shaped
            // hole.
            holePath.addRoundRect(new RectF(cottageRect),
                    (float) cottageRect.height() / 2f,
                    (float) cottageRect.height() / 2f,
                    Path.Direction.CW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas.clipOutPath(holePath);
            } else {
                //noinspection deprecation
                canvas.clipPath(holePath, Region.Op.DIFFERENCE);
            }
        }

        // Render one alpha-preserving bitmap layer and fade it in one pass.
        bitmapPaint.setColorFilter(ThemeHelper.isDarkNow(context)
                ? new ColorMatrixColorFilter(new float[] {
                        0.55f, 0, 0, 0, 0,
                        0, 0.62f, 0, 0, 0,
                        0, 0, 0.72f, 0, 0,
                        0, 0, 0, 1, 0})
                : null);
        // The offscreen layer keeps the DST_IN fade on the bitmap only, not on content already on
        // the canvas. In dark theme, the filter above scales red, green and blue by 0.55, 0.62 and
        // 0.72 and keeps alpha.
        int layer = canvas.saveLayer(bounds, null);
        canvas.drawBitmap(footerBitmap, null, bounds, bitmapPaint);
        // Alpha runs from 0 at the top to opaque at 28% of the height, and CLAMP keeps everything
        // below that opaque; a 300 px footer fades over its top 84 px.
        fadePaint.setShader(new LinearGradient(0, bounds.top, 0,
                bounds.top + height * 0.28f,
                0, 0xFF000000, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, fadePaint);
        // Restoring the layer first composites the faded bitmap, and then the checkpoint drops the
        // clip.
        canvas.restoreToCount(layer);
        canvas.restoreToCount(checkpoint);
    }
}
