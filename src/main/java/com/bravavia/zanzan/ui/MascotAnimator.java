/*
 * Holds the mascot's animation state, advanced by update(dt) and rendered by draw. update eases
 * the look offsets toward the target, advances the pose clocks, spawns and ages particles, and
 * starts a short idle override motion (overridePose 0..3) when no target is set and no pose is
 * running. Poses start through choosePose, which maps a POSE_ constant to an index, or through
 * nextPoseFromDeck, which deals shuffled indices 0..11. draw composes the bob, tilt, breathing and
 * look transforms, hands the body to PigDrawer, then draws particles and the pose label in a
 * shared 200-unit space. Particles live in parallel arrays capped at MAX_PARTICLES.
 */
package com.bravavia.zanzan.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.util.Random;

/**
 * Motion, pose timing and particle state for the mascot; {@link PigDrawer} does the body rendering.
 */
public final class MascotAnimator {
    /**
     * Shadow half-axes in the 200-unit space. In draw, bob narrows the horizontal axis from both
     * sides.
     */
    private static final float SHADOW_RX = 55f;
    private static final float SHADOW_RY = 5f;

    /**
     * These are choosePose inputs, not the values stored in currentPose. choosePose maps them, for
     * example SIT to 9 and JUMP to 0. POSE_REST and any unknown value map to 1.
     */
    public static final int POSE_SIT = 0;
    public static final int POSE_WAVE = 1;
    public static final int POSE_JUMP = 2;
    public static final int POSE_SPIN = 3;
    public static final int POSE_BOW = 4;
    public static final int POSE_CHEER = 5;
    public static final int POSE_REST = 6;

    public static final int DECK_SIZE = 12;
    public static final int MAX_PARTICLES = 14;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Random random = new Random();
    /**
     * Holds the pose indices 0..DECK_SIZE-1, dealt from the end. deckRemaining counts the undealt
     * entries.
     */
    public final int[] deck = new int[DECK_SIZE];
    public int deckRemaining;

    public Resources resources;
    /**
     * Stays -1 until a pose is chosen. Once set, draw uses it as an index into poseLabels.
     */
    public int currentPose = -1;
    public int lastPose = -1;
    /**
     * A starting value of 10 exceeds poseDuration, so no pose is active at startup.
     */
    public float poseTime = 10f;
    public float poseDuration = 3.2f;
    /**
     * The clock time of the next idle override. The first one comes at 7 seconds.
     */
    public float nextEventTime = 7f;
    public float clock;
    /**
     * -1 means no override is running. Otherwise it holds a 0..3 motion picked by update, which
     * draw renders through drawWithMotion without a label.
     */
    public int overridePose = -1;

    /**
     * Slots 0..particleCount-1 are live. particleSpin serves as both the horizontal velocity and
     * the rotation rate. A negative age means the particle is delayed and not yet drawn.
     */
    public final float[] particleX = new float[MAX_PARTICLES];
    public final float[] particleY = new float[MAX_PARTICLES];
    public final float[] particleSpin = new float[MAX_PARTICLES];
    public final float[] particleVelocityY = new float[MAX_PARTICLES];
    public final float[] particleAge = new float[MAX_PARTICLES];
    public final float[] particleLife = new float[MAX_PARTICLES];
    public final float[] particleSize = new float[MAX_PARTICLES];
    public final int[] particleKind = new int[MAX_PARTICLES];
    public int particleCount;

    public boolean hasTarget;
    public float targetOffsetX;
    public float targetOffsetY;
    public float offsetX;
    public float offsetY;
    public float spawnTimer;
    /**
     * Drives the squash in draw. Starting at 10 means no squash at startup.
     */
    public float timeInPose = 10f;

    public final Path pathHeart = new Path();
    public final Path pathStar = new Path();
    public final PigDrawer petRenderer = new PigDrawer();

    /**
     * The particle kind (0 for hearts, 1 for stars) spawned while the current pose runs, or -1 for
     * none.
     */
    public int activeSpawnPose = -1;

    /**
     * Clamps the input to [0,1] and returns 3v²-2v³. For example, 0.5 gives 0.5 and 0.25 gives
     * 0.15625.
     */
    public static float smoothstep(float v) {
        v = Math.max(0f, Math.min(1f, v));
        return v * v * (3f - 2f * v);
    }

