/*
 * Draws a tappable rounded band. On it sit a mood drawable that bobs with the beat, a row of beat
 * dots with the current one enlarged, a hatched body under an oval that drops and rings on a
 * pulse, and a caption shrunk to fit. setBeat supplies the position and dot count, and animateBeat
 * starts a pulse that falls from 1 to 0. reset, also run on detach, clears both. Every click runs
 * the tap action given to the constructor.
 */
package com.bravavia.zanzan.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.bravavia.zanzan.R;

public final class PlaybackBar extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final MoodDrawable bandDrawable;
    /**
     * Clears the pulse when animations are off; posted by animateBeat and removed by animateBeat
     * and reset.
     */
    public final Runnable resetTask;
    public ValueAnimator animator;
    /**
     * Negative means no beat: no dot is highlighted and the band does not bob.
     */
    public float beatPosition = -1f;
    /**
     * Number of dots drawn; never below 1 after setBeat.
     */
    public int beatCount = 4;
    /**
     * Pulse strength from 0 to 1, driving the oval's drop and the ring.
     */
    public float pulse;

    public PlaybackBar(final Context context, final Runnable tapAction) {
        super(context);
        resetTask = () -> {
            pulse = 0f;
            invalidate();
        };
        bandDrawable = new MoodDrawable(context, false);
        setTag("ml-beat-band");
        setFocusable(true);
        setClickable(true);
        setContentDescription(context.getString(R.string.zz_v13_music_tap));
        setOnClickListener(view -> tapAction.run());
    }

    public void setBeat(final float normalizedPosition, final int cycleMs) {
        beatPosition = normalizedPosition;
        // The second argument becomes the dot count, clamped so 0 still draws one dot.
        beatCount = Math.max(1, cycleMs);
        invalidate();
    }

    public final int color(final int resourceId) { return getContext().getColor(resourceId); }

    public void reset() {
        // Cancels a pending reset so it cannot clear a later pulse.
        removeCallbacks(resetTask);
        if (animator != null) { animator.cancel(); animator = null; }
        beatPosition = -1f;
        pulse = 0f;
        invalidate();
    }

    public void animateBeat() {
        removeCallbacks(resetTask);
        // Only one animator drives the pulse at a time.
        if (animator != null) animator.cancel();
        if (!PanelHelper.areAnimationsEnabled()) {
            // Without animations, flash the pulse briefly instead of fading it.
            pulse = 1f;
            invalidate();
            // The full pulse shows for 160ms, then resetTask clears it.
            postDelayed(resetTask, 160L);
            return;
        }
        // The pulse fades from 1 to 0 over 280ms, redrawing on each frame.
        animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(280L);
        animator.addUpdateListener(value -> {
            pulse = (Float) value.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    public CharSequence getAccessibilityClassName() { return "android.widget.Button"; }

    @Override
    public void onDetachedFromWindow() {
        // Stops the animator and removes the pending reset so neither runs after detach.
        reset();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float width = getWidth();
        final float height = getHeight();
        final float density = getResources().getDisplayMetrics().density;
        paint.setColor(color(R.color.zz_game_paper));
        canvas.drawRoundRect(2f * density, 3f * density, width - 2f * density,
            height - 3f * density, 18f * density, 18f * density, paint);

        // Bob height: sin(frac(position × count) × π) × 10% of height. Position 0.3 with 4 dots
        // gives frac 0.2, sin ≈ 0.588, which is about 5.9px up on a 100px band.
        final float phase = beatPosition >= 0f && PanelHelper.areAnimationsEnabled()
            ? (float) Math.sin((beatPosition * beatCount % 1f) * Math.PI) * height * 0.10f
            : 0f;
        final int bandSize = (int) (height * 0.82f);
        final int centerX = (int) (height * 0.55f);
        final int centerY = (int) (height * 0.53f - phase);
        bandDrawable.setBounds(centerX - bandSize / 2, centerY - bandSize / 2,
            centerX + bandSize / 2, centerY + bandSize / 2);
        bandDrawable.draw(canvas);

        // Dots span from 1.08 heights in to 1.05 heights from the right, leaving room for the band
        // and the body.
        final float start = height * 1.08f;
        final float end = width - height * 1.05f;
        final float area = end - start;
        for (int index = 0; index < beatCount; index++) {
            final float x = start + area * (index + 0.5f) / beatCount;
            final float y = height * 0.5f;
            // The radius is capped both by height and by 28% of each dot's slot.
            final float radius = Math.min(height * 0.11f, area / beatCount * 0.28f);
            // The active dot is floor(position × count), capped at count − 1, so position 1.0 with
            // 4 dots highlights dot 3.
            final boolean active = beatPosition >= 0f
                && index == Math.min(beatCount - 1, (int) (beatPosition * beatCount));
            paint.setColor(color(active ? R.color.zz_game_accent : R.color.zz_joy_edge));
            canvas.drawCircle(x, y, active ? radius * 1.35f : radius, paint);
        }

        final float centerRight = width - height * 0.50f;
        // The pulse moves the body and oval down by up to 3dp.
        final float eyeY = height * 0.5f + pulse * 3f * density;
        final float eyeSize = height * 0.28f;
        final float left = centerRight - eyeSize;
        final float right = centerRight + eyeSize;
        paint.setShader(new LinearGradient(left, eyeY, right, eyeY,
            new int[]{color(R.color.zz_game_roof), color(R.color.zz_joy_edge),
                color(R.color.zz_game_roof)}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(left, eyeY - 0.15f * eyeSize, right, eyeY + 0.75f * eyeSize,
            5f * density, 5f * density, paint);
        // The shader must be cleared because the same paint draws everything after it.
        paint.setShader(null);
        paint.setColor(color(R.color.zz_game_paper));
        paint.setStrokeWidth(1.4f * density);
        // Cross-hatch pattern across the body.
        for (int index = 0; index < 4; index++) {
            final float x = left + index * eyeSize * 0.5f;
            final float lineTop = eyeY + 0.05f * eyeSize;
            final float nextX = x + eyeSize * 0.5f;
            final float lineBottom = eyeY + 0.63f * eyeSize;
            canvas.drawLine(x, lineTop, nextX, lineBottom, paint);
            canvas.drawLine(nextX, lineTop, x, lineBottom, paint);
        }
        paint.setColor(color(R.color.zz_game_sun));
        final float ovalTop = eyeY - 0.55f * eyeSize;
        final float ovalBottom = eyeY + 0.3f * eyeSize;
        canvas.drawOval(left, ovalTop, right, ovalBottom, paint);
        paint.setColor(color(R.color.zz_game_ink));
        // The style stays STROKE for the pulse ring and goes back to FILL before the caption.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * density);
        canvas.drawOval(left, ovalTop, right, ovalBottom, paint);
        if (pulse > 0f) {
            paint.setColor(color(R.color.zz_game_accent));
            // At pulse 1 the ring is at 180 alpha with radius 1.05 body-sizes; as the pulse fades
            // it grows to 1.65 and vanishes.
            paint.setAlpha((int) (pulse * 180f));
            canvas.drawCircle(centerRight, eyeY - 0.12f * eyeSize,
                eyeSize * ((1f - pulse) * 0.6f + 1.05f), paint);
            paint.setAlpha(255);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color(R.color.zz_game_ink));
        paint.setTextAlign(Paint.Align.CENTER);
        // The size is reset from the dimension on every draw, so shrinking never compounds.
        paint.setTextSize(getResources().getDimension(R.dimen.zz_v13_band_caption));
        final String label = getContext().getString(R.string.zz_v13_music_tap_short);
        final float textWidth = Math.max(1f, end - start);
        if (paint.measureText(label) > textWidth) {
            // Scales the text down to fit: a 300px label in a 200px span gets two thirds of the
            // size.
            paint.setTextSize(paint.getTextSize() * textWidth / paint.measureText(label));
        }
        canvas.drawText(label, (start + end) / 2f, height * 0.85f, paint);
    }
}
