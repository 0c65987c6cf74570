/*
 * Runs a three-question model exercise whose whole progress lives in a seven-integer JSON array
 * read from the session through values(). Each action copies that array, edits slots, commits it
 * through saveState, and then the view is rebuilt. The order is: open the source, toggle layers,
 * inspect (a scheduled check that copies the layer bitmask into slot 2), answer, and save (which
 * sets slot 6 only when the answers match). The revision counter and the pending flag keep a stale
 * check callback from writing state and block input while a check runs.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.widget.LinearLayout;

import com.bravavia.zanzan.R;

public final class ModelQuestionView extends LinearLayout {
    public final org.json.JSONObject scenario;
    public final EarlySortView.EarlySortHost session;
    /**
     * Created only for scenarios with visualModel335 set; it then renders everything and is
     * refreshed on each rebuild.
     */
    public ModelStepView visualView;
    public android.widget.TextView traceLabel;
    /**
     * The state array that was current when a check started; later code compares it by reference
     * against getState() to see whether anything was committed in between.
     */
    public org.json.JSONArray lastState;
    /**
     * Bumped by reset and at the start and end of every check; a scheduled callback acts only
     * while its captured value still equals this.
     */
    public int revision;
    /**
     * True from the start of a check until its completion runs or reset clears it; canInteract is
     * false meanwhile.
     */
    public boolean pending;
    /**
     * Cache key of the last non-visual build; clearing it in reset forces the next rebuildViews to
     * redraw.
     */
    public String lastKey = "";
    public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();

    public ModelQuestionView(Context context, org.json.JSONObject scenario,
            EarlySortView.EarlySortHost session) {
        super(context);
        this.scenario = scenario;
        this.session = session;
        setOrientation(VERTICAL);
        rebuildViews();
    }

    // Updates the trace label while a layer check is still running for the same revision and state.
    public static void onCheckProgress(ModelQuestionView view, int expectedRevision,
            org.json.JSONArray state, Float progress) {
        // All three guards must hold, so progress from an outdated check, a stopped session or a
        // changed state is ignored; for example progress 0.3 shows check_layers and 0.7 shows
        // check_missing.
        if (expectedRevision == view.revision && view.session.isInteractive()
                && view.getState() == state) {
            view.traceLabel.setText(view.getText(progress.floatValue() < 0.5F
                    ? R.string.zz_md78_check_layers : R.string.zz_md78_check_missing));
        }
    }

    public static boolean isComplete(org.json.JSONObject scenario, org.json.JSONArray state) {
        // Slot 6 equal to 1 means saved, and it counts only on top of a valid, matching state.
        return isValidState(scenario, state) && matchesAnswers(scenario, state)
                && state.optInt(6) == 1;
    }

    public static boolean matchesAnswers(org.json.JSONObject scenario, org.json.JSONArray state) {
        org.json.JSONArray answers = scenario.optJSONArray("modelAnswers");
        // Needs the source opened, a check taken on the current bitmask, every modelRequired bit
        // set and no bit outside modelAllowed (default 7, all three layers). Example: with
        // required 5, bitmask 7 passes but 3 fails (3 & 5 = 1). With allowed 5, bitmask 7 fails (7
        // & ~5 = 2). The three answers must also equal modelAnswers.
        return answers != null && state.optInt(0) == 1
                && state.optInt(2) == state.optInt(1)
                && (state.optInt(1) & scenario.optInt("modelRequired"))
                == scenario.optInt("modelRequired")
                && (state.optInt(1) & ~scenario.optInt("modelAllowed", 7)) == 0
                && state.optInt(3) == answers.optInt(0)
                && state.optInt(4) == answers.optInt(1)
                && state.optInt(5) == answers.optInt(2);
    }

    // State layout: [0] source opened, [1] layer bitmask, [2] checked layers (-1 if unchecked),
    // [3..5] chosen answers (-1 if none), [6] saved flag.
    public static boolean isValidState(org.json.JSONObject scenario, org.json.JSONArray state) {
        // A null array or one of any length other than seven is rejected.
        if (state == null || state.length() != 7) return false;
        // Per-slot inclusive ranges matching the layout above; the bitmask covers three layers, so
        // it runs 0 to 7.
        int[] min = {0, 0, -1, -1, -1, -1, 0};
        int[] max = {1, 7, 7, 2, 2, 2, 1};
        for (int i = 0; i < 7; i++) {
            Object value = state.opt(i);
            // The value must be a Number whose double equals its int, so a string such as "1" or a
            // fraction such as 1.5 (read by optInt as 1) is rejected.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != state.optInt(i)
                    || state.optInt(i) < min[i] || state.optInt(i) > max[i]) return false;
        }
        // Before the source is opened, slots 2 to 6 must all hold their defaults; the layer
        // bitmask is not restricted here.
        if (state.optInt(0) == 0 && (state.optInt(2) != -1 || state.optInt(3) != -1
                || state.optInt(4) != -1 || state.optInt(5) != -1
                || state.optInt(6) != 0)) return false;
        // A recorded check must equal the current bitmask, so toggling a layer after a check
        // leaves an invalid state unless the check is cleared.
        if (state.optInt(2) != -1 && state.optInt(2) != state.optInt(1)) return false;
        // Answers may be set only after a check, and the saved flag is allowed only when the
        // answers match.
        return (state.optInt(3) < 0 && state.optInt(4) < 0 && state.optInt(5) < 0
                || state.optInt(2) != -1)
                && (state.optInt(6) == 0 || matchesAnswers(scenario, state));
    }

    public boolean startVerify() {
        // Inspecting needs the source opened and no check already pending.
        if (!canInteract() || getState().optInt(0) != 1) return false;
        org.json.JSONArray next = copyState();
        // Clears the check, the answers and the saved flag first, so a result from an earlier
        // bitmask never survives a new inspection.
        for (int index = 2; index <= 5; index++) setStateValue(next, index, -1);
        setStateValue(next, 6, 0);
        if (saveState(next)) {
            // Cancels any earlier scheduled check and bumps the revision before this check claims
            // its own.
            reset();
            pending = true;
            // Captured before rebuildViews, because rebuildViews resets a pending check whose
            // state no longer matches lastState.
            lastState = getState();
            int expectedRevision = ++revision;
            rebuildViews();
            // Waits 1000 and then runs the completion, which returns at once if reset or another
            // check has changed the revision.
            scheduler.schedule(1000, new ArtworkFloatConsumer(this, expectedRevision, lastState), () -> {
                if (expectedRevision != revision) return;
                // Moves the revision on so that progress arriving after completion no longer
                // updates the label.
                revision++;
                pending = false;
                // If the session stopped being interactive or a different state was committed, the
                // check is dropped and only the views are refreshed.
                if (!session.isInteractive() || getState() != lastState) {
                    rebuildViews();
                    return;
                }
                org.json.JSONArray original = copyState();
                // Records the check by copying the bitmask into slot 2; for example bitmask 5
                // gives slot 2 = 5.
                setStateValue(original, 2, original.optInt(1));
                if (saveState(original)) session.speakFlush(getText(R.string.zz_md78_checked), false);
            });
            return true;
        }
        return false;
    }

    @Override
    public void onDetachedFromWindow() {
        reset();
        super.onDetachedFromWindow();
    }

    public void reset() {
        // Stops the visual view's own pending work; the scheduler is stopped separately below.
        if (visualView != null) visualView.cancelPending();
        revision++;
        pending = false;
        scheduler.stop();
        lastKey = "";
    }

    public boolean canInteract() {
        return session.isInteractive() && !pending;
    }

    public boolean saveState(org.json.JSONArray state) {
        // A state identical in serialized form to the current one counts as committed without
        // calling tryCommit, and the views are rebuilt whether or not the commit succeeds.
        boolean committed = state.toString().equals(getState().toString())
                || session.tryCommit(state);
        rebuildViews();
        return committed;
    }

    public void rebuildViews() {
        // A check in flight is cancelled once the stored state differs by reference from the one
        // it started on.
        if (pending && getState() != lastState) reset();
        // The visual variant hands all rendering to ModelStepView, which is created once and
        // refreshed on every call.
        if (scenario.optBoolean("visualModel335")) {
            if (visualView == null) {
                removeAllViews();
                visualView = new ModelStepView(getContext(), this);
                addView(visualView, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
            }
            visualView.refresh();
            return;
        }
        // Button enabled states and the trace label depend on interactivity and pending, so both
        // are part of the key along with the state.
        String key = getState() + ":" + session.isInteractive() + ":" + pending;
        if (key.equals(lastKey)) return;
        lastKey = key;
        removeAllViews();
        org.json.JSONArray state = getState();
        addButton(getText(R.string.zz_md78_source), "md-source", this::selectSource, false);
        // Until the source is opened, only the source button is shown.
        if (state.optInt(0) != 1) return;
        addView(createLabel(scenario.optString("scenario")));
        addView(createLabel(getText(R.string.zz_md78_layers)));
        org.json.JSONArray layers = scenario.optJSONArray("modelLayers");
        for (int index = 0; index < 3; index++) {
            int layer = index;
            // The button is shown as selected when its bit is set; for example bitmask 5 selects
            // layers 0 and 2.
            addButton(layers.optString(index), "md-layer:" + index,
                    () -> selectLayer(layer), (state.optInt(1) & 1 << index) != 0);
        }
        addView(new ModelDiagramView(getContext(), scenario, state.optInt(1)),
                new LayoutParams(LayoutParams.MATCH_PARENT,
                        getDimenPixels(R.dimen.zz_md78_diagram)));
        org.json.JSONArray descriptions = scenario.optJSONArray("modelDescriptions");
        for (int index = 0; index < 3; index++) {
            // A description label is added only for each layer whose bit is set.
            if ((state.optInt(1) & 1 << index) != 0) addView(createLabel(descriptions.optString(index)));
        }
        addButton(getText(R.string.zz_md78_inspect), "md-inspect", this::startVerify, false);
        // Pending shows check_layers, slot 2 equal to -1 shows edited, and anything else shows
        // checked.
        traceLabel = createLabel(pending ? getText(R.string.zz_md78_check_layers)
                : state.optInt(2) < 0 ? getText(R.string.zz_md78_edited)
                : getText(R.string.zz_md78_checked));
        traceLabel.setTag("md-trace");
        addView(traceLabel);
        // Questions and the save button appear only after a check has been recorded.
        if (state.optInt(2) >= 0) {
            org.json.JSONArray questions = scenario.optJSONArray("modelQuestions");
            org.json.JSONArray choices = scenario.optJSONArray("modelChoices");
            for (int index = 0; index < 3; index++) {
                int row = 3 + index;
                addView(createLabel(questions.optString(index)));
                for (int column = 0; column < 3; column++) {
                    int selected = column;
                    addButton(choices.optJSONArray(index).optString(column),
                            "md-answer:" + row + ":" + column,
                            () -> submitAnswer(row, selected),
                            state.optInt(row) == column);
                }
            }
            addButton(getText(R.string.zz_md78_save), "md-confirm", this::submit, false);
        }
    }

    public boolean selectSource() {
        if (!canInteract()) return false;
        org.json.JSONArray next = copyState();
        // Only slot 0 changes; the scenario text is spoken after a successful commit.
        setStateValue(next, 0, 1);
        boolean committed = saveState(next);
        if (committed) session.speak(scenario.optString("scenario"));
        return committed;
    }

    public boolean selectLayer(int layer) {
        if (!canInteract() || getState().optInt(0) != 1 || layer < 0 || layer > 2) return false;
        org.json.JSONArray next = copyState();
        // XOR toggles one layer, so bitmask 5 with layer 1 becomes 7 and toggling it again gives
        // 5.
        setStateValue(next, 1, next.optInt(1) ^ 1 << layer);
        // Any change of layer voids the check, the answers and the saved flag, which keeps
        // isValidState true.
        for (int index = 2; index <= 5; index++) setStateValue(next, index, -1);
        setStateValue(next, 6, 0);
        return saveState(next);
    }

    public boolean submitAnswer(int row, int answer) {
        // Answers are accepted only after a check, for rows 3 to 5 and choices 0 to 2, and each
        // one clears the saved flag.
        if (!canInteract() || getState().optInt(2) == -1
                || row < 3 || row > 5 || answer < 0 || answer > 2) return false;
        org.json.JSONArray next = copyState();
        setStateValue(next, row, answer);
        setStateValue(next, 6, 0);
        return saveState(next);
    }

    public boolean submit() {
        if (!canInteract()) return false;
        // Wrong answers trigger the repair prompt and save nothing.
        if (!matchesAnswers(scenario, getState())) {
            reportRepair();
            return false;
        }
        org.json.JSONArray next = copyState();
        setStateValue(next, 6, 1);
        return saveState(next);
    }

    public android.widget.TextView createLabel(String text) {
        android.widget.TextView label = new android.widget.TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_pt74_text));
        int gap = getDimenPixels(R.dimen.zz_game_gap);
        label.setPadding(gap, gap, gap, gap);
        return label;
    }

    public android.widget.TextView addButton(String text, String tag, Runnable action,
            boolean selected) {
        android.widget.TextView button = createLabel(text);
        button.setTag(tag);
        button.setMinHeight(getDimenPixels(R.dimen.zz_pt74_touch));
        int gap = getDimenPixels(R.dimen.zz_game_gap);
        // The extra right padding leaves room for the selection mark.
        button.setPadding(gap, gap, gap + getDimenPixels(R.dimen.zz_pt74_mark), gap);
        button.setFocusable(true);
        // Enabled state is fixed when the button is built; the rebuild key includes interactivity
        // and pending, so a change in either rebuilds the buttons.
        button.setEnabled(canInteract());
        button.setBackground(new ButtonBackground(button, false));
        button.setSelected(selected);
        button.setOnClickListener(ignored -> action.run());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
        addView(button, params);
        return button;
    }

    public int getDimenPixels(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    public String getHeaderText() {
        // The visual variant reads its header from visualModel335Data and the plain variant from
        // displayPrompt.
        return scenario.optBoolean("visualModel335")
                ? scenario.optJSONObject("visualModel335Data").optString("header")
                : scenario.optString("displayPrompt");
    }

    public org.json.JSONArray getState() {
        return session.values();
    }

    public org.json.JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(getState());
    }

    public void setStateValue(org.json.JSONArray target, int index, int value) {
        EarlySortView.putValue(target, index, value);
    }

    public String getText(int resId, Object... args) {
        return getContext().getString(resId, args);
    }

    public void reportRepair() {
        // The repair text is passed first to speakFlush with true and then to speak.
        session.speakFlush(scenario.optString("repair"), true);
        session.speak(scenario.optString("repair"));
    }
}
