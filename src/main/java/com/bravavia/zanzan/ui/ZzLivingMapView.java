/*
 * Draws a bitmap through a 48 x 96 cell mesh and moves its vertices each frame by sine waves. Each
 * wave is weighted by elliptical falloff regions. Clouds, moon, stars, rain, glows, a lock icon
 * and a mascot are painted on top. One endlessly repeating 12-second ValueAnimator sets the shared
 * phase that the drawing code turns into an angle. The animator runs only while motion is enabled
 * and the view is attached, shown and visible. Its listener limits redraws to one per 33 ms and
 * advances the mascot. With a composition preset, onDraw hands the frame to drawWarpedBitmap,
 * which takes region centres from the preset instead of fixed ratios.
 */
package com.bravavia.zanzan.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bravavia.zanzan.R;

public final class ZzLivingMapView extends AppCompatImageView {
    /**
     * Mesh cells across, so meshPoints holds (48 + 1) * (96 + 1) = 4753 vertices, which is 9506
     * floats.
     */
    public static final int MESH_COLUMNS = 48;
    public static final int MESH_ROWS = 96;
    // Interleaved x/y vertex coordinates for the (columns + 1) x (rows + 1) bitmap mesh.
    public final float[] meshPoints = new float[(MESH_COLUMNS + 1) * (MESH_ROWS + 1) * 2];
    /**
     * Shared by every draw step; each step sets the colour it needs and afterwards puts alpha back
     * to 255 or clears the colour filter.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final MascotAnimator mascot = new MascotAnimator();
    /**
     * Posted 4 s after a tap or mood change; setMascotTarget and setMotionActive(false) remove it
     * before it runs.
     */
    public final Runnable idleRunnable = () -> {
        mascot.reset();
        invalidate();
    };
    /**
     * Held in normalised 0..1 coordinates and tested against mesh u/v, so vertices inside it never
     * move; an empty rect skips drawLock.
     */
    public final RectF lockRect = new RectF();
    /**
     * A per-channel scale-and-offset matrix that leaves alpha unchanged; the artwork gets it only
     * when night is on and nightArtwork is off, the lock whenever night is on.
     */
    public final ColorMatrixColorFilter nightFilter = new ColorMatrixColorFilter(new float[] {
        0.38f, 0f, 0f, 0f, -8f,
        0f, 0.43f, 0f, 0f, 0f,
        0f, 0f, 0.69f, 0f, 18f,
        0f, 0f, 0f, 1f, 0f
    });
    public Drawable lockDrawable;
    public ValueAnimator animator;
    /**
     * Time of the last animator tick that caused a redraw, used for the 33 ms limit.
     */
    public long lastUpdateMillis;
    /**
     * Animated value in [0, 1) over each 12 s loop; drawing code turns it into the angle t = phase
     * * 2π.
     */
    public float phase;
    public boolean motionActive;
    public boolean night;
    public boolean nightArtwork;
    public boolean tall;
    /**
     * View id compared by drawGlow; the matching glow brightens for about 420 ms after
     * setHighlight.
     */
    public int highlightedId;
    public long highlightStartMillis;
    public long lastTapMillis;
    /**
     * Zero means there is no earlier frame, so the next tick records the time without advancing
     * the mascot and a pause is never counted as elapsed time.
     */
    public long lastFrameMillis;
    public String[] moodNames;
    /**
     * Null selects the fixed-ratio scene in onDraw; any preset sends drawing to drawWarpedBitmap.
     */
    public MapLayoutPreset composition;
    /**
     * Created on demand by getTapRipple and released and nulled on detach.
     */
    public PigSoundPlayer tapRipple;

