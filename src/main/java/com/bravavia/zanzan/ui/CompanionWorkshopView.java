/*
 * Runs a multi-round card-sorting workshop from a JSON spec, keeping progress in a mutable JSON
 * state object that the host gate persists. Every state change follows the same pattern: snapshot
 * the state, mutate it, then call commitState, which saves through the gate or restores the
 * snapshot. refresh rebuilds the stage only when the displayed round changes, then updates
 * selection, picture and button enablement from the state. Speech requests are numbered by
 * requestId, so callbacks from older requests are dropped. Attach, detach, focus and idle events
 * toggle the detached and paused flags, which isInteractive checks before any input is accepted.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Rule-sorting workshop: short visual prompts, reversible placements and warm repairs. */
public final class CompanionWorkshopView extends LinearLayout {
    /**
     * state is reassigned, not only mutated: normalizeState may replace it with an empty object,
     * and a failed commitState puts the caller's snapshot back in its place.
     */
    public JSONObject spec, state;
    /**
     * Decides whether play is active and persists snapshots; a false result from saveState makes
     * commitState roll back.
     */
    public final GameSaver.SortGameHost gate;
    public WorkshopGameView.SpeechEngine speech;
    /**
     * When true, attach and detach never create or close the engine, so its lifetime belongs to
     * the caller.
     */
    public final boolean hasExternalSpeech;
    public final DragController companion;
    public final AutoHearTrigger idleTimer;
    public CompanionPanel visualView;
    public CompanionPictureView picture;
    public LinearLayout stageLayout, slotRow, cardRow;
    /**
     * requestId goes up on every speak and every stop, so a pending speech callback carrying an
     * older id is ignored. displayedRound starts at -1 so the first refresh always builds the
     * stage.
     */
    public int requestId, displayedRound = -1;
    public boolean detached, speaking, paused;

    public CompanionWorkshopView(Context context, JSONObject spec, JSONObject state, GameSaver.SortGameHost gate) {
        this(context, spec, state, gate, null);
    }

    public CompanionWorkshopView(Context context, JSONObject spec, JSONObject state, GameSaver.SortGameHost gate,
            WorkshopGameView.SpeechEngine speech) {
        super(context);
        hasExternalSpeech = speech != null;
        this.speech = speech;
        this.spec = spec;
        this.gate = gate;
        // Migration runs before normalizeState, so validation and trimming work on the migrated
        // shape.
        this.state = StateMerger.migrateRoundPlan(spec, state);
        setOrientation(VERTICAL);
        // The layout must be inflated before any findViewById call below and before refresh.
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        companion = new DragController(this, "companion");
        // An idle timeout pauses the session but keeps the companion connected, like a focus loss.
        idleTimer = new AutoHearTrigger(this, true, () -> stopSession(false));
        normalizeState();
        findViewById(R.id.workshop_check).setOnClickListener(v -> checkAnswer());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        // Reset is an ordinary answer submission, so it is recorded in undo history and is refused
        // when the values already equal the initial layout.
        findViewById(R.id.workshop_reset).setOnClickListener(v ->
                submitAnswer(PlayLabWorkshopView.copyArray(currentRound().optJSONArray("initial"))));
        findViewById(R.id.workshop_hear).setOnClickListener(v -> {
            if (isInteractive()) speakPrompt();
        });
        findViewById(R.id.workshop_hint).setOnClickListener(v -> {
            if (!isInteractive()) return;
            JSONObject previous = copyState();
            // visualHelp also satisfies a round's listening requirement, so taking a hint counts
            // as having listened. The hint is shown and spoken only if the save succeeds.
            putState("help", true);
            putState("visualHelp", true);
            if (commitState(previous, false)) {
                showFeedback(currentRound().optString("hint"));
                if (this.speech != null) speak(currentRound().optString("hint"));
            }
        });
        refresh();
    }

