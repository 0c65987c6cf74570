package com.tormevex.base.view.voiceview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each added Wave as a sine curve across the full width, centred vertically. While playing,
 * it redraws about every 10 ms and advances each wave's phase by speed on every frame.
 */
public class VoiceWaveView extends View {
    private static final String TAG = "WaveView";
    public static final int STYLE_NORMAL = 0; // normal wave left to right
    public static final int STYLE_SHRINK = 1; // amplitude shrinks from the center towards the left and right edges
    private float speed; // wave's translation speed
    private boolean play; // true when wave is moving
    private List<Wave> waves;
    private int style = STYLE_NORMAL; // style of this wave view

    public VoiceWaveView(Context context) {
        super(context);
        init();
    }

    public VoiceWaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VoiceWaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    private int dpToPx(int dp) {
        float densityDpi = getResources().getDisplayMetrics().density;
        return (int) (dp * densityDpi + 0.5f);
    }

    private void init() {
        // Phase in radians added per frame; at one frame per 10 ms this is about 20 radians per
        // second.
        this.speed = 0.2f;
        waves = new ArrayList<>();
    }

    /**
     * Add one more wave to the View.
     *
     * @param w the wave to add
     */
    public void addWave(Wave w) {
        waves.add(w);
    }

    /**
     * Get the list of {@link Wave} objects drawing on this view.
     *
     * @return the list of current waves
     */
    public List<Wave> getWaves() {
        // Returns the live list, so changes to it show on the next draw.
        return waves;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Moves y = 0 to the vertical middle so a wave with offset 0 is centred; positive y still
        // points down.
        canvas.translate(0, height / 2.0f);

        // for each wave
        for (Wave w : waves) {
            // The path is reused across frames, so it must be cleared or the old points would pile
            // up.
            Wave.pathOf(w).reset();
            Wave.setPhaseOf(w, Wave.phaseOf(w) + this.speed);
            // for each pixel x_0
            float half = width / 2.0f;
            // Uses width + 1 points so the curve reaches the right edge.
            for (int i = 0; i <= width; i++) {
                // calculate f(x_0) by basic function
                float normalY = Wave.amplitudeOf(w) * (float) Math.sin(Wave.omegaOf(w) * i + Wave.phaseOf(w)) + Wave.offsetOf(w);

                float multiplier = 1.0f;
                // Any style other than STYLE_NORMAL shrinks. The multiplier is 0 at the centre and
                // 1 at both edges, e.g. width 400, i = 100 gives 100 / 200 = 0.5, so the wave is
                // half height there and flat at the edges.
                if (style != STYLE_NORMAL) {
                    multiplier = Math.abs(i - half) / half;
                }

                if (i == 0) { // first point
                    Wave.pathOf(w).moveTo(i, (1f - multiplier) * normalY);
                } else { // other points
                    Wave.pathOf(w).lineTo(i, (1f - multiplier) * normalY);
                }
            }

            canvas.drawPath(Wave.pathOf(w), Wave.paintOf(w));
        }

        // Keeps the animation going; once stop() clears play, no further frame is scheduled.
        if (play) {
            postInvalidateDelayed(10);
        }
    }

    /**
     * Remove one wave from the View.
     *
     * @param w the wave to remove
     */
    public void removeWave(Wave w) {
        waves.remove(w);
    }

    /**
     * Remove one wave at a given index from the View.
     *
     * @param index index of the wave to remove
     */
    public void removeWave(int index) {
        // Removes by position; an index outside the list throws IndexOutOfBoundsException.
        waves.remove(index);
    }

    /**
     * Set the translate speed of the wave.
     *
     * @param speed phase added to each wave on every frame
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Set the style of this wave view.
     *
     * @param style {@link #STYLE_NORMAL} or {@link #STYLE_SHRINK}
     */
    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Start translating the wave.
     */
    public void start() {
        play = true;
        invalidate();
    }

    /**
     * Stops after the wave is repainted once more.
     */
    public void stop() {
        play = false;
    }

    /**
     * A class providing the information needed to draw a sin wave. f(x) = A *
     * sin(wx + phi) + k, where A : amplitude, w : angular speed, phi : initial
     * horizontal phase, k : wave's offset vertically.
     */
    public static class Wave {
        // by default we create some values for convenience
        private float amplitude = 30, omega = 0.015f, phi = 0f, offset = 0f;
        private Path wavePath;
        private Paint wavePaint;

        /**
         * Stroke style draws the curve as a 5 px line instead of filling the area under the path.
         */
        public Wave() {
            wavePath = new Path();
            wavePaint = new Paint();
            wavePaint.setColor(Color.BLACK);
            wavePaint.setStyle(Paint.Style.STROKE);
            wavePaint.setAntiAlias(true);
            wavePaint.setStrokeWidth(5f);
        }

        public float getA() {
            return this.amplitude;
        }

        public float getK() {
            return this.offset;
        }

        /**
         * Angular speed per pixel; the default 0.015 repeats the wave about every 2π / 0.015 ≈ 419
         * px.
         */
        public float getOmega() {
            return this.omega;
        }

        public float getPhi() {
            return this.phi;
        }

        public Paint getWavePaint() {
            return this.wavePaint;
        }

        public Path getWavePath() {
            return this.wavePath;
        }

        /**
         * The static accessors read the same fields as the getters and are the ones onDraw uses.
         */
        public static float amplitudeOf(Wave wave) {
            return wave.amplitude;
        }

        public static float offsetOf(Wave wave) {
            return wave.offset;
        }

        public static float omegaOf(Wave wave) {
            return wave.omega;
        }

        public static float phaseOf(Wave wave) {
            return wave.phi;
        }

        public static Paint paintOf(Wave wave) {
            return wave.wavePaint;
        }

        public static Path pathOf(Wave wave) {
            return wave.wavePath;
        }

        public void setA(float A) {
            this.amplitude = A;
        }

        public void setK(float k) {
            this.offset = k;
        }

        public void setOmega(float omega) {
            this.omega = omega;
        }

        /**
         * onDraw calls this on every frame, so phi keeps growing while the view plays and replaces
         * any value given to setPhi.
         */
        public static void setPhaseOf(Wave wave, float phase) {
            wave.phi = phase;
        }

        public void setPhi(float phi) {
            this.phi = phi;
        }
    }
}
