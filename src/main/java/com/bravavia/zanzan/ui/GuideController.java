/*
 * Shows one guided social-skills scenario, in one of five modes chosen by the JSON config ("turn",
 * "safety", "feeling", "help" or "hurt"), and lets the child answer it by tapping. All answer
 * state lives in a six-slot integer array owned by the session: the choose and submit methods copy
 * it, change slots and hand the copy to session.tryCommit, and rebuild redraws the choice rows
 * from whatever array the session then holds. A correct answer starts a timed animation through
 * scheduleTurn. The timer reports progress to BoardView or the overlay and, on completion, commits
 * the next state and speaks the configured response. A request counter and the identity of the
 * captured array let reset, detachment or outside changes cancel a running animation.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Either hosts a single GuidedPanelView (when visualLife197 is set) or a BoardView drawing
 * followed by rows of tappable choices. Both are rebuilt from session state.
 */
public final class GuideController extends LinearLayout {
    public final JSONObject config;
    public final EarlySortView.EarlySortHost session;
    public BoardView board;
    public GuidedPanelView overlay;
    /**
     * Snapshot of values, interactivity and pending from the last full rebuild. rebuild skips work
     * when the snapshot matches, and reset clears it to force the next rebuild.
     */
    public String stateKey = "";
    public boolean pending;
    /**
     * Animation progress from 0 to 1 while a request runs, and -1 when idle. BoardView treats any
     * negative value as "no animation running".
     */
    public float progress = -1f;
    /**
     * Incremented for each scheduled request and by reset and completion. Timer callbacks carry
     * the number they were created with and do nothing once it no longer matches.
     */
    public int requestSeq;
    /**
     * The exact array instance the session held when the running request was scheduled. It is
     * compared by reference to detect that the session moved on.
     */
    public JSONArray pendingValues;
    public GameExperienceView.Scheduler timer = new HideSeekWorkshopView.HandlerTicker();

    public GuideController(Context context, JSONObject config, EarlySortView.EarlySortHost session) {
        super(context);
        this.config = config;
        this.session = session;
        setOrientation(VERTICAL);
        rebuild();
    }

    /**
     * Accepts values only if every slot is well formed and the mode's goal is met. Turn mode is
     * done once rested (slot 4 is 1), or once a finish choice is made and enough exchanges are
     * counted. Keeping going (slot 5 is 0) needs at least 2 exchanges, while finishing needs the
     * configured exchanges, default 1. Example: exchanges 1, slot 5 = 1, slot 3 = 1 gives true.
     */
    public static boolean isValidForMode(JSONObject config, JSONArray values) {
        if (!isValidValues(config, values)) return false;
        switch (config.optString("mode")) {
            case "turn":
                return values.optInt(4) == 1
                        || values.optInt(5) >= 0
                        && values.optInt(3) >= (values.optInt(5) == 0 ? 2
                        : config.optInt("exchanges", 1));
            case "safety":
                return values.optInt(0) == 0 && values.optInt(1) == 0 && values.optInt(2) == 1;
            case "feeling":
                return values.optInt(0) >= 0 && values.optInt(1) >= 0 && values.optInt(2) == 1;
            case "help":
            case "hurt":
                return values.optInt(0) >= 0 && values.optInt(0) <= 1 && values.optInt(2) == 1;
            default:
                return false;
        }
    }