    /**
     * Advance the simulation by an elapsed interval in seconds.
     */
    public void update(float dt) {
        /* Framerate-independent exponential smoothing toward the look target. */
        float gain = 1f - (float) Math.exp(-12f * dt);
        // At dt=1/60, gain = 1-e^-0.2 ≈ 0.181, so about 18% of the remaining gap closes each
        // frame, whatever the frame rate.
        offsetX += (targetOffsetX - offsetX) * gain;
        offsetY += (targetOffsetY - offsetY) * gain;
        poseTime += dt;
        clock += dt;
        timeInPose += dt;
        // While a chosen pose is active and no override is running, one extra particle spawns
        // every 0.38 seconds.
        if (activeSpawnPose >= 0 && isPoseActive() && overridePose < 0) {
            spawnTimer += dt;
            if (spawnTimer > 0.38f) {
                spawnTimer = 0f;
                spawnParticle(activeSpawnPose, 0f);
            }
        }
        // Expired particles are removed by moving the last live particle into their slot. The slot
        // index is not advanced in that case, so the moved particle is checked in the same pass.
        // Order is not preserved.
        for (int slot = 0; slot < particleCount; ) {
            particleAge[slot] += dt;
            if (particleAge[slot] > particleLife[slot]) {
                particleCount--;
                particleX[slot] = particleX[particleCount];
                particleY[slot] = particleY[particleCount];
                particleSpin[slot] = particleSpin[particleCount];
                particleVelocityY[slot] = particleVelocityY[particleCount];
                particleAge[slot] = particleAge[particleCount];
                particleLife[slot] = particleLife[particleCount];
                particleSize[slot] = particleSize[particleCount];
                particleKind[slot] = particleKind[particleCount];
            } else {
                // Delayed particles with negative age stay still until their age reaches 0.
                if (particleAge[slot] > 0f) {
                    particleX[slot] += particleSpin[slot] * dt;
                    particleY[slot] += particleVelocityY[slot] * dt;
                    // Starting velocities are negative (upward), so this term slows the rise over
                    // the particle's life.
                    particleVelocityY[slot] -= 6f * dt;
                }
                slot++;
            }
        }
        // Idle overrides only fire without a look target and with no pose running. The duration is
        // 2.6–3.4 seconds, and the next event falls 8–15 seconds after this one ends.
        if (!hasTarget && !isPoseActive() && clock >= nextEventTime) {
            overridePose = random.nextInt(4);
            poseTime = 0f;
            poseDuration = 2.6f + 0.8f * random.nextFloat();
            nextEventTime = clock + poseDuration + 8f + 7f * random.nextFloat();
        }
    }

