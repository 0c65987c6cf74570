/*
 * Runs one word-sorting game from two JSON objects. The config lists rounds. The state records the
 * current round, which card sits in which slot, which cards were inspected, whether the prompt was
 * heard, the last performed arrangement and an undo history. Taps, drags and StageView callbacks
 * all funnel into inspectCard, moveCard, commitValues, speak and startRun; each edits state, asks
 * the host gate to save it and rolls it back if that fails, then calls refreshViews. A round is
 * cleared in order: hear the prompt, fill every slot, inspect the placed cards, run the cart
 * animation, then check twice, once to mark the round passed and again to move on. BoardView
 * paints slots, cards and the cart from the same state and the animated score.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Word Lab game view: builds the stage for each round, tracks placed cards
 * and saves progress through the host.
 */
public final class WordWorkshopView extends LinearLayout {
    /**
     * Game definition. Its rounds array is indexed by state's round, and each round supplies the
     * initial, frames, slotNames, roles, expected, speech and reference entries read below.
     */
    public final JSONObject config;
    /**
     * Host that reports whether the game is active and persists state; every mutation reaches it
     * through saveState.
     */
    public final GameSaver.SortGameHost gate;
    /**
     * Drives the run animation in startRun; stopAll stops it.
     */
    public final GameExperienceView.Scheduler timer;
    /**
     * True only through the convenience constructor. It lets onAttachedToWindow replace the
     * speaker that onDetachedFromWindow closed, while an injected engine is kept as passed.
     */
    public final boolean recreateSpeaker;
    /**
     * Card buttons of the tag-built stage, indexed by card. cardRows holds each card's control row
     * at the same index, and updateCards shows only the entries at cardIndex.
     */
    public final ArrayList<View> cardViews = new ArrayList<>();
    public final ArrayList<View> cardRows = new ArrayList<>();
    public final SpriteRenderer contextHelper = new SpriteRenderer(getContext());
    /**
     * Mutable progress object with keys round, values, seen (a bitmask), heard, performed,
     * roundPassed, completed and history. saveState may swap it for the pre-change snapshot, so
     * references taken from it before a save may belong to the discarded object.
     */
    public JSONObject state;
    /**
     * Null until buildStage runs; refreshViews does nothing while it is null.
     */
    public BoardView board;
    /**
     * Set only for rounds carrying a frames entry. When it is null the tag-built controls are in
     * use, which decides the tag prefix ("wp-" or "wl-") used to find views.
     */
    public StageView stageView;
    public WorkshopGameView.SpeechEngine speaker;
    public WorkbenchLayout dragHelper;
    public final DragController dragController;
    /**
     * Card currently shown and targeted. In sense rounds it is also the index into values, so
     * Remove and destination taps act on it.
     */
    public int cardIndex;
    /**
     * Slot selected in non-sense rounds; card place buttons and Remove put into or clear this
     * slot.
     */
    public int slotIndex;
    /**
     * Round the stage was last built for; -1 makes the first buildStage build from scratch.
     */
    public int lastRound = -1;
    public int lastSlot = -1;
    /**
     * Generation counter for async speech and run callbacks. Each start captures ++token, and each
     * callback returns early unless the value still matches, so stopAll or a newer start turns
     * older callbacks into no-ops.
     */
    public int token;
    /**
     * True while speech or the run animation plays; isInteractive treats it as busy.
     */
    public boolean running;
    /**
     * paused is set by suspend and cleared by resume or reattach; detached tracks window
     * attachment. Either one blocks interaction and makes pending callbacks skip their effects.
     */
    public boolean paused;
    public boolean detached;
    /**
     * Cart progress: -1 hides the cart, 0 to 1 is animation progress, and 1 shows the cart parked
     * after a saved run.
     */
    public float score = -1F;

    /**
     * Production entry. It creates its own speech engine and animator scheduler and asks for the
     * speaker to be recreated after a reattach.
     */
    public WordWorkshopView(
            Context context,
            JSONObject config,
            JSONObject state,
            GameSaver.SortGameHost gate) {
        this(
                context,
                config,
                state,
                gate,
                new TranslatorSpeechEngine(context),
                new GameExperienceView.AnimatorScheduler(),
                true);
    }

    /**
     * Variant taking a speech engine and scheduler from the caller. recreateSpeaker is false, so
     * the given engine is never replaced.
     */
    public WordWorkshopView(
            Context context,
            JSONObject config,
            JSONObject state,
            GameSaver.SortGameHost gate,
            WorkshopGameView.SpeechEngine speaker,
            GameExperienceView.Scheduler timer) {
        this(context, config, state, gate, speaker, timer, false);
    }

    public WordWorkshopView(
            Context context,
            JSONObject config,
            JSONObject state,
            GameSaver.SortGameHost gate,
            WorkshopGameView.SpeechEngine speaker,
            GameExperienceView.Scheduler timer,
            boolean recreateSpeaker) {
        super(context);
        this.config = config;
        // State passes through copyObject, and all later edits apply to the result.
        this.state = PlayLabWorkshopView.copyObject(state);
        this.gate = gate;
        this.speaker = speaker;
        this.timer = timer;
        this.recreateSpeaker = recreateSpeaker;
        setOrientation(VERTICAL);
        // Inflates the shared game chrome, whose rule, stage, feedback and action views are looked
        // up below by id.
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        dragController = new DragController(this, "wordlab");
        // Normalize before anything reads currentRound or values, because a saved round out of
        // range or invalid values would break those lookups.
        normalizeState();
        // Restores the parked cart when the saved values match the last run string. For example,
        // values [1,0] with performed "[1,0]" give 1; anything else gives -1.
        score = getValuesArray().toString().equals(this.state.optString("performed")) ? 1F : -1F;
        findViewById(R.id.workshop_check).setOnClickListener(view -> onCheckClicked());
        findViewById(R.id.workshop_undo).setOnClickListener(view -> undoMove());
        // Reset goes through commitValues, so it is recorded in history and can be undone. It does
        // nothing if values already equal the initial array.
        findViewById(R.id.workshop_reset).setOnClickListener(
                view -> commitValues(PlayLabWorkshopView.copyArray(
                        currentRound().optJSONArray("initial"))));
        findViewById(R.id.workshop_hear)
                .setOnClickListener(view -> speak(currentRound().optString("speech"), true));
        // The tip appears only while interactive and joins the help text with the round's
        // reference.
        findViewById(R.id.workshop_hint).setOnClickListener(view -> {
            if (isInteractive()) {
                dragController.showTip(getString(R.string.zz_word_scene_help) + "\n\n"
                        + currentRound().optString("reference"));
            }
        });
        // Built last so every listener and the drag controller exist before the first
        // refreshViews.
        buildStage();
    }

    /**
     * Reads the named game definition from the wordlab asset set through AssetLoader.
     */
    public static JSONObject loadConfig(Context context, String name) throws Exception {
        return AssetLoader.loadForestGame(context, "wordlab", name);
    }

    /**
     * Sense rounds flip the meaning of values: the index is a card and the entry is a slot. Other
     * tasks index by slot and store a card.
     */
    public static boolean isSenseTask(JSONObject round) {
        return round.optString("task").equals("sense");
    }

