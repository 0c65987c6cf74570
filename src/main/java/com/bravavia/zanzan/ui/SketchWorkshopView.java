/*
 * Builds a single-round drawing exercise: a sketch surface, a row of colour swatches, a row of
 * three pen widths, and buttons to hear the prompt, show a hint, undo, reset and check. The shared
 * JSON state holds the finished strokes under "strokes" and the strokes removed by the last reset
 * under "cleared". Touch input on the inner SketchPaper builds a stroke in a 0..1000 coordinate
 * space and hands it to addStroke. Every change (adding a stroke, undo, reset or submit) snapshots
 * the state, edits it, then calls commitStrokes, which saves through the host or rolls the state
 * back, and then refreshState re-enables the controls. Drawing is allowed only while the view is
 * attached, not stopped, not completed and the host is active.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saved strokes refer to colours and widths by index, so this view and its stored data must agree
 * on the order of COLORS and on the three widths.
 */
public final class SketchWorkshopView extends LinearLayout {
    /**
     * Upper bound on kept strokes; copyStrokes truncates to it and addStroke refuses to grow past
     * it.
     */
    public static final int MAX_STROKES = 64;
    /**
     * Upper bound on points per stroke; isValidStroke rejects longer strokes and addPoint thins a
     * stroke before it would exceed this.
     */
    public static final int MAX_POINTS = 160;
    /**
     * A stroke's "color" is an index into this array, so reordering or removing entries changes
     * the colour of strokes that are already saved.
     */
    public static final int[] COLORS = {
        R.color.zz_sort_red,
        R.color.zz_sort_blue,
        R.color.zz_game_accent,
        R.color.zz_workshop_purple,
        R.color.zz_workshop_orange
    };

    public final JSONObject config;
    public final GameSaver.SortGameHost host;
    public final SketchTrayRenderer visualSketch;
    public final DragController controls;
    public final AutoHearTrigger actionBar;
    public final SketchPaper paper;
    /**
     * Replaced as a whole when a save fails, so code must re-read it (as getStrokeArray does)
     * instead of caching arrays taken from it.
     */
    public JSONObject state;
    public SortVoicePresenter speechPlayer;
    /**
     * Index into COLORS; it is read when a touch goes down, so changing it during a stroke affects
     * only later strokes.
     */
    public int selectedColor;
    /**
     * Index 0..2 into the pen widths, starting at the middle width.
     */
    public int selectedWidth;
    /**
     * Set by setPaused and cleared by resumeInput or reattachment; while true, canDraw is false
     * and commits fail.
     */
    public boolean stopped;
    public boolean detached;