    /**
     * Draw the mascot anchored at (cx,cy), scaled so that 200 units span {@code size} pixels.
     * When {@code motionEnabled} is false, a stable neutral pose is still drawn but all
     * idle/spring motion is paused.
     */
    public void draw(Canvas c, float cx, float cy, float size, boolean dark, String[] poseLabels, boolean motionEnabled) {
        // Dark styling is used when requested or when the system night mode is on.
        boolean dk = dark || (resources != null &&
            (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        boolean posing = isPoseActive() && (currentPose >= 0 || overridePose >= 0);
        // With motion off, pose time is frozen at 1 second, so the drawn pose stays at a fixed
        // frame.
        float pt = motionEnabled ? poseTime : 1f;
        // The envelope ramps in over 0.2 seconds and out over the last 0.45 seconds. For example,
        // with poseDuration 3 and poseTime 0.1: min(0.5, 6.44)=0.5, and smoothstep gives 0.5.
        float env = posing ? smoothstep(Math.min(pt / 0.2f, (poseDuration - poseTime) / 0.45f)) : 0f;
        float bob = 0f;
        // The bob applies only to pose indices 0, 8 and 10. Clamping the sine at 0 makes it a
        // series of hops of up to 38 units.
        if (motionEnabled && posing && (currentPose == 0 || currentPose == 8 || currentPose == 10)) {
            bob = 38f * Math.max(0f, (float) Math.sin(pt * 4.2f)) * env;
        }
        float tilt = 0f;
        if (motionEnabled && posing) {
            // The tilt amplitude is 3 for idle overrides, 9 for pose 1 and 12 for other poses.
            int amp = overridePose >= 0 ? 3 : (currentPose == 1 ? 9 : 12);
            tilt = (float) Math.sin(pt * 5f) * amp * env;
        }
        if (overridePose >= 0) {
            bob = 0f;
        }
        float shiftX = (posing && motionEnabled) ? (float) Math.sin(pt * 3.8f) * 10f * env : 0f;
        // Breathing scales by about ±1.2% on the running clock, independent of any pose.
        float breathe = motionEnabled ? 0.012f * (float) Math.sin(clock * 2.2f) : 0f;
        /* Brief squash during the first 0.34 s after a pose change. */
        float squash = 0f;
        if (motionEnabled && timeInPose < 0.34f) {
            squash = 0.05f * (float) Math.sin(timeInPose / 0.34f * Math.PI);
        }

        int save = c.save();
        c.translate(cx, cy);
        // One canvas unit becomes size/200 pixels, so all the hard-coded coordinates below are in
        // this 200-unit space.
        float s = size / 200f;
        c.scale(s, s);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dk ? 0x650B1020 : 0x354E3640);
        c.drawOval(-SHADOW_RX + bob, -SHADOW_RY, SHADOW_RX - bob, SHADOW_RY, paint);

        float lookX = motionEnabled ? offsetX : 0f;
        float lookY = motionEnabled ? offsetY : 0f;
        petRenderer.setLook(lookX, lookY);
        int petSave = c.save();
        c.translate(shiftX + 20f * lookX, -bob + 10f * lookY);
        // The rotation pivots about (0,-45), above the anchor, so the feet sway less than the
        // head.
        c.rotate(tilt + 6f * lookX, 0f, -45f);
        // The x and y scale factors move in opposite directions, so breathing and squash change
        // the proportions rather than the overall size.
        c.scale(1f - breathe + squash, 1f + breathe - squash);

        if (posing && overridePose >= 0) {
            // Overrides receive the pose progress as a 0..1 fraction of poseDuration.
            petRenderer.drawWithMotion(c, overridePose, poseTime / poseDuration, dk, motionEnabled);
        } else {
            petRenderer.drawWithMood(c, currentPose, pt * 3.2f / poseDuration, posing, dk, motionEnabled);
        }
        c.restoreToCount(petSave);

        // Particles are drawn after restoring the body transform, so they use the anchored space
        // without tilt, bob or look shift.
        drawParticles(c, dk);

        // The label is shown only for chosen poses, not for overrides. poseLabels must have an
        // entry at currentPose.
        if (posing && overridePose < 0) {
            paint.setColor(dk ? 0xFF303D52 : 0xFFFFFCF4);
            c.drawRoundRect(-58f, -238f, 58f, -210f, 14f, 14f, paint);
            paint.setColor(dk ? 0xFFFFEDCA : 0xFF714E64);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(14f);
            c.drawText(poseLabels[currentPose], 0f, -220f, paint);
            // The alignment is reset to LEFT because the paint is shared with later draws.
            paint.setTextAlign(Paint.Align.LEFT);
        }
        c.restoreToCount(save);
    }

    public final void drawParticles(Canvas c, boolean dk) {
        paint.setStyle(Paint.Style.FILL);
        for (int slot = 0; slot < particleCount; slot++) {
            if (particleAge[slot] < 0f) {
                continue;
            }
            float progress = particleAge[slot] / particleLife[slot];
            // The alpha fades in over the first 12% of the life and out over the last 30%. For
            // example, progress 0.06 gives min(0.5, 3.13)=0.5, so alpha is 127.
            int alpha = (int) (255 * Math.min(1f, Math.min(progress / 0.12f, (1f - progress) / 0.3f)));
            // The size grows from 0.7× to 1.2× over the life. The paths are built around a 10-unit
            // shape, hence the division by 10.
            float scale = particleSize[slot] * (0.7f + 0.5f * progress);
            int save = c.save();
            c.translate(particleX[slot], particleY[slot]);
            c.scale(scale / 10f, scale / 10f);
            c.rotate(particleSpin[slot] * progress * 0.8f);
            if (particleKind[slot] == 0) {
                paint.setColor((alpha << 24) | (dk ? 0x00F58A94 : 0x00F06A8A));
                pathHeart.rewind();
                pathHeart.moveTo(0f, 4f);
                pathHeart.cubicTo(-11f, -5f, -5f, -13f, 0f, -6f);
                pathHeart.cubicTo(5f, -13f, 11f, -5f, 0f, 4f);
                c.drawPath(pathHeart, paint);
            } else {
                paint.setColor((alpha << 24) | 0x00FFB300);
                pathStar.rewind();
                // Eight vertices 45° apart, starting straight up and alternating between radius 9
                // and 3.2, make a four-pointed star.
                for (int arm = 0; arm < 8; arm++) {
                    double angle = arm * 0.7853981633974483 - 1.5707963267948966;
                    float radius = (arm & 1) == 0 ? 9f : 3.2f;
                    float x = (float) (Math.cos(angle) * radius);
                    float y = (float) (Math.sin(angle) * radius);
                    if (arm == 0) {
                        pathStar.moveTo(x, y);
                    } else {
                        pathStar.lineTo(x, y);
                    }
                }
                pathStar.close();
                c.drawPath(pathStar, paint);
            }
            c.restoreToCount(save);
        }
    }

    public final void updateSpawnPose(int pose) {
        // Pose indices 9, 4 and 11 spawn hearts; 5, 10 and 0 spawn stars; all others spawn none.
        activeSpawnPose = (pose == 9 || pose == 4 || pose == 11)
            ? 0
            : ((pose == 5 || pose == 10 || pose == 0) ? 1 : -1);
        spawnTimer = 0f;
        if (activeSpawnPose >= 0) {
            for (int i = 0; i < 4; i++) {
                // Four particles spawn at once with ages 0, -0.14, -0.28 and -0.42, so they appear
                // staggered.
                spawnParticle(activeSpawnPose, -0.14f * i);
            }
        }
    }

    /** Start the pose mapped from the given index now. Returns the chosen pose. */
    public int choosePose(int finalPose) {
        // Clearing the target lets idle overrides resume after this pose.
        clearTarget();
        overridePose = -1;
        poseTime = 0f;
        timeInPose = 0f;
        poseDuration = 2.8f + 0.8f * random.nextFloat();
        currentPose = finalPose == POSE_SIT ? 9
            : finalPose == POSE_WAVE ? 8
            : finalPose == POSE_JUMP ? 0
            : finalPose == POSE_SPIN ? 4
            : finalPose == POSE_BOW ? 10
            : finalPose == POSE_CHEER ? 11
            : 1;
        lastPose = currentPose;
        // The next idle event falls 6–11 seconds after this pose ends.
        nextEventTime = clock + poseDuration + 6f + 5f * random.nextFloat();
        updateSpawnPose(currentPose);
        return currentPose;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
        PigDrawer.loadRig(resources);
    }

    public int getPose() {
        return currentPose;
    }

    public int nextPoseFromDeck() {
        // When the deck is empty it is refilled with 0..11 and Fisher–Yates shuffled.
        if (deckRemaining == 0) {
            for (int i = 0; i < DECK_SIZE; i++) {
                deck[i] = i;
            }
            for (int i = DECK_SIZE - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int tmp = deck[i];
                deck[i] = deck[j];
                deck[j] = tmp;
            }
            // Dealing starts at the last index. If the shuffle put lastPose there, it is swapped
            // to index 0 so it is dealt last and no pose repeats back to back. For example, if
            // lastPose is 5 and deck[11]=5, the 5 moves to deck[0].
            if (deck[DECK_SIZE - 1] == lastPose) {
                int tmp = deck[0];
                deck[0] = deck[DECK_SIZE - 1];
                deck[DECK_SIZE - 1] = tmp;
            }
            deckRemaining = DECK_SIZE;
        }
        currentPose = deck[--deckRemaining];
        lastPose = currentPose;
        poseTime = 0f;
        timeInPose = 0f;
        overridePose = -1;
        // The duration is 2.4–3.8 seconds, with the next idle event 7–13 seconds after the pose
        // ends.
        poseDuration = 2.4f + 1.4f * random.nextFloat();
        nextEventTime = clock + poseDuration + 7f + 6f * random.nextFloat();
        updateSpawnPose(currentPose);
        return currentPose;
    }

    public boolean isPoseActive() {
        return poseTime < poseDuration;
    }

    public void clearTarget() {
        hasTarget = false;
        targetOffsetX = 0f;
        targetOffsetY = 0f;
    }

    public void reset() {
        clearTarget();
        offsetX = 0f;
        offsetY = 0f;
        // 10 is longer than any duration set here, so any running pose ends. The clock keeps
        // running.
        poseTime = 10f;
        overridePose = -1;
        particleCount = 0;
        nextEventTime = clock + 7f + 6f * random.nextFloat();
    }

    public void setPoseImmediate(int pose) {
        // The index is clamped to 0..11. Starting 0.8 seconds into the pose skips the envelope
        // ramp-in. poseDuration and timeInPose are left unchanged.
        currentPose = Math.max(0, Math.min(11, pose));
        poseTime = 0.8f;
    }

    public final void spawnParticle(int type, float age) {
        // Spawns are silently dropped once MAX_PARTICLES are alive.
        if (particleCount >= MAX_PARTICLES) {
            return;
        }
        int slot = particleCount++;
        boolean star = type == 1;
        // Stars spawn in x -78..-42 and hearts in -36..36. Both start 160–210 units above the
        // anchor.
        particleX[slot] = (star ? -78f : -36f) + random.nextFloat() * (star ? 36f : 72f);
        particleY[slot] = -160f - random.nextFloat() * (star ? 50f : 40f);
        particleSpin[slot] = -16f + random.nextFloat() * 32f;
        particleVelocityY[slot] = -40f - random.nextFloat() * 28f;
        particleAge[slot] = age;
        particleLife[slot] = 1.4f + 0.6f * random.nextFloat();
        particleSize[slot] = (star ? 9f : 10f) + random.nextFloat() * (star ? 4f : 5f);
        particleKind[slot] = type;
    }

    /**
     * Look offsets are clamped to [-1,1]. hasTarget suppresses idle override events until
     * clearTarget is called.
     */
    public void setTarget(float x, float y) {
        hasTarget = true;
        targetOffsetX = Math.max(-1f, Math.min(1f, x));
        targetOffsetY = Math.max(-1f, Math.min(1f, y));
    }
}