    /**
     * Values must be whole numbers from -1 up to the slot (sense) or card count;
     * other tasks use each card once and only in a slot of the card's role.
     */
    public static boolean isValidValues(JSONObject round, JSONArray values) {
        // The array must match the initial array's length, and every entry must be a Number with
        // no fractional part, so 1.5 or "1" fail. For a non-sense round with roles [clue, claim],
        // [0,-1] passes if frame 0 has role clue. [0,0] fails on the duplicate, and [1,0] fails if
        // the roles disagree. A null array or a length mismatch gives false.
        if (values != null && values.length() == round.optJSONArray("initial").length()) {
            Set<Integer> used = new HashSet<>();
            for (int index = 0; index < values.length(); index++) {
                Object entry = values.opt(index);
                if (!(entry instanceof Number)) {
                    return false;
                }
                Number number = (Number) entry;
                // Comparing the double with the int value rejects fractions, and also numbers
                // outside int range, whose intValue no longer matches.
                if (number.doubleValue() != number.intValue()) {
                    return false;
                }
                int value = values.optInt(index);
                // The upper bound is the slot count in sense rounds, where entries are slots, and
                // the card count otherwise, where entries are cards; -1 marks an empty entry.
                if (value < -1 || value >= (isSenseTask(round)
                        ? round.optJSONArray("slotNames") : round.optJSONArray("frames")).length()) {
                    return false;
                }
                if (!isSenseTask(round) && value >= 0 && (!used.add(value)
                        || !round.optJSONArray("frames").optJSONObject(value).optString("role")
                        .equals(round.optJSONArray("roles").optString(index)))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Requires valid and fully filled values, then judges by round type. Sense compares each
     * card's slot with that frame's value; infer and argue apply fixed slot rules; every other
     * kind compares each placed card's value with expected.
     */
    public static boolean isSolved(JSONObject round, JSONArray values) {
        if (!isValidValues(round, values)) {
            return false;
        }
        for (int index = 0; index < values.length(); index++) {
            if (values.optInt(index) < 0) {
                return false;
            }
        }
        JSONArray frames = round.optJSONArray("frames");
        String kind = round.optString("kind");
        if (isSenseTask(round)) {
            for (int index = 0; index < values.length(); index++) {
                // Example: frame values [0,1,0] need values exactly [0,1,0], with card i sorted
                // into slot frames[i].value.
                if (values.optInt(index) != frames.optJSONObject(index).optInt("value")) {
                    return false;
                }
            }
            return true;
        }
        if (kind.equals("infer")) {
            // Infer is decided only by the card in slot 2, whose frame value must be 1. The other
            // slots need only be filled and valid.
            return frames.optJSONObject(values.optInt(2)).optInt("value") == 1;
        }
        if (kind.equals("argue")) {
            // Argue compares two neighbouring slots: slots 1 and 2 when there are three slots,
            // otherwise slots 0 and 1. For example, three slots holding cards with values 5, 2, 2
            // pass; a negative shared value fails.
            int first = values.length() == 3 ? 1 : 0;
            int value = frames.optJSONObject(values.optInt(first)).optInt("value");
            return value >= 0
                    && value == frames.optJSONObject(values.optInt(first + 1)).optInt("value");
        }
        JSONArray expected = round.optJSONArray("expected");
        for (int index = 0; index < values.length(); index++) {
            // Comparing as strings lets expected hold numbers or text; for example, frame value 2
            // matches expected 2 or "2".
            if (!String.valueOf(frames.optJSONObject(values.optInt(index)).opt("value"))
                    .equals(String.valueOf(expected.opt(index)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Primary button that performs the next missing step, in the same order updatePrimaryAction
     * uses for its label. Once the round is passed, a further press advances through checkRound.
     */
    public final void onCheckClicked() {
        if (!isInteractive()) {
            return;
        }
        if (state.optBoolean("roundPassed")) {
            checkRound();
            return;
        }
        if (!state.optBoolean("heard")) {
            speak(currentRound().optString("speech"), true);
            return;
        }
        // In sense rounds the first negative entry is an unsorted card, so it becomes cardIndex.
        // Otherwise it is an empty slot and becomes slotIndex.
        int emptySlot = findUnplacedSlot();
        if (emptySlot >= 0) {
            if (isSenseTask(currentRound())) {
                cardIndex = emptySlot;
                refreshViews();
                // Tags use "wl-" in the tag-built stage and "wp-" inside StageView.
                focusView(findViewWithTag(
                        (stageView == null ? "wl-card:" : "wp-card:") + cardIndex));
                showMessage(R.string.zz_wl_fill);
            } else {
                slotIndex = emptySlot;
                refreshViews();
                focusView(findViewWithTag(
                        (stageView == null ? "wl-dest:" : "wp-slot:") + slotIndex));
                setFeedback(getString(R.string.zz_word_choose_for,
                        currentRound().optJSONArray("slotNames").optString(slotIndex)));
            }
            return;
        }
        // Every entry is filled here; next, each placed card must have been inspected.
        int unseen = findUnseenCard();
        if (unseen >= 0) {
            cardIndex = unseen;
            refreshViews();
            focusView(findViewWithTag(
                    (stageView == null ? "wl-card:" : "wp-card:") + cardIndex));
            showMessage(R.string.zz_wl_need_cards);
            return;
        }
        // A run is needed whenever values differ from the last performed string; after that the
        // press checks the round.
        if (!isPerformed()) {
            startRun();
        } else {
            checkRound();
        }
    }

    /**
     * Focuses now, then scrolls the view into sight on the next message-loop pass, after layout
     * has given it a size. The scroll is skipped if the view was detached or paused in between. A
     * null target, from a tag not found, is ignored.
     */
    public final void focusView(View target) {
        if (target == null) {
            return;
        }
        target.requestFocus();
        target.post(() -> {
            if (!detached && !paused) {
                target.requestRectangleOnScreen(
                        new Rect(0, 0, target.getWidth(), target.getHeight()), true);
            }
        });
    }

    /**
     * Returns the first negative index in values, or -1. In sense rounds that index is a card;
     * otherwise it is a slot.
     */
    public final int findUnplacedSlot() {
        for (int slot = 0; slot < getValuesArray().length(); slot++) {
            if (getValuesArray().optInt(slot) < 0) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The speaker is recreated only on a reattach when the view owns its engine, because
        // detaching closed it.
        if (detached && recreateSpeaker) {
            speaker = new TranslatorSpeechEngine(getContext());
        }
        // Attaching clears both flags directly, unlike resume, which also requires the host to be
        // active.
        detached = false;
        paused = false;
        refreshViews();
    }

    @Override
    public void onDetachedFromWindow() {
        // detached is set before pause, so suspend's refresh and any late callback already see the
        // view as gone. The speaker is closed after that.
        detached = true;
        pause();
        speaker.close();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus suspends but keeps the drag controller, only resetting its panel.
        // Regaining focus resumes if the view is still attached and the host is active.
        if (hasWindowFocus) {
            resume();
        } else {
            suspend(false);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The sparkle is drawn after the children so it appears above them.
        super.dispatchDraw(canvas);
        dragController.drawSparkle(canvas, getWidth(), getHeight());
    }

    /**
     * Sets the rule text, then rebuilds the stage only when the round changed. visualWord212
     * rounds show their own prompt, and other rounds pick a rule string by kind, with sort as the
     * fallback. Rounds with a frames entry get a StageView wired to this view through callbacks.
     * Otherwise the stage is assembled from tagged TextViews and a WorkbenchLayout, which
     * refreshViews later finds by their tags.
     */
    public final void buildStage() {
        ((TextView) findViewById(R.id.workshop_rule)).setText(
                currentRound().optBoolean("visualWord212")
                        ? currentRound().optString("prompt")
                        : getString(getKind().equals("infer") ? R.string.zz_word_scene_infer
                        : getKind().equals("argue") ? R.string.zz_word_scene_argue
                    : getKind().equals("read") ? R.string.zz_word_scene_read
                    : R.string.zz_word_scene_sort));
        // Same round: the views already exist, so only their state is updated.
        if (lastRound == state.optInt("round")) {
            refreshViews();
            return;
        }
        lastRound = state.optInt("round");
        LinearLayout stage = findViewById(R.id.workshop_stage);
        // The old views, card lists and StageView are dropped so nothing from the previous round
        // stays reachable.
        stage.removeAllViews();
        cardViews.clear();
        cardRows.clear();
        stageView = null;
        if (currentRound().has("frames")) {
            ResourceDrawable.preload(getContext(), currentRound());
            board = new BoardView();
            stageView = new StageView(
                    getContext(), currentRound(), new StageView.WordPanelCallback() {
                @Override
                public boolean canInteract() {
                    // StageView may act only while interactive and before the round is passed.
                    return isInteractive()
                            && !state.optBoolean("roundPassed");
                }

                @Override
                public float progress() {
                    return score;
                }

                @Override
                public int currentCard() {
                    return cardIndex;
                }

                @Override
                public void showCard(int index) {
                    // A card is spoken only after inspectCard has marked it seen and saved. Its
                    // speech does not set heard.
                    if (canPlace(index)) speak(currentRound().optJSONArray("frames")
                            .optJSONObject(index).optString("speech"), false);
                }

                @Override
                public boolean isPlaying() {
                    return running;
                }

                @Override
                public boolean canPlace(int index) {
                    return inspectCard(index);
                }

                @Override
                public void placeCard(int value, int slot) {
                    // StageView passes a card and a slot. In sense rounds the array is indexed by
                    // card, so the arguments are swapped for moveCard.
                    if (isSenseTask(currentRound())) {
                        moveCard(slot, value);
                    } else {
                        moveCard(value, slot);
                    }
                }

                @Override
                public void selectSlot(int slot) {
                    if (canInteract()) {
                        slotIndex = slot;
                        final int value = values().optInt(slot);
                        // Selecting a filled slot also makes its card current, keeping the shown
                        // card in step.
                        if (!isSenseTask(currentRound()) && value >= 0) {
                            cardIndex = value;
                        }
                        refreshViews();
                    }
                }

                @Override
                public int currentSlot() {
                    return slotIndex;
                }

                @Override
                public void remove() {
                    // Clears the current card's entry in sense rounds, or the selected slot
                    // otherwise.
                    moveCard(-1, isSenseTask(currentRound())
                            ? cardIndex : slotIndex);
                }

                @Override
                public void run() {
                    startRun();
                }

                @Override
                public void source() {
                    speak(currentRound().optString("speech"), true);
                }

                @Override
                public void stop() {
                    stopAll();
                    // score -1 hides the cart. performed is untouched, and the token bump in
                    // stopAll keeps an unfinished run from ever writing it.
                    score = -1F;
                    refreshViews();
                }

                @Override
                public JSONArray values() {
                    return getValuesArray();
                }
            });
            stage.addView(
                    stageView,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            refreshViews();
            return;
        }

        // Tag-built stage: the reference text comes first, followed by its listen and read
        // buttons.
        TextView reference = createLabel(currentRound().optString("reference"));
        reference.setTag("wl-reference");
        reference.setGravity(Gravity.START);
        reference.setBackground(new SelectionCardDrawable(reference, false));
        int pad = getDimenRes(R.dimen.zz_word_card_padding);
        reference.setPadding(pad, getDimenRes(R.dimen.zz_wl_gap),
                pad, getDimenRes(R.dimen.zz_wl_gap));
        stage.addView(reference);
        LinearLayout references = addRow(stage);
        TextView source = createButton(getString(R.string.zz_word_reference_hear),
                "wl-source", references, () -> speak(currentRound().optString("speech"), true),
                true);
        source.setBackground(new SelectionCardDrawable(source, false));
        TextView reading = createButton(getString(R.string.zz_word_reference_read),
                "wl-read", references, this::onReadReference, true);
        reading.setVisibility(GONE);
        reading.setContentDescription(getString(R.string.zz_wl_read_reference));
        reading.setBackground(new SelectionCardDrawable(reading, false));
        board = new BoardView();
        // Drops are accepted only for this view's payloads of the current round.
        dragHelper = new WorkbenchLayout(
                getContext(), board, payload -> payload.view == this
                        && payload.slot == state.optInt("round") && isInteractive());
        stage.addView(
                dragHelper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // One destination per slot name, each a drop target registered with dragHelper.
        int slotCount = currentRound().optJSONArray("slotNames").length();
        LinearLayout slotRow = new LinearLayout(getContext());
        for (int slot = 0; slot < slotCount; slot++) {
            final int index = slot;
            TextView destination = createButton("", "wl-dest:" + slot, slotRow, () -> {
                // In sense rounds, tapping a destination sorts the current card into it, and
                // commitValues checks interactivity later. In other rounds the tap selects the
                // slot.
                if (isSenseTask(currentRound())) {
                    moveCard(index, cardIndex);
                } else if (isInteractive()) {
                    slotIndex = index;
                    int value = getValuesArray().optInt(index);
                    if (value >= 0) {
                        cardIndex = value;
                    }
                    refreshViews();
                }
            }, false);
            setupDropTarget(destination, slot);
            dragHelper.addLabel(destination);
        }
        LinearLayout navigation = addRow(stage);
        navigation.setOrientation(HORIZONTAL);
        // Previous and next clamp to the first and last card and go through inspectCard, so
        // browsing also marks cards as seen.
        TextView previous = createButton(
                getString(R.string.zz_ww_previous), "wl-previous", navigation,
                () -> { if (isInteractive()) inspectCard(Math.max(0, cardIndex - 1)); },
                false);
        previous.setContentDescription(getString(R.string.zz_ww_previous_access));
        previous.setLayoutParams(new LinearLayout.LayoutParams(
                getDimenRes(R.dimen.zz_guided_touch), getDimenRes(R.dimen.zz_guided_touch)));
        previous.setText("");
        previous.setBackground(new ForestActionIcon(
                getContext(), ForestActionIcon.ForestAction.PREVIOUS));
        TextView position = createLabel("");
        position.setTag("wl-position");
        navigation.addView(position, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        TextView nextMaterial = createButton(
                getString(R.string.zz_ww_next), "wl-next", navigation,
                () -> { if (isInteractive()) inspectCard(Math.min(
                        currentRound().optJSONArray("frames").length() - 1, cardIndex + 1)); },
                false);
        nextMaterial.setContentDescription(getString(R.string.zz_ww_next_access));
        nextMaterial.setLayoutParams(new LinearLayout.LayoutParams(
                getDimenRes(R.dimen.zz_guided_touch), getDimenRes(R.dimen.zz_guided_touch)));
        nextMaterial.setText("");
        nextMaterial.setBackground(new ForestActionIcon(
                getContext(), ForestActionIcon.ForestAction.NEXT));
        // The selected-card button is the drag handle. Starting a drag inspects the card and tags
        // the payload with this view, the round and the card index, which setupDropTarget and
        // dragHelper check.
        TextView selected = createButton("", "wl-drag", stage,
                () -> inspectCard(cardIndex), false);
        selected.setBackground(new SelectionCardDrawable(selected, false));
        dragHelper.setFooter(selected);
        DragController.enableDrag(selected, () -> {
            inspectCard(cardIndex);
            return new DragController.DragPayload(
                    WordWorkshopView.this, state.optInt("round"), cardIndex, "word-card");
        }, () -> isInteractive());
        JSONArray frames = currentRound().optJSONArray("frames");
        for (int index = 0; index < frames.length(); index++) {
            JSONObject frame = frames.optJSONObject(index);
            final int value = index;
            TextView card = createButton("", "wl-card:" + index, stage,
                    () -> inspectCard(value), false);
            cardViews.add(card);
            Drawable icon = new ArtDrawable(getContext(), frame.optString("key"));
            int cardIcon = getDimenRes(R.dimen.zz_word_card_icon);
            icon.setBounds(0, 0, cardIcon, cardIcon);
            // Under large fonts on narrow screens the icon moves above the text and the card
            // centres its content; for example, fontScale 1.5 at 400dp wide.
            boolean enlarged = getResources().getConfiguration().fontScale > 1.4F
                    && getResources().getConfiguration().screenWidthDp < 500;
            card.setCompoundDrawables(
                    enlarged ? null : icon, enlarged ? icon : null, null, null);
            card.setCompoundDrawablePadding(getDimenRes(R.dimen.zz_ww_material_gap));
            card.setGravity(enlarged ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
            card.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_guided_label));
            card.setBackground(new SelectionCardDrawable(card, false));
            card.setTextColor(getColorRes(R.color.zz_guided_ink));
            card.setPadding(pad, getDimenRes(R.dimen.zz_ww_material_gap), pad,
                    getDimenRes(R.dimen.zz_ww_material_gap));
            DragController.enableDrag(card, () -> {
                inspectCard(value);
                return new DragController.DragPayload(
                        WordWorkshopView.this, state.optInt("round"), value, "word-card");
            }, () -> isInteractive());
            // Each card gets its own control row; updateCards hides all rows except the current
            // card's.
            LinearLayout row = addRow(stage);
            cardRows.add(row);
            createButton(getString(R.string.zz_wl_hear_card), "wl-hear:" + index, row, () -> {
                if (inspectCard(value)) speak(frame.optString("speech"), false);
            }, true);
            // Sense rounds offer one sort button per slot. Other rounds offer a single place
            // button that targets slotIndex.
            if (isSenseTask(currentRound())) {
                for (int slot = 0; slot < slotCount; slot++) {
                    final int senseSlot = slot;
                    createButton(
                            getString(R.string.zz_wl_sense_place,
                                    currentRound().optJSONArray("slotNames").optString(slot)),
                            "wl-sort:" + index + ":" + slot, row, () -> {
                        if (inspectCard(value)) moveCard(senseSlot, value);
                    }, true);
                }
            } else {
                createButton("", "wl-place:" + index, row, () -> {
                    if (inspectCard(value)) moveCard(value, slotIndex);
                }, true);
            }
        }
        LinearLayout actions = addRow(stage);
        createButton(getString(R.string.zz_wl_remove), "wl-remove", actions,
                () -> moveCard(-1, isSenseTask(currentRound()) ? cardIndex : slotIndex), true);
        createButton(getString(R.string.zz_wl_run), "wl-run", actions, this::startRun, true);
        createButton(getString(R.string.zz_wl_stop), "wl-stop", actions, () -> {
            stopAll();
            score = -1F;
            refreshViews();
        }, true);
        refreshViews();
    }

    /**
     * Rows stack vertically above font scale 1.4 so large text is not squeezed; at 1.3 they stay
     * horizontal.
     */
    public final LinearLayout addRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(getResources().getConfiguration().fontScale > 1.4F
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        parent.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    public final TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getColorRes(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_word_readable_text));
        int pad = getDimenRes(R.dimen.zz_game_gap);
        label.setPadding(pad, pad, pad, pad);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    /**
     * grow spreads buttons by equal weight only inside a horizontal parent; in a vertical row each
     * button takes the full width. The tag is how refreshViews and updateCards find the button
     * later.
     */
    public final TextView createButton(
            String text, String tag, LinearLayout parent, Runnable action, boolean grow) {
        TextView button = createLabel(text);
        dragController.styleButtonView(button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_word_readable_text));
        button.setTag(tag);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        boolean weighted = grow && parent.getOrientation() == HORIZONTAL;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                weighted ? 0 : LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                weighted ? 1 : 0);
        int gap = getDimenRes(R.dimen.zz_game_gap) / 2;
        params.setMargins(gap, gap, gap, gap);
        parent.addView(button, params);
        return button;
    }

    /**
     * Accepts a drag only if its local state is this view's payload for the current round while
     * interactive. Returning true for the other events keeps the target in the drag so the drop
     * arrives. The drop is routed like a tap: the payload is a card, so sense rounds swap the
     * arguments for moveCard.
     */
    public final void setupDropTarget(TextView target, int slot) {
        target.setOnDragListener((view, event) -> {
            if (!(event.getLocalState() instanceof DragController.DragPayload)) return false;
            DragController.DragPayload data = (DragController.DragPayload) event.getLocalState();
            if (data.view != WordWorkshopView.this || data.slot != state.optInt("round")
                    || !isInteractive()) {
                return false;
            }
            if (event.getAction() == DragEvent.ACTION_DROP) {
                return isSenseTask(currentRound())
                        ? moveCard(slot, data.data) : moveCard(data.data, slot);
            }
            return true;
        });
    }

    /**
     * Sets running and a fresh token, then waits for the engine's callback. A stale or post-detach
     * callback only resets the flags; a failed speech shows an error. A successful one with word
     * true records heard, which is rolled back if the save fails. Card speech passes word false
     * and never sets heard.
     */
    public final void speak(String text, boolean word) {
        if (!isInteractive()) return;
        running = true;
        int play = ++token;
        refreshViews();
        speaker.speak(text, success -> {
            if (play != token) return;
            token++;
            running = false;
            // The token is already advanced and running cleared, so the controls unlock even when
            // the result is discarded.
            if (detached || paused || !gate.isActive()) {
                refreshViews();
                return;
            }
            if (!success) {
                refreshViews();
                showMessage(R.string.zz_sc_voice_fail);
                return;
            }
            if (word) {
                JSONObject before = copyRound();
                putState("heard", Boolean.TRUE);
                if (!saveState(before, false)) {
                    refreshViews();
                    return;
                }
            }
            refreshViews();
            showMessage(R.string.zz_wl_heard);
        });
    }

    /**
     * Marks the reference as heard without speech and returns whether the save succeeded.
     */
    public boolean onReadReference() {
        if (!isInteractive()) {
            return false;
        }
        JSONObject before = copyRound();
        putState("heard", Boolean.TRUE);
        boolean saved = saveState(before, false);
        refreshViews();
        return saved;
    }

    /**
     * Plays the cart animation over the current values and, when it finishes, records them as
     * performed. Any empty entry aborts with the fill message. The stored string is captured
     * before scheduling, so it reflects the values that were run.
     */
    public void startRun() {
        if (!isInteractive()) return;
        for (int slot = 0; slot < getValuesArray().length(); slot++) {
            if (getValuesArray().optInt(slot) < 0) { showMessage(R.string.zz_wl_fill); return; }
        }
        running = true;
        score = 0F;
        final int play = ++token;
        final String performed = getValuesArray().toString();
        refreshViews();
        // Progress updates only redraw, and a stopped or superseded run, with a token mismatch,
        // stops touching score.
        timer.schedule(2600, progress -> {
            if (play == token && !detached && !paused && gate.isActive()) {
                score = progress;
                board.invalidate();
                if (stageView != null) stageView.invalidate();
            }
        }, () -> {
            if (play != token) return;
            token++;
            running = false;
            if (detached || paused || !gate.isActive()) {
                refreshViews();
                return;
            }
            final JSONObject before = copyRound();
            putState("performed", performed);
            final boolean saved = saveState(before, false);
            // score 1 parks the cart on its last slot; a failed save rolls state back and hides
            // the cart.
            score = saved ? 1F : -1F;
            refreshViews();
            if (saved) showMessage(R.string.zz_wl_run_done);
        });
    }

    /**
     * Cancels every pending callback by bumping token, then stops the scheduler, the speech and
     * any StageView gesture. It neither changes score nor saves anything.
     */
    public final void stopAll() {
        if (stageView != null) stageView.resetGesture();
        token++;
        running = false;
        timer.stop();
        speaker.stop();
    }

    /**
     * Marks a card seen by setting bit card of the seen mask; for example, seen 0b0101 with card 1
     * becomes 0b0111. It saves even when the bit was already set. cardIndex moves only if the save
     * worked, so a failed save leaves the selection unchanged.
     */
    public boolean inspectCard(int card) {
        if (!isInteractive() || card < 0
                || card >= currentRound().optJSONArray("frames").length()) {
            return false;
        }
        final JSONObject before = copyRound();
        putState("seen", state.optInt("seen") | (1 << card));
        final boolean saved = saveState(before, false);
        if (saved) cardIndex = card;
        refreshViews();
        return saved;
    }

    /**
     * Pops the last history entry into values and clears performed and roundPassed, so the
     * restored arrangement must be run and checked again. before is captured ahead of the pop so
     * saveState can put that snapshot back on failure.
     */
    public final void undoMove() {
        if (!isInteractive()) return;
        if (state.optJSONArray("history").length() == 0) return;
        final JSONObject before = copyRound();
        final JSONArray history = state.optJSONArray("history");
        putState("values", PlayLabWorkshopView.copyArray(
                history.optJSONArray(history.length() - 1)));
        history.remove(history.length() - 1);
        putState("performed", "");
        putState("roundPassed", Boolean.FALSE);
        boolean saved = saveState(before, false);
        // Score stays 1 only if a failed save rolled back to a state whose run matches; otherwise
        // performed is now empty and this gives -1.
        score = getValuesArray().toString().equals(state.optString("performed")) ? 1F : -1F;
        refreshViews();
        if (saved) setFeedback("");
    }

    /**
     * Builds a candidate array. In non-sense rounds any slot already holding the card is emptied
     * first, so placing moves the card; for example, [2,-1,0] with moveCard(2,1) becomes [-1,2,0].
     * A value of -1 clears the entry. Sense rounds reach values[card] = slot through the same call
     * with swapped arguments.
     */
    public boolean moveCard(int value, int slot) {
        // A position beyond values, such as a stale slotIndex or cardIndex, is refused quietly.
        if (slot < 0 || slot >= getValuesArray().length()) return false;
        JSONArray values = PlayLabWorkshopView.copyArray(getValuesArray());
        try {
            if (!isSenseTask(currentRound()) && value >= 0) {
                for (int index = 0; index < values.length(); index++) {
                    if (values.optInt(index) == value) values.put(index, -1);
                }
            }
            values.put(slot, value);
        } catch (Exception ignored) {
            return false;
        }
        // Role, range or duplicate violations show the wrong-role message and the retry feedback.
        if (!isValidValues(currentRound(), values)) {
            showMessage(R.string.zz_wl_wrong_role);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
            return false;
        }
        return commitValues(values);
    }

    /**
     * Single write path for new values. It refuses when not interactive, when invalid, or when
     * unchanged. It pushes the old array onto history, capped at 24 by dropping the oldest entry
     * first, and invalidates the last run and pass. For example, with 24 entries, entry 0 is
     * dropped and the push keeps 24.
     */
    public boolean commitValues(JSONArray values) {
        if (!isInteractive() || !isValidValues(currentRound(), values)
                || getValuesArray().toString().equals(values.toString())) return false;
        final JSONObject before = copyRound();
        final JSONArray history = state.optJSONArray("history");
        if (history.length() >= 24) history.remove(0);
        history.put(PlayLabWorkshopView.copyArray(getValuesArray()));
        putState("values", values);
        putState("performed", "");
        putState("roundPassed", Boolean.FALSE);
        boolean saved = saveState(before, false);
        // performed was just cleared, so this gives -1 unless the save failed and rolled back to a
        // state whose run matches.
        score = getValuesArray().toString().equals(state.optString("performed")) ? 1F : -1F;
        refreshViews();
        if (saved) showMessage(R.string.zz_word_place_neutral);
        return saved;
    }

    /**
     * Requires heard with every placed card seen, a run matching the current values, and a solved
     * arrangement. The first success marks roundPassed, and completed on the last round, and
     * saves. The next call, while roundPassed holds, starts a fresh state for the next round and
     * rebuilds the stage.
     */
    public final void checkRound() {
        if (!isInteractive()) return;
        if (!allCardsSeen()) {
            // Missing cards are blamed on the reference when heard is false, because allCardsSeen
            // also requires heard.
            showMessage(state.optBoolean("heard")
                    ? R.string.zz_wl_need_cards : R.string.zz_wl_need_reference);
            return;
        }
        if (!isPerformed()) {
            showMessage(R.string.zz_wl_run_first);
            return;
        }
        if (!isSolved(currentRound(), getValuesArray())) {
            showMessage(getKind().equals("word") ? R.string.zz_wl_word_retry
                    : getKind().equals("infer") ? R.string.zz_wl_infer_retry
                    : getKind().equals("argue") ? R.string.zz_wl_argue_retry
                    : R.string.zz_wl_read_retry);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
            return;
        }
        final JSONObject before = copyRound();
        if (state.optBoolean("roundPassed")) {
            // The next round starts from an empty object. normalizeState fills values from that
            // round's initial array when they are missing or invalid, clearing seen and heard.
            int round = state.optInt("round") + 1;
            state = new JSONObject();
            putState("round", round);
            normalizeState();
            boolean saved = saveState(before, false);
            if (saved) {
                cardIndex = 0;
                slotIndex = 0;
                lastSlot = -1;
                score = -1F;
                setFeedback("");
            }
            // The rebuild runs even after a failed save. State then holds the old round again, so
            // buildStage only refreshes.
            buildStage();
            return;
        }
        // completed marks the last round. With 5 rounds only round 4 sets it, and isInteractive
        // then stays false.
        boolean completed = state.optInt("round")
                == config.optJSONArray("rounds").length() - 1;
        putState("roundPassed", Boolean.TRUE);
        putState("completed", completed);
        boolean saved = saveState(before, completed);
        refreshViews();
        if (saved) {
            showMessage(completed
                    ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
            // The pulse starts only while the view is attached.
            if (isAttachedToWindow()) {
                dragController.startPulse(stageView == null ? board : stageView);
            }
        }
    }

    public void pause() { suspend(true); }

    /**
     * Stops all activity and refreshes. pause, used on detach, also releases the drag controller,
     * while focus loss only resets its panel.
     */
    public void suspend(boolean allowDetached) {
        paused = true;
        stopAll();
        if (allowDetached) dragController.release();
        else dragController.resetPanel();
        refreshViews();
    }

    /**
     * Does nothing while detached or while the host is inactive, so paused stays set until a later
     * focus change or reattach.
     */
    public void resume() {
        if (detached || !gate.isActive()) return;
        paused = false;
        refreshViews();
    }

    /**
     * heard is required first. Sense rounds need every card's bit: with 3 cards, seen must equal
     * (1<<3)-1 = 7. Other rounds need each slot filled with a card whose bit is set; cards left
     * out need not be seen.
     */
    public final boolean allCardsSeen() {
        if (!state.optBoolean("heard")) return false;
        if (isSenseTask(currentRound())) {
            return state.optInt("seen") == ((1 << getValuesArray().length()) - 1);
        }
        for (int slot = 0; slot < getValuesArray().length(); slot++) {
            if (getValuesArray().optInt(slot) < 0
                    || (state.optInt("seen")
                    & (1 << getValuesArray().optInt(slot))) == 0) return false;
        }
        return true;
    }

    /**
     * A run counts only while allCardsSeen holds and values still equal the string saved by the
     * last finished run.
     */
    public final boolean isPerformed() {
        return allCardsSeen()
                && getValuesArray().toString().equals(state.optString("performed"));
    }

    /**
     * Commits the edits already made to state. If the view is inactive or the host refuses, state
     * is replaced by the before snapshot, and the unsaved message and feedback appear. Callers
     * take before with copyRound ahead of any edit.
     */
    public final boolean saveState(JSONObject before, boolean completed) {
        if (detached || paused || !gate.isActive() || !gate.saveState(copyRound(), completed)) {
            state = before;
            showMessage(R.string.zz_sort_unsaved);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
            return false;
        }
        PanelHelper.updateIfChanged(this, before, state, completed);
        return true;
    }

    /**
     * Repairs loaded or fresh state. An out-of-range round restarts from an empty object, whose
     * round reads as 0. Invalid values reset to the round's initial array and clear seen, heard
     * and performed. Pass flags survive only for a performed, solved arrangement, and completed
     * only on the last round.
     */
    public final void normalizeState() {
        if (state.optInt("round") < 0
                || state.optInt("round") >= config.optJSONArray("rounds").length()) {
            state = new JSONObject();
        }
        StateMerger.upgradeTeaching(currentRound(), state,
                "values", "seen", "heard", "performed", "roundPassed", "completed", "history");
        if (!isValidValues(currentRound(), getValuesArray())) {
            putState("values", PlayLabWorkshopView.copyArray(currentRound().optJSONArray("initial")));
            putState("seen", 0);
            putState("heard", Boolean.FALSE);
            putState("performed", "");
        }
        final JSONArray oldHistory = state.optJSONArray("history");
        final JSONArray cleaned = new JSONArray();
        // For example, 30 stored entries start from index 6, keeping the last 24 before invalid
        // ones are filtered out.
        int start = Math.max(0, oldHistory == null ? 0 : oldHistory.length() - 24);
        for (int index = start; oldHistory != null && index < oldHistory.length(); index++) {
            if (isValidValues(currentRound(), oldHistory.optJSONArray(index))) {
                cleaned.put(PlayLabWorkshopView.copyArray(oldHistory.optJSONArray(index)));
            }
        }
        putState("history", cleaned);
        if (!isPerformed() || !isSolved(currentRound(), getValuesArray())) {
            putState("roundPassed", Boolean.FALSE);
            putState("completed", Boolean.FALSE);
        }
        if (state.optInt("round") != config.optJSONArray("rounds").length() - 1) {
            putState("completed", Boolean.FALSE);
        }
    }

    /**
     * Depends on state's round being in range, which normalizeState enforces.
     */
    public final JSONObject currentRound() {
        return config.optJSONArray("rounds").optJSONObject(state.optInt("round"));
    }

    public final JSONObject copyRound() { return PlayLabWorkshopView.copyObject(state); }
    public final void putState(String name, Object value) { PlayLabWorkshopView.putJson(state, name, value); }
    public final String getKind() { return currentRound().optString("kind"); }
    public final JSONArray getValuesArray() { return state.optJSONArray("values"); }
    public final int getColorRes(int id) { return getContext().getColor(id); }
    public final int getDimenRes(int id) { return getResources().getDimensionPixelSize(id); }
    public final String getString(int id, Object... args) { return getContext().getString(id, args); }
    public final void showMessage(int id) { setFeedback(getString(id)); }
    public final void setFeedback(String message) {
        ((TextView) findViewById(R.id.workshop_feedback)).setText(message);
    }

    /**
     * Re-syncs the controls with state after each change. With a StageView it refreshes that view
     * and the shared top bar only. Otherwise it looks up each tagged control to update text,
     * selection and enabled state, then runs updateCards and updatePrimaryAction. Undo is enabled
     * only when history has entries.
     */
    public final void refreshViews() {
        if (board == null) return;
        if (stageView != null) {
        stageView.refresh();
        boolean interactive = isInteractive();
            dragController.updateRound(
                    state.optInt("round"), config.optJSONArray("rounds").length(),
                    state.optBoolean("roundPassed"), state.optBoolean("completed"), !interactive);
            for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
                R.id.workshop_reset}) {
                findViewById(id).setEnabled(interactive);
            }
        findViewById(R.id.workshop_undo).setEnabled(
                interactive && state.optJSONArray("history").length() > 0);
            updatePrimaryAction();
            return;
        }
        boolean interactive = isInteractive();
        findViewWithTag("wl-source").setEnabled(interactive);
        View reading = findViewWithTag("wl-read");
        reading.setEnabled(interactive);
        reading.setSelected(state.optBoolean("heard"));
        JSONArray slots = currentRound().optJSONArray("slotNames");
        JSONArray frames = currentRound().optJSONArray("frames");
        TextView selected = (TextView) findViewWithTag("wl-drag");
        // The drag handle gets the selected card's label here; updateCards then moves that text
        // into its content description.
        selected.setText(getString(R.string.zz_wl_selected,
                frames.optJSONObject(cardIndex).optString("label")));
        selected.setEnabled(interactive);
        for (int slot = 0; slot < slots.length(); slot++) {
            TextView destination = (TextView) findViewWithTag("wl-dest:" + slot);
            String text;
            // Sense destinations show how many cards were sorted into them; others show their
            // card's label or the empty text.
            if (isSenseTask(currentRound())) {
                int count = 0;
                for (int i = 0; i < getValuesArray().length(); i++) {
                    if (getValuesArray().optInt(i) == slot) count++;
                }
                text = getString(R.string.zz_wl_count, count);
            } else {
                int value = getValuesArray().optInt(slot);
                text = value < 0 ? getString(R.string.zz_wl_empty)
                        : frames.optJSONObject(value).optString("label");
            }
            destination.setText(getString(R.string.zz_wl_slot,
                    slots.optString(slot), text));
            // In sense rounds the slot holding the current card is highlighted; in other rounds,
            // the selected slot.
            destination.setSelected(isSenseTask(currentRound())
                    ? getValuesArray().optInt(cardIndex) == slot : slotIndex == slot);
            destination.setEnabled(interactive);
        }
        for (int index = 0; index < frames.length(); index++) {
            TextView material = (TextView) findViewWithTag("wl-card:" + index);
            material.setText(frames.optJSONObject(index).optString("label"));
            // The content description says whether the card was seen, read from its bit in the
            // seen mask.
            material.setContentDescription(getString(
                    (state.optInt("seen") & (1 << index)) != 0
                            ? R.string.zz_word_material_seen : R.string.zz_wl_inspect,
                    frames.optJSONObject(index).optString("label")));
            material.setSelected(cardIndex == index);
            material.setEnabled(interactive);
            findViewWithTag("wl-hear:" + index).setEnabled(interactive);
            if (isSenseTask(currentRound())) {
                for (int slot = 0; slot < slots.length(); slot++) {
                    View control = findViewWithTag("wl-sort:" + index + ":" + slot);
                    control.setEnabled(interactive);
                    control.setSelected(getValuesArray().optInt(index) == slot);
                }
            } else {
                TextView place = (TextView) findViewWithTag("wl-place:" + index);
                place.setText(getString(R.string.zz_wl_place,
                        slots.optString(slotIndex)));
                place.setEnabled(interactive);
            }
        }
        // Remove is enabled only when the current card (sense) or the selected slot holds a value
        // to clear.
        findViewWithTag("wl-remove").setEnabled(
                interactive && getValuesArray().optInt(isSenseTask(currentRound())
                        ? cardIndex : slotIndex) >= 0);
        findViewWithTag("wl-run").setEnabled(interactive);
        // Stop stays enabled while running even though isInteractive is false then, so a run or
        // speech can be interrupted.
        findViewWithTag("wl-stop").setEnabled(running);
        dragController.updateRound(
                state.optInt("round"), config.optJSONArray("rounds").length(),
                state.optBoolean("roundPassed"), state.optBoolean("completed"), !interactive);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
            R.id.workshop_reset}) {
            findViewById(id).setEnabled(interactive);
        }
        findViewById(R.id.workshop_undo).setEnabled(
                interactive && state.optJSONArray("history").length() > 0);
        updateCards();
        updatePrimaryAction();
        board.invalidate();
    }

    /**
     * Shows one card at a time: only the card and control row at cardIndex stay visible. The
     * position label reads role, 1-based number and total, so card index 1 of 4 shows 2 of 4.
     * Previous and next disable at the ends, and run and stop swap visibility while running.
     */
    public final void updateCards() {
        for (int index = 0; index < cardViews.size(); index++) {
            cardViews.get(index).setVisibility(index == cardIndex ? VISIBLE : GONE);
            cardRows.get(index).setVisibility(index == cardIndex ? VISIBLE : GONE);
        }
        JSONArray frames = currentRound().optJSONArray("frames");
        ((TextView) findViewWithTag("wl-position")).setText(getString(R.string.zz_ww_position,
                getString(getRoleLabelRes(frames.optJSONObject(cardIndex).optString("role"))),
                cardIndex + 1,
                frames.length()));
        findViewWithTag("wl-previous").setEnabled(isInteractive() && cardIndex > 0);
        findViewWithTag("wl-next").setEnabled(
                isInteractive() && cardIndex + 1 < frames.length());
        findViewWithTag("wl-run").setVisibility(running ? GONE : VISIBLE);
        findViewWithTag("wl-stop").setVisibility(running ? VISIBLE : GONE);
        TextView label = (TextView) findViewWithTag("wl-drag");
        // The specific selected-card text from refreshViews goes into the content description
        // before the visible text becomes the generic drag prompt.
        label.setContentDescription(label.getText());
        label.setText(R.string.zz_word_drag_card);
        Drawable icon = new ArtDrawable(
                getContext(), frames.optJSONObject(cardIndex).optString("key"));
        int size = getDimenRes(R.dimen.zz_wl_icon);
        icon.setBounds(0, 0, size, size);
        label.setCompoundDrawables(icon, null, null, null);
        dragHelper.clearLabels();
    }

    /**
     * Maps a frame's role to its label; unknown roles fall back to the generic material label.
     */
    public final int getRoleLabelRes(String role) {
        return switch (role) {
            case "station" -> R.string.zz_ww_station;
            case "object" -> R.string.zz_ww_object;
            case "proposal" -> R.string.zz_ww_proposal;
            case "reason" -> R.string.zz_ww_reason;
            case "clue" -> R.string.zz_ww_clue;
            case "claim" -> R.string.zz_ww_claim;
            default -> R.string.zz_ww_material;
        };
    }
    /**
     * Interaction needs the view attached and not paused, nothing playing, the game not completed
     * and the host active.
     */
    public final boolean isInteractive() {
        return !detached && !paused && !running
                && !state.optBoolean("completed") && gate.isActive();
    }

    /**
     * The label follows the onCheckClicked order: hear, fill, inspect, run, check. After a pass
     * the label is left unchanged.
     */
    public final void updatePrimaryAction() {
        if (state.optBoolean("roundPassed") || state.optBoolean("completed")) return;
        int label = !state.optBoolean("heard")
                ? R.string.zz_word_primary_hear
                : findUnplacedSlot() >= 0
                    ? R.string.zz_word_primary_fill
                    : findUnseenCard() >= 0
                        ? R.string.zz_word_primary_inspect
                    : !isPerformed()
                    ? R.string.zz_word_primary_run
                    : R.string.zz_word_primary_check;
        ((TextView) findViewById(R.id.workshop_check)).setText(label);
    }

    /**
     * Sense rounds check every card in index order; others check only cards placed in slots, in
     * slot order. Returns the card index, or -1.
     */
    public final int findUnseenCard() {
        for (int slot = 0; slot < getValuesArray().length(); slot++) {
            int card = isSenseTask(currentRound()) ? slot : getValuesArray().optInt(slot);
            if (card >= 0 && (state.optInt("seen") & (1 << card)) == 0) return card;
        }
        return -1;
    }

    /** Board drawing the slots, their current cards and the running cart. */
    public final class BoardView extends View implements WorkbenchLayout.TileBoundsProvider {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final CachedTextRenderer textFlow = new CachedTextRenderer();
        /**
         * One ArtDrawable per key, reused across frames instead of being created on each draw.
         */
        public final Map<String, ArtDrawable> iconCache = new HashMap<>();
        /**
         * Horizontal slot centres, recomputed in each onDraw and reallocated only when the slot
         * count changes.
         */
        public float[] slotCenters = new float[0];
        public BoardView() {
            super(WordWorkshopView.this.getContext());
            setTag("wl-board");
            setContentDescription(getString(R.string.zz_wl_board_access));
        }

        /**
         * Bounds of a slot tile plus its caption, using onDraw's geometry. Columns split the width
         * evenly, and the tile is centred at 0.47 of the board height (0.25 for slot 0 of infer
         * rounds) with half-size min(0.4 column, 0.22 height). For example, width 900, three slots
         * and board 400 give column 300, radius min(120,88)=88 and a tile top of 188-88=100.
         */
        @Override
        public RectF getTileBounds(int slot, int width) {
            int slotCount = currentRound()
                    .optJSONArray("slotNames").length();
            float screenHeight = getDimenRes(R.dimen.zz_wl_board);
            float gap = getDimenRes(R.dimen.zz_wl_gap);
            float frameBottom = (getKind().equals("infer")
                    && slot == 0 ? 0.25F : 0.47F) * screenHeight;
            // width / slotCount is integer division before widening, so 1000 over 3 gives 333.
            float columnWidth = width / slotCount;
            float mainVerticalRadius = Math.min(columnWidth * 0.4F, screenHeight * 0.22F);
            paint.setTextSize(getResources().getDimension(R.dimen.zz_wl_board_text));
            float labelHeight = textFlow.measureHeight(
                    currentRound().optJSONArray("slotNames")
                            .optString(slot), columnWidth - gap * 2F, paint);
            // Left and right use exact fractions with half a gap inset; width 1000, slot 1 and gap
            // 16 give 341.3 to 658.7.
            float left = width * slot / (float) slotCount + gap / 2F;
            float right = width * (slot + 1) / (float) slotCount - gap / 2F;
            return new RectF(left, frameBottom - mainVerticalRadius,
                    right, frameBottom + mainVerticalRadius + gap / 2F + labelHeight + getResources()
                            .getDimension(R.dimen.zz_reading_vertical));
        }

        /**
         * Height is the board dimension or, if taller, the lowest caption bottom plus 0.23 of the
         * board for the cart lane and two gaps, rounded up.
         */
        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            float screenHeight = getDimenRes(R.dimen.zz_wl_board);
            float gap = getDimenRes(R.dimen.zz_wl_gap);
            JSONArray slotNames = currentRound()
                    .optJSONArray("slotNames");
            int slotCount = slotNames.length();
            float columnWidth = width / slotCount;
            float mainVerticalRadius = Math.min(columnWidth * 0.4F, screenHeight * 0.22F);
            paint.setTextSize(getResources().getDimension(R.dimen.zz_wl_board_text));
            float alignment = 0F;
            for (int slot = 0; slot < slotCount; slot++) {
                float frameBottom = (getKind().equals("infer")
                        && slot == 0 ? 0.25F : 0.47F) * screenHeight;
                alignment = Math.max(alignment, frameBottom + mainVerticalRadius + gap / 2F
                        + textFlow.measureHeight(
                        slotNames.optString(slot), columnWidth - gap * 2F, paint));
            }
            int preferredHeight = (int) Math.ceil(Math.max(screenHeight,
                    alignment + screenHeight * 0.23F + gap * 2F));
            setMeasuredDimension(
                    resolveSize(width, widthSpec),
                    resolveSize(preferredHeight, heightSpec));
        }

        /**
         * Draws the icon for key as a square of side size centred on the point, creating the
         * drawable only on first use of that key.
         */
        public final void drawCardIcon(
                Canvas canvas, String key, float centerX, float centerY, float size) {
            ArtDrawable drawable = iconCache.get(key);
            if (drawable == null) {
                drawable = new ArtDrawable(getContext(), key);
                iconCache.put(key, drawable);
            }
            float radius = size / 2F;
            drawable.setBounds((int) (centerX - radius), (int) (centerY - radius),
                    (int) (centerX + radius), (int) (centerY + radius));
            drawable.draw(canvas);
        }

        /**
         * Paints the connectors, one tile per slot and the cart. Sense rounds draw one tile per
         * slot name with a card count. Other rounds draw one tile per values entry, showing the
         * placed card or a role-based placeholder.
         */
        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float screenHeight = getDimenRes(R.dimen.zz_wl_board);
            float revealed = score < 0 ? 0 : score;
            boolean senseTask = isSenseTask(currentRound());
            JSONArray stageValues = senseTask
                    ? currentRound().optJSONArray("slotNames")
                    : getValuesArray();
            int slotCount = stageValues.length();
            float mainHeight = screenHeight * 0.47F;
            if (slotCenters.length != slotCount) {
                slotCenters = new float[slotCount];
            }
            for (int slot = 0; slot < slotCount; slot++) {
                slotCenters[slot] = width * (slot + 0.5F)
                        / slotCount;
            }

            paint.setColor(getColorRes(R.color.zz_game_roof));
            paint.setStrokeWidth(getDimenRes(R.dimen.zz_nl_stroke));
            // Word rounds have no connectors; in infer rounds the line from slot 0 starts at its
            // raised tile.
            if (!getKind().equals("word")) {
                for (int slot = 1; slot < slotCount; slot++) {
                    float startY = getKind()
                            .equals("infer") && slot == 1
                            ? screenHeight * 0.25F : mainHeight;
                    canvas.drawLine(slotCenters[slot - 1], startY, slotCenters[slot], mainHeight, paint);
                }
            }
            for (int slot = 0; slot < slotCount; slot++) {
                float cx = slotCenters[slot];
                float cy = getKind()
                        .equals("infer") && slot == 0
                        ? screenHeight * 0.25F : mainHeight;
                float columnWidth = width / slotCount;
                float radius = Math.min(columnWidth * 0.4F, screenHeight * 0.22F);
                // The selected slot in non-sense rounds is filled with the sun colour.
                paint.setColor(getColorRes(
                        !senseTask && slotIndex == slot
                                ? R.color.zz_game_sun : R.color.zz_game_paper));
                canvas.drawRoundRect(cx - radius, cy - radius,
                        cx + radius, cy + radius, 12F, 12F, paint);
                int card = senseTask ? -1 : getValuesArray().optInt(slot);
                if (senseTask) {
                    drawCardIcon(canvas, "mail", cx, cy, radius * 1.6F);
                    int count = 0;
                    for (int index = 0; index < getValuesArray().length(); index++) {
                        if (getValuesArray().optInt(index) == slot) count++;
                    }
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(getResources().getDimension(R.dimen.zz_wl_board_text));
                    paint.setColor(getColorRes(R.color.zz_game_ink));
                    canvas.drawText(getString(R.string.zz_wl_count, count),
                            cx, cy + radius * 0.85F, paint);
                } else if (card >= 0) {
                    drawCardIcon(canvas, currentRound()
                            .optJSONArray("frames").optJSONObject(card).optString("key"),
                            cx, cy, radius * 1.65F);
                } else {
                    String role = currentRound()
                            .optJSONArray("roles").optString(slot);
                    // Placeholder for an empty slot: idea for claim or proposal, clue for clue or
                    // reason, mail otherwise.
                    String ghostIcon = role.equals("claim")
                            || role.equals("proposal") ? "idea"
                            : role.equals("clue") || role.equals("reason") ? "clue" : "mail";
                    drawCardIcon(canvas, ghostIcon, cx, cy, radius * 1.2F);
                }
                paint.setColor(getColorRes(R.color.zz_game_ink));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(getResources().getDimension(R.dimen.zz_wl_board_text));
                String name = currentRound()
                        .optJSONArray("slotNames").optString(slot);
                float gap = getDimenRes(R.dimen.zz_wl_gap);
                float captionWidth = columnWidth - gap * 2F;
                textFlow.drawTextWithBackground(canvas, name, paint,
                        cx - captionWidth / 2F, cy + radius + gap / 2F,
                    captionWidth, getContext());
            }

            if (score >= 0) {
                // The cart step comes from progress as min(n-1, floor(n*revealed)); n=4 with
                // revealed 0.6 gives 2, and revealed 1 gives 3.
                int step = Math.min(getValuesArray().length() - 1,
                        (int) (getValuesArray().length() * revealed));
                // Sense rounds carry card step to its slot; other rounds carry the card in slot
                // step.
                int cargoCard = senseTask ? step
                        : getValuesArray().optInt(step);
                int targetSlot = senseTask ? getValuesArray().optInt(step) : step;
                if (cargoCard >= 0 && targetSlot >= 0) {
                    // While running, the cart sweeps from 8% to 92% of the width; afterwards it
                    // sits on its slot's centre.
                    float cartX = running ? width * (0.08F + revealed * 0.84F)
                            : slotCenters[targetSlot];
                    // Vertically centred in the 0.23 lane reserved by onMeasure, one gap above the
                    // bottom.
                    float cartY = height - screenHeight * 0.23F / 2F
                            - getDimenRes(R.dimen.zz_wl_gap);
                // Read rounds use one fixed icon key; other rounds draw the cargo card's own key.
                String flatTruckKey = getKind().equals("read")
                        ? "玩具车"
                            : currentRound()
                            .optJSONArray("frames").optJSONObject(cargoCard).optString("key");
                    drawCardIcon(canvas, flatTruckKey, cartX, cartY,
                            screenHeight * 0.23F);
                }
            }
        }
    }

}