    public SketchWorkshopView(Context context, JSONObject round, JSONObject saved, GameSaver.SortGameHost gameHost) {
        super(context);
        config = round;
        host = gameHost;
        // currentRound reads config, so config has to be assigned before this line.
        visualSketch = currentRound().optBoolean("visualSketch240") ? new SketchTrayRenderer(context) : null;
        // The restored state has to exist before putState runs below.
        state = StateMerger.migrateRoundPlan(round, saved);
        selectedColor = 0;
        selectedWidth = 1;
        // Re-copying through copyStrokes drops malformed strokes and caps the count, so later code
        // can read points, colour and weight without further checks.
        putState("strokes", copyStrokes(state.optJSONArray("strokes")));
        // After this line "cleared" is an array even when the saved data had none, which
        // refreshState and undo rely on.
        putState("cleared", copyStrokes(state.optJSONArray("cleared")));
        // A saved completion whose strokes no longer pass the check is reset to incomplete, so the
        // round can be drawn and submitted again.
        if (!isDrawingValid()) {
            putState("completed", Boolean.FALSE);
            putState("roundPassed", Boolean.FALSE);
        }

        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        controls = new DragController(this, "sketch");
        actionBar = new AutoHearTrigger(this, true, this::stopSpeech);
        ((TextView) findViewById(R.id.workshop_rule)).setText(currentRound().optString(
            "displayPrompt",
            currentRound().optString("prompt")
        ));
        // The prompt text falls back to "prompt" when the round has no "displayPrompt".
        findViewById(R.id.xp_practice).setVisibility(VISIBLE);

        LinearLayout stage = findViewById(R.id.workshop_stage);
        stage.removeAllViews();
        paper = new SketchPaper(context);
        paper.setTag("sketch-paper");
        // Starts at a 300dp height; SketchPaper.onMeasure may shrink this when a height limit is
        // set.
        stage.addView(paper, new LayoutParams(LayoutParams.MATCH_PARENT, toPxInstance(300)));
        LinearLayout colors = new LinearLayout(context);
        stage.addView(colors, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // With the visual tray, the swatches and the feedback area get custom artwork, and the
        // plain circles below are not drawn.
        if (visualSketch != null) {
            visualSketch.populateTray(colors);
            TextView feedbackView = findViewById(R.id.workshop_feedback);
            feedbackView.setBackground(new FeedbackVisuals.PaperDrawable(feedbackView, false));
        }
        for (int index = 0; index < COLORS.length; index++) {
            final int colorIndex = index;
            View swatch = new View(context) {
                public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                @Override
                public void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // The tray renderer draws the swatch itself, given the selected and pressed
                    // state.
                    if (visualSketch != null) {
                        visualSketch.drawPainting(
                            canvas,
                            colorIndex,
                            getWidth(),
                            getHeight(),
                            selectedColor == colorIndex,
                            isPressed()
                        );
                        return;
                    }
                    // Without the tray, the swatch is a 13dp filled circle, plus an 18dp ink ring
                    // when it is selected.
                    paint.setColor(context.getColor(COLORS[colorIndex]));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(getWidth() / 2F, getHeight() / 2F, toPxInstance(13), paint);
                    if (selectedColor == colorIndex) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(toPxInstance(2));
                        paint.setColor(context.getColor(R.color.zz_fg_ink));
                        canvas.drawCircle(getWidth() / 2F, getHeight() / 2F, toPxInstance(18), paint);
                    }
                }
            };
            swatch.setTag("sketch-color:" + index);
            swatch.setFocusable(true);
            swatch.setContentDescription(getResources().getStringArray(R.array.zz_sketch_colors)[index]);
            // Selection is only drawn in onDraw, so all sibling swatches are invalidated to move
            // the ring from the old swatch to the new one.
            swatch.setOnClickListener(ignored -> {
                if (canDraw()) {
                    selectedColor = colorIndex;
                    for (int childIndex = 0; childIndex < colors.getChildCount(); childIndex++) {
                        colors.getChildAt(childIndex).invalidate();
                    }
                }
            });
            // Swatches share the row equally by weight; they are taller when the tray artwork is
            // shown.
            colors.addView(swatch, new LayoutParams(
                0,
                visualSketch == null
                    ? toPxInstance(52)
                    : Math.round(getResources().getDimension(R.dimen.zz_xp_touch) * 1.5F),
                1
            ));
        }
        LinearLayout widths = new LinearLayout(context);
        stage.addView(widths, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Three widths, matching the 0..2 weight range that isValidStroke accepts.
        for (int index = 0; index < 3; index++) {
            final int widthIndex = index;
            View pen = new View(context) {
                public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                @Override
                public void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    // Uses the same 3 + index * 4 dp formula as drawStroke, giving 3, 7 and 11dp,
                    // so each button previews its real stroke.
                    paint.setStrokeWidth(toPxInstance(3 + widthIndex * 4));
                    paint.setColor(context.getColor(R.color.zz_fg_ink));
                    canvas.drawLine(getWidth() * 0.27F, getHeight() / 2F, getWidth() * 0.73F, getHeight() / 2F, paint);
                }
            };
            pen.setTag("sketch-width:" + index);
            pen.setBackground(new SelectionCardDrawable(pen, false));
            pen.setFocusable(true);
            pen.setSelected(selectedWidth == index);
            pen.setContentDescription(getResources().getStringArray(R.array.zz_sketch_widths)[index]);
            // Unlike the swatches, width buttons show selection through setSelected and their card
            // background, so only the selected flags change here.
            pen.setOnClickListener(ignored -> {
                if (canDraw()) {
                    selectedWidth = widthIndex;
                    for (int childIndex = 0; childIndex < widths.getChildCount(); childIndex++) {
                        widths.getChildAt(childIndex).setSelected(childIndex == widthIndex);
                    }
                }
            });
            widths.addView(pen, new LayoutParams(0, toPxInstance(48), 1));
        }

