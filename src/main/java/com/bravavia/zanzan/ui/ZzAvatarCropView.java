/*
 * Shows a bitmap behind a circular cutout, lets the user drag and pinch to choose the round area,
 * and turns that choice into a 512x512 image. Position is held as offsetX and offsetY, the
 * fractional bitmap point under the circle's center, plus a zoom from 1 to 5, where 1 makes the
 * bitmap's shorter side span the circle. Drags, pinches, reset and setZoom all end in
 * updateAndNotify, which clamps the offset, redraws and runs the owner's listener. The static
 * cropBitmap repeats the same geometry on raw pixels so the saved image matches the circle.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bravavia.zanzan.R;

public final class ZzAvatarCropView extends View {
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Square centered in the view and set in onSizeChanged; the crop circle is inscribed in it.
     */
    public final RectF cropRect = new RectF();
    public final Path maskPath = new Path();
    public final ScaleGestureDetector scaleDetector;
    public Bitmap sourceBitmap;
    public float offsetX = .5f;
    public float offsetY = .5f;
    public float zoom = 1f;
    /**
     * Run after user changes through updateAndNotify, but not by setSource itself.
     */
    public Runnable changeListener;
    /**
     * Last pointer position, used to turn MOVE events into deltas.
     */
    public float lastTouchX;
    public float lastTouchY;

    public ZzAvatarCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setContentDescription(context.getString(R.string.zz_avatar_crop_gesture));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                zoomAt(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setSource(Bitmap bitmap, float x, float y, float value, Runnable listener) {
        // Zoom is clamped here; the offset is clamped only once cropRect has a size, otherwise
        // onSizeChanged clamps it later.
        sourceBitmap = bitmap; offsetX = x; offsetY = y; zoom = Math.max(1f, Math.min(5f, value));
        changeListener = listener; clampOffset(); invalidate();
    }

    public void reset() { offsetX = offsetY = .5f; zoom = 1f; updateAndNotify(); }
    public void setZoom(float value) { zoomAt(value, cropRect.centerX(), cropRect.centerY()); }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getZoom() { return zoom; }

    @Override public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        float inset = getResources().getDimension(R.dimen.zz_avatar_crop_inset);
        // The side is the shorter view dimension minus the inset on both sides, at least 1: a
        // 400x700 view with inset 20 gives a 360 square from (20,170) to (380,530).
        float size = Math.max(1f, Math.min(width, height) - inset * 2f);
        cropRect.set((width - size) / 2f, (height - size) / 2f,
                (width + size) / 2f, (height + size) / 2f);
        clampOffset();
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(getContext().getColor(R.color.zz_avatar_crop_stage));
        if (sourceBitmap == null) return;
        float scale = getScale();
        int save = canvas.save();
        // Places bitmap point (offsetX*W, offsetY*H) on the crop center; the following scale then
        // works in bitmap pixels.
        canvas.translate(cropRect.centerX() - offsetX * sourceBitmap.getWidth() * scale,
                cropRect.centerY() - offsetY * sourceBitmap.getHeight() * scale);
        canvas.scale(scale, scale);
        canvas.drawBitmap(sourceBitmap, 0f, 0f, bitmapPaint);
        canvas.restoreToCount(save);
        maskPath.reset();
        // Even-odd fill of the full rectangle plus the circle paints only the area outside the
        // circle.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        maskPath.addCircle(cropRect.centerX(), cropRect.centerY(), cropRect.width() / 2f, Path.Direction.CW);
        bitmapPaint.setColor(getContext().getColor(R.color.zz_avatar_crop_mask));
        canvas.drawPath(maskPath, bitmapPaint);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setStrokeWidth(getResources().getDimension(R.dimen.zz_avatar_crop_border));
        bitmapPaint.setColor(getContext().getColor(R.color.zz_avatar_crop_ring));
        canvas.drawCircle(cropRect.centerX(), cropRect.centerY(), cropRect.width() / 2f, bitmapPaint);
        // The same paint draws bitmap, mask and ring, so the style goes back to FILL for the next
        // frame's mask.
        bitmapPaint.setStyle(Paint.Style.FILL);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled or empty means the view does not receive the rest of the
        // gesture.
        if (!isEnabled() || sourceBitmap == null) return false;
        // Every event goes to the scale detector first, so pinches are tracked even when the drag
        // branch is skipped.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: lastTouchX = event.getX(); lastTouchY = event.getY();
                // Keeps scrolling parents from taking over the drag until the finger lifts or the
                // gesture is cancelled.
                getParent().requestDisallowInterceptTouchEvent(true); break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    // The screen delta is divided by screen pixels per fractional unit;
                    // subtracting makes the image follow the finger. At scale 0.5 and width 1200 a
                    // unit is 600 px, so a 60 px drag right lowers offsetX by 0.1.
                    offsetX -= (event.getX() - lastTouchX) / (getScale() * sourceBitmap.getWidth());
                    offsetY -= (event.getY() - lastTouchY) / (getScale() * sourceBitmap.getHeight());
                    updateAndNotify();
                }
                // Updated even during a pinch so the drag resumes without a jump.
                lastTouchX = event.getX(); lastTouchY = event.getY(); break;
            case MotionEvent.ACTION_POINTER_UP:
                // If the lifted pointer is index 0, tracking continues with index 1, otherwise
                // with index 0.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = event.getX(remaining); lastTouchY = event.getY(remaining); break;
            case MotionEvent.ACTION_UP: performClick();
                getParent().requestDisallowInterceptTouchEvent(false); break;
            case MotionEvent.ACTION_CANCEL: getParent().requestDisallowInterceptTouchEvent(false); break;
        }
        return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    // Pixels on screen per bitmap pixel at the current zoom.
    public final float getScale() {
        // A 300 px circle over a 1200x900 bitmap at zoom 2 gives 300/900*2, about 0.667.
        return cropRect.width() / Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight()) * zoom;
    }

    // Zooms while keeping the focus point fixed on screen.
    public final void zoomAt(float value, float focusX, float focusY) {
        if (sourceBitmap == null || cropRect.isEmpty()) return;
        float old = getScale();
        zoom = Math.max(1f, Math.min(5f, value));
        float newScale = getScale();
        // The bitmap point under the focus is offset*W + (focus - center)/scale; adding the change
        // in 1/scale keeps that point fixed.
        offsetX += (focusX - cropRect.centerX()) * (1f / old - 1f / newScale) / sourceBitmap.getWidth();
        offsetY += (focusY - cropRect.centerY()) * (1f / old - 1f / newScale) / sourceBitmap.getHeight();
        updateAndNotify();
    }

    // Keeps the crop circle inside the bitmap.
    public final void clampOffset() {
        if (sourceBitmap == null || cropRect.isEmpty()) return;
        // Crop radius in bitmap pixels, used for both axes. For 1200x900 at zoom 1, scale 1/3
        // gives radius 450, so offsetX stays in [0.375, 0.625] and offsetY is held at 0.5.
        float radiusX = cropRect.width() / (2f * getScale());
        offsetX = Math.max(radiusX / sourceBitmap.getWidth(),
                Math.min(1f - radiusX / sourceBitmap.getWidth(), offsetX));
        offsetY = Math.max(radiusX / sourceBitmap.getHeight(),
                Math.min(1f - radiusX / sourceBitmap.getHeight(), offsetY));
    }

    public final void updateAndNotify() { clampOffset(); invalidate(); if (changeListener != null) changeListener.run(); }

    // Renders the selected square area of the source into a 512x512 bitmap.
    public static Bitmap cropBitmap(Bitmap source, float centerX, float centerY, float zoom) {
        // Square side in source pixels, equal to the circle's diameter in bitmap pixels on screen.
        float cropPixels = Math.min(source.getWidth(), source.getHeight()) / Math.max(1f, zoom);
        float radius = cropPixels / 2f;
        // The center is clamped again in pixels so the square stays inside the source.
        float centerPixelX = Math.max(radius, Math.min(source.getWidth() - radius, centerX * source.getWidth()));
        float centerPixelY = Math.max(radius, Math.min(source.getHeight() - radius, centerY * source.getHeight()));
        Bitmap output = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // White shows through wherever the source has transparent pixels.
        canvas.drawColor(android.graphics.Color.WHITE);
        Matrix matrix = new Matrix();
        float scale = 512f / cropPixels;
        matrix.setScale(scale, scale);
        // For 1200x900 at zoom 2 and center 0.5: cropPixels 450, center (600,450), top-left
        // (375,225), which maps to (0,0) with scale 512/450.
        matrix.postTranslate(-(centerPixelX - radius) * 512f / cropPixels,
                -(centerPixelY - radius) * 512f / cropPixels);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return output;
    }
}