    public ZzLivingMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mascot.setResources(getResources());
        moodNames = getResources().getStringArray(R.array.zz_pig_moods);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching can make every condition in updateAnimatorState true and so start the loop.
        updateAnimatorState();
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops the pending idle reset, then discards the animator with its listener so a later
        // attach builds a fresh one; the sound player is recreated by getTapRipple on next use.
        removeCallbacks(idleRunnable);
        lastFrameMillis = 0L;
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator = null;
        }
        if (tapRipple != null) {
            tapRipple.release();
            tapRipple = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        updateAnimatorState();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimatorState();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only a bitmap can be passed to drawBitmapMesh; other drawables draw normally with no
        // overlays.
        if (!(getDrawable() instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        if (composition != null) {
            drawWarpedBitmap(canvas, bitmap);
            return;
        }

        // One full turn per animator loop; for example phase 0.25 gives t = π/2, so sin(t) = 1 and
        // sin(3t) = -1.
        float t = phase * (float) Math.PI * 2f;
        float gust = (float) Math.sin(t * 3f);
        float pulse = (float) Math.sin(t * 2f);
        float rain = (float) Math.pow(Math.max(0, Math.sin(t * 2f)), 6);
        // Progress from 0 to 1 over the 420 ms after setHighlight, held at 1 when motion is off so
        // tapWave is 0; 210 ms in, tap = 0.5 and tapWave = sin(π/2) * 0.007 = 0.007.
        float tap = motionActive ? Math.max(0f, Math.min(1f, (SystemClock.uptimeMillis() - highlightStartMillis) / 420f)) : 1f;
        float tapWave = motionActive && tap >= 0f && tap < 1f ? (float) Math.sin(tap * Math.PI) * 0.007f : 0f;
        int meshIndex = 0;
        for (int row = 0; row <= MESH_ROWS; row++) {
            for (int col = 0; col <= MESH_COLUMNS; col++) {
                // Normalised vertex position; offsets below are fractions of the bitmap size.
                float u = col / (float) MESH_COLUMNS;
                float v = row / (float) MESH_ROWS;
                // At the first blob's centre (0.06, 0.085) the weight is exactly 1, because the
                // other two blobs do not reach it, so dx swings by up to 0.008, which is 0.8% of
                // the bitmap width.
                float skyWeight = blobFalloff(u, v, 0.060f, 0.085f, 0.170f, 0.048f)
                    + blobFalloff(u, v, 0.900f, 0.075f, 0.170f, 0.046f)
                    + blobFalloff(u, v, 0.310f, 0.160f, 0.130f, 0.026f);
                float dx = skyWeight * (float) Math.sin(t) * 0.008f;
                float dy = 0f;

                // tall moves this region's centre slightly, as it moves several centres below.
                float waterGate = blobFalloff(u, v, tall ? 0.732f : 0.770f, tall ? 0.169f : 0.167f, 0.043f, 0.035f);
                dx += waterGate * gust * 0.002f;

                float banner = blobFalloff(u, v, 0.105f, 0.140f, 0.073f, 0.046f);
                float flag = blobFalloff(u, v, 0.890f, 0.140f, 0.055f, 0.037f);
                dx += banner * (float) Math.sin(t) * 0.012f + flag * (float) Math.sin(t + 1.3f) * 0.010f;
                dy += banner * pulse * 0.002f + flag * (float) Math.cos(t * 2f + 1f) * 0.002f;

                float rainMask = blobFalloff(u, v, 0.964f, 0.285f, 0.037f, 0.085f);
                // Adding v * 160 to the angle shifts the sideways ripple row by row, so it runs
                // down the region instead of moving as one piece.
                dx += rainMask * (float) Math.sin(t * 12f + v * 160f) * 0.0013f;

                float cloud = blobFalloff(u, v, 0.072f, tall ? 0.530f : 0.510f, 0.065f, 0.065f) +
                    blobFalloff(u, v, 0.070f, 0.625f, 0.065f, 0.048f) +
                    blobFalloff(u, v, 0.880f, tall ? 0.785f : 0.815f, 0.090f, 0.022f);
                // The u and v terms give each vertex its own phase, producing a shimmer instead of
                // a uniform shift.
                dy += cloud * (float) Math.sin(t * 10f + u * 90f + v * 70f) * 0.0012f;

                // Overrides every wave so the locked area of the image stays still.
                if (lockRect.contains(u, v)) {
                    dx = 0f;
                    dy = 0f;
                }

                // Keep the mesh border pinned to the view edges.
                if (col == 0 || col == MESH_COLUMNS) {
                    dx = 0f;
                }
                if (row == 0 || row == MESH_ROWS) {
                    dy = 0f;
                }
                // Vertices are stored in bitmap pixels; the canvas scale below stretches the mesh
                // to the view.
                meshPoints[meshIndex++] = (u + dx) * bitmap.getWidth();
                meshPoints[meshIndex++] = (v + dy) * bitmap.getHeight();
            }
        }
        int saved = canvas.save();
        // Width and height are scaled separately, so the bitmap is stretched if its aspect ratio
        // differs from the view's.
        canvas.scale(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        paint.setColorFilter(night && !nightArtwork ? nightFilter : null);
        canvas.drawBitmapMesh(bitmap, MESH_COLUMNS, MESH_ROWS, meshPoints, 0, null, 0, paint);
        canvas.restoreToCount(saved);
        // Cleared so the overlays drawn next are not tinted.
        paint.setColorFilter(null);

        drawSky(canvas, t);
        drawMascot(canvas, t, tapWave);
        // Rain, animated glows and sparkles appear only while the animator is actually running,
        // not merely when motion is enabled.
        if (motionActive && isAnimating()) {
            drawRain(canvas, t);
            drawGlow(canvas, 0.280f, 0.385f, t, R.id.zz_world_theatre, tapWave);
            drawGlow(canvas, tall ? 0.660f : 0.690f, tall ? 0.244f : 0.234f, t + 1.7f, R.id.zz_world_story, tapWave);
            drawGlow(canvas, 0.720f, 0.573f, t + 3.0f, R.id.zz_world_english, tapWave);

            paint.setColor(0xFFFFEFAD);
            // Three sparkles sit at y 0.395 (x 0.20, 0.28, 0.36) and three at y 0.240 (x 0.61,
            // 0.67, 0.73); each rises by up to 0.7% of the height as its gate peaks.
            for (int i = 0; i < 6; i++) {
                float gate = (float) (0.5 + 0.5 * Math.sin(t * 3f + i));
                paint.setAlpha((int) (125f * gate));
                float sx = i < 3 ? 0.20f + i * 0.08f : 0.61f + (i - 3) * 0.06f;
                float sy = i < 3 ? 0.395f : 0.240f;
                canvas.drawCircle(sx * getWidth(), (sy - gate * 0.007f) * getHeight(),
                    getResources().getDisplayMetrics().density * (1.1f + gate), paint);
            }
            paint.setAlpha(255);
        }
        // At night without running animation the glows stay still at the last phase, and the third
        // sits at (0.690, 0.640) instead of its animated position.
        if (night && !(motionActive && isAnimating())) {
            drawGlow(canvas, 0.280f, 0.385f, t, R.id.zz_world_theatre, tapWave);
            drawGlow(canvas, tall ? 0.660f : 0.690f, 0.234f, t + 1f, R.id.zz_world_story, tapWave);
            drawGlow(canvas, 0.690f, 0.640f, t + 2f, R.id.zz_world_english, tapWave);
        }
        drawLock(canvas);
    }

    /**
     * Builds the mesh the same way as onDraw, but region centres come from the preset; titleRegion
     * needs 4 values, tagRegion 6 and extraRegion 3, each pair being a u/v centre.
     */
    public final void drawWarpedBitmap(Canvas canvas, Bitmap bitmap) {
        MapLayoutPreset layout = composition;
        float t = phase * (float) Math.PI * 2f;
        float tap = motionActive ? Math.max(0f, Math.min(1f, (SystemClock.uptimeMillis() - highlightStartMillis) / 420f)) : 1f;
        float tapWave = motionActive && tap >= 0f && tap < 1f ? (float) Math.sin(tap * Math.PI) * 0.007f : 0f;
        int meshIndex = 0;
        for (int row = 0; row <= MESH_ROWS; row++) {
            for (int col = 0; col <= MESH_COLUMNS; col++) {
                float u = col / (float) MESH_COLUMNS;
                float v = row / (float) MESH_ROWS;
                float sky = blobFalloff(u, v, 0.055f, 0.105f, 0.110f, 0.055f)
                    + blobFalloff(u, v, 0.940f, 0.110f, 0.120f, 0.055f);
                float title = blobFalloff(u, v, layout.titleRegion[0], layout.titleRegion[1], 0.045f, 0.055f);
                float secondTitle = blobFalloff(u, v, layout.titleRegion[2], layout.titleRegion[3], 0.040f, 0.050f);
                float lower = blobFalloff(u, v, layout.buttonRegion[0], layout.buttonRegion[1], 0.100f, 0.120f)
                    + blobFalloff(u, v, layout.footerRegion[0], layout.footerRegion[1], 0.100f, 0.080f);
                float board = blobFalloff(u, v, layout.boardRegion[0], layout.boardRegion[1], 0.032f, 0.130f);
                // Centred 0.04 above the preset's subtitle point, where the puffs below start.
                float subtitle = blobFalloff(u, v, layout.subtitleRegion[0], layout.subtitleRegion[1] - 0.040f, 0.035f, 0.050f);
                float dx = sky * (float) Math.sin(t) * 0.005f;
                float dy = 0f;
                dx += title * (float) Math.sin(t) * 0.007f + secondTitle * (float) Math.sin(t + 1.3f) * 0.007f;
                dx += subtitle * (float) Math.sin(t * 2f) * 0.002f;
                dy += (title + secondTitle) * (float) Math.sin(t * 2f) * 0.002f;
                dy += lower * (float) Math.sin(t * 10f + u * 90f) * 0.0014f;
                dy += board * (float) Math.sin(t * 12f + v * 120f) * 0.002f;
                if (lockRect.contains(u, v)) {
                    dx = 0f;
                    dy = 0f;
                }
                if (col == 0 || col == MESH_COLUMNS) {
                    dx = 0f;
                }
                if (row == 0 || row == MESH_ROWS) {
                    dy = 0f;
                }
                meshPoints[meshIndex++] = (u + dx) * bitmap.getWidth();
                meshPoints[meshIndex++] = (v + dy) * bitmap.getHeight();
            }
        }
        int saved = canvas.save();
        canvas.scale(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        paint.setColorFilter(night && !nightArtwork ? nightFilter : null);
        canvas.drawBitmapMesh(bitmap, MESH_COLUMNS, MESH_ROWS, meshPoints, 0, null, 0, paint);
        canvas.restoreToCount(saved);
        paint.setColorFilter(null);

        paint.setColor(night ? 0xFFB9CBED : 0xFFF4FCFF);
        for (int i = 0; i < 5; i++) {
            // Five puffs offset by 0.2 in their cycle, four cycles per loop; at cloud 0.5 the
            // alpha is 80 and the radius is width * 0.005, fading to 0 at both ends.
            float cloud = (phase * 4f + i * 0.2f) % 1f;
            paint.setAlpha((int) (80 * Math.sin(cloud * Math.PI)));
            canvas.drawCircle((layout.subtitleRegion[0] + cloud * 0.02f) * getWidth(),
                (layout.subtitleRegion[1] - cloud * 0.07f) * getHeight(),
                getWidth() * (0.002f + cloud * 0.006f), paint);
        }
        paint.setAlpha(255);
        if (night) {
            paint.setColor(0xFFFFEFC0);
            canvas.drawCircle(getWidth() * 0.680f, getHeight() * 0.100f, Math.min(getWidth(), getHeight()) * 0.025f, paint);
        }
        // Unlike onDraw, glows depend on the animator running or on night, not on motionActive.
        if (isAnimating() || night) {
            drawGlow(canvas, layout.tagRegion[0], layout.tagRegion[1], t, R.id.zz_world_theatre, tapWave);
            drawGlow(canvas, layout.tagRegion[2], layout.tagRegion[3], t + 1.7f, R.id.zz_world_story, tapWave);
            drawGlow(canvas, layout.tagRegion[4], layout.tagRegion[5], t + 3f, R.id.zz_world_english, tapWave);
        }
        drawLock(canvas);
        // Drawn after the lock; extraRegion gives x and y as fractions of width and height, and a
        // size as a fraction of width.
        mascot.draw(canvas, getWidth() * layout.extraRegion[0], getHeight() * layout.extraRegion[1],
            getWidth() * layout.extraRegion[2], night, moodNames, isAnimating());
    }

    /**
     * Depends only on nightArtwork, not on whether night is on.
     */
    public ColorFilter getArtworkFilter() {
        return nightArtwork ? null : nightFilter;
    }

    /**
     * Anchored at fixed fractions of the view; tall raises the anchor from 0.888 to 0.856 of the
     * height.
     */
    public final void drawMascot(Canvas canvas, float t, float tapWave) {
        mascot.draw(canvas, getWidth() * 0.355f, getHeight() * (tall ? 0.856f : 0.888f), getWidth() * 0.350f,
            night, moodNames, isAnimating());
    }

    public final void drawSky(Canvas canvas, float t) {
        paint.setColor(night ? 0xFFADBFDF : 0xFFF4FCFF);
        for (int i = 0; i < 5; i++) {
            // As cloud goes from 0 to 1 each puff grows and drifts up and to the right; each is
            // drawn as three overlapping circles.
            float cloud = (phase * 4f + i * 0.2f) % 1f;
            paint.setAlpha((int) ((night ? 70 : 95) * Math.sin(cloud * Math.PI)));
            float x = (tall ? 0.720f : 0.760f) + cloud * 0.018f + (float) Math.sin(t * 2f + i) * 0.003f;
            float y = (tall ? 0.186f : 0.181f) - cloud * 0.060f;
            float radius = getWidth() * (0.003f + cloud * 0.009f);
            canvas.drawCircle(x * getWidth(), y * getHeight(), radius, paint);
            canvas.drawCircle(x * getWidth() - radius * 0.65f, y * getHeight() + radius * 0.15f, radius * 0.72f, paint);
            canvas.drawCircle(x * getWidth() + radius * 0.55f, y * getHeight() - radius * 0.20f, radius * 0.70f, paint);
        }
        if (night) {
            float moonX = getWidth() * 0.710f;
            float moonY = getHeight() * 0.063f;
            float moonRadius = getWidth() * 0.026f;
            // A halo 4.5 moon radii wide fades to transparent; the shader is cleared before the
            // disc so the disc uses the solid colour.
            paint.setShader(new RadialGradient(moonX, moonY, moonRadius * 4.5f,
                new int[] {0x66FFF0B8, 0x20FFF0C8, 0x00FFF0C8}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(moonX, moonY, moonRadius * 4.5f, paint);
            paint.setShader(null);
            paint.setColor(0xFFFFEFC0);
            paint.setAlpha(245);
            canvas.drawCircle(moonX, moonY, moonRadius, paint);

            for (int i = 0; i < 32; i++) {
                // Positions come from index arithmetic, so stars stay put between frames; for
                // example i = 1 gives x = 0.03 + 0.37 * 0.94 = 0.3778 and y = 0.016 + 0.19 * 0.15
                // = 0.0445.
                float x = 0.03f + (i * 37 % 97) / 100f * 0.94f;
                float y = 0.016f + (i * 19 % 83) / 100f * 0.150f;
                float twinkle = (float) (0.5 + 0.5 * Math.sin(t * 2f + i));
                paint.setAlpha((int) (100 + twinkle * 100));
                canvas.drawCircle(x * getWidth(), y * getHeight(),
                    getResources().getDisplayMetrics().density * (i % 3 == 0 ? 1.5f : 0.85f), paint);
            }
            paint.setColor(0xFFFFD878);
            // Fourteen warm dots, placed the same index-driven way, twinkle between 0.28 and about
            // 0.63 of the height.
            for (int i = 0; i < 14; i++) {
                float twinkle = (float) (0.5 + 0.5 * Math.sin(t * 2.3 + i * 0.9));
                paint.setAlpha((int) (25 + twinkle * 90));
                canvas.drawCircle((0.08f + (i * 29 % 83) / 100f * 0.84f) * getWidth(),
                    (0.28f + (i * 17 % 61) / 100f * 0.60f) * getHeight(),
                    getResources().getDisplayMetrics().density * (1.2f + twinkle), paint);
            }
        }
        paint.setAlpha(255);
    }

    public final void drawRain(Canvas canvas, float t) {
        paint.setColor(0xFFDBFBFF);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.1f);
        for (int i = 0; i < 14; i++) {
            // Six fall cycles per loop, with streaks staggered by 0.173. Indexes 0–5 fall near the
            // right edge, 6–9 blow sideways from the left, and 10–13 blow sideways lower right.
            float fall = (phase * 6f + i * 0.173f) % 1f;
            paint.setAlpha((int) (70 * Math.sin(fall * Math.PI)));
            float x;
            float y;
            float dx;
            float dy;
            if (i < 6) {
                x = 0.947f + (i % 3) * 0.010f;
                y = 0.227f + fall * 0.100f;
                dx = 0.001f;
                dy = 0.008f;
            } else if (i < 10) {
                x = 0.012f + fall * 0.095f;
                y = (tall ? 0.630f : 0.680f) + (i - 6) * 0.010f;
                dx = 0.010f;
                dy = 0.002f;
            } else {
                x = 0.790f + fall * 0.140f;
                y = (tall ? 0.792f : 0.821f) + (i - 10) * 0.005f;
                dx = 0.014f;
                dy = 0f;
            }
            // Each streak is a short segment from (x, y) to (x + dx, y + dy) in view fractions.
            canvas.drawLine(x * getWidth(), y * getHeight(),
                (x + dx) * getWidth(), (y + dy) * getHeight(), paint);
        }
        paint.setAlpha(255);
    }

    public final void drawGlow(Canvas canvas, float x, float y, float t, int id, float tapWave) {
        // Oscillates between 0 and 1; the highlighted id adds tapWave * 70, which peaks at 0.49
        // and is capped at 1.
        float glow = (float) (Math.sin(t * 2f) * 0.5 + 0.5);
        if (highlightedId == id) {
            glow = Math.min(1f, glow + tapWave * 70f);
        }
        paint.setColor(0xFFFFCC64);
        // Draws three rings from the widest (i = 3, radius width * 0.031) down to width * 0.017.
        // Alpha is (15 * glow + 12) / i, so at glow 1 it goes 9, 13 and 27 from outside in.
        for (int i = 3; i > 0; i--) {
            paint.setAlpha((int) ((15f * glow + 12f) / i));
            canvas.drawCircle(getWidth() * x, getHeight() * y, getWidth() * (0.010f + i * 0.007f), paint);
        }
        paint.setAlpha(255);
    }

    // Squared elliptical falloff: 1 at the centre, 0 at and beyond the ellipse edge.
    public final float blobFalloff(float u, float v, float centerU, float centerV, float radiusU, float radiusV) {
        // For example, a point half a radius from the centre along u gives x = 0.5, value 0.75 and
        // a result of 0.5625.
        float x = (u - centerU) / radiusU;
        float y = (v - centerV) / radiusV;
        float value = 1f - x * x - y * y;
        return value > 0f ? value * value : 0f;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /**
     * Changes the pose, plays that mood's sound and pushes the idle reset back to 4 s from now.
     */
    public void setMood(int mood) {
        mascot.choosePose(mood);
        getTapRipple().playSound(mood);
        removeCallbacks(idleRunnable);
        postDelayed(idleRunnable, 4000L);
        invalidate();
    }

    public int getMood() {
        return mascot.getPose();
    }

    public void setMascotTarget(float x, float y) {
        removeCallbacks(idleRunnable);
        mascot.setTarget(x, y);
        invalidate();
    }

    public boolean isMascotMoving() {
        return mascot.isPoseActive();
    }

    public void setHighlight(int viewId) {
        highlightedId = viewId;
        highlightStartMillis = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * A tap within 180 ms of the last accepted one does nothing and returns false; otherwise the
     * next pose is taken and sound 0 plays.
     */
    public boolean handleTap() {
        long now = SystemClock.uptimeMillis();
        if (now - lastTapMillis < 180L) {
            return false;
        }
        lastTapMillis = now;
        mascot.nextPoseFromDeck();
        getTapRipple().playSound(0);
        removeCallbacks(idleRunnable);
        postDelayed(idleRunnable, 4000L);
        invalidate();
        return true;
    }

    public final PigSoundPlayer getTapRipple() {
        if (tapRipple == null) {
            tapRipple = new PigSoundPlayer(getContext());
        }
        return tapRipple;
    }

    public void resetMascot() {
        mascot.clearTarget();
        invalidate();
    }

    public void setComposition(MapLayoutPreset preset) {
        // Compares by identity and redraws only on a real change.
        if (composition != preset) {
            composition = preset;
            invalidate();
        }
    }

    public void setMotionActive(boolean active) {
        motionActive = active;
        // Cleared so the first tick after a change does not advance the mascot by the time it
        // spent stopped.
        lastFrameMillis = 0L;
        if (!active) {
            removeCallbacks(idleRunnable);
            // Turning motion off resets the mascot at once instead of waiting for the idle reset.
            mascot.reset();
        }
        updateAnimatorState();
    }

    public void setNight(boolean value) {
        night = value;
        invalidate();
    }

    public boolean isNight() {
        return night;
    }

    public void setNightArtwork(boolean value) {
        nightArtwork = value;
        invalidate();
    }

    public void setTall(boolean value) {
        tall = value;
        invalidate();
    }

    public void setLockArea(float left, float top, float right, float bottom) {
        // Does not invalidate, so the new area shows on the next redraw.
        lockRect.set(left, top, right, bottom);
    }

    public final void drawLock(Canvas canvas) {
        if (lockRect.isEmpty()) {
            return;
        }
        if (lockDrawable == null) {
            // Loaded once and mutated, so the alpha and colour filter set below stay on this copy.
            lockDrawable = ContextCompat.getDrawable(getContext(), R.drawable.zz_forest_lock).mutate();
        }
        // Each preset has its own anchor, WIDE and LANDSCAPE sharing x 0.530; with no preset, tall
        // picks between two values.
        float lockXRatio = composition == MapLayoutPreset.WIDE
            ? 0.530f
            : composition == MapLayoutPreset.LANDSCAPE
                ? 0.530f
                : composition == MapLayoutPreset.PORTRAIT ? 0.320f : composition == MapLayoutPreset.TALL ? 0.285f : tall ? 0.292f : 0.300f;
        float lockYRatio = composition == MapLayoutPreset.WIDE
            ? 0.524f
            : composition == MapLayoutPreset.LANDSCAPE
                ? 0.543f
                : composition == MapLayoutPreset.PORTRAIT ? 0.585f : composition == MapLayoutPreset.TALL ? 0.568f : tall ? 0.506f : 0.547f;
        // A lock rect 0.4 wide on a 1000 px view gives a lock 46 px wide and 69 px tall. It hangs
        // below the anchor and is turned 8° counter-clockwise about it.
        float lockWidth = lockRect.width() * getWidth() * 0.115f;
        float lockHeight = lockWidth * 1.5f;
        float x = lockXRatio * getWidth();
        float y = lockYRatio * getHeight();
        int saved = canvas.save();
        canvas.rotate(-8f, x, y);
        lockDrawable.setBounds(Math.round(x - lockWidth / 2f), Math.round(y),
            Math.round(x + lockWidth / 2f), Math.round(y + lockHeight));
        lockDrawable.setAlpha(255);
        // Unlike the artwork, the lock is tinted at night even when nightArtwork is set.
        lockDrawable.setColorFilter(night ? nightFilter : null);
        lockDrawable.draw(canvas);
        canvas.restoreToCount(saved);
    }

    public final void updateAnimatorState() {
        // From Android O on, the system-wide animator setting is honoured; earlier versions treat
        // animators as always enabled.
        boolean activeFrameEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
        boolean active = motionActive && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE && activeFrameEnabled;
        if (active) {
            if (animator == null) {
                // Built once and kept after cancel, so later restarts reuse it; only detach
                // discards it.
                animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(12000);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(animation -> {
                    // The phase follows every tick even when the redraw below is skipped.
                    phase = (Float) animation.getAnimatedValue();
                    long now = SystemClock.uptimeMillis();
                    // Throttle redraws to roughly 30 frames per second.
                    if (now - lastUpdateMillis >= 33L) {
                        lastUpdateMillis = now;
                        if (lastFrameMillis != 0L) {
                            // The step is capped at 0.1 s, so a stall of 500 ms still advances the
                            // mascot by only 0.1 s.
                            mascot.update(Math.min(0.1f, (now - lastFrameMillis) / 1000f));
                        }
                        lastFrameMillis = now;
                        invalidate();
                    }
                });
            }
            // Restarts only a stopped loop, so repeated calls do not jump the phase back to 0.
            if (!animator.isStarted()) {
                animator.start();
            }
        } else if (animator != null) {
            animator.cancel();
            lastFrameMillis = 0L;
        }
    }
}
