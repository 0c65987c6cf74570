/*
 * Runs a multi-step data activity whose whole progress lives in a 9-slot JSON state array owned by
 * the session. In order, the learner picks trials, may answer a preparation question, observes
 * after a timed delay, and records a value; then picks labels and a chart mode, generates a chart
 * after a second delay, and chooses and confirms a conclusion. Each action copies the state, edits
 * the copy and commits it through session.tryCommit. refresh rebuilds the views from the committed
 * state, and the static checks validate or grade any state array. When the config enables
 * visualData334, drawing and refresh are handed to an ObservationBoardView.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrialPanel extends LinearLayout {
    public final JSONObject config;
    public final EarlySortView.EarlySortHost session;
    /**
     * Bumped at the start of each delayed request and again on completion or cancel; timer
     * callbacks act only while the sequence they captured still equals this, so late ticks from an
     * old request are ignored.
     */
    public int requestSeq;
    /**
     * True from runAfterDelay until completion or cancelPending; canInteract is false meanwhile,
     * so every action method refuses and every rebuilt button is disabled.
     */
    public boolean pending;
    /**
     * Latest value from the timer's tick callback, drawn by ObservationView as the fill of its
     * progress bar.
     */
    public float progress;
    /**
     * The exact state array object seen when the delay began; refresh compares it by identity, so
     * any commit that swaps in a new array cancels the delay.
     */
    public JSONArray pendingValues;
    /**
     * Key of the last rebuilt screen; setting it to empty forces the next refresh to rebuild.
     */
    public String renderKey = "";
    /**
     * Keeps the records or chart stage open for editing even after a later stage is reachable;
     * both flags are part of the render key.
     */
    public boolean editingRecords;
    public boolean editingChart;
    public GameExperienceView.Scheduler timer = new HideSeekWorkshopView.HandlerTicker();
    /**
     * View that tick callbacks invalidate; it is reassigned whenever a rebuild creates a new
     * observation view.
     */
    public View boardView;
    /**
     * Created only in visualData334 mode; once set, refresh keeps reusing it rather than
     * rebuilding.
     */
    public ObservationBoardView visualView;

    public TrialPanel(Context context, JSONObject config, EarlySortView.EarlySortHost session) {
        super(context);
        this.config = config;
        this.session = session;
        setOrientation(VERTICAL);
        // Builds the first screen at once, so session must already hold a state array.
        refresh();
    }

    public int dimenPx(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    // 状态数组：0 当前试验，1 已观察掩码，2 记录值，3 已准备掩码，4 图表模式，5 标签掩码，6 结论，7 已确认，8 已生成图表。
    public static boolean isValidState(JSONObject config, JSONArray values) {
        // Rejects any state unless there are 2 to 6 trials, exactly 9 slots, and a recorded-values
        // array with one entry per trial.
        int count = trialCount(config);
        if (count < 2 || count > 6 || values == null || values.length() != 9
                || values.optJSONArray(2) == null || values.optJSONArray(2).length() != count) return false;
        // Per-slot bounds; slot 2 is the nested array and is checked separately below. With 3
        // trials the observed and prepared masks range 0..7 and the current trial -1..2, where -1
        // means nothing chosen yet for trial, mode or conclusion.
        int[] minimums = {-1,0,0,0,-1,0,-1,0,0};
        int[] maximums = {count - 1,fullMask(config),0,fullMask(config),2,7,2,1,1};
        for (int index = 0; index < 9; index++)
            if (index != 2) {
                Object value = values.opt(index);
                // Requiring a Number whose double equals its optInt rejects strings, booleans and
                // fractions such as 1.5, which optInt would otherwise truncate into range.
                if (!(value instanceof Number) || ((Number) value).doubleValue() != values.optInt(index)
                        || values.optInt(index) < minimums[index] || values.optInt(index) > maximums[index])
                    return false;
            }
        for (int index = 0; index < count; index++) {
            Object value = values.optJSONArray(2).opt(index);
            int selected = values.optJSONArray(2).optInt(index);
            // -99 marks an empty record; any other value must be one of that trial's options.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != selected
                    || selected != -99 && !containsInt(config.optJSONArray("trials").optJSONObject(index)
                        .optJSONArray("options"), selected)) return false;
            // A value can be recorded only for a trial whose observed bit is set.
            if (selected != -99 && (values.optInt(1) & 1 << index) == 0) return false;
            // A trial with a preparation question cannot count as observed unless its prepared bit
            // is also set.
            if (config.optJSONArray("trials").optJSONObject(index).has("preparation")
                    && (values.optInt(1) & 1 << index) != 0 && (values.optInt(3) & 1 << index) == 0) return false;
        }
        // A generated chart needs every trial recorded and a chart mode chosen.
        if (values.optInt(8) == 1 && (!allTrialsAnswered(config, values) || values.optInt(4) < 0)) return false;
        if (values.optInt(6) >= 0 && values.optInt(8) != 1) return false;
        // The confirmed flag is allowed only on a state that matches the answer key, so a valid
        // confirmed state is also a correct one.
        return values.optInt(7) == 0 || matchesAnswerKey(config, values);
    }

    public static boolean isComplete(JSONObject config, JSONArray values) {
        return isValidState(config, values) && matchesAnswerKey(config,values) && values.optInt(7) == 1;
    }

    public boolean setMode(int mode) {
        // Changing the mode clears conclusion, confirmation and the generated chart, so the chart
        // must be generated again.
        if (!canInteract() || mode < 0 || mode > 2) return false;
        JSONArray next = copyOfValues();
        putValue(next, 4, mode);
        resetTrialFlags(next);
        return session.tryCommit(next);
    }

    public boolean selectTrial(int index) {
        // Switching trials leaves every other slot untouched, including recorded values and flags.
        if (!canInteract() || index < 0 || index >= trialCount(config)) return false;
        JSONArray next = copyOfValues();
        putValue(next, 0, index);
        return session.tryCommit(next);
    }

    public boolean chooseValue(int value) {
        int index = session.values().optInt(0);
        // The current trial must already be observed, and the value must be one of its options.
        if (!canInteract() || index < 0 || (session.values().optInt(1) & 1 << index) == 0
                || !containsInt(currentTrial().optJSONArray("options"), value)) return false;
        JSONArray next = copyOfValues();
        putValue(next.optJSONArray(2), index, value);
        // A changed record invalidates any generated chart and conclusion.
        resetTrialFlags(next);
        // Cleared before the commit, whether or not the commit succeeds.
        editingRecords = false;
        return session.tryCommit(next);
    }

    public boolean generateTable() {
        if (!canInteract() || !allTrialsAnswered(config, session.values())
                || session.values().optInt(4) < 0) return false;
        // Generation waits for the delay; the write happens only if the state object is still
        // unchanged when it ends.
        return runAfterDelay(() -> {
            JSONArray next = copyOfValues();
            putValue(next,8,1);
            editingChart = false;
            session.tryCommit(next);
        });
    }

    public boolean toggleMetadata(int index) {
        if (!canInteract() || index < 0 || index > 2) {
            return false;
        }
        JSONArray next = copyOfValues();
        // XOR flips one label bit; for example a mask of 5 with index 1 becomes 7, and a second
        // tap on the same label turns the bit off again.
        putValue(next, 5, next.optInt(5) ^ 1 << index);
        resetTrialFlags(next);
        boolean committed = session.tryCommit(next);
        if (committed) {
            // The label text is spoken only when the commit was accepted.
            session.speak(config.optJSONArray("metadata").optString(index));
        }
        return committed;
    }

    public boolean chooseConclusion(int index) {
        // A conclusion can be picked only after the chart exists; picking one clears any earlier
        // confirmation.
        if (!canInteract() || session.values().optInt(8) != 1 || index < 0 || index > 2) return false;
        JSONArray next = copyOfValues();
        putValue(next,6,index);
        putValue(next,7,0);
        return session.tryCommit(next);
    }

    public boolean confirmAnswers() {
        if (!canInteract()) return false;
        // Grades the committed state; a wrong state is left as is and only the repair text is
        // spoken.
        if (!matchesAnswerKey(config, session.values())) {
            showRepairHint();
            return false;
        }
        JSONArray next = copyOfValues();
        putValue(next,7,1);
        return session.tryCommit(next);
    }

    public void showRepairHint() {
        // Calls speakFlush with the repair text and then speak with the same text.
        session.speakFlush(config.optString("repair"), true);
        session.speak(config.optString("repair"));
    }

    public View createObservationView() {
        // Stored as boardView so that progress ticks redraw this view.
        return boardView = new ObservationView();
    }

    public View createChartView() {
        return new BarChartView();
    }

    public boolean observe() {
        int index = session.values().optInt(0);
        // Trials with a preparation question stay blocked until that question has been answered
        // correctly.
        if (!canInteract() || index < 0 || currentTrial().has("preparation")
                && (session.values().optInt(3) & 1 << index) == 0) return false;
        return runAfterDelay(() -> {
            JSONArray next = copyOfValues();
            // ORs in the current trial's bit; a mask of 0b001 with trial 2 becomes 0b101.
            putValue(next, 1,1<<index|next.optInt(1));
            // Re-observing an observed trial leaves the copy equal to the state, so nothing is
            // committed but the observation is still spoken; a refused commit skips the speech.
            if (!next.toString().equals(session.values().toString()) && !session.tryCommit(next)) return;
            session.speak(currentTrial().optString("observation"));
        });
    }

    public boolean answerPreparation(int answer) {
        if (!canInteract() || currentTrial() == null || !currentTrial().has("preparation"))
            return false;
        // A wrong preparation answer speaks the repair text and changes no state.
        if (answer != currentTrial().optInt("prepAnswer")) {
            session.speakFlush(currentTrial().optString("prepRepair"),true);
            session.speak(currentTrial().optString("prepRepair"));
            return false;
        }
        JSONArray next = copyOfValues();
        int index = next.optInt(0);
        // Marks the current trial as prepared, which unlocks observe for it.
        putValue(next,3,next.optInt(3)|1<<index);
        return session.tryCommit(next);
    }

    public final boolean runAfterDelay(Runnable action) {
        if (!canInteract()) return false;
        // The pending flag and the captured state must be set before refresh, so the rebuilt
        // screen disables its buttons and shows the progress view.
        pending = true;
        progress = 0;
        JSONArray reference = session.values();
        pendingValues = reference;
        int sequence = ++requestSeq;
        refresh();
        // Passes 750, a tick callback and a completion callback; ticks update progress only while
        // this request is current and the state object is unchanged.
        timer.schedule(750, progressValue -> {
            if (sequence == requestSeq && session.isInteractive() && session.values() == reference) {
                progress = progressValue;
                boardView.invalidate();
            }
        }, () -> {
            // A completion from a cancelled or superseded request does nothing.
            if (sequence != requestSeq) return;
            // Bumping the sequence here makes any tick that arrives after completion a no-op.
            requestSeq++;
            pending = false;
            // The action is dropped if the session stopped being interactive or committed a
            // different state during the delay, yet the screen is still refreshed.
            if (session.isInteractive() && session.values() == reference) action.run();
            refresh();
        });
        return true;
    }

    public void cancelPending() {
        // Bumping the sequence and stopping the timer together make sure no callback of the
        // cancelled request can still run.
        if (visualView != null) visualView.cancelPending();
        requestSeq++;
        boolean wasPending = pending;
        pending = false;
        timer.stop();
        // pending is part of the render key, so the screen is rebuilt only when a delay was really
        // in progress.
        if (wasPending) renderKey = "";
        if (boardView != null) boardView.invalidate();
    }

    @Override public void onDetachedFromWindow() {
        // Cancels first so no timer callback touches this panel after it leaves the window.
        cancelPending();
        super.onDetachedFromWindow();
    }

    public String getPrompt() {return (config.optBoolean("visualData334Enabled") ? config.optJSONObject("visualData334").optString("header") : config.optString("displayPrompt")); }

    public void refresh() {
        // A commit made during a delay replaces the state object, which cancels the delay before
        // anything is drawn.
        if (pending && pendingValues != session.values()) cancelPending();
        if (config.optBoolean("visualData334Enabled")) {
            if (visualView == null) {
                removeAllViews();
                visualView = new ObservationBoardView(getContext(), this);
                boardView = visualView;
                addView(visualView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            visualView.refresh();
            return;
        }
        // Rebuilding happens only when the state, interactivity, pending flag or an editing flag
        // changed; identical refreshes return early.
        String key = session.values() + ":" + session.isInteractive() + ":" + pending
                + ":" + editingRecords + ":" + editingChart;
        if (key.equals(renderKey)) return;
        renderKey = key;
        removeAllViews();
        JSONArray values = session.values();
        addView(createLabel(config.optString("scenario")));
        // Once every trial has a record, the screen moves to the chart stage unless the learner
        // reopened the records.
        if (allTrialsAnswered(config, values) && !editingRecords) {
            addButton(getContext().getString(R.string.zz_dt58_edit_records),"dt-edit-records",
                () -> {editingRecords=true; renderKey=""; refresh();});
            // A generated chart, unless reopened for editing, shows the conclusion stage and
            // returns.
            if (values.optInt(8) != 0 && !editingChart) {
                View chartView = new BarChartView();
                chartView.setTag("dt-chart");
                addView(chartView, new LayoutParams(LayoutParams.MATCH_PARENT, dimenPx(R.dimen.zz_dt58_chart)));
                // Only the labels whose bits are set in the label mask are listed under the chart.
                for (int index = 0; index < 3; index++)
                    if ((values.optInt(5)&1<<index) != 0)
                        addView(createLabel(config.optJSONArray("metadata").optString(index)));
                addButton(getContext().getString(R.string.zz_dt58_edit_chart),"dt-edit-chart",
                    () -> {editingChart=true; renderKey=""; refresh();});
                for (int index = 0; index < 3; index++) {
                    final int final_index = index;
                    addButton(config.optJSONArray("conclusions").optString(index), "dt-conclusion:" + index,
                        () -> chooseConclusion(final_index)).setSelected(values.optInt(6) == index);
                }
                addButton(getContext().getString(R.string.zz_dt58_confirm),"dt-confirm",this::confirmAnswers);
                return;
            }
            addView(createLabel(getContext().getString(R.string.zz_dt58_labels)));
            for (int index = 0; index < 3; index++) {
                final int final_index = index;
                addButton(config.optJSONArray("metadata").optString(index),"dt-meta:"+index,
                    () -> toggleMetadata(final_index))
                    .setSelected((values.optInt(5)&1<<index) != 0);
            }
            for (int index = 0; index < 3; index++) {
                final int final_index = index;
                addButton(config.optJSONArray("modeLabels").optString(index), "dt-mode:" + index,
                    () -> setMode(final_index)).setSelected(values.optInt(4) == index);
            }
            // Generating is possible only once a chart mode is chosen.
            addButton(getContext().getString(R.string.zz_dt58_generate),"dt-generate",this::generateTable)
                    .setEnabled(canInteract() && values.optInt(4) >= 0);
            // During generation a fresh observation view is added only to show the progress bar.
            if (pending) {
                boardView = new ObservationView();
                addView(boardView, new LayoutParams(LayoutParams.MATCH_PARENT, dimenPx(R.dimen.zz_dt58_touch)));
            }
            return;
        }
        for (int index = 0; index < trialCount(config); index++) {
            final int final_index = index;
            // Each trial button shows its label and recorded value, with the empty and missing
            // markers from valueLabel.
            addButton(config.optJSONArray("trials").optJSONObject(index).optString("label") + " \u00b7 "
                + valueLabel(values.optJSONArray(2).optInt(index)), "dt-trial:" + index,
                () -> selectTrial(final_index)).setSelected(values.optInt(0) == index);
        }
        boardView = new ObservationView();
        boardView.setTag("dt-observation");
        // Before observation the description is the scene description; afterwards it reads the
        // trial label, its value, its condition and the first metadata label.
        boardView.setContentDescription(currentTrial() == null || (values.optInt(1)
                & 1 << values.optInt(0)) == 0 ? config.optString("sceneDescription") :
                currentTrial().optString("label") + "\uff1a" + valueLabel(currentTrial().optInt("value"))
                + "\uff1b" + currentTrial().optString("condition") + "\uff1b"
                + config.optJSONArray("metadata").optString(0));
        addView(boardView, new LayoutParams(LayoutParams.MATCH_PARENT, dimenPx(R.dimen.zz_dt58_board)));
        // With no trial chosen, only the trial list and the board are shown.
        if (currentTrial() == null) return;
        addView(createLabel(currentTrial().optString("condition")));
        // An unanswered preparation question replaces the observe button with the question and its
        // two answers.
        if (currentTrial().has("preparation")
                && (values.optInt(3) & 1 << values.optInt(0)) == 0) {
            addView(createLabel(currentTrial().optString("preparation")));
            for (int index = 0; index < 2; index++) {
                final int final_index = index;
                addButton(currentTrial().optJSONArray("prepOptions").optString(index),"dt-prep:"+index,
                    () -> answerPreparation(final_index));
            }
            return;
        }
        addButton(getContext().getString(R.string.zz_dt58_observe), "dt-observe", this::observe);
        // Value choices appear only after the current trial has been observed.
        if ((values.optInt(1) & 1 << values.optInt(0)) == 0) return;
        addView(createLabel(currentTrial().optString("observation")));
        JSONArray options = currentTrial().optJSONArray("options");
        for (int option_index = 0; option_index < options.length(); option_index++) {
            int option = options.optInt(option_index);
            addButton(valueLabel(option), "dt-value:" + option, () -> chooseValue(option))
                .setSelected(values.optJSONArray(2).optInt(values.optInt(0)) == option);
        }
    }

    /**
     * Returns null while slot 0 is -1, meaning no trial has been chosen yet.
     */
    public JSONObject currentTrial() {return config.optJSONArray("trials").optJSONObject(session.values().optInt(0));}

    public TextView createLabel(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(colorOf(R.color.zz_game_ink));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.zz_dt58_text));
        int pad = dimenPx(R.dimen.zz_game_gap);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    public TextView addButton(String text, String contentDescription, Runnable action) {
        TextView button = createLabel(text);
        // The identifier string is stored as the view tag, not as the accessibility description.
        button.setTag(contentDescription);
        button.setFocusable(true);
        button.setMinHeight(dimenPx(R.dimen.zz_dt58_touch));
        // Buttons are enabled from canInteract at build time, so they are disabled on any screen
        // built while a delay is pending.
        button.setEnabled(canInteract());
        button.setBackground(new SelectionCardDrawable(button,false));
        button.setOnClickListener(ignored -> action.run());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Half the gap on each side, so two neighbouring buttons are one full gap apart.
        int margin = dimenPx(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        addView(button, params);
        return button;
    }

    public int colorOf(int id) {
        return getContext().getColor(id);
    }

    public String valueLabel(int value) {
        // -99 shows the empty label and -2 the missing label; any other value is shown as its
        // number.
        return value == -99 ? getContext().getString(R.string.zz_dt58_empty)
            : value == -2 ? getContext().getString(R.string.zz_dt58_missing)
            : Integer.toString(value);
    }

    public boolean canInteract() {
        return session.isInteractive() && !pending;
    }

    public static int trialCount(JSONObject config) {
        return config.optJSONArray("trials").length();
    }

    public static int fullMask(JSONObject config) {
        // One bit per trial; 4 trials give 15.
        return (1 << trialCount(config)) - 1;
    }

    public static boolean allTrialsAnswered(JSONObject config, JSONArray values) {
        for (int index = 0; index < trialCount(config); index++)
            if (values.optJSONArray(2).optInt(index) == -99) return false;
        return true;
    }

    public static boolean matchesAnswerKey(JSONObject config, JSONArray values) {
        // Full marks need every trial observed, the chart generated and all three labels selected,
        // which is mask 7.
        if (values.optInt(1) != fullMask(config) || values.optInt(8) != 1
                || values.optInt(5) != 7) return false;
        if (!containsInt(config.optJSONArray("acceptedModes"), values.optInt(4))
                || !containsInt(config.optJSONArray("acceptedConclusions"), values.optInt(6)))
            return false;
        for (int index = 0; index < trialCount(config); index++)
            if (values.optJSONArray(2).optInt(index) != config.optJSONArray("trials")
                    .optJSONObject(index).optInt("value")) return false;
        return true;
    }

    public JSONArray copyOfValues() {
        return PlayLabWorkshopView.copyArray(session.values());
    }

    public void putValue(JSONArray values, int index, Object value) {
        // Wraps the checked JSONException from put in an unchecked exception.
        try {values.put(index, value);} catch (Exception exception) {throw new IllegalStateException(exception);}
    }

    public void resetTrialFlags(JSONArray values) {
        // Clears conclusion, confirmation and the generated chart together, so the later stages
        // must be redone.
        putValue(values,6,-1); putValue(values,7,0); putValue(values,8,0);
    }

    public static boolean containsInt(JSONArray array, int value) {
        for (int index = 0; index < array.length(); index++) if (array.optInt(index)==value) return true;
        return false;
    }

    /**
     * Draws the current trial's scene only after it has been observed, and draws the delay
     * progress bar while a request is pending.
     */
    public final class ObservationView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ObservationView() {
            super(TrialPanel.this.getContext());
        }

        @Override public void onDraw(Canvas canvas) {
            float width = getWidth();float height = getHeight();
            paint.setColor(colorOf(R.color.zz_game_paper));
            canvas.drawRoundRect(0,0,width,height,20,20,paint);
            if (currentTrial() == null) return;
            // The progress bar spans from 10% of the width to 10% plus 80% of progress; at 0.5 it
            // ends at half the width.
            if (pending) {
                paint.setColor(colorOf(R.color.zz_fg_green));
                canvas.drawRoundRect(width*0.1f,height*0.8f,width*(0.1f+0.8f*progress),height*0.86f,5,5,paint);
                return;
            }
            if ((session.values().optInt(1) & 1 << session.values().optInt(0)) == 0) return;
            int value = currentTrial().optInt("value");
            paint.setColor(colorOf(R.color.zz_game_ink));
            paint.setTextSize(getResources().getDimension(R.dimen.zz_dt58_text));
            paint.setTextAlign(Paint.Align.CENTER);
            // -2 shows the missing text in place of a drawing.
            if (value == -2) {
                canvas.drawText(getContext().getString(R.string.zz_dt58_missing), width*.5f, height*.5f, paint);
                return;
            }
            String scene = config.optString("scene");
            if (scene.equals("plant")) {
                paint.setColor(colorOf(R.color.zz_fg_green));
                paint.setStrokeWidth(5);
                canvas.drawLine(width*.5f,height*.20f,width*.5f,height*.82f,paint);
                for (int index=0;index<value;index++) {
                    // Leaves go down by 10% of the height each and alternate sides; with value 3
                    // they sit at 27%, 37% and 47% of the height, at x of 41%, 59% and 41% of the
                    // width.
                    float y=height*(.27f+index*.10f), x=width*(index%2==0?.41f:.59f);
                    canvas.drawOval(x-width*.08f,y-height*.05f,x+width*.08f,y+height*.05f,paint);
                }
                paint.setColor(colorOf(R.color.zz_ps_gold_dark));
                canvas.drawRect(width*.4f,height*.80f,width*.6f,height*.95f,paint);
                return;
            }
            if (scene.equals("shadow")) {
                // The bar is sized by value over scaleMax, which defaults to 50; value 20 gives a
                // bar of 0.76 × 20 / 50, about 30% of the width.
                float left=width*.12f, base=width*.76f, scale=config.optInt("scaleMax",50);
                paint.setColor(colorOf(R.color.zz_fg_green));
                canvas.drawRect(left,height*.40f,left+base*value/scale,height*.50f,paint);
                paint.setColor(colorOf(R.color.zz_game_ink));
                paint.setStrokeWidth(2);
                canvas.drawLine(left,height*.60f,left+base,height*.60f,paint);
                // A tick is drawn every 5 units; ticks every 10 are longer and get a number.
                for (int tick=0;tick<=scale;tick+=5) {
                    float x=left+base*tick/scale;
                    canvas.drawLine(x,height*(tick%10==0?.56f:.58f),x,height*.64f,paint);
                    if (tick%10==0) canvas.drawText(Integer.toString(tick),x,height*.81f,paint);
                }
                return;
            }
            paint.setColor(colorOf(R.color.zz_ps_gold_dark));
            canvas.drawRect(width*.12f,height*.73f,width*.88f,height*.79f,paint);
            // Blocks are spaced 13% of the width apart starting at 19%, so a value of 5 puts the
            // last block at 71%.
            for (int index=0;index<value;index++) {
                float x=width*(.19f+index*.13f);
                paint.setColor(colorOf(R.color.zz_fg_green));
                canvas.drawRoundRect(x-width*.05f,height*.42f,x+width*.05f,height*.70f,4,4,paint);
            }
        }
    }

    /**
     * Draws the recorded values for the chosen mode: mode 2 as a table, otherwise as bars, with
     * mode 1 starting the axis at a raised base.
     */
    public final class BarChartView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public BarChartView() {
            super(TrialPanel.this.getContext());
        }

        @Override public void onDraw(Canvas canvas) {
            float width = getWidth();float height = getHeight();
            paint.setColor(colorOf(R.color.zz_game_paper));canvas.drawRoundRect(0,0,width,height,18,18,paint);
            int count = trialCount(config), mode = session.values().optInt(4);
            int maximum = config.optInt("scaleMax",6);
            // Mode 1 starts the axis at croppedBase, default 2; other modes start it at 0.
            int base = mode == 1 ? config.optInt("croppedBase",2) : 0;
            paint.setTextSize(getResources().getDimension(R.dimen.zz_dt58_chart_text));
            paint.setColor(colorOf(R.color.zz_game_ink));paint.setTextAlign(Paint.Align.LEFT);
            if (mode == 2) { // 表格模式：逐行列出各次试验的标签和数值。
                for(int index=0;index<count;index++){
                    // Rows are spaced evenly; with 4 trials they sit at 20%, 40%, 60% and 80% of
                    // the height.
                    float y=height*(index+1)/(count+1);
                    canvas.drawText(config.optJSONArray("trials").optJSONObject(index).optString("shortLabel"),width*.07f,y,paint);
                    canvas.drawText(valueLabel(session.values().optJSONArray(2).optInt(index)),width*.63f,y,paint);
                }
                return;
            }
            float left=width*.13f, top=height*.10f, bottom=height*.83f,right=width*.95f;
            paint.setStrokeWidth(2);canvas.drawLine(left,top,left,bottom,paint);canvas.drawLine(left,bottom,right,bottom,paint);
            // The axis is labelled only at its base and at scaleMax.
            paint.setTextAlign(Paint.Align.RIGHT);canvas.drawText(Integer.toString(base),left-width*.02f,bottom,paint);canvas.drawText(Integer.toString(maximum),left-width*.02f,top+16f,paint);
            for (int index=0;index<count;index++) {
                // Each trial gets an equal slot of the plot width, and the bar is centred in it.
                float slot=(right-left)/count, center=left+slot*(index+.5f);
                int measured=session.values().optJSONArray(2).optInt(index);
                paint.setTextAlign(Paint.Align.CENTER);paint.setColor(colorOf(R.color.zz_game_ink));
                String label=config.optJSONArray("trials").optJSONObject(index).optString("shortLabel");
                float labelY=height*.95f;
                // A label wider than its slot loses its first character to a higher line, and the
                // rest is drawn just below it.
                if (paint.measureText(label)>slot-4f && label.length()>1) {
                    canvas.drawText(label.substring(0,1),center,height*.90f,paint);
                    label=label.substring(1);labelY=height*.98f;
                }
                canvas.drawText(label,center,labelY,paint);
                // A missing value draws a dash halfway up the plot in place of a bar.
                if (measured == -2) canvas.drawText("\u2014", center, (top+bottom)/2f, paint);
                else {
                    // With scaleMax 6 and base 2, a value of 4 fills (4−2)/(6−2), half the height;
                    // values at or below the base draw no bar, and the denominator is at least 1.
                    float fill=(bottom-top)*Math.max(0,measured-base)/Math.max(1,maximum-base), barTop=bottom-fill;
                    paint.setColor(colorOf(R.color.zz_fg_green));
                    canvas.drawRect(center-slot*.27f,barTop,center+slot*.27f,bottom,paint);
                    paint.setColor(colorOf(R.color.zz_game_ink));
                    // The number is kept inside the plot even for a full-height bar.
                    canvas.drawText(Integer.toString(measured),center,Math.max(top,barTop-7f),paint);
                }
            }
        }
    }
}