    /**
     * Checks shape and ranges without checking completion. It needs exactly six entries, each a
     * Number with no fractional part, so 1.5 or the string "1" fails. Each entry must lie within
     * that slot's bounds, and then the mode-specific limits on slot 0 and slot 1 apply.
     */
    public static boolean isValidValues(JSONObject config, JSONArray values) {
        if (values == null || values.length() != 6) return false;
        // Lower and upper bounds for each of the six value slots.
        int[] min = {-1, -1, 0, 0, 0, -1};
        int[] max = {3, 2, 1, 2, 1, 1};
        for (int i = 0; i < 6; i++) {
            Object value = values.opt(i);
            if (!(value instanceof Number) || ((Number) value).doubleValue()
                    != ((Number) value).intValue() || values.optInt(i) < min[i]
                    || values.optInt(i) > max[i]) {
                return false;
            }
        }
        // A missing mode yields an empty string, which matches none of the mode rules below.
        String mode = config.optString("mode");
        if ((mode.equals("safety") || mode.equals("help") || mode.equals("hurt"))
                && values.optInt(0) > 1) {
            return false;
        }
        if (mode.equals("safety") && values.optInt(0) > 0) return false;
        // In hurt mode, option 0 stands for pointing at the injury, so slot 1 must equal the
        // configured body region.
        if (mode.equals("hurt") && values.optInt(0) == 0
                && values.optInt(1) != config.optInt("body")) {
            return false;
        }
        // A turn way is checked only once one is chosen; -1 means none yet.
        return !mode.equals("turn") || values.optInt(0) < 0
                || isTurnWayAllowed(config, values.optInt(0));
    }

    /**
     * With no turnWays197 list, only ways 0 and 1 are allowed. With a list, a way is allowed only
     * if it appears in it, so an empty list allows none.
     */
    public static boolean isTurnWayAllowed(JSONObject config, int way) {
        JSONArray ways = config.optJSONArray("turnWays197");
        if (ways == null) return way == 0 || way == 1;
        for (int index = 0; index < ways.length(); index++) {
            if (ways.optInt(index) == way) return true;
        }
        return false;
    }

    public String getMode() {
        return config.optString("mode");
    }

    public boolean isInteractive() {
        // Taps are refused while an animation request is pending, even if the session itself is
        // interactive.
        return session.isInteractive() && !pending;
    }

    public boolean isPending() {
        return pending;
    }

    public float getProgress() {
        return progress;
    }

    public String getSpeech() {
        // Falls back to the prompt text when no separate speech text is configured.
        return config.optString("speech", config.optString("prompt"));
    }

    public String getDisplayPrompt() {
        if (config.optBoolean("visualLife271")) {
            return config.optString("displayPrompt271", config.optString("displayPrompt"));
        }
        return config.optString("displayPrompt");
    }

