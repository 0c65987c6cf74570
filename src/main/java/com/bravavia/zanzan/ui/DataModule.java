/*
 * A vertical panel for a flow-repair puzzle: the player shows the scenario, picks an option for
 * each of four rules, runs test cases, reviews the results and confirms. All progress lives in a
 * nine-slot JSONArray owned by the host. Every change goes through cloneState, setFlag and
 * saveState, which commits through the host and re-renders. runCase plays a case through the
 * animator and tags its callbacks with runToken, so reset or a newer run makes older callbacks do
 * nothing. When visualFlow364 is set, drawing is handed to FlowVisualView; otherwise refresh
 * rebuilds plain text views.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DataModule extends LinearLayout {
  /**
   * Keys read from this config are visualFlow364, displayPrompt, scenario, repair and flowCases,
   * an array of objects with title, description and type.
   */
  public final JSONObject flowConfig;
  public final EarlySortView.EarlySortHost host;
  public GameExperienceView.Scheduler animator = new HideSeekWorkshopView.HandlerTicker();
  public FlowVisualView visualView;

  /**
   * Local UI selection only, never committed: selectedRule (0 to 3) picks which rule's option list
   * is shown, and selectedCase indexes flowCases.
   */
  public int selectedRule;
  public int selectedCase;
  /**
   * Incremented by reset and by each run's completion. Callbacks compare the token they captured
   * against it and bail out when it no longer matches.
   */
  public int runToken;
  public int highlightedStep = -1;
  public boolean busy;
  /**
   * The exact array instance captured when a run starts. refresh compares it by reference, so any
   * commit that replaces the host's array cancels the run.
   */
  public JSONArray lastState;
  /**
   * Render key from the last text-mode rebuild. Setting it to empty forces the next refresh to
   * rebuild.
   */
  public String lastSignature = "";
  public TextView traceView;

  public DataModule(Context context, JSONObject flowConfig, EarlySortView.EarlySortHost host) {
    super(context);
    this.flowConfig = flowConfig;
    this.host = host;
    setOrientation(VERTICAL);
    refresh();
  }

  public String getPrompt() {
    return flowConfig.optBoolean("visualFlow364")
      ? "帮书屋修好流程"
      : flowConfig.optString("displayPrompt");
  }

  /**
   * Sets slot 0 to 1. saveState also returns true when nothing changed, so the scenario is spoken
   * again on a repeat tap.
   */
  public boolean showScenario() {
    if (!canAct()) return false;
    JSONArray next = cloneState();
    setFlag(next, 0, 1);
    boolean changed = saveState(next);
    if (changed) host.speak(flowConfig.optString("scenario"));
    return changed;
  }

  /**
   * Changes only the local selection and re-renders. It requires the scenario to be shown, and
   * nothing is committed.
   */
  public void selectRule(int rule) {
    if (!canAct() || getState().optInt(0) != 1 || rule < 0 || rule > 3) return;
    selectedRule = rule;
    refresh();
  }

  public void showCaseDescription(int index) {
    if (!canAct() || getState().optInt(0) != 1
      || index < 0 || index >= flowConfig.optJSONArray("flowCases").length()) return;
    selectedCase = index;
    highlightedStep = -1;
    refresh();
    host.speak(flowConfig.optJSONArray("flowCases").optJSONObject(index).optString("description"));
  }

  /**
   * flag 1 to 4 is a rule slot. Flags 1 and 2 accept 0 to 2 and flags 3 and 4 accept 0 to 1,
   * matching the maxima in isValidState. Choosing the current value returns true without a commit.
   */
  public boolean chooseOption(int flag, int value) {
    if (!canAct() || getState().optInt(0) != 1 || flag < 1 || flag > 4
      || value < 0 || value > (flag > 2 ? 1 : 2)) return false;
    JSONArray next = cloneState();
    if (next.optInt(flag) == value) return true;
    setFlag(next, flag, value);
    // Case results depend on the rules, so any rule change clears the run mask, the pass mask, the
    // review (back to -1) and the confirmation.
    setFlag(next, 5, 0);
    setFlag(next, 6, 0);
    setFlag(next, 7, -1);
    setFlag(next, 8, 0);
    highlightedStep = -1;
    return saveState(next);
  }

  public boolean runCase(int index) {
    if (!canAct() || getState().optInt(0) != 1
      || index < 0 || index >= flowConfig.optJSONArray("flowCases").length()) return false;
    selectedCase = index;
    JSONArray next = cloneState();
    // Clears only this case's bits before committing, so it shows as not run while it animates.
    // For example, index 2 gives bit 4, and a run mask of 7 becomes 3.
    int bit = 1 << index;
    setFlag(next, 5, next.optInt(5) & ~bit);
    setFlag(next, 6, next.optInt(6) & ~bit);
    setFlag(next, 7, -1);
    setFlag(next, 8, 0);
    if (!saveState(next)) return false;
    // Cancels any earlier animation and invalidates its token before marking this run busy.
    reset();
    busy = true;
    // The state is read after the save, so the reference checks in the callbacks match the
    // committed array.
    JSONArray state = getState();
    lastState = state;
    int token = ++runToken;
    CaseResult result = resolveCase(
      flowConfig.optJSONArray("flowCases").optJSONObject(index).optString("type"), state);
    refresh();
    // The run lasts one tick per trace step: 800 per step in visual mode, otherwise 400. A
    // four-step case in text mode is scheduled for 1600.
    animator.schedule(result.textIds.length * (flowConfig.optBoolean("visualFlow364") ? 800 : 400),
      progress -> applyProgress(this, token, state, result, progress),
      () -> {
        if (token != runToken) return;
        // Advances the token so that any progress callback arriving late is dropped.
        runToken++;
        busy = false;
        // If the host stopped being interactive or the state was replaced during the run, the view
        // only re-renders and records no result.
        if (!host.isInteractive() || getState() != state) {
          refresh();
          return;
        }
        JSONArray done = cloneState();
        // The case is always marked as run, but its pass bit is set only on success, which keeps
        // the pass mask equal to what computeCheckedMask derives.
        setFlag(done, 5, done.optInt(5) | bit);
        if (result.passed) setFlag(done, 6, done.optInt(6) | bit);
        if (saveState(done)) {
          host.speakFlush(getText(
            result.passed ? R.string.zz_fl73_case_ok : R.string.zz_fl73_case_issue),
            !result.passed);
        }
      });
    return true;
  }

  /**
   * Allowed only once every case has run. 0 means the flow needs repair and 1 means everything
   * checks out. Any earlier confirmation is cleared.
   */
  public boolean review(int decision) {
    if (!canAct() || getState().optInt(5) != allCasesMask(flowConfig)
      || decision < 0 || decision > 1) return false;
    JSONArray next = cloneState();
    setFlag(next, 7, decision);
    setFlag(next, 8, 0);
    return saveState(next);
  }

  public boolean confirm() {
    if (!canAct()) return false;
    // These are the same conditions isSolved requires for a confirmed state. When any of them
    // fails, the player hears a repair hint instead.
    if (getState().optInt(5) != allCasesMask(flowConfig)
      || getState().optInt(6) != allCasesMask(flowConfig) || getState().optInt(7) != 1) {
      showRepairHint();
      return false;
    }
    JSONArray next = cloneState();
    setFlag(next, 8, 1);
    return saveState(next);
  }

  @Override public void onDetachedFromWindow() {
    reset();
    super.onDetachedFromWindow();
  }

  public void refresh() {
    // A run is cancelled once the host's state is no longer the array captured at its start.
    if (busy && getState() != lastState) reset();
    if (flowConfig.optBoolean("visualFlow364")) {
      // Visual mode adds its view once and delegates every later refresh to it.
      if (visualView == null) {
        visualView = new FlowVisualView(getContext(), this);
        addView(visualView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      }
      visualView.refresh();
      return;
    }
    // Holds the state's JSON text and the flags that change which buttons are enabled.
    // highlightedStep is not included; progress writes directly into traceView.
    String signature = getState() + ":" + host.isInteractive() + ":" + busy + ":"
      + selectedRule + ":" + selectedCase;
    if (signature.equals(lastSignature)) return;
    lastSignature = signature;
    removeAllViews();
    JSONArray state = getState();
    addButton(getText(R.string.zz_fl73_source), "fl-source", () -> showScenario(), false);
    // Until the scenario is shown, only the source button appears.
    if (state.optInt(0) != 1) return;
    addView(makeLabel(flowConfig.optString("scenario")));
    String[] rules = getResources().getStringArray(R.array.zz_fl73_rules);
    for (int i = 0; i < 4; i++) {
      int choice = i;
      addButton(rules[i], "fl-rule:" + (i + 1), () -> {
        selectedRule = choice;
        refresh();
      }, selectedRule == i);
    }
    // Indexed by selectedRule. Option button i is marked selected when state slot selectedRule+1
    // equals i.
    int[] choiceArrays = {R.array.zz_fl73_blank, R.array.zz_fl73_missing,
      R.array.zz_fl73_duplicate, R.array.zz_fl73_cancel};
    String[] choices = getResources().getStringArray(choiceArrays[selectedRule]);
    for (int i = 0; i < choices.length; i++) {
      int choice = i;
      addButton(choices[i], "fl-choice:" + i,
        () -> chooseOption(selectedRule + 1, choice), state.optInt(selectedRule + 1) == i);
    }
    addView(makeLabel(getText(R.string.zz_fl73_test)));
    JSONArray cases = flowConfig.optJSONArray("flowCases");
    for (int i = 0; i < cases.length(); i++) {
      JSONObject item = cases.optJSONObject(i);
      int bit = 1 << i;
      // A case shows as not run when its run bit is clear, checked when its pass bit is set, and
      // as a problem otherwise.
      String status = (state.optInt(5) & bit) == 0
        ? getText(R.string.zz_fl73_not_run)
        : (state.optInt(6) & bit) != 0
          ? getText(R.string.zz_fl73_checked)
          : getText(R.string.zz_fl73_problem);
      int select = i;
      addButton(item.optString("title") + " · " + status, "fl-case:" + i,
        () -> runCase(select), selectedCase == i);
    }
    JSONObject selected = cases.optJSONObject(selectedCase);
    addView(makeLabel(selected.optString("description")));
    CaseResult selectedResult = resolveCase(selected.optString("type"), state);
    // Shows a running message while busy and a start prompt before the selected case has run.
    // Otherwise it shows the full trace, since a max of the last index adds the record line.
    traceView = makeLabel(busy
      ? getText(R.string.zz_fl73_running)
      : (state.optInt(5) & (1 << selectedCase)) == 0
        ? getText(R.string.zz_fl73_start_test)
        : buildTrace(selectedResult, selectedResult.textIds.length - 1));
    traceView.setTag("fl-trace");
    addView(traceView);
    // The review and confirm buttons appear only after every case has run.
    if (state.optInt(5) == allCasesMask(flowConfig)) {
      addButton(getText(R.string.zz_fl73_need_repair), "fl-review:0",
        () -> review(0), state.optInt(7) == 0);
      addButton(getText(R.string.zz_fl73_all_checked), "fl-review:1",
        () -> review(1), state.optInt(7) == 1);
      addButton(getText(R.string.zz_fl73_confirm), "fl-confirm",
        () -> confirm(), false);
    }
  }

  // Advances the highlighted trace step while a case run is still current.
  public static void applyProgress(DataModule view, int token, JSONArray state, CaseResult result,
      Float progress) {
    if (token != view.runToken || !view.host.isInteractive() || view.getState() != state) return;
    // step is floor(progress × steps), capped at the last index. With 4 steps, 0.6 gives 2 and 1.0
    // gives 4, clamped to 3.
    int step = Math.min(result.textIds.length - 1, (int) (progress * result.textIds.length));
    // Skips redrawing while the step is unchanged.
    if (step == view.highlightedStep) return;
    view.highlightedStep = step;
    // Visual mode repaints its scene; text mode rewrites the trace up to the current step.
    if (view.visualView != null) view.visualView.sceneView.invalidate();
    else view.traceView.setText(view.buildTrace(result, step));
  }

  /**
   * Invalidates pending callbacks, stops the animator and clears the signature, so the next
   * refresh rebuilds from scratch.
   */
  public void reset() {
    if (visualView != null) visualView.clearPress();
    runToken++;
    busy = false;
    highlightedStep = -1;
    animator.stop();
    lastSignature = "";
  }

  public void showRepairHint() {
    host.speakFlush(flowConfig.optBoolean("visualFlow364")
      ? "改一改，再把本轮情况试完" : flowConfig.optString("repair"), true);
    // In visual mode a fixed line is spoken first with a flush, and the config's repair text is
    // queued after it.
    if (flowConfig.optBoolean("visualFlow364")) host.speak(flowConfig.optString("repair"));
  }

  public JSONArray getState() {
    return host.values();
  }

  public JSONArray cloneState() {
    return PlayLabWorkshopView.copyArray(getState());
  }

  public boolean saveState(JSONArray next) {
    // A next array whose JSON text equals the current state counts as saved without a commit.
    // refresh runs even when the host rejects the commit.
    boolean saved = next.toString().equals(getState().toString()) || host.tryCommit(next);
    refresh();
    return saved;
  }

  public TextView addButton(String text, String tag, Runnable action, boolean selected) {
    TextView button = makeLabel(text);
    button.setTag(tag);
    button.setMinHeight(getDimenPixels(R.dimen.zz_fl73_touch));
    button.setFocusable(true);
    // Enabled state is fixed when the button is built. busy and interactivity are part of the
    // signature, so a change in either rebuilds the buttons.
    button.setEnabled(canAct());
    button.setBackground(new ButtonBackground(button, false));
    button.setSelected(selected);
    button.setOnClickListener(view -> action.run());
    LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    int space = getDimenPixels(R.dimen.zz_game_gap) / 2;
    params.setMargins(space, space, space, space);
    addView(button, params);
    return button;
  }

  public TextView makeLabel(String text) {
    TextView view = new TextView(getContext());
    view.setText(text);
    view.setTextColor(getContext().getColor(R.color.zz_game_ink));
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_fl73_text));
    int space = getDimenPixels(R.dimen.zz_game_gap);
    view.setPadding(space, space, space, space);
    return view;
  }

  public String buildTrace(CaseResult result, int max) {
    StringBuilder text = new StringBuilder();
    // Joins step texts up to max with arrow separators. With max 1 and three steps, the result is
    // two steps and no record line.
    for (int i = 0; i <= max && i < result.textIds.length; i++) {
      if (i > 0) text.append("\n↓\n");
      text.append(getText(result.textIds[i]));
    }
    // The record count appears only once the last step is reached, so partial progress does not
    // reveal it.
    if (max >= result.textIds.length - 1) {
      text.append("\n").append(getText(R.string.zz_fl73_records, result.recordCount));
    }
    return text.toString();
  }

  // Traces one flow case through the four rule choices held at state indexes 1 to 4.
  public static CaseResult resolveCase(String type, JSONArray state) {
    int blankRule = state.optInt(1);
    int missingRule = state.optInt(2);
    int duplicateRule = state.optInt(3);
    int cancelRule = state.optInt(4);
    // Cancel cases depend only on the cancel rule: rule 1 passes with no record, and any other
    // value fails with one record.
    if (type.equals("cancel")) {
      if (cancelRule == 1) return new CaseResult(true, 0, R.string.zz_fl73_choose_book,
        R.string.zz_fl73_cancelled, R.string.zz_fl73_no_record);
      return new CaseResult(false, 1, R.string.zz_fl73_choose_book, R.string.zz_fl73_cancelled,
        R.string.zz_fl73_ignored_cancel, R.string.zz_fl73_one_record);
    }
    // Blank rule 2 stops every case that is not a cancel case before it starts, and only the blank
    // case counts as passed.
    if (blankRule == 2) return new CaseResult(type.equals("blank"), 0,
      R.string.zz_fl73_started, R.string.zz_fl73_block_all, R.string.zz_fl73_no_record);
    if (type.equals("missing")) {
      // Missing rule 0 loops and fails. Rule 1 passes by choosing again, and any other value
      // passes by cancelling.
      if (missingRule == 0) return new CaseResult(false, 0, R.string.zz_fl73_choose_book,
        R.string.zz_fl73_missing_book, R.string.zz_fl73_retry_missing,
        R.string.zz_fl73_retry_missing, R.string.zz_fl73_loop_stopped);
      if (missingRule == 1) return new CaseResult(true, 0, R.string.zz_fl73_choose_book,
        R.string.zz_fl73_missing_book, R.string.zz_fl73_choose_again, R.string.zz_fl73_no_record);
      return new CaseResult(true, 0, R.string.zz_fl73_choose_book,
        R.string.zz_fl73_missing_book, R.string.zz_fl73_cancelled, R.string.zz_fl73_no_record);
    }
    // Reached only with blank rule 0 or 1, because rule 2 returned earlier.
    if (type.equals("blank")) {
      if (blankRule == 1) return new CaseResult(true, 0, R.string.zz_fl73_choose_book,
        R.string.zz_fl73_empty_name, R.string.zz_fl73_ask_name, R.string.zz_fl73_no_record);
      return new CaseResult(false, 1, R.string.zz_fl73_choose_book,
        R.string.zz_fl73_empty_name, R.string.zz_fl73_empty_record);
    }
    if (type.equals("repairName")) {
      if (blankRule == 1) return new CaseResult(true, 1, R.string.zz_fl73_empty_name,
        R.string.zz_fl73_ask_name, R.string.zz_fl73_name_filled, R.string.zz_fl73_one_record);
      return new CaseResult(false, 1, R.string.zz_fl73_empty_name,
        R.string.zz_fl73_empty_record, R.string.zz_fl73_name_too_late);
    }
    if (type.equals("duplicate")) {
      // Only duplicate rule 1 keeps a single record after the second click. Any other value
      // produces two records and fails.
      if (duplicateRule == 1) return new CaseResult(true, 1, R.string.zz_fl73_name_filled,
        R.string.zz_fl73_one_record, R.string.zz_fl73_second_click, R.string.zz_fl73_same_record);
      return new CaseResult(false, 2, R.string.zz_fl73_name_filled,
        R.string.zz_fl73_one_record, R.string.zz_fl73_second_click, R.string.zz_fl73_two_records);
    }
    if (type.equals("normal")) {
      // Always passes unless blank rule 2 stopped it above.
      return new CaseResult(true, 1, R.string.zz_fl73_choose_book,
        R.string.zz_fl73_name_filled, R.string.zz_fl73_one_record);
    }
    // An unrecognised type fails with a single step.
    return new CaseResult(false, 0, R.string.zz_fl73_unknown_case);
  }

  // Bits of the cases that have been run and pass with the current rule choices.
  public static int computeCheckedMask(JSONObject config, JSONArray state) {
    int result = 0;
    JSONArray cases = config.optJSONArray("flowCases");
    for (int i = 0; i < cases.length(); i++) {
      // Cases that have not run are skipped, so the result is always a subset of the run mask.
      if ((state.optInt(5) & (1 << i)) == 0) continue;
      CaseResult outcome = resolveCase(cases.optJSONObject(i).optString("type"), state);
      if (outcome.passed) result |= 1 << i;
    }
    return result;
  }

  // State layout: [scenario shown, four rule choices, run mask, passed mask, review, confirmed].
  public static boolean isValidState(JSONObject config, JSONArray state) {
    if (state == null || state.length() != 9) return false;
    // Review is -1 when not yet decided, and both masks are capped at the all-cases mask.
    int[] minimum = {0, 0, 0, 0, 0, 0, 0, -1, 0};
    int[] maximum = {1, 2, 2, 1, 1, allCasesMask(config), allCasesMask(config), 1, 1};
    for (int i = 0; i < 9; i++) {
      Object raw = state.opt(i);
      // Each entry must be a Number with an integral value. For example, 1.5 fails because 1.5
      // differs from its optInt of 1, and the string "1" fails the instanceof check.
      if (!(raw instanceof Number) || ((Number) raw).doubleValue() != state.optInt(i)
        || state.optInt(i) < minimum[i] || state.optInt(i) > maximum[i]) return false;
    }
    // Pass bits must lie inside the run bits and must also match a fresh recomputation, so a pass
    // mask left stale by a rule change is rejected.
    if ((state.optInt(6) & ~state.optInt(5)) != 0
      || state.optInt(6) != computeCheckedMask(config, state)) return false;
    // Before the scenario is shown, no run, pass, review or confirmation may be recorded.
    if (state.optInt(0) == 0 && (state.optInt(5) != 0 || state.optInt(6) != 0
      || state.optInt(7) != -1 || state.optInt(8) != 0)) return false;
    if (state.optInt(7) >= 0 && state.optInt(5) != allCasesMask(config)) return false;
    // && binds tighter than ||, so any confirmed state needs full run and pass masks and a review
    // of 1.
    return state.optInt(8) == 0 || state.optInt(5) == allCasesMask(config)
      && state.optInt(6) == allCasesMask(config) && state.optInt(7) == 1;
  }

  public static int allCasesMask(JSONObject config) {
    // n cases give n low bits, so five cases give 31 and none give 0.
    return (1 << config.optJSONArray("flowCases").length()) - 1;
  }

  public static boolean isSolved(JSONObject config, JSONArray state) {
    return isValidState(config, state) && state.optInt(0) == 1
      && state.optInt(5) == allCasesMask(config) && state.optInt(6) == allCasesMask(config)
      && state.optInt(7) == 1 && state.optInt(8) == 1;
  }

  public void setFlag(JSONArray values, int flag, int value) {
    EarlySortView.putValue(values, flag, value);
  }

  public int getDimenPixels(int id) {
    return getResources().getDimensionPixelSize(id);
  }

  public String getText(int id, Object... values) {
    return getContext().getString(id, values);
  }

  public boolean canAct() {
    return host.isInteractive() && !busy;
  }

  public boolean isBusy() {
    return busy;
  }

  public int getSelectedRule() {
    return selectedRule;
  }

  public int getSelectedCase() {
    return selectedCase;
  }

  public int getHighlightedStep() {
    return highlightedStep;
  }

  /**
   * Result of tracing one case. textIds lists the step strings in order; their count sets both the
   * animation length and the highlight steps. recordCount fills the final record line.
   */
  public static final class CaseResult {
    public final boolean passed;
    public final int recordCount;
    public final int[] textIds;

    public CaseResult(boolean passed, int recordCount, int... textIds) {
      this.passed = passed;
      this.recordCount = recordCount;
      this.textIds = textIds;
    }
  }
}
