/*
 * Runs a hand-washing step game whose whole progress lives in a 14-element integer array owned by
 * the host store. Each action copies that array, edits a few slots and passes the copy to
 * commitState, which asks the store to accept it and then rebuilds the UI from the store's current
 * array. Timed steps record the array object and a sequence number, ticks update progress and
 * drawings, and the completion callback commits only if neither has changed. Rendering either
 * delegates to one of two panel views or builds a label-and-button layout drawn with the icon and
 * hand helpers below.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableModule extends LinearLayout {
    public final EarlySortView.EarlySortHost washStore;
    public final JSONObject config;
    /**
     * Shared with drawHand, which leaves it in stroke style with the marker colour, so drawHand
     * resets the style to fill at its start.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * startTimedAction schedules timed steps on this and cancelAction stops it.
     */
    public GameExperienceView.Scheduler timer = new HideSeekWorkshopView.HandlerTicker();
    public boolean interactive;
    /**
     * Tool of the timed step (2 means scrubbing), or -1 before any step; cancelAction does not
     * reset it, so readers also check running.
     */
    public int actionType = -1;
    /**
     * Scrub area 0 to 3 for a scrub step; -1 for the other tools.
     */
    public int actionIndex = -1;
    /**
     * Latest value passed to onTimerTick; drawing treats it as the step's done fraction, e.g. the
     * scrub bar reaches .84 of the width at 1.
     */
    public float progress;
    public boolean running;
    /**
     * Generation counter bumped on each start, completion and cancel, so ticks and completions
     * carrying an older number are ignored.
     */
    public int sequence;
    public TextView timerText;
    public WashHandsView handsView;
    /**
     * Key of the last built layout; refreshView skips rebuilding while it matches, and
     * cancelAction clears it to force a rebuild.
     */
    public String stateKey = "";

    public TableModule(Context c, JSONObject config, EarlySortView.EarlySortHost store) {
        super(c);
        this.config = config;
        this.washStore = store;
        setOrientation(VERTICAL);
        refreshView();
    }

    public JSONArray getWashState() {
        return washStore.values();
    }

    /**
     * Input needs the store to allow it and no timed step running; most action methods start with
     * this check.
     */
    public boolean canInteract() {
        return washStore.isInteractive() && !running;
    }

    // Index of the first unfinished step; 5 once every step is done.
    public static int currentStage(JSONArray v) {
        // Slots 1, 2, 4 and 5 flag tools 0, 1, 3 and 4, and slot 3 is a four-bit scrub mask, so
        // the stage equals the next tool; e.g. slots 1 and 2 set with mask 0x07 give stage 2.
        if (v.optInt(1) == 0) return 0;
        if (v.optInt(2) == 0) return 1;
        if (v.optInt(3) != 0x0F) return 2;
        if (v.optInt(4) == 0) return 3;
        if (v.optInt(5) == 0) return 4;
        return 5;
    }

    // Checks ranges, the tool order permutation and the order in which the steps were completed.
    public static boolean isValidState(JSONObject config, JSONArray v) {
        // Slot layout: 0 started, 1 to 5 steps, 6 confirmed, 7 selected plan slot or -1, 8 to 12
        // tool order, 13 plan accepted.
        if (v == null || v.length() != 14) return false;
        for (int i = 0; i < 14; i++) {
            final Object raw = v.opt(i);
            // optInt truncates, so 1.5 reads as 1 and fails this comparison; strings and null fail
            // the instanceof test.
            if (!(raw instanceof Number) || ((Number) raw).doubleValue() != v.optInt(i)) return false;
        }
        final int[] one = {0, 1, 2, 4, 5, 6, 13};
        for (int i = 0; i < one.length; i++) if (v.optInt(one[i]) < 0 || v.optInt(one[i]) > 1) return false;
        if (v.optInt(3) < 0 || v.optInt(3) > 0x0F || v.optInt(7) < -1 || v.optInt(7) > 4) return false;
        // Bitmask of tools seen: a repeated tool finds its bit set, so slots 8 to 12 must hold
        // each of 0 to 4 exactly once.
        int tools = 0;
        for (int i = 8; i < 13; i++) {
            final int tool = v.optInt(i);
            if (tool < 0 || tool > 4 || (tools & 1 << tool) != 0) return false;
            tools |= 1 << tool;
        }
        // An accepted plan must use the default order; without washRepair the plan must already be
        // accepted in that order, since assignTool refuses reordering then; step 1 needs both the
        // start flag and the accepted plan.
        if ((v.optInt(13) == 1 && !isToolOrderDefault(v)) || !(config.optBoolean("washRepair") || v.optInt(13) == 1 && isToolOrderDefault(v)) || v.optInt(1) > v.optInt(0) || v.optInt(1) > v.optInt(13)) return false;
        // Each step needs the one before: step 2 needs step 1, any scrub bit needs step 2, and
        // step 4 needs all four bits.
        if (v.optInt(2) > v.optInt(1) || (v.optInt(3) != 0 && v.optInt(2) == 0) || (v.optInt(4) == 1 && v.optInt(3) != 0x0F)) return false;
        // Step 5 needs step 4, and the confirm flag in slot 6 needs step 5.
        if (v.optInt(5) > v.optInt(4) || v.optInt(6) > v.optInt(5)) return false;
        return true;
    }

    public static boolean isCompleted(JSONObject c, JSONArray v) {
        // Completed means a valid array whose confirm flag in slot 6 is set.
        return isValidState(c, v) && v.optInt(6) == 1;
    }

    public String getDisplayPrompt() {
        return config.optString("displayPrompt");
    }

    public float getProgress() {
        return progress;
    }

    public void refreshView() {
        // Config flags choose one of three renderings; the panel branches return early, and
        // visualWash222 is ignored when washRepair is on.
        if (config.optBoolean("visualWash298")) {
            // startedState is the array object seen when the timed step began; a different object
            // from the store means the state was replaced, so the step is cancelled. Identity, not
            // content, is compared.
            if (running && getWashState() != startedState) cancelAction();
            // The panel is created once and reused; later calls only refresh it.
            if (visualView298 == null) {
                removeAllViews();
                visualView298 = new WashPanelView(getContext(), this);
                addView(visualView298, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            visualView298.refresh();
            return;
        }
        if (config.optBoolean("visualWash222") && !config.optBoolean("washRepair")) {
            if (running && getWashState() != startedState) cancelAction();
            if (visualView222 == null) {
                removeAllViews();
                visualView222 = new WashPanel(getContext(), this);
                addView(visualView222, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            visualView222.refreshState();
            return;
        }
        if (running && getWashState() != startedState) cancelAction();
        interactive = washStore.isInteractive() && !running;
        // The key covers the state text and every flag this layout reads, so an unchanged key
        // means rebuilding would give identical views.
        final String key = getWashState() + ":" + interactive + ':' + running + ':' + actionType + ':' + actionIndex;
        if (key.equals(stateKey)) return;
        stateKey = key;
        removeAllViews();
        // Cleared because removeAllViews detached them; onTimerTick only touches the ones this
        // layout recreates.
        timerText = null;
        handsView = null;
        final JSONArray v = getWashState();
        addButton(this, formatText(R.string.zz_ws93_source), "ws-source", -1, this::beginWash, false);
        // Before the wash starts only the source button is shown.
        if (v.optInt(0) == 1) {
            // Plan screen: each slot button names the tool at that position of slots 8 to 12, and
            // the slot stored in 7 is drawn selected.
            if (v.optInt(13) == 0) {
                addView(createLabel(config.optString("washPlanHint")));
                for (int i = 0; i < 5; i++) {
                    final int slot = i;
                    addButton(this, (i + 1) + " \u00b7 " + config.optJSONArray("washTools").optString(v.optInt(8 + i)), "ws-plan:" + i, -1, () -> assignTool(slot), v.optInt(7) == i);
                }
                addButton(this, formatText(R.string.zz_ws93_plan), "ws-plan-done", -1, this::completePlan, false);
                return;
            }
            final int stage = currentStage(v);
            addView(createLabel(config.optJSONArray("washHints").optString(stage)));
            handsView = new WashHandsView(getContext());
            handsView.setTag("ws-hands");
            handsView.setContentDescription(config.optJSONArray("washStates").optString(stage));
            addView(handsView, new LinearLayout.LayoutParams(MATCH_PARENT, getDimenPixels(R.dimen.zz_ws93_picture)));
            if (stage == 2) {
                // Five seconds per scrubbed area, e.g. mask 0x05 gives 10.
                timerText = createLabel(formatText(R.string.zz_ws93_seconds, Integer.bitCount(v.optInt(3)) * 5));
                timerText.setTag("ws-timer");
                timerText.setGravity(Gravity.CENTER);
                addView(timerText);
                // Two rows of two scrub buttons; icon 5 + area picks a hand gesture in
                // WashIconDrawable, and a scrubbed area stays selected and disabled.
                for (int row = 0; row < 2; row++) {
                    final LinearLayout line = newRow();
                    for (int col = 0; col < 2; col++) {
                        final int area = row * 2 + col;
                        addButton(line, config.optJSONArray("washAreas").optString(area).replace("\u6413\u6413", ""), "ws-scrub:" + area, 5 + area, () -> scrubArea(area), (v.optInt(3) & 1 << area) != 0).setEnabled(interactive && (v.optInt(3) & 1 << area) == 0);
                    }
                }
            } else if (stage == 5) {
                addButton(this, formatText(R.string.zz_ws93_confirm), "ws-confirm", -1, this::confirmWash, false);
            }
            // Tool buttons take the first four entries of washToolOrder and remain until stage 5;
            // startAction rejects every tool but the current stage's.
            if (stage < 5) {
                final JSONArray order = config.optJSONArray("washToolOrder");
                for (int row = 0; row < 2; row++) {
                    final LinearLayout line = newRow();
                    for (int col = 0; col < 2; col++) {
                        final int tool = order.optInt(row * 2 + col);
                        addButton(line, config.optJSONArray("washTools").optString(tool), "ws-action:" + tool, tool, () -> startAction(tool), false);
                    }
                }
            }
            if (running) {
                // addButton disables everything while running because interactive is false then,
                // so pause is re-enabled from the store flag alone.
                addButton(this, formatText(R.string.zz_ws93_pause), "ws-pause", -1, this::pauseAction, false).setEnabled(washStore.isInteractive());
            }
        }
    }

    /**
     * Returns commitState's result, which is also true when the wash had already begun, so the
     * scenario is spoken again then.
     */
    public boolean beginWash() {
        if (!canInteract()) return false;
        final JSONArray next = copyState();
        setStateValue(next, 0, 1);
        final boolean changed = commitState(next);
        if (changed) washStore.speak(config.optString("scenario"));
        return changed;
    }

    // First tap selects a plan slot, the second swaps it with the selected one.
    public boolean assignTool(int slot) {
        // Reordering is only offered with washRepair, after the start and before the plan is
        // accepted.
        if (!canInteract() || !config.optBoolean("washRepair") || getWashState().optInt(0) != 1 || getWashState().optInt(13) != 0 || slot < 0 || slot > 4) return false;
        final JSONArray next = copyState();
        final int previous = next.optInt(7);
        // Example: tapping slot 1 stores 1 in slot 7; tapping slot 3 then swaps state slots 9 and
        // 11 and clears the selection. Tapping one slot twice swaps it with itself, so only the
        // selection clears.
        if (previous >= 0) {
            final int tool = next.optInt(8 + slot);
            setStateValue(next, 8 + slot, next.optInt(8 + previous));
            setStateValue(next, 8 + previous, tool);
            setStateValue(next, 7, -1);
        } else {
            setStateValue(next, 7, slot);
        }
        return commitState(next);
    }

    public boolean completePlan() {
        if (!canInteract() || getWashState().optInt(0) != 1 || getWashState().optInt(13) != 0) return false;
        // Only the order 0,1,2,3,4 is accepted; otherwise the plan hint is spoken and nothing is
        // committed.
        if (!isToolOrderDefault(getWashState())) {
            showHint();
            return false;
        }
        final JSONArray next = copyState();
        setStateValue(next, 13, 1);
        setStateValue(next, 7, -1);
        return commitState(next);
    }

    public boolean startAction(int tool) {
        if (!canInteract() || getWashState().optInt(0) != 1 || getWashState().optInt(13) != 1 || tool < 0 || tool > 4) return false;
        // Tool 2 is refused here because scrubbing goes through scrubArea one area at a time.
        if (tool != currentStage(getWashState()) || tool == 2) {
            showHint();
            return false;
        }
        // Short fixed duration for single-tool steps, against 5000 for each scrub area.
        return startTimedAction(tool, -1, 650);
    }

    public boolean scrubArea(int area) {
        if (!canInteract() || getWashState().optInt(0) != 1 || getWashState().optInt(13) != 1 || currentStage(getWashState()) != 2 || area < 0 || area > 3 || (getWashState().optInt(3) & 1 << area) != 0) return false;
        return startTimedAction(2, area, 5000);
    }

    // Runs an animated step; the state is only committed if it was not changed meanwhile.
    public boolean startTimedAction(int type, int area, int durationParam) {
        // Cancelling first bumps sequence, so callbacks of a previous step are dropped.
        cancelAction();
        running = true;
        actionType = type;
        actionIndex = area;
        progress = 0f;
        final JSONArray source = getWashState();
        // Kept by identity for refreshView and onTimerTick to detect a replaced state.
        startedState = source;
        final int currentSequence = ++sequence;
        // Rebuilds with running set, disabling buttons and showing pause; refreshView does not
        // cancel because the state object still equals startedState.
        refreshView();
        timer.schedule(durationParam, new JsonIndexedFloatConsumer(this, currentSequence, source, type), () -> {
            // A completion from a cancelled or superseded step does nothing.
            if (currentSequence != sequence) return;
            // Bumped so any tick arriving after completion is ignored.
            sequence++;
            running = false;
            // If the store is locked or the state was replaced meanwhile, the step ends without
            // committing.
            if (!washStore.isInteractive() || getWashState() != source) {
                refreshView();
                return;
            }
            final JSONArray next = copyState();
            if (type == 2) {
                setStateValue(next, 3, next.optInt(3) | 1 << area);
            } else {
                // Tool 0 sets slot 1, tool 1 slot 2, tool 3 slot 4, tool 4 slot 5.
                setStateValue(next, type == 0 ? 1 : type == 1 ? 2 : type == 3 ? 4 : 5, 1);
            }
            // Any completed step clears the confirm flag.
            setStateValue(next, 6, 0);
            // The result text is spoken only when the commit succeeds.
            if (commitState(next)) publishHint(type == 2 ? config.optJSONArray("washAreaDone").optString(area) : config.optJSONArray("washResults").optString(type), false);
        });
        return true;
    }

    public boolean confirmWash() {
        // Confirmation only at stage 5; otherwise the hint is spoken if input is allowed.
        if (canInteract() && currentStage(getWashState()) == 5) {
            final JSONArray next = copyState();
            setStateValue(next, 6, 1);
            return commitState(next);
        }
        if (canInteract()) showHint();
        return false;
    }

    public boolean pauseAction() {
        // Unlike other actions this works while a step runs, which canInteract would refuse.
        if (!running || !washStore.isInteractive()) return false;
        cancelAction();
        refreshView();
        return true;
    }

    public void cancelAction() {
        if (visualView298 != null) visualView298.clearPress();
        if (visualView222 != null) visualView222.clearTouch();
        // Bumping sequence makes any pending tick or completion of the old step return early; it
        // runs even when nothing is running, and clearing stateKey forces the next refreshView to
        // rebuild.
        sequence++;
        running = false;
        timer.stop();
        stateKey = "";
    }

    public int getActionType() {
        return actionType;
    }

    public int getActionIndex() {
        return actionIndex;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the timer so no step callback acts on a detached view.
        cancelAction();
        super.onDetachedFromWindow();
    }

    public JSONArray startedState;
    public WashPanelView visualView298;
    public WashPanel visualView222;

    /**
     * Ticks from an older step, while the store is locked, or after the state array was replaced
     * are dropped.
     */
    public static void onTimerTick(TableModule self, int seq, JSONArray source, int type, Float p) {
        if (seq != self.sequence || !self.washStore.isInteractive() || self.getWashState() != source) return;
        self.progress = p;
        if (self.visualView298 != null) self.visualView298.refreshStatus();
        if (self.visualView222 != null) self.visualView222.updateStatus();
        if (self.handsView != null) self.handsView.invalidate();
        // Example: one area scrubbed and p = .62 give 5 + min(5, 3) = 8 seconds; the added part
        // caps at 5.
        if (self.timerText != null && type == 2) self.timerText.setText(self.formatText(R.string.zz_ws93_seconds, Integer.bitCount(source.optInt(3)) * 5 + Math.min(5, (int) (p * 5f))));
    }

    public static boolean isToolOrderDefault(JSONArray s) {
        for (int i = 0; i < 5; i++) {
            // Default order means slot 8 + i holds tool i for every i.
            if (s.optInt(8 + i) != i) return false;
        }
        return true;
    }

    public JSONArray copyState() {
        // Actions edit this copy, so the store's array stays untouched until commitState.
        return PlayLabWorkshopView.copyArray(getWashState());
    }

    public void setStateValue(JSONArray a, int i, int v) {
        EarlySortView.putValue(a, i, v);
    }

    public boolean commitState(JSONArray next) {
        // An array textually equal to the current one counts as success without asking the store;
        // refreshView runs whether or not the store accepted.
        final boolean result = next.toString().equals(getWashState().toString()) || washStore.tryCommit(next);
        refreshView();
        return result;
    }

    public void publishHint(String text, boolean replace) {
        washStore.speakFlush(text, replace);
        washStore.speak(text);
    }

    public void showHint() {
        // Plan hint before the plan is accepted, else the hint for the current stage, index 5 at
        // the confirm stage.
        publishHint(getWashState().optInt(13) == 0 ? config.optString("washPlanHint") : config.optJSONArray("washHints").optString(currentStage(getWashState())), true);
    }

    public TextView createLabel(String text) {
        final TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_ws93_text));
        final int pad = getDimenPixels(R.dimen.zz_game_gap);
        label.setPadding(pad, pad, pad, pad);
        return label;
    }

    public TextView addButton(LinearLayout parent, String label, String tag, int icon, Runnable action, boolean selected) {
        final TextView button = createLabel(label);
        button.setGravity(Gravity.CENTER);
        button.setTag(tag);
        button.setFocusable(true);
        button.setMinHeight(getDimenPixels(R.dimen.zz_ws93_touch));
        button.setBackground(new ButtonBackground(button, false));
        button.setSelected(selected);
        // Buttons start enabled only when interactive; callers override this afterwards where
        // needed.
        button.setEnabled(interactive);
        button.setOnClickListener(v -> action.run());
        // Icon -1 means text only; otherwise the icon sits above the text.
        if (icon >= 0) {
            final WashIconDrawable drawable = new WashIconDrawable(icon);
            final int size = getDimenPixels(R.dimen.zz_ws93_icon);
            drawable.setBounds(0, 0, size, size);
            button.setCompoundDrawables(null, drawable, null, null);
        }
        // Buttons in the module span its width; buttons in a row get width 0 and weight 1, so a
        // row's buttons share its width equally.
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(parent == this ? MATCH_PARENT : 0, WRAP_CONTENT, parent == this ? 0 : 1);
        // Half the gap on each side puts neighbours a full gap apart.
        final int m = getDimenPixels(R.dimen.zz_game_gap) / 2;
        p.setMargins(m, m, m, m);
        parent.addView(button, p);
        return button;
    }

    public LinearLayout newRow() {
        final LinearLayout row = new LinearLayout(getContext());
        // Without baseline alignment, buttons with icons or different label heights line up by
        // their top edge.
        row.setBaselineAligned(false);
        addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    public int getDimenPixels(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public String formatText(int resource, Object... args) {
        return getContext().getString(resource, args);
    }

    /**
     * Static mirrors of the instance getters.
     */
    public static int getActionType(TableModule table) {
        return table.actionType;
    }

    public static boolean isRunning(TableModule table) {
        return table.running;
    }

    public static float getProgress(TableModule table) {
        return table.progress;
    }

    public static int getActionIndex(TableModule table) {
        return table.actionIndex;
    }

    /**
     * Tool icon: 0 and 3 a drop, 1 a gold block with two light circles, 4 a green block with a
     * line, any other value a hand whose gesture is iconType minus 5, clamped to 0.
     */
    public final class WashIconDrawable extends Drawable {
        public final int iconType;

        public WashIconDrawable(int iconType) {
            this.iconType = iconType;
        }

        @Override
        public void draw(Canvas canvas) {
            final RectF b = new RectF(getBounds());
            final float w = b.width();
            final float cx = b.centerX();
            final float cy = b.centerY();
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            p.setColor(getContext().getColor(R.color.zz_sort_blue));
            if (iconType == 0 || iconType == 3) {
                final Path drop = new Path();
                drop.moveTo(cx, b.top + w * .08f);
                // Two cubic curves run from the top point to a point .4w below centre and back,
                // forming the drop.
                drop.cubicTo(cx - w * .55f, cy + w * .12f, cx - w * .18f, b.bottom, cx, cy + w * .4f);
                drop.cubicTo(cx + w * .35f, b.bottom, cx + w * .5f, cy + w * .15f, cx, b.top + w * .08f);
                canvas.drawPath(drop, p);
            } else if (iconType == 1) {
                p.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
                final float radius = w * .12f;
                canvas.drawRoundRect(b.left + radius, cy - w * .14f, b.right - radius, cy + w * .30f, radius, radius, p);
                p.setColor(getContext().getColor(R.color.zz_game_paper));
                canvas.drawCircle(cx - w * .13f, cy - w * .23f, radius, p);
                canvas.drawCircle(cx + w * .15f, cy - w * .27f, w * .16f, p);
            } else if (iconType == 4) {
                p.setColor(getContext().getColor(R.color.zz_fg_green));
                final float radius = w * .1f;
                canvas.drawRoundRect(b.left + radius, b.top + radius, b.right - radius, b.bottom - radius, radius, radius, p);
                p.setColor(getContext().getColor(R.color.zz_game_paper));
                p.setStrokeWidth(w * .055f);
                canvas.drawLine(b.left + w * .2f, b.bottom - w * .25f, b.right - w * .2f, b.bottom - w * .25f, p);
            } else {
                // Scrub icons 5 to 8 map to gestures 0 to 3.
                drawHand(canvas, b, Math.max(0, iconType - 5), 0);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Picture of the current stage, redrawn on each tick through invalidate.
     */
    public final class WashHandsView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RectF leftRect = new RectF();
        public final RectF rightRect = new RectF();

        public WashHandsView(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        public void onDraw(Canvas canvas) {
            final float w = getWidth();
            final float h = getHeight();
            final float base = Math.min(w, h);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_sort_blue));
            canvas.drawRoundRect(0, 0, w, h, base * .09f, base * .09f, paint);
            // While scrubbing, both hands shift in opposite directions by up to 3.5% of the
            // smaller side, following a sine of progress.
            final float swing = running && actionType == 2 ? (float) Math.sin(progress * 35f) * base * .035f : 0f;
            // Each hand gets a half of the view; the halves overlap by 4% of the width.
            leftRect.set(w * .08f, 0, w * .52f, h);
            rightRect.set(w * .48f, 0, w * .92f, h);
            drawHand(canvas, leftRect, running && actionType == 2 ? actionIndex : 0, swing);
            drawHand(canvas, rightRect, running && actionType == 2 ? actionIndex : 0, -swing);
            final JSONArray v = getWashState();
            // Foam between step 2 and step 4: 12 dots in two rows of six, with radii cycling
            // through three sizes.
            if (v.optInt(2) == 1 && v.optInt(4) == 0) {
                paint.setColor(getContext().getColor(R.color.zz_game_paper));
                for (int i = 0; i < 12; i++) canvas.drawCircle(w * (.25f + i % 6 * .09f), h * (.60f + i / 6 * .13f), base * (.025f + i % 3 * .008f), paint);
            }
            if (running && (actionType == 0 || actionType == 3)) {
                paint.setColor(getContext().getColor(R.color.zz_game_paper));
                paint.setStrokeWidth(base * .018f);
                for (int i = 0; i < 7; i++) {
                    final float x = w * (.28f + i * .075f);
                    // Each of the seven streaks is offset by .13 and wrapped with % 1, so streaks
                    // fall and restart at the top as progress rises.
                    final float y = h * ((progress + i * .13f) % 1f);
                    canvas.drawLine(x, y, x, y + h * .08f, paint);
                }
            }
            // Green block once step 5 is done or while tool 4 runs.
            if (v.optInt(5) == 1 || running && actionType == 4) {
                paint.setColor(getContext().getColor(R.color.zz_fg_green));
                canvas.drawRoundRect(w * .21f, h * .58f, w * .79f, h * .88f, base * .05f, base * .05f, paint);
            }
            if (running && actionType == 2) {
                paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
                // Bar grows from 8% to 92% of the width as progress goes from 0 to 1.
                canvas.drawRoundRect(w * .08f, h * .93f, w * (.08f + progress * .84f), h * .98f, base * .02f, base * .02f, paint);
            }
        }
    }

    /**
     * Draws a hand in b shifted sideways by offset, with a green ring marking the gesture: 0 and 1
     * on the palm, 1 adding two bars, 2 lower on the fingers, others near the fingertips.
     */
    public void drawHand(Canvas canvas, RectF b, int gesture, float offset) {
        final Paint p = paint;
        p.setStyle(Paint.Style.FILL);
        final float s = Math.min(b.width(), b.height());
        // Palm centre sits .12 of the smaller side below the box centre.
        float x = b.centerX() + offset, y = b.centerY() + s * .12f;
        p.setColor(Color.rgb(240, 194, 138));
        canvas.drawRoundRect(x - s * .2f, y - s * .12f, x + s * .2f, y + s * .22f, s * .1f, s * .1f, p);
        // Four fingers centred at -.15, -.05, .05 and .15 of s; the middle two reach .3875s above
        // y and the outer two .3625s.
        for (int i = 0; i < 4; i++) canvas.drawRoundRect(x + (i * .1f - .15f) * s - s * .045f, y - (.40f - Math.abs(i - 1.5f) * .025f) * s, x + (i * .1f - .15f) * s + s * .045f, y, s * .05f, s * .05f, p);
        canvas.drawRoundRect(x - s * .32f, y - s * .09f, x - s * .13f, y + s * .09f, s * .06f, s * .06f, p);
        p.setColor(getContext().getColor(R.color.zz_fg_green));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * .025f);
        canvas.drawCircle(x, gesture == 0 || gesture == 1 ? y : gesture == 2 ? y - s * .15f : y - s * .34f, s * .09f, p);
        if (gesture == 1) {
            canvas.drawLine(x - s * .09f, y - s * .03f, x + s * .09f, y - s * .03f, p);
            canvas.drawLine(x - s * .09f, y + s * .04f, x + s * .09f, y + s * .04f, p);
        }
    }
}
