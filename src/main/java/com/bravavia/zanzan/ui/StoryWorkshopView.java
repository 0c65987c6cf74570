/*
 * Runs a story-ordering round: the user places frame cards into numbered timeline slots, hears a
 * source narration, plays the arrangement back as a spoken sequence, and then checks the answer.
 * All progress lives in the roundState JSON (values, history, heard, performed, told, roundPassed,
 * completed). Each edit takes a copy first, changes fields through putField, and persists through
 * saveRound, which puts the copy back if the host refuses the save. Rounds without visualStory235
 * get a classic stage with a slot dock and a card tray; other rounds get a single StoryBoardView
 * driven through a StoryController callback object. Speech and art callbacks carry playToken, the
 * round number or the detached/suspended flags, so they do nothing once playback stops, the round
 * changes or the view leaves the window.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoryWorkshopView extends LinearLayout {
    /**
     * Whole game content; its rounds array is indexed by roundState.round, so every read of the
     * current round goes through getCurrentRoundData.
     */
    private final JSONObject storyData;
    /**
     * Mutable saved progress for the current round. saveRound may swap this object for the
     * pre-edit copy, so code must not keep a reference to it, or to its history array, across a
     * save.
     */
    private JSONObject roundState;
    /**
     * Host gate: isActive is checked before every edit and every speech callback, and saveState is
     * the only path by which progress is persisted.
     */
    private final GameSaver.SortGameHost playGate;
    private final DragController dragHelper;
    /**
     * Not final: when this view owns the engine, it is closed on detach and recreated on the next
     * attach.
     */
    private WorkshopGameView.SpeechEngine speechPlayer;
    /**
     * True only for the four-argument constructor path, which builds its own engine. Only an owned
     * engine is closed in onDetachedFromWindow and rebuilt in onAttachedToWindow.
     */
    private final boolean ownsPlayer;
    private StoryBoardView stageView;
    private boolean detached;
    /**
     * Slot that tapped cards are placed into. After a successful placement it moves to the next
     * empty slot, and after a swap it follows the moved card.
     */
    private int selectedSlot;
    /**
     * True while any speech or sequence playback runs. canEditRound returns false while it is set,
     * so all editing controls lock during playback.
     */
    private boolean awaitingPlayback;
    /**
     * Playback generation counter. Each start or stop increments it, and every speech or post
     * callback compares its captured value, so callbacks from an earlier playback are ignored.
     */
    private int playToken;
    /**
     * Frame index being spoken, or -1. getActiveSlotIndex prefers it, so the caption and board
     * show the card that is currently playing.
     */
    private int pendingFrame = -1;
    /**
     * Round the classic layout was last built for. A repeated buildLayout for the same round only
     * refreshes instead of recreating views.
     */
    private int renderedRound = -1;
    /**
     * Round the visual StoryBoardView was built for; it plays the same role as renderedRound for
     * buildVisualLayout.
     */
    private int lastRound = -1;
    /**
     * hintRound and hintCount count failed checks within one round. The count restarts when the
     * round differs, so the first failure of each round gets the focus hint and later ones the
     * reason hint.
     */
    private int hintRound = -1;
    private int hintCount;
    /**
     * Position within the order being played as a sequence, or -1. The order is a copy of values,
     * so this position is also the slot index highlighted in the dock and the step shown in the
     * progress bar.
     */
    private int previewFrame = -1;
    /**
     * User toggle for the classic stage board. The board is also shown regardless of this flag
     * while previewFrame is set.
     */
    private boolean showingPreview;
    /**
     * Set by suspendSession and cleared by resumeSession or attach. While set, canEditRound is
     * false and async callbacks bail out.
     */
    private boolean suspended;
    /**
     * Tracked from window focus changes; it gates editing only in visualStory302 and
     * visualStory348 rounds (see canEditRound).
     */
    private boolean windowFocused = true;
    /**
     * Pending art prefetch for the current round's frames. cancelRender nulls it, so attach and
     * resume know they must start it again.
     */
    private StoryEventArt.CancellableLoad renderJob;
    private final SpriteRenderer backdropRenderer = new SpriteRenderer(getContext());
    /**
     * One GamePropDrawable per glyph name, filled lazily by drawGlyphArt and kept for the life of
     * the view.
     */
    private final Map<String, GamePropDrawable> glyphDrawables = new HashMap<>();
    private final SceneDrawer artRenderer = new SceneDrawer(getContext());
    /**
     * Created once by ensureDock and reused across rounds. The scroll sits in xp_panel above
     * xp_scroll, and the visual layout hides it.
     */
    private LinearLayout dockRow;
    private HorizontalScrollView dockScroll;
    /**
     * Navigation bar for the card tray, created by buildLayout. refreshViewsNow enables it only
     * while the round is editable.
     */
    private ScrollNavBar cardTray;
    private StageBoardView stageBoard;

    /**
     * Creates and owns a TranslatorSpeechEngine, so this view closes it when detached and makes a
     * new one when reattached.
     */
    public StoryWorkshopView(Context context, JSONObject storyData, JSONObject savedRound, GameSaver.SortGameHost playGate) {
        this(
                context,
                storyData,
                savedRound,
                playGate,
                new TranslatorSpeechEngine(context),
                true);
    }

    /**
     * Uses a caller-supplied engine that this view does not own; it is stopped but never closed
     * here.
     */
    public StoryWorkshopView(Context context, JSONObject storyData, JSONObject savedRound, GameSaver.SortGameHost playGate,
                             WorkshopGameView.SpeechEngine speechPlayer) {
        this(context, storyData, savedRound, playGate, speechPlayer, false);
    }

    public StoryWorkshopView(Context context, JSONObject storyData, JSONObject savedRound, GameSaver.SortGameHost playGate,
                             WorkshopGameView.SpeechEngine speechPlayer, boolean ownsPlayer) {
        super(context);
        this.storyData = storyData;
        // The saved round is migrated against the current content before normalizeRound checks it.
        this.roundState = StateMerger.migrateRoundPlan(storyData, savedRound);
        this.playGate = playGate;
        this.speechPlayer = speechPlayer;
        this.ownsPlayer = ownsPlayer;
        setOrientation(VERTICAL);
        // The layout must be inflated before any findViewById below, and before DragController is
        // given this view.
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        dragHelper = new DragController(this, "storylab");
        ((ScrollView) findViewById(R.id.xp_scroll)).setVerticalScrollBarEnabled(false);
        // Must run before the listeners and buildLayout, because it replaces an out-of-range round
        // with fresh state; getCurrentRoundData would otherwise index outside rounds.
        normalizeRound();
        // Practice binding is skipped in independent mode. Otherwise the drag helper asks
        // canEditRound before allowing practice interaction.
        if (!isIndependentMode()) {
            dragHelper.bindPractice("story", this::canEditRound);
        }
        findViewById(R.id.workshop_check).setOnClickListener(view -> onCheckClicked());
        findViewById(R.id.workshop_undo).setOnClickListener(view -> undoLastChange());
        // Reset goes through commitValues, so it is recorded in history and can be undone. If
        // values already equal the initial array, it is rejected as a no-op.
        findViewById(R.id.workshop_reset).setOnClickListener(view -> commitValues(PlayLabWorkshopView.copyArray(getCurrentRoundData().optJSONArray("initial"))));
        findViewById(R.id.workshop_hear).setOnClickListener(view -> startSpeech(getCurrentRoundData().optString("speech"), -1, true));
        // The hint flag is saved before the tip is shown. If the save fails, roundState reverts to
        // the copy and no tip appears.
        findViewById(R.id.workshop_hint).setOnClickListener(view -> {
            if (canEditRound()) {
                JSONObject before = copyRoundState();
                putField("help", true);
                if (saveRound(before, false)) {
                    dragHelper.showTip(getLocalized(R.string.zz_story_scene_help));
                }
            }
        });
        // Builds whichever layout the current round asks for; checkAnswer calls this again after
        // advancing a round.
        buildLayout();
    }

    /**
     * Loads a named content document for the storylab game from assets; the result is the
     * storyData this view expects.
     */
    public static JSONObject loadContent(Context context, String name) throws Exception {
        return AssetLoader.loadForestGame(context, "storylab", name);
    }

    /**
     * Builds the classic stage: preview toggle, board, caption, play controls, slot dock, editing
     * row and card tray, then reorders them. Rounds flagged visualStory235 are sent to
     * buildVisualLayout instead.
     */
    private void buildLayout() {
        if (getCurrentRoundData().optBoolean("visualStory235")) {
            buildVisualLayout();
            return;
        }
        ((TextView) findViewById(R.id.workshop_rule)).setText(getCurrentRoundData().optString(
                "displayPrompt",
                (getKind().equals("sequence")
                        ? getCurrentRoundData().optString("title")
                        : getKind().equals("invent")
                        ? getLocalized(R.string.zz_story_scene_invent)
                        : getCurrentRoundData().optString("prompt"))));
        // Same round as the last build, as when a round advance failed to save and the round was
        // restored: only refresh, keeping the existing views.
        if (renderedRound == roundState.optInt("round")) {
            refreshViewsNow();
            return;
        }
        renderedRound = roundState.optInt("round");
        LinearLayout stage = findViewById(R.id.workshop_stage);
        stage.removeAllViews();
        // The toggle flips showingPreview and, when opening, scrolls the board into view after
        // layout.
        TextView preview = addActionView(getLocalized(R.string.zz_v13_story_expand), "sl-stage-toggle", stage, () -> {
            showingPreview = !showingPreview;
            refreshViewsNow();
            if (showingPreview) {
                scrollStageIntoView();
            }
        }, false);
        preview.setBackground(new ButtonBackground(preview, false));
        preview.setTextColor(preview.getContext().getColor(R.color.zz_reading_ink));
        stageBoard = new StageBoardView();
        // Board height is 200 dp in independent mode (400 px at density 2.0). Otherwise it uses
        // the taller story stage dimension when the first frame has event art, and the board
        // dimension when it does not.
        stage.addView(stageBoard, new LinearLayout.LayoutParams(MATCH_PARENT,
                isIndependentMode()
                        ? Math.round(200f * getResources().getDisplayMetrics().density)
                        : dimenPx(
                        StoryEventArt.getEventIndex(getCurrentRoundData().optJSONArray("frames").optJSONObject(0)) >= 0
                                ? R.dimen.zz_v12_story_stage
                                : R.dimen.zz_sl_board)));
        TextView caption = newTextLabel("");
        caption.setTag("sl-caption");
        caption.setMinHeight(dimenPx(R.dimen.zz_joy_story_caption_min));
        stage.addView(caption, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Controls row: source narration, play sequence and stop. Play and stop are then stacked
        // in one frame by wrapPlayControls.
        LinearLayout controls = newRow(stage);
        addActionButton(
                getLocalized(getKind().equals("invent") ? R.string.zz_sl_opening : R.string.zz_sl_source),
                "sl-source",
                controls,
                () -> startSpeech(getCurrentRoundData().optString("speech"), -1, true),
                true,
                ForestActionIcon.ForestAction.HEAR);
        addActionButton(
                getLocalized(R.string.zz_v14_story_play),
                "sl-movie",
                controls,
                this::playMovie,
                true,
                ForestActionIcon.ForestAction.REVIEW);
        addActionButton(
                getLocalized(R.string.zz_sl_stop),
                "sl-stop",
                controls,
                () -> {
                    stopPlaybackNow();
                    refreshViewsNow();
                },
                true,
                ForestActionIcon.ForestAction.STOP);
        wrapPlayControls(controls);
        // The dock is reused across rounds, so ensureDock clears the old slot views before new
        // ones are added below.
        ensureDock();
        // One dock view per slot, tagged sl-slot:N so refreshViewsNow and the focus logic can find
        // it. Tapping selects the slot only while editable.
        for (int slot = 0; slot < getValuesArray().length(); slot++) {
            final int targetSlot = slot;
            TextView slotView = addActionView("", "sl-slot:" + slot, dockRow, () -> {
                if (canEditRound()) {
                    selectedSlot = targetSlot;
                    refreshViewsNow();
                }
            }, false);
            slotView.getLayoutParams().width = dimenPx(R.dimen.zz_story_timeline_width);
            slotView.setMinHeight(dimenPx(R.dimen.zz_story_timeline_height));
            slotView.setMinLines(1);
            slotView.setBackground(new TimelineDrawable(slotView));
            slotView.setTextColor(colorOfResource(R.color.zz_guided_ink));
            slotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_story_timeline_text));
            slotView.setMaxLines(2);
            slotView.setEllipsize(null);
            // Accepts drags only from this view, for the current round, in story-frame or
            // story-slot mode. Returning true on ACTION_DRAG_STARTED keeps this slot receiving the
            // rest of that drag.
            slotView.setOnDragListener((target, event) -> {
                Object state = event.getLocalState();
                if (state instanceof DragController.DragPayload) {
                    DragController.DragPayload payload = (DragController.DragPayload) state;
                    if (payload.view == StoryWorkshopView.this
                            && payload.slot == roundState.optInt("round")
                            && (payload.mode.equals("story-frame") || payload.mode.equals("story-slot"))) {
                        // The highlight is cleared on end or exit even when editing is locked, so
                        // a slot never stays activated after a suspend.
                        if (event.getAction() == DragEvent.ACTION_DRAG_ENDED || event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                            target.setActivated(false);
                            return true;
                        }
                        if (!canEditRound()) {
                            return false;
                        }
                        if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                            target.setActivated(true);
                        }
                        if (event.getAction() == DragEvent.ACTION_DROP) {
                            target.setActivated(false);
                            // A drag that started from a dock slot swaps or moves between slots; a
                            // drag from the tray places that frame into this slot.
                            if (payload.mode.equals("story-slot")) {
                                return swapSlots(payload, targetSlot);
                            }
                            return onStoryFrameDropped(payload, targetSlot);
                        }
                        return true;
                    }
                }
                return false;
            });
        }
        LinearLayout tools = newRow(stage);
        TextView selectedLabel = newTextLabel("");
        selectedLabel.setTag("sl-editing");
        tools.addView(selectedLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        // Placing frame -1 clears the selected slot through the normal commit path, so a removal
        // is undoable too.
        TextView remove = addActionView(getLocalized(R.string.zz_sl_remove), "sl-remove", tools, () -> placeCard(-1, selectedSlot), true);
        remove.setBackground(new ButtonBackground(remove, false));
        remove.setTextColor(remove.getContext().getColor(R.color.zz_reading_ink));
        HorizontalScrollView cardScroll = new HorizontalScrollView(getContext());
        cardScroll.setTag("sl-tray");
        cardScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout trayRow = new LinearLayout(getContext());
        trayRow.setBaselineAligned(false);
        cardScroll.addView(trayRow, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        stage.addView(cardScroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        JSONArray frames = getCurrentRoundData().optJSONArray("frames");
        // One card per frame, tagged sl-card:N, with a status line, art-and-text body and
        // listen/pick actions.
        for (int frameIndex = 0; frameIndex < frames.length(); frameIndex++) {
            JSONObject frame = frames.optJSONObject(frameIndex);
            final int frameNumber = frameIndex;
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(VERTICAL);
            card.setTag("sl-card:" + frameIndex);
            card.setBackgroundResource(R.drawable.zz_story_card);
            int padding = dimenPx(R.dimen.zz_practice_inset);
            card.setPadding(padding, padding, padding, padding);
            // Picture-only cards start at art width plus two insets, other cards at the standard
            // width. The layout listener below overrides both once the tray width is known.
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    frame.optBoolean("pictureOnly185")
                            ? dimenPx(R.dimen.zz_v12_story_card_art) + dimenPx(R.dimen.zz_practice_inset) * 2
                            : dimenPx(R.dimen.zz_joy_story_card_width),
                    MATCH_PARENT);
            int cardGap = dimenPx(R.dimen.zz_game_gap);
            cardParams.setMargins(0, cardGap, cardGap, cardGap);
            trayRow.addView(card, cardParams);
            TextView usedStatus = newTextLabel(getLocalized(R.string.zz_v14_story_unused));
            usedStatus.setTag("sl-used:" + frameIndex);
            usedStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_v14_story_status_text));
            usedStatus.setMinHeight(dimenPx(R.dimen.zz_v14_story_status_height));
            usedStatus.setPadding(0, 0, 0, 0);
            card.addView(usedStatus, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // Picture-only cards show no text, but the content description still carries the frame
            // text for accessibility.
            TextView text = newTextLabel(frame.optBoolean("pictureOnly185") ? "" : frame.optString("text"));
            text.setContentDescription(frame.optString("text"));
            text.setTag("sl-text:" + frameIndex);
            Drawable art = new CardArtDrawable(frame);
            // Cards with scene or event art get the art above the text, which is the drawable the
            // layout listener later resizes. Other cards get smaller art at the start side.
            boolean eventArt = SceneDrawer.hasScene(frame) || StoryEventArt.getEventIndex(frame) >= 0;
            int artSize = dimenPx(eventArt ? R.dimen.zz_v12_story_card_art : R.dimen.zz_sl_art);
            art.setBounds(0, 0, artSize, artSize);
            if (eventArt) {
                text.setCompoundDrawables(null, art, null, null);
            } else {
                text.setCompoundDrawablesRelative(art, null, null, null);
            }
            text.setCompoundDrawablePadding(cardGap);
            text.setGravity(Gravity.CENTER_VERTICAL);
            card.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1));
            text.setFocusable(true);
            text.setOnClickListener(view -> placeCard(frameNumber, selectedSlot));
            // The drag payload carries the round in slot and the frame index in data;
            // onStoryFrameDropped reads those back.
            DragController.enableDragGesture(
                    text,
                    () -> new DragController.DragPayload(this, roundState.optInt("round"), frameNumber, "story-frame"),
                    this::canEditRound,
                    true);
            LinearLayout cardActions = newRow(card);
            addActionButton(
                    getLocalized(R.string.zz_sl_listen_card),
                    "sl-hear:" + frameIndex,
                    cardActions,
                    () -> startSpeech(frame.optString("text"), frameNumber, false),
                    true,
                    ForestActionIcon.ForestAction.HEAR);
            addActionButton(
                    getLocalized(R.string.zz_sl_choose_card),
                    "sl-pick:" + frameIndex,
                    cardActions,
                    () -> placeCard(frameNumber, selectedSlot),
                    true,
                    ForestActionIcon.ForestAction.PLACE);
            // Independent mode turns both card actions into fixed-size lettered icons centered in
            // the row. Picture-only cards drop the pick icon, so they are placed by drag or by
            // tapping the card.
            if (isIndependentMode()) {
                TextView hear = card.findViewWithTag("sl-hear:" + frameIndex);
                ActionButtonStyler.applyLettered(hear, ForestActionIcon.ForestAction.HEAR, getLocalized(R.string.zz_sl_listen_card));
                hear.setLayoutParams(new LinearLayout.LayoutParams(
                        dimenPx(R.dimen.zz_refined_icon_size),
                        dimenPx(R.dimen.zz_refined_icon_size)));
                TextView pick = card.findViewWithTag("sl-pick:" + frameIndex);
                ActionButtonStyler.applyLettered(pick, ForestActionIcon.ForestAction.PLACE, getLocalized(R.string.zz_sl_choose_card));
                pick.setLayoutParams(new LinearLayout.LayoutParams(
                        dimenPx(R.dimen.zz_refined_icon_size),
                        dimenPx(R.dimen.zz_refined_icon_size)));
                cardActions.setGravity(Gravity.CENTER);
                if (frame.optBoolean("pictureOnly185")) {
                    pick.setVisibility(GONE);
                }
            }
        }
        TextView replay = newTextLabel(getLocalized(R.string.zz_sl_told_hint));
        replay.setTag("sl-told-hint");
        stage.addView(replay);
        // The told button and its hint are created here, but refreshViewsNow sets both to GONE on
        // every refresh.
        TextView told = addActionButton(getLocalized(R.string.zz_sl_told), "sl-told", stage, () -> markTold(), false, ForestActionIcon.ForestAction.WORDS);
        // Moves the remove button into the controls row and leaves only the editing label in
        // tools; this needs wrapPlayControls to have run first.
        styleControls(controls, tools);
        cardTray = new ScrollNavBar(cardScroll, trayRow);
        // Views were appended in build order. Clearing and re-adding puts them in display order:
        // editing label, controls, tray nav, tray, preview toggle, board, caption, told hint, told
        // button.
        stage.removeAllViews();
        View[] ordered = {tools, controls, cardTray, cardScroll, preview, stageBoard, caption, replay, told};
        for (View view : ordered) {
            stage.addView(view);
        }
        // Resizes cards only when the tray width actually changes. For a 1000 px tray with max
        // 600, min 300 and peek 120: max(300, 880) = 880, capped to 600, so each card is 600 px
        // and the side padding is (1000 - 600) / 2 = 200.
        cardScroll.addOnLayoutChangeListener((changed, left, top, right, bottom,
                                               oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            if (width == oldRight - oldLeft) {
                return;
            }
            int cardWidth = Math.max(1, Math.min(width, Math.min(
                    dimenPx(R.dimen.zz_swb_card_max),
                    Math.max(
                            dimenPx(R.dimen.zz_v14_story_card_min),
                            width - dimenPx(R.dimen.zz_v14_story_card_peek)))));
            for (int index = 0; index < trayRow.getChildCount(); index++) {
                View child = trayRow.getChildAt(index);
                if (child.getLayoutParams().width != cardWidth) {
                    child.getLayoutParams().width = cardWidth;
                    child.requestLayout();
                }
                TextView text = child.findViewWithTag("sl-text:" + index);
                // Index 1 is the top compound drawable, which is set only for event-art cards.
                // Start-side art keeps its original size.
                Drawable graphic = text.getCompoundDrawables()[1];
                if (graphic != null) {
                    int available = cardWidth - child.getPaddingLeft() - child.getPaddingRight()
                            - text.getPaddingLeft() - text.getPaddingRight();
                    // Top art is capped at 125 dp in independent mode, otherwise at the picture
                    // maximum. It never exceeds the width left after card and text padding.
                    int imageSize = Math.min(isIndependentMode()
                            ? Math.round(125f * getResources().getDisplayMetrics().density)
                            : dimenPx(R.dimen.zz_swb_picture_max), available);
                    if (graphic.getBounds().width() != imageSize) {
                        graphic.setBounds(0, 0, imageSize, imageSize);
                        text.setCompoundDrawables(null, graphic, null, null);
                    }
                }
            }
            // Equal side padding with clipToPadding off lets the first and last cards scroll to
            // the center while neighbours stay visible.
            int horizontalPadding = Math.max(0, (width - cardWidth) / 2);
            if (cardScroll.getPaddingLeft() != horizontalPadding) {
                cardScroll.setPadding(horizontalPadding, 0, horizontalPadding, 0);
                cardScroll.setClipToPadding(false);
            }
            // Posted, so the nav bar state is set after this layout pass has finished.
            cardScroll.post(() -> cardTray.setNavEnabled(canEditRound()));
        });
        startRendering();
        refreshViewsNow();
    }

    /**
     * Builds the layout for visualStory235 rounds: one StoryBoardView that reads and edits this
     * view's state through a StoryController.
     */
    private void buildVisualLayout() {
        TextView rule = findViewById(R.id.workshop_rule);
        // Prompt priority is displayPrompt302, then displayPrompt266, then displayPrompt; the
        // plain prompt becomes the spoken description.
        rule.setText(getCurrentRoundData().optString(
                "displayPrompt302",
                getCurrentRoundData().optString(
                        "displayPrompt266",
                        getCurrentRoundData().optString("displayPrompt"))));
        rule.setContentDescription(getCurrentRoundData().optString("prompt"));
        rule.setBackground(null);
        if (getCurrentRoundData().optBoolean("visualSequence266")
                || getCurrentRoundData().optBoolean("visualStory302")) {
            rule.setTextSize(18f);
        }
        TextView feedback = findViewById(R.id.workshop_feedback);
        feedback.setBackground(new ButtonBackground(feedback, false));
        feedback.setTextColor(colorOfResource(R.color.zz_reading_ink));
        // These two variants route feedback to stageView.showFeedback (see setFeedback), so the
        // shared feedback view is hidden for them.
        feedback.setVisibility(
                getCurrentRoundData().optBoolean("visualSequence266")
                        || getCurrentRoundData().optBoolean("visualStory302")
                        ? GONE
                        : VISIBLE);
        // Same round already built: only the board state and shared buttons are refreshed.
        if (stageView != null && lastRound == roundState.optInt("round")) {
            refreshControls();
            return;
        }
        if (stageView != null) {
            // The old board may still hold a press; it is cancelled before the view is discarded.
            stageView.cancelPressedTouch();
        }
        // The dock belongs to the classic layout, so it is hidden when switching to the visual
        // one.
        if (dockScroll != null) {
            dockScroll.setVisibility(GONE);
        }
        lastRound = roundState.optInt("round");
        LinearLayout stage = findViewById(R.id.workshop_stage);
        stage.removeAllViews();
        // Captured for the controller, so callbacks from a board built for an earlier round stop
        // acting once the round changes.
        int round = roundState.optInt("round");
        // These variants start on the first empty slot, or slot 0 when all are filled.
        if (getCurrentRoundData().optBoolean("visualStory244")
                || getCurrentRoundData().optBoolean("visualSequence266")
                || getCurrentRoundData().optBoolean("visualStory302")) {
            int firstEmpty = findEmptySlot();
            selectedSlot = firstEmpty >= 0 ? firstEmpty : 0;
        }
        // Every mutating callback checks isInteractive, which requires this board's round to be
        // current, the view attached and not suspended, and canEditRound.
        stageView = new StoryBoardView(getContext(), getCurrentRoundData(),
                new StoryBoardView.StoryController() {
                    private boolean current() {
                        return round == roundState.optInt("round")
                                && !detached && !suspended;
                    }
                    @Override public boolean isInteractive() {
                        return current() && canEditRound();
                    }
                    @Override public JSONArray values() {
                        return getValuesArray();
                    }
                    @Override public int getActiveSlot() {
                        return selectedSlot;
                    }
                    @Override public int getSelectedCard() {
                        // With no card playing, this reports card 0 rather than -1.
                        return pendingFrame >= 0 ? pendingFrame : 0;
                    }
                    @Override public boolean isPlaying() {
                        return current() && awaitingPlayback;
                    }
                    @Override public boolean moveCard(int card, int slot) {
                        return isInteractive() && placeCard(card, slot);
                    }
                    @Override public void selectSlot(int slot) {
                        if (isInteractive() && slot >= 0 && slot < values().length()) {
                            selectedSlot = slot;
                            refreshViewsNow();
                        }
                    }
                    // Wraps the slot pair in a story-slot payload tagged with this round so
                    // StoryWorkshopView.swapSlots passes its own payload checks.
                    @Override public boolean swapSlots(int sourceSlot, int targetSlot) {
                        return isInteractive() && StoryWorkshopView.this.swapSlots(
                                new DragController.DragPayload(StoryWorkshopView.this,
                                        round, sourceSlot, "story-slot"), targetSlot);
                    }
                    @Override public void previewCard(int frame) {
                        if (isInteractive()) {
                            startSpeech(getCurrentRoundData().optJSONArray("frames")
                                    .optJSONObject(frame).optString("text"), frame, false);
                        }
                    }
                    @Override public void source() {
                        if (isInteractive()) {
                            startSpeech(getCurrentRoundData().optString("speech"), -1, true);
                        }
                    }
                    @Override public void stop() {
                        if (current()) { stopPlaybackNow(); refreshViewsNow(); }
                    }
                    // Picks the ui390 string for the current step: done, playing, hear the source,
                    // choose (plus the selected slot's visual label), then confirm when the
                    // sequence matches or review when it does not. Without ui390 it returns an
                    // empty string.
                    @Override public String getStateKey() {
                        JSONObject strings = getCurrentRoundData().optJSONObject("ui390");
                        if (strings == null) {
                            return "";
                        }
                        if (roundState.optBoolean("roundPassed") || roundState.optBoolean("completed")) {
                            return strings.optString("done");
                        }
                        if (awaitingPlayback) {
                            return strings.optString("moving");
                        }
                        if (needsSource() && !roundState.optBoolean("heard")) {
                            return strings.optString("hear");
                        }
                        if (findEmptySlot() >= 0) {
                            return strings.optString("choose") + getCurrentRoundData()
                                    .optJSONArray("visualLabels235").optString(selectedSlot);
                        }
                        return strings.optString(isPerformedMatch() ? "confirm" : "review");
                    }
                });
        stage.addView(stageView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        refreshControls();
    }

    /**
     * Refresh path for the visual layout: redraw board state, update the drag helper's round info,
     * and enable the shared buttons.
     */
    private void refreshControls() {
        if (stageView == null) {
            return;
        }
        stageView.refreshState();
        boolean editable = canEditRound();
        dragHelper.updateRound(roundState.optInt("round"), storyData.optJSONArray("rounds").length(),
                roundState.optBoolean("roundPassed"), roundState.optBoolean("completed"), !editable);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
                R.id.workshop_reset}) {
            findViewById(id).setEnabled(editable);
        }
        // Undo needs an editable round and at least one history entry.
        findViewById(R.id.workshop_undo).setEnabled(editable
                && roundState.optJSONArray("history").length() > 0);
        updateGuideText();
    }

    /**
     * Only used by the classic layout; when the visual board exists there is nothing to scroll.
     */
    private void scrollStageIntoView() {
        if (stageView != null) {
            return;
        }
        int token = playToken;
        int currentRound = roundState.optInt("round");
        // Runs after layout. It scrolls only if the same playback and round are still current, the
        // preview is still showing, and the board is attached.
        stageBoard.post(() -> {
            if (!detached && !suspended && token == playToken
                    && currentRound == roundState.optInt("round") && (showingPreview || previewFrame >= 0)
                    && stageBoard.isAttachedToWindow()) {
                stageBoard.requestRectangleOnScreen(new Rect(0, 0,
                        stageBoard.getWidth(), stageBoard.getHeight()), true);
            }
        });
    }

    /**
     * Plays the current arrangement frame by frame; every slot must be filled first.
     */
    private void playMovie() {
        if (!canEditRound()) {
            return;
        }
        for (int slot = 0; slot < getValuesArray().length(); slot++) {
            if (getValuesArray().optInt(slot) < 0) {
                showMessage(R.string.zz_sl_need_cards);
                return;
            }
        }
        awaitingPlayback = true;
        int token = ++playToken;
        // The snapshot string becomes the performed key on completion. For values [2,0,1] the key
        // is "[2,0,1]", and isPerformedMatch holds until any edit changes values.
        JSONArray order = PlayLabWorkshopView.copyArray(getValuesArray());
        playPreviewFrame(order, 0, token, order.toString(), false);
    }

    /**
     * Plays the round's sourceFrames in order; on completion it marks the source heard instead of
     * recording a performed key.
     */
    private void playSourceClip() {
        if (!canEditRound()) {
            return;
        }
        awaitingPlayback = true;
        int token = ++playToken;
        playPreviewFrame(getCurrentRoundData().optJSONArray("sourceFrames"), 0, token, "", true);
    }

    /**
     * Speaks one frame, then its callback calls this method for the next index until the order
     * runs out. Each step checks the captured token, so a stop or a new playback ends the chain.
     */
    private void playPreviewFrame(JSONArray order, int index, int token, String expectedKey, boolean reference) {
        if (token != playToken || detached || suspended || !playGate.isActive()) {
            return;
        }
        String label = getLocalized(R.string.zz_sl_preview, index + 1, order.length());
        // End of the order. The token is bumped first so no late callback continues the chain;
        // then the result is recorded and saved, and the success message appears only if the save
        // succeeded.
        if (index >= order.length()) {
            playToken++;
            awaitingPlayback = false;
            pendingFrame = -1;
            previewFrame = -1;
            JSONObject before = copyRoundState();
            if (reference) {
                putField("heard", true);
            } else {
                putField("performed", expectedKey);
            }
            boolean saved = saveRound(before, false);
            refreshViewsNow();
            if (saved) {
                showMessage(reference ? R.string.zz_sl_reference_done
                        : (isIndependentMode()
                        ? R.string.zz_sl_independent_movie_done
                        : R.string.zz_sl_movie_done));
            }
            return;
        }
        // order holds frame numbers by position, so this shows that frame on the board while
        // previewFrame marks the position.
        pendingFrame = order.optInt(index);
        previewFrame = index;
        refreshViewsNow();
        if (index == 0) {
            scrollStageIntoView();
        }
        setFeedback(label);
        // Guards against the speech callback arriving more than once.
        boolean[] finished = {false};
        speechPlayer.speak(getCurrentRoundData().optJSONArray("frames").optJSONObject(pendingFrame).optString("text"), heard -> {
            if (!finished[0] && token == playToken) {
                finished[0] = true;
                // The view was detached, suspended or deactivated during speech: playback resets
                // without saving anything.
                if (detached || suspended || !playGate.isActive()) {
                    playToken++;
                    awaitingPlayback = false;
                    pendingFrame = -1;
                    previewFrame = -1;
                    refreshViewsNow();
                    return;
                }
                // Speech failed: playback resets, nothing is recorded, and the voice failure
                // message is shown.
                if (!heard) {
                    playToken++;
                    awaitingPlayback = false;
                    pendingFrame = -1;
                    previewFrame = -1;
                    refreshViewsNow();
                    showMessage(R.string.zz_sc_voice_fail);
                    return;
                }
                playPreviewFrame(order, index + 1, token, expectedKey, reference);
            }
        });
    }

    /**
     * Cancels any earlier prefetch and loads event art for this round's frames. On completion it
     * refreshes and invalidates each card text view so their drawables redraw with the loaded art.
     */
    private void startRendering() {
        if (renderJob != null) {
            renderJob.cancel();
        }
        int round = roundState.optInt("round");
        renderJob = StoryEventArt.prefetchEvents(
                getContext(),
                getCurrentRoundData().optJSONArray("frames"),
                () -> {
                    // Ignores completion if the view left, was suspended, or moved to another
                    // round since the load started.
                    if (detached || suspended || round != roundState.optInt("round")) {
                        return;
                    }
                    refreshViewsNow();
                    JSONArray frames = getCurrentRoundData().optJSONArray("frames");
                    for (int frame = 0; frame < frames.length(); frame++) {
                        View text = findViewWithTag("sl-text:" + frame);
                        if (text != null) {
                            text.invalidate();
                        }
                    }
                });
    }

    /**
     * Returns the content object for the saved round number. normalizeRound resets out-of-range
     * rounds so this lookup has a round to find.
     */
    private JSONObject getCurrentRoundData() {
        return storyData.optJSONArray("rounds").optJSONObject(roundState.optInt("round"));
    }

    /**
     * First call creates the dock scroll and inserts it at xp_scroll's index, placing it above the
     * scrolling content. Later calls clear the old slots, scroll to the start and show it again.
     */
    private void ensureDock() {
        if (dockScroll != null) {
            dockRow.removeAllViews();
            dockScroll.scrollTo(0, 0);
            dockScroll.setVisibility(VISIBLE);
            return;
        }
        // Same acceptance rule as the slot drag listeners: editable, from this view, current
        // round, and a story-frame or story-slot payload.
        dockScroll = new DragScrollView(getContext(), payload -> canEditRound()
                && payload.view == this
                && payload.slot == roundState.optInt("round")
                && (payload.mode.equals("story-frame") || payload.mode.equals("story-slot")));
        dockScroll.setTag("sl-dock");
        dockScroll.setHorizontalScrollBarEnabled(false);
        dockScroll.setFillViewport(false);
        dockRow = new LinearLayout(getContext());
        dockRow.setBaselineAligned(false);
        dockScroll.addView(dockRow, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        LinearLayout panel = findViewById(R.id.xp_panel);
        panel.addView(
                dockScroll,
                panel.indexOfChild(findViewById(R.id.xp_scroll)),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Appends a full-width row to the parent and returns it, so callers add children in order.
     */
    private LinearLayout newRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    /**
     * Same as addActionView, plus the icon style for the given action.
     */
    private TextView addActionButton(String label, String tag, LinearLayout row, Runnable action,
                                      boolean expand, ForestActionIcon.ForestAction kind) {
        TextView button = addActionView(label, tag, row, action, expand);
        ForestActionIcon.applyStyle(button, kind);
        return button;
    }

    /**
     * Builds a tagged, clickable caption-sized text button. With expand, width 0 and weight 1 make
     * buttons share the row equally; otherwise the button spans the row.
     */
    private TextView addActionView(String label, String tag, LinearLayout row, Runnable action, boolean expand) {
        TextView button = newTextLabel(label);
        dragHelper.styleButtonView(button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption));
        button.setTag(tag);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(expand ? 0 : MATCH_PARENT,
                WRAP_CONTENT, expand ? 1 : 0);
        int margin = dimenPx(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        row.addView(button, params);
        return button;
    }

    /**
     * Base label used by every text view here: game ink color, caption size, centered, with the
     * game gap as padding.
     */
    private TextView newTextLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(colorOfResource(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption));
        label.setGravity(Gravity.CENTER);
        int padding = dimenPx(R.dimen.zz_game_gap);
        label.setPadding(padding, padding, padding, padding);
        return label;
    }

    /**
     * The main button walks the round in steps: advance once passed, otherwise play the source if
     * unheard, point at the first empty slot, play the sequence if it has not been played for this
     * arrangement, and only then check. updateGuideText labels the button in the same order.
     */
    private void onCheckClicked() {
        if (!canEditRound()) {
            return;
        }
        if (roundState.optBoolean("roundPassed")) {
            checkAnswer();
            return;
        }
        if (needsSource() && !roundState.optBoolean("heard")) {
            startSpeech(getCurrentRoundData().optString("speech"), -1, true);
            return;
        }
        int empty = findEmptySlot();
        if (empty >= 0) {
            selectedSlot = empty;
            refreshViewsNow();
            showMessage(R.string.zz_sl_need_cards);
            // Scrolls the dock slot into view and then the tray, so the user sees both where a
            // card is needed and where to take it from.
            dragHelper.scrollIntoView(findViewWithTag("sl-slot:" + selectedSlot));
            dragHelper.scrollIntoView(cardTray);
            return;
        }
        if (!isPerformedMatch()) {
            playMovie();
            return;
        }
        checkAnswer();
    }

    /**
     * Sets the check button's label for the next step, mirroring onCheckClicked. Once the round is
     * passed or completed, the label is left unchanged.
     */
    private void updateGuideText() {
        if (roundState.optBoolean("roundPassed") || roundState.optBoolean("completed")) {
            return;
        }
        int guide = needsSource() && !roundState.optBoolean("heard")
                ? R.string.zz_story_guide_source
                : findEmptySlot() >= 0
                ? R.string.zz_story_guide_place
                : !isPerformedMatch()
                ? R.string.zz_story_guide_movie
                : getKind().equals("invent")
                ? R.string.zz_story_guide_finish
                : R.string.zz_story_guide_check;
        ((TextView) findViewById(R.id.workshop_check)).setText(guide);
    }

    /**
     * Snapshot taken before each edit; saveRound restores it when persisting fails.
     */
    private JSONObject copyRoundState() {
        return PlayLabWorkshopView.copyObject(roundState);
    }

    private void putField(String key, Object value) {
        PlayLabWorkshopView.putJson(roundState, key, value);
    }

    /**
     * Editing requires an attached, unsuspended view with no playback, an incomplete round and an
     * active host. Window focus matters only for visualStory302 and visualStory348 rounds, because
     * && binds tighter than ||.
     */
    boolean canEditRound() {
        return !detached && !suspended && !awaitingPlayback
                && (!getCurrentRoundData().optBoolean("visualStory302")
                && !getCurrentRoundData().optBoolean("visualStory348")
                || windowFocused)
                && !roundState.optBoolean("completed") && playGate.isActive();
    }

    /**
     * Re-renders every classic-layout view from roundState and the playback fields; visual rounds
     * delegate to refreshControls.
     */
    private void refreshViewsNow() {
        if (getCurrentRoundData().optBoolean("visualStory235")) {
            refreshControls();
            return;
        }
        boolean editable = canEditRound();
        boolean shown = showingPreview || previewFrame >= 0;
        // In independent mode the tray and toggle disappear while a sequence plays, leaving the
        // board and caption.
        if (isIndependentMode()) {
            boolean hidden = previewFrame >= 0;
            findViewWithTag("sl-tray").setVisibility(hidden ? GONE : VISIBLE);
            cardTray.setVisibility(hidden ? GONE : VISIBLE);
            findViewWithTag("sl-stage-toggle").setVisibility(
                    hidden ? GONE : VISIBLE);
        }
        stageBoard.setVisibility(shown ? VISIBLE : GONE);
        findViewWithTag("sl-caption").setVisibility(
                shown ? VISIBLE : GONE);
        TextView previewToggle = (TextView) findViewWithTag("sl-stage-toggle");
        previewToggle.setText(
                showingPreview
                        ? R.string.zz_v14_story_hide : R.string.zz_v14_story_preview);
        previewToggle.setEnabled(!awaitingPlayback);
        JSONArray frames = getCurrentRoundData().optJSONArray("frames");
        // Filled slots become drag sources except in invent rounds, where each frame is tied to
        // its own slot. Empty slots lose any earlier touch listener.
        for (int slot = 0; slot < getValuesArray().length(); slot++) {
            TextView slotView = (TextView) findViewWithTag("sl-slot:" + slot);
            slotView.setEnabled(editable);
            if (getValuesArray().optInt(slot) >= 0 && !getKind().equals("invent")) {
                final int dragSlot = slot;
                DragController.enableDrag(
                        slotView,
                        () -> new DragController.DragPayload(this, roundState.optInt("round"),
                                dragSlot, "story-slot"),
                        this::canEditRound);
            } else {
                slotView.setOnTouchListener(null);
            }
            // A slot is highlighted when it is being edited or when the sequence is currently at
            // that position.
            slotView.setSelected(selectedSlot == slot || previewFrame == slot);
            slotView.setText(getCurrentRoundData().optJSONArray("slotNames").optString(slot));
            slotView.setContentDescription(getValuesArray().optInt(slot) < 0
                    ? getLocalized(R.string.zz_story_slot_empty, slotView.getText())
                    : getLocalized(R.string.zz_story_slot_filled, slotView.getText(),
                    frames.optJSONObject(getValuesArray().optInt(slot)).optString("text")));
            // Empty slots show a plain outline; filled slots show the placed card's art at
            // timeline size.
            Drawable art = new FrameBorderDrawable();
            art.setBounds(0, 0, dimenPx(R.dimen.zz_story_timeline_art), dimenPx(R.dimen.zz_story_timeline_art));
            if (getValuesArray().optInt(slot) >= 0) {
                art = new CardArtDrawable(frames.optJSONObject(getValuesArray().optInt(slot)));
                int artSize = dimenPx(R.dimen.zz_story_timeline_art);
                art.setBounds(0, 0, artSize, artSize);
            }
            // On compact screens (under 600 dp tall or font scale 1.5 or more) the width is text
            // plus padding, art, gap and 2 px. For an 80 px label, 16 px padding on each side, 40
            // px art and an 8 px gap that is 162 px.
            if (isCompactScreen()) {
                // Compact screens put the art beside the slot name and size the slot to fit it.
                int compactArtSize = dimenPx(R.dimen.zz_story_timeline_compact_art);
                art.setBounds(0, 0, compactArtSize, compactArtSize);
                slotView.setCompoundDrawablePadding(dimenPx(R.dimen.zz_play_gap));
                slotView.setCompoundDrawablesRelative(art, null, null, null);
                slotView.setMinHeight(dimenPx(R.dimen.zz_play_action));
                int labelWidth = (int) Math.ceil(slotView.getPaint().measureText(
                        slotView.getText().toString()));
                int slotWidth = labelWidth + slotView.getPaddingLeft()
                        + slotView.getPaddingRight() + compactArtSize
                        + dimenPx(R.dimen.zz_play_gap) + 2;
                if (slotView.getLayoutParams().width != slotWidth) {
                    slotView.getLayoutParams().width = slotWidth;
                    slotView.requestLayout();
                }
            } else {
                slotView.setCompoundDrawables(null, art, null, null);
            }
        }
        // In invent rounds only the cards belonging to the selected slot are shown; other kinds
        // show every card.
        for (int frame = 0; frame < frames.length(); frame++) {
            boolean visible = !getKind().equals("invent") || frames.optJSONObject(frame).optInt("slot") == selectedSlot;
            View card = findViewWithTag("sl-card:" + frame);
            card.setVisibility(visible ? VISIBLE : GONE);
            // Finds the slot holding this frame. isValidValues forbids duplicates, so at most one
            // slot can match.
            int usedSlot = -1;
            for (int slot = 0; slot < getValuesArray().length(); slot++) {
                if (getValuesArray().optInt(slot) == frame) {
                    usedSlot = slot;
                    break;
                }
            }
            card.setSelected(getValuesArray().optInt(selectedSlot) == frame);
            card.setActivated(usedSlot >= 0);
            TextView used = (TextView) findViewWithTag("sl-used:" + frame);
            used.setVisibility(usedSlot < 0 ? GONE : VISIBLE);
            used.setText(usedSlot < 0
                    ? getLocalized(R.string.zz_v14_story_unused)
                    : getLocalized(R.string.zz_v14_story_used,
                    getCurrentRoundData().optJSONArray("slotNames").optString(usedSlot)));
            findViewWithTag("sl-hear:" + frame).setEnabled(editable);
            TextView choose = (TextView) findViewWithTag("sl-pick:" + frame);
            // Pick is disabled when the card already sits in the selected slot; otherwise its text
            // says whether it will move the card or place it.
            choose.setEnabled(editable && usedSlot != selectedSlot);
            // Independent mode shows icon-only picks, so the same wording goes into the content
            // description instead of the text.
            if (isIndependentMode()) {
                choose.setText("");
                choose.setContentDescription(getLocalized(
                        usedSlot == selectedSlot
                                ? R.string.zz_v14_story_current
                                : usedSlot >= 0
                                ? R.string.zz_v14_story_relocate
                                : R.string.zz_sl_choose_slot,
                        getCurrentRoundData().optJSONArray("slotNames")
                                .optString(selectedSlot)));
            } else {
                choose.setText(getLocalized(
                        usedSlot == selectedSlot
                                ? R.string.zz_v14_story_current
                                : usedSlot >= 0
                                ? R.string.zz_v14_story_relocate
                                : R.string.zz_sl_choose_slot,
                        getCurrentRoundData().optJSONArray("slotNames")
                                .optString(selectedSlot)));
            }
        }
        cardTray.setNavEnabled(editable);
        // Despite its name, getActiveSlotIndex returns a frame index. The caption shows that
        // frame's text, or the reference title when no slot is filled up to the selected one.
        int shownSlot = getActiveSlotIndex();
        ((TextView) findViewWithTag("sl-caption")).setText(shownSlot >= 0
                ? frames.optJSONObject(shownSlot).optString("text")
                : getLocalized(R.string.zz_sl_reference, getCurrentRoundData().optString("title")));
        ((TextView) findViewWithTag("sl-editing")).setText(getLocalized(R.string.zz_v14_story_editing,
                getCurrentRoundData().optJSONArray("slotNames").optString(selectedSlot)));
        for (String tag : new String[]{"sl-source", "sl-movie"}) {
            findViewWithTag(tag).setEnabled(editable);
        }
        findViewWithTag("sl-remove").setEnabled(editable && getValuesArray().optInt(selectedSlot) >= 0);
        // Stop and play share one FrameLayout; INVISIBLE keeps the space, so exactly one of them
        // shows there.
        findViewWithTag("sl-stop").setEnabled(awaitingPlayback);
        findViewWithTag("sl-stop").setVisibility(
                awaitingPlayback ? VISIBLE : INVISIBLE);
        findViewWithTag("sl-movie").setVisibility(
                awaitingPlayback ? INVISIBLE : VISIBLE);
        findViewWithTag("sl-remove").setVisibility(
                getValuesArray().optInt(selectedSlot) >= 0 ? VISIBLE : INVISIBLE);
        // The told button and its hint stay hidden; their enabled and selected states are still
        // kept current.
        View toldButton = findViewWithTag("sl-told");
        toldButton.setVisibility(GONE);
        findViewWithTag("sl-told-hint").setVisibility(GONE);
        toldButton.setEnabled(editable && isPerformedMatch());
        toldButton.setSelected(roundState.optBoolean("told"));
        dragHelper.updateRound(roundState.optInt("round"), storyData.optJSONArray("rounds").length(),
                roundState.optBoolean("roundPassed"), roundState.optBoolean("completed"), !editable);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_reset}) {
            findViewById(id).setEnabled(editable);
        }
        findViewById(R.id.workshop_undo).setEnabled(editable && roundState.optJSONArray("history").length() > 0);
        updateGuideText();
        if (stageBoard != null) { stageBoard.invalidate(); }
    }

    /**
     * Turns source, play, stop and remove into square lettered icons. play's parent is the
     * FrameLayout from wrapPlayControls, so the square size goes on that frame and both children
     * fill it.
     */
    private void styleControls(LinearLayout top, LinearLayout bottom) {
        int compact = dimenPx(R.dimen.zz_refined_icon_size);
        TextView source = findViewWithTag("sl-source");
        TextView movie = findViewWithTag("sl-movie");
        TextView stop = findViewWithTag("sl-stop");
        TextView remove = findViewWithTag("sl-remove");
        TextView current = findViewWithTag("sl-editing");
        ActionButtonStyler.applyLettered(source, ForestActionIcon.ForestAction.HEAR, source.getText());
        ActionButtonStyler.applyLettered(movie, ForestActionIcon.ForestAction.REVIEW, movie.getText());
        ActionButtonStyler.applyLettered(stop, ForestActionIcon.ForestAction.STOP, stop.getText());
        ActionButtonStyler.applyLettered(remove, ForestActionIcon.ForestAction.REMOVE, remove.getText());
        source.setLayoutParams(new LinearLayout.LayoutParams(compact, compact));
        View host = (View) movie.getParent();
        host.setLayoutParams(new LinearLayout.LayoutParams(compact, compact));
        movie.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        stop.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The bottom row is emptied so it holds only the editing label; remove moves to the end of
        // the top row.
        bottom.removeAllViews();
        bottom.addView(current, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        top.addView(remove, new LinearLayout.LayoutParams(compact, compact));
        top.setGravity(Gravity.CENTER);
    }

    /**
     * Replaces play and stop in the row with one FrameLayout that reuses play's layout params, so
     * stop is stacked over play in a single spot.
     */
    private void wrapPlayControls(LinearLayout parent) {
        View play = findViewWithTag("sl-movie");
        View stop = findViewWithTag("sl-stop");
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) play.getLayoutParams();
        parent.removeView(play);
        parent.removeView(stop);
        FrameLayout slot = new FrameLayout(getContext());
        parent.addView(slot, params);
        slot.addView(play, new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT));
        slot.addView(stop, new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Returns the first slot holding -1, or -1 when every slot is filled.
     */
    private int findEmptySlot() {
        for (int slot = 0; slot < getValuesArray().length(); slot++) {
            if (getValuesArray().optInt(slot) < 0) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Returns a frame index: the frame playing, else the frame in the selected slot, else the
     * nearest filled slot to its left. For values [3,-1,-1] and selected slot 2, slot 1 is empty
     * and slot 0 gives frame 3.
     */
    private int getActiveSlotIndex() {
        if (pendingFrame >= 0) {
            return pendingFrame;
        }
        int activeCard = getValuesArray().optInt(selectedSlot, -1);
        if (activeCard >= 0) {
            return activeCard;
        }
        for (int slot = selectedSlot - 1; slot >= 0; slot--) {
            if (getValuesArray().optInt(slot, -1) >= 0) {
                return getValuesArray().optInt(slot);
            }
        }
        return -1;
    }

    /**
     * Repairs saved state so the rest of the class can rely on it. An out-of-range round becomes a
     * fresh object, so optInt reads round 0.
     */
    private void normalizeRound() {
        if (roundState.optInt("round") < 0 || roundState.optInt("round") >= storyData.optJSONArray("rounds").length()) {
            roundState = new JSONObject();
        }
        StateMerger.upgradeTeaching(
                getCurrentRoundData(), roundState, "values", "heard", "performed",
                "told", "roundPassed", "completed", "history");
        // Values that fail validation are replaced with the initial arrangement, and heard,
        // performed and told are cleared with them.
        if (!isValidValues(getCurrentRoundData(), getValuesArray())) {
            putField("values", PlayLabWorkshopView.copyArray(getCurrentRoundData().optJSONArray("initial")));
            putField("heard", false);
            putField("performed", "");
            putField("told", false);
        }
        // Keeps at most the last 24 history entries and drops any invalid ones. With 30 saved
        // entries the loop starts at index 6.
        JSONArray previous = roundState.optJSONArray("history");
        JSONArray history = new JSONArray();
        for (int index = Math.max(0, previous == null ? 0 : previous.length() - 24);
             previous != null && index < previous.length(); index++) {
            if (isValidValues(getCurrentRoundData(), previous.optJSONArray(index))) {
                history.put(PlayLabWorkshopView.copyArray(previous.optJSONArray(index)));
            }
        }
        putField("history", history);
        // Progress flags are recomputed from the arrangement. told needs a matching performance,
        // and passed or completed need a solved round.
        if (!isPerformedMatch()) {
            putField("told", false);
        }
        if (!isRoundSolved()) {
            putField("roundPassed", false);
            putField("completed", false);
        }
        // completed is kept only on the last round.
        if (roundState.optInt("round") != storyData.optJSONArray("rounds").length() - 1) {
            putField("completed", false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A previous detach closed the owned engine, so a new one is created before any speech can
        // start.
        if (detached && ownsPlayer) {
            speechPlayer = new TranslatorSpeechEngine(getContext());
        }
        detached = false;
        suspended = false;
        // Rendering was cancelled by suspend on detach; it restarts here and the views refresh
        // with the now-enabled state.
        if (renderJob == null) {
            startRendering();
        }
        refreshViewsNow();
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        // Suspending first stops playback while the player is still open, and only then is an
        // owned player closed.
        suspend();
        if (ownsPlayer) {
            speechPlayer.close();
        }
        super.onDetachedFromWindow();
    }

    /**
     * The drag helper's sparkle is drawn after the children, so it appears on top of them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        dragHelper.drawSparkle(canvas, getWidth(), getHeight());
    }

    /**
     * Losing focus suspends without releasing the drag helper, which is only reset; regaining
     * focus resumes.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        if (hasWindowFocus) {
            resumeSession();
        } else {
            suspendSession(false);
        }
    }

    /**
     * Full suspension that also releases the drag helper; used on detach.
     */
    public void suspend() {
        suspendSession(true);
    }

    /**
     * Cancels presses and dock auto-scroll, marks the view suspended, and stops art loading and
     * playback. The flag is set before the stop, so callbacks already in flight see it.
     */
    public void suspendSession(boolean disablePlayback) {
        if (stageView != null) { stageView.cancelPressedTouch(); }
        if (dockScroll instanceof DragScrollView) {
            ((DragScrollView) dockScroll).stopAutoScroll();
        }
        suspended = true;
        cancelRender();
        stopPlaybackNow();
        if (disablePlayback) {
            dragHelper.release();
        } else {
            dragHelper.resetPanel();
        }
        // With suspended set, canEditRound is false, so this refresh disables all editing
        // controls.
        refreshViewsNow();
    }

    /**
     * Does nothing while detached or while the host is inactive. Otherwise it clears the
     * suspension and restarts art loading if it was cancelled.
     */
    public void resumeSession() {
        if (detached || !playGate.isActive()) {
            return;
        }
        suspended = false;
        if (renderJob == null) {
            startRendering();
        }
        refreshViewsNow();
    }

    /**
     * Nulls the job after cancelling so attach and resume know to start a new one.
     */
    private void cancelRender() {
        if (renderJob != null) {
            renderJob.cancel();
            renderJob = null;
        }
    }

    /**
     * The token is bumped before the engine is stopped, so any speech callback still pending is
     * ignored.
     */
    private void stopPlaybackNow() {
        playToken++;
        awaitingPlayback = false;
        pendingFrame = -1;
        previewFrame = -1;
        speechPlayer.stop();
    }

    /**
     * Valid, fully filled arrangements are solved when, for non-invent rounds, each slot matches
     * the solution. When acceptedStories is present, the values must also equal one of its arrays,
     * so for non-invent rounds both conditions must hold.
     */
    private static boolean isSolved(JSONObject plan, JSONArray values) {
        if (!isValidValues(plan, values)) {
            return false;
        }
        for (int slot = 0; slot < values.length(); slot++) {
            if (values.optInt(slot) < 0) {
                return false;
            }
            if (!plan.optString("kind").equals("invent") && values.optInt(slot) != plan.optJSONArray("solution").optInt(slot)) {
                return false;
            }
        }
        JSONArray acceptedStories = plan.optJSONArray("acceptedStories");
        if (acceptedStories == null) {
            return true;
        }
        for (int story = 0; story < acceptedStories.length(); story++) {
            JSONArray accepted = acceptedStories.optJSONArray(story);
            if (accepted != null && accepted.length() == values.length()) {
                boolean match = true;
                for (int slot = 0; slot < values.length(); slot++) {
                    // The -2 default can never equal a stored value, which is -1 or a frame index,
                    // so non-integer accepted entries fail the match.
                    match &= accepted.optInt(slot, -2) == values.optInt(slot);
                }
                if (match) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A round counts as solved only with a correct arrangement, a sequence played for exactly that
     * arrangement, and the source heard when it is required.
     */
    private boolean isRoundSolved() {
        return isSolved(getCurrentRoundData(), getValuesArray()) && isPerformedMatch()
                && (!needsSource() || roundState.optBoolean("heard"));
    }

    /**
     * Speaks one text and records the source as heard when sourceVoice is set. In independent
     * mode, source narration plays the sourceFrames clip instead, when the round has one.
     */
    private void startSpeech(String text, int frameIndex, boolean sourceVoice) {
        if (!canEditRound()) {
            return;
        }
        if (sourceVoice && isIndependentMode()
                && getCurrentRoundData().has("sourceFrames")) {
            playSourceClip();
            return;
        }
        int token = ++playToken;
        awaitingPlayback = true;
        // The frame being spoken is shown on the board and caption; -1 means the round's source.
        pendingFrame = frameIndex;
        previewFrame = -1;
        refreshViewsNow();
        speechPlayer.speak(text, heard -> {
            // A stale callback from an earlier playback is ignored; otherwise the token is bumped
            // so no second callback for this speech acts again.
            if (token != playToken) {
                return;
            }
            playToken++;
            awaitingPlayback = false;
            pendingFrame = -1;
            if (detached || suspended || !playGate.isActive()) {
                refreshViewsNow();
                return;
            }
            if (!heard) {
                refreshViewsNow();
                showMessage(R.string.zz_sc_voice_fail);
                return;
            }
            // Only source narration changes saved state. If that save fails, the success message
            // is skipped.
            if (sourceVoice) {
                JSONObject before = copyRoundState();
                putField("heard", true);
                if (!saveRound(before, false)) {
                    refreshViewsNow();
                    return;
                }
            }
            refreshViewsNow();
            showMessage(sourceVoice ? R.string.zz_sl_reference_done : R.string.zz_sl_card_done);
        });
    }

    /**
     * Checks that values has exactly the round's slots count, with each entry a whole-number frame
     * index or -1.
     */
    private static boolean isValidValues(JSONObject plan, JSONArray values) {
        if (values == null || values.length() != plan.optInt("slots")) {
            return false;
        }
        // Each slot holds a whole frame index or -1; no frame may appear twice, and invent frames stay in their own slot.
        Set<Integer> used = new HashSet<>();
        for (int slot = 0; slot < values.length(); slot++) {
            Object value = values.opt(slot);
            // Rejects non-numbers and fractions: a string "1" or 2.5 fails, while 2 passes.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) {
                return false;
            }
            int frame = values.optInt(slot);
            if (frame < -1 || frame >= plan.optJSONArray("frames").length()) {
                return false;
            }
            if (frame >= 0 && (!used.add(frame) || plan.optString("kind").equals("invent")
                    && plan.optJSONArray("frames").optJSONObject(frame).optInt("slot") != slot)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Restores the last history entry and removes it, so an undo is not itself recorded in
     * history. The performance is cleared, so the sequence must be played again.
     */
    private void undoLastChange() {
        if (!canEditRound() || roundState.optJSONArray("history").length() == 0) {
            return;
        }
        JSONObject before = copyRoundState();
        JSONArray history = roundState.optJSONArray("history");
        putField("values", PlayLabWorkshopView.copyArray(history.optJSONArray(history.length() - 1)));
        history.remove(history.length() - 1);
        clearPerformance();
        boolean saved = saveRound(before, false);
        refreshViewsNow();
        if (saved) {
            setFeedback("");
        }
    }

    /**
     * Puts a frame into a slot, or clears the slot with frame -1. Out-of-range slot or frame is
     * rejected before anything changes.
     */
    boolean placeCard(int frame, int slot) {
        if (slot < 0 || slot >= getValuesArray().length() || frame < -1 ||
                frame >= getCurrentRoundData().optJSONArray("frames").length()) {
            return false;
        }
        JSONArray next = PlayLabWorkshopView.copyArray(getValuesArray());
        try {
            // The frame is removed from any other slot first, so placing moves a card rather than
            // duplicating it. For [2,-1,0], placing frame 2 in slot 1 gives [-1,2,0].
            if (frame >= 0) {
                for (int index = 0; index < next.length(); index++) {
                    if (next.optInt(index) == frame) {
                        next.put(index, -1);
                    }
                }
            }
            next.put(slot, frame);
        } catch (JSONException error) {
            return false;
        }
        boolean saved = commitValues(next);
        if (saved && frame >= 0) {
            // Selection moves to the next empty slot, wrapping around. From slot 1 of 3 the
            // candidates are 2, 0, 1. If none is empty the selection stays.
            for (int offset = 1; offset <= next.length(); offset++) {
                int candidate = (slot + offset) % next.length();
                if (next.optInt(candidate) < 0) {
                    selectedSlot = candidate;
                    break;
                }
            }
            refreshViewsNow();
            View focus = findViewWithTag("sl-slot:" + selectedSlot);
            if (focus != null) {
                int token = roundState.optInt("round");
                int target = selectedSlot;
                // Posted so positions are measured after layout. It is skipped if the round, the
                // selection or the view changed in the meantime.
                focus.post(() -> {
                    if (detached || suspended || token != roundState.optInt("round") ||
                            selectedSlot != target || !focus.isAttachedToWindow() ||
                            dockScroll == null) {
                        return;
                    }
                    // Centers the slot in the dock: left 500, dock 400 and slot 100 give a scroll
                    // of 350, clamped at 0.
                    dockScroll.scrollTo(Math.max(0,
                            focus.getLeft() - (dockScroll.getWidth() - focus.getWidth()) / 2), 0);
                });
            }
        }
        if (saved) {
            // Also scrolls the tray to the placed card, then announces a placement or a removal.
            if (frame >= 0 && cardTray != null) {
                cardTray.scrollToView(findViewWithTag("sl-card:" + frame));
            }
            showMessage(frame >= 0 ? R.string.zz_story_placed : R.string.zz_story_removed);
        }
        return saved;
    }

    /**
     * payload.data carries the source slot for "story-slot" payloads. The source must be filled,
     * while the target may be empty, in which case the card moves and leaves -1 behind. The result
     * is re-validated because invent frames must stay in their own slot.
     */
    boolean swapSlots(DragController.DragPayload payload, int targetSlot) {
        if (payload == null || payload.view != this
                || payload.slot != roundState.optInt("round")
                || !"story-slot".equals(payload.mode) || !canEditRound()) {
            return false;
        }
        int sourceSlot = payload.data;
        // The source must be a filled slot different from the target; the target may be empty.
        if (sourceSlot < 0 || sourceSlot >= getValuesArray().length()
                || targetSlot < 0 || targetSlot >= getValuesArray().length()
                || sourceSlot == targetSlot || getValuesArray().optInt(sourceSlot) < 0) {
            return false;
        }
        JSONArray next = PlayLabWorkshopView.copyArray(getValuesArray());
        int card = next.optInt(sourceSlot);
        try {
            next.put(sourceSlot, next.optInt(targetSlot));
            next.put(targetSlot, card);
        } catch (JSONException error) {
            return false;
        }
        // Needed because in invent rounds moving a frame out of its own slot makes the arrangement
        // invalid.
        if (!isValidValues(getCurrentRoundData(), next)) {
            return false;
        }
        boolean saved = commitValues(next);
        if (saved) {
            // Selection follows the moved card, and the target slot bounces to confirm the drop.
            selectedSlot = targetSlot;
            refreshViewsNow();
            dragHelper.bounceView(findViewWithTag("sl-slot:" + targetSlot));
        }
        return saved;
    }

    /**
     * payload.data is the frame index set by the tray card's drag gesture.
     */
    boolean onStoryFrameDropped(DragController.DragPayload payload, int slot) {
        return payload != null && payload.view == this
                && payload.slot == roundState.optInt("round")
                && payload.mode.equals("story-frame") && canEditRound()
                && placeCard(payload.data, slot);
    }

    /**
     * Rejects edits while locked, invalid arrangements, and no-ops where the string form equals
     * the current values.
     */
    boolean commitValues(JSONArray values) {
        if (!canEditRound() || !isValidValues(getCurrentRoundData(), values) || values.toString().equals(getValuesArray().toString())) {
            return false;
        }
        JSONObject before = copyRoundState();
        JSONArray history = roundState.optJSONArray("history");
        // History is capped at 24: the oldest entry is dropped before the current values are
        // appended.
        if (history.length() >= 24) {
            history.remove(0);
        }
        history.put(PlayLabWorkshopView.copyArray(getValuesArray()));
        putField("values", values);
        // Any change to the arrangement invalidates the played sequence, the told mark and the
        // pass.
        clearPerformance();
        boolean saved = saveRound(before, false);
        // Refreshes even when the save failed, so the views show the restored state.
        refreshViewsNow();
        if (saved) {
            setFeedback("");
        }
        return saved;
    }

    /**
     * Toggles the told mark for a performed arrangement and clears the pass. Independent mode
     * ignores it.
     */
    private void markTold() {
        if (isIndependentMode()) {
            return;
        }
        if (!canEditRound() || !isPerformedMatch()) {
            return;
        }
        JSONObject before = copyRoundState();
        putField("told", !roundState.optBoolean("told"));
        putField("roundPassed", false);
        boolean saved = saveRound(before, false);
        refreshViewsNow();
        if (saved) {
            showMessage(R.string.zz_sl_told_hint);
        }
    }

    /**
     * If the round is passed, advances to the next round. Otherwise it requires the source and a
     * matching performance, then either records a pass or marks the first wrong slot. The last
     * round cannot advance, because passing it sets completed, which makes canEditRound false.
     */
    private void checkAnswer() {
        if (!canEditRound()) {
            return;
        }
        JSONObject before = copyRoundState();
        if (roundState.optBoolean("roundPassed")) {
            // The round is written first so getCurrentRoundData on the next line returns the new
            // round's initial values.
            putField("round", roundState.optInt("round") + 1);
            putField("values", PlayLabWorkshopView.copyArray(getCurrentRoundData().optJSONArray("initial")));
            putField("history", new JSONArray());
            putField("heard", false);
            clearPerformance();
            if (saveRound(before, false)) {
                selectedSlot = 0;
                pendingFrame = -1;
                setFeedback("");
            }
            // Rebuilds for the new round; if the save failed the round was restored, and
            // buildLayout only refreshes.
            buildLayout();
            return;
        }
        if (needsSource() && !roundState.optBoolean("heard")) {
            showMessage(R.string.zz_sl_need_source);
            return;
        }
        if (!isPerformedMatch()) {
            showMessage(R.string.zz_sl_need_movie);
            return;
        }
        if (!isSolved(getCurrentRoundData(), getValuesArray())) {
            putField("help", true);
            if (saveRound(before, false)) {
                if (hintRound != roundState.optInt("round")) {
                    hintRound = roundState.optInt("round");
                    hintCount = 0;
                }
                hintCount++;
                // Selects the first slot that differs from the solution, so the hint and the
                // scroll point at it.
                for (int slot = 0; slot < getValuesArray().length(); slot++) {
                    if (getValuesArray().optInt(slot) != getCurrentRoundData().optJSONArray("solution").optInt(slot)) {
                        selectedSlot = slot;
                        break;
                    }
                }
                refreshViewsNow();
                // Rounds with acceptedStories show their explanation. Otherwise the first failure
                // in this round gets the focus hint and later ones the reason hint, both with a
                // one-based slot number.
                setFeedback(getCurrentRoundData().has("acceptedStories")
                        ? getCurrentRoundData().optString("explanation")
                        : getLocalized(
                        hintCount == 1
                                ? R.string.zz_play_story_focus
                                : R.string.zz_play_story_reason,
                        selectedSlot + 1));
                ZzGameFeedback.applyState(this,
                        ZzGameFeedback.FeedbackState.RETRY);
                dragHelper.scrollIntoView(findViewWithTag("sl-slot:" + selectedSlot));
            }
            return;
        }
        // Passing the last round also completes the game; evidence is stored under the round
        // number as a string key.
        boolean complete = roundState.optInt("round") == storyData.optJSONArray("rounds").length() - 1;
        JSONObject evidenceMap = roundState.optJSONObject("roundEvidence");
        if (evidenceMap == null) {
            evidenceMap = new JSONObject();
        }
        JSONObject evidence = new JSONObject();
        PlayLabWorkshopView.putJson(evidence, "values", PlayLabWorkshopView.copyArray(getValuesArray()));
        PlayLabWorkshopView.putJson(evidence, "performed", roundState.optString("performed"));
        PlayLabWorkshopView.putJson(evidence, "sourceSeen", roundState.optBoolean("heard"));
        PlayLabWorkshopView.putJson(evidence, "evidenceType", "in_app_storyboard");
        PlayLabWorkshopView.putJson(evidenceMap, Integer.toString(roundState.optInt("round")),
                evidence);
        putField("roundEvidence", evidenceMap);
        putField("roundPassed", true);
        putField("completed", complete);
        // The complete flag is passed to the host, so the final save can mark the whole game done.
        boolean saved = saveRound(before, complete);
        refreshViewsNow();
        if (saved) {
            showMessage(complete ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok);
            ZzGameFeedback.applyState(this,
                    ZzGameFeedback.FeedbackState.SUCCESS);
            // Pulses the visual board when present, otherwise the classic stage board.
            if (isAttachedToWindow()) {
                dragHelper.startPulse(stageView != null ? stageView : stageBoard);
            }
        }
    }

    /**
     * Persists roundState. It is synced and stamped with the round's teachingRevision (default 1)
     * first. If the view is inactive or the host refuses, roundState reverts to before and the
     * unsaved state is shown.
     */
    private boolean saveRound(JSONObject before, boolean complete) {
        StateMerger.syncRoundState(storyData, roundState);
        putField("teachingRevision", getCurrentRoundData().optInt("teachingRevision", 1));
        if (detached || suspended || !playGate.isActive() || !playGate.saveState(copyRoundState(), complete)) {
            roundState = before;
            showMessage(R.string.zz_sort_unsaved);
            ZzGameFeedback.applyState(this,
                    ZzGameFeedback.FeedbackState.UNSAVED);
            return false;
        }
        // The panel is told about the change only after a successful save, with both the old and
        // new state.
        PanelHelper.updateIfChanged(this, before, roundState, complete);
        return true;
    }

    /**
     * Only the independent-mode sequence message in visualStory235 invent rounds can be replaced,
     * by movieFeedback235 when the round has it.
     */
    private void showMessage(int message) {
        setFeedback(message == R.string.zz_sl_independent_movie_done
                && getCurrentRoundData().optBoolean("visualStory235")
                && getKind().equals("invent")
                ? getCurrentRoundData().optString("movieFeedback235", getLocalized(message))
                : getLocalized(message));
    }

    /**
     * These two variants show feedback on the board. In visualStory302 the round's explanation
     * text is swapped for a fixed message; everything else goes to the shared feedback view.
     */
    private void setFeedback(String value) {
        if ((getCurrentRoundData().optBoolean("visualSequence266")
                || getCurrentRoundData().optBoolean("visualStory302"))
                && stageView != null) {
            if (getCurrentRoundData().optBoolean("visualStory302")) {
                String message = value.equals(getCurrentRoundData().optString("explanation"))
                        ? "换一个结尾，再听听能不能接上。" : value;
                stageView.showFeedback(message);
                return;
            }
            stageView.showFeedback(value);
            return;
        }
        ((TextView) findViewById(R.id.workshop_feedback)).setText(value);
    }

    /**
     * Resolves a string resource with format arguments against this view's context.
     */
    private String getLocalized(int id, Object... values) {
        return getContext().getString(id, values);
    }

    private String getKind() {
        return getCurrentRoundData().optString("kind");
    }

    /**
     * Non-invent rounds require the source; invent rounds only when requireSource is set.
     */
    private boolean needsSource() {
        return !getKind().equals("invent") || getCurrentRoundData().optBoolean("requireSource");
    }

    /**
     * Compares the values' JSON text to the recorded key. An empty key never matches, because the
     * text of an array starts with a bracket.
     */
    private boolean isPerformedMatch() {
        return getValuesArray().toString().equals(roundState.optString("performed"));
    }

    private JSONArray getValuesArray() {
        return roundState.optJSONArray("values");
    }

    private void clearPerformance() {
        putField("performed", "");
        putField("told", false);
        putField("roundPassed", false);
    }

    private boolean isIndependentMode() {
        return storyData.optBoolean("independentInApp");
    }

    private int dimenPx(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    private int colorOfResource(int id) {
        return getContext().getColor(id);
    }

    /**
     * True for screens under 600 dp tall or font scale of 1.5 and above; refreshViewsNow then uses
     * the side-art slot style.
     */
    private boolean isCompactScreen() {
        Configuration configuration = getResources().getConfiguration();
        return configuration.screenHeightDp < 600
                || configuration.fontScale >= 1.5f;
    }

    /**
     * Tries the scene renderer first, then event art, then a cached GamePropDrawable. Only if none of
     * these applies does it draw the glyph with vector shapes.
     */
    private void drawGlyphArt(Canvas canvas, JSONObject frame, float cx, float cy, float size) {
        // The glyph is drawn in a square of the given size centered on (cx, cy).
        RectF bounds = new RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        if (artRenderer.drawScene(canvas, frame, bounds)) {
            return;
        }
        if (StoryEventArt.drawEventCard(getContext(), canvas, frame, bounds)) {
            return;
        }
        if (GamePropDrawable.propIndexFor(frame.optString("glyph")) >= 0) {
            // One GamePropDrawable per glyph name is kept, so repeated draws reuse the same instance.
            GamePropDrawable ball = glyphDrawables.get(frame.optString("glyph"));
            if (ball == null) {
                ball = new GamePropDrawable(getContext(), frame.optString("glyph"));
                glyphDrawables.put(frame.optString("glyph"), ball);
            }
            ball.setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
            ball.draw(canvas);
            return;
        }
        // Fallback vector glyphs use a radius of 0.38 of the size; a size of 100 gives radius 38
        // and a 4.5 px stroke, used where a branch switches to STROKE. A new Paint per call keeps
        // these style changes from carrying over.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(colorOfResource(R.color.zz_game_accent));
        float radius = size * 0.38f;
        String glyph = frame.optString("glyph");
        paint.setStrokeWidth(size * 0.045f);
        // Filled accent circle with a paper-colored oval and center line on top.
        if (glyph.equals("ball")) {
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(colorOfResource(R.color.zz_game_paper));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(
                    cx - radius * 0.50f,
                    cy - radius,
                    cx + radius * 0.50f,
                    cy + radius, paint);
            canvas.drawLine(cx - radius, cy, cx + radius, cy, paint);
        } else if (glyph.equals("book") || glyph.equals("card") || glyph.equals("paint")) {
            canvas.drawRoundRect(cx - radius, cy - radius, cx + radius, cy + radius, radius * 0.15f, radius * 0.15f, paint);
            paint.setColor(colorOfResource(R.color.zz_game_paper));
            if (glyph.equals("book")) {
                canvas.drawLine(cx, cy - radius * 0.8f, cx, cy + radius * 0.8f, paint);
            } else {
                canvas.drawCircle(cx - radius * 0.25f, cy - radius * 0.3f, radius * 0.18f, paint);
                Path mountain = new Path();
                mountain.moveTo(cx - radius * 0.7f, cy + radius * 0.55f);
                mountain.lineTo(cx, cy - radius * 0.10f);
                mountain.lineTo(cx + radius * 0.7f, cy + radius * 0.55f);
                canvas.drawPath(mountain, paint);
            }
        } else if (glyph.equals("plant")) {
            canvas.drawRect(cx - radius * 0.55f, cy + radius * 0.20f, cx + radius * 0.55f, cy + radius, paint);
            canvas.drawRect(cx - radius * 0.08f, cy - radius * 0.70f, cx + radius * 0.08f, cy + radius * 0.30f, paint);
            canvas.drawOval(cx - radius * 0.85f, cy - radius * 0.60f, cx, cy, paint);
            canvas.drawOval(cx, cy - radius, cx + radius * 0.80f, cy - radius * 0.25f, paint);
        } else if (glyph.equals("music")) {
            canvas.drawOval(cx - radius, cy + radius * 0.35f, cx - radius * 0.10f, cy + radius, paint);
            canvas.drawRect(cx - radius * 0.20f, cy - radius, cx, cy + radius * 0.65f, paint);
            canvas.drawRect(cx, cy - radius, cx + radius * 0.80f, cy - radius * 0.65f, paint);
            canvas.drawRect(cx + radius * 0.65f, cy - radius, cx + radius * 0.80f, cy + radius * 0.40f, paint);
            canvas.drawOval(cx - radius * 0.05f, cy + radius * 0.10f, cx + radius * 0.80f, cy + radius * 0.70f, paint);
        } else if (glyph.equals("flag")) {
            canvas.drawRect(cx - radius * 0.65f, cy - radius, cx - radius * 0.50f, cy + radius, paint);
            Path path = new Path();
            path.moveTo(cx - radius * 0.50f, cy - radius);
            path.lineTo(cx + radius, cy - radius * 0.40f);
            path.lineTo(cx - radius * 0.50f, cy + radius * 0.10f);
            path.close();
            canvas.drawPath(path, paint);
        } else if (glyph.equals("train")) {
            canvas.drawRoundRect(cx - radius, cy - radius * 0.5f,
                    cx + radius, cy + radius * 0.5f, radius * 0.15f, radius * 0.15f, paint);
            paint.setColor(colorOfResource(R.color.zz_workshop_orange));
            canvas.drawCircle(cx - radius * 0.6f, cy + radius * 0.65f, radius * 0.25f, paint);
            canvas.drawCircle(cx + radius * 0.6f, cy + radius * 0.65f, radius * 0.25f, paint);
            paint.setColor(colorOfResource(R.color.zz_game_paper));
            canvas.drawRect(cx - radius * 0.65f, cy - radius * 0.30f,
                    cx - radius * 0.10f, cy + radius * 0.05f, paint);
        } else if (glyph.equals("house")) {
            canvas.drawRect(cx - radius * 0.7f, cy, cx + radius * 0.7f, cy + radius, paint);
            Path roof = new Path();
            roof.moveTo(cx - radius, cy);
            roof.lineTo(cx, cy - radius);
            roof.lineTo(cx + radius, cy);
            roof.close();
            canvas.drawPath(roof, paint);
            paint.setColor(colorOfResource(R.color.zz_game_paper));
            canvas.drawRect(cx - radius * 0.2f, cy + radius * 0.35f,
                    cx + radius * 0.2f, cy + radius, paint);
        } else if (glyph.equals("bridge")) {
            canvas.drawRect(cx - radius, cy - radius * 0.1f,
                    cx + radius, cy + radius * 0.1f, paint);
            canvas.drawRect(cx - radius * 0.8f, cy,
                    cx - radius * 0.5f, cy + radius, paint);
            canvas.drawRect(cx + radius * 0.5f, cy,
                    cx + radius * 0.8f, cy + radius, paint);
        } else if (glyph.equals("boat")) {
            Path hull = new Path();
            hull.moveTo(cx - radius, cy + radius * 0.15f);
            hull.lineTo(cx + radius, cy + radius * 0.15f);
            hull.lineTo(cx + radius * 0.5f, cy + radius * 0.75f);
            hull.lineTo(cx - radius * 0.5f, cy + radius * 0.75f);
            hull.close();
            canvas.drawPath(hull, paint);
            canvas.drawRect(cx - radius * 0.05f, cy - radius,
                    cx + radius * 0.08f, cy + radius * 0.2f, paint);
            Path sail = new Path();
            sail.moveTo(cx + radius * 0.08f, cy - radius);
            sail.lineTo(cx + radius * 0.85f, cy - radius * 0.05f);
            sail.lineTo(cx + radius * 0.08f, cy - radius * 0.05f);
            sail.close();
            canvas.drawPath(sail, paint);
        } else if (glyph.equals("umbrella")) {
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 180f, 180f, true, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(cx, cy, cx, cy + radius * 0.7f, paint);
            canvas.drawArc(cx - radius * 0.4f, cy + radius * 0.5f,
                    cx, cy + radius, 0f, 180f, false, paint);
        } else if (glyph.equals("kite")) {
            Path kite = new Path();
            kite.moveTo(cx, cy - radius);
            kite.lineTo(cx + radius * 0.7f, cy);
            kite.lineTo(cx, cy + radius * 0.6f);
            kite.lineTo(cx - radius * 0.7f, cy);
            kite.close();
            canvas.drawPath(kite, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(cx, cy + radius * 0.6f, cx + radius * 0.3f, cy + radius, paint);
        } else if (glyph.equals("hat")) {
            canvas.drawArc(cx - radius * 0.75f, cy - radius,
                    cx + radius * 0.75f, cy + radius * 0.5f, 180f, 180f, true, paint);
            canvas.drawRoundRect(cx - radius, cy - radius * 0.3f,
                    cx + radius, cy + radius * 0.05f, radius * 0.1f, radius * 0.1f, paint);
        } else if (glyph.equals("lamp")) {
            canvas.drawRect(cx - radius * 0.05f, cy,
                    cx + radius * 0.05f, cy + radius * 0.7f, paint);
            canvas.drawRect(cx - radius * 0.6f, cy + radius * 0.7f,
                    cx + radius * 0.6f, cy + radius * 0.85f, paint);
            Path shade = new Path();
            shade.moveTo(cx - radius * 0.45f, cy - radius);
            shade.lineTo(cx + radius * 0.45f, cy - radius);
            shade.lineTo(cx + radius * 0.8f, cy + radius * 0.1f);
            shade.lineTo(cx - radius * 0.8f, cy + radius * 0.1f);
            shade.close();
            canvas.drawPath(shade, paint);
        } else if (glyph.equals("cloth")) {
            Path dress = new Path();
            dress.moveTo(cx - radius * 0.4f, cy - radius);
            dress.lineTo(cx - radius, cy - radius * 0.5f);
            dress.lineTo(cx - radius * 0.65f, cy);
            dress.lineTo(cx - radius * 0.45f, cy - radius * 0.1f);
            dress.lineTo(cx - radius * 0.45f, cy + radius);
            dress.lineTo(cx + radius * 0.45f, cy + radius);
            dress.lineTo(cx + radius * 0.45f, cy - radius * 0.1f);
            dress.lineTo(cx + radius * 0.65f, cy);
            dress.lineTo(cx + radius, cy - radius * 0.5f);
            dress.lineTo(cx + radius * 0.4f, cy - radius);
            dress.close();
            canvas.drawPath(dress, paint);
        } else {
            for (int box = 0; box < 3; box++) {
                float half = radius * 0.3f;
                float offset = (box - 1) * radius * 0.66f;
                float centerY = (box == 1 ? -radius * 0.4f : radius * 0.3f) + cy;
                canvas.drawRoundRect(cx + offset - half, centerY - half, cx + offset + half, centerY + half, 3f, 3f, paint);
            }
            if (glyph.equals("box")) {
                paint.setColor(colorOfResource(R.color.zz_workshop_orange));
                canvas.drawRect(cx - radius, cy - radius * 0.75f, cx + radius, cy + radius * 0.75f, paint);
                paint.setColor(colorOfResource(R.color.zz_game_paper));
                canvas.drawRect(cx - radius * 0.06f, cy - radius * 0.75f, cx + radius * 0.06f, cy + radius * 0.75f, paint);
            }
        }
    }

    /**
     * Classic stage board: draws the frame returned by getActiveSlotIndex, or frame 0 when none,
     * over a tiled backdrop, with a progress bar while a sequence plays.
     */
    private final class StageBoardView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF bounds = new RectF();

        private StageBoardView() {
            super(StoryWorkshopView.this.getContext());
            setTag("sl-board");
            setContentDescription(getLocalized(R.string.zz_sl_illustration));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            int currentFrame = getActiveSlotIndex();
            JSONObject frame = getCurrentRoundData().optJSONArray("frames").optJSONObject(currentFrame < 0 ? 0 : currentFrame);
            backdropRenderer.drawTile(canvas, width, height, 0, 15);
            float side = Math.min(width, height);
            // Art area is a square-width column centered horizontally and spanning the full
            // height.
            bounds.set((width - side) / 2f, 0f, (width + side) / 2f, height);
            if (isIndependentMode()) {
                paint.setColor(Color.rgb(225, 245, 255));
                canvas.drawRoundRect(0f, 0f, width, height, 16f, 16f, paint);
            }
            // Scene or event art takes the whole board. The bar spans side times (previewFrame +
            // 1) / slots, so the first of three positions fills one third.
            if (artRenderer.drawScene(canvas, frame, bounds)
                    || StoryEventArt.drawEventCard(getContext(), canvas, frame, bounds)) {
                if (previewFrame >= 0) {
                    paint.setColor(colorOfResource(R.color.zz_game_accent));
                    canvas.drawRoundRect(bounds.left, height * 0.96f,
                            bounds.left + side * (previewFrame + 1)
                                    / getValuesArray().length(),
                            height, 4f, 4f, paint);
                }
                return;
            }
            // Without scene art it draws a base strip, a sprite whose index differs while
            // previewing, a translucent paper panel on the right, and the glyph in that panel.
            paint.setColor(colorOfResource(R.color.zz_joy_edge));
            canvas.drawRoundRect(width * 0.035f, height * 0.86f, width * 0.965f, height * 0.98f, 8f, 8f, paint);
            backdropRenderer.drawSprite(canvas, previewFrame >= 0 ? 5 : 1, width * 0.23f, height * 0.55f, height * 0.90f);
            paint.setColor(colorOfResource(R.color.zz_game_paper));
            paint.setAlpha(230);
            canvas.drawRoundRect(width * 0.47f, height * 0.12f, width * 0.91f, height * 0.88f, 20f, 20f, paint);
            paint.setAlpha(255);
            drawGlyphArt(canvas, frame, width * 0.68f, height * 0.50f, height * 0.85f);
            if (previewFrame >= 0) {
                paint.setColor(colorOfResource(R.color.zz_game_accent));
                canvas.drawRoundRect(0f, height * 0.92f,
                        width * ((float) (previewFrame + 1)
                                / getValuesArray().length()),
                        height, 4f, 4f, paint);
            }
        }
    }

    /**
     * Outline shown in empty dock slots: a 1 dp rounded stroke inset 12% of the width, so a 50 px
     * slot art gets 6 px insets and corner radius.
     */
    private final class FrameBorderDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect area = getBounds();
            paint.setColor(colorOfResource(R.color.zz_joy_edge));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            float inset = area.width() * 0.12f;
            canvas.drawRoundRect(
                    area.left + inset, area.top + inset,
                    area.right - inset, area.bottom - inset,
                    inset, inset, paint);
        }

        /**
         * Alpha and color filters are ignored; the drawable always reports itself as translucent.
         */
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Wraps a frame as a Drawable for cards and slots. It draws through drawGlyphArt, centered in
     * its bounds with the bounds' width as size, so it shares the scene, event-art and glyph-cache
     * paths.
     */
    private final class CardArtDrawable extends Drawable {
        private final JSONObject frame;

        private CardArtDrawable(JSONObject frame) {
            this.frame = frame;
        }

        @Override
        public void draw(Canvas canvas) {
            drawGlyphArt(
                    canvas,
                    frame,
                    getBounds().centerX(),
                    getBounds().centerY(),
                    getBounds().width());
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
