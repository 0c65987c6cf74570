/*
 * Runs a timed estimation activity as a vertical list of views, driven by a five-number state
 * array held by the host. The player first picks one of three estimates, then steps through three
 * picture slides while the time spent is measured. In the planning phase the player picks one of
 * four options within the seconds left of the budget and confirms it. Each move copies the host's
 * state, changes one or two entries, validates it with isValidState and asks the host to commit,
 * and only then is the content rebuilt. Lifecycle and focus callbacks stop or restart the running
 * slide interval.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimedBoardView extends LinearLayout {
    public final JSONObject config;
    public final EarlySortView.EarlySortHost host;
    /**
     * SystemClock.elapsedRealtime at the start of the uncommitted slide interval; 0 means nothing
     * is being timed.
     */
    public long startedAt;
    public boolean paused;
    public boolean windowFocused = true;
    /**
     * State text plus the interactive flag from the last rebuild. rebuildContent skips rebuilding
     * its views while this is unchanged.
     */
    public String lastState = "";
    public TimeStageView visualHelper;

    public TimedBoardView(Context context, JSONObject config, EarlySortView.EarlySortHost host) {
        super(context);
        this.config = config;
        this.host = host;
        setOrientation(VERTICAL);
        rebuildContent();
    }

    // State layout: [estimate index, slide, elapsed ms, chosen option, confirmed flag]
    public static boolean isValidState(JSONObject config, JSONArray values) {
        // Each of the five entries must be a whole Number. Before an estimate, every entry must be
        // at its start value. Slide 0 goes with zero elapsed and any later slide with non-zero
        // elapsed. A choice or confirmation is allowed only after all three slides, and a
        // confirmed choice must still be affordable. For example, [1, 2, 8000, -1, 0] passes,
        // while [1, 2, 0, -1, 0] fails the elapsed check.
        if(values == null || values.length() != 5) return false;
        for(int index = 0; index < 5; index++) {
            Object value = values.opt(index);
            if(!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) return false;
        }
        int answer = values.optInt(0), slide = values.optInt(1), elapsed = values.optInt(2), choice = values.optInt(3), confirmed = values.optInt(4);
        if(answer < -1 || answer > 2 || slide < 0 || slide > 3 || elapsed < 0 || elapsed > 86400000 || choice < -1 || choice > 3 || confirmed < 0 || confirmed > 1) return false;
        if(answer < 0) return slide == 0 && elapsed == 0 && choice == -1 && confirmed == 0;
        if((slide == 0 && elapsed != 0) || (slide > 0 && elapsed == 0)) return false;
        if(slide < 3 && (choice != -1 || confirmed != 0)) return false;
        return confirmed != 1 || choice >= 0 && isAffordable(config, values, choice);
    }

    public static boolean isCompleted(JSONObject config, JSONArray values) {
        return isValidState(config, values) && values.optInt(1) == 3 && values.optInt(4) == 1;
    }

    /**
     * Drops the running interval without committing it, so time since the last committed slide is
     * not counted.
     */
    public void stopTimer() {
        startedAt = 0;
        paused = true;
        if(visualHelper != null) visualHelper.clearPress();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Timing restarts from the moment of attach; time spent detached is not added.
        paused = false;
        startedAt = 0;
        rebuildContent();
    }

    @Override
    public void onDetachedFromWindow() {
        stopTimer();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        windowFocused = focused;
        super.onWindowFocusChanged(focused);
        // When focus returns, rebuildContent restarts the interval from now, so time without focus
        // is not counted either.
        if(!focused) stopTimer(); else {
            paused = false;
            startedAt = 0;
            rebuildContent();
        }
        if(visualHelper != null) visualHelper.refreshState();
    }

    public boolean estimate(int index) {
        // Accepted only while no estimate has been made. On success, timing starts and the first
        // slide is spoken.
        if(index < 0 || index > 2 || host.values().optInt(0) >= 0) return false;
        JSONArray values = copyState();
        putValue(values, 0, index);
        boolean accepted = commitState(values);
        if(accepted) {
            startedAt = SystemClock.elapsedRealtime();
            host.speak(config.optJSONArray("slides").optString(0));
        }
        return accepted;
    }

    /** remainingBudget in milliseconds while the slides run, counting the interval not yet committed. */
    public long remainingMillis() {
        // Committed elapsed time plus the live interval, subtracted from the budget, which is 60 s
        // when unset. With a 60 s budget, 12,500 ms committed and 2,000 ms running, this returns
        // 45,500.
        long used = host.values().optInt(2) + (startedAt == 0 ? 0L : SystemClock.elapsedRealtime() - startedAt);
        return Math.max(0L, config.optInt("budget", 60) * 1000L - used);
    }

    public boolean advanceSlide() {
        JSONArray values = host.values();
        if(!host.isInteractive() || values.optInt(0) < 0 || values.optInt(1) >= 3) return false;
        long now = SystemClock.elapsedRealtime();
        // A tap with no running interval only starts timing and speaks the instruction. It commits
        // nothing and returns false.
        if(startedAt == 0) {
            paused = false;
            startedAt = now;
            host.speakFlush(currentInstruction(), false);
            return false;
        }
        JSONArray next = copyState();
        putValue(next, 1, values.optInt(1) + 1);
        // Adds at least 1 ms so that slide 1 onward never carries zero elapsed, which isValidState
        // rejects. The total is capped at the same day-long limit that the check allows.
        putValue(next, 2, (int) Math.min(86_400_000L, values.optInt(2) + Math.max(1L, now - startedAt)));
        if(!commitState(next)) return false;
        // Timing stops once the third slide is done; otherwise the next slide's interval starts
        // now.
        startedAt = next.optInt(1) >= 3 ? 0 : now;
        host.speak(next.optInt(1) < 3 ? config.optJSONArray("slides").optString(next.optInt(1)) : currentInstruction());
        return true;
    }

    public boolean chooseOption(int index) {
        if(!host.isInteractive() || host.values().optInt(1) != 3 || index < 0 || index > 3) return false;
        if(!isAffordable(config, host.values(), index)) {
            host.speakFlush(getContext().getString(R.string.zz_t179_over), true);
            return false;
        }
        JSONArray values = copyState();
        putValue(values, 3, index);
        // Picking an option clears any earlier confirmation, so the player must confirm again.
        putValue(values, 4, 0);
        return commitState(values);
    }

    public boolean submitAnswer() {
        // Requires an existing choice. commitState still checks interactivity and affordability.
        if(host.values().optInt(1) != 3 || host.values().optInt(3) < 0) return false;
        JSONArray values = copyState();
        putValue(values, 4, 1);
        boolean accepted = commitState(values);
        if(accepted) {
            host.speakFlush(config.optString("result"), false);
        }
        return accepted;
    }

    public void speakInstruction() {
        host.speakFlush(currentInstruction(), true);
        host.speak(currentInstruction());
    }

    public void rebuildContent() {
        JSONArray values = host.values();
        String key = values + ":" + host.isInteractive();
        // The timer is cleared outside the slide phase. It is restarted when not paused and either
        // not running or the state has changed. This runs even when the early return below leaves
        // the views as they are.
        if(values.optInt(0) < 0 || values.optInt(1) >= 3 || !host.isInteractive()) startedAt = 0;
        else if(!paused && (startedAt == 0 || !key.equals(lastState))) startedAt = SystemClock.elapsedRealtime();
        if(key.equals(lastState)) return;
        lastState = key;
        // With the visualTime383 flag set, layout is handed to a single TimeStageView, which is
        // created on first use and only refreshed after that.
        if(config.optBoolean("visualTime383")) {
            if(visualHelper == null) {
                removeAllViews();
                visualHelper = new TimeStageView(getContext(), this);
                addView(visualHelper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            visualHelper.refreshState();
            return;
        }
        removeAllViews();
        if(values.optInt(0) < 0) for(int index = 0; index < 3; index++) {
            final int choice = index;
            addChoiceButton(getContext().getString(R.string.zz_t179_estimate, config.optJSONArray("estimates").optInt(index)), "t179-estimate:" + index, () -> estimate(choice), false);
        } else if(values.optInt(1) < 3) {
            int slide = values.optInt(1);
            ImageView board = new ImageView(getContext());
            board.setTag("t179-board");
            // In this branch slide is 0 to 2, so it picks one of the three prop names.
            board.setImageDrawable(new GamePropDrawable(getContext(), new String[]{"house", "plant", "book"}[slide]));
            board.setContentDescription(config.optJSONArray("slides").optString(slide));
            board.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(board, new LayoutParams(LayoutParams.MATCH_PARENT, dimensionPx(R.dimen.zz_sc178_board)));
            addView(createLabel(config.optJSONArray("slides").optString(slide)));
            addChoiceButton(getContext().getString(slide == 2 ? R.string.zz_t179_finish : R.string.zz_t179_next), "t179-next", this::advanceSlide, false);
        } else {
            // Planning phase. The record line shows the chosen estimate, the used seconds and the
            // remaining seconds, and a goal line is added once no seconds are left.
            addView(createLabel(getContext().getString(R.string.zz_t179_record,
                    config.optJSONArray("estimates").optInt(values.optInt(0)), usedSeconds(values), remainingBudget(config, values))));
            if(remainingBudget(config, values) == 0) addView(createLabel(config.optString("goalSpeech")));
            for(int option = 0; option < 4; option++) {
                final int choice = option;
                addChoiceButton(config.optJSONArray("labels").optString(option), "t179-choice:" + option, () -> chooseOption(choice), values.optInt(3) == option);
            }
            addChoiceButton(getContext().getString(R.string.zz_t179_keep), "t179-confirm", this::submitAnswer, values.optInt(4) == 1);
        }
    }

    public TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_sc178_text));
        label.setGravity(Gravity.CENTER);
        int padding = dimensionPx(R.dimen.zz_game_gap);
        label.setPadding(padding, padding, padding, padding);
        return label;
    }

    public void addChoiceButton(String label, String tag, Runnable action, boolean selected) {
        TextView button = createLabel(label);
        button.setTag(tag);
        // Buttons are disabled while the host is not interactive, matching the checks in the
        // action methods.
        button.setEnabled(host.isInteractive());
        button.setFocusable(true);
        button.setMinHeight(dimensionPx(R.dimen.zz_sc178_touch));
        button.setBackground(new ButtonBackground(button, selected));
        button.setOnClickListener(view -> action.run());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dimensionPx(R.dimen.zz_game_gap), 0, 0);
        addView(button, params);
    }

    public String currentInstruction() {
        JSONArray values = host.values();
        // Instruction index by phase: 0 before an estimate, 1 during the slides, 2 in planning.
        int index = values.optInt(0) < 0 ? 0 : values.optInt(1) < 3 ? 1 : 2;
        return config.optJSONArray("instructions").optString(index);
    }

    public String currentPrompt() {
        // Prompt text per phase, in the same order as currentInstruction.
        if(host.values().optInt(0) < 0) return "估一估要多久";
        if(host.values().optInt(1) < 3) return "看看这三幅图";
        return "安排剩下的时间";
    }

    public long totalElapsedMs() {
        // Unlike remainingMillis, this leaves out the live interval while paused or not
        // interactive.
        return host.values().optInt(2) + (startedAt <= 0 || paused || !host.isInteractive() ? 0 : Math.max(0, SystemClock.elapsedRealtime() - startedAt));
    }

    public JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(host.values());
    }

    public void putValue(JSONArray values, int index, int value) {
        try {
            values.put(index, value);
        } catch(JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    public boolean commitState(JSONArray values) {
        // Local validation runs before the host is asked, and content is rebuilt only after the
        // host accepts.
        if(!host.isInteractive() || !isValidState(config, values) || !host.tryCommit(values)) return false;
        rebuildContent();
        return true;
    }

    public int dimensionPx(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public static int usedSeconds(JSONArray values) {
        // Rounds up to whole seconds, so 12,500 ms counts as 13 s and 0 ms as 0 s.
        return (values.optInt(2) + 999) / 1000;
    }

    public static int remainingBudget(JSONObject config, JSONArray values) {
        // Never below zero. With a budget of 60 and 13 used seconds, this is 47.
        return Math.max(0, config.optInt("budget", 60) - usedSeconds(values));
    }

    public static boolean isAffordable(JSONObject config, JSONArray values, int option) {
        // Option 3 is always allowed. Options 0 to 2 cost the seconds listed in options and need
        // at least that many left, so a 30 s option fits in 47 s but a 50 s option does not.
        return option == 3 || option >= 0 && option < 3 && config.optJSONArray("options").optInt(option) <= remainingBudget(config, values);
    }
}