    /**
     * Called after every state change. It must run before the state key check so that a session
     * array replaced during a pending request cancels the stale animation.
     */
    public void rebuild() {
        if (pending && session.values() != pendingValues) reset();
        // The key uses the array's JSON text, so an equal copy with the same contents still counts
        // as unchanged.
        String key = session.values() + ":" + session.isInteractive() + ":" + pending;
        if (key.equals(stateKey)) return;
        stateKey = key;
        // The overlay is created once and kept, so later rebuilds only refresh it instead of
        // replacing views.
        if (config.optBoolean("visualLife197")) {
            if (overlay == null) {
                removeAllViews();
                overlay = new GuidedPanelView(getContext(), this);
                addView(overlay, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            overlay.refresh();
            return;
        }
        // The classic layout is torn down and recreated each time; click lambdas capture indices,
        // not views.
        removeAllViews();
        board = new BoardView();
        board.setTag("life-board");
        board.setContentDescription(config.optString("sceneDescription"));
        addView(board, new LayoutParams(MATCH_PARENT, dimenPx(R.dimen.zz_life44_board)));
        JSONArray values = session.values();
        String mode = getMode();
        if (mode.equals("turn")) {
            // Roll/pass choices appear while fewer exchanges than configured have been counted and
            // the child has not rested.
            if (values.optInt(3) < config.optInt("exchanges", 1)
                    && values.optInt(4) == 0) {
                LinearLayout row = addRow();
                for (int way = 0; way < 2; way++) {
                    final int finalWay = way;
                    addChoice(row, textOf(way == 0 ? R.string.zz_life44_roll
                                    : R.string.zz_life44_pass), "life-turn:" + way,
                            new GamePropDrawable(getContext(), "ball"),
                            () -> chooseTurn(finalWay));
                }
            } else if (values.optInt(4) == 0) {
                LinearLayout row = addRow();
                // The keep-going choice (0) is hidden once two or more exchanges are done,
                // matching chooseFinish's refusal. Example: slot 3 = 2 starts the loop at 1, so
                // only the finish choice shows.
                for (int finish = values.optInt(3) >= 2 ? 1 : 0; finish < 2; finish++) {
                    final int finalFinish = finish;
                    TextView choice = addChoice(row, textOf(finish == 0
                                    ? R.string.zz_life44_keep : R.string.zz_life44_finish),
                            "life-finish:" + finish, null, () -> chooseFinish(finalFinish));
                    choice.setSelected(values.optInt(5) == finish);
                }
            }
            // The rest choice appears in every turn layout. It stays enabled while a request is
            // pending because it checks the session rather than isInteractive.
            TextView rest = addChoice(addRow(), textOf(R.string.zz_life44_rest), "life-rest",
                    null, this::restTurn);
            rest.setEnabled(session.isInteractive() && values.optInt(4) == 0);
            rest.setSelected(values.optInt(4) == 1);
            return;
        }
        JSONArray requests = config.optJSONArray("requestLabels");
        // Options are laid out two per row. In feeling mode, once a feeling is picked the bound
        // becomes 0, which hides the feeling rows. Example: four request labels give rows {0,1}
        // and {2,3}.
        for (int index = 0; index < (mode.equals("feeling") && values.optInt(0) >= 0 ? 0
                : requests.length()); index += 2) {
            LinearLayout row = addRow();
            for (int option = index; option < Math.min(index + 2, requests.length());
                 option++) {
                final int finalOption = option;
                String label = requests.optString(option);
                Drawable icon = mode.equals("feeling") ? buildFeelingIcon(option)
                        : new IconDrawable(getContext(), mode.equals("safety") ? "clue" : "note");
                TextView choice = addChoice(row, label, "life-choice:" + option, icon,
                        () -> chooseOption(finalOption));
                choice.setSelected(values.optInt(0) == option);
            }
        }
        // After a feeling is picked, the child can go back or choose one of the need labels, also
        // laid out two per row.
        if (mode.equals("feeling") && values.optInt(0) >= 0) {
            addChoice(addRow(), textOf(R.string.zz_life44_change_feeling), "life-change-feeling",
                    null, this::chooseFeeling);
            JSONArray needs = config.optJSONArray("needLabels");
            for (int index = 0; index < needs.length(); index += 2) {
                LinearLayout row = addRow();
                for (int option = index; option < Math.min(index + 2, needs.length());
                     option++) {
                    final int finalOption = option;
                    TextView choice = addChoice(row, needs.optString(option),
                            "life-need:" + option, null, () -> chooseNeed(finalOption));
                    choice.setSelected(values.optInt(1) == option);
                }
            }
        }
        if (mode.equals("hurt")) {
            addChoice(addRow(), textOf(R.string.zz_life44_point), "life-body", null,
                    () -> chooseBody(config.optInt("body")));
        }
        // Label of the final response button, chosen by mode. Help mode uses the try text when
        // selfTry is set.
        String action = textOf(mode.equals("safety") ? R.string.zz_life44_adult
                : mode.equals("feeling") ? R.string.zz_life44_support
                : config.optBoolean("selfTry") ? R.string.zz_life44_try
                : R.string.zz_life44_help);
        TextView submit = addChoice(addRow(), action, "life-response", new MoodDrawable(getContext(), false),
                this::submitResponse);
        // Submitting is enabled only when interactive, not yet done (slot 2 is 0) and an option is
        // picked. Feeling mode also needs a need in slot 1.
        submit.setEnabled(!(!isInteractive() || values.optInt(2) != 0
                || values.optInt(0) < 0 || mode.equals("feeling") && values.optInt(1) < 0));
    }

    public final LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    /**
     * Creates one equal-width choice, weight 1 with width 0, so choices in a row share the space
     * evenly. Its enabled state is fixed at build time, so it depends on the next rebuild to
     * reflect changes in interactivity.
     */
    public final TextView addChoice(LinearLayout row, String text, String tag,
                                    Drawable icon, Runnable action) {
        TextView choice = new TextView(getContext());
        choice.setText(text);
        choice.setTextColor(colorOf(R.color.zz_game_ink));
        choice.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_life44_text));
        choice.setMinHeight(dimenPx(R.dimen.zz_life44_touch));
        choice.setGravity(Gravity.CENTER);
        choice.setPadding(gap(), gap(), gap(), gap());
        choice.setBackground(new ButtonBackground(choice, false));
        choice.setFocusable(true);
        choice.setTag(tag);
        choice.setEnabled(isInteractive());
        choice.setOnClickListener(view -> action.run());
        if (icon != null) {
            int size = dimenPx(R.dimen.zz_life44_icon);
            icon.setBounds(0, 0, size, size);
            choice.setCompoundDrawables(null, icon, null, null);
        }
        LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1);
        params.setMargins(gap() / 2, gap() / 2, gap() / 2, gap() / 2);
        row.addView(choice, params);
        return choice;
    }

    /**
     * Builds a feeling face for the given option index, using the request labels as the option
     * list passed to FeelingIconDrawable.
     */
    public final Drawable buildFeelingIcon(int need) {
        JSONObject spec = new JSONObject();
        PlayLabWorkshopView.putJson(spec, "options", config.optJSONArray("requestLabels"));
        JSONObject item = new JSONObject();
        PlayLabWorkshopView.putJson(item, "kind", "feeling");
        return new FeelingIconDrawable(getContext(), item, spec, need);
    }

    /**
     * Goes back to picking a feeling by clearing the feeling, the need and the done flag.
     */
    public boolean chooseFeeling() {
        if (!isInteractive() || !getMode().equals("feeling")) return false;
        JSONArray values = copyValues();
        setValue(values, 0, -1);
        setValue(values, 1, -1);
        setValue(values, 2, 0);
        return session.tryCommit(values);
    }

    /**
     * Only needs 0 to 2 are accepted, and only after a feeling is chosen.
     */
    public boolean chooseNeed(int need) {
        if (!isInteractive() || !getMode().equals("feeling")
                || session.values().optInt(0) < 0 || need < 0 || need > 2) return false;
        JSONArray values = copyValues();
        setValue(values, 1, need);
        setValue(values, 2, 0);
        return session.tryCommit(values);
    }

    /**
     * Feeling mode accepts options 0 to 3, other modes 0 to 1, safety only 0, and turn none, since
     * turn uses chooseTurn.
     */
    public boolean chooseOption(int option) {
        if (!isInteractive() || option < 0
                || option > (getMode().equals("feeling") ? 3 : 1)
                || getMode().equals("safety") && option != 0
                || getMode().equals("turn")) {
            return false;
        }
        // In hurt mode, option 0 means pointing at the injury, so it goes through chooseBody with
        // the configured region to fill slot 1 as well.
        if (getMode().equals("hurt") && option == 0) return chooseBody(config.optInt("body"));
        JSONArray values = copyValues();
        setValue(values, 0, option);
        setValue(values, 2, 0);
        // Changing the feeling clears any previously chosen need.
        if (getMode().equals("feeling")) setValue(values, 1, -1);
        return session.tryCommit(values);
    }

    /**
     * Only the configured body region is accepted. Any other region in 0 to 2 triggers the repair
     * speech instead of a commit.
     */
    public boolean chooseBody(int body) {
        if (!isInteractive() || !getMode().equals("hurt") || body < 0 || body > 2) {
            return false;
        }
        if (body != config.optInt("body")) {
            sendRepair();
            return false;
        }
        JSONArray values = copyValues();
        setValue(values, 0, 0);
        setValue(values, 1, body);
        setValue(values, 2, 0);
        return session.tryCommit(values);
    }

    public boolean chooseTurn(int way) {
        if (!isInteractive() || !getMode().equals("turn") || way < 0 || way > 1
                || !isTurnWayAllowed(config, way) || session.values().optInt(4) == 1
                || session.values().optInt(3) >= config.optInt("exchanges", 1)) {
            return false;
        }
        JSONArray values = copyValues();
        setValue(values, 0, way);
        // A refused commit still proceeds when slot 0 already holds this way, so tapping the same
        // way again restarts the throw.
        if (!session.tryCommit(values) && session.values().optInt(0) != way) return false;
        scheduleTurn(true);
        return true;
    }

    /**
     * A finish choice is allowed only after the configured exchanges. Keeping going (0) is refused
     * from 2 exchanges on.
     */
    public boolean chooseFinish(int way) {
        if (!isInteractive() || !getMode().equals("turn") || way < 0 || way > 1
                || session.values().optInt(3) < config.optInt("exchanges", 1)
                || way == 0 && session.values().optInt(3) >= 2) {
            return false;
        }
        JSONArray values = copyValues();
        setValue(values, 5, way);
        boolean committed = session.tryCommit(values);
        // Choosing to keep going immediately starts another return animation.
        if (committed && way == 0) scheduleTurn(true);
        return committed;
    }

    /**
     * Uses session.isInteractive directly so the child can rest even mid-animation. reset first
     * cancels any pending request so its completion cannot commit afterwards.
     */
    public boolean restTurn() {
        if (!session.isInteractive() || !getMode().equals("turn")) return false;
        reset();
        JSONArray values = copyValues();
        setValue(values, 4, 1);
        setValue(values, 5, 1);
        boolean committed = session.tryCommit(values);
        if (committed) {
            session.speakFlush(textOf(R.string.zz_life44_rest_ack), false);
            session.speak(config.optString("restSpeech"));
        }
        return committed;
    }

    public boolean submitResponse() {
        if (!isInteractive()) return false;
        JSONArray values = session.values();
        String mode = getMode();
        // Safety mode first commits slot 1 = 0 before animating. If that commit is refused, it
        // still proceeds when slot 1 already holds 0.
        if (mode.equals("safety")) {
            if (values.optInt(0) != 0) {
                sendRepair();
                return false;
            }
            JSONArray detailValues = copyValues();
            setValue(detailValues, 1, 0);
            if (!session.tryCommit(detailValues) && session.values().optInt(1) != 0) {
                return false;
            }
        } else if (mode.equals("feeling")) {
            if (values.optInt(0) < 0 || values.optInt(1) < 0) {
                sendRepair();
                return false;
            }
        } else if (mode.equals("help") || mode.equals("hurt")) {
            if (values.optInt(0) < 0) {
                sendRepair();
                return false;
            }
        } else if (mode.equals("turn")) {
            return false;
        }
        // Re-read from the session, because the safety branch may have committed. A response
        // already marked done is not animated again.
        if (session.values().optInt(2) == 1) return false;
        scheduleTurn(false);
        return true;
    }

    /**
     * Marks the request pending and captures the current array and a fresh sequence number. It
     * rebuilds so choices disable, then runs a 2200 ms return animation or a 1200 ms help
     * animation. pendingValues is set before rebuild so rebuild does not treat the request as
     * stale.
     */
    public final void scheduleTurn(boolean returning) {
        pending = true;
        progress = 0;
        JSONArray values = session.values();
        pendingValues = values;
        int seq = ++requestSeq;
        rebuild();
        if (config.optBoolean("visualLife271")) {
            session.speakFlush("赞赞来帮忙了。", false);
        }
        timer.schedule(returning ? 2200 : 1200,
                value -> updateProgress(seq, values, value), () -> {
                    // A stale completion from an earlier or reset request is ignored. Bumping the
                    // counter here also silences any late progress ticks.
                    if (seq != requestSeq) return;
                    requestSeq++;
                    pending = false;
                    progress = -1;
                    // If the session changed arrays or stopped being interactive during the
                    // animation, nothing is committed and only the layout is refreshed.
                    if (!session.isInteractive() || session.values() != values) {
                        rebuild();
                        return;
                    }
                    JSONArray next = copyValues();
                    // A return increments the exchange count in slot 3, while a help response sets
                    // the done flag in slot 2.
                    if (returning) setValue(next, 3, next.optInt(3) + 1);
                    else setValue(next, 2, 1);
                    if (session.tryCommit(next)) {
                        // Uses the return line while more exchanges remain, and the final response
                        // otherwise. Example with exchanges 2: the first return takes slot 3 from
                        // 0 to 1 and speaks the return line, and the second takes it to 2 and
                        // speaks the response.
                        String response = returning
                                && next.optInt(3) < config.optInt("exchanges", 1)
                                ? config.optString("turnReturnSpeech197",
                                config.optString("response"))
                                : config.optString("response");
                        session.speakFlush(response, false);
                        session.speak(response);
                    }
                    rebuild();
                });
    }

    /**
     * Progress ticks apply only to the current request and only while the session still holds the
     * captured array. Both possible views are invalidated to redraw.
     */
    public void updateProgress(int seq, JSONArray values, Float value) {
        if (seq != requestSeq || !session.isInteractive()
                || session.values() != values) {
            return;
        }
        progress = value;
        if (board != null) board.invalidate();
        if (overlay != null) overlay.invalidateScene();
    }

    /**
     * Cancels any request: the counter bump invalidates outstanding callbacks and the timer is
     * stopped. Clearing stateKey makes the next rebuild recreate views even with unchanged values.
     */
    public void reset() {
        if (overlay != null) overlay.reset();
        requestSeq++;
        pending = false;
        progress = -1;
        timer.stop();
        stateKey = "";
        if (board != null) board.invalidate();
        if (overlay != null) overlay.invalidateScene();
    }

    /**
     * Stops the timer so no callback runs against a detached view.
     */
    @Override public void onDetachedFromWindow() {
        reset();
        super.onDetachedFromWindow();
    }

    public void setValue(JSONArray values, int index, int value) {
        EarlySortView.putValue(values, index, value);
    }

    public void sendRepair() {
        session.speakFlush(config.optString("repair"), false);
        session.speak(config.optString("repair"));
    }

    public JSONArray copyValues() {
        return PlayLabWorkshopView.copyArray(session.values());
    }

    public String textOf(int id) {
        return getContext().getString(id);
    }

    public int colorOf(int id) {
        return getContext().getColor(id);
    }

    public int dimenPx(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public int gap() {
        return dimenPx(R.dimen.zz_game_gap);
    }

    /**
     * Draws the scene for the current mode from session values and progress. In hurt and safety
     * modes it also turns taps into answers.
     */
    public final class BoardView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final SpriteRenderer faceRenderer = new SpriteRenderer(getContext());
        public float touchX;
        public float touchY;

        public BoardView() {
            super(GuideController.this.getContext());
        }

        @Override public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setColor(colorOf(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, 20, 20, paint);
            JSONArray values = session.values();
            String mode = getMode();
            // While animating, progress drives the scene. Otherwise a finished response (slot 2 is
            // 1) is drawn at the end pose and anything else at the start.
            float animation = progress >= 0 ? progress
                    : values.optInt(2) == 1 ? 1 : 0;
            if (mode.equals("turn")) {
                float centerY = height * 0.43f;
                float mascot = Math.min(width * 0.26f, height * 0.7f);
                drawIconAt(canvas, width * 0.18f, centerY, mascot);
                faceRenderer.drawSprite(canvas, 1, width * 0.82f, centerY,
                        Math.min(width * 0.28f, height * 0.7f));
                // Turns progress into a there-and-back value: it rises from 0 to 1 over the first
                // half and falls back to 0. Example: progress 0.25 gives arc 0.5, which puts the
                // ball at 0.5 of the width.
                float arc = progress >= 0 ? progress < 0.5f ? progress * 2
                        : 2 - progress * 2 : 0;
                // Only way 1 lifts the ball along a sine hop of up to 0.2 of the height; other
                // ways keep it at 0.73 of the height.
                drawNamedIconAt(canvas, "ball", width * (0.25f + arc * 0.5f),
                        values.optInt(0) == 1
                                ? height * (0.7f - (float) Math.sin(arc * Math.PI) * 0.2f)
                                : height * 0.73f, Math.min(width * 0.075f, height * 0.14f));
                paint.setColor(colorOf(R.color.zz_fg_green));
                for (int exchange = 0; exchange < config.optInt("exchanges", 1);
                     exchange++) {
                    // One dot per configured exchange, fully opaque when counted and faint
                    // otherwise. The alpha is restored afterwards because the paint is shared by
                    // later draws.
                    paint.setAlpha(values.optInt(3) > exchange ? 255 : 55);
                    canvas.drawCircle(width * 0.46f + exchange * width * 0.08f, height * 0.1f,
                            Math.min(width, height) * 0.025f, paint);
                }
                paint.setAlpha(255);
            } else if (mode.equals("help")) {
                paint.setColor(colorOf(R.color.zz_ps_gold_dark));
                canvas.drawRoundRect(width * 0.12f, height * 0.48f, width * 0.52f,
                        height * 0.81f, 12, 12, paint);
                paint.setColor(colorOf(R.color.zz_sort_yellow));
                canvas.save();
                // The lid swings up to 60 degrees around its left corner as animation grows.
                canvas.rotate(-animation * 60, width * 0.12f, height * 0.48f);
                canvas.drawRoundRect(width * 0.1f, height * 0.4f, width * 0.54f,
                        height * 0.49f, 8, 8, paint);
                canvas.restore();
                // The helper appears once the animation is past 0.1, unless selfTry is set and
                // option 0 is picked. The ball appears only at the end pose.
                if (animation > 0.1f && !(config.optBoolean("selfTry")
                        && values.optInt(0) == 0)) {
                    drawIconAt(canvas, width * 0.76f, height * 0.51f,
                            Math.min(width * 0.34f, height * 0.76f));
                }
                if (animation >= 1) {
                    drawNamedIconAt(canvas, "ball", width * 0.32f, height * 0.52f,
                            Math.min(width * 0.1f, height * 0.16f));
                }
            } else if (mode.equals("feeling")) {
                // Shows the chosen feeling's face, or a neutral mood face before any choice.
                Drawable mascot = values.optInt(0) >= 0
                        ? buildFeelingIcon(values.optInt(0))
                        : new MoodDrawable(getContext(), false);
                int size = (int) Math.min(width * 0.43f, height * 0.82f);
                float half = size / 2;
                mascot.setBounds((int) (width * 0.3f - half),
                        (int) (height * 0.5f - half),
                        (int) (width * 0.3f + half),
                        (int) (height * 0.5f + half));
                mascot.draw(canvas);
                if (animation > 0.1f) {
                    drawIconAt(canvas, width * 0.74f, height * 0.5f,
                            Math.min(width * 0.37f, height * 0.76f));
                }
            } else if (mode.equals("hurt")) {
                Drawable children = new MoodDrawable(getContext(), false);
                children.setBounds((int) (width * 0.02f), (int) (height * 0.03f),
                        (int) (width * 0.68f), (int) (height * 0.97f));
                children.draw(canvas);
                int body = config.optInt("body");
                // Marks the configured body region with a ring. Values other than 0 and 1 share
                // the third position.
                float bodyX = width * (body == 0 ? 0.18f : body == 1 ? 0.38f : 0.35f);
                float bodyY = height * (body == 0 ? 0.52f : body == 1 ? 0.82f : 0.59f);
                paint.setColor(colorOf(R.color.zz_sort_yellow));
                // Stroke style is switched back to fill afterwards because the paint is shared.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                canvas.drawCircle(bodyX, bodyY, Math.min(width, height) * 0.07f, paint);
                paint.setStyle(Paint.Style.FILL);
                if (animation > 0.1f) {
                    drawIconAt(canvas, width * 0.78f, height * 0.5f,
                            Math.min(width * 0.32f, height * 0.72f));
                }
            } else if (mode.equals("safety")) {
                // The shape slides left as animation grows. At 1 its centre reaches -0.27 of the
                // width, so its right edge at -0.09 is off screen.
                float renX = width * (0.33f - animation * 0.6f);
                paint.setColor(colorOf(R.color.zz_sort_red));
                canvas.drawRoundRect(renX - width * 0.18f, height * 0.45f,
                        renX + width * 0.18f, height * 0.76f, 12, 12, paint);
                paint.setColor(colorOf(R.color.zz_game_ink));
                paint.setStrokeWidth(5);
                if (config.optBoolean("cup")) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawOval(renX + width * 0.12f, height * 0.48f,
                            renX + width * 0.25f, height * 0.68f, paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    canvas.drawLine(renX - width * 0.22f, height * 0.52f,
                            renX + width * 0.22f, height * 0.52f, paint);
                }
                for (int index = 0; index < 3; index++) {
                    float x = renX + (index - 1) * width * 0.065f;
                    canvas.drawLine(x, height * 0.22f, x, height * 0.34f, paint);
                }
                // The red bar under the scene appears once option 0 is chosen.
                if (values.optInt(0) == 0) {
                    paint.setColor(colorOf(R.color.zz_sort_red));
                    paint.setStrokeWidth(5);
                    canvas.drawLine(width * 0.1f, height * 0.91f, width * 0.56f,
                            height * 0.91f, paint);
                }
                if (animation > 0.1f) {
                    drawIconAt(canvas, width * 0.77f, height * 0.49f,
                            Math.min(width * 0.32f, height * 0.74f));
                }
            }
        }

        /**
         * size is the full width of the drawn square; a new drawable is created on every call.
         */
        public void drawIconAt(Canvas canvas, float x, float y, float size) {
            Drawable drawable = new MoodDrawable(getContext(), false);
            drawable.setBounds((int) (x - size / 2), (int) (y - size / 2),
                    (int) (x + size / 2), (int) (y + size / 2));
            drawable.draw(canvas);
        }

        /**
         * Unlike drawIconAt, size here is a half-extent, so the prop spans twice size.
         */
        public void drawNamedIconAt(Canvas canvas, String name, float x, float y,
                                    float size) {
            Drawable drawable = new GamePropDrawable(getContext(), name);
            drawable.setBounds((int) (x - size), (int) (y - size),
                    (int) (x + size), (int) (y + size));
            drawable.draw(canvas);
        }

        /**
         * Accepts the gesture on down so the matching up arrives. A release within touch slop
         * counts as a tap, and in hurt mode it is normalised to view fractions.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (Math.hypot(touchX - event.getX(), touchY - event.getY())
                        <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    if (getMode().equals("hurt")) {
                        float x = event.getX() / getWidth();
                        float y = event.getY() / getHeight();
                        // Map the tap to one of the three body regions, or none.
                        int body = x < 0.25f && y > 0.36f && y < 0.68f ? 0
                                : x > 0.27f && x < 0.49f && y > 0.7f ? 1
                                : x > 0.25f && x < 0.46f && y > 0.43f && y < 0.7f ? 2
                                : -1;
                        if (body >= 0) chooseBody(body);
                    } else if (getMode().equals("safety")) {
                        sendRepair();
                    }
                }
                // performClick runs on every release, tap or not, so accessibility click handling
                // still fires.
                performClick();
                return true;
            }
            // Moves and cancels are consumed so the view keeps the gesture; other actions are
            // declined.
            return event.getActionMasked() == MotionEvent.ACTION_MOVE
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