    /**
     * Accepts only an array the same length as the round's initial layout, whose entries are whole
     * numbers from -1 (empty slot) to the last card index. Sequence rounds also forbid placing a
     * card twice. With 3 cards and initial [-1,-1,-1]: [2,0,-1] passes, [2,2,-1] fails for a
     * sequence, and [1.5,0,-1] fails because 1.5 differs from its int value 1.
     */
    public static boolean validValues(JSONObject round, JSONArray values) {
        if (values == null || values.length() != round.optJSONArray("initial").length()) return false;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < values.length(); i++) {
            Object value = values.opt(i);
            if (!(value instanceof Number) || ((Number) value).doubleValue()
                    != ((Number) value).intValue()) return false;
            int card = values.optInt(i);
            if (card < -1 || card >= round.optJSONArray("cards").length()) return false;
            if (round.optString("kind").equals("sequence") && card >= 0 && !seen.add(card)) return false;
        }
        return true;
    }

    /**
     * Repairs loaded state before first display. An out-of-range round discards the whole state,
     * so round reads as 0. Invalid values fall back to the initial layout. History keeps only the
     * valid entries among its last 24, and the passed and completed flags are cleared when they no
     * longer hold.
     */
    public final void normalizeState() {
        if (state.optInt("round") < 0 || state.optInt("round") >= spec.optJSONArray("rounds").length())
            state = new JSONObject();
        StateMerger.upgradeTeaching(currentRound(), state, "values",
                "history", "roundPassed", "completed", "help", "heard", "visualHelp");
        if (!validValues(currentRound(), getValues()))
            putState("values", PlayLabWorkshopView.copyArray(currentRound().optJSONArray("initial")));
        JSONArray sanitizedHistory = new JSONArray();
        JSONArray history = state.optJSONArray("history");
        // Starts 24 from the end: with 30 saved entries, i begins at 6. When history is null the
        // loop body never runs, so an empty array is always stored. refresh, undo and submitAnswer
        // rely on that when they call length() on it.
        for (int i = Math.max(0, history == null ? 0 : history.length() - 24);
                history != null && i < history.length(); i++)
            if (validValues(currentRound(), history.optJSONArray(i)))
                sanitizedHistory.put(history.optJSONArray(i));
        putState("history", sanitizedHistory);
        if (!isRoundSolved()) {
            putState("roundPassed", false);
            putState("completed", false);
        }
        // Completion is kept only while on the last round.
        if (state.optInt("round") != spec.optJSONArray("rounds").length() - 1)
            putState("completed", false);
    }

    public final boolean isActionPresentation() {
        return "actionPortrait".equals(spec.optString("presentation"));
    }

    public final JSONObject currentRound() {
        return spec.optJSONArray("rounds").optJSONObject(state.optInt("round"));
    }

    public final JSONArray getValues() { return state.optJSONArray("values"); }
    public final void putState(String key, Object value) { PlayLabWorkshopView.putJson(state, key, value); }
    public final JSONObject copyState() { return PlayLabWorkshopView.copyObject(state); }
    /**
     * Rounds to the nearest pixel: 6dp at density 2.75 is 16.5, which becomes 17.
     */
    public final int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * All five conditions must hold. Completing the game, pausing, detaching, speaking or losing
     * the host gate each locks every control.
     */
    public final boolean isInteractive() {
        return !detached && !paused && !speaking && !state.optBoolean("completed") && gate.isActive(); }

    /**
     * Records a builtInSupport round in builtInSupportRounds at most once, syncs round state, then
     * saves only while the gate is active and the view is attached and unpaused. If the save is
     * skipped or fails, the whole state, including that support record, reverts to the caller's
     * snapshot and the unsaved notice is shown. Callers must take the snapshot before mutating.
     */
    public final boolean commitState(JSONObject previous, boolean completion) {
        if (currentRound().has("builtInSupport")) {
            JSONArray supportedRounds = state.optJSONArray("builtInSupportRounds");
            if (supportedRounds == null) supportedRounds = new JSONArray();
            boolean supported = false;
            for (int i = 0; i < supportedRounds.length(); i++)
                supported |= supportedRounds.optInt(i) == state.optInt("round");
            if (!supported) supportedRounds.put(state.optInt("round"));
            putState("builtInSupportRounds", supportedRounds);
        }
        StateMerger.syncRoundState(spec, state);
        if (gate.isActive() && !detached && !paused && gate.saveState(copyState(), completion)) {
            PanelHelper.updateIfChanged(this, previous, state, completion);
            return true;
        }
        state = previous;
        showFeedback(getContext().getString(R.string.zz_sort_unsaved));
        ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
        return false;
    }

    /**
     * Panel rounds show status inside the panel. Other rounds use the feedback TextView, which
     * refresh hides for panel rounds.
     */
    public final void showFeedback(String text) {
        if (visualView != null) visualView.setStatus(text);
        else ((TextView) findViewById(R.id.workshop_feedback)).setText(text);
    }

    public final TextView createCaption(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_xp_caption));
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(6), dp(4), dp(6), dp(4));
        return label;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        paused = false;
        // A private engine is created on each attach and closed on detach.
        if (!hasExternalSpeech) speech = new TranslatorSpeechEngine(getContext());
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        // detached is set before stop so that any speech callback arriving during teardown is
        // dropped.
        detached = true;
        stop();
        if (speech != null && !hasExternalSpeech) {
            speech.close();
            speech = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus resumes only while attached. Losing focus pauses but keeps the companion
        // connected.
        if (hasFocus && !detached) resume();
        else if (!hasFocus) stopSession(false);
    }

    /** Re-enables the controls after a pause. */
    public void resume() {
        paused = false;
        refresh();
    }

    /** Stops speech and disables the controls. */
    public void stop() {
        stopSession(true);
    }

    /**
     * Bumping requestId invalidates any in-flight speech result. Controls are not refreshed here,
     * but their handlers still refuse input because isInteractive reads paused.
     * disconnectCompanion chooses between releasing the companion and only resetting its panel.
     */
    public void stopSession(boolean disconnectCompanion) {
        if (visualView != null) visualView.clearPress();
        paused = true;
        speaking = false;
        requestId++;
        if (speech != null) speech.stop();
        if (disconnectCompanion) companion.release();
        else companion.resetPanel();
    }

    public final void speakPrompt() {
        if (speech == null || !isInteractive()) return;
        // The captured id lets the eventual result be matched to this request. speaking is set
        // before refresh so the controls are disabled while the prompt plays.
        int current = ++requestId;
        speaking = true;
        refresh();
        // Uses the round's speech text and falls back to its prompt.
        speech.speak(currentRound().optString("speech", currentRound().optString("prompt")),
                new OwnerBooleanConsumer(this, current));
    }

    public static void onVoiceResult(CompanionWorkshopView view,
            int current, Boolean heard) {
        // Results from an older request, or arriving after detach or pause, are dropped. This keeps
        // a late callback from writing "heard" into a newer round. One arriving after loss of
        // availability only ends the speaking state.
        if (current != view.requestId || view.detached || view.paused)
            return;
        view.speaking = false;
        if (!view.gate.isActive()) {
            view.refresh();
            return;
        }
        String message = null;
        // A positive result is committed as heard, which can satisfy a requiresListening round. A
        // failed save leaves heard unset and re-shows the unsaved notice after refresh.
        if (heard) {
            JSONObject previous = view.copyState();
            view.putState("heard", true);
            if (!view.commitState(previous, false))
                message = view.getContext().getString(R.string.zz_sort_unsaved);
        } else {
            message = view.getContext().getString(R.string.zz_sc_voice_fail);
        }
        view.refresh();
        if (message != null) view.showFeedback(message);
    }

    /**
     * Callback for plain speech from speak(). It ignores the result, so responses, hints and
     * explanations never mark a round as heard.
     */
    public static void onHeardChanged(Boolean heard) {
    }

    /**
     * These static accessors give the anonymous panel host and the inner picture view read access
     * to the enclosing view.
     */
    public static boolean isSpeakingOf(CompanionWorkshopView view) {
        return view.speaking;
    }

    public static JSONObject stateOf(CompanionWorkshopView view) {
        return view.state;
    }

    public static boolean canInteractOf(CompanionWorkshopView view) {
        return view.isInteractive();
    }

    public static int dpOf(CompanionWorkshopView view, float value) {
        return view.dp(value);
    }

    public static boolean isPortraitOf(CompanionWorkshopView view) {
        return view.isActionPresentation();
    }

    public static JSONArray valuesOf(CompanionWorkshopView view) {
        return view.getValues();
    }

    /**
     * Checks run in order and the first match wins. A "daily:" name must end in an integer from 0
     * to 5: a non-numeric suffix throws NumberFormatException, and one outside that range is
     * rejected by DailyPictureDrawable. Names that match no family throw, so every scene and card
     * art in the spec must map to one.
     */
    public static Drawable createPictureDrawable(Context context, String art) {
        if (ActionPictureDrawable.isSupported(art)) return new ActionPictureDrawable(context, art);
        if (art.startsWith("daily:")) return new DailyPictureDrawable(
                context, Integer.parseInt(art.substring("daily:".length())));
        if (art.equals("赞赞")) return new MoodDrawable(context, false);
        if (CastMemberDrawable.roleIndexOf(art) >= 0)
            return new CastMemberDrawable(context, art);
        if (ChoiceDrawables.isKnownIcon(art)) return ChoiceDrawables.createIcon(context, art);
        if (GamePropDrawable.propIndexFor(art) >= 0) return new GamePropDrawable(context, art);
        throw new IllegalArgumentException("Unmapped companion picture: " + art);
    }

    /**
     * Every slot must hold a card. With an "accepted" list, each placed card only has to appear in
     * that list, in any slot. Otherwise each slot must equal "solution" at the same index. For
     * example, accepted [1,3] with values [3] is solved; solution [2,0,1] accepts [2,0,1] but not
     * [2,1,0].
     */
    public static boolean isSolved(JSONObject round, JSONArray values) {
        if (!validValues(round, values)) return false;
        for (int i = 0; i < values.length(); i++) {
            int card = values.optInt(i);
            if (card < 0) return false;
            JSONArray accepted = round.optJSONArray("accepted");
            if (accepted != null) {
                boolean acceptedCard = false;
                for (int a = 0; a < accepted.length(); a++)
                    acceptedCard |= accepted.optInt(a) == card;
                if (!acceptedCard) return false;
            } else if (card != round.optJSONArray("solution").optInt(i)) return false;
        }
        return true;
    }

    /**
     * Adds the listening requirement on top of correct placement; heard or visualHelp satisfies
     * it.
     */
    public final boolean isRoundSolved() {
        return isSolved(currentRound(), getValues())
                && (!currentRound().optBoolean("requiresListening")
                || state.optBoolean("heard") || state.optBoolean("visualHelp"));
    }

    /**
     * Works in two phases: it rebuilds the stage only when the round differs from displayedRound,
     * then updates the current stage from state on every call.
     */
    public final void refresh() {
        ((TextView) findViewById(R.id.workshop_rule)).setText(currentRound()
                .optString("displayPrompt", currentRound().optString("prompt")));
        findViewById(R.id.workshop_feedback).setVisibility(
                currentRound().optBoolean("visualCompanion210") ? GONE : VISIBLE);
        if (currentRound().optBoolean("visualSequence266")
                || currentRound().optBoolean("visualListening290"))
            ((TextView) findViewById(R.id.workshop_rule)).setTextSize(18f);
        if (displayedRound != state.optInt("round")) {
            displayedRound = state.optInt("round");
            stageLayout = findViewById(R.id.workshop_stage);
            stageLayout.removeAllViews();
            visualView = null;
            if (currentRound().optBoolean("visualCompanion210")) {
                ResourceDrawable.preload(getContext(), currentRound());
                // bakedRound is captured so a panel left from an earlier round reports itself
                // non-interactive.
                int bakedRound = state.optInt("round");
                visualView = new CompanionPanel(getContext(), currentRound(),
                        new CompanionPanel.CompanionHost() {
                            @Override
                            public boolean isInteractive() {
                                // The panel accepts picks only for its own round, while the view
                                // is interactive, and before the round is passed.
                                return bakedRound == stateOf(CompanionWorkshopView.this).optInt("round")
                                        && canInteractOf(CompanionWorkshopView.this)
                                        && !stateOf(CompanionWorkshopView.this).optBoolean("roundPassed");
                            }

                            @Override
                            public void onCardChosen(int card) {
                                if (isInteractive()) submitCardOf(CompanionWorkshopView.this, card);
                            }

                            @Override
                            public boolean hasListened() {
                                return stateOf(CompanionWorkshopView.this).optBoolean("heard")
                                        || stateOf(CompanionWorkshopView.this).optBoolean("visualHelp");
                            }

                            @Override
                            public boolean isVisible() {
                                return stateOf(CompanionWorkshopView.this).optBoolean("visualHelp");
                            }

                            @Override
                            public boolean isListening() {
                                return isSpeakingOf(CompanionWorkshopView.this);
                            }

                            @Override
                            public org.json.JSONArray values() {
                                return valuesOf(CompanionWorkshopView.this);
                            }
                        });
                stageLayout.addView(visualView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            } else {
                // Non-panel rounds build a result picture, a slot row filled later, and one
                // tappable card per spec card. Card views are added in card order, so child index
                // i always stands for card i.
                picture = new CompanionPictureView(currentRound().optString("scene", "赞赞"));
                picture.setTag("cp-outcome");
                stageLayout.addView(picture, new LayoutParams(MATCH_PARENT, dp(144)));
                slotRow = new LinearLayout(getContext());
                stageLayout.addView(slotRow, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                cardRow = new LinearLayout(getContext());
                stageLayout.addView(cardRow, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                JSONArray cards = currentRound().optJSONArray("cards");
                for (int i = 0; i < cards.length(); i++) {
                    // Taps from card views built for another round are ignored.
                    int roundAtBuild = state.optInt("round");
                    JSONObject card = cards.optJSONObject(i);
                    LinearLayout slot = new LinearLayout(getContext());
                    slot.setOrientation(VERTICAL);
                    slot.setGravity(Gravity.CENTER);
                    slot.setTag("cp-card:" + i);
                    slot.setBackground(isActionPresentation()
                            ? new CheckBubbleDrawable(slot) : new SelectionCardDrawable(slot, false));
                    slot.setFocusable(true);
                    slot.setContentDescription(card.optString("label"));
                    slot.addView(new CompanionPictureView(card.optString("art")),
                            new LayoutParams(MATCH_PARENT, isActionPresentation() ? WRAP_CONTENT : dp(94)));
                    TextView label = createCaption(card.optString("label"));
                    label.setTag("cp-caption:" + i);
                    label.setVisibility(isActionPresentation() ? GONE : VISIBLE);
                    slot.addView(label, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    // A weight of 1 with zero width gives every card an equal share of the row.
                    LinearLayout.LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1f);
                    params.setMargins(dp(4), dp(8), dp(4), dp(4));
                    cardRow.addView(slot, params);
                    int cardIndex = i;
                    slot.setOnClickListener(v -> {
                        if (roundAtBuild == state.optInt("round")) selectCard(cardIndex);
                    });
                }
            }
        }
        if (visualView != null) visualView.refresh();
        else {
            // Sequence slots are rebuilt on every refresh, numbered from 1, each showing its
            // placed card's art or only its number when empty.
            int slotCount = getValues().length();
            slotRow.removeAllViews();
            boolean sequence = currentRound().optString("kind").equals("sequence");
            picture.setVisibility(!sequence && !isActionPresentation() ? VISIBLE : GONE);
            if (sequence) for (int i = 0; i < slotCount; i++) {
                int value = getValues().optInt(i);
                LinearLayout slot = new LinearLayout(getContext());
                slot.setOrientation(VERTICAL);
                slot.setBackground(new SelectionCardDrawable(slot, false));
                slot.addView(createCaption(String.valueOf(i + 1)), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                if (value >= 0) slot.addView(new CompanionPictureView(currentRound()
                        .optJSONArray("cards").optJSONObject(value).optString("art")),
                        new LayoutParams(MATCH_PARENT, dp(54)));
                slotRow.addView(slot, new LayoutParams(0, dp(86), 1f));
            }
            // In non-sequence rounds the picture shows the chosen card's resultArt, or its art if
            // resultArt is absent. An empty first slot (-1) shows the round scene. For values [2],
            // it shows cards[2].resultArt.
            int first = getValues().optInt(0, -1);
            picture.setScene(!sequence && first >= 0
                    ? currentRound().optJSONArray("cards").optJSONObject(first)
                    .optString("resultArt", currentRound().optJSONArray("cards")
                    .optJSONObject(first).optString("art"))
                    : currentRound().optString("scene", "赞赞"));
            // A card is marked selected if it sits in any slot. Cards are disabled once the round
            // is passed until the player moves on.
            for (int i = 0; i < cardRow.getChildCount(); i++) {
                boolean selected = false;
                for (int slot = 0; slot < getValues().length(); slot++)
                    selected |= getValues().optInt(slot) == i;
                cardRow.getChildAt(i).setSelected(selected);
                cardRow.getChildAt(i).setEnabled(isInteractive()
                        && !state.optBoolean("roundPassed"));
                View label = cardRow.getChildAt(i).findViewWithTag("cp-caption:" + i);
                // In action presentation, captions stay hidden until visual help is on.
                if (label != null && isActionPresentation())
                    label.setVisibility(state.optBoolean("visualHelp") ? VISIBLE : GONE);
            }
        }
        companion.updateRound(state.optInt("round"),
                spec.optJSONArray("rounds").length(), state.optBoolean("roundPassed"),
                state.optBoolean("completed"), !isInteractive());
        // Undo needs a non-empty history; normalizeState guarantees the array exists.
        findViewById(R.id.workshop_undo).setEnabled(isInteractive() && state.optJSONArray("history").length() > 0);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_reset})
            findViewById(id).setEnabled(isInteractive());
        idleTimer.update(state.optInt("round"), isInteractive() && !state.optBoolean("roundPassed"));
    }

    /**
     * Sequence rounds put the card in the first empty slot. A card already placed does nothing,
     * and a full row shows the hint. Other kinds replace slot 0. Example: [1,-1,-1] with card 2
     * becomes [1,2,-1].
     */
    public final void selectCard(int card) {
        if (!isInteractive() || state.optBoolean("roundPassed")) return;
        JSONArray next = PlayLabWorkshopView.copyArray(getValues());
        try {
            if (currentRound().optString("kind").equals("sequence")) {
                int empty = -1;
                for (int i = 0; i < next.length(); i++) {
                    if (next.optInt(i) == card) return;
                    if (empty < 0 && next.optInt(i) < 0) empty = i;
                }
                if (empty < 0) {
                    showFeedback(currentRound().optString("hint"));
                    return;
                }
                // JSONArray.put with an index declares JSONException, but the index here is never
                // negative.
                next.put(empty, card);
            } else next.put(0, card);
        } catch (JSONException impossible) {
            return;
        }
        // The card's response and the bounce follow only a successful save. The bounce target is
        // the panel button, the tapped card in action presentation, or otherwise the result
        // picture.
        if (submitAnswer(next)) {
            String response = currentRound()
                    .optJSONArray("cards").optJSONObject(card).optString("response");
            if (visualView == null) showFeedback(response);
            else visualView.setStatus("");
            // speak bumps requestId, so a prompt still playing can no longer set heard.
            if (speech != null && !response.isEmpty()) speak(response);
            companion.bounceView(visualView != null ? visualView.getCardButton(card)
                    : isActionPresentation() ? cardRow.getChildAt(card) : picture);
        }
    }

    public static void submitCardOf(CompanionWorkshopView view, int card) {
        view.selectCard(card);
    }

    public final boolean submitAnswer(JSONArray next) {
        // Invalid answers and answers identical to the current values, compared as JSON text, are
        // refused without touching history.
        if (!isInteractive() || !validValues(currentRound(), next)
                || next.toString().equals(getValues().toString())) return false;
        JSONObject previous = copyState();
        JSONArray history = state.optJSONArray("history");
        // The previous values go onto the undo stack. At 25 entries the oldest is dropped, keeping
        // the same cap normalizeState applies.
        history.put(PlayLabWorkshopView.copyArray(getValues()));
        if (history.length() > 24) history.remove(0);
        putState("values", next);
        putState("roundPassed", false);
        boolean saved = commitState(previous, false);
        // refresh runs even after a failed save, so the view redraws the rolled-back state.
        refresh();
        if (saved) showFeedback("");
        return saved;
    }

    /**
     * Pops the last history entry back into values. A failed save restores the snapshot, which
     * also undoes the pop.
     */
    public final void undo() {
        if (!isInteractive() || state.optJSONArray("history").length() == 0) return;
        JSONObject previous = copyState();
        JSONArray history = state.optJSONArray("history");
        putState("values", history.remove(history.length() - 1));
        putState("roundPassed", false);
        boolean saved = commitState(previous, false);
        refresh();
        if (saved) showFeedback("");
    }

    /**
     * A passed round advances on the next press. Otherwise an unmet listening requirement plays
     * the prompt, a wrong layout shows the repair text, and a correct layout marks the round
     * passed. Advancing cannot run past the last round, because passing it also sets completed,
     * and isInteractive then refuses input.
     */
    public final void checkAnswer() {
        if (!isInteractive()) return;
        JSONObject previous = copyState();
        if (state.optBoolean("roundPassed")) {
            putState("round", state.optInt("round") + 1);
            // round is stored first, so currentRound() here already returns the next round's
            // initial layout.
            putState("values", PlayLabWorkshopView.copyArray(currentRound().optJSONArray("initial")));
            putState("history", new JSONArray());
            putState("heard", false);
            putState("visualHelp", false);
            putState("roundPassed", false);
            boolean committed = commitState(previous, false);
            refresh();
            if (committed) showFeedback("");
            return;
        }
        if (currentRound().optBoolean("requiresListening")
                && !state.optBoolean("heard") && !state.optBoolean("visualHelp")) {
            speakPrompt();
            return;
        }
        if (!isSolved(currentRound(), getValues())) {
            showFeedback(currentRound().optString("repair"));
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
            if (speech != null) speak(currentRound().optString("repair"));
            return;
        }
        // done is passed to saveState as the completion flag, so only the final pass is saved as a
        // completion.
        boolean done = state.optInt("round") == spec.optJSONArray("rounds").length() - 1;
        putState("roundPassed", true);
        putState("completed", done);
        boolean committed = commitState(previous, done);
        refresh();
        if (committed) {
            showFeedback(currentRound().optString("explanation"));
            if (speech != null) speak(currentRound().optString("explanation"));
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
            // The pulse starts only while attached, since the commit can succeed before the view
            // is shown.
            if (isAttachedToWindow()) companion.startPulse(visualView != null ? visualView
                    : isActionPresentation() ? cardRow : picture);
        }
    }

    /**
     * Speaks without tracking the result. Bumping requestId means an interrupted prompt can no
     * longer mark the round heard.
     */
    public final void speak(String text) {
        if (speech == null) return;
        requestId++;
        speech.speak(text, CompanionWorkshopView::onHeardChanged);
    }

    /**
     * Draws one scene drawable. In action presentation it fills the view minus a 4dp inset;
     * otherwise a rounded paper card is drawn first, with the drawable as a centered square on
     * top.
     */
    public final class CompanionPictureView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public String scene;
        public Drawable drawable;

        public CompanionPictureView(String scene) {
            super(CompanionWorkshopView.this.getContext());
            setScene(scene);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        public void setScene(String scene) {
            // An unchanged scene keeps its drawable, so refresh can call setScene freely without
            // rebuilding pictures.
            if (scene.equals(this.scene)) return;
            this.scene = scene;
            drawable = createPictureDrawable(getContext(), scene);
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setColor(getContext().getColor(R.color.zz_reading_paper));
            if (!isPortraitOf(CompanionWorkshopView.this)) canvas.drawRoundRect(
                    dpOf(CompanionWorkshopView.this, 4), dpOf(CompanionWorkshopView.this, 4),
                    getWidth() - dpOf(CompanionWorkshopView.this, 4),
                    getHeight() - dpOf(CompanionWorkshopView.this, 4),
                    dpOf(CompanionWorkshopView.this, 22), dpOf(CompanionWorkshopView.this, 22), paint);
            // At density 1 in a 200x144 view, side is min(184, 132) = 132, so the drawable spans x
            // 34 to 166 and y 6 to 138.
            int side = Math.min(getWidth() - dpOf(CompanionWorkshopView.this, 16),
                    getHeight() - dpOf(CompanionWorkshopView.this, 12));
            if (isPortraitOf(CompanionWorkshopView.this)) drawable.setBounds(dpOf(CompanionWorkshopView.this, 4),
                    dpOf(CompanionWorkshopView.this, 4),
                    getWidth() - dpOf(CompanionWorkshopView.this, 4),
                    getHeight() - dpOf(CompanionWorkshopView.this, 4));
            else drawable.setBounds((getWidth() - side) / 2, dpOf(CompanionWorkshopView.this, 6),
                    (getWidth() + side) / 2, dpOf(CompanionWorkshopView.this, 6) + side);
            drawable.draw(canvas);
        }

        /**
         * In action presentation the height is 1.1 times the width, clamped between 150dp and
         * 330dp. At density 1 a width of 400 gives 440, which is clamped to 330.
         */
        @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (isPortraitOf(CompanionWorkshopView.this)) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(width, Math.min(dpOf(CompanionWorkshopView.this, 330),
                        Math.max(dpOf(CompanionWorkshopView.this, 150), Math.round(width * 1.1f))));
            } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Crops one of six fixed cells from a single sprite sheet and draws it scaled to fit its
     * bounds.
     */
    public static final class DailyPictureDrawable extends Drawable {
        public final Bitmap sheet;
        public final Rect source;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RectF target = new RectF();

        public DailyPictureDrawable(Context context, int index) {
            if (index < 0 || index > 5) throw new IllegalArgumentException("daily picture index");
            sheet = TileDrawable.loadBitmap(context, R.drawable.zz_companion_daily_v53);
            Rect[] cells = {
                    new Rect(14, 0, 505, 492), new Rect(539, 0, 983, 490),
                    new Rect(1040, 39, 1536, 491), new Rect(20, 500, 480, 992),
                    new Rect(541, 493, 1006, 995), new Rect(1058, 519, 1521, 994)
            };
            Rect cell = cells[index];
            // Cell coordinates are given against a 1536x1024 sheet and rescaled to the loaded
            // bitmap with integer division. For a 768x512 bitmap, cell 0 becomes (7,0,252,246).
            source = new Rect(cell.left * sheet.getWidth() / 1536, cell.top * sheet.getHeight() / 1024,
                    cell.right * sheet.getWidth() / 1536, cell.bottom * sheet.getHeight() / 1024);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Uses the smaller scale so the crop keeps its aspect ratio and stays centered. A
            // 491x492 crop in 200x100 bounds scales by about 0.203 to roughly 100x100.
            float scale = Math.min((float) bounds.width() / source.width(),
                    (float) bounds.height() / source.height());
            float width = source.width() * scale, height = source.height() * scale;
            target.set(bounds.exactCenterX() - width / 2f, bounds.exactCenterY() - height / 2f,
                    bounds.exactCenterX() + width / 2f, bounds.exactCenterY() + height / 2f);
            canvas.drawBitmap(sheet, source, target, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter); invalidateSelf();
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
