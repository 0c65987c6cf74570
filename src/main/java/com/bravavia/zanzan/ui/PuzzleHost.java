/*
 * Drives a clue-deduction puzzle whose whole state is a seven-slot JSONArray owned by the session.
 * Each action copies that array, edits some slots and asks the session to commit it, and refresh
 * rebuilds the widgets from whatever the session then holds. Play moves through stages: inspect
 * every object, pick a target, toggle features, send a clue that after a 900 ms scheduled delay
 * fills the response slots, then confirm. A pending flag plus a sequence token let cancelPending,
 * detaching or any replacement of the session values make the delayed callbacks do nothing. When
 * the config flag visualClue245 is set, drawing is handed to a ClueBoardView with a progress
 * overlay and an external action label instead of the button list.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PuzzleHost extends LinearLayout {
    public final JSONObject config;
    public final EarlySortView.EarlySortHost session;
    /**
     * Public and non-final, so another scheduler can be assigned; sendClue calls schedule(delay,
     * progress callback, completion callback) on it and cancelPending calls stop.
     */
    public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
    /**
     * Key of the state last built by refresh; resetting it to "" forces the next refresh to
     * rebuild.
     */
    public String lastState = "";
    /**
     * True from sendClue until its completion or a cancel; while set, isInteractive is false, so
     * every action is refused.
     */
    public boolean pending;
    public boolean detached;
    /**
     * Token for scheduled callbacks: each callback captures the value current at send time and
     * returns early once it has changed.
     */
    public int sequence;
    /**
     * Latest value passed to the progress callback; ProgressFillView reads it when drawing.
     */
    public float progress;
    /**
     * The exact array object the session held when the clue was sent; refresh compares it by
     * reference, not by content.
     */
    public JSONArray pendingValues;
    public View gauge;
    /**
     * Created lazily only in visual mode; once it exists, refresh never builds the list layout.
     */
    public ClueBoardView visualClue;

    public PuzzleHost(Context context, JSONObject config, EarlySortView.EarlySortHost session) {
        super(context);
        this.config = config;
        this.session = session;
        setOrientation(VERTICAL);
        // Builds the first layout right away, so the session must already hold values when this
        // runs.
        refresh();
    }

    /**
     * Correct means the response is shown, a target is chosen, the matching mask is exactly the
     * target's bit, and at least minimumClues (default 1) features are chosen. Example: target 2
     * needs slot 4 == 4 (0b100); features mask 0b0101 counts as 2 clues.
     */
    public static boolean isAccusationCorrect(JSONObject config, JSONArray next) {
        return next.optInt(3) == 1 && next.optInt(1) >= 0 && next.optInt(4) == 1 << next.optInt(1)
                && Integer.bitCount(next.optInt(2)) >= config.optInt("minimumClues", 1);
    }

    // State slots: 0 inspected objects mask, 1 target object, 2 chosen features mask,
    // 3 response shown, 4 matching objects mask, 5 confirmed, 6 last inspected object.
    public static boolean isValidState(JSONObject config, JSONArray next) {
        // Config must contain both the objects and the features arrays; a missing one makes
        // optJSONArray return null.
        int objects = config.optJSONArray("objects").length();
        int features = config.optJSONArray("features").length();
        // Allowed sizes are 2 to 4 objects and 2 to 10 features; the state must have exactly seven
        // slots.
        if (objects < 2 || objects > 4 || features < 2 || features > 10
                || next == null || next.length() != 7) {
            return false;
        }
        // The -1 minima for slots 1 and 6 mean that no target has been chosen or no object
        // inspected yet.
        int[] minima = {0, -1, 0, 0, 0, 0, -1};
        // Example with 3 objects and 4 features: maxima are {7, 2, 15, 1, 7, 1, 2}.
        int[] maxima = {allObjectsMask(config), objects - 1,
                (1 << features) - 1, 1, allObjectsMask(config), 1, objects - 1};
        for (int index = 0; index < 7; index++) {
            Object raw = next.opt(index);
            // Rejects non-numbers and fractions: a string "1" is not a Number, and 1.5 fails
            // because its double value differs from optInt's 1.
            if (!(raw instanceof Number)
                    || ((Number) raw).doubleValue() != next.optInt(index)
                    || next.optInt(index) < minima[index]
                    || next.optInt(index) > maxima[index]) return false;
        }
        // The last inspected object must also be set in the inspected mask.
        if (next.optInt(6) >= 0
                && (next.optInt(0) & (1 << next.optInt(6))) == 0) return false;
        // Before a response is shown, the match and confirmed slots must both be 0.
        if (next.optInt(3) == 0 && (next.optInt(4) != 0
                || next.optInt(5) != 0)) return false;
        // A shown response needs every object inspected, a target, at least one feature, and a
        // match slot equal to a fresh matchingMask of the chosen features.
        if (next.optInt(3) == 1 && (next.optInt(0)
                != allObjectsMask(config) || next.optInt(1) < 0
                || next.optInt(2) == 0
                || next.optInt(4) != matchingMask(config, next.optInt(2)))) {
            return false;
        }
        // The confirmed flag may only be set when the accusation is correct.
        return next.optInt(5) == 0 || isAccusationCorrect(config, next);
    }

    public boolean sendClue() {
        // Sending needs every object inspected, a target and at least one feature; the repair
        // prompt is spoken only when the host is otherwise interactive.
        if (!isInteractive() || session.values().optInt(0) != allObjectsMask(config)
                || session.values().optInt(1) < 0 || session.values().optInt(2) == 0) {
            if (isInteractive()) repairState();
            return false;
        }
        // Pre-incrementing gives this send a new token, so callbacks from any earlier send become
        // no-ops.
        int id = ++sequence;
        // The callbacks compare by reference, so they act only while session.values() still
        // returns this same object.
        JSONArray sent = session.values();
        pending = true;
        progress = 0f;
        pendingValues = sent;
        // Rebuilds with pending set, which disables the buttons and adds the progress gauge.
        refresh();
        scheduler.schedule(900, progressValue -> {
            if (id != sequence
                    || !session.isInteractive() || session.values() != sent) return;
            progress = progressValue;
            // The gauge exists here because refresh creates it whenever pending is set, or once in
            // visual mode.
            gauge.invalidate();
        }, () -> {
            if (id != sequence) return;
            // Bumping the token after finishing makes any repeated completion call return early.
            sequence++;
            pending = false;
            if (session.isInteractive() && session.values() == sent) {
                // Response slots: 3 marks it shown, 4 holds the objects matching the chosen
                // features, 5 clears any confirmation.
                JSONArray next = copyState();
                setField(next, 3, 1);
                setField(next, 4, matchingMask(config, next.optInt(2)));
                setField(next, 5, 0);
                // An identical state counts as success without calling tryCommit, so the response
                // is still spoken and scrolled to.
                if (next.toString().equals(session.values().toString())
                        || session.tryCommit(next)) {
                    session.speakFlush(getResponseText(), false);
                    session.speak(getResponseText());
                    scrollToTag("cl-response");
                }
            }
            // Runs even when the send was abandoned, so the gauge is dropped and the buttons are
            // enabled again.
            refresh();
        });
        return true;
    }

    public String getResponseText() {
        // Picks the text by the number of matching objects: 0 gives none, 1 gives one, 2 or more
        // gives many.
        int matches = Integer.bitCount(session.values().optInt(4));
        return getContext().getString(matches == 0 ? R.string.zz_cl61_none
                : matches > 1 ? R.string.zz_cl61_many : R.string.zz_cl61_one);
    }

    public void cancelPending() {
        sequence++;
        // lastState is cleared only when a send was actually pending, so the next refresh rebuilds
        // without the gauge.
        boolean refreshState = pending;
        pending = false;
        scheduler.stop();
        if (refreshState) lastState = "";
        if (gauge != null) gauge.invalidate();
    }

    public boolean submitAccusation() {
        // Only valid while a response is shown; clearing slots 3 to 5 sends the player back to
        // editing features.
        if (!isInteractive() || session.values().optInt(3) != 1) return false;
        JSONArray next = copyState();
        clearActionFields(next);
        return session.tryCommit(next);
    }

    public void scrollToTag(String tag) {
        // Scrolling waits for the next global layout through TagScrollListener; requestLayout
        // makes sure such a pass happens.
        if (!isAttachedToWindow()) return;
        ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new TagScrollListener(this, observer, tag));
        requestLayout();
    }

    public boolean selectObject(int index) {
        if (!isInteractive() || index < 0 || index >= config.optJSONArray("objects").length()) {
            return false;
        }
        JSONArray next = copyState();
        // Adds the object's bit to the inspected mask; for example mask 0b01 with index 1 becomes
        // 0b11.
        setField(next, 0, next.optInt(0) | (1 << index));
        setField(next, 6, index);
        // Re-inspecting an object already recorded as last gives an identical state, which counts
        // as success, and its description is spoken again.
        boolean success = next.toString().equals(session.values().toString())
                || session.tryCommit(next);
        if (success) {
            session.speak(config.optJSONArray("objects").optJSONObject(index)
                    .optString("description"));
        }
        return success;
    }

    public boolean selectTarget(int object) {
        // Targets can be picked only after every object has been inspected.
        if (!isInteractive() || session.values().optInt(0) != allObjectsMask(config)
                || object < 0 || object >= config.optJSONArray("objects").length()) return false;
        JSONArray next = copyState();
        // Choosing the current target again is refused rather than resetting its features.
        if (next.optInt(1) == object) return false;
        setField(next, 1, object);
        // A new target resets the features to starterClues (default 0) and drops any shown
        // response.
        setField(next, 2, config.optInt("starterClues", 0));
        clearActionFields(next);
        return session.tryCommit(next);
    }

    public boolean toggleFeature(int index) {
        if (!isInteractive() || session.values().optInt(1) < 0
                || index < 0 || index >= config.optJSONArray("features").length()) {
            return false;
        }
        JSONArray next = copyState();
        // XOR flips one feature bit, and clearing the response forces a new send before
        // confirming.
        setField(next, 2, next.optInt(2) ^ (1 << index));
        clearActionFields(next);
        boolean success = session.tryCommit(next);
        if (success) {
            session.speak(config.optJSONArray("features").optJSONObject(index).optString("text"));
        }
        return success;
    }

    public boolean confirmAccusation() {
        if (!isInteractive()) return false;
        // A wrong or missing accusation speaks the repair prompt instead of committing.
        if (!isAccusationCorrect(config, session.values())) {
            repairState();
            return false;
        }
        JSONArray next = copyState();
        setField(next, 5, 1);
        return session.tryCommit(next);
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        refresh();
    }

    @Override public void onDetachedFromWindow() {
        // Marking detached before cancelling keeps isInteractive false during and after teardown.
        detached = true;
        cancelPending();
        super.onDetachedFromWindow();
    }

    public boolean isInteractive() {
        return !detached && session.isInteractive() && !pending;
    }

    public void refresh() {
        // If the session values were replaced while a send was pending, that send is abandoned
        // first.
        if (pending && session.values() != pendingValues) cancelPending();
        // The key covers values, interactivity and pending, so button enabled states are rebuilt
        // whenever any of them changes.
        String stateKey = session.values() + ":" + session.isInteractive() + ":" + pending;
        // Visual mode returns before the key check, so the board and label update on every call.
        if (config.optBoolean("visualClue245")) {
            if (visualClue == null) {
                removeAllViews();
                visualClue = new ClueBoardView(getContext(), this);
                addView(visualClue, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                gauge = new ProgressFillView();
                visualClue.attachOverlay(gauge);
            }
            visualClue.updateState(pending);
            // Looks up the shared check button from the root view; updateActionLabel ignores a
            // null result.
            updateActionLabel(getRootView().findViewById(R.id.workshop_check));
            return;
        }
        // Skips rebuilding when nothing in the key changed.
        if (stateKey.equals(lastState)) return;
        lastState = stateKey;
        removeAllViews();
        JSONArray next = session.values();
        // The shelf always shows all objects; later sections appear only as earlier stages are
        // completed.
        addObjectIcons(allObjectsMask(config), "cl-shelf");
        JSONArray objects = config.optJSONArray("objects");
        for (int index = 0; index < objects.length(); index++) {
            int position = index;
            addActionButton(getContext().getString(R.string.zz_cl61_inspect, index + 1),
                    "cl-inspect:" + index, () -> selectObject(position))
                    .setSelected(next.optInt(6) == index);
        }
        if (next.optInt(6) >= 0) {
            addView(makeLabel(objects.optJSONObject(next.optInt(6)).optString("description")));
        }
        // Target choices stay hidden until every object has been inspected.
        if (next.optInt(0) != allObjectsMask(config)) return;
        addView(makeLabel(getContext().getString(R.string.zz_cl61_secret)));
        for (int index = 0; index < objects.length(); index++) {
            int position = index;
            addActionButton(objects.optJSONObject(index).optString("name"),
                    "cl-target:" + index, () -> selectTarget(position))
                    .setSelected(next.optInt(1) == index);
        }
        // Features and send stay hidden until a target is chosen.
        if (next.optInt(1) < 0) return;
        addView(makeLabel(getContext().getString(R.string.zz_cl61_clues)));
        JSONArray features = config.optJSONArray("features");
        for (int index = 0; index < features.length(); index++) {
            int position = index;
            addActionButton(features.optJSONObject(index).optString("text"),
                    "cl-feature:" + index, () -> toggleFeature(position))
                    .setSelected((next.optInt(2) & (1 << index)) != 0);
        }
        addActionButton(getContext().getString(R.string.zz_cl61_send), "cl-send",
                this::sendClue);
        if (pending) {
            gauge = new ProgressFillView();
            addView(gauge, new LayoutParams(MATCH_PARENT, dimenPixels(R.dimen.zz_cl61_touch)));
        }
        // Response, found objects and confirm appear only once a response is shown.
        if (next.optInt(3) != 1) return;
        TextView response = makeLabel(getResponseText());
        response.setTag("cl-response");
        addView(response);
        if (next.optInt(4) != 0) addObjectIcons(next.optInt(4), "cl-found");
        addActionButton(getContext().getString(R.string.zz_cl61_confirm), "cl-confirm",
                this::confirmAccusation);
    }

    public void updateActionLabel(TextView button) {
        if (button == null || !config.optBoolean("visualClue245")) return;
        // A winning state leaves the button untouched.
        if (isWinningState(config, session.values())) return;
        JSONArray state = session.values();
        int label = 0;
        // Label index: 0 while inspecting, 1 with no target, 2 with a target but no correct
        // response, 3 when the response proves the accusation.
        if (state.optInt(0) == allObjectsMask(config)) {
            label = state.optInt(1) < 0 ? 1
                    : state.optInt(3) == 1 && isAccusationCorrect(config, state) ? 3 : 2;
        }
        // A shown but incorrect response replaces the label with the visualEdit245 text.
        String text = state.optInt(3) == 1 && !isAccusationCorrect(config, state)
                ? config.optString("visualEdit245")
                : config.optJSONArray("visualActions245").optString(label);
        button.setText(text);
        button.setContentDescription(text);
        button.setEnabled(isInteractive());
        ActionButtonStyler.applyPrimaryStyle(button);
    }

    public String getDisplayPrompt() {
        return config.optString("displayPrompt");
    }

    public static float getProgress(PuzzleHost host) { return host.progress; }

    public final class ProgressFillView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ProgressFillView() { super(PuzzleHost.this.getContext()); }

        @Override public void onDraw(Canvas canvas) {
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 12f, 12f, paint);
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            // The marker slides from 8% to 84% of the width and is 12% wide; progress 0.5 puts its
            // left edge at 0.46 of the width.
            float x = getWidth() * (0.08f + progress * 0.76f);
            canvas.drawRoundRect(x, getHeight() * 0.2f, x + getWidth() * 0.12f,
                    getHeight() * 0.8f, 8f, 8f, paint);
        }
    }

    public static int allObjectsMask(JSONObject config) {
        // Bit i stands for object i; 3 objects give 0b111 = 7.
        return (1 << config.optJSONArray("objects").length()) - 1;
    }

    /**
     * Starts from all objects and ANDs in each chosen feature's matches mask; no features leaves
     * all objects. Example with 3 objects: feature 0 matches 0b011, feature 2 matches 0b110, and
     * features 0b101 give 7 & 3 & 6 = 2, which is object 1.
     */
    public static int matchingMask(JSONObject config, int features) {
        int matches = allObjectsMask(config);
        JSONArray featureSet = config.optJSONArray("features");
        for (int index = 0; index < featureSet.length(); index++) {
            if ((features & (1 << index)) != 0) {
                matches &= featureSet.optJSONObject(index).optInt("matches");
            }
        }
        return matches;
    }

    public void setField(JSONArray next, int field, int value) {
        EarlySortView.putValue(next, field, value);
    }

    /**
     * One tap advances one stage: inspect the lowest uninspected object, prompt for a target,
     * confirm a correct response or clear a wrong one, otherwise send.
     */
    public void handleTap() {
        if (!isInteractive()) return;
        JSONArray next = session.values();
        if (next.optInt(0) != allObjectsMask(config)) {
            for (int index = 0; index < config.optJSONArray("objects").length(); index++) {
                if ((next.optInt(0) & (1 << index)) == 0) {
                    selectObject(index);
                    return;
                }
            }
        } else if (next.optInt(1) < 0) {
            repairState();
        } else if (next.optInt(3) == 1) {
            if (isAccusationCorrect(config, next)) confirmAccusation(); else submitAccusation();
        } else {
            sendClue();
        }
    }

    public static boolean isWinningState(JSONObject config, JSONArray state) {
        return isValidState(config, state) && isAccusationCorrect(config, state)
                && state.optInt(5) == 1;
    }

    public void repairState() {
        // Flushes queued speech with the repair text, then speaks it again through speak.
        session.speakFlush(config.optString("repair"), false);
        session.speak(config.optString("repair"));
    }

    public JSONArray copyState() {
        // Actions edit this copy, so the session's array is untouched until tryCommit accepts the
        // result.
        return PlayLabWorkshopView.copyArray(session.values());
    }

    public void clearActionFields(JSONArray next) {
        setField(next, 3, 0); setField(next, 4, 0); setField(next, 5, 0);
    }

    public TextView addActionButton(String text, String tag, Runnable action) {
        TextView button = makeLabel(text);
        button.setTag(tag);
        button.setMinHeight(dimenPixels(R.dimen.zz_cl61_touch));
        button.setFocusable(true);
        // Enabled reflects interactivity at build time; the refresh key includes it, so a change
        // causes a rebuild.
        button.setEnabled(isInteractive());
        button.setBackground(new ButtonBackground(button, false));
        button.setOnClickListener(ignored -> action.run());
        LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Half a gap on each side gives a full gap between neighbouring buttons.
        int margin = dimenPixels(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        addView(button, params);
        return button;
    }

    public TextView makeLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text); label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_cl61_text));
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        int pad = dimenPixels(R.dimen.zz_game_gap);
        label.setPadding(pad, pad, pad, pad);
        return label;
    }

    public int dimenPixels(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public void addObjectIcons(int mask, String tag) {
        LinearLayout row = new LinearLayout(getContext());
        row.setTag(tag);
        int count = config.optJSONArray("objects").length();
        for (int index = 0; index < count; index++) {
            if ((mask & (1 << index)) != 0) {
                ObjectIconView icon = new ObjectIconView(config.optJSONArray("objects")
                        .optJSONObject(index));
                icon.setContentDescription(config.optJSONArray("objects")
                        .optJSONObject(index).optString("description"));
                // Zero width with weight 1 shares the row equally among the icons shown.
                row.addView(icon, new LayoutParams(0, dimenPixels(R.dimen.zz_cl61_picture), 1));
            }
        }
        addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    public final class ObjectIconView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final JSONObject object;

        public ObjectIconView(JSONObject object) {
            super(PuzzleHost.this.getContext());
            this.object = object;
        }

        @Override public void onDraw(Canvas canvas) {
            // Shapes are drawn in a 100 by 100 space scaled into a centred square; a 200 by 100
            // view translates by (50, 0) at scale 1.
            float pixels = Math.min(getWidth(), getHeight());
            int save = canvas.save();
            canvas.translate((getWidth() - pixels) / 2f, (getHeight() - pixels) / 2f);
            canvas.scale(pixels / 100f, pixels / 100f);
            set(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(2, 2, 98, 98, 12, 12, paint);
            String shape = object.optString("shape");
            // The color field must be a string Color.parseColor accepts, or it throws.
            int color = Color.parseColor(object.optString("color"));
            set(0x22000000); canvas.drawOval(13, 80, 87, 89, paint);
            set(color);
            // Leaf drawing goes to InquiryRenderer; an unknown shape shows only the card and
            // shadow.
            if (shape.equals("leaf")) InquiryRenderer.drawShape(canvas, paint, object, 0);
            else if (shape.equals("ball")) {
                canvas.drawCircle(50, 47, 32, paint); set(0xfffff4d6); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3); canvas.drawArc(28, 15, 65, 79, -90, 180, false, paint);
                canvas.drawLine(19, 44, 81, 44, paint);
            } else if (shape.equals("cup")) {
                // The handle is stroked before the body so the body covers its inner half.
                if (object.optBoolean("handle")) {
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(7);
                    canvas.drawOval(61, 33, 85, 65, paint); paint.setStyle(Paint.Style.FILL);
                }
                canvas.drawRoundRect(20, 24, 67, 80, 8, 8, paint); set(0xfff3e6c9);
                canvas.drawOval(22, 23, 65, 34, paint); set(0xff57717c);
                canvas.drawOval(27, 26, 61, 32, paint);
            } else if (shape.equals("book")) {
                canvas.drawRoundRect(16, 17, 85, 83, 5, 5, paint); set(0xfffff9df); canvas.drawRect(22, 23, 79, 76, paint);
                set(0xffb4a382); paint.setStrokeWidth(2); for (int line = 0; line < 4; line++) canvas.drawLine(28, 33 + line * 10, 70, 33 + line * 10, paint);
                set(color); canvas.drawRect(16, 17, 24, 83, paint);
            } else if (shape.equals("towel")) {
                canvas.drawRoundRect(17, 21, 84, 79, 6, 6, paint); set(0xfff9f0cd);
                for (int line = 0; line < 4; line++) canvas.drawRect(22, 30 + line * 10, 79, 33 + line * 10, paint);
                paint.setStrokeWidth(2); for (int line = 0; line < 9; line++) { canvas.drawLine(23 + line * 6, 76, 23 + line * 6, 84, paint); canvas.drawLine(23 + line * 6, 17, 23 + line * 6, 24, paint); }
            } else if (shape.equals("car")) {
                canvas.drawRoundRect(12, 41, 88, 72, 7, 7, paint);
                canvas.drawRoundRect(30, 22, 69, 51, 8, 8, paint);
                set(0xffc0efff);
                canvas.drawRoundRect(36, 28, 63, 44, 3, 3, paint);
                set(0xff35443d);
                canvas.drawCircle(28, 73, 10, paint); canvas.drawCircle(73, 73, 10, paint);
            }
            // Undoes the translate and scale so later drawing on this canvas is unaffected.
            canvas.restoreToCount(save);
        }

        /**
         * Also resets the style to FILL, since the ball and cup branches switch the paint to
         * STROKE.
         */
        public void set(int color) { paint.setColor(color); paint.setStyle(Paint.Style.FILL); }
    }
}
