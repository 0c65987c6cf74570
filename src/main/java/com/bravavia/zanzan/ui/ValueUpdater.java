/*
 * Builds and drives a vertical step-by-step choice flow over a seven-slot state array held by the
 * host: pick a feeling, pick one of four strategies, perform it (a timed action, or a drawn path
 * for strategy 2), then pick a reflection and save. Each user action copies the host's current
 * array, edits some slots and hands the copy to state.tryCommit. rebuild then recreates the child
 * views from whatever array the host now holds. The host array's identity serves as a snapshot: a
 * timed action remembers the array it started from and a generation token, and drops itself if
 * either has changed. When the scene flag visualRegulation276 is set, all of this is handed to a
 * single ReflectionPanel instead.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ValueUpdater extends LinearLayout {
    /**
     * Runs the 800 ms submit timer. reset stops it.
     */
    public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();

    public final EarlySortView.EarlySortHost state;
    public final JSONObject scene;
    public BoardView boardView;
    public StrokeView paperView;
    public ReflectionPanel regulationView;
    /**
     * Key of the layout rebuild last built. Setting it to empty forces the next rebuild to
     * recreate every child view.
     */
    public String promptKey = "";
    public boolean pending;
    /**
     * Set by the change button so rebuild lists the four strategies again although one is chosen.
     * chooseStrategy clears it.
     */
    public boolean changeRequested;
    public boolean feelingsOpen;
    /**
     * Host array that was current when the timed action started. rebuild compares it by reference.
     */
    public JSONArray pendingSnapshot;
    /**
     * Raised by reset and at the start and end of each timed action. Progress ticks and
     * completions carrying an older value are ignored.
     */
    public int generation;
    /**
     * Animation value written by applyProgress and read by BoardView while an action is pending.
     */
    public float progress;

    public ValueUpdater(Context context, JSONObject scene, EarlySortView.EarlySortHost state) {
        super(context);
        this.scene = scene;
        this.state = state;
        setOrientation(VERTICAL);
        rebuild();
    }

    // State slots: 0 feeling, 1 strategy, 2 response shown, 3 reflection, 4 saved, 5 drawn path, 6 previous strategy.
    public static boolean isValidState(JSONObject ignored, JSONArray state) {
        // Slot 5 is checked here as a point list, because the loop below skips index 5 and its
        // bounds.
        if (state == null || state.length() != 7 || !isValidPoints(state.optJSONArray(5))) return false;
        int[] lower = {-1, -1, 0, -1, 0, 0, -1};
        int[] upper = {3, 3, 1, 3, 1, 0, 3};
        for (int i = 0; i < 7; i++) {
            if (i == 5) continue;
            Object raw = state.opt(i);
            // Each other slot must be an integral number within its bounds. 1.0 passes for slot 2,
            // while 1.5 or 2 fails.
            if (!(raw instanceof Number) || ((Number) raw).doubleValue() != state.optInt(i) || state.optInt(i) < lower[i] || state.optInt(i) > upper[i]) return false;
        }
        int action = state.optInt(1);
        // With no strategy chosen, no later step may be set: no response shown, no reflection and
        // no path.
        if (action < 0) {
            if (state.optInt(2) != 0 || state.optInt(3) != -1 || state.optJSONArray(5).length() > 0) return false;
        }
        // Only strategy 2 may carry a path.
        if (action != 2 && state.optJSONArray(5).length() > 0) return false;
        // For strategy 2 the response counts as shown only after a non-empty path.
        if (action == 2 && state.optInt(2) == 1 && state.optJSONArray(5).length() == 0) return false;
        // A reflection requires the response to have been shown.
        if (state.optInt(3) >= 0 && state.optInt(2) != 1) return false;
        // Saving requires a shown response and a chosen reflection. [0,1,1,2,1,[],-1] passes every
        // check and counts as complete.
        return state.optInt(4) == 0 || (state.optInt(2) == 1 && state.optInt(3) >= 0);
    }

    public static boolean isCompleteState(JSONObject scene, JSONArray state) {
        return isValidState(scene, state) && state.optInt(4) == 1;
    }

    // Points are [x, y] pairs on a 1000x1000 grid, kept inside a 20..980 margin.
    public static boolean isValidPoints(JSONArray points) {
        // 160 is the most points StrokeView.addPoint lets a stroke reach. An empty list passes
        // here, and submitPath refuses it separately.
        if (points == null || points.length() > 160) return false;
        for (int i = 0; i < points.length(); i++) {
            JSONArray point = points.optJSONArray(i);
            if (point == null || point.length() != 2) return false;
            for (int axis = 0; axis < 2; axis++) {
                Object raw = point.opt(axis);
                double value = point.optDouble(axis);
                // Unlike state slots, non-integral coordinates are allowed. NaN and infinities
                // fail.
                if (!(raw instanceof Number) || Double.isNaN(value) || Double.isInfinite(value) || value < 20 || value > 980) return false;
            }
        }
        return true;
    }

    /**
     * Entry point for progress ticks. The value is dropped unless the token still equals
     * generation, the host is interactive and the host still holds the very same array, so ticks
     * from a cancelled or superseded action cannot move the animation.
     */
    public static void applyProgress(ValueUpdater view, int token, JSONArray snapshot, Float value) {
        if (token == view.generation && view.state.isInteractive() && view.state.values() == snapshot) {
            view.progress = value;
            View board = view.boardView;
            if (board != null) board.invalidate();
            ReflectionPanel panel = view.regulationView;
            if (panel != null) panel.invalidateScene();
        }
    }

    /**
     * Regulation mode always uses the 276 prompt. Otherwise the reflection prompt is used once
     * slot 2 is 1, and the display prompt before that.
     */
    public String getPrompt() { return scene.optBoolean("visualRegulation276") ? scene.optString("displayPrompt276") : (state.values().optInt(2) == 1 ? scene.optString("reflectionPrompt") : scene.optString("displayPrompt")); }
    public float getProgress() { return progress; }
    public boolean getPending() { return pending; }
    /**
     * Cancels any timed action: raising generation invalidates its token, the scheduler is stopped
     * and an unfinished stroke is dropped. promptKey is cleared only when something was pending,
     * so the next rebuild recreates the views.
     */
    public void reset() {
        if (regulationView != null) regulationView.reset();
        generation++;
        boolean cancelled = pending;
        pending = false;
        scheduler.stop();
        if (paperView != null) paperView.clearStroke();
        if (cancelled) promptKey = "";
        if (boardView != null) boardView.invalidate();
    }


    public void rebuild() {
        if (scene.optBoolean("visualRegulation276")) {
            // A pending action whose starting array the host has since replaced is cancelled
            // before anything is rebuilt.
            if (pending && pendingSnapshot != state.values()) reset();
            // The panel is created once and reused. Later calls only ask it to refresh.
            if (regulationView == null) {
                removeAllViews();
                regulationView = new ReflectionPanel(getContext(), this);
                addView(regulationView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            regulationView.invalidateUi();
            return;
        }
        if (pending && pendingSnapshot != state.values()) reset();
        // The key combines the array's text, interactivity and the pending flag, and an equal key
        // skips the rebuild. Handlers that flip feelingsOpen or changeRequested clear promptKey
        // themselves, because those flags are not part of the key.
        String key = state.values() + ":" + state.isInteractive() + ":" + pending;
        if (key.equals(promptKey)) return;
        promptKey = key;
        removeAllViews();
        boardView = new BoardView();
        boardView.setTag("rg-scene");
        addView(boardView, new LayoutParams(LayoutParams.MATCH_PARENT, dimenPx(R.dimen.zz_rg56_board)));
        addView(createLabel(scene.optString("scenario")));

        JSONArray values = state.values();
        // Feelings are offered only while no strategy is chosen, behind a toggle that shows the
        // four options from the scene's feelings list.
        if (values.optInt(1) < 0) {
            addButton(scene.optString("feelingPrompt"), "rg-feelings-toggle", () -> {
                feelingsOpen = !feelingsOpen;
                promptKey = "";
                rebuild();
            });
            if (feelingsOpen) {
                for (int i = 0; i < 4; i++) {
                    int feeling = i;
                    TextView button = addButton(scene.optJSONArray("feelings").optString(i), "rg-feeling:" + i, () -> chooseFeeling(feeling));
                    button.setSelected(values.optInt(0) == i);
                }
            }
        }
        // After a strategy change that followed a shown response, slot 6 names the earlier
        // strategy.
        if (values.optInt(6) >= 0) addView(createLabel(scene.optString("previousLabel") + scene.optJSONArray("strategies").optString(values.optInt(6))));
        // Shows the chosen strategy with a change button. With no strategy chosen, or after a
        // change request, the four options are listed instead, with the current one selected.
        if (values.optInt(1) >= 0 && !changeRequested) {
            addView(createLabel(scene.optJSONArray("strategies").optString(values.optInt(1))));
            addButton(getContext().getString(R.string.zz_rg56_change), "rg-change", () -> { changeRequested = true; promptKey = ""; rebuild(); });
        } else for (int i = 0; i < 4; i++) {
            int choice = i;
            TextView option = addButton(scene.optJSONArray("strategies").optString(i), "rg-choice:" + i, () -> chooseStrategy(choice));
            option.setSelected(values.optInt(1) == i);
        }

        // Strategy 2 gets a drawing pad instead of an act button. paperView is nulled otherwise,
        // since reset only clears a stroke when paperView is non-null.
        if (values.optInt(1) == 2) {
            paperView = new StrokeView();
            paperView.setTag("rg-paper");
            paperView.setContentDescription(scene.optJSONArray("actionPrompts").optString(2));
            addView(paperView, new LayoutParams(LayoutParams.MATCH_PARENT, dimenPx(R.dimen.zz_rg56_board)));
        } else paperView = null;
        // The act button appears for strategies 0, 1 and 3 until the response has been shown.
        if (values.optInt(1) >= 0 && values.optInt(1) != 2 && values.optInt(2) == 0) addButton(scene.optJSONArray("actionLabels").optString(values.optInt(1)), "rg-act", this::submitAction);
        if (values.optInt(2) == 1) {
            addView(createLabel(scene.optJSONArray("responses").optString(values.optInt(1))));
            addView(createLabel(scene.optString("reflectionPrompt")));
            // Strategy 3 takes its reflection options from the declineReflections list.
            JSONArray reflections = scene.optJSONArray(values.optInt(1) == 3 ? "declineReflections" : "reflections");
            for (int i = 0; i < 4; i++) {
                int option = i;
                TextView button = addButton(reflections.optString(i), "rg-reflect:" + i, () -> chooseReflection(option));
                button.setSelected(values.optInt(3) == i);
            }
            TextView save = addButton(getContext().getString(R.string.zz_rg56_save), "rg-confirm", this::confirmSave);
            // Save is enabled only while interaction is allowed and a reflection is chosen.
            save.setEnabled(!canInteract() || values.optInt(3) < 0 ? false : true);
        }
    }

    /**
     * Pending also blocks input, so no choice can be committed while a timed action runs.
     */
    public boolean canInteract() { return state.isInteractive() && !pending; }
    public JSONArray copyState() { return PlayLabWorkshopView.copyArray(state.values()); }
    /**
     * JSONArray.put(int, Object) declares a checked JSONException, which is rethrown unchecked
     * here.
     */
    public void putValue(JSONArray values, int index, Object value) { try { values.put(index, value); } catch (Exception error) { throw new IllegalStateException(error); } }

    /**
     * Picking a feeling clears the saved flag, so a saved run must be saved again.
     */
    public boolean chooseFeeling(int index) {
        if (!canInteract() || index < 0 || index > 3) return false;
        JSONArray next = copyState();
        putValue(next, 0, index);
        putValue(next, 4, 0);
        return state.tryCommit(next);
    }

    /**
     * If a response was shown, the old strategy moves to slot 6. All later slots are reset so the
     * new array passes isValidState; choosing 3 from [0,1,1,2,0,[],-1] gives [0,3,0,-1,0,[],1].
     * rebuild runs whether or not the commit succeeds, and the action prompt is spoken only on
     * success.
     */
    public boolean chooseStrategy(int index) {
        if (!canInteract() || index < 0 || index > 3) return false;
        JSONArray next = copyState();
        if (next.optInt(2) == 1) putValue(next, 6, next.optInt(1));
        putValue(next, 1, index);
        putValue(next, 2, 0);
        putValue(next, 3, -1);
        putValue(next, 4, 0);
        putValue(next, 5, new JSONArray());
        changeRequested = false;
        promptKey = "";
        boolean committed = state.tryCommit(next);
        rebuild();
        if (committed) state.speak(scene.optJSONArray("actionPrompts").optString(index));
        return committed;
    }

    /**
     * Starts the 800 ms action for every chosen strategy except 2. Setting pending disables input
     * through canInteract, and the captured token and snapshot let the completion detect anything
     * that happened meanwhile.
     */
    public boolean submitAction() {
        int action = state.values().optInt(1);
        if (!canInteract() || action < 0 || action == 2 || state.values().optInt(2) == 1) return false;
        pending = true;
        progress = 0;
        JSONArray snapshot = pendingSnapshot = state.values();
        int token = ++generation;
        rebuild();
        scheduler.schedule(800, new SubmitProgressConsumer(this, token, snapshot), () -> {
            // A reset or a newer action has changed generation, so this completion is stale.
            if (token != generation) return;
            // Raising generation makes any late progress tick carrying this token a no-op.
            generation++;
            pending = false;
            // If the host moved to another array or stopped being interactive, the views are only
            // refreshed and nothing is committed.
            if (!state.isInteractive() || state.values() != snapshot) { rebuild(); return; }
            JSONArray next = copyState();
            putValue(next, 2, 1);
            // The response is spoken only if the host accepts the committed array.
            if (state.tryCommit(next)) {
                state.speakFlush(scene.optJSONArray("responses").optString(action), false);
                state.speak(scene.optJSONArray("responses").optString(action));
            }
            rebuild();
        });
        return true;
    }

    public boolean confirmSave() {
        // Saving needs a shown response and a chosen reflection, the same rule isValidState
        // applies to slot 4.
        if (!canInteract() || state.values().optInt(2) != 1 || state.values().optInt(3) < 0) return false;
        JSONArray next = copyState();
        putValue(next, 4, 1);
        return state.tryCommit(next);
    }

    /**
     * A new reflection clears the saved flag. Reflections are allowed only after the response is
     * shown.
     */
    public boolean chooseReflection(int index) {
        if (!canInteract() || state.values().optInt(2) != 1 || index < 0 || index > 3) return false;
        JSONArray next = copyState();
        putValue(next, 3, index);
        putValue(next, 4, 0);
        return state.tryCommit(next);
    }

    /**
     * Refuses empty strokes even though isValidPoints accepts them. On success it stores a copy of
     * the points, marks the response shown and resets the reflection and saved flag, matching the
     * strategy 2 rules in isValidState.
     */
    public boolean submitPath(JSONArray points) {
        if (!canInteract() || state.values().optInt(1) != 2 || !isValidPoints(points) || points.length() == 0) return false;
        JSONArray next = copyState();
        putValue(next, 5, PlayLabWorkshopView.copyArray(points));
        putValue(next, 2, 1);
        putValue(next, 3, -1);
        putValue(next, 4, 0);
        return state.tryCommit(next);
    }

    public void sendRepair() { state.speakFlush(scene.optString("repair"), false); state.speak(scene.optString("repair")); }

    /**
     * Detaching cancels any pending timer and stroke before the view leaves the window.
     */
    @Override public void onDetachedFromWindow() { reset(); super.onDetachedFromWindow(); }
    public TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(colorOf(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_rg56_text));
        int pad = dimenPx(R.dimen.zz_game_gap);
        label.setPadding(pad, pad, pad, pad);
        return label;
    }
    /**
     * The enabled state is fixed from canInteract at build time, so a change in interactivity
     * shows only after the next rebuild.
     */
    public TextView addButton(String text, String tag, Runnable action) {
        TextView button = createLabel(text);
        button.setTag(tag);
        button.setFocusable(true);
        button.setMinHeight(dimenPx(R.dimen.zz_rg56_touch));
        button.setEnabled(canInteract());
        button.setBackground(new ButtonBackground(button, false));
        button.setOnClickListener(view -> action.run());
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = dimenPx(R.dimen.zz_game_gap) / 2;
        layout.setMargins(margin, margin, margin, margin);
        addView(button, layout);
        return button;
    }
    public int colorOf(int id) { return getContext().getColor(id); }
    public int dimenPx(int id) { return getResources().getDimensionPixelSize(id); }

    public final class BoardView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public BoardView() { super(ValueUpdater.this.getContext()); }

        @Override public void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            paint.setColor(colorOf(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, w, h, 20, 20, paint);
            AnimalDrawable animal = new AnimalDrawable(getContext(), "小兔");
            animal.setBounds((int) (w * 0.13f), (int) (h * 0.10f), (int) (w * 0.44f), (int) (h * 0.90f));
            animal.draw(canvas);
            JSONArray values = state.values();
            // Intensity is 1 once the response is shown, the live progress during a pending
            // action, and 0 otherwise.
            float intensity = values.optInt(2) == 1 ? 1 : pending ? progress : 0;
            if (values.optInt(1) == 1 && intensity > 0) {
                // For strategy 1 the mood figure slides left as intensity grows, its center moving
                // from 0.91w at 0 to 0.73w at 1.
                float center = w * (0.91f - 0.18f * intensity);
                MoodDrawable cell = new MoodDrawable(getContext(), false);
                cell.setBounds((int) (center - w * 0.16f), (int) (h * 0.13f), (int) (center + w * 0.16f), (int) (h * 0.90f));
                cell.draw(canvas);
            } else {
                paint.setColor(colorOf(R.color.zz_fg_green));
                // Otherwise a circle drops from 0.34h to 0.70h, and a ground line is added at full
                // intensity.
                canvas.drawCircle(w * 0.70f, h * (0.34f + 0.36f * intensity), Math.min(w, h) * 0.09f, paint);
                if (intensity >= 1) {
                    paint.setStrokeWidth(5);
                    canvas.drawLine(w * 0.56f, h * 0.86f, w * 0.86f, h * 0.86f, paint);
                }
            }
        }
    }

    public final class StrokeView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Stroke being drawn, in 1000-grid units. It is null whenever no touch is tracked, which
         * also makes addPoint a no-op.
         */
        public JSONArray stroke;
        public int pointer = MotionEvent.INVALID_POINTER_ID;

        public StrokeView() {
            super(ValueUpdater.this.getContext());
            ViewCoachHint.setGesture(this, "self");
            setFocusable(true);
        }

        public void clearStroke() {
            stroke = null;
            pointer = MotionEvent.INVALID_POINTER_ID;
            // Releases the block on parent touch interception taken at ACTION_DOWN.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            invalidate();
        }

        @Override public void onDraw(Canvas canvas) {
            paint.setColor(colorOf(R.color.zz_game_paper));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 18, 18, paint);
            // The committed path from slot 5 is drawn under the live stroke.
            drawStroke(canvas, state.values().optJSONArray(5));
            drawStroke(canvas, stroke);
        }

        public void drawStroke(Canvas canvas, JSONArray points) {
            if (points == null || points.length() == 0) return;
            paint.setColor(colorOf(R.color.zz_fg_green));
            paint.setStrokeWidth(6);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            for (int i = 0; i < points.length(); i++) {
                JSONArray point = points.optJSONArray(i);
                // Grid units scale back to view pixels, so 500 on a 600 px wide view lands at x =
                // 300.
                float x = point.optInt(0) * getWidth() / 1000f, y = point.optInt(1) * getHeight() / 1000f;
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            // A single point is drawn as a dot, since a lone moveTo gives the path nothing to
            // stroke.
            if (points.length() == 1) { paint.setStyle(Paint.Style.FILL); canvas.drawCircle(points.optJSONArray(0).optInt(0) * getWidth() / 1000f, points.optJSONArray(0).optInt(1) * getHeight() / 1000f, 4, paint); }
            else { paint.setStyle(Paint.Style.STROKE); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL); }
        }

        // Maps a touch point onto the 1000x1000 grid, skipping near-duplicates and halving the stroke when it gets long.
        public void addPoint(float x, float y) {
            if (stroke == null) return;
            // Clamped so every point passes isValidPoints. Math.max(1, ...) avoids dividing by a
            // zero size before layout, and x = 150 on a 300 px view maps to 500.
            int px = Math.round(Math.max(20, Math.min(980, x / Math.max(1, getWidth()) * 1000)));
            int py = Math.round(Math.max(20, Math.min(980, y / Math.max(1, getHeight()) * 1000)));
            JSONArray last = stroke.optJSONArray(stroke.length() - 1);
            // Points less than 3 grid units from the previous one are skipped.
            if (last != null && Math.hypot(px - last.optInt(0), py - last.optInt(1)) < 3) return;
            // At 160 points only indices 0, 2, 4 and so on are kept, leaving 80 before the new
            // point is added, so a stroke never exceeds 160.
            if (stroke.length() >= 160) {
                JSONArray reduced = new JSONArray();
                for (int i = 0; i < stroke.length(); i += 2) reduced.put(stroke.opt(i));
                stroke = reduced;
            }
            stroke.put(new JSONArray().put(px).put(py));
        }

        @Override public boolean performClick() { super.performClick(); return true; }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Outside strategy 2, or while input is blocked, any stroke is dropped and the touch
            // is declined.
            if (!canInteract() || state.values().optInt(1) != 2) { clearStroke(); return false; }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Only the first pointer is tracked. A second finger or a cancel discards the
                // stroke.
                pointer = event.getPointerId(0);
                stroke = new JSONArray();
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                addPoint(event.getX(), event.getY());
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) { clearStroke(); return true; }
            if (stroke == null) return false;
            int index = event.findPointerIndex(pointer);
            // The tracked pointer is no longer in the event, so the stroke is dropped.
            if (index < 0) { clearStroke(); return true; }
            if (action == MotionEvent.ACTION_MOVE) { addPoint(event.getX(index), event.getY(index)); invalidate(); return true; }
            if (action == MotionEvent.ACTION_UP) {
                addPoint(event.getX(index), event.getY(index));
                // The stroke is taken before clearStroke nulls it. submitPath then refuses it if
                // the state changed during the drag.
                JSONArray complete = stroke;
                clearStroke();
                submitPath(complete);
                performClick();
            }
            return true;
        }
    }
}