        findViewById(R.id.workshop_hear).setOnClickListener(ignored -> {
            // The speech player exists only while attached; it speaks "speech" and falls back to
            // "prompt".
            if (canDraw() && speechPlayer != null) {
                speechPlayer.startListening(currentRound().optString("speech", currentRound().optString("prompt")));
            }
        });
        findViewById(R.id.workshop_hint).setOnClickListener(ignored -> {
            if (canDraw()) {
                controls.showTip(currentRound().optString("explanation"));
            }
        });
        findViewById(R.id.workshop_undo).setOnClickListener(ignored -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(ignored -> clear());
        findViewById(R.id.workshop_check).setOnClickListener(ignored -> submit());
        refreshState();
    }

    /**
     * Re-derives the enabled state of every control from canDraw and the stored state, and is
     * called after each change.
     */
    public final void refreshState() {
        // Returns early if the drawing surface has not been created yet.
        if (paper == null) {
            return;
        }
        boolean editable = canDraw();
        paper.setEnabled(editable);
        paper.invalidate();
        for (int index = 0; index < COLORS.length; index++) {
            View swatch = findViewWithTag("sketch-color:" + index);
            if (swatch != null) {
                swatch.setEnabled(editable);
            }
        }
        for (int index = 0; index < 3; index++) {
            View width = findViewWithTag("sketch-width:" + index);
            if (width != null) {
                width.setEnabled(editable);
            }
        }
        controls.updateRound(
            0,
            1,
            state.optBoolean("roundPassed"),
            state.optBoolean("completed"),
            !editable
        );
        // Undo stays available with no strokes when a reset can still be undone from "cleared".
        findViewById(R.id.workshop_undo).setEnabled(
            editable && (getStrokeArray().length() > 0 || state.optJSONArray("cleared").length() > 0)
        );
        findViewById(R.id.workshop_reset).setEnabled(editable && getStrokeArray().length() > 0);
        findViewById(R.id.workshop_hear).setEnabled(editable);
        findViewById(R.id.workshop_hint).setEnabled(editable);
        actionBar.update(0, editable);
    }

    /**
     * Restarts input after a pause, but only while attached and the host is active; otherwise the
     * view stays stopped.
     */
    public void resumeInput() {
        if (!detached && host.isActive()) {
            stopped = false;
            refreshState();
        }
    }

    public final JSONObject currentRound() {
        // The view always works on the first round of the config.
        return config.optJSONArray("rounds").optJSONObject(0);
    }

    /**
     * Returns true only when the stroke was accepted and the save succeeded; input is rejected
     * when drawing is off, the stroke is malformed, or 64 strokes are already stored.
     */
    public boolean addStroke(JSONObject stroke) {
        if (!canDraw() || !isValidStroke(stroke)) return false;
        if (getStrokeArray().length() >= MAX_STROKES) {
            showFeedback(R.string.zz_sketch_full);
            return false;
        }
        // The snapshot is taken before the change so commitStrokes can restore it if saving fails.
        JSONObject before = PlayLabWorkshopView.copyObject(state);
        getStrokeArray().put(PlayLabWorkshopView.copyObject(stroke));
        boolean saved = commitStrokes(before, false);
        refreshState();
        return saved;
    }

