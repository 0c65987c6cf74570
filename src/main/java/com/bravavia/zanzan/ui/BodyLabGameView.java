/*
 * Runs a movement mini game inside a vertical layout, with three kinds of round chosen by each
 * round's "kind": "body" rounds ask the child to tap a named body part, "steady" rounds drag a
 * boat sideways to a target, and other rounds drag two points through a sequence of target poses.
 * All state lives in the progress JSON object, which resolveProgress rebuilds from saved data and
 * level rules. Board touches flow into selectPartOnSide or applyDrag, which push an undo snapshot,
 * change progress, score it in evaluateAttempt, and persist it through saveProgress. A rejected
 * save puts the previous snapshot back. canEdit and canInteract gate every action on pause,
 * detach, host activity and round state, and roundToken discards stale speech callbacks.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BodyLabGameView extends LinearLayout {
    private static final String SCREEN_PLAY_REVISION_KEY = "screenPlayRevision";
    /**
     * Order matters: instructionText looks a part up by its position here and uses the label at
     * the same index in PART_LABEL_IDS.
     */
    private static final String[] PART_NAMES = {"head", "shoulder", "hand", "knee", "foot", "body"};
    /**
     * Parallel to PART_NAMES, entry for entry; an unknown target part gives index -1, which is
     * clamped to 0 and so reads the first label.
     */
    private static final int[] PART_LABEL_IDS = {
            R.string.zz_body_scene_find_head,
            R.string.zz_body_scene_find_shoulder,
            R.string.zz_body_scene_find_hand,
            R.string.zz_body_scene_find_knee,
            R.string.zz_body_scene_find_foot,
            R.string.zz_body_scene_find_body
    };
    private final JSONObject levelJson;
    private final GameSaver.SortGameHost listener;
    private final BodyBoardView board;
    private final DragController progressPanel;
    private final AutoHearTrigger hintPacer;
    /**
     * True only when this view created its own speech engine, so only then is the engine closed on
     * detach and rebuilt on reattach.
     */
    private final boolean speechEnabled;
    private WorkshopGameView.SpeechEngine speechPlayer;
    /**
     * Holds the round, step, pose (five numbers), solvedSteps, chosen part and side, pass and
     * completion flags, and the undo history; it is replaced wholesale on undo, round change and
     * failed saves.
     */
    private JSONObject progress;
    private boolean paused;
    private boolean detached;
    /**
     * Bumped on every speak, stop, pause and focus loss; a speech callback whose token no longer
     * matches is ignored.
     */
    private int roundToken;
    /**
     * Uptime until which the animated hint hand is drawn; 0 means no hint is showing.
     */
    private long hintDeadlineMillis;

    public BodyLabGameView(Context context, JSONObject level, JSONObject data, GameSaver.SortGameHost listener) {
        // Builds its own speech engine, so it passes true and the view takes charge of closing it.
        this(context, level, data, listener, new TranslatorSpeechEngine(context), true);
    }

    public BodyLabGameView(Context context, JSONObject level, JSONObject data, GameSaver.SortGameHost listener,
                           WorkshopGameView.SpeechEngine speechPlayer) {
        // The engine comes from the caller, so this view only stops it and never closes it.
        this(context, level, data, listener, speechPlayer, false);
    }

    public BodyLabGameView(
            Context context,
            JSONObject level,
            JSONObject data,
            GameSaver.SortGameHost listener,
            WorkshopGameView.SpeechEngine speechPlayer,
            boolean ownsSpeechPlayer
    ) {
        super(context);
        levelJson = level;
        this.listener = listener;
        this.speechPlayer = speechPlayer;
        speechEnabled = ownsSpeechPlayer;
        // Progress must be set before the board is built, because the board's constructor reads
        // the active round's kind.
        progress = resolveProgress(level, data);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        progressPanel = new DragController(this, "bodylab");
        // The hint pacer receives cancelPrompt as a callback so it can silence an instruction that
        // is still playing.
        hintPacer = new AutoHearTrigger(this, true, this::cancelPrompt);
        // The board is an inner class that reads progress and the layout fields of this outer view
        // directly.
        board = new BodyBoardView();
        ((LinearLayout) findViewById(R.id.workshop_stage)).addView(board,
                new LinearLayout.LayoutParams(MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.zz_body_scene_height)));
        findViewById(R.id.workshop_check).setOnClickListener(v -> checkRound());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> resetRound());
        findViewById(R.id.workshop_hear).setOnClickListener(v -> speakInstruction());
        findViewById(R.id.workshop_hint).setOnClickListener(v -> showHint());
        // The practice button behaves exactly like the hint button.
        findViewById(R.id.xp_practice).setOnClickListener(v -> showHint());
        // Sets labels, button states and the board's description from the resolved progress before
        // the first draw.
        refreshUi();
    }

    /**
     * Draws the scene and turns touches into part taps or drags; it keeps only transient gesture
     * state, and every committed change goes through the outer view's methods.
     */
    private final class BodyBoardView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final FigureRenderer figure = new FigureRenderer(getContext(), true);
        private final Bitmap boat = TileDrawable.loadBitmap(getContext(), R.drawable.zz_body_boat_v35);
        private final TapGestureTracker tapGesture = new TapGestureTracker(this);
        private float centerX;
        private float centerY;
        private float unit;
        /**
         * The empty string means no part is highlighted under the finger.
         */
        private String hoverPart = "";
        private int hoverSide = -1;
        /**
         * -1 means nothing is grabbed, 0 and 1 are the two pose points (pose indices 0-1 and 2-3),
         * and 2 is the boat offset at pose index 4.
         */
        private int dragSlot = -1;
        private float touchDownX;
        private float touchDownY;
        /**
         * A working copy of the pose that is edited during a drag and only committed through
         * applyDrag on release.
         */
        private final float[] dragPose = new float[5];
        private boolean dragging;

        BodyBoardView() {
            super(BodyLabGameView.this.getContext());
            setTag("body-scene-board");
            // The coach gesture tag is set only here, from the round that is active when the board
            // is created.
            setTag(R.id.zz_coach_gesture, isBodyRound() ? "tap" : "drag");
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            updateLayout();
            // During a drag the working copy is drawn, so the figure follows the finger before
            // anything is saved.
            float[] pose = dragging ? dragPose : toFloats(progress.optJSONArray("pose"));
            float[] target = toFloats(stepPose(activeRound(), progress.optInt("step")));
            paint.setColor(color(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), unit * .10f, unit * .10f, paint);
            if (isSteadyRound()) {
                drawBackground(canvas);
                float baseline = baselineY();
                // Pose index 4 is a fraction scaled by five units; for example, an offset of .2
                // with a unit of 100 px places the boat 100 px right of centre.
                float boatX = centerX + pose[4] * unit * 5f;
                // The target position is drawn as an open ring on the waterline.
                drawDot(canvas, centerX + target[4] * unit * 5f, baseline, unit * .55f, false);
                RectF boatBox = rectAt(boatX);
                if (dragging) {
                    paint.setColor(color(R.color.zz_body_water_glint));
                    canvas.drawOval(boatX - unit * .55f, baseline + unit * .27f,
                            boatX + unit * .55f, baseline + unit * .49f, paint);
                }
                paint.setAlpha(255);
                canvas.drawBitmap(boat, null, boatBox, paint);
            } else {
                figure.drawBody(canvas, centerX, centerY, unit, pose);
            }
            // Pose rounds show each target as a ring and each current point as a stroked circle,
            // both shifted by the current offset at pose index 4.
            if (!isSteadyRound() && !isBodyRound()) {
                for (int index = 0; index < 2; index++) {
                    drawDot(canvas, centerX + (target[index * 2] + pose[4]) * unit,
                            centerY + target[index * 2 + 1] * unit, unit * .13f, false);
                    paint.setColor(color(R.color.zz_game_accent));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(unit * .02f);
                    canvas.drawCircle(centerX + (pose[index * 2] + pose[4]) * unit,
                            centerY + pose[index * 2 + 1] * unit, unit * .16f, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            if (isBodyRound() && !hoverPart.isEmpty()) {
                PointF point = anchorForSide(hoverPart, hoverSide);
                drawDot(canvas, point.x, point.y, unit * .20f, true);
            }
            // The chosen part is marked on the side it was tapped, and the marker fills in once
            // the round is passed.
            if (isBodyRound() && !progress.optString("part").isEmpty()) {
                PointF point = anchorForSide(progress.optString("part"),
                        progress.optInt("partSide", -1));
                drawDot(canvas, point.x, point.y, unit * .17f, progress.optBoolean("roundPassed"));
            }
            // A body round counts as one step; the progress dots below appear only when a round
            // has more than one step.
            int total = isBodyRound() ? 1 : activeRound().optJSONArray("steps").length();
            int solved = isBodyRound() ? (progress.optBoolean("roundPassed") ? 1 : 0)
                    : progress.optJSONArray("solvedSteps").length();
            for (int index = 0; total > 1 && index < total; index++) {
                // Dots sit .21 units apart around the centre; with three steps, indices 0, 1 and 2
                // land at -.21, 0 and +.21 units.
                float x = centerX + (index - (total - 1) / 2f) * unit * .21f;
                drawDot(canvas, x, getHeight() * .97f, unit * .055f, index < solved);
            }
            // A passed round shows eight sun dots at 45-degree intervals on a ring of radius .94
            // units.
            if (progress.optBoolean("roundPassed")) {
                paint.setColor(color(R.color.zz_game_sun));
                for (int index = 0; index < 8; index++) {
                    double angle = Math.PI * index / 4.0;
                    canvas.drawCircle(centerX + (float) Math.cos(angle) * unit * .94f,
                            centerY + unit * .20f + (float) Math.sin(angle) * unit * .94f,
                            unit * .04f, paint);
                }
            }
            // While a hint is active, animate a hand from the current position toward the target.
            if (SystemClock.uptimeMillis() < hintDeadlineMillis && canInteract()) {
                PointF start;
                PointF end;
                if (isBodyRound()) {
                    start = anchorOf(activeRound().optString("targetPart"));
                    end = start;
                } else if (isSteadyRound()) {
                    start = new PointF(centerX + pose[4] * unit * 5f, baselineY());
                    end = new PointF(centerX + target[4] * unit * 5f, start.y);
                } else {
                    // The hint guides the first point until it is within .12 of its target, then
                    // it switches to the second point.
                    int slot = Math.hypot(pose[0] - target[0], pose[1] - target[1]) > .12 ? 0 : 1;
                    start = new PointF(centerX + (pose[slot * 2] + pose[4]) * unit,
                            centerY + pose[slot * 2 + 1] * unit);
                    end = new PointF(centerX + (target[slot * 2] + pose[4]) * unit,
                            centerY + target[slot * 2 + 1] * unit);
                }
                // The phase loops from 0 to 1 every 1.8 s; with animations off the hand holds
                // still at 30% of the path.
                float phase = PanelHelper.areAnimationsEnabled()
                        ? (SystemClock.uptimeMillis() % 1800L) / 1800f : .3f;
                ViewCoachHint.drawHand(canvas, start.x + (end.x - start.x) * phase,
                        start.y + (end.y - start.y) * phase,
                        BodyLabGameView.this.getResources().getDisplayMetrics().density, paint,
                        color(R.color.zz_game_ink), color(R.color.zz_creation_cream));
                // Schedules the next frame every 50 ms, so the loop ends by itself once the
                // deadline passes or interaction is blocked.
                postInvalidateDelayed(50L);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Steady rounds use a squatter 1.10 height-to-width ratio; either ratio is capped by
            // the scene height dimension.
            int height = Math.round(width * (isSteadyRound() ? 1.10f : 1.45f));
            setMeasuredDimension(width, Math.min(getResources().getDimensionPixelSize(
                    R.dimen.zz_body_scene_height), height));
        }

        @Override
        public boolean performClick() {
            // Always reports the click as handled so accessibility services treat the board as
            // clickable.
            super.performClick();
            return true;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // When interaction is blocked, any half-finished gesture is cleared and the event is
            // declined.
            if (!canInteract()) {
                reset();
                return false;
            }
            updateLayout();
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Any touch counts as activity for the hint pacer, even one that later fails.
                hintPacer.markHeard();
            }
            // A cancel or a second finger aborts the whole gesture, including any drag not yet
            // committed.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                    || event.getPointerCount() != 1) {
                reset();
                return true;
            }
            if (isBodyRound()) {
                if (action == MotionEvent.ACTION_DOWN) {
                    // The highlighted side comes from which half of the board is touched.
                    hoverPart = partAt(event.getX() - centerX, event.getY() - centerY);
                    hoverSide = event.getX() < centerX ? -1 : 1;
                    invalidate();
                } else if (action == MotionEvent.ACTION_MOVE) {
                    String part = partAt(event.getX() - centerX, event.getY() - centerY);
                    // Sliding off the first part clears the highlight, and it is not restored for
                    // the rest of the gesture.
                    if (!hoverPart.equals(part)) {
                        hoverPart = "";
                        invalidate();
                    }
                }
                // The tap tracker decides whether the gesture counts as a tap; the part is taken
                // from the release position, not from the touch-down.
                if (tapGesture.handleTouch(event)) {
                    performClick();
                    String part = partAt(event.getX() - centerX, event.getY() - centerY);
                    if (!part.isEmpty()) {
                        selectPartOnSide(part, event.getX() < centerX ? -1 : 1);
                    }
                }
                if (action == MotionEvent.ACTION_UP) {
                    hoverPart = "";
                    invalidate();
                }
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                // Starting a drag dismisses any running hint.
                hintDeadlineMillis = 0L;
                float[] pose = toFloats(progress.optJSONArray("pose"));
                System.arraycopy(pose, 0, dragPose, 0, 5);
                float best = Float.MAX_VALUE;
                // Picks the nearest grabbable handle: steady rounds test only the boat rectangle,
                // while other rounds test both points against a radius of at least .23 units or
                // half the guided-touch size.
                for (int index = 0; index < (isSteadyRound() ? 1 : 2); index++) {
                    float x = isSteadyRound() ? centerX + pose[4] * unit * 5f
                            : centerX + (pose[index * 2] + pose[4]) * unit;
                    float y = isSteadyRound() ? baselineY() : centerY + pose[index * 2 + 1] * unit;
                    float distance = (float) Math.hypot(event.getX() - x, event.getY() - y);
                    float touchRadius = isSteadyRound()
                            ? 0f
                            : Math.max(unit * .23f, getResources().getDimension(
                                    R.dimen.zz_guided_touch) / 2f);
                    boolean touches = isSteadyRound()
                            ? rectAt(x).contains(event.getX(), event.getY())
                            : distance < touchRadius;
                    if (touches && distance < best) {
                        best = distance;
                        dragSlot = isSteadyRound() ? 2 : index;
                    }
                }
                // Returning false when nothing is grabbed lets the touch pass through to other
                // views.
                if (dragSlot < 0) {
                    return false;
                }
                dragging = true;
                touchDownX = event.getX();
                touchDownY = event.getY();
                // Stops a scrolling parent from taking over the gesture while a drag is in
                // progress.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
            if (!dragging) {
                return false;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                applyTouchDrag(event);
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                // The slot is read before reset, because reset clears it to -1.
                int slot = dragSlot;
                applyTouchDrag(event);
                // The released position is kept in pose units: the boat slot uses only the offset,
                // and a point uses its x and y.
                float x = slot == 2 ? dragPose[4] : dragPose[slot * 2];
                float y = slot == 2 ? 0 : dragPose[slot * 2 + 1];
                // Movement under the system touch slop counts as a tap, which shows the hint
                // instead of saving a move.
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                boolean moved = Math.hypot(event.getX() - touchDownX,
                        event.getY() - touchDownY) >= slop;
                reset();
                performClick();
                // A drag commits the new pose; a plain tap shows the hint instead.
                if (moved) {
                    // applyDrag clamps and snaps again, then scores and saves; the working pose is
                    // discarded either way.
                    applyDrag(slot, x, y);
                } else {
                    showHint();
                }
                return true;
            }
            return true;
        }

        /**
         * The centre sits at half width and 35% height; for example, a 1000 x 1200 board in a pose
         * round gives a unit of min(370, 408) = 370 px.
         */
        private void updateLayout() {
            centerX = getWidth() * .5f;
            centerY = getHeight() * .35f;
            unit = Math.min(getWidth() * (isSteadyRound() ? .29f : .37f),
                    getHeight() * .34f);
        }

        // Finds the nearest body part to the touch offset, checking both mirrored sides.
        private String partAt(float dx, float dy) {
            if (Math.abs(dx) > unit * .85f || dy < -unit * .78f || dy > unit * 1.4f) {
                return "";
            }
            String bestPart = "";
            double bestDistance = Double.MAX_VALUE;
            for (String name : PART_NAMES) {
                PointF anchor = anchorOf(name);
                float x = anchor.x - centerX;
                double distance = Math.min(Math.hypot(dx - x, dy - (anchor.y - centerY)),
                        Math.hypot(dx + x, dy - (anchor.y - centerY)));
                if (distance < bestDistance && distance < unit * .27f) {
                    bestDistance = distance;
                    bestPart = name;
                }
            }
            return bestPart;
        }

        /**
         * Offsets are in units from the centre, using the figure's left side; any name not listed,
         * including "body", maps to the torso point.
         */
        private PointF anchorOf(String part) {
            float right;
            float down;
            switch (part) {
                case "head": right = 0f; down = -.36f; break;
                case "shoulder": right = -.24f; down = .02f; break;
                case "hand": right = -.40f; down = .55f; break;
                case "foot": right = -.39f; down = 1.20f; break;
                case "knee": right = -.34f; down = .87f; break;
                default: right = 0f; down = .30f; break;
            }
            return new PointF(centerX + right * unit, centerY + down * unit);
        }

        /**
         * A positive side mirrors the anchor across the vertical centre line.
         */
        private PointF anchorForSide(String part, int side) {
            PointF anchor = anchorOf(part);
            if (side > 0) {
                anchor.x = centerX * 2f - anchor.x;
            }
            return anchor;
        }

        /**
         * Solved dots are filled accent at alpha 90, and open dots are sun-coloured strokes; alpha
         * and style are restored afterwards because the paint is shared.
         */
        private void drawDot(Canvas canvas, float x, float y, float radius, boolean solved) {
            paint.setStyle(solved ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, unit * .025f));
            paint.setColor(color(solved ? R.color.zz_game_accent : R.color.zz_game_sun));
            if (solved) {
                paint.setAlpha(90);
            }
            canvas.drawCircle(x, y, radius, paint);
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * For the boat, the finger offset is divided by five units and clamped to ±.20; for
         * example, 60 px right with a 100 px unit gives .12.
         */
        private void applyTouchDrag(MotionEvent event) {
            if (dragSlot == 2) {
                float ratio = (event.getX() - centerX) / (unit * 5f);
                dragPose[4] = Math.max(-.20f, Math.min(.20f, ratio));
                return;
            }
            // The current offset is subtracted so points are stored relative to the figure; the
            // clamp ranges match the ones in applyDrag.
            float x = (event.getX() - centerX) / unit - dragPose[4];
            float y = (event.getY() - centerY) / unit;
            dragPose[dragSlot * 2] = Math.max(-1f, Math.min(1f, x));
            dragPose[dragSlot * 2 + 1] = Math.max(-.65f, Math.min(.95f, y));
        }

        private float baselineY() {
            return getHeight() * .58f;
        }

        /**
         * The boat is one unit wide, keeps the bitmap's aspect ratio, and is centred vertically on
         * the waterline at 58% of the height.
         */
        private RectF rectAt(float x) {
            float height = unit * boat.getHeight() / boat.getWidth();
            float baseline = baselineY();
            return new RectF(x - unit * .5f, baseline - height / 2f,
                    x + unit * .5f, baseline + height / 2f);
        }

        /**
         * Paints a sky-to-water gradient and four staggered rows of wave strokes.
         */
        private void drawBackground(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setShader(new LinearGradient(0f, 0f, 0f, height,
                    color(R.color.zz_body_sky), color(R.color.zz_body_water),
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0, 0, width, height, unit * .10f, unit * .10f, paint);
            // The shader is cleared so later drawing with the shared paint uses plain colours
            // again.
            paint.setShader(null);
            paint.setColor(color(R.color.zz_body_water_glint));
            paint.setStrokeWidth(unit * .025f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 3; col++) {
                    float x = width * (.13f + col * .33f) + (row % 2) * unit * .12f;
                    float y = height * (.38f + row * .16f);
                    canvas.drawLine(x, y, x + unit * .24f, y, paint);
                }
            }
        }

        /**
         * Always returns five values; a missing or non-numeric entry becomes NaN through
         * optDouble.
         */
        private float[] toFloats(JSONArray values) {
            float[] output = new float[5];
            for (int index = 0; index < 5; index++) {
                output[index] = (float) values.optDouble(index);
            }
            return output;
        }

        /**
         * Clears hover, drag and tap state and gives touch interception back to the parent; pause
         * and focus loss also call it.
         */
        private void reset() {
            hoverPart = "";
            dragging = false;
            dragSlot = -1;
            tapGesture.cancelTap();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            invalidate();
        }

        private int color(int id) {
            return getContext().getColor(id);
        }
    }

    /**
     * Opens a six-second hint window, starts the board's redraw loop and reads the instruction
     * aloud.
     */
    private void showHint() {
        if (!canInteract()) {
            return;
        }
        hintDeadlineMillis = SystemClock.uptimeMillis() + 6000L;
        board.invalidate();
        speakInstruction();
    }

    /**
     * Each request takes a new token and stops the previous utterance, so only the latest request
     * can report failure.
     */
    private void speakInstruction() {
        if (!canInteract()) {
            return;
        }
        hintPacer.markHeard();
        int token = ++roundToken;
        speechPlayer.stop();
        speechPlayer.speak(instructionText(), success -> onVoiceResult(token, success));
    }

    /**
     * Shows the voice-failure message only for the latest request, and only while the round can
     * still be played.
     */
    void onVoiceResult(int token, boolean success) {
        if (token == roundToken && !success && canInteract()) {
            showFeedback(R.string.zz_sc_voice_fail, ZzGameFeedback.FeedbackState.GUIDE);
        }
    }

    /**
     * A passed round reads the success line; a body round names its target part; other rounds read
     * the boat or pose instruction.
     */
    private String instructionText() {
        if (progress.optBoolean("roundPassed")) {
            return localizedString(R.string.zz_body_scene_success);
        }
        if (isBodyRound()) {
            int index = Arrays.asList(PART_NAMES).indexOf(activeRound().optString("targetPart"));
            return localizedString(PART_LABEL_IDS[Math.max(0, index)]);
        }
        return localizedString(isSteadyRound()
                ? R.string.zz_body_scene_boat : R.string.zz_body_scene_pose);
    }

    /**
     * Check is visible only after a pass, because it advances the round; Undo needs both edit
     * rights and at least one history entry.
     */
    private void refreshUi() {
        ((TextView) findViewById(R.id.workshop_rule)).setText(instructionText());
        progressPanel.updateRound(progress.optInt("round"),
                levelJson.optJSONArray("rounds").length(),
                progress.optBoolean("roundPassed"), progress.optBoolean("completed"),
                paused || detached || !listener.isActive());
        findViewById(R.id.workshop_check).setVisibility(
                progress.optBoolean("roundPassed") ? View.VISIBLE : View.INVISIBLE);
        for (int id : new int[]{R.id.workshop_hint, R.id.workshop_hear, R.id.xp_practice}) {
            findViewById(id).setEnabled(canInteract());
        }
        findViewById(R.id.workshop_reset).setEnabled(canEdit());
        findViewById(R.id.workshop_undo).setEnabled(canEdit()
                && progress.optJSONArray("history").length() > 0);
        hintPacer.update(progress.optInt("round"), canInteract());
        board.setContentDescription(instructionText());
        board.invalidate();
    }

    private void showFeedback(int messageId, ZzGameFeedback.FeedbackState kind) {
        ((TextView) findViewById(R.id.workshop_feedback)).setText(messageId);
        ZzGameFeedback.applyState(this, kind);
    }

    /**
     * Snapshots leave out the history and evidence fields so entries do not nest; the history
     * keeps at most 24 entries and drops the oldest first.
     */
    private void pushHistory() {
        JSONObject snapshot = PlayLabWorkshopView.copyObject(progress);
        snapshot.remove("history");
        snapshot.remove("previousBodyEvidence");
        snapshot.remove("previousTeachingEvidence");
        JSONArray history = progress.optJSONArray("history");
        if (history.length() >= 24) {
            history.remove(0);
        }
        history.put(snapshot);
    }

    /**
     * Restores the newest snapshot and reattaches the remaining history and the body evidence,
     * since snapshots were stored without them; the full earlier state is kept for rollback if
     * saving fails.
     */
    private void undo() {
        if (!canEdit() || progress.optJSONArray("history").length() == 0) {
            return;
        }
        JSONObject previous = PlayLabWorkshopView.copyObject(progress);
        JSONArray history = progress.optJSONArray("history");
        JSONObject snapshot = history.optJSONObject(history.length() - 1);
        history.remove(history.length() - 1);
        JSONObject restored = PlayLabWorkshopView.copyObject(snapshot);
        PlayLabWorkshopView.putJson(restored, "history", history);
        if (progress.has("previousBodyEvidence")) {
            PlayLabWorkshopView.putJson(restored, "previousBodyEvidence", progress.opt("previousBodyEvidence"));
        }
        progress = restored;
        boolean saved = saveProgress(previous, false);
        refreshUi();
        if (saved) {
            showFeedback(R.string.zz_body_scene_ready, ZzGameFeedback.FeedbackState.GUIDE);
        }
    }

    /**
     * Pushes a snapshot first so the reset itself can be undone, then returns the round to step 0
     * with the default pose.
     */
    private void resetRound() {
        if (!canEdit()) {
            return;
        }
        JSONObject previous = PlayLabWorkshopView.copyObject(progress);
        pushHistory();
        putProgress("pose", buildDefaultPose(activeRound(), 0));
        putProgress("step", 0);
        putProgress("part", "");
        putProgress("partSide", -1);
        putProgress("solvedSteps", new JSONArray());
        putProgress("roundPassed", false);
        putProgress("completed", false);
        boolean saved = saveProgress(previous, false);
        refreshUi();
        if (saved) {
            showFeedback(R.string.zz_body_scene_ready, ZzGameFeedback.FeedbackState.GUIDE);
        }
    }

    /**
     * Builds a minimal next-round state and lets resolveProgress fill in defaults; resolveProgress
     * also clamps the round, so passing the last round stays on that round.
     */
    private void checkRound() {
        if (!canEdit() || !progress.optBoolean("roundPassed")) {
            return;
        }
        JSONObject previous = PlayLabWorkshopView.copyObject(progress);
        JSONObject saved = new JSONObject();
        PlayLabWorkshopView.putJson(saved, "round", progress.optInt("round") + 1);
        PlayLabWorkshopView.putJson(saved, SCREEN_PLAY_REVISION_KEY, 1);
        if (progress.has("previousBodyEvidence")) {
            PlayLabWorkshopView.putJson(saved, "previousBodyEvidence", progress.opt("previousBodyEvidence"));
        }
        progress = resolveProgress(levelJson, saved);
        if (saveProgress(previous, false)) {
            showFeedback(R.string.zz_body_scene_ready, ZzGameFeedback.FeedbackState.GUIDE);
        }
        refreshUi();
    }

    /**
     * Bumping the token also silences any late failure callback from the stopped utterance.
     */
    private void cancelPrompt() {
        roundToken++;
        speechPlayer.stop();
    }

    /**
     * Drops hints, speech, the board gesture and the panel, then refreshes so controls show the
     * blocked state.
     */
    public void pause() {
        paused = true;
        hintDeadlineMillis = 0L;
        roundToken++;
        speechPlayer.stop();
        board.reset();
        progressPanel.release();
        refreshUi();
    }

    /**
     * Ignored while detached or while the host is inactive, so the view stays paused.
     */
    public void resume() {
        if (detached || !listener.isActive()) {
            return;
        }
        paused = false;
        refreshUi();
    }

    /**
     * Scenes in other modes are returned unchanged as the same object; a bodylab scene is
     * deep-copied through its JSON text and its descriptive fields are filled from resources, with
     * several keys reusing the same strings.
     */
    public static JSONObject localizeScene(android.content.Context context, JSONObject source)
            throws JSONException {
        if (!"bodylab_game".equals(source.optString("mode"))) {
            return source;
        }
        JSONObject scene = new JSONObject(source.toString());
        String goal = context.getString(R.string.zz_body_scene_goal);
        String materials = context.getString(R.string.zz_body_scene_materials);
        String start = context.getString(R.string.zz_body_scene_start);
        String support = context.getString(R.string.zz_body_scene_support);
        String observation = context.getString(R.string.zz_body_scene_observation);
        String duration = context.getString(R.string.zz_body_scene_duration);
        scene.put("goal", goal);
        scene.put("materials", materials);
        scene.put("readiness", start);
        scene.put("steps", new JSONArray().put(start).put(support));
        scene.put("support", support);
        scene.put("observation", observation);
        scene.put("duration", duration);
        scene.put("safety", duration);
        scene.put("transfer", support);
        return scene;
    }

    /**
     * Public entry that always selects the left-side instance of the part.
     */
    public boolean selectPart(String part) {
        return selectPartOnSide(part, -1);
    }

    /**
     * Accepts only the listed part names during a playable body round; any positive side is stored
     * as 1 and anything else as -1.
     */
    private boolean selectPartOnSide(String part, int side) {
        if (!canInteract() || !isBodyRound() || !Arrays.asList(PART_NAMES).contains(part)) {
            return false;
        }
        JSONObject previous = PlayLabWorkshopView.copyObject(progress);
        pushHistory();
        putProgress("part", part);
        putProgress("partSide", side < 0 ? -1 : 1);
        evaluateAttempt(previous);
        return true;
    }

    /**
     * The boat slot is valid only in steady rounds, and slots 0 and 1 only in other rounds;
     * non-finite input is rejected before any state changes.
     */
    public boolean applyDrag(int slot, float x, float y) {
        if (!canInteract() || isBodyRound() || !Float.isFinite(x) || !Float.isFinite(y)
                || slot < 0 || slot > 2 || isSteadyRound() != (slot == 2)) {
            return false;
        }
        JSONObject previous = PlayLabWorkshopView.copyObject(progress);
        pushHistory();
        // Works on a copy of the pose so progress changes only through putProgress.
        JSONArray pose = PlayLabWorkshopView.copyObject(progress).optJSONArray("pose");
        JSONArray target = stepPose(activeRound(), progress.optInt("step"));
        // Values close enough to the target snap onto it.
        if (slot == 2) {
            float clamped = Math.max(-.20f, Math.min(.20f, x));
            putNumber(pose, 4, Math.abs(clamped - target.optDouble(4)) < .025
                    ? (float) target.optDouble(4) : clamped);
        } else {
            float clampedX = Math.max(-1f, Math.min(1f, x));
            float clampedY = Math.max(-.65f, Math.min(.95f, y));
            if (Math.hypot(clampedX - target.optDouble(slot * 2),
                    clampedY - target.optDouble(slot * 2 + 1)) < .18) {
                clampedX = (float) target.optDouble(slot * 2);
                clampedY = (float) target.optDouble(slot * 2 + 1);
            }
            putNumber(pose, slot * 2, clampedX);
            putNumber(pose, slot * 2 + 1, clampedY);
        }
        putProgress("pose", pose);
        evaluateAttempt(previous);
        return true;
    }

    /**
     * A matching pose is appended to solvedSteps and the round moves to the next step with a fresh
     * default pose, while the last step keeps its pose. The pass is then judged from all solved
     * steps, and completion only on the final round.
     */
    private void evaluateAttempt(JSONObject previous) {
        boolean matched = isBodyRound()
                ? activeRound().optString("targetPart").equals(progress.optString("part"))
                : poseMatches(activeRound(), progress.optInt("step"), progress.optJSONArray("pose"));
        if (matched && !isBodyRound()) {
            progress.optJSONArray("solvedSteps").put(progress.optJSONArray("pose"));
            int nextStep = progress.optInt("step") + 1;
            if (nextStep < activeRound().optJSONArray("steps").length()) {
                putProgress("step", nextStep);
                putProgress("pose", buildDefaultPose(activeRound(), nextStep));
            }
        }
        boolean passed = isRoundPassed(activeRound(), progress);
        boolean completed = passed
                && progress.optInt("round") == levelJson.optJSONArray("rounds").length() - 1;
        putProgress("roundPassed", passed);
        putProgress("completed", completed);
        boolean saved = saveProgress(previous, completed);
        refreshUi();
        if (saved) {
            // Picks success on a pass, next on a matched step, and otherwise the retry line for
            // body rounds or the nearer line for pose rounds.
            int message = passed
                    ? R.string.zz_body_scene_success
                    : matched
                    ? R.string.zz_body_scene_next
                    : isBodyRound()
                    ? R.string.zz_body_scene_again : R.string.zz_body_scene_nearer;
            showFeedback(message, passed
                    ? ZzGameFeedback.FeedbackState.SUCCESS : ZzGameFeedback.FeedbackState.GUIDE);
            if (passed && isAttachedToWindow()) {
                progressPanel.startPulse(board);
            }
        }
    }

    // Persists the current progress; on refusal the previous state is restored.
    private boolean saveProgress(JSONObject previous, boolean completed) {
        StateMerger.syncRoundState(levelJson, progress);
        if ((canEdit() || !paused && !detached && listener.isActive() && completed)
                && listener.saveState(PlayLabWorkshopView.copyObject(progress), completed)) {
            PanelHelper.updateIfChanged(this, previous, progress, completed);
            return true;
        }
        progress = previous;
        showFeedback(R.string.zz_sort_unsaved, ZzGameFeedback.FeedbackState.UNSAVED);
        return false;
    }

    /**
     * Rebuilds the owned speech engine only when it was closed by an earlier detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (detached && speechEnabled) {
            speechPlayer = new TranslatorSpeechEngine(getContext());
        }
        detached = false;
        paused = false;
        refreshUi();
    }

    @Override
    protected void onDetachedFromWindow() {
        // pause runs before the detached flag is set, so its refresh still sees the view as
        // attached.
        pause();
        detached = true;
        if (speechEnabled) {
            speechPlayer.close();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Losing focus stops hints, speech and any drag in progress, without marking the view paused.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            hintDeadlineMillis = 0L;
            board.reset();
            speechPlayer.stop();
            roundToken++;
        }
    }

    /**
     * Editing requires the view to be active, attached, not paused and the level not completed.
     */
    private boolean canEdit() {
        return !paused && !detached && listener.isActive() && !progress.optBoolean("completed");
    }

    /**
     * Playing also requires that the current round has not already been passed.
     */
    private boolean canInteract() {
        return canEdit() && !progress.optBoolean("roundPassed");
    }

    /**
     * Starts the points at (-.40, .55) and (.40, .55), and for steady rounds puts the boat at .16
     * on the side opposite the target, for example -.16 when the target is .10.
     */
    public static JSONArray buildDefaultPose(JSONObject round, int step) {
        JSONArray pose = new JSONArray();
        JSONArray target = stepPose(round, step);
        for (int index = 0; index < 5; index++) {
            putNumber(pose, index, index == 4
                    ? target.optDouble(index) >= 0 ? -.16 : .16
                    : index % 2 == 0 ? index == 0 ? -.40 : .40 : .55);
        }
        // Non-steady rounds centre the offset; if the default already matches the target, both
        // points are raised to y = -.50.
        if (!round.optString("kind").equals("steady")) {
            putNumber(pose, 4, 0);
            // Avoid starting on a pose that already matches the target.
            if (poseMatches(round, step, pose)) {
                putNumber(pose, 1, -.50);
                putNumber(pose, 3, -.50);
            }
        }
        return pose;
    }

    /**
     * Steady rounds compare only the offset, within .012; other rounds compare the four point
     * coordinates, each within .12, and ignore the offset.
     */
    public static boolean poseMatches(JSONObject round, int step, JSONArray pose) {
        if (!isValidPose(pose)) {
            return false;
        }
        JSONArray target = stepPose(round, step);
        if (round.optString("kind").equals("steady")) {
            return Math.abs(pose.optDouble(4) - target.optDouble(4)) < .012;
        }
        for (int index = 0; index < 4; index++) {
            if (Math.abs(pose.optDouble(index) - target.optDouble(index)) > .12) {
                return false;
            }
        }
        return true;
    }

    private static JSONArray stepPose(JSONObject round, int step) {
        return round.optJSONArray("steps").optJSONObject(step).optJSONArray("pose");
    }

    /**
     * Migrates saved data, clamps the round to the level, and keeps state from another revision
     * only as previousBodyEvidence. It then clamps the step, repairs the pose, and keeps only the
     * leading solved steps that still match. For example, with three steps and a second solved
     * pose that no longer fits, one step is kept and play resumes at step 1.
     */
    public static JSONObject resolveProgress(JSONObject level, JSONObject data) {
        JSONObject migrated = StateMerger.migrateRoundPlan(level, data);
        int lastRound = level.optJSONArray("rounds").length() - 1;
        int round = Math.max(0, Math.min(lastRound, migrated.optInt("round")));
        // Older saved state is kept as evidence and replaced by a fresh state.
        if (migrated.optInt(SCREEN_PLAY_REVISION_KEY) != 1) {
            JSONObject previous = PlayLabWorkshopView.copyObject(migrated);
            previous.remove("history");
            migrated = new JSONObject();
            if (previous.length() > 0) {
                PlayLabWorkshopView.putJson(migrated, "previousBodyEvidence", previous);
            }
            PlayLabWorkshopView.putJson(migrated, "round", round);
            PlayLabWorkshopView.putJson(migrated, SCREEN_PLAY_REVISION_KEY, 1);
        }
        JSONObject scene = level.optJSONArray("rounds").optJSONObject(round);
        StateMerger.upgradeTeaching(scene, migrated, "pose", "step",
                "solvedSteps", "part", "partSide", "roundPassed",
                "completed", "history");
        PlayLabWorkshopView.putJson(migrated, "round", round);
        int step = migrated.optInt("step");
        if (step < 0 || step >= scene.optJSONArray("steps").length()) {
            step = 0;
        }
        PlayLabWorkshopView.putJson(migrated, "step", step);
        if (!isValidPose(migrated.optJSONArray("pose"))) {
            PlayLabWorkshopView.putJson(migrated, "pose", buildDefaultPose(scene, step));
        }
        if (!(migrated.opt("solvedSteps") instanceof JSONArray)) {
            PlayLabWorkshopView.putJson(migrated, "solvedSteps", new JSONArray());
        }
        if (!scene.optString("kind").equals("body")) {
            JSONArray solved = migrated.optJSONArray("solvedSteps");
            JSONArray complete = new JSONArray();
            for (int index = 0; index < Math.min(solved.length(),
                    scene.optJSONArray("steps").length()); index++) {
                if (!poseMatches(scene, index, solved.optJSONArray(index))) {
                    break;
                }
                complete.put(solved.optJSONArray(index));
            }
            // Capped at the last step index, so a fully solved round stays on its final step.
            int nextStep = Math.min(complete.length(), scene.optJSONArray("steps").length() - 1);
            if (nextStep != step) {
                PlayLabWorkshopView.putJson(migrated, "step", nextStep);
                PlayLabWorkshopView.putJson(migrated, "pose", buildDefaultPose(scene, nextStep));
            }
            PlayLabWorkshopView.putJson(migrated, "solvedSteps", complete);
        }
        if (!(migrated.opt("history") instanceof JSONArray)) {
            PlayLabWorkshopView.putJson(migrated, "history", new JSONArray());
        }
        // Pass and completion flags are kept only when the state really passes, and completion
        // only on the last round.
        if (!isRoundPassed(scene, migrated)) {
            PlayLabWorkshopView.putJson(migrated, "roundPassed", false);
            PlayLabWorkshopView.putJson(migrated, "completed", false);
        }
        if (round != lastRound) {
            PlayLabWorkshopView.putJson(migrated, "completed", false);
        }
        return migrated;
    }

    /**
     * State from another revision never passes; body rounds need a non-empty target equal to the
     * chosen part, and other rounds need one matching pose for every step.
     */
    private static boolean isRoundPassed(JSONObject scene, JSONObject data) {
        if (data.optInt(SCREEN_PLAY_REVISION_KEY) != 1) {
            return false;
        }
        if (scene.optString("kind").equals("body")) {
            return !scene.optString("targetPart").isEmpty()
                    && scene.optString("targetPart").equals(data.optString("part"));
        }
        JSONArray solved = data.optJSONArray("solvedSteps");
        JSONArray steps = scene.optJSONArray("steps");
        if (solved == null || solved.length() != steps.length()) {
            return false;
        }
        for (int index = 0; index < steps.length(); index++) {
            if (!poseMatches(scene, index, solved.optJSONArray(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A valid pose has exactly five finite numbers, each with magnitude no more than 2.
     */
    private static boolean isValidPose(JSONArray pose) {
        if (pose == null || pose.length() != 5) {
            return false;
        }
        for (int index = 0; index < 5; index++) {
            Object value = pose.opt(index);
            if (!(value instanceof Number)) {
                return false;
            }
            double number = ((Number) value).doubleValue();
            if (!Double.isFinite(number) || Math.abs(number) > 2.0) {
                return false;
            }
        }
        return true;
    }

    /**
     * JSONArray.put throws a checked exception on a negative index or a non-finite value; it is
     * rethrown unchecked here.
     */
    private static void putNumber(JSONArray array, int index, double value) {
        try {
            array.put(index, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    private void putProgress(String key, Object value) {
        PlayLabWorkshopView.putJson(progress, key, value);
    }

    private boolean isBodyRound() {
        return activeRound().optString("kind").equals("body");
    }

    private boolean isSteadyRound() {
        return activeRound().optString("kind").equals("steady");
    }

    /**
     * Reads the round from progress on every call, so it follows progress whenever that object is
     * replaced.
     */
    private JSONObject activeRound() {
        return levelJson.optJSONArray("rounds").optJSONObject(progress.optInt("round"));
    }

    private String localizedString(int id, Object... args) {
        return getContext().getString(id, args);
    }
}
