/*
 * Runs a multi-round garden mini-game inside a vertical LinearLayout, driven by a JSON config of
 * rounds and a mutable JSON state. Each round's kind (leaf, chart, turn, track, beat or rhythm)
 * and its visual flags decide which stage rebuildStage builds; updateViews then refreshes that
 * stage from state. Player actions build a candidate values array, which isValidValues checks and
 * submitValues pushes into history. commitState then saves it through saveGate and rolls state
 * back to a snapshot if the save is refused. checkAnswer compares values with matchesSolution and
 * advances rounds, while isEditable gates input on focus, attach, pause, playback and completion.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GardenGameView extends LinearLayout {

    /**
     * Gaining window focus resumes the session. Losing it stops the session but keeps the audio
     * panel (resetPanel rather than release), so a brief focus loss does not tear down audio
     * resources.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) resume();
        else stopSession(false);
    }

    /**
     * Plays a rhythm of integer gaps scaled by unit milliseconds in the given timbre and reports
     * success through finished. stop ends any playback, and stopSession calls it on every pause.
     */
    public interface RhythmPlayer {
        void playRhythm(int[] gaps, int unit, int timbre, Consumer<Boolean> finished);
        void stop();
    }

    /**
     * Millisecond time source. The default constructor passes SystemClock::uptimeMillis, which
     * shares its time base with MotionEvent.getEventTime. tapDrumAt depends on that shared base
     * because it mixes both kinds of timestamp.
     */
    public interface Clock {
        long now();
    }

    public final JSONObject config;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final GameSaver.SortGameHost saveGate;
    public final RhythmPlayer tonePlayer;
    public final Clock clock;
    public final DragController gameHost;
    public final SpriteRenderer backdrop = new SpriteRenderer(getContext());
    /**
     * Live game state with keys such as round, values, history, heard, roundPassed, completed,
     * frozen, day and help. commitState may replace this object with an earlier snapshot, so code
     * must not keep references to it across a commit.
     */
    public JSONObject state;
    public LinearLayout stage;
    public BoardView board;
    public RhythmPadView rhythmPad;
    public GardenView gardenView;
    public FireflyTrackPanel trackView;
    public BridgeView bridgeView;
    /**
     * detached, paused and listening are each folded into isEditable. Any one of them being true
     * blocks every edit path.
     */
    public boolean detached;
    public boolean paused;
    public boolean listening;
    /**
     * Bumped on each startListening and on every stopSession. A playback callback whose captured
     * attempt no longer matches is ignored, so stale audio results never mark a round as heard.
     */
    public int attemptCount;
    /**
     * Incremented by cancelPendingTimer. A scheduled program turn captures this value and does
     * nothing once it changes, even if its Runnable still runs.
     */
    public int roundToken;
    public SortVoicePresenter speech;
    public boolean voiceReady;
    /**
     * Index of the selected leaf in a leaf round, or -1 when none is selected. Box clicks and the
     * remove button act on it.
     */
    public int selectedLeaf = -1;
    public int selectedDay;
    /**
     * Round index the current stage was built for. The initial -1 forces a full build on the first
     * rebuildStage, and a matching value makes rebuildStage only refresh.
     */
    public int lastRound = -1;
    /**
     * Box index currently under a leaf drag, or -1. Box views use it as their selected highlight.
     */
    public int hoveredBox = -1;
    /**
     * The single scheduled program-turn Runnable. While it is non-null, scheduleProgramTurn posts
     * nothing new, which stops the repeated rebuildStage calls from stacking up timers.
     */
    public Runnable pendingTimer;
    /**
     * Clock time of the first drum tap in the current attempt, or -1. Any later taps are stored as
     * offsets from it. When it is -1 while taps already exist, tapDrumAt asks for a retake.
     */
    public long tapStart = -1L;
    /**
     * Time the pending program turn became due, or -1 when none is pending. It drives the 650 ms
     * delay and the progress animations in BoardView and the bridge panel.
     */
    public long readyAt = -1L;

    /**
     * Uses a PercussionPlayer for tones and uptime milliseconds as the clock.
     */
    public GardenGameView(Context context, JSONObject config, JSONObject state, GameSaver.SortGameHost saveGate) {
        this(context, config, state, saveGate, new PercussionPlayer(context), SystemClock::uptimeMillis);
    }

    /**
     * The order matters: state is migrated first, the layout is inflated before any findViewById,
     * and gameHost exists before attachHelp styles the toolbar. normalizeState then runs before
     * listeners or rebuildStage read getRound and getValues.
     */
    public GardenGameView(Context context, JSONObject config, JSONObject state, GameSaver.SortGameHost saveGate, RhythmPlayer tonePlayer, Clock clock) {
        super(context);
        this.config = config;
        // Migration runs before anything else reads state, so normalizeState and every later
        // reader see the upgraded round plan.
        this.state = StateMerger.migrateRoundPlan(config, state);
        this.saveGate = saveGate;
        this.tonePlayer = tonePlayer;
        this.clock = clock;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        this.gameHost = new DragController(this, "garden");
        // Normalization guarantees a valid round index and a values array that passes
        // isValidValues. getRound and getValues rely on both throughout the class.
        normalizeState();
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check})
            attachHelp(findViewById(id));
        // Rhythm rounds play the pattern. Other kinds read the prompt aloud, but only once a
        // SortVoicePresenter exists, which happens after the view is attached.
        findViewById(R.id.workshop_hear).setOnClickListener(v -> { if (!isEditable()) return; if (isRhythmKind()) startListening(); else if (voiceReady) speech.startListening(getRound().optString("prompt")); else showFeedback(R.string.zz_sort_voice_missing); });
        // The help flag is recorded and saved before the tip appears. If the save is refused,
        // commitState restores the copy and the tip is not shown.
        findViewById(R.id.workshop_hint).setOnClickListener(v -> {
            if (!isEditable()) return;
            JSONObject copy = copyState(); setStateValue("help", true);
            if (commitState(copy, false))
                gameHost.showTip(getRound().optString("prompt") + "\n\n" + getRound().optString("explanation"));
        });
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undoLastEntry());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> resetRound());
        // For an unsolved track round, check reminds the player to keep catching and scrolls to
        // the board instead of grading. Every other case goes to checkAnswer, which also handles
        // advancing after a pass.
        findViewById(R.id.workshop_check).setOnClickListener(v -> {
            if (getKind().equals("track") && isEditable() && !checkSolution()) {
                showFeedback(R.string.zz_firefly_wait);
                gameHost.scrollIntoView(trackView == null ? board : trackView);
                return;
            }
            checkAnswer();
        });
        rebuildStage();
    }

    /**
     * Delegates to AssetLoader with the fixed game name garden and the chosen plan. Any loading
     * error propagates to the caller.
     */
    public static JSONObject loadGardenConfig(Context context, String plan) throws Exception {
        return AssetLoader.loadForestGame(context, "garden", plan);
    }

    /**
     * Checks that values are in the right shape and range for the round's kind, independent of
     * correctness. Rhythm values are tap offsets in milliseconds: the first must be 0 and each
     * later one 80 to 12 000 ms after the previous. For gaps [1,1,2], [0, 400] is valid but
     * partial, while [0, 50] fails. Leaf values run from -1 (unplaced) to bins-1, chart values
     * from -1 (unrecorded) to maximum, and the other kinds from 0 to solution[0].
     */
    public static boolean isValidValues(JSONObject round, JSONArray values) {
        if (values == null) return false;
        String kind = round.optString("kind"); boolean rhythm = kind.equals("beat") || kind.equals("rhythm");
        // Rhythm rounds accept partial arrays up to gaps+1 entries because taps arrive one at a
        // time. Every other kind needs exactly as many entries as the initial array.
        if (rhythm ? values.length() > round.optJSONArray("gaps").length() + 1 : values.length() != round.optJSONArray("initial").length()) return false;
        for (int i = 0; i < values.length(); i++) {
            Object value = values.opt(i); if (!(value instanceof Number)) return false;
            // Rejects fractional numbers: 1.5 fails because its double value differs from its long
            // value, while 2.0 passes.
            Number number = (Number) value; if (number.doubleValue() != (double) number.longValue()) return false;
            long item = values.optLong(i, -2);
            if (rhythm) {
                if (i == 0 && item != 0) return false;
                if (i > 0 && (item - values.optLong(i - 1) < 80 || item - values.optLong(i - 1) > 12_000)) return false;
            } else if (kind.equals("leaf")) { if (item < -1 || item >= round.optInt("bins")) return false; }
            else if (kind.equals("chart")) { if (item < -1 || item > round.optInt("maximum")) return false; }
            else if (item < 0 || item > round.optJSONArray("solution").optInt(0)) return false;
        }
        return true;
    }

    /**
     * Leaf rounds match when each leaf's box equals the requested feature of that item. Chart
     * rounds match when each day equals counts. Turn rounds match when the count reaches total,
     * and track rounds when it reaches the number of points. The remaining rhythm kinds fall
     * through to timing analysis of the tap offsets.
     */
    public static boolean matchesSolution(JSONObject round, JSONArray values) {
        if (!isValidValues(round, values)) return false;
        String kind = round.optString("kind");
        if (kind.equals("leaf")) { for (int i = 0; i < values.length(); i++) if (values.optInt(i) != extractFeature(round.optJSONArray("items").optInt(i), round.optInt("feature"))) return false; return true; }
        if (kind.equals("chart")) { for (int i = 0; i < values.length(); i++) if (values.optInt(i) != round.optJSONArray("counts").optInt(i)) return false; return true; }
        if (kind.equals("turn")) return values.optInt(0) == round.optInt("total");
        if (kind.equals("track")) return values.optInt(0) == round.optJSONArray("points").length();
        // A rhythm answer needs every tap. Partial arrays that isValidValues allows while tapping
        // always fail here.
        JSONArray gaps = round.optJSONArray("gaps"); if (values.length() != gaps.length() + 1) return false;
        double areaTime = 0, gapEnergy = 0;
        // Fits one tempo by least squares: the unit estimate is the sum of interval×gap divided by
        // the sum of gap². With gaps [1,2] and taps [0,310,900], the intervals are 310 and 590,
        // giving 1490/5 = 298 ms per unit.
        for (int i = 0; i < gaps.length(); i++) { int gap = gaps.optInt(i); areaTime += (values.optLong(i + 1) - values.optLong(i)) * gap; gapEnergy += gap * gap; }
        // Any gap larger than another must be tapped with a strictly longer interval. This keeps
        // the shape of the rhythm even when the timings fall within tolerance.
        for (int i = 0; i < gaps.length(); i++) for (int j = 0; j < gaps.length(); j++)
                if (gaps.optInt(i) > gaps.optInt(j) && values.optLong(i + 1) - values.optLong(i) <= values.optLong(j + 1) - values.optLong(j)) return false;
        // With no gaps, gapEnergy is zero, so the single-tap case returns here before the
        // division.
        if (gaps.length() == 0) return values.length() == 1;
        double estimatedUnit = areaTime / gapEnergy;
        // The estimated tempo must lie between 0.5 and 1.8 times the configured unit. With unit
        // 300, an estimate of 298 passes, but 560 would fail.
        if (estimatedUnit < round.optInt("unit") * .5 || estimatedUnit > round.optInt("unit") * 1.8) return false;
        for (int i = 0; i < gaps.length(); i++) {
            double expected = estimatedUnit * gaps.optInt(i); double actual = values.optLong(i + 1) - values.optLong(i);
            // Each interval may miss its expected length by tolerance×expected plus 55 ms. At
            // tolerance 0.2, an expected 596 allows a miss of 174.2 ms, so 590 passes.
            if (Math.abs(actual - expected) > expected * round.optDouble("tolerance") + 55) return false;
        }
        return true;
    }

    public final int getDimensionPx(int id) { return getResources().getDimensionPixelSize(id); }

    /**
     * Accepts a drop only when the payload came from this view, for the current round and in
     * garden-leaf mode, the round is an editable leaf round, and both leaf and box indices are in
     * range. The dropped leaf becomes the selection before it is placed.
     */
    public boolean dropLeaf(DragController.DragPayload payload, int box) {
        if (payload == null || payload.view != this || payload.slot != state.optInt("round") || !"garden-leaf".equals(payload.mode) || !getKind().equals("leaf") || !isEditable() || payload.data < 0 || payload.data >= getValues().length() || box < 0 || box >= getRound().optInt("bins")) return false;
        selectedLeaf = payload.data; return setValueAt(payload.data, box);
    }

    public final int colorOf(int colorRes) { return getContext().getColor(colorRes); }

    /**
     * Draws a leaf whose code packs three traits: bit 0 sets the width (narrow 0.23 or wide 0.39
     * of size), bit 1 sets the colour, and leaf/4+1 sets the number of vein pairs. For code 5,
     * that is wide, accent-coloured and two vein pairs, matching extractFeature.
     */
    public final void drawLeafIcon(Canvas canvas, Paint paint, int leaf, float cx, float cy, float size) {
        // The outline is two cubic curves joined tip to tip, one for each side, between 45% of
        // size above and below the centre.
        float width = size * (leaf % 2 == 0 ? .23f : .39f); Path shape = new Path();
        shape.moveTo(cx, cy - size * .45f);
        shape.cubicTo(cx + width * 1.7f, cy - size * .2f, cx + width, cy + size * .3f, cx, cy + size * .45f);
        shape.cubicTo(cx - width, cy + size * .3f, cx - width * 1.7f, cy - size * .2f, cx, cy - size * .45f);
        paint.setColor(colorOf(leaf / 2 % 2 == 0 ? R.color.zz_game_accent : R.color.zz_sort_yellow)); paint.setStyle(Paint.Style.FILL); canvas.drawPath(shape, paint);
        // The midrib uses a colour that contrasts with the leaf fill: paper on accent leaves, ink
        // on yellow ones.
        paint.setColor(colorOf(leaf / 2 % 2 == 0 ? R.color.zz_game_paper : R.color.zz_game_ink)); paint.setStrokeWidth(size * .025f); canvas.drawLine(cx, cy - size * .35f, cx, cy + size * .48f, paint);
        // Draws leaf/4+1 chevron pairs, each 18% of size lower than the one before, from the
        // midrib out to 60% of the half-width.
        for (int i = 0; i <= leaf / 4; i++) { float y = cy - size * .16f + i * size * .18f; canvas.drawLine(cx, y + size * .13f, cx - width * .6f, y, paint); canvas.drawLine(cx, y + size * .13f, cx + width * .6f, y, paint); }
    }

    /**
     * Draws a bug from the same centre and size: an ink head circle, two antennae, a red oval body
     * split by an ink line, and three pairs of ink spots.
     */
    public final void drawBug(Canvas canvas, Paint paint, float cx, float cy, float size) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(colorOf(R.color.zz_game_ink));
        float body = size * .34f;
        canvas.drawCircle(cx, cy - body, size * .2f, paint);
        paint.setStrokeWidth(size * .025f);
        float antennaBase = size * .09f, antennaY = cy - size * .45f, antennaTip = size * .19f, antennaTop = cy - size * .59f;
        canvas.drawLine(cx - antennaBase, antennaY, cx - antennaTip, antennaTop, paint);
        canvas.drawLine(cx + antennaBase, antennaY, cx + antennaTip, antennaTop, paint);
        paint.setColor(colorOf(R.color.zz_sort_red));
        float top = cy - size * .3f, bottom = cy + size * .42f;
        canvas.drawOval(cx - body, top, cx + body, bottom, paint);
        paint.setColor(colorOf(R.color.zz_game_ink));
        canvas.drawLine(cx, top, cx, bottom, paint);
        for (int i = 0; i < 3; i++) {
            float spotX = size * .15f, spotY = cy - size * .12f + i * size * .17f, spotRadius = size * .046f;
            canvas.drawCircle(cx - spotX, spotY, spotRadius, paint);
            canvas.drawCircle(spotX + cx, spotY, spotRadius, paint);
        }
    }

    /**
     * Describes a leaf code with the same decoding as drawLeafIcon: a one-based leaf number,
     * width, colour, and vein count feature/4+1.
     */
    public final String leafDescription(int leaf, int feature) {
        return getFormattedString(R.string.zz_gd_leaf, leaf + 1,
                getFormattedString(feature % 2 == 0 ? R.string.zz_gd_narrow : R.string.zz_gd_wide),
                getFormattedString(feature / 2 % 2 == 0 ? R.string.zz_gd_green : R.string.zz_gd_yellow), feature / 4 + 1);
    }

    /**
     * Returning false for drags from elsewhere declines that drag. Exit and end events clear the
     * hover even when the game is locked, so a highlight cannot get stuck. Returning true for the
     * other actions keeps this box receiving the drag's later events.
     */
    public final void setupBoxDrag(View box, int index) {
        box.setOnDragListener((view, event) -> {
            if (!(event.getLocalState() instanceof DragController.DragPayload)) return false;
            DragController.DragPayload payload = (DragController.DragPayload) event.getLocalState();
            if (payload.view != this || payload.slot != state.optInt("round") || !"garden-leaf".equals(payload.mode)) return false;
            if (event.getAction() == DragEvent.ACTION_DRAG_EXITED || event.getAction() == DragEvent.ACTION_DRAG_ENDED) { hoveredBox = -1; updateViews(); return true; }
            if (!isEditable()) return false;
            // The hover is cleared before the drop runs, and the views are refreshed whether or
            // not the drop was accepted.
            if (event.getAction() == DragEvent.ACTION_DROP) { hoveredBox = -1; boolean accepted = dropLeaf(payload, index); updateViews(); return accepted; }
            if (event.getAction() != DragEvent.ACTION_DRAG_ENTERED) return true;
            hoveredBox = index; updateViews(); return true;
        });
    }

    /**
     * Lays out leaf cards two per row, tagged gd-leaf:i, followed by box cards tagged gd-box:i.
     * updateViews later finds every one of them by tag.
     */
    public final void buildBoard(LinearLayout content) {
        JSONArray items = getRound().optJSONArray("items");
        for (int start = 0; start < items.length(); start += 2) {
            LinearLayout row = addRow(content);
            for (int leaf = start; leaf < Math.min(start + 2, items.length()); leaf++) {
                final int leafIndex = leaf;
                int feature = items.optInt(leaf); int box = getValues().optInt(leaf);
                String label = box < 0 ? getFormattedString(R.string.zz_gd_unplaced) : getFormattedString(R.string.zz_gd_box, box + 1);
                // A tap only selects the leaf. Placing it takes a box tap, a drop, or the garden
                // panel's callback.
                TextView button = addTaggedButton(label, "gd-leaf:" + leaf, row, () -> selectLeaf(leafIndex), true);
                styleLeafCard(button, feature);
                // The payload is built when the drag starts, so it carries the round being played
                // at that moment. DragController gets isEditable so that locked rounds cannot
                // start a drag.
                DragController.enableDrag(button, () -> { selectLeaf(leafIndex); return new DragController.DragPayload(this, state.optInt("round"), leafIndex, "garden-leaf"); }, this::isEditable);
                button.setContentDescription(leafDescription(leaf, feature)); button.setSelected(selectedLeaf == leaf);
            }
            // An odd final leaf gets a spacer so it keeps half the row's width instead of
            // stretching.
            addSpacers(row, Math.min(2, items.length() - start), 2);
        }
        content.addView(createLabel(getFormattedString(R.string.zz_gdx_pick)));
        int feature = getRound().optInt("feature");
        for (int start = 0; start < getRound().optInt("bins"); start += 2) {
            LinearLayout row = addRow(content);
            for (int box = start; box < Math.min(start + 2, getRound().optInt("bins")); box++) {
                final int boxIndex = box;
                // Picks a sample icon code that shows each box's rule. Feature 0 gives codes 0 and
                // 1 (width), feature 1 gives box×2 (colour), and feature 2 gives box×4, which
                // shows box+1 veins. The combined feature uses the box number itself, whose low
                // two bits encode width and colour.
                int feature2 = feature == 0 ? box : feature == 1 ? box * 2 : feature == 2 ? box * 4 : box;
                String rule = feature == 0 ? getFormattedString(box == 0 ? R.string.zz_gd_narrow : R.string.zz_gd_wide) : feature == 1 ? getFormattedString(box == 0 ? R.string.zz_gd_green : R.string.zz_gd_yellow) : feature == 2 ? getFormattedString(R.string.zz_gd_veins, box + 1) :
                        getFormattedString(box % 2 == 0 ? R.string.zz_gd_narrow : R.string.zz_gd_wide) + " · " + getFormattedString(box / 2 == 0 ? R.string.zz_gd_green : R.string.zz_gd_yellow);
                // Tapping a box places the selected leaf there, or prompts the player to pick a
                // leaf first.
                TextView button = addTaggedButton(getFormattedString(R.string.zz_gd_box, box + 1) + " · " + rule, "gd-box:" + box, row, () -> { if (selectedLeaf >= 0) setValueAt(selectedLeaf, boxIndex); else showFeedback(R.string.zz_gd_pick); }, true);
                styleLeafCard(button, feature2); setupBoxDrag(button, box);
            }
            addSpacers(row, Math.min(2, getRound().optInt("bins") - start), 2);
        }
        // Moves the selected leaf back to unplaced (-1), which isValidValues accepts for leaf
        // rounds.
        addTaggedButton(getFormattedString(R.string.zz_gd_remove), "gd-remove", content, () -> { if (selectedLeaf >= 0) setValueAt(selectedLeaf, -1); }, false);
    }

    public final void showFeedback(int message) { setFeedbackText(getFormattedString(message)); }

    /**
     * In visualMusic355 rounds, several known messages are swapped for fixed short literal texts
     * by comparing against the resolved resource strings. The listening message becomes empty and
     * any other text passes through unchanged. The content description always keeps the original
     * text.
     */
    public final void setFeedbackText(String text) {
        String shown = text;
        if (getRound().optBoolean("visualMusic355")) {
            shown = text.equals(getFormattedString(R.string.zz_gd_listening)) ? "" :
                    text.equals(getFormattedString(R.string.zz_gd_ready)) ? "准备好了，就点鼓面" :
                            text.equals(getFormattedString(R.string.zz_gd_retake)) ? "点重来，再敲一次" :
                                    text.equals(getFormattedString(R.string.zz_gd_audio_failed)) ? "声音没播好，再听一次" :
                                            text.equals(getFormattedString(R.string.zz_sort_unsaved)) ? "没保存好，再试一次" :
                                                    text.equals(getFormattedString(R.string.zz_gdx_drum_done)) ? "敲完啦，点做好了" :
                                                            text.equals(getFormattedString(R.string.zz_gd_tap_retry)) ? "放松一点，再敲下一拍" :
                                                                    text.equals(getFormattedString(R.string.zz_gd_beat_feedback)) ? "听听间隔，再试一遍" :
                                                                            text.equals(getFormattedString(R.string.zz_gd_rhythm_feedback)) ? "记得中间停一拍" : text;
        }
        TextView feedback = findViewById(R.id.workshop_feedback); feedback.setText(shown); feedback.setContentDescription(text);
    }

    /**
     * Repairs loaded state so the rest of the class can trust it. An out-of-range round resets
     * everything, and invalid values fall back to the round's initial array. History keeps only
     * its last 50 valid entries. Passed and completed flags are cleared if the values do not solve
     * the round, and completed survives only on the final round.
     */
    public final void normalizeState() {
        // With 3 rounds, a saved round of 5 replaces state with an empty object, and optInt then
        // reads round 0.
        if (state.optInt("round") < 0 || state.optInt("round") >= config.optJSONArray("rounds").length()) state = new JSONObject();
        StateMerger.upgradeTeaching(getRound(), state, "values", "history", "heard", "roundPassed", "completed", "frozen", "day");
        if (!isValidValues(getRound(), getValues())) setStateValue("values", PlayLabWorkshopView.copyArray(getRound().optJSONArray("initial")));
        JSONArray history = new JSONArray(); JSONArray old = state.optJSONArray("history");
        if (old != null) for (int i = Math.max(0, old.length() - 50); i < old.length(); i++) if (isValidValues(getRound(), old.optJSONArray(i))) history.put(old.optJSONArray(i));
        setStateValue("history", history);
        if (!checkSolution()) { setStateValue("roundPassed", false); setStateValue("completed", false); }
        if (state.optInt("round") != config.optJSONArray("rounds").length() - 1) setStateValue("completed", false);
    }

    /**
     * The program moves when placed pieces plus the starter value is odd. With starter 0, the
     * player places piece 0 and the program places piece 1. With starter 1, the program opens. No
     * one moves once total pieces are placed.
     */
    public final boolean isProgramTurn() { return getKind().equals("turn") && getValues().optInt(0) < getRound().optInt("total") && (getValues().optInt(0) + getRound().optInt("starter")) % 2 == 1; }

    /**
     * Used by the place button and the bridge panel. If the program's delay has passed, its piece
     * goes down first, and because the turn then passes to the player, the same press also places
     * the player's piece. If the program's turn is still pending, the player is told to wait.
     */
    public final void playProgramTurn() { if (!isEditable()) return; runProgramTurn(); if (isProgramTurn()) showFeedback(R.string.zz_gd_program_turn); else if (getValues().optInt(0) < getRound().optInt("total")) submitValues(new JSONArray().put(getValues().optInt(0) + 1), true); }

    /**
     * Records readyAt and posts a 650 ms Runnable that captures the token and the round. The
     * Runnable acts only if neither has changed and editing is still allowed. It clears
     * pendingTimer before moving, so the submit's rebuild can schedule the next program turn.
     */
    public final void scheduleProgramTurn() {
        if (!isProgramTurn() || !isEditable() || pendingTimer != null) return; readyAt = clock.now();
        final int token = roundToken; final int round = state.optInt("round"); pendingTimer = () -> { if (token == roundToken && round == state.optInt("round") && isEditable()) { pendingTimer = null; runProgramTurn(); } };
        handler.postDelayed(pendingTimer, 650);
    }

    /**
     * Refuses to move before 650 ms have passed since readyAt, so an early press cannot skip the
     * delay. cancelPendingTimer runs before the submit to reset readyAt and the token for the next
     * turn.
     */
    public final void runProgramTurn() { if (!isProgramTurn() || !isEditable() || readyAt < 0 || clock.now() - readyAt < 650) return; cancelPendingTimer(); submitValues(new JSONArray().put(getValues().optInt(0) + 1), true); }

    /**
     * Changing the token invalidates a timer even if removeCallbacks misses it. Clearing readyAt
     * stops the pending-piece animations.
     */
    public final void cancelPendingTimer() { roundToken++; if (pendingTimer != null) handler.removeCallbacks(pendingTimer); pendingTimer = null; readyAt = -1; }

    /**
     * Pads a row with weighted, empty views so partly filled rows keep the same column widths.
     * With filled 1 and target 2, one spacer is added.
     */
    public final void addSpacers(LinearLayout row, int filled, int target) {
        for (int i = filled; i < target; i++) { View spacer = new View(getContext()); LayoutParams params = new LayoutParams(0, 1, 1); int margin = getDimensionPx(R.dimen.zz_game_gap) / 2; params.setMargins(margin, margin, margin, margin); row.addView(spacer, params); }
    }

    /**
     * Builds the counting stage: day buttons (their text is filled in by updateViews), an
     * observation label, the drawn board, a −/+ stepper with a count, a zero button, and a hidden
     * number pad. Every view updateViews touches is tagged.
     */
    public final void buildChart(LinearLayout content) {
        int total = getRound().optJSONArray("counts").length();
        // Wrap days so each day keeps a stable index (selectedDay, gd-day:i); large font gets two columns.
        int dayCols = getResources().getConfiguration().fontScale > 1.3f ? 2 : 3;
        for (int start = 0; start < total; start += dayCols) {
            LinearLayout row = addRow(content); row.setBaselineAligned(false);
            for (int day = start; day < Math.min(total, start + dayCols); day++) {
                final int scenario = day;
                TextView button = addTaggedButton("", "gd-day:" + day, row, () -> setDay(scenario), true);
                // Buttons are added to their row before this line, so getLayoutParams is non-null
                // here. The height switches to wrap so the minimum height takes effect.
                button.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                button.setMinHeight(getDimensionPx(R.dimen.zz_gdx_day));
                button.setPadding(0, 0, 0, 0);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_px_caption));
            }
            addSpacers(row, Math.min(dayCols, total - start), dayCols);
        }
        TextView scenario = createLabel(""); scenario.setTag("gd-observe"); content.addView(scenario);
        // Board height grows with the font scale.
        content.addView(board = new BoardView(),
                new LayoutParams(MATCH_PARENT, Math.round(getDimensionPx(R.dimen.zz_observation_board)
                        * Math.max(1f, getResources().getConfiguration().fontScale))));
        // Stepper: [−] current count [+].
        content.addView(createLabel(getFormattedString(R.string.zz_observation_count_hint)));
        LinearLayout stepper = addRow(content); stepper.setBaselineAligned(false); stepper.setGravity(Gravity.CENTER_VERTICAL);
        // An unrecorded day (-1) becomes 0 here, because max(0, -2) is 0. Recorded values step
        // down but never go below 0.
        TextView less = addTaggedButton("\u2212", "gd-count-less", stepper,
                () -> setValueAt(selectedDay, Math.max(0, getValues().optInt(selectedDay) - 1)), true);
        less.setContentDescription(getFormattedString(R.string.zz_observation_less));
        TextView current = createLabel(""); current.setTag("gd-my-count"); current.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_observation_counter)); current.setTypeface(current.getTypeface(), android.graphics.Typeface.BOLD); current.setMinHeight(getDimensionPx(R.dimen.zz_xp_touch));
        stepper.addView(current, new LayoutParams(0, WRAP_CONTENT, 2f));
        // An unrecorded day (-1) becomes 1, because max(0, -1)+1 is 1. The result is capped at the
        // round's maximum.
        TextView more = addTaggedButton("+", "gd-count-more", stepper,
                () -> setValueAt(selectedDay, Math.min(getRound().optInt("maximum"),
                                Math.max(0, getValues().optInt(selectedDay)) + 1)), true);
        more.setContentDescription(getFormattedString(R.string.zz_observation_more));
        addTaggedButton(getFormattedString(R.string.zz_observation_zero), "gd-count-zero", content, () -> setValueAt(selectedDay, 0), false);
        LinearLayout numpad = new LinearLayout(getContext()); numpad.setOrientation(VERTICAL); numpad.setVisibility(GONE); numpad.setTag("gd-digits");
        // The button is created with an empty click action and given its real listener afterwards,
        // because that listener needs the toggle variable itself to change the label.
        TextView toggle = addTaggedButton(getFormattedString(R.string.zz_observation_digits), "gd-digits-toggle", content, () -> {}, false);
        toggle.setOnClickListener(v -> { if (!isEditable()) return; boolean open = numpad.getVisibility() != VISIBLE; numpad.setVisibility(open ? VISIBLE : GONE); toggle.setText(open ? R.string.zz_observation_hide_digits : R.string.zz_observation_digits); });
        content.addView(numpad, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        int digitsPerRow = getResources().getConfiguration().fontScale > 1.4f ? 3 : 5;
        // Offers digits 0 through maximum. With maximum 7 and five per row, the rows are 0–4 and
        // 5–7, and the second row gets two spacers, since 7+1−5 = 3 cells are filled.
        for (int start = 0; start <= getRound().optInt("maximum"); start += digitsPerRow) {
            LinearLayout digitsRow = addRow(numpad); for (int value = start; value <= Math.min(start + digitsPerRow - 1, getRound().optInt("maximum")); value++) {
                final int countValue = value; TextView button = addTaggedButton(String.valueOf(value), "gd-count:" + value, digitsRow, () -> setValueAt(selectedDay, countValue), true);
                button.setContentDescription(getFormattedString(R.string.zz_gd_count, value)); button.getLayoutParams().height = LayoutParams.WRAP_CONTENT; button.setMinHeight(getDimensionPx(R.dimen.zz_xp_touch)); int padding = getDimensionPx(R.dimen.zz_gdx_gap); button.setPadding(padding, padding, padding, padding);
            }
            addSpacers(digitsRow, Math.min(digitsPerRow, getRound().optInt("maximum") + 1 - start), digitsPerRow);
        }
        content.addView(createLabel(getFormattedString(R.string.zz_observation_empty_note)));
    }

    /**
     * Selection is not saved in state. It is a view-only choice shown by updateViews and the leaf
     * feedback line.
     */
    public final void selectLeaf(int leaf) { if (!isEditable()) return; selectedLeaf = leaf; updateViews(); setFeedbackText(getFormattedString(R.string.zz_gdx_selected, leaf + 1)); }

    /**
     * The chosen day is saved in state. rebuildStage runs even when the save fails, so selectedDay
     * is recomputed from the restored day.
     */
    public final void setDay(int day) { if (!isEditable()) return; JSONObject copy = copyState(); setStateValue("day", day); if (commitState(copy, false)) setFeedbackText(""); rebuildStage(); }

    /**
     * Copies the values, replaces one entry and submits with a full rebuild. Chart rounds report
     * the one-based day and the value that was saved.
     */
    public final boolean setValueAt(int index, int value) {
        if (!isEditable() || index < 0 || index >= getValues().length()) return false;
        JSONArray values = PlayLabWorkshopView.copyArray(getValues());
        try { values.put(index, value); } catch (JSONException ignored) { return false; }
        boolean saved = submitValues(values, true);
        if (saved) setFeedbackText(getKind().equals("chart") ? getFormattedString(R.string.zz_gdx_record_saved, index + 1, value) : getFormattedString(R.string.zz_gdx_placed));
        return saved;
    }

    /**
     * Rejects invalid arrays, and arrays whose JSON text equals the current values, so no-op edits
     * add no history entries. The previous values go into history, and any earlier pass is cleared
     * because the answer changed. Drum taps and firefly catches pass rebuild=false to keep the
     * stage and its animations.
     */
    public final boolean submitValues(JSONArray values, boolean rebuild) {
        if (!isEditable() || !isValidValues(getRound(), values) || getValues().toString().equals(values.toString())) return false;
        JSONObject copy = copyState(); pushHistoryEntry(); setStateValue("values", values); setStateValue("roundPassed", false);
        boolean saved = commitState(copy, false); if (rebuild) rebuildStage(); else updateViews(); if (saved) setFeedbackText(""); return saved;
    }

    /**
     * Saves only while attached, unpaused and with an active gate, and hands the gate a copy of
     * the state. If the save is refused, state becomes the previous snapshot, which undoes every
     * setStateValue made since that copy was taken, and the unsaved feedback is shown.
     */
    public final boolean commitState(JSONObject previous, boolean completed) {
        StateMerger.syncRoundState(config, state);
        StateMerger.syncRoundState(config, state);
        if (!detached && !paused && saveGate.isActive() && saveGate.saveState(copyState(), completed)) {
            PanelHelper.updateIfChanged(this, previous, state, completed);
            return true;
        }
        state = previous;
        showFeedback(R.string.zz_sort_unsaved);
        ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
        return false;
    }

    /**
     * Rhythm rounds have no undo. The pending program turn is cancelled first so it cannot move on
     * top of the restored values. The last history entry becomes the values and is then removed.
     */
    public final void undoLastEntry() {
        if (!isEditable() || isRhythmKind() || state.optJSONArray("history").length() == 0) return;
        cancelPendingTimer(); JSONObject copy = copyState(); JSONArray history = state.optJSONArray("history"); setStateValue("values", PlayLabWorkshopView.copyArray(history.optJSONArray(history.length() - 1))); history.remove(history.length() - 1); setStateValue("roundPassed", false);
        if (commitState(copy, false)) setFeedbackText(""); rebuildStage();
    }

    public final void resetRound() {
        // The current values are pushed to history before the initial array is restored, so a
        // reset can itself be undone.
        if (!isEditable()) return; cancelPendingTimer(); JSONObject copy = copyState(); pushHistoryEntry(); setStateValue("values", PlayLabWorkshopView.copyArray(getRound().optJSONArray("initial"))); setStateValue("roundPassed", false);
        // The drum attempt and the leaf selection are cleared only when the reset was saved.
        // Otherwise the restored state still holds the old taps.
        if (commitState(copy, false)) { tapStart = -1; selectedLeaf = -1; setFeedbackText(""); } rebuildStage();
    }

    /**
     * The same button grades the answer and, once the round has passed, advances to the next
     * round. After the final round passes, completed becomes true, isEditable turns false, and
     * this method returns at once.
     */
    public final void checkAnswer() {
        if (!isEditable()) return; JSONObject copy = copyState();
        if (state.optBoolean("roundPassed")) {
            // Round is updated first, so getRound already returns the next round when its initial
            // values are copied. Per-round flags, history and the chosen day are reset together.
            cancelPendingTimer(); setStateValue("round", state.optInt("round") + 1); setStateValue("values", PlayLabWorkshopView.copyArray(getRound().optJSONArray("initial"))); setStateValue("history", new JSONArray()); setStateValue("heard", false); setStateValue("frozen", false); setStateValue("roundPassed", false); setStateValue("day", 0);
            if (commitState(copy, false)) { selectedLeaf = -1; selectedDay = 0; tapStart = -1; setFeedbackText(""); } rebuildStage(); return;
        }
        if (!checkSolution()) {
            // Rhythm rounds that have not been heard ask for listening first, then give beat- or
            // rhythm-specific advice. Other kinds get their own retry message, with a generic one
            // for turn rounds.
            showFeedback(isRhythmKind() ? !state.optBoolean("heard") ? R.string.zz_gd_need_hear : getKind().equals("beat") ? R.string.zz_gd_beat_feedback : R.string.zz_gd_rhythm_feedback : getKind().equals("leaf") ? R.string.zz_gdx_leaf_retry : getKind().equals("chart") ? R.string.zz_gdx_chart_retry : getKind().equals("track") ? R.string.zz_firefly_retry : R.string.zz_pl_retry);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY); return;
        }
        // Completion is true only on the last round, and it is passed to the gate along with the
        // saved state. The stage is rebuilt whether or not the save succeeds.
        boolean completed = state.optInt("round") == config.optJSONArray("rounds").length() - 1; setStateValue("roundPassed", true); setStateValue("completed", completed); boolean saved = commitState(copy, completed); rebuildStage();
        if (saved) {
            // The pulse animation runs only while attached, so a success recorded off-screen does
            // not animate a detached stage.
            showFeedback(completed ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS); if (isAttachedToWindow()) gameHost.startPulse(stage);
        }
    }

    /**
     * Freezing counts as help and stops the firefly's motion. The stage is rebuilt only if the
     * save succeeded.
     */
    public final void freezeTrackNow() {
        if (!isEditable()) return; JSONObject copy = copyState(); setStateValue("help", true); setStateValue("frozen", true); if (commitState(copy, false)) rebuildStage();
    }

    public final void tapDrumNow() { tapDrumAt(clock.now()); }

    /**
     * Copies the round's gaps into an int array, then locks editing by setting listening. It also
     * clears tapStart, so any existing taps will require a retake.
     */
    public final void startListening() {
        int[] gaps = new int[getRound().optJSONArray("gaps").length()];
        for (int i = 0; i < gaps.length; i++) gaps[i] = getRound().optJSONArray("gaps").optInt(i);
        final int attempt = ++attemptCount; final int round = state.optInt("round");
        listening = true; tapStart = -1; updateViews(); showFeedback(R.string.zz_gd_listening);
        tonePlayer.playRhythm(gaps, getRound().optInt("unit"), getRound().optInt("timbre"), ok -> {
            // The attempt number is checked first and then bumped, so a repeated or late callback
            // for the same playback is dropped. listening is cleared even when the rest of the
            // callback is skipped.
            if (attempt != attemptCount) return; attemptCount++; listening = false;
            // Only surface the playback result if the player is still on this round.
            if (detached || paused || round != state.optInt("round") || !saveGate.isActive()) return;
            updateViews();
            if (ok) {
                JSONObject copy = copyState();
                setStateValue("heard", true);
                // After a successful playback, heard is saved. The player is invited to tap if no
                // taps exist yet, or to retake if some do.
                if (commitState(copy, false)) showFeedback(getValues().length() == 0 ? R.string.zz_gd_ready : R.string.zz_gd_retake);
                updateViews();
            } else showFeedback(R.string.zz_gd_audio_failed);
        });
    }

    /**
     * Records one drum tap as a millisecond offset from the first tap. Taps are refused before the
     * pattern has been heard, after gaps+1 taps, and when taps exist but tapStart was lost to a
     * pause or a new playback. For example, a first tap at 10 000 stores 0 and later taps at 10
     * 350 and 10 700 store 350 and 700.
     */
    public final void tapDrumAt(long time) {
        if (!isEditable()) return; if (!state.optBoolean("heard")) { showFeedback(R.string.zz_gd_need_hear); return; }
        int taps = getRound().optJSONArray("gaps").length() + 1;
        if (getValues().length() >= taps || (getValues().length() > 0 && tapStart < 0)) { showFeedback(R.string.zz_gd_retake); return; }
        JSONArray values = PlayLabWorkshopView.copyArray(getValues()); long offset = getValues().length() == 0 ? 0 : time - tapStart; values.put(offset);
        // Intervals under 80 ms or over 12 000 ms fail validation. Such a tap is not recorded and
        // the player is asked to try that beat again.
        if (!isValidValues(getRound(), values)) { showFeedback(R.string.zz_gd_tap_retry); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY); return; }
        // tapStart is set only after the first tap is saved, so a refused first tap leaves the
        // next tap as the first one again.
        boolean saved = submitValues(values, false); if (!saved) return; if (offset == 0) tapStart = time;
        if (board != null) board.startRipple(.5f, .31f);
        if (rhythmPad != null) { rhythmPad.refreshState(); rhythmPad.startFlash(); }
        // Haptic feedback marks every recorded tap, and the done message appears once all gaps+1
        // taps are in.
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); if (getValues().length() == taps) showFeedback(R.string.zz_gdx_drum_done);
    }

    public final JSONObject getRound() { return config.optJSONArray("rounds").optJSONObject(state.optInt("round")); }
    public final JSONArray getValues() { return state.optJSONArray("values"); }
    /**
     * Keeps at most 49 older entries plus the new one, matching normalizeState's limit of 50. The
     * current values are copied so later edits do not change the entry.
     */
    public final void pushHistoryEntry() { JSONArray history = state.optJSONArray("history"); JSONArray next = new JSONArray(); for (int i = Math.max(0, history.length() - 49); i < history.length(); i++) next.put(history.opt(i)); next.put(PlayLabWorkshopView.copyArray(getValues())); setStateValue("history", next); }
    public final void setStateValue(String key, Object value) { PlayLabWorkshopView.putJson(state, key, value); }
    /**
     * Clamps the selected day to the chart's days, or to 0 for other kinds. It then refreshes the
     * toolbar and either refreshes the current stage or builds a new one when the round changed.
     */
    public final void rebuildStage() {
        int configuredDay = state.optInt("day"); selectedDay = Math.max(0, Math.min(configuredDay, getKind().equals("chart") ? getValues().length() - 1 : 0));
        ((TextView) findViewById(R.id.workshop_rule)).setText(getRound().has("displayPrompt") ? getRound().optString("displayPrompt") : getKind().equals("track") ? getFormattedString(R.string.zz_firefly_task) : getRound().optString("prompt")); findViewById(R.id.workshop_rule).setContentDescription(getRound().optString("prompt"));
        ((TextView) findViewById(R.id.workshop_hear)).setText(isRhythmKind() ? R.string.zz_gd_hear : R.string.zz_ct_hear);
        // Staying on the same round keeps the existing views, so drags, selections and animations
        // survive edits.
        if (lastRound == state.optInt("round")) { updateViews(); scheduleProgramTurn(); return; }
        // Tear-down nulls every panel reference so updateViews refreshes only the views built
        // below.
        if (board != null) board.cancelRipple(); lastRound = state.optInt("round"); hoveredBox = -1; LinearLayout pageStage = findViewById(R.id.workshop_stage); pageStage.removeAllViews(); board = null; rhythmPad = null; gardenView = null; trackView = null; bridgeView = null;
        // The stage draws the host's sparkle after its children, so the sparkle stays on top of
        // whichever panel is shown.
        stage = new LinearLayout(getContext()) { @Override public void dispatchDraw(Canvas canvas) { super.dispatchDraw(canvas); gameHost.drawSparkle(canvas, getWidth(), getHeight()); } }; stage.setOrientation(VERTICAL); pageStage.addView(stage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Visual flags are checked in a fixed order (bridge, track, garden, music) and the first
        // true one wins. Rounds without a flag fall back to views built from their kind.
        if (getRound().optBoolean("visualBridge219")) {
            bridgeView = new BridgeView(getContext(), getRound(), new BridgeView.BridgeHost() {
                // Captures the round at creation, so a panel left over from an earlier round stops
                // being playable. Progress rises from 0 to 1 over the same 650 ms program delay.
                public final int round = state.optInt("round");
                @Override public boolean isPlayable() { return round == state.optInt("round") && isEditable(); }
                @Override public float getProgress() { return readyAt < 0 ? 0f : Math.min(1f, (clock.now() - readyAt) / 650f); }
                @Override public boolean isPartnerTurn() { return isProgramTurn(); }
                @Override public int getCurrentStep() { return getValues().optInt(0); }
                @Override public void onPlaceRequested() { if (isPlayable()) playProgramTurn(); }
            });
            stage.addView(bridgeView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else if (getRound().optBoolean("visualTrack218")) {
            trackView = new FireflyTrackPanel(getContext(), getRound(), new FireflyTrackPanel.FireflyGameCallback() {
                public final int round = state.optInt("round");
                @Override public boolean isActive() { return round == state.optInt("round") && isEditable(); }
                @Override public long getElapsedTime() { return clock.now(); }
                @Override public int getCaughtCount() { return getValues().optInt(0); }
                @Override public boolean isFrozen() { return state.optBoolean("frozen"); }
                // Only the next firefly in sequence can be caught. Assisted catches set help and
                // commit with their own history push, while normal catches go through submitValues
                // and its validation.
                @Override public boolean tryCatch(int target, boolean assisted) {
                    if (!isActive() || target != getCaughtCount() || getCaughtCount() >= getRound().optJSONArray("points").length()) return false;
                    boolean saved;
                    if (assisted) {
                        JSONObject copy = copyState(); pushHistoryEntry(); setStateValue("help", true); setStateValue("values", new JSONArray().put(getCaughtCount() + 1)); setStateValue("roundPassed", false);
                        saved = commitState(copy, false); updateViews();
                    } else saved = submitValues(new JSONArray().put(getCaughtCount() + 1), false);
                    if (saved) showFeedback(getCaughtCount() >= getRound().optJSONArray("points").length() ? R.string.zz_firefly_done : R.string.zz_firefly_next);
                    return saved;
                }
                @Override public void freeze() { if (isActive()) freezeTrackNow(); }
            });
            stage.addView(trackView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else if (getRound().optBoolean("visualGarden217")) {
            gardenView = new GardenView(getContext(), getRound(), new GardenView.GardenState() {
                @Override public JSONArray values() { return getValues(); }
                @Override public boolean isActive() { return isEditable(); }
                @Override public int selectedDay() { return selectedDay; }
                @Override public int selectedLeaf() { return selectedLeaf; }
                @Override public void setCount(int leafIndex, int target) { setValueAt(leafIndex, target); }
                @Override public void selectDay(int day) { setDay(day); }
                @Override public void selectLeaf(int leafIndex) { GardenGameView.this.selectLeaf(leafIndex); }
            });
            stage.addView(gardenView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else if (getRound().optBoolean("visualMusic203")) {
            rhythmPad = new RhythmPadView(getContext(), getRound(), new RhythmPadView.DrumCallback() {
                // The captured round object is the one stored in config, so identity holds only
                // while the player stays on this round. For visualMusic355 rounds, taps and
                // listening stop once the round changes.
                public final JSONObject round = getRound();   // identity-checked to drop stale taps
                @Override public JSONArray values() { return getValues(); }
                @Override public boolean hasStarted() { return state.optBoolean("heard"); }
                @Override public boolean isSynced() { return checkSolution(); }
                // Block taps after the round is complete too
                @Override public boolean isReady() { return isEditable() && !state.optBoolean("roundPassed")
                        && (!round.optBoolean("visualMusic355") || round == getRound()); }
                // Offers a restart when some taps exist, the attempt was interrupted (tapStart is
                // -1), and the taps do not solve the round.
                @Override public boolean canRestart() { return values().length() > 0 && tapStart < 0 && !checkSolution(); }
                @Override public void onBearTap() { if (isReady()) startListening(); }
                @Override public void onDrumHit(long time) { if (isReady()) tapDrumAt(time); }
                @Override public boolean isBearPlaying() { return listening; }
            });
            stage.addView(rhythmPad, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else if (getKind().equals("leaf")) buildBoard(stage);
        else if (getKind().equals("chart")) buildChart(stage);
        else {
            // Rounds without a visual flag get an info label and a drawn board, plus controls
            // chosen by kind.
            TextView title = createLabel(""); title.setTag("gd-info"); title.setMinLines(2); stage.addView(title);
            board = new BoardView(); stage.addView(board, new LayoutParams(MATCH_PARENT, getDimensionPx(R.dimen.zz_garden_board_height)));
            if (getKind().equals("turn")) { addTaggedButton(getFormattedString(R.string.zz_gd_place), "gd-place", stage, this::playProgramTurn, false); stage.addView(createLabel(getFormattedString(R.string.zz_gd_turn_disclosure))); }
            else if (getKind().equals("track")) {
                TextView freeze = addTaggedButton(getFormattedString(R.string.zz_firefly_freeze), "gd-freeze", stage, this::freezeTrackNow, false); ForestActionIcon.applyStyle(freeze, ForestActionIcon.ForestAction.PAUSE); board.setFocusable(true); board.setContentDescription(getFormattedString(R.string.zz_firefly_access));
                // Clicking the board counts a catch as assisted and sets help. This gives a path
                // for players who cannot tap the moving firefly, such as accessibility clicks.
                board.setOnClickListener(v -> { if (!isEditable() || getValues().optInt(0) >= getRound().optJSONArray("points").length()) return; JSONObject copy = copyState(); pushHistoryEntry(); setStateValue("help", true); setStateValue("values", new JSONArray().put(getValues().optInt(0) + 1)); setStateValue("roundPassed", false); commitState(copy, false); updateViews(); });
            } else {
                board.setOnClickListener(v -> tapDrumNow()); board.setContentDescription(getFormattedString(R.string.zz_gd_drum)); board.setFocusable(true);
                TextView drum = addTaggedButton(getFormattedString(R.string.zz_gd_drum), "gd-drum", stage, this::tapDrumNow, false);
                // Taps on ACTION_DOWN with the event's own timestamp instead of waiting for
                // release. Consuming every action means the button's click listener fires only
                // through non-touch clicks.
                drum.setOnTouchListener((view, event) -> { switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN: if (isEditable()) { view.setPressed(true); tapDrumAt(event.getEventTime()); } return true; case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: view.setPressed(false); return true; default: return true; } });
                stage.addView(createLabel(getFormattedString(R.string.zz_gdx_drum_tip))); stage.addView(createLabel(getFormattedString(R.string.zz_gd_sound_boundary)));
            }
        }
        // Every build ends by refreshing and scheduling a program turn, which does nothing outside
        // turn rounds.
        updateViews(); scheduleProgramTurn();
    }

    public final LinearLayout addRow(LinearLayout stage) { LinearLayout row = new LinearLayout(getContext()); row.setBaselineAligned(false); stage.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return row; }

    /**
     * Weighted buttons get width 0 and weight 1 so they share a row equally. Unweighted ones take
     * the full width of their parent.
     */
    public final TextView addTaggedButton(String text, String tag, LinearLayout into, Runnable click, boolean weighted) {
        TextView button = createLabel(text); attachHelp(button); button.setTag(tag); button.setFocusable(true); button.setOnClickListener(v -> click.run());
        LayoutParams params = new LayoutParams(weighted ? 0 : MATCH_PARENT, WRAP_CONTENT, weighted ? 1 : 0); int gap = getDimensionPx(R.dimen.zz_game_gap) / 2; params.setMargins(gap, gap, gap, gap); into.addView(button, params); return button;
    }

    public final TextView createLabel(String text) { TextView label = new TextView(getContext()); label.setText(text); label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption)); label.setTextColor(colorOf(R.color.zz_game_ink)); label.setGravity(Gravity.CENTER); return label; }

    /**
     * setCompoundDrawables uses the drawable's existing bounds, so they are reset to the leaf size
     * here. The card must already be in a parent, because its layout params are changed.
     */
    public final void styleLeafCard(TextView card, int leaf) {
        Drawable icon = new LeafDrawable(leaf);
        int size = getDimensionPx(R.dimen.zz_gdx_leaf);
        icon.setBounds(0, 0, size, size);
        card.setCompoundDrawables(null, icon, null, null);
        card.setBackground(new ForestActionIcon.LabelBackgroundDrawable(card, false));
        card.setCompoundDrawablePadding(getDimensionPx(R.dimen.zz_gdx_gap));
        card.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        card.setMinHeight(getDimensionPx(R.dimen.zz_gdx_card));
        int padding = getDimensionPx(R.dimen.zz_gdx_gap);
        card.setPadding(padding, padding, padding, padding);
        card.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption));
    }

    /**
     * Refreshes everything from state without rebuilding. It updates the info label first, then
     * whichever custom panel exists, or else the tagged views for the current kind, and finally
     * the shared toolbar and the host's progress display.
     */
    public final void updateViews() {
        TextView info = findViewWithTag("gd-info");
        if (info != null) {
            if (getKind().equals("turn")) info.setText(getValues().optInt(0) >= getRound().optInt("total") ? R.string.zz_gd_bridge_done : isProgramTurn() ? R.string.zz_gd_program_turn : R.string.zz_gd_your_turn);
            else info.setText(getKind().equals("track") ? getFormattedString(R.string.zz_firefly_count, getValues().optInt(0), getRound().optJSONArray("points").length()) :
                        listening ? getFormattedString(R.string.zz_gd_listening) : getFormattedString(R.string.zz_gd_taps, getValues().length(), getRound().optJSONArray("gaps").length() + 1));
        }
        if (bridgeView != null) bridgeView.refresh();
        else if (trackView != null) trackView.refresh();
        else if (gardenView != null) gardenView.refresh();
        else if (rhythmPad != null) {
            rhythmPad.refreshState();
            // visualMusic355 rounds replace the rule with a short literal line chosen by kind and
            // restyle the feedback box on every refresh.
            if (getRound().optBoolean("visualMusic355")) {
                TextView rule = (TextView) findViewById(R.id.workshop_rule);
                rule.setText(getKind().equals("rhythm") ? "中间空一拍" : "跟小熊敲一敲");
                rule.setTextSize(18f);
                TextView feedback = (TextView) findViewById(R.id.workshop_feedback);
                feedback.setTextSize(12f); feedback.setPadding(0, 0, 0, 0);
                feedback.setMinHeight(Math.round(36f * getResources().getDisplayMetrics().density));
                feedback.setBackgroundColor(0xFFFFFAE9);
            }
        }
        else {
        if (getKind().equals("leaf")) {
            // Every gd-leaf and gd-box tag exists because buildBoard created one view per value
            // and per bin for this round.
            for (int i = 0; i < getValues().length(); i++) { TextView leaf = findViewWithTag("gd-leaf:" + i); leaf.setSelected(selectedLeaf == i); leaf.setEnabled(isEditable()); leaf.setText(getValues().optInt(i) < 0 ? getFormattedString(R.string.zz_gd_unplaced) : getFormattedString(R.string.zz_gd_box, getValues().optInt(i) + 1)); }
            for (int i = 0; i < getRound().optInt("bins"); i++) { View box = findViewWithTag("gd-box:" + i); box.setSelected(hoveredBox == i); box.setEnabled(isEditable()); }
            findViewWithTag("gd-remove").setEnabled(isEditable() && selectedLeaf >= 0 && getValues().optInt(selectedLeaf) >= 0);
        }
        if (getKind().equals("chart")) {
            // Each day shows either an unrecorded label or its recorded count. The selected day is
            // highlighted.
            for (int i = 0; i < getValues().length(); i++) { TextView day = (TextView) findViewWithTag("gd-day:" + i); int v = getValues().optInt(i); day.setText(getFormattedString(v < 0 ? R.string.zz_gdx_unrecorded : R.string.zz_gdx_recorded, i + 1, v)); day.setSelected(selectedDay == i); day.setEnabled(isEditable()); }
            TextView scenario = findViewWithTag("gd-observe"); scenario.setText(getFormattedString(R.string.zz_gd_observe, selectedDay + 1, getFormattedString(getRound().optInt("material") == 0 ? R.string.zz_gd_leaves : R.string.zz_gd_bugs)));
            for (int value = 0; value <= getRound().optInt("maximum"); value++) { View digit = findViewWithTag("gd-count:" + value); digit.setSelected(getValues().optInt(selectedDay) == value); digit.setEnabled(isEditable()); }
            // The board's description gives the true count for the selected day, which is what the
            // board draws for the player to count.
            board.setContentDescription(getFormattedString(R.string.zz_gd_chart_description, getRound().optJSONArray("counts").optInt(selectedDay)));
            int counted = getValues().optInt(selectedDay); TextView count = (TextView) findViewWithTag("gd-my-count");
            count.setText(counted < 0 ? "—" : String.valueOf(counted));
            count.setContentDescription(counted < 0 ? getFormattedString(R.string.zz_observation_pending) : getFormattedString(R.string.zz_observation_my_count, counted));
            // Minus needs a count above 0, plus needs one below maximum, and zero is available
            // unless the count is already 0 (an unrecorded day can be set to zero).
            findViewWithTag("gd-count-less").setEnabled(isEditable() && counted > 0);
            findViewWithTag("gd-count-more").setEnabled(isEditable() && counted < getRound().optInt("maximum"));
            findViewWithTag("gd-count-zero").setEnabled(isEditable() && counted != 0);
            findViewWithTag("gd-digits-toggle").setEnabled(isEditable());
        }
        if (getKind().equals("turn")) findViewWithTag("gd-place").setEnabled(isEditable() && !isProgramTurn() && getValues().optInt(0) < getRound().optInt("total"));
        // The freeze button shows the frozen label once used. It stays disabled after freezing or
        // after every firefly is caught, and is hidden for still fireflies (motion 0).
        if (getKind().equals("track")) { TextView freeze = (TextView) findViewWithTag("gd-freeze"); freeze.setText(state.optBoolean("frozen") ? R.string.zz_firefly_frozen : R.string.zz_firefly_freeze); freeze.setEnabled(isEditable() && !state.optBoolean("frozen") && getValues().optInt(0) < getRound().optJSONArray("points").length()); freeze.setVisibility(getRound().optInt("motion") == 0 ? GONE : VISIBLE); }
        if (isRhythmKind()) findViewWithTag("gd-drum").setEnabled(isEditable());
        if (board != null) { board.setEnabled(isEditable()); board.invalidate(); }
        }
        gameHost.updateRound(state.optInt("round"), config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"), state.optBoolean("completed"), !isEditable());
        // Undo needs history, and rhythm rounds never offer it.
        findViewById(R.id.workshop_undo).setEnabled(isEditable() && !isRhythmKind() && state.optJSONArray("history").length() > 0);
        for (int id : new int[]{R.id.workshop_reset, R.id.workshop_hear, R.id.workshop_hint}) findViewById(id).setEnabled(isEditable());
        // For an unfinished track round, the check button reads confirm once every firefly is
        // caught and continue before that.
        if (getKind().equals("track") && !state.optBoolean("roundPassed") && !state.optBoolean("completed")) ((TextView) findViewById(R.id.workshop_check)).setText(checkSolution() ? R.string.zz_firefly_confirm : R.string.zz_firefly_continue);
    }

    /**
     * Rhythm answers also need the pattern to have been heard, so taps made without listening
     * never pass.
     */
    public final boolean checkSolution() { return matchesSolution(getRound(), getValues()) && (!isRhythmKind() || state.optBoolean("heard")); }
    public final boolean isRhythmKind() { return getKind().equals("beat") || getKind().equals("rhythm"); }
    public final String getKind() { return getRound().optString("kind"); }
    /**
     * Every input path checks this. It is false while the gate is inactive, when detached or
     * paused, during playback, and after completion.
     */
    public final boolean isEditable() { return saveGate.isActive() && !detached && !paused && !listening && !state.optBoolean("completed"); }
    public final void attachHelp(TextView button) { gameHost.styleButtonView(button); }

    /**
     * Snapshot taken before each edit and passed to commitState as the rollback target.
     */
    public final JSONObject copyState() { return PlayLabWorkshopView.copyObject(state); }
    public final String getFormattedString(int resource, Object... arguments) { return getContext().getString(resource, arguments); }

    /**
     * A SortVoicePresenter is created on each attach, and voice input is enabled only from this point.
     */
    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; paused = false; updateViews(); if (board != null) { board.animating = true; board.invalidate(); } scheduleProgramTurn(); speech = new SortVoicePresenter(getContext()); voiceReady = true; }
    /**
     * Resumes only with an active gate while attached. It restarts board animation and program
     * scheduling but does not create a speech presenter.
     */
    public void resume() { if (!saveGate.isActive() || detached) return; paused = false; updateViews(); if (board != null) { board.animating = true; board.invalidate(); } scheduleProgramTurn(); }
    public void pause() { stopSession(true); }
    /**
     * Ends every transient interaction: panel presses and drags, playback (the attempt bump drops
     * its callback), partial tap timing, the program timer, and voice input. releaseAudio chooses
     * between releasing the host's resources and just resetting the panel.
     */
    public final void stopSession(boolean releaseAudio) {
        if (bridgeView != null) bridgeView.resetPress();
        if (trackView != null) trackView.resetBoard();
        if (gardenView != null) gardenView.resetDrag();
        paused = true; attemptCount++; listening = false; tonePlayer.stop(); tapStart = -1; cancelPendingTimer(); if (speech != null) speech.stopListening();
        if (releaseAudio) gameHost.release(); else gameHost.resetPanel();
        if (board != null) { board.animating = false; board.cancelRipple(); } updateViews();
    }
    /**
     * detached is set before pause, so the refresh inside stopSession already sees a locked game.
     * The presenter is cancelled and dropped, and the hear button reports missing voice until the
     * next attach.
     */
    @Override public void onDetachedFromWindow() { detached = true; pause(); voiceReady = false; if (speech != null) { speech.cancel(); speech = null; } super.onDetachedFromWindow(); }

    /**
     * Feature 0 is the width bit, 1 the colour bit, 2 the vein group and 3 the combined width and
     * colour. For item 6, these give 0, 1, 1 and 2.
     */
    public static int extractFeature(int item, int feature) { return feature == 0 ? item % 2 : feature == 1 ? item / 2 % 2 : feature == 2 ? item / 4 : item % 4; }

    /**
     * Draws the board for turn, track, chart and drum rounds and handles their touches. It
     * captures the round at creation so touches on a board from an earlier round are ignored.
     */
    public final class BoardView extends View {
        public final FireflyRenderer renderer = new FireflyRenderer(getContext());
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int round = state.optInt("round");
        /**
         * Cleared by stopSession and set on attach or resume. The delayed redraw loops for the
         * pending piece and the firefly run only while it is true.
         */
        public boolean animating = true;
        /**
         * Runs from 1 to 0 during a ripple. Zero means nothing is drawn.
         */
        public float rippleProgress;
        public float touchX;
        public float touchY;
        public ValueAnimator rippleAnimator;

        public BoardView() {
            super(GardenGameView.this.getContext());
            setTag("gd-board");
        }

        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth(), height = getHeight();
            paint.setStyle(Paint.Style.FILL); paint.setColor(colorOf(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, 20, 20, paint);
            // The track kind uses a different tile value from the other kinds.
            backdrop.drawTile(canvas, width, height, 2, getKind().equals("track") ? 0 : 210);
            paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text)); paint.setTextAlign(Paint.Align.CENTER);
            String kind = getKind();
            if (kind.equals("turn")) {
                paint.setColor(colorOf(R.color.zz_sort_blue));canvas.drawRoundRect(width * .05f, height * .30f, width * .95f, height * .82f, 20, 20, paint);
                // Splits 88% of the width into total cells. With width 1000 and total 8, each cell
                // is 110 px.
                int total = getRound().optInt("total"); int placed = getValues().optInt(0); float cell = width * .88f / total;
                for (int i = 0; i < total; i++) {
                    // Placed cells take their colour from the round's colors array at i%6, which
                    // indexes a six-colour palette. Unplaced cells use soil.
                    int color = i < placed ? new int[]{R.color.zz_game_accent, R.color.zz_workshop_orange, R.color.zz_sort_blue, R.color.zz_sort_yellow, R.color.zz_sort_red, R.color.zz_workshop_teal}[getRound().optJSONArray("colors").optInt(i % 6)] : R.color.zz_game_soil; paint.setColor(colorOf(color));
                    float left = width * .06f + i * cell, top = height * .42f, right = width * .06f + (i + 1) * cell - 3, bottom = height * .67f; canvas.drawRoundRect(left, top, right, bottom, 6, 6, paint); paint.setColor(colorOf(R.color.zz_game_ink)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); canvas.drawRoundRect(left, top, right, bottom, 6, 6, paint); paint.setStyle(Paint.Style.FILL);
                }
                // While the program's piece is pending, a circle drops from 16% to 33% of the
                // height over 650 ms above the next cell, redrawn every 32 ms.
                if (isProgramTurn() && readyAt >= 0) {
                    paint.setColor(colorOf(R.color.zz_workshop_orange)); float progress = Math.min(1f, (clock.now() - readyAt) / 650f); canvas.drawCircle(width * .08f + placed * cell, height * (.16f + .17f * progress), Math.min(cell * .4f, height * .06f), paint); if (animating) postInvalidateDelayed(32);
                }
            } else if (kind.equals("track")) {
                JSONArray points = getRound().optJSONArray("points"); float[] target = computeFireflyPosition(); float radius = Math.min(width, height) * getRound().optInt("radius") / 100f; boolean catching = getValues().optInt(0) < points.length();
                renderer.drawFirefly(canvas, width, height, points, getValues().optInt(0), target, radius, clock.now(), catching && PanelHelper.areAnimationsEnabled());
                // Keeps redrawing at about 30 fps while a catch is possible, the board is visible
                // and focused, and either animations are on or the firefly still moves.
                if (animating && catching && hasWindowFocus() && isShown() && (PanelHelper.areAnimationsEnabled() || (getRound().optInt("motion") != 0 && !state.optBoolean("frozen")))) postInvalidateDelayed(32);
            } else if ("chart".equals(kind)) {
                drawChart(canvas, width, height);
            } else {
                float centerX = width * .5f, centerY = height * .31f, radius = height * .23f; paint.setColor(colorOf(R.color.zz_workshop_orange)); canvas.drawOval(centerX - radius, centerY - radius * .65f, centerX + radius, centerY + radius, paint); paint.setColor(colorOf(R.color.zz_sort_yellow)); canvas.drawOval(centerX - radius, centerY - radius, centerX + radius, centerY + radius * .40f, paint);
                paint.setColor(colorOf(R.color.zz_game_ink)); canvas.drawText(getFormattedString(R.string.zz_gd_drum), centerX, centerY, paint); paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text) * .82f); canvas.drawText(getFormattedString(R.string.zz_gd_intervals), centerX, height * .63f, paint);
                // maximum starts at 1, so an empty or single-tap sequence never divides by zero.
                int count = getValues().length() - 1; long maximum = 1; for (int i = 1; i < getValues().length(); i++) maximum = Math.max(maximum, getValues().optLong(i) - getValues().optLong(i - 1));
                // Bars are scaled to the longest interval. Taps [0,300,900] give intervals 300 and
                // 600, drawn at 13.5% and 27% of the height.
                for (int i = 0; i < count; i++) { float barWidth = width * .8f / Math.max(1, count), left = width * .1f + i * barWidth; long gap = getValues().optLong(i + 1) - getValues().optLong(i); float barHeight = gap * height * .27f / maximum; paint.setColor(colorOf(R.color.zz_game_accent)); canvas.drawRoundRect(left, height * .94f - barHeight, left + barWidth * .7f, height * .94f, 5, 5, paint); }
            }
            if (rippleProgress > 0) {
                // The ripple fades as progress falls while its radius grows from 8% to 20% of the
                // shorter side.
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(getDimensionPx(R.dimen.zz_gdx_gap)); paint.setColor(colorOf(R.color.zz_xp_selected)); paint.setAlpha((int) (255 * rippleProgress));
                canvas.drawCircle(touchX * width, touchY * height, Math.min(width, height) * (.08f + (1f - rippleProgress) * .12f), paint);
                paint.setAlpha(255); paint.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * The top 60% shows count markers for the selected day, and the bottom shows one bar per
         * day, scaled to the round's maximum.
         */
        public final void drawChart(Canvas canvas, float width, float height) {
            float density = getResources().getDisplayMetrics().density;

            // Markers for the selected day, at most five per row.
            int count = getRound().optJSONArray("counts").optInt(selectedDay);
            // columns sets the cell width used for marker size, while each row is centred on its
            // own count. A count of 7 gives two rows of five and two markers, with the second row
            // at width/3 and 2·width/3.
            int columns = Math.min(5, Math.max(1, count));
            int rows = Math.max(1, (int) Math.ceil(count / 5f));
            float cellWidth = width / (columns + 1);
            float rowHeight = height * 0.6f / (rows + 1);
            // Markers fit their cell and row but never exceed 80 dp.
            float markerSize = Math.min(80f * density, Math.min(cellWidth * 0.78f, rowHeight * 0.86f));
            for (int i = 0; i < count; i++) {
                int row = i / 5, inRow = Math.min(5, count - row * 5);
                float x = (i % 5 + 1) * width / (inRow + 1);
                float y = rowHeight * (row + 1);
                paint.setColor(colorOf(R.color.zz_game_paper));
                paint.setAlpha(175);
                canvas.drawOval(x - markerSize * .57f, y - markerSize * .58f,
                        x + markerSize * .57f, y + markerSize * .58f, paint);
                paint.setAlpha(255);
                if (getRound().optInt("material") == 0) drawLeafIcon(canvas, paint, i % 4, x, y, markerSize);
                else drawBug(canvas, paint, x, y, markerSize * .85f);
            }

            // Bar graph
            float graphTop = height * .63f, graphBottom = height - 6 * density;
            int days = getValues().length();
            float slot = width / days;
            paint.setColor(colorOf(R.color.zz_game_paper));
            canvas.drawRoundRect(4 * density, graphTop, width - 4 * density, graphBottom, 14 * density, 14 * density, paint);
            for (int day = 0; day < days; day++) {
                float centerX = (day + .5f) * slot;
                int value = getValues().optInt(day);
                float captionSize = getResources().getDimension(R.dimen.zz_px_caption);
                paint.setTextSize(captionSize);
                paint.setTextAlign(Paint.Align.CENTER);
                float dayY = graphBottom - captionSize * .2f;
                paint.setColor(colorOf(R.color.zz_game_ink));
                canvas.drawText(String.valueOf(day + 1), centerX, dayY, paint);
                float graphTop2 = dayY - captionSize * 1.8f;
                float barHeightAvail = Math.max(1f, graphTop2 - graphTop - captionSize * .5f);
                // Unrecorded days (-1) draw no bar and show a dash. A zero count shows 0 without a
                // bar, and bar heights are value/maximum of the available space.
                float barHeight = value < 0 ? 0 : barHeightAvail * value / Math.max(1, getRound().optInt("maximum"));
                paint.setColor(colorOf(day == selectedDay ? R.color.zz_game_accent : R.color.zz_sort_blue));
                if (value > 0) canvas.drawRoundRect(centerX - slot * .19f, graphTop2 - barHeight, centerX + slot * .19f, graphTop2, 5 * density, 5 * density, paint);
                paint.setColor(colorOf(R.color.zz_game_ink));
                canvas.drawText(value < 0 ? "—" : String.valueOf(value), centerX, dayY - captionSize, paint);
            }
        }

        /**
         * Cancels any running ripple and stores the normalized position. Nothing animates while
         * detached or with animations turned off.
         */
        public void startRipple(float normalizedX, float normalizedY) {
            cancelRipple();
            touchX = normalizedX;
            touchY = normalizedY;
            if (!isAttachedToWindow() || !PanelHelper.areAnimationsEnabled()) return;
            rippleAnimator = ValueAnimator.ofFloat(1f, 0f);
            rippleAnimator.setDuration(220);
            rippleAnimator.addUpdateListener(animation -> {
                rippleProgress = (float) animation.getAnimatedValue();
                invalidate();
            });
            rippleAnimator.start();
        }

        public void cancelRipple() {
            if (rippleAnimator != null) rippleAnimator.cancel();
            rippleProgress = 0;
        }

        /**
         * Points are in percent of the board, and the step index is clamped to the last point once
         * all are caught. Motion 1 sways horizontally, 2 vertically and 3 both (a circle of radius
         * 8%), with one cycle per period ms. Freezing stops the sway.
         */
        public float[] computeFireflyPosition() {
            int step = Math.min(getValues().optInt(0), getRound().optJSONArray("points").length() - 1);
            JSONArray point = getRound().optJSONArray("points").optJSONArray(step);
            double progress = 2 * Math.PI * clock.now() / getRound().optInt("period");
            boolean moving = !state.optBoolean("frozen");
            int motion = getRound().optInt("motion");
            float x = (float) (point.optDouble(0) + ((motion == 1 || motion == 3) && moving ? 8 * Math.sin(progress) : 0));
            float y = (float) (point.optDouble(1) + ((motion == 2 || motion == 3) && moving ? 8 * Math.cos(progress) : 0));
            return new float[]{x, y};
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Drop touches for a stale round after advancing
            if (round != state.optInt("round") || board != this || !isEditable()) return true;
            if (isRhythmKind()) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Only interactive inside the drum face (matches the visible circle)
                        float dx = event.getX() - getWidth() * .5f, dy = event.getY() - getHeight() * .31f;
                        float drumRadius = getHeight() * .23f;
                        if (dx * dx + dy * dy <= drumRadius * drumRadius) {
                            // Keep the parent from intercepting the gesture
                            getParent().requestDisallowInterceptTouchEvent(true);
                            tapDrumAt(event.getEventTime());
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    default: return true;
                }
            }
            // Only track boards handle touches themselves. Other kinds fall back to standard View
            // handling, which runs their click listeners.
            if (!getKind().equals("track")) return super.onTouchEvent(event);
            // Only ACTION_DOWN counts as a catch attempt. Claiming UP and MOVE keeps the rest of
            // the gesture on this view.
            if (event.getAction() != MotionEvent.ACTION_DOWN) return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE;
            if (!isEditable() || getValues().optInt(0) >= getRound().optJSONArray("points").length()) return true;
            float[] firefly = computeFireflyPosition();
            // The firefly's percent position is converted to pixels, and the catch radius is a
            // percent of the shorter side.
            float x = event.getX() - firefly[0] * getWidth() / 100, y = event.getY() - firefly[1] * getHeight() / 100;
            float radius = Math.min(getWidth(), getHeight()) * getRound().optInt("radius") / 100;
            // A hit inside the radius saves one more catch, then shows a ripple at the touch
            // point, gives haptic feedback, and reports next or done. A hit whose save fails shows
            // nothing, and a miss asks the player to wait.
            if (x * x + y * y <= radius * radius && submitValues(new JSONArray().put(getValues().optInt(0) + 1), false)) { startRipple(event.getX() / getWidth(), event.getY() / getHeight()); performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); showFeedback(getValues().optInt(0) >= getRound().optJSONArray("points").length() ? R.string.zz_firefly_done : R.string.zz_firefly_next); }
            else if (x * x + y * y > radius * radius) showFeedback(R.string.zz_firefly_wait); return true;
        }
    }

    /**
     * Draws one leaf code with drawLeafIcon, centred at 90% of its bounds' height. The default
     * bounds are the garden art size, and styleLeafCard resizes them.
     */
    public final class LeafDrawable extends Drawable {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); public final int leaf;
        public LeafDrawable(int leaf) { this.leaf = leaf; setBounds(0, 0, getDimensionPx(R.dimen.zz_garden_art), getDimensionPx(R.dimen.zz_garden_art)); }
        @Override public void draw(Canvas canvas) { drawLeafIcon(canvas, paint, leaf, getBounds().centerX(), getBounds().centerY(), getBounds().height() * .9f); }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return getDimensionPx(R.dimen.zz_garden_art); }
        @Override public int getIntrinsicHeight() { return getIntrinsicWidth(); }
    }
}