    /**
     * Undo first removes the latest stroke; only when none are left does it bring back the strokes
     * from the last reset. For example, reset three strokes, draw one, then undo twice: the first
     * undo removes the new stroke and the second restores the three and empties "cleared".
     */
    public void undo() {
        if (!canDraw()) return;
        // Drops any stroke in progress so it cannot be committed on top of the undone state.
        paper.endStroke();
        JSONObject before = PlayLabWorkshopView.copyObject(state);
        if (getStrokeArray().length() > 0) {
            getStrokeArray().remove(getStrokeArray().length() - 1);
        } else if (state.optJSONArray("cleared").length() > 0) {
            putState("strokes", copyStrokes(state.optJSONArray("cleared")));
            putState("cleared", new JSONArray());
        } else {
            // Nothing to undo, so nothing is saved.
            return;
        }
        commitStrokes(before, false);
        refreshState();
    }

    public void clear() {
        if (!canDraw() || getStrokeArray().length() == 0) return;
        paper.endStroke();
        JSONObject before = PlayLabWorkshopView.copyObject(state);
        // Keeps the removed strokes so undo can bring them back; a second reset overwrites them.
        putState("cleared", copyStrokes(getStrokeArray()));
        putState("strokes", new JSONArray());
        boolean saved = commitStrokes(before, false);
        refreshState();
        if (saved) {
            // Tells the player the reset can be undone, but only when it was saved.
            showFeedback(R.string.zz_sketch_clear_undo);
        }
    }

