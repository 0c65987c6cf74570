/*
 * Draws an animated pig character from a bitmap rig. loadRig reads textures, layer offsets, pivot
 * points, a mesh grid, per-bone vertex weights and eye clip masks from assets into static tables
 * that every instance shares. Each frame, drawWithMotion or drawWithMood resets the pose fields,
 * adds idle sway and the gaze from setLook, adds one keyed motion or mood, and then drawRig
 * deforms the mesh and paints the body, arms and head layers. Drawing produces nothing until
 * loadRig succeeds, because drawRig returns at once while the body texture is unset.
 */
package com.bravavia.zanzan.ui;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PigDrawer {
    /**
     * Rig-space point that drawRig translates to the canvas origin, together with originBottom,
     * before the mesh and layers are painted.
     */
    public static final float originX = 499.5f;
    public static final float originBottom = 1164.0f;
    public static final float originY = 1116.0f;
    /**
     * Bone order fixes the index used by boneVertexIndices, boneVertexWeights and the deformBone
     * calls in drawRig: head is 0, earL 1, earR 2, legL 3, legR 4.
     */
    public static final String[] boneNames = {"head", "earL", "earR", "legL", "legR"};
    /**
     * Keyed by layer name from the rig JSON, filled once by loadRig and read by every instance; a
     * name with no entry is skipped when drawn.
     */
    public static final Map<String, Bitmap> layerBitmaps = new HashMap<>();
    public static final Map<String, Point> layerOffsets = new HashMap<>();
    public static final Map<String, PointF> pivots = new HashMap<>();
    /**
     * Parallel to boneNames; bones absent from the JSON get empty arrays, so deformBone leaves
     * them alone.
     */
    public static final int[][] boneVertexIndices = new int[boneNames.length][];
    public static final float[][] boneVertexWeights = new float[boneNames.length][];
    public static Bitmap bodyTexture;
    public static Bitmap headTexture;
    /**
     * Undeformed grid positions in rig pixels as interleaved x,y pairs; drawRig copies them into
     * each instance's deformedVertices every frame.
     */
    public static float[] meshVertices;
    /**
     * Passed to drawBitmapMesh as mesh width and height, one less than the vertex columns and
     * rows.
     */
    public static int gridMaxCol;
    public static int gridMaxRow;
    public static Bitmap leftEyeClip;
    public static Bitmap rightEyeClip;
    public static Point leftEyeClipOffset;
    public static Point rightEyeClipOffset;
    /**
     * Set once at class load, so the idle clock and blink phase are shared by all instances.
     */
    public static final long startTime = SystemClock.uptimeMillis();

    public final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Multiplies the red, green and blue channels by 0.76, 0.80 and 0.94 and adds small offsets
     * while leaving alpha unchanged; drawRig applies it through bodyPaint when greyscale is
     * requested.
     */
    public final ColorFilter greyFilter = new ColorMatrixColorFilter(new float[]{
            0.76f, 0f, 0f, 0f, 3f,
            0f, 0.80f, 0f, 0f, 4f,
            0f, 0f, 0.94f, 0f, 8f,
            0f, 0f, 0f, 1f, 0f
    });

    /**
     * Per-instance scratch buffer sized to meshVertices on first draw and overwritten each frame,
     * so bone deformations never build up across frames.
     */
    public float[] deformedVertices;
    /**
     * Angles in this group are degrees, since they feed canvas.rotate and Math.toRadians; offsets
     * are in rig pixels before the canvas scale.
     */
    public float headTilt;
    public float headOffsetX;
    public float headOffsetY;
    public float earLAngle;
    public float earRAngle;
    public float armRAngle;
    public float armLAngle;
    public float legLAngle;
    public float legRAngle;
    public float snoutScale;
    public float snoutAngle;
    public float browLOffset;
    public float browLAngle;
    public float browROffset;
    public float browRAngle;
    public float pupilOffsetX;
    public float pupilOffsetY;
    /**
     * Null means open eyes with whites and moving pupils; any other value selects the
     * eye_<state>_L and eye_<state>_R layers.
     */
    public String eyeState;
    /**
     * Selects the mouth_<state> layer, which is skipped without error if the rig has no such
     * layer.
     */
    public String mouthState;
    /**
     * Gaze input from setLook; it only affects the pose inside animateIdle, and only when idle is
     * true.
     */
    public float x;
    public float y;

    {
        // The eye clip shape masks the pupil layer beneath it
        clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * The motion id is clamped into 0..3 and progress into 0..1, so out-of-range input plays the
     * nearest motion or its first or last frame.
     */
    public void drawWithMotion(Canvas canvas, int motionId, float progress, boolean grey, boolean idle) {
        resetPose();
        animateIdle(idle);
        applyMotion(Math.max(0, Math.min(3, motionId)), clamp01(progress));
        drawRig(canvas, grey);
    }

    /**
     * Elapsed time is clamped into 0..3.2 seconds, the span the mood envelope covers.
     */
    public void drawWithMood(Canvas canvas, int moodId, float elapsedSeconds, boolean moodActive, boolean grey, boolean idle) {
        resetPose();
        animateIdle(idle);
        if (moodActive && moodId >= 0) {
            // Clearing eyeState removes an idle blink, so moods that set no eye state (5, 7, 10,
            // 12) show open eyes with pupils for the whole mood.
            eyeState = null;
            applyMood(moodId, Math.max(0f, Math.min(3.2f, elapsedSeconds)));
        }
        drawRig(canvas, grey);
    }

    public void setLook(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Every pose field is reset because the animation steps add to them with += or -=; without
     * this call the values would grow frame after frame.
     */
    public final void resetPose() {
        pupilOffsetY = 0f;
        pupilOffsetX = 0f;
        browRAngle = 0f;
        browROffset = 0f;
        browLAngle = 0f;
        browLOffset = 0f;
        snoutAngle = 0f;
        legRAngle = 0f;
        legLAngle = 0f;
        armLAngle = 0f;
        armRAngle = 0f;
        earRAngle = 0f;
        earLAngle = 0f;
        headOffsetY = 0f;
        headOffsetX = 0f;
        headTilt = 0f;
        snoutScale = 1f;
        eyeState = null;
        // Smile is the default mouth whenever neither a motion nor a mood picks another.
        mouthState = "smile";
    }

    public final void animateIdle(boolean idle) {
        // Seconds since class load; it drives every idle wave.
        float t = (SystemClock.uptimeMillis() - startTime) / 1000f;
        if (idle) {
            headTilt += (float) Math.sin(t * 1.366f) * 1.8f;
            // The term 0.5 - 0.5·cos stays between 0 and 1, so the head only bobs downward by up
            // to 6 rig pixels and never rises above rest.
            headOffsetY += (0.5f - 0.5f * (float) Math.cos(t * 1.366f)) * 6f;
            earLAngle += (0.5f - 0.5f * (float) Math.cos(t * 1.745f)) * -3.2f;
            // Same wave as the left ear, delayed by 0.6 seconds and mirrored in sign, so the ears
            // twitch out of step.
            earRAngle += (0.5f - 0.5f * (float) Math.cos((t - 0.6f) * 1.745f)) * 3.2f;
            armRAngle += (0.5f - 0.5f * (float) Math.cos(t * 1.571f)) * -2.5f;
            pupilOffsetX += (float) Math.sin(t * 0.5f) * 6f;
            pupilOffsetY += (float) Math.cos(t * 0.33f) * 3f;
            // Gaze in the -1..1 range moves the pupils up to 13 px sideways and 8 px vertically,
            // and leans the head with it.
            pupilOffsetX += this.x * 13f;
            pupilOffsetY += this.y * 8f;
            headTilt += this.x * 5f;
            headOffsetY += this.y * 4f;
            // Short periodic blink
            if (t % 3.4f < 0.12f) {
                eyeState = "closed";
            }
        }
    }

    public final void applyMood(int moodId, float age) {
        // Fade envelope: it ramps up over the first 0.18 s and down over the last 0.25 s. For
        // example, age 0.09 gives min(0.5, 12.4) = 0.5 and smoothstep 0.5; age 1.6 clamps to 1;
        // age 3.2 gives 0.
        float up = smoothstep(Math.min(age / 0.18f, (3.2f - age) / 0.25f));
        // Normalised mood time 0..1, which the keyframe tables below use as their key axis.
        float t = clamp01(age / 3.2f);
        // Each case scales its keyed offsets by up so the pose blends in and out; any mood id
        // outside 0..13 changes nothing.
        switch (moodId) {
            case 0:
                eyeState = "happy";
                mouthState = "wide";
                // Two hops: at t = 0.06, halfway between keys 0 and 0.12, the eased fraction is
                // 0.5, so with up = 1 the head moves -8 px.
                headOffsetY += up * interpolateKeys(t, 0, 0, 0.12f, -16, 0.24f, 0, 0.36f, -13, 0.50f, 0, 1, 0);
                earLAngle -= up * 7f;
                earRAngle += up * 7f;
                armLAngle += up * interpolateKeys(t, 0, 0, 0.15f, 14, 0.40f, 4, 0.60f, 0, 1, 0);
                break;
            case 1:
                eyeState = "angry";
                mouthState = "frown";
                headTilt += up * interpolateKeys(t, 0, 0, 0.08f, -9, 0.20f, 8, 0.34f, -6, 0.48f, 4, 0.62f, -2, 1, 0);
                browLOffset += up * 9f;
                browLAngle += up * 18f;
                browROffset += up * 9f;
                browRAngle -= up * 18f;
                earLAngle -= up * 6f;
                earRAngle += up * 6f;
                legLAngle -= up * interpolateKeys(t, 0, 0, 0.10f, 9, 0.22f, 0, 0.34f, 9, 0.46f, 0, 1, 0);
                break;
            case 2:
                eyeState = "sleepy";
                mouthState = "frown";
                headTilt += up * 5f;
                headOffsetY += up * interpolateKeys(t, 0, 0, 0.30f, 12, 0.80f, 12, 1, 0);
                browLOffset += up * 8f;
                browROffset += up * 8f;
                pupilOffsetY += up * 6f;
                earLAngle -= up * 4f;
                earRAngle += up * 4f;
                break;
            case 3:
                eyeState = "surprised";
                mouthState = "o";
                headOffsetY += up * interpolateKeys(t, 0, 0, 0.09f, -17, 0.25f, -10, 0.55f, -13, 1, 0);
                earLAngle -= up * interpolateKeys(t, 0, 0, 0.09f, 10, 0.40f, 7, 1, 0);
                earRAngle += up * interpolateKeys(t, 0, 0, 0.09f, 10, 0.40f, 7, 1, 0);
                browLOffset -= up * 12f;
                browROffset -= up * 12f;
                break;
            case 4:
                eyeState = "happy";
                mouthState = "closed";
                headTilt += up * interpolateKeys(t, 0, 0, 0.25f, 8, 0.75f, 7, 1, 0);
                snoutScale += up * 0.07f;
                pupilOffsetX += up * 8f;
                earLAngle += up * 4f;
                earRAngle -= up * 4f;
                break;
            case 5:
                mouthState = "wide";
                armLAngle += up * interpolateKeys(t, 0, 0, 0.13f, 24, 0.27f, 6, 0.42f, 24, 0.58f, 6, 0.78f, 0, 1, 0);
                headTilt -= up * 4f;
                headOffsetY += up * interpolateKeys(t, 0, 0, 0.13f, -8, 0.27f, 0, 0.42f, -8, 0.60f, 0, 1, 0);
                browLOffset -= up * 8f;
                browROffset -= up * 8f;
                break;
            case 6:
                eyeState = "sleepy";
                mouthState = "closed";
                headTilt += up * interpolateKeys(t, 0, 0, 0.40f, 6, 1, 4);
                headOffsetY += up * interpolateKeys(t, 0, 0, 0.40f, 15, 1, 10);
                earLAngle -= up * 7f;
                earRAngle += up * 7f;
                browLOffset += up * 6f;
                browROffset += up * 6f;
                break;
            case 7:
                mouthState = "closed";
                pupilOffsetX += up * interpolateKeys(t, 0, 0, 0.20f, 12, 0.50f, 12, 0.65f, -9, 0.90f, -9, 1, 0);
                pupilOffsetY -= up * 7f;
                headTilt -= up * 5f;
                browROffset -= up * 9f;
                browRAngle -= up * 14f;
                break;
            case 8:
                eyeState = "happy";
                mouthState = "wide";
                // Bounces with the absolute sine between -6 and +2 px instead of following
                // keyframes, so it repeats for as long as the mood lasts.
                headOffsetY += up * (-6f + 8f * Math.abs((float) Math.sin(age * 6f)));
                headTilt += up * 3f * (float) Math.sin(age * 6f);
                earLAngle += up * 3f * (float) Math.sin(age * 6f);
                earRAngle -= up * 3f * (float) Math.sin(age * 6f);
                snoutAngle += up * 3f * (float) Math.sin(age * 6f);
                break;
            case 9:
                eyeState = "happy";
                mouthState = "smile";
                headOffsetY += up * interpolateKeys(t, 0, 0, 0.13f, 15, 0.26f, 2, 0.40f, 15, 0.55f, 2, 0.75f, 0, 1, 0);
                headTilt += up * interpolateKeys(t, 0, 0, 0.13f, 3, 0.26f, 0, 0.40f, 3, 0.60f, 0, 1, 0);
                earLAngle += up * 4f;
                earRAngle -= up * 4f;
                break;
            case 10:
                mouthState = "wide";
                armLAngle += up * interpolateKeys(t, 0, 0, 0.11f, 22, 0.25f, 5, 0.40f, 22, 0.56f, 5, 0.76f, 0, 1, 0);
                armRAngle += up * interpolateKeys(t, 0, 0, 0.18f, -40, 0.33f, -14, 0.48f, -40, 0.65f, -10, 0.85f, 0, 1, 0);
                headTilt += up * 3f * (float) Math.sin(age * 3f);
                break;
            case 11:
                eyeState = "happy";
                mouthState = "smile";
                armRAngle += up * interpolateKeys(t, 0, 0, 0.18f, -28, 0.75f, -24, 1, 0);
                armLAngle += up * interpolateKeys(t, 0, 0, 0.18f, 28, 0.75f, 24, 1, 0);
                headTilt += up * 6f;
                headOffsetY += up * 5f;
                snoutScale += up * 0.05f;
                break;
            case 12:
                mouthState = "frown";
                browLAngle -= up * 16f;
                browRAngle += up * 16f;
                browLOffset -= up * 5f;
                browROffset -= up * 5f;
                headTilt -= up * 3f;
                headOffsetY += up * 4f;
                pupilOffsetY -= up * 3f;
                earLAngle += up * 3f;
                earRAngle -= up * 3f;
                break;
            case 13:
                eyeState = "closed";
                mouthState = "closed";
                headTilt += up * 2f;
                earLAngle += up * 2f;
                earRAngle -= up * 2f;
                break;
        }
    }

    public final void applyMotion(int motionId, float amount) {
        // Rises over the first 15% of progress and falls over the last 20%. For example, amount
        // 0.5 gives min(3.33, 2.5), which clamps to envelope 1; amount 0.9 gives 0.5, eased to
        // 0.5.
        float raw = Math.min(amount / 0.15f, (1f - amount) / 0.2f);
        float envelope = smoothstep(raw);
        switch (motionId) {
            case 0:
                pupilOffsetX += envelope * interpolateKeys(amount, 0, 0, 0.20f, 13, 0.42f, 13, 0.58f, -13, 0.82f, -13, 1, 0);
                headTilt += envelope * interpolateKeys(amount, 0, 0, 0.20f, 6, 0.42f, 6, 0.58f, -6, 0.82f, -6, 1, 0);
                break;
            case 1:
                earLAngle -= envelope * 11f * (float) Math.sin(amount * Math.PI * 3.0);
                earRAngle += envelope * 11f * (float) Math.sin(amount * Math.PI * 3.0);
                // The max with 0 keeps the snout from shrinking below its rest scale.
                snoutScale += envelope * 0.1f * (float) Math.max(0.0, Math.sin(amount * Math.PI));
                snoutAngle += envelope * 5f * (float) Math.sin(amount * Math.PI * 4.0);
                break;
            case 2:
                armLAngle += envelope * interpolateKeys(amount, 0, 0, 0.20f, 22, 0.45f, 6, 0.65f, 22, 1, 0);
                headOffsetY += envelope * interpolateKeys(amount, 0, 0, 0.20f, -9, 0.45f, 0, 0.65f, -9, 1, 0);
                // Opens the mouth only while the envelope is well away from its ends.
                if (amount > 0.15f && amount < 0.85f) mouthState = "wide";
                break;
            case 3:
                legLAngle -= envelope * interpolateKeys(amount, 0, 0, 0.18f, 11, 0.36f, 0, 1, 0);
                // Its keys start at 0.4, so the right leg moves only after the left leg's step has
                // finished.
                legRAngle += envelope * interpolateKeys(amount, 0, 0, 0.4f, 0, 0.58f, 11, 0.76f, 0, 1, 0);
                headTilt += 4f * envelope * (float) Math.sin(amount * Math.PI * 2.0);
                headOffsetY -= envelope * 5f * (float) Math.max(0.0, Math.sin(amount * Math.PI * 2.0));
                break;
        }
    }

    public final void drawRig(Canvas canvas, boolean greyscale) {
        if (bodyTexture == null) return;
        // Allocated once per instance; later frames reuse it.
        if (deformedVertices == null) deformedVertices = new float[meshVertices.length];
        System.arraycopy(meshVertices, 0, deformedVertices, 0, meshVertices.length);
        PointF headPivot = pivots.get("head_neck");
        // Ears are deformed before the head, so ear vertices that also carry head weight are then
        // carried along by the head's rotation and shift.
        deformBone(1, pivots.get("ear_L_root"), earLAngle, 0f, 0f);
        deformBone(2, pivots.get("ear_R_root"), earRAngle, 0f, 0f);
        // The head bone both rotates about the neck pivot and shifts by the head offsets, matching
        // the transform the head layers get below.
        deformBone(0, headPivot, headTilt, headOffsetX, headOffsetY);
        deformBone(3, pivots.get("leg_L_hip"), legLAngle, 0f, 0f);
        deformBone(4, pivots.get("leg_R_hip"), legRAngle, 0f, 0f);

        // Every layer drawn with bodyPaint gets the filter; it is removed again at the end so the
        // paint is left without one.
        bodyPaint.setColorFilter(greyscale ? greyFilter : null);
        int baseState = canvas.save();
        // Uniform scale from rig pixels to canvas units; the translate then places rig point
        // (originX, originBottom) at the current canvas origin.
        canvas.scale(0.17473118f, 0.17473118f);
        canvas.translate(-originX, -originBottom);
        // Passing null colors and the shared vertex array paints the body texture through the
        // deformed grid.
        canvas.drawBitmapMesh(bodyTexture, gridMaxCol, gridMaxRow, deformedVertices, 0, null, 0, bodyPaint);

        PointF rightArm = pivots.get("arm_R_shoulder");
        int armState = canvas.save();
        // The right arm is drawn after the body and before the head mesh, so the head covers it
        // where they overlap.
        canvas.rotate(armRAngle, rightArm.x, rightArm.y);
        drawLayer(canvas, "arm_R");
        canvas.restoreToCount(armState);

        // The head texture uses the same deformed vertices, so it follows exactly the same bone
        // deformation as the body.
        canvas.drawBitmapMesh(headTexture, gridMaxCol, gridMaxRow, deformedVertices, 0, null, 0, bodyPaint);
        int headState = canvas.save();
        // Canvas operations apply to points in reverse order, so each head layer is rotated about
        // the neck pivot first and then shifted, the same order deformBone uses for the head
        // vertices.
        canvas.translate(headOffsetX, headOffsetY);
        canvas.rotate(headTilt, headPivot.x, headPivot.y);
        drawLayer(canvas, "mouth_" + mouthState);

        PointF snoutPivot = pivots.get("snout_center");
        int snoutState = canvas.save();
        // Scaling and rotation both use the snout center, so the snout grows and turns in place
        // within the tilted head.
        canvas.scale(snoutScale, snoutScale, snoutPivot.x, snoutPivot.y);
        canvas.rotate(snoutAngle, snoutPivot.x, snoutPivot.y);
        drawLayer(canvas, "snout");
        canvas.restoreToCount(snoutState);

        if (eyeState != null) {
            drawLayer(canvas, "eye_" + eyeState + "_L");
            drawLayer(canvas, "eye_" + eyeState + "_R");
        } else {
            drawLayer(canvas, "eye_white_L");
            drawLayer(canvas, "eye_white_R");
            // Each pupil is masked by its eye clip, so offsets move the pupil only inside the eye
            // shape.
            drawPupil(canvas, "pupil_L", leftEyeClip, leftEyeClipOffset);
            drawPupil(canvas, "pupil_R", rightEyeClip, rightEyeClipOffset);
        }

        // Brows are drawn after the eyes and before the head transform is restored, so they sit on
        // top and tilt with the head.
        drawRotatedLayer(canvas, "brow_L", browLOffset, browLAngle);
        drawRotatedLayer(canvas, "brow_R", browROffset, browRAngle);
        canvas.restoreToCount(headState);

        // Both left-arm layers are drawn last, over the head. Only the forearm rotates, about the
        // elbow pivot, while the upper arm stays fixed.
        drawLayer(canvas, "arm_L_upper");
        PointF leftElbow = pivots.get("arm_L_elbow");
        int foreState = canvas.save();
        canvas.rotate(armLAngle, leftElbow.x, leftElbow.y);
        drawLayer(canvas, "arm_L_fore");
        canvas.restoreToCount(foreState);
        canvas.restoreToCount(baseState);
        bodyPaint.setColorFilter(null);
    }

    public final void drawLayer(Canvas canvas, String layerName) {
        Bitmap bitmap = layerBitmaps.get(layerName);
        Point point = layerOffsets.get(layerName);
        // Missing layers are skipped silently, so an unknown mouth or eye state just draws nothing
        // for that part.
        if (bitmap != null && point != null) canvas.drawBitmap(bitmap, point.x, point.y, bodyPaint);
    }

    public final void drawRotatedLayer(Canvas canvas, String layerName, float dy, float angle) {
        Bitmap bitmap = layerBitmaps.get(layerName);
        Point point = layerOffsets.get(layerName);
        if (bitmap == null || point == null) return;
        int state = canvas.save();
        // Rotates about the center of the unshifted bitmap, so dy slides the brow without moving
        // its pivot.
        canvas.rotate(angle, point.x + bitmap.getWidth() / 2f, point.y + bitmap.getHeight() / 2f);
        canvas.drawBitmap(bitmap, point.x, point.y + dy, bodyPaint);
        canvas.restoreToCount(state);
    }

    public final void drawPupil(Canvas canvas, String layerName, Bitmap clip, Point clipPoint) {
        Bitmap bitmap = layerBitmaps.get(layerName);
        Point point = layerOffsets.get(layerName);
        if (bitmap == null || point == null || clip == null) return;
        // Opens an offscreen layer bounded by the clip rectangle so the DST_IN mask below affects
        // only the pupil pixels, not the eye whites already on the canvas.
        int state = canvas.saveLayer(clipPoint.x, clipPoint.y, clipPoint.x + clip.getWidth(), clipPoint.y + clip.getHeight(), null);
        // Pupil offsets move only the pupil bitmap; the clip stays fixed at its own offset, so the
        // pupil slides under a stationary eye outline.
        canvas.drawBitmap(bitmap, point.x + pupilOffsetX, point.y + pupilOffsetY, bodyPaint);
        // DST_IN keeps pupil pixels only where the white clip mask is opaque; restoreToCount then
        // composites the result onto the canvas.
        canvas.drawBitmap(clip, clipPoint.x, clipPoint.y, clipPaint);
        canvas.restoreToCount(state);
    }

    // Rotates the bone's weighted vertices about the pivot, then translates them
    public final void deformBone(int boneIndex, PointF pivot, float angle, float transX, float transY) {
        // Indices and weights are parallel arrays, and each index addresses a vertex whose x and y
        // sit at index·2 and index·2+1.
        int[] indices = boneVertexIndices[boneIndex];
        float[] weights = boneVertexWeights[boneIndex];
        // Skips the loop for bones without vertices and for the identity transform.
        if (indices.length == 0 || (angle == 0f && transX == 0f && transY == 0f)) return;
        float rad = (float) Math.toRadians(angle);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        for (int idx = 0; idx < indices.length; idx++) {
            int vertex = indices[idx] * 2;
            float weight = weights[idx];
            // Reads from deformedVertices rather than meshVertices, so a vertex shared by several
            // bones takes each bone's change in turn.
            float x = deformedVertices[vertex];
            float y = deformedVertices[vertex + 1];
            // Blends linearly between the current position and the fully transformed one. For
            // example, with pivot (0,0), vertex (10,0), angle 90 and weight 1 the vertex goes to
            // about (0,10); with weight 0.5 it goes to about (5,5).
            deformedVertices[vertex] = x + weight * ((pivot.x + (x - pivot.x) * cos - (y - pivot.y) * sin + transX) - x);
            deformedVertices[vertex + 1] = y + weight * ((pivot.y + (x - pivot.x) * sin + (y - pivot.y) * cos + transY) - y);
        }
    }

    /**
     * Synchronized and guarded by bodyTexture, so concurrent or repeated calls load the rig only
     * once.
     */
    public static synchronized void loadRig(Resources resources) {
        if (bodyTexture != null) return;
        try {
            AssetManager assets = resources.getAssets();
            bodyTexture = loadTexture(assets, "tex_body");
            headTexture = loadTexture(assets, "tex_head");

            JSONObject json;
            try (InputStream input = assets.open("zz_pig_rig/pig_rig.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                json = new JSONObject(output.toString("UTF-8"));
            }

            JSONObject layers = json.getJSONObject("layers");
            Iterator<String> layerNames = layers.keys();
            while (layerNames.hasNext()) {
                String name = layerNames.next();
                JSONObject layer = layers.getJSONObject(name);
                // Each layer key also names a PNG under zz_pig_rig, and its x and y give the
                // top-left corner in rig pixels.
                layerBitmaps.put(name, loadTexture(assets, name));
                layerOffsets.put(name, new Point(layer.getInt("x"), layer.getInt("y")));
            }

            JSONObject pivotJson = json.getJSONObject("pivots");
            Iterator<String> pivotNames = pivotJson.keys();
            while (pivotNames.hasNext()) {
                String name = pivotNames.next();
                JSONObject pivot = pivotJson.getJSONObject(name);
                pivots.put(name, new PointF((float) pivot.getDouble("x"), (float) pivot.getDouble("y")));
            }

            int cols = json.getInt("cols");
            int rows = json.getInt("rows");
            int cellSize = json.getInt("cell");
            gridMaxCol = cols - 1;
            gridMaxRow = rows - 1;
            // Builds a cols×rows grid with cell spacing, clamped to 1000×1200. For example, cols
            // 11 with cell 110 would give x = 1100 for the last column, which is pulled back to
            // 1000, so the edge lands on the texture border.
            meshVertices = new float[cols * rows * 2];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    int index = (y * cols + x) * 2;
                    meshVertices[index] = Math.min(x * cellSize, 1000);
                    meshVertices[index + 1] = Math.min(y * cellSize, 1200);
                }
            }

            JSONObject bones = json.getJSONObject("bones");
            for (int boneIndex = 0; boneIndex < boneNames.length; boneIndex++) {
                // optJSONObject lets a bone be absent; it then gets empty arrays instead of
                // failing the load.
                JSONObject bone = bones.optJSONObject(boneNames[boneIndex]);
                if (bone == null) {
                    boneVertexIndices[boneIndex] = new int[0];
                    boneVertexWeights[boneIndex] = new float[0];
                    continue;
                }
                // The i and w arrays are read in parallel, so w needs at least as many entries as
                // i.
                JSONArray indices = bone.getJSONArray("i");
                JSONArray weights = bone.getJSONArray("w");
                boneVertexIndices[boneIndex] = new int[indices.length()];
                boneVertexWeights[boneIndex] = new float[indices.length()];
                for (int index = 0; index < indices.length(); index++) {
                    boneVertexIndices[boneIndex][index] = indices.getInt(index);
                    boneVertexWeights[boneIndex][index] = (float) weights.getDouble(index);
                }
            }

            // Eye clip polygons L and R are arrays of [x, y] points in rig pixels.
            JSONObject eyeClip = json.getJSONObject("eye_clip");
            Object[] leftClip = buildEyeClip(eyeClip.getJSONArray("L"));
            Object[] rightClip = buildEyeClip(eyeClip.getJSONArray("R"));
            leftEyeClip = (Bitmap) leftClip[0];
            leftEyeClipOffset = (Point) leftClip[1];
            rightEyeClip = (Bitmap) rightClip[0];
            rightEyeClipOffset = (Point) rightClip[1];
        } catch (Exception error) {
            // Clears the body texture so drawRig keeps skipping and a later call retries the load;
            // the cause is wrapped in an unchecked exception.
            bodyTexture = null;
            throw new IllegalStateException("pig rig load failed", error);
        }
    }

    // Renders the polygon as a white mask bitmap; returns {bitmap, top-left offset}
    public static Object[] buildEyeClip(JSONArray points) throws JSONException {
        Path path = new Path();
        // The bounding box starts at 9999 for minimums and 0 for maximums, so it fits points whose
        // coordinates lie between those values.
        float minX = 9999f, minY = 9999f, maxX = 0f, maxY = 0f;
        for (int index = 0; index < points.length(); index++) {
            JSONArray point = points.getJSONArray(index);
            float x = (float) point.getDouble(0);
            float y = (float) point.getDouble(1);
            if (index == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        path.close();
        // Pads the box by 2 px on each side so antialiased edges are not cut. For example, x
        // 100..140 and y 200..220 give offset (98, 198) and a 44×24 bitmap.
        Point offset = new Point((int) minX - 2, (int) minY - 2);
        Bitmap bitmap = Bitmap.createBitmap((int) (maxX - minX) + 4, (int) (maxY - minY) + 4, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifts the drawing so the polygon's rig coordinates land inside the small bitmap.
        canvas.translate(-offset.x, -offset.y);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return new Object[]{bitmap, offset};
    }

    public static Bitmap loadTexture(AssetManager assets, String name) throws IOException {
        // Assets are read from zz_pig_rig/<name>.png; the stream is closed by try-with-resources,
        // and BitmapFactory returns null for data it cannot decode.
        try (InputStream input = assets.open("zz_pig_rig/" + name + ".png")) {
            return BitmapFactory.decodeStream(input);
        }
    }

    public static float clamp01(float value) {
        // Maps negative values to 0 and values above 1 to 1.
        return value < 0f ? 0f : Math.min(value, 1f);
    }

    public static float smoothstep(float value) {
        float x = clamp01(value);
        // Cubic ease 3x² − 2x³ with zero slope at both ends; for example, 0.25 gives 0.15625 and
        // 0.5 gives 0.5.
        return x * x * (3f - 2f * x);
    }

    // points holds (key, value) pairs; values are eased between neighbouring keys
    public static float interpolateKeys(float value, float... points) {
        // Keys must ascend. A value at or before the first key returns the first value, and one
        // past the last key falls through to the last value.
        if (value <= points[0]) return points[1];
        for (int index = 2; index < points.length; index += 2) {
            if (value <= points[index]) {
                // Eases between the two keys that bracket the value. For example, keys 0.12→-16
                // and 0.24→0 at value 0.18 give fraction 0.5, eased 0.5, result -8.
                float t = smoothstep((value - points[index - 2]) / (points[index] - points[index - 2]));
                return points[index - 1] + (points[index + 1] - points[index - 1]) * t;
            }
        }
        return points[points.length - 1];
    }
}