    public void submit() {
        if (!canDraw()) return;
        // An invalid drawing is not saved; the message depends on whether the round asks for a
        // line or any mark.
        if (!isDrawingValid()) {
            showFeedback(currentRound().optBoolean("requiresLine")
                ? R.string.zz_sketch_make_line
                : R.string.zz_sketch_make_mark);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.GUIDE);
            return;
        }
        paper.endStroke();
        JSONObject before = PlayLabWorkshopView.copyObject(state);
        putState("completed", Boolean.TRUE);
        putState("roundPassed", Boolean.TRUE);
        // Records how many strokes made up the submitted drawing.
        putState("authoredStrokeCount", getStrokeArray().length());
        // Uses force to request a save of the completion.
        boolean saved = commitStrokes(before, true);
        refreshState();
        if (saved) {
            showFeedback(R.string.zz_sketch_saved);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
            // After completion, canDraw is false, so the surface and tools stay locked from here
            // on.
            controls.startPulse(paper);
        }
    }

    public final boolean canDraw() {
        return !detached && !stopped && !state.optBoolean("completed") && host.isActive();
    }

    // A line round needs at least one stroke whose path length reaches 30 units.
    public final boolean isDrawingValid() {
        // Requires at least one stroke. In a line round, each stroke's length is the sum of its
        // segment lengths in the 0..1000 space, and one stroke reaching 30 is enough. For example,
        // (100,100),(120,100),(120,115) gives 20 + 15 = 35, which passes; a single-point stroke
        // has length 0.
        if (getStrokeArray().length() == 0) return false;
        if (!currentRound().optBoolean("requiresLine")) return true;
        for (int strokeIndex = 0; strokeIndex < getStrokeArray().length(); strokeIndex++) {
            JSONArray points = getStrokeArray().optJSONObject(strokeIndex).optJSONArray("points");
            double length = 0;
            for (int pointIndex = 1; pointIndex < points.length(); pointIndex++) {
                length += Math.hypot(
                    points.optJSONArray(pointIndex).optDouble(0) - points.optJSONArray(pointIndex - 1).optDouble(0),
                    points.optJSONArray(pointIndex).optDouble(1) - points.optJSONArray(pointIndex - 1).optDouble(1)
                );
            }
            if (length >= 30) return true;
        }
        return false;
    }

    // Saves the state; on failure the previous state is restored.
    public final boolean commitStrokes(JSONObject before, boolean force) {
        // The round state is synced and tagged before the save check, so a failed save still
        // reverts these changes together with the edit.
        StateMerger.syncRoundState(config, state);
        putState("evidenceScope", "screen_drawing");
        // A save is refused outright while detached, stopped or inactive; the host receives a copy
        // so later edits here do not change what it stored.
        if (detached || stopped || !host.isActive() || !host.saveState(PlayLabWorkshopView.copyObject(state), force)) {
            // Rolls back to the snapshot taken before the edit, which also restores the "strokes"
            // array that getStrokeArray returns.
            state = before;
            showFeedback(R.string.zz_sort_unsaved);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
            return false;
        }
        PanelHelper.updateIfChanged(this, before, state, force);
        return true;
    }

    public final void showFeedback(int resource) {
        ((TextView) findViewById(R.id.workshop_feedback)).setText(resource);
    }

    public final void putState(String key, Object value) {
        PlayLabWorkshopView.putJson(state, key, value);
    }

    public final JSONArray getStrokeArray() {
        return state.optJSONArray("strokes");
    }

    /**
     * Converts dp to pixels with rounding; at density 2.0, 300dp gives 600px.
     */
    public final int toPxInstance(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a new array of at most 64 valid strokes. A null input gives an empty array, invalid
     * entries are skipped without counting toward the cap, and later strokes past the cap are
     * dropped.
     */
    public static JSONArray copyStrokes(JSONArray values) {
        JSONArray copy = new JSONArray();
        for (int index = 0; values != null && index < values.length() && copy.length() < MAX_STROKES; index++) {
            if (isValidStroke(values.optJSONObject(index))) {
                copy.put(PlayLabWorkshopView.copyObject(values.optJSONObject(index)));
            }
        }
        return copy;
    }

    /**
     * Accepts a stroke only when colour is a whole index into COLORS, weight is a whole number
     * from 0 to 2, and there are 1 to 160 points, each a pair of finite numbers within 30..970.
     * This is the same margin addPoint clamps to, so strokes drawn here always pass the coordinate
     * check.
     */
    public static boolean isValidStroke(JSONObject stroke) {
        if (stroke == null || !isWholeNumber(stroke.opt("color")) || !isWholeNumber(stroke.opt("weight"))) return false;
        if (stroke.optInt("color", -1) < 0 || stroke.optInt("color") >= COLORS.length) return false;
        if (stroke.optInt("weight", -1) < 0 || stroke.optInt("weight") > 2) return false;
        JSONArray points = stroke.optJSONArray("points");
        if (points == null || points.length() == 0 || points.length() > MAX_POINTS) return false;
        for (int index = 0; index < points.length(); index++) {
            JSONArray point = points.optJSONArray(index);
            if (point == null || point.length() != 2) return false;
            for (int axis = 0; axis < 2; axis++) {
                Object value = point.opt(axis);
                if (!(value instanceof Number)) return false;
                double raw = ((Number) value).doubleValue();
                if (Double.isNaN(raw) || Double.isInfinite(raw) || raw < 30 || raw > 970) return false;
            }
        }
        return true;
    }

    public static boolean isWholeNumber(Object value) {
        // True for numbers with no fractional part within int range; 2.0 passes and 2.5 fails.
        return value instanceof Number && ((Number) value).doubleValue() == ((Number) value).intValue();
    }

    public static JSONObject loadRound(Context context, String id) throws Exception {
        return AssetLoader.loadForestGame(context, "sketch", id);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching clears both flags, so input comes back without waiting for a focus change.
        detached = false;
        stopped = false;
        // A fresh speech player is created on each attach because detaching cancels and drops the
        // old one.
        speechPlayer = new SortVoicePresenter(getContext());
        refreshState();
    }

    @Override
    public void onDetachedFromWindow() {
        // Marked detached before suspend so that refreshState inside it already sees drawing as
        // disabled.
        detached = true;
        suspend();
        if (speechPlayer != null) {
            speechPlayer.cancel();
            speechPlayer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            resumeInput();
        } else {
            // Losing focus stops input like suspend, but passes false, so the controls panel is
            // reset instead of released.
            setPaused(false);
        }
    }

    public void suspend() {
        setPaused(true);
    }

    /**
     * Stops input either way; the flag only chooses between releasing the controls (true, used on
     * detach) and resetting their panel (false, used on focus loss). Any stroke in progress is
     * dropped and speech stops.
     */
    public void setPaused(boolean paused) {
        stopped = true;
        paper.endStroke();
        stopSpeech();
        if (paused) {
            controls.release();
        } else {
            controls.resetPanel();
        }
        refreshState();
    }

    public final void stopSpeech() {
        if (speechPlayer != null) {
            speechPlayer.stopListening();
        }
    }

    /**
     * The drawing surface; it turns touches into strokes, draws saved and in-progress strokes, and
     * shrinks its height on request.
     */
    public final class SketchPaper extends View implements IndexCheck {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Integer.MAX_VALUE means no limit.
         */
        public int heightLimit = Integer.MAX_VALUE;
        /**
         * Tracks the finger that started the stroke so other pointers are ignored.
         */
        public int activePointer = MotionEvent.INVALID_POINTER_ID;
        /**
         * Points of the stroke in progress, or null when no stroke is active.
         */
        public JSONArray currentStroke;
        public int penColor;
        public int penWidth;

        public SketchPaper(Context context) {
            super(context);
            ViewCoachHint.setGesture(this, "self");
            setFocusable(true);
            setContentDescription(context.getString(R.string.zz_sketch_paper));
        }

        // A non-positive height removes the limit.
        @Override
        public boolean accepts(int height) {
            // Returns false when the limit is unchanged, so repeated calls do not trigger another
            // layout pass.
            int normalized = height <= 0 ? Integer.MAX_VALUE : height;
            if (normalized == heightLimit) return false;
            heightLimit = normalized;
            LayoutRequester.forceLayoutUpTree(this);
            return true;
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            // Height is the 300dp natural size, or the limit bounded between 96dp and 300dp. For
            // example, a limit of 200dp gives 200dp and a limit of 50dp gives 96dp.
            int natural = toPxInstance(300);
            int height = heightLimit == Integer.MAX_VALUE
                ? natural
                : Math.min(natural, Math.max(toPxInstance(96), heightLimit));
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), height);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_sl_card));
            RectF bounds = new RectF(
                toPxInstance(3), toPxInstance(3),
                getWidth() - toPxInstance(3), getHeight() - toPxInstance(3)
            );
            canvas.drawRoundRect(bounds, toPxInstance(20), toPxInstance(20), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(toPxInstance(2));
            paint.setColor(getContext().getColor(R.color.zz_sl_edge));
            canvas.drawRoundRect(bounds, toPxInstance(20), toPxInstance(20), paint);
            // Strokes are clipped to the rounded card so wide pens cannot paint past the corners.
            int save = canvas.save();
            Path clip = new Path();
            clip.addRoundRect(bounds, toPxInstance(20), toPxInstance(20), Path.Direction.CW);
            canvas.clipPath(clip);
            for (int index = 0; index < getStrokeArray().length(); index++) {
                JSONObject stroke = getStrokeArray().optJSONObject(index);
                drawStroke(canvas, stroke.optJSONArray("points"), stroke.optInt("color"), stroke.optInt("weight"));
            }
            // The stroke in progress is drawn last, on top of the saved strokes, with the pen
            // chosen at touch-down.
            drawStroke(canvas, currentStroke, penColor, penWidth);
            canvas.restoreToCount(save);
            // The sparkle is drawn after the clip is restored, so it is not confined to the card.
            controls.drawSparkle(canvas, getWidth(), getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // When drawing becomes disabled mid-gesture, the partial stroke is discarded and
            // further events are declined.
            if (!canDraw()) {
                endStroke();
                return false;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                currentStroke = new JSONArray();
                activePointer = event.getPointerId(0);
                // Colour and width are captured here so taps on the tool rows during the stroke do
                // not change it.
                penColor = selectedColor;
                penWidth = selectedWidth;
                // Stops parents such as scroll containers from taking over the gesture while
                // drawing.
                getParent().requestDisallowInterceptTouchEvent(true);
                addPoint(event.getX(), event.getY());
                invalidate();
                return true;
            }
            // A second finger or a cancelled gesture abandons the stroke without saving it.
            if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
                endStroke();
                return true;
            }
            if (currentStroke == null) return false;
            // If the starting finger is no longer in the event, the stroke is dropped.
            int pointer = event.findPointerIndex(activePointer);
            if (pointer < 0) {
                endStroke();
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // Batched historical samples are replayed so fast movements keep their shape
                // instead of becoming straight chords.
                for (int history = 0; history < event.getHistorySize(); history++) {
                    addPoint(event.getHistoricalX(pointer, history), event.getHistoricalY(pointer, history));
                }
                addPoint(event.getX(pointer), event.getY(pointer));
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                addPoint(event.getX(pointer), event.getY(pointer));
                JSONObject stroke = new JSONObject();
                PlayLabWorkshopView.putJson(stroke, "color", penColor);
                PlayLabWorkshopView.putJson(stroke, "weight", penWidth);
                PlayLabWorkshopView.putJson(stroke, "points", currentStroke);
                // endStroke clears the in-progress fields; the stroke object keeps its own
                // reference to the points, and addStroke may still reject or fail to save it.
                endStroke();
                addStroke(stroke);
                // Reports the finished stroke as a click for accessibility.
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        // Points are kept in a 0..1000 space, clamped to the 30..970 margin.
        private void addPoint(float x, float y) {
            if (currentStroke == null) return;
            // Scales by the view size into 0..1000, guarding against a zero size. For example, on
            // a 500px-wide view x = 250 maps to 500 and x = 5 maps to 10, which is clamped up to
            // 30.
            float pointX = Math.max(30, Math.min(970, x / Math.max(1, getWidth()) * 1000));
            float pointY = Math.max(30, Math.min(970, y / Math.max(1, getHeight()) * 1000));
            JSONArray last = currentStroke.optJSONArray(currentStroke.length() - 1);
            // Points closer than 3 units to the previous one are skipped to keep strokes short.
            if (last != null && Math.hypot(pointX - last.optDouble(0), pointY - last.optDouble(1)) < 3) return;
            if (currentStroke.length() >= MAX_POINTS) {
                // Keep every second point once the stroke is full.
                JSONArray reduced = new JSONArray();
                // Keeps indices 0, 2, 4 and so on, so a full 160-point stroke drops to 80 points
                // before the new one is added and stays within MAX_POINTS.
                for (int index = 0; index < currentStroke.length(); index += 2) {
                    reduced.put(currentStroke.opt(index));
                }
                currentStroke = reduced;
            }
            // Coordinates are stored as rounded integers.
            currentStroke.put(new JSONArray().put(Math.round(pointX)).put(Math.round(pointY)));
        }

        /**
         * Safe to call with no stroke active; callers use it to cancel any partial stroke before
         * changing state.
         */
        public void endStroke() {
            currentStroke = null;
            activePointer = MotionEvent.INVALID_POINTER_ID;
            getParent().requestDisallowInterceptTouchEvent(false);
            invalidate();
        }

        /**
         * Maps stored 0..1000 coordinates back to the current view size, so a drawing scales with
         * the surface.
         */
        public final void drawStroke(Canvas canvas, JSONArray points, int color, int weight) {
            if (points == null || points.length() == 0) return;
            paint.setColor(getContext().getColor(COLORS[color]));
            paint.setStrokeWidth(toPxInstance(3 + weight * 4));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            for (int index = 0; index < points.length(); index++) {
                JSONArray point = points.optJSONArray(index);
                float x = (float) point.optDouble(0) * getWidth() / 1000F;
                float y = (float) point.optDouble(1) * getHeight() / 1000F;
                if (index == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            // A one-point path has no length and would draw nothing, so a single tap is drawn as a
            // filled dot whose diameter equals the stroke width.
            if (points.length() == 1) {
                JSONArray point = points.optJSONArray(0);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(
                    (float) point.optDouble(0) * getWidth() / 1000F,
                    (float) point.optDouble(1) * getHeight() / 1000F,
                    toPxInstance(3 + weight * 4) / 2F,
                    paint
                );
            } else {
                canvas.drawPath(path, paint);
            }
        }
    }
}
