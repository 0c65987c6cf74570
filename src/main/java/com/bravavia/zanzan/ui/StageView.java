/*
 * Builds a drag-and-place panel from a JSON description: one image button and caption per entry in
 * "frames" (cards), one button and caption per slot, and a fixed set of action buttons, all
 * created once in the constructor. Three layout paths exist: legacy when visualMode is false, a
 * full visual layout, and a compact visual layout used once accepts() sets a finite maxHeight.
 * Each onMeasure branch stores section heights in fields that the matching onLayout branch and
 * onDraw then read. All placement and playback state lives behind WordPanelCallback, so refresh()
 * must run after that state changes to resync images, visibility, enabled flags and descriptions.
 * dispatchTouchEvent handles every touch itself, doing its own hit testing, press feedback, clicks
 * and card drags onto slots.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IndexCheck through accepts(int), which is how an outer container hands this panel a
 * height limit.
 */
public final class StageView extends ViewGroup implements IndexCheck {
    /**
     * The panel stores no placements of its own. values() is read two ways: without indexedSlots,
     * entry i is the card in slot i; with indexedSlots, entry i is the slot holding card i, with
     * -1 meaning none in both cases. A negative progress() means no playback highlight is drawn.
     */
    public interface WordPanelCallback {
        boolean canInteract(); JSONArray values(); int currentCard(); int currentSlot();
        float progress(); boolean isPlaying(); void selectSlot(int index); boolean canPlace(int card);
        void showCard(int card); void placeCard(int card, int slot); void remove(); void source(); void run(); void stop();
    }
    public final JSONObject panelData; public final WordPanelCallback callback; public final boolean visualMode;
    public final boolean indexedSlots; public final boolean readMode; public final Drawable sceneDrawable;
    public final ImageButton[] cardButtons; public final TextView[] cardCaptions; public final ImageButton[] slotButtons;
    public final TextView[] slotCaptions; public final Drawable[][] slotImages; public final ImageButton sourceButton;
    public final ImageButton hearButton; public final ImageButton removeButton; public final ImageButton runButton;
    public final ImageButton prevButton; public final ImageButton nextButton; public final TextView pageLabel;
    public final TextView materialButton; public final Drawable sliderThumb; public TextView titleView;
    /**
     * Integer.MAX_VALUE means unconstrained; any finite value switches a visual panel into the
     * compact measure and layout.
     */
    public int maxHeight = Integer.MAX_VALUE; public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Section heights are written by whichever measure branch runs and read by the matching layout
     * and by onDraw. captionHeight is only set by measureLegacy.
     */
    public int headerHeight; public int slotsHeight; public int cardsHeight; public int footerHeight; public int captionHeight;
    /**
     * rowHeight, columns and imageHeight are only set on the legacy path. pressedView and dragCard
     * hold the current gesture, with null and -1 meaning none.
     */
    public int rowHeight; public int columns; public int imageHeight; public View pressedView; public int dragCard = -1;
    /**
     * Card tapped in non-visual mode and waiting for a slot tap; a slot tap places it and resets
     * it to -1.
     */
    public int selectedCard = -1;
    /**
     * touchX/touchY follow the latest pointer position, the touchDown pair keeps the ACTION_DOWN
     * position for slop checks, and gestureCancelled makes the rest of a gesture ignored until the
     * next ACTION_DOWN.
     */
    public boolean dragging; public float touchX; public float touchY;
    public float touchDownX;
    public float touchDownY;
    public boolean gestureCancelled;

    public StageView(Context context, JSONObject data, WordPanelCallback panelCallback) {
        // readMode can only be true in visual mode, because it requires visualMode as well as kind
        // "read".
        super(context); panelData = data; callback = panelCallback; visualMode = data.optBoolean("visualWord212");
        // indexedSlots decides which of the two readings of values() applies throughout the class.
        indexedSlots = WordWorkshopView.isSenseTask(data);
        readMode = visualMode && data.optString("kind").equals("read");
        // The legacy panel gets its scene from WordContextDrawable, a visual panel from the
        // "scene212" resource, and read mode has no scene because its header holds the progress
        // rail instead.
        sceneDrawable = !visualMode ? WordContextDrawable.create(context, data)
                : readMode ? null : new ResourceDrawable(context, data.optString("scene212"));
        sliderThumb = new MoodDrawable(context, false);
        // A ViewGroup skips onDraw unless setWillNotDraw(false) is set, and onDraw paints the
        // background, frames and badges. The data must contain a "frames" array, since
        // optJSONArray returns null when it is missing and length() would then fail.
        setWillNotDraw(false); setTag("word212-panel"); JSONArray frames = data.optJSONArray("frames");
        cardButtons = new ImageButton[frames.length()]; cardCaptions = new TextView[frames.length()];
        for (int cardIndex = 0; cardIndex < frames.length(); cardIndex++) {
            JSONObject frame = frames.optJSONObject(cardIndex);
            // A final copy of the loop index so each click lambda keeps its own card number.
            final int currentCard = cardIndex;
            cardButtons[cardIndex] = addIconButton("wp-card:" + cardIndex, frame.optString("speech"),
                    createPreview(context, frame), () -> {
                        if (callback.canInteract()) {
                            selectedCard = currentCard;
                            // In visual mode a tap only places a card in read mode, and always
                            // into slot 0; otherwise cards reach slots by dragging. Non-visual
                            // taps preview the card and leave selectedCard set for the next slot
                            // tap.
                            if (visualMode) {
                                if (callback.canPlace(currentCard) && readMode) callback.placeCard(currentCard, 0);
                            } else {
                                callback.showCard(currentCard);
                            }
                        }
                    });
            // Tags the card button so a coaching layer can tell it should be dragged rather than
            // tapped.
            cardButtons[cardIndex].setTag(R.id.zz_coach_gesture, "drag");
            cardCaptions[cardIndex] = addCaption(captionOf(frame)); cardCaptions[cardIndex].setTag("wp-caption:" + cardIndex);
        }
        // The slot count comes from "slotNames" when slots are indexed and from "initial"
        // otherwise; that array must be present.
        slotButtons = new ImageButton[data.optJSONArray(indexedSlots ? "slotNames" : "initial").length()];
        // Each slot gets its own Drawable per card instead of reusing the card button's, because a
        // Drawable has a single bounds rectangle and a single host view.
        slotImages = new Drawable[slotButtons.length][cardButtons.length];
        for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++)
            for (int cardIndex = 0; cardIndex < cardButtons.length; cardIndex++)
                slotImages[slotIndex][cardIndex] = createPreview(context, frames.optJSONObject(cardIndex));
        // Labels come from "slotCaptions212" in visual mode and "slotNames" otherwise; a missing
        // entry yields an empty string from optString.
        slotCaptions = new TextView[slotButtons.length]; JSONArray slotLabels = data.optJSONArray(visualMode ? "slotCaptions212" : "slotNames");
        for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++) {
            final int currentSlot = slotIndex;
            slotButtons[slotIndex] = addIconButton("wp-slot:" + slotIndex, slotLabels.optString(slotIndex), null, () -> {
                // A slot tap always selects the slot first; in non-visual mode it also completes a
                // pending card tap and clears it, so a second slot tap only selects.
                if (callback.canInteract()) { callback.selectSlot(currentSlot); if (!visualMode && selectedCard >= 0) { callback.placeCard(selectedCard, currentSlot); selectedCard = -1; } }
            });
            slotCaptions[slotIndex] = addCaption(slotLabels.optString(slotIndex));
        }
        sourceButton = addIconButton("wp-source", "\u518d\u542c\u6545\u4e8b", new ForestActionIcon(context, ForestActionIcon.ForestAction.HEAR), () -> { if (callback.canInteract()) callback.source(); });
        hearButton = addIconButton("wp-hear", "\u542c\u8fd9\u5f20\u56fe", new ForestActionIcon(context, ForestActionIcon.ForestAction.HEAR), () -> { if (callback.canInteract()) callback.showCard(callback.currentCard()); });
        removeButton = addIconButton("wp-remove", "\u53d6\u56de\u9009\u4e2d\u7684\u56fe\u7247", new ForestActionIcon(context, ForestActionIcon.ForestAction.UNDO), () -> { if (callback.canInteract()) callback.remove(); });
        // Stop is offered whenever playback runs, even while canInteract() is false, so playback
        // can always be stopped.
        runButton = addIconButton("wp-run", "\u770b\u770b\u6211\u7684\u5b89\u6392", new PlayIconDrawable(false), () -> { if (callback.isPlaying()) callback.stop(); else if (callback.canInteract()) callback.run(); });
        // The target card index is clamped to the card range before being passed to the callback,
        // so at card 0 the previous button passes 0 again.
        prevButton = addIconButton("wp-prev", "\u4e0a\u4e00\u5f20\u56fe", new ForestActionIcon(context, ForestActionIcon.ForestAction.PREVIOUS), () -> { if (callback.canInteract()) callback.canPlace(Math.max(0, callback.currentCard() - 1)); });
        nextButton = addIconButton("wp-next", "\u4e0b\u4e00\u5f20\u56fe", new ForestActionIcon(context, ForestActionIcon.ForestAction.NEXT), () -> { if (callback.canInteract()) callback.canPlace(Math.min(cardButtons.length - 1, callback.currentCard() + 1)); });
        // A TextView used as a button: it places the current card into the current slot when the
        // callback allows that card.
        materialButton = addCaption(""); materialButton.setTag("wp-material");
        materialButton.setOnClickListener(view -> {
            if (callback.canInteract() && callback.canPlace(callback.currentCard()))
                callback.placeCard(callback.currentCard(), callback.currentSlot());
        });
        materialButton.setFocusable(true);
        materialButton.setContentDescription("\u628a\u5f53\u524d\u56fe\u7247\u653e\u5230\u9009\u4e2d\u7684\u4f4d\u7f6e");
        pageLabel = addCaption("");
        // titleView is only created in non-visual mode and stays null otherwise; only the legacy
        // measure and layout touch it.
        if (!visualMode) {
            titleView = addCaption(data.optString("title")); titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            titleView.setMaxLines(Integer.MAX_VALUE);
        }
        // Syncs child state with the callback before the first measure and draw.
        refresh();
    }

    /**
     * Visual data keys its texts and pictures with the "212" suffix; legacy data uses "label" and
     * "key".
     */
    public String captionOf(JSONObject frame) { return frame.optString(visualMode ? "caption212" : "label"); }
    public final Drawable createPreview(Context context, JSONObject frame) {
        return visualMode ? new ResourceDrawable(context, frame.optString("picture212")) : new ArtDrawable(context, frame.optString("key"));
    }

    public void refresh() {
        // A gesture is dropped when the panel is neither interactive nor playing. The local
        // selectedCard shadows the field and clamps the callback's card into range: with 5 cards,
        // 7 becomes 4 and -1 becomes 0.
        if (!callback.canInteract() && !callback.isPlaying()) resetGesture(); int selectedCard = Math.max(0, Math.min(cardButtons.length - 1, callback.currentCard()));
        for (int cardIndex = 0; cardIndex < cardButtons.length; cardIndex++) {
            // Read mode shows every card in a row; otherwise only the current card is shown.
            // INVISIBLE rather than GONE keeps the hidden cards measured and laid out.
            boolean visible = readMode || cardIndex == selectedCard; cardButtons[cardIndex].setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            cardCaptions[cardIndex].setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            cardButtons[cardIndex].setEnabled(callback.canInteract()); cardButtons[cardIndex].setSelected(cardIndex == selectedCard);
        }
        for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++) {
            // A slot shows its own preview of the placed card, or no image when empty.
            int cardIndex = slotCardIndex(slotIndex); slotButtons[slotIndex].setImageDrawable(cardIndex >= 0 ? slotImages[slotIndex][cardIndex] : null);
            // The description joins the slot label with one of three suffixes: one for an empty
            // slot, the use count for indexed slots, or the placed card's caption.
            slotButtons[slotIndex].setContentDescription(panelData.optJSONArray(visualMode ? "slotCaptions212" : "slotNames").optString(slotIndex)
                    + (cardIndex < 0 ? "\uff0c\u8fd8\u6ca1\u6709\u653e\u56fe"
                    : indexedSlots ? "\uff0c\u5df2\u653e\u5165 " + countSlotUses(slotIndex) + " \u53e5"
                    : "\uff0c" + captionOf(panelData.optJSONArray("frames").optJSONObject(cardIndex))));
            slotButtons[slotIndex].setEnabled(callback.canInteract());
        }
        sourceButton.setEnabled(callback.canInteract()); hearButton.setEnabled(callback.canInteract());
        // Remove is enabled only when the current entry holds a placement; indexed data is looked
        // up by card, other data by slot.
        removeButton.setEnabled(callback.canInteract()
                && callback.values().optInt(indexedSlots ? callback.currentCard() : callback.currentSlot(), -1) >= 0);
        runButton.setEnabled(callback.canInteract() || callback.isPlaying());
        // Previous and next turn off at the first and last card.
        prevButton.setEnabled(callback.canInteract() && selectedCard > 0); nextButton.setEnabled(callback.canInteract() && selectedCard < cardButtons.length - 1);
        materialButton.setEnabled(callback.canInteract()); materialButton.setText(
                readMode ? "\u70b9\u5730\u70b9\uff0c\u518d\u770b\u770b\u8def\u7ebf\u3002"
                        : getContext().getString(R.string.zz_word_scene_place));
        // For example the second of five cards reads "2 / 5 · " followed by its role label; read
        // mode shows no page label.
        pageLabel.setText(readMode ? "" : (selectedCard + 1) + " / " + cardButtons.length + " \u00b7 "
                + roleLabel(panelData.optJSONArray("frames").optJSONObject(selectedCard).optString("role")));
        // A new PlayIconDrawable is set each time because its showStop flag is fixed at
        // construction.
        prevButton.setVisibility(readMode ? View.GONE : View.VISIBLE); nextButton.setVisibility(readMode ? View.GONE : View.VISIBLE); hearButton.setVisibility(readMode ? View.GONE : View.VISIBLE); runButton.setImageDrawable(new PlayIconDrawable(callback.isPlaying()));
        runButton.setContentDescription(callback.isPlaying() ? "\u505c\u6b62\u6f14\u793a" : "\u770b\u770b\u6211\u7684\u5b89\u6392");
        View[] controls = { sourceButton, hearButton, removeButton, runButton, prevButton, nextButton };
        // Disabled controls are dimmed to 40% opacity. invalidate() is needed because frames,
        // badges and highlights drawn in onDraw depend on callback state, not on child views.
        for (View control : controls) control.setAlpha(control.isEnabled() ? 1f : .4f); invalidate();
    }
    // Card placed in the slot, or -1 when the slot is still empty.
    public int slotCardIndex(int slotIndex) {
        // Without indexedSlots, values() maps slot to card directly.
        if (!indexedSlots) return callback.values().optInt(slotIndex, -1);
        // With indexedSlots, values() maps card to slot, so the first card pointing at the slot is
        // returned: values [2, 0, 2] gives card 0 for slot 2.
        for (int card = 0; card < callback.values().length(); card++) if (callback.values().optInt(card) == slotIndex) return card;
        return -1;
    }
    /**
     * Counts the cards whose value equals slotIndex: values [2, 0, 2] gives 2 for slot 2. Callers
     * only use it on indexed panels.
     */
    public int countSlotUses(int slotIndex) { int count = 0; for (int card = 0; card < callback.values().length(); card++) if (callback.values().optInt(card) == slotIndex) count++; return count; }

    /**
     * The branch chosen here must match the one in onLayout, because layout reads the heights
     * stored here. The height spec is ignored and the panel reports its own total height.
     */
    @Override public void onMeasure(int widthSpec, int heightSpec) {
        if (!visualMode) { measureLegacy(widthSpec); return; } if (isCompact()) { measureCompact(widthSpec); return; }
        // fontScale is floored at 1 so caption heights grow with large text but never shrink below
        // the 48dp base.
        int width = View.MeasureSpec.getSize(widthSpec); float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
        int gap = dp(8), button = dp(48), caption = dp(48 * fontScale);
        // Read mode needs only a 90dp strip for the rail; otherwise the header is a scene area up
        // to 300dp high and 16dp narrower than the panel.
        headerHeight = readMode ? dp(90) : Math.min(width - dp(16), dp(300)); slotsHeight = dp(100) + caption;
        int cardSize = readMode ? Math.min(dp(165), (width - gap * 4) / 3) : dp(132);
        cardsHeight = cardSize + caption + dp(42 * fontScale); footerHeight = dp(64) + caption;
        for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++) {
            // Slots share the width evenly with a gap on each side: at density 1, width 360 with 3
            // slots gives (360 - 32) / 3 = 109px each.
            measureExactly(slotButtons[slotIndex], (width - gap * (slotButtons.length + 1)) / slotButtons.length, dp(92));
            measureExactly(slotCaptions[slotIndex], slotButtons[slotIndex].getMeasuredWidth(), caption);
        }
        for (int cardIndex = 0; cardIndex < cardButtons.length; cardIndex++) {
            // Read-mode cards fill three columns and are capped at 165dp high; other cards are a
            // fixed 132dp square.
            measureExactly(cardButtons[cardIndex], readMode ? (width - gap * 4) / 3 : dp(132),
                    readMode ? Math.min(dp(165), (width - gap * 4) / 3) : dp(132));
            measureExactly(cardCaptions[cardIndex], readMode ? cardButtons[cardIndex].getMeasuredWidth() : width - dp(20), caption);
        }
        measureExactly(sourceButton, button, button); measureExactly(hearButton, button, button); measureExactly(removeButton, button, button);
        measureExactly(runButton, button, button); measureExactly(prevButton, button, button); measureExactly(nextButton, button, button);
        measureExactly(materialButton, width - dp(12), caption); measureExactly(pageLabel, width - dp(116), dp(42 * fontScale));
        // The total is the four sections plus three 8dp gaps, matching the gaps that onLayout
        // inserts.
        setMeasuredDimension(width, headerHeight + slotsHeight + cardsHeight + footerHeight + gap * 3);
    }
    private void measureCompact(int widthSpec) {
        int width = View.MeasureSpec.getSize(widthSpec), gap = dp(4), button = dp(48);
        // Outside read mode the compact header is zero high, so no scene area is reserved.
        headerHeight = readMode ? dp(64) : 0;
        // Slot buttons drop to 48dp when the limit is below 400dp, otherwise 72dp.
        int slot = dp(maxHeight < dp(400) ? 48 : 72), caption = 0;
        // Captions are first measured at 13sp to find the tallest wrapped height; the second loop
        // then gives every slot caption that height so the row lines up.
        for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++) {
            measureExactly(slotButtons[slotIndex], (width - gap * (slotButtons.length + 1)) / slotButtons.length, slot);
            slotCaptions[slotIndex].setTextSize(13);
            caption = Math.max(caption, measureTextHeight(slotCaptions[slotIndex], slotButtons[slotIndex].getMeasuredWidth()));
        }
        for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++)
            measureExactly(slotCaptions[slotIndex], slotButtons[slotIndex].getMeasuredWidth(), caption);
        slotsHeight = slot + caption;
        int cardCaption = 0;
        for (int cardIndex = 0; cardIndex < cardButtons.length; cardIndex++) {
            cardCaptions[cardIndex].setTextSize(14);
            cardCaption = Math.max(cardCaption, measureTextHeight(cardCaptions[cardIndex],
                    readMode ? (width - gap * 4) / 3 : width - dp(20)));
        }
        pageLabel.setTextSize(12); measureExactly(pageLabel, width - dp(116), readMode ? 0 : Math.max(dp(20), measureTextHeight(pageLabel, width - dp(116))));
        // The card fills whatever height remains, clamped to 48–96dp. At density 1 with maxHeight
        // 250, slots 68, card caption 40, page label 20, button 48 and gaps 16, this gives 250 -
        // 192 = 58px.
        int cardSize = Math.max(dp(48), Math.min(dp(96), maxHeight - headerHeight - slotsHeight - cardCaption
                - pageLabel.getMeasuredHeight() - button - gap * 4));
        for (int cardIndex = 0; cardIndex < cardButtons.length; cardIndex++) {
            measureExactly(cardButtons[cardIndex], readMode ? (width - gap * 4) / 3 : cardSize, cardSize);
            measureExactly(cardCaptions[cardIndex], readMode ? cardButtons[cardIndex].getMeasuredWidth() : width - dp(20), cardCaption);
        }
        for (View control : new View[] { sourceButton, hearButton, removeButton, runButton, prevButton, nextButton })
            measureExactly(control, button, button);
        // The compact material button gets a short fixed label, smaller text and a
        // ButtonBackground here, replacing the text refresh() set until refresh() runs again.
        materialButton.setText("\u653e\u5165"); materialButton.setTextSize(13);
        materialButton.setBackground(new ButtonBackground(materialButton, false));
        // Its width is one column of the bottom row, 4 columns in read mode and 5 otherwise,
        // matching layoutCompact, and never below 48dp.
        measureExactly(materialButton, Math.max(button, (width - dp(16)) / (readMode ? 4 : 5)), button);
        cardsHeight = cardSize + cardCaption + pageLabel.getMeasuredHeight(); footerHeight = button;
        setMeasuredDimension(width, headerHeight + slotsHeight + cardsHeight + footerHeight + gap * 4);
    }
    /**
     * An exact width with an unspecified height makes the TextView report its wrapped height; the
     * width is floored at 1 so a zero width still measures.
     */
    public final int measureTextHeight(TextView view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, width), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }
    public void measureLegacy(int widthSpec) {
        // The legacy scene is a square of 56% of the width capped at 220dp, or zero when there is
        // no scene.
        int width = View.MeasureSpec.getSize(widthSpec), gap = dp(8), button = dp(48); imageHeight = sceneDrawable == null ? 0 : Math.min((int) (width * .56f), dp(220));
        // Four columns from 600dp wide, otherwise three, and never more than the slot count.
        headerHeight = dp(64); columns = Math.min(slotButtons.length, width >= dp(600) ? 4 : 3);
        int slotWidth = (width - gap * (columns + 1)) / columns, captionHeight = dp(36);
        // Slot captions are given at least 36dp and grow to the tallest one.
        for (TextView caption : slotCaptions) { caption.measure(View.MeasureSpec.makeMeasureSpec(slotWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); captionHeight = Math.max(captionHeight, caption.getMeasuredHeight()); }
        // Rows are rounded up: 5 slots in 3 columns gives (5 + 2) / 3 = 2 rows.
        rowHeight = dp(86) + captionHeight + gap; slotsHeight = ((slotButtons.length + columns - 1) / columns) * rowHeight;
        for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++) { measureExactly(slotButtons[slotIndex], slotWidth, dp(86)); measureExactly(slotCaptions[slotIndex], slotWidth, captionHeight); }
        // The field captionHeight, unlike the local one above, holds the card caption height that
        // layoutLegacy uses to place the page label.
        this.captionHeight = dp(48); for (TextView caption : cardCaptions) { caption.measure(View.MeasureSpec.makeMeasureSpec(width - dp(24), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); this.captionHeight = Math.max(this.captionHeight, caption.getMeasuredHeight()); }
        for (int cardIndex = 0; cardIndex < cardButtons.length; cardIndex++) { measureExactly(cardButtons[cardIndex], dp(132), dp(132)); measureExactly(cardCaptions[cardIndex], width - dp(24), this.captionHeight); }
        measureExactly(sourceButton, button, button); measureExactly(hearButton, button, button); measureExactly(removeButton, button, button); measureExactly(runButton, button, button); measureExactly(prevButton, button, button); measureExactly(nextButton, button, button);
        // Without a scene the title sits in a fixed 64dp header beside the source button; with a
        // scene the title sits to the right of the image and the header grows to fit the title
        // plus 64dp for the source button below it.
        if (sceneDrawable == null) measureExactly(titleView, width - dp(80), headerHeight); else { titleView.measure(View.MeasureSpec.makeMeasureSpec(Math.max(dp(48), width - imageHeight - dp(24)), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); headerHeight = Math.max(imageHeight, titleView.getMeasuredHeight() + dp(64)); }
        measureExactly(pageLabel, width - dp(116), Math.max(dp(42), measureTextHeight(pageLabel, width - dp(116))));
        // Measured once to get its wrapped height, then again exactly at that height or 48dp,
        // whichever is larger.
        materialButton.measure(View.MeasureSpec.makeMeasureSpec(width - dp(24), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); measureExactly(materialButton, width - dp(24), Math.max(dp(48), materialButton.getMeasuredHeight()));
        cardsHeight = dp(132) + this.captionHeight + pageLabel.getMeasuredHeight(); footerHeight = materialButton.getMeasuredHeight() + dp(60);
        setMeasuredDimension(width, headerHeight + slotsHeight + cardsHeight + footerHeight + gap * 3);
    }
    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Follows the same branch as onMeasure and relies on the fields it set.
        if (!visualMode) { layoutLegacy(); return; } if (isCompact()) { layoutCompact(); return; } int width = getWidth(), gap = dp(8), y = headerHeight + gap;
        for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++) {
            int slotX = gap + slotIndex * (slotButtons[slotIndex].getMeasuredWidth() + gap);
            placeView(slotButtons[slotIndex], slotX, y); placeView(slotCaptions[slotIndex], slotX, y + slotButtons[slotIndex].getMeasuredHeight());
        }
        y += slotsHeight + gap;
        for (int cardIndex = 0; cardIndex < cardButtons.length; cardIndex++) {
            // Read-mode cards sit left to right; otherwise every card is centred at the same spot,
            // since only one is visible.
            int x = readMode ? gap + cardIndex * (cardButtons[cardIndex].getMeasuredWidth() + gap) : (width - cardButtons[cardIndex].getMeasuredWidth()) / 2;
            placeView(cardButtons[cardIndex], x, y); placeView(cardCaptions[cardIndex], readMode ? x : dp(10), y + cardButtons[cardIndex].getMeasuredHeight());
        }
        // Card 0 stands in for all cards because every card is measured to the same size, so at
        // least one card must exist.
        int sliderY = y + cardButtons[0].getMeasuredHeight() + cardCaptions[0].getMeasuredHeight(); placeView(pageLabel, dp(58), sliderY);
        int controlY = y + Math.max(0, (cardButtons[0].getMeasuredHeight() - prevButton.getMeasuredHeight()) / 2);
        placeView(prevButton, dp(8), controlY); placeView(nextButton, width - dp(56), controlY);
        // The source button is laid over the top-right corner of the header.
        placeView(sourceButton, width - dp(60), dp(8)); y += cardsHeight + gap; placeView(materialButton, dp(6), y); y += materialButton.getMeasuredHeight();
        placeView(hearButton, width / 2 - dp(88), dp(4) + y); placeView(removeButton, width / 2 - dp(24), dp(4) + y); placeView(runButton, width / 2 + dp(40), dp(4) + y);
    }
    private void layoutCompact() {
        int width = getWidth(), gap = dp(4), y = headerHeight + gap;
        for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++) {
            int slotX = gap + slotIndex * (slotButtons[slotIndex].getMeasuredWidth() + gap);
            placeView(slotButtons[slotIndex], slotX, y); placeView(slotCaptions[slotIndex], slotX, y + slotButtons[slotIndex].getMeasuredHeight());
        }
        y += slotsHeight + gap;
        for (int cardIndex = 0; cardIndex < cardButtons.length; cardIndex++) {
            int x = readMode ? gap + cardIndex * (cardButtons[cardIndex].getMeasuredWidth() + gap) : (width - cardButtons[cardIndex].getMeasuredWidth()) / 2;
            placeView(cardButtons[cardIndex], x, y); placeView(cardCaptions[cardIndex], readMode ? x : dp(10), y + cardButtons[cardIndex].getMeasuredHeight());
        }
        placeView(pageLabel, dp(58), y + cardButtons[0].getMeasuredHeight() + cardCaptions[0].getMeasuredHeight());
        placeView(prevButton, dp(4), y + Math.max(0, (cardButtons[0].getMeasuredHeight() - prevButton.getMeasuredHeight()) / 2));
        // Aligning next to prevButton.getTop() only works because prevButton was laid out on the
        // previous line.
        placeView(nextButton, width - dp(52), prevButton.getTop());
        y += cardsHeight + gap; View[] controls = { sourceButton, hearButton, removeButton, runButton, materialButton };
        // The column count must match the divisor in measureCompact. In read mode hearButton is
        // GONE, leaving four controls.
        int columnCount = readMode ? 4 : 5;
        int columnWidth = (width - dp(8)) / columnCount; int visibleIndex = 0;
        // Hidden controls leave no gap in the bottom row.
        for (View control : controls) if (control.getVisibility() != View.GONE) {
            // Each control is centred in its column.
            placeView(control, dp(4) + visibleIndex * columnWidth + (columnWidth - control.getMeasuredWidth()) / 2, y);
            visibleIndex++;
        }
    }
    public void layoutLegacy() {
        int width = getWidth(), gap = dp(8), y = headerHeight;
        // Without a scene the title starts at the top left and the source button takes the
        // top-right corner.
        if (sceneDrawable == null) { placeView(titleView, dp(12), 0); placeView(sourceButton, width - dp(60), dp(8)); }
        else placeView(titleView, imageHeight + dp(12), Math.max(dp(8), (y - titleView.getMeasuredHeight() - dp(56)) / 2));
        // With a scene the source button is centred in the space right of the image, 8dp below the
        // title.
        if (sceneDrawable != null) placeView(sourceButton, imageHeight + (width - imageHeight - dp(48)) / 2,
                Math.max(dp(8), (y - titleView.getMeasuredHeight() - dp(56)) / 2) + titleView.getMeasuredHeight() + dp(8));
        for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++) {
            // Slots fill the grid row by row: with 3 columns, slot 4 lands in column 1 of row 1.
            int slotX = gap + (slotIndex % columns) * (slotButtons[slotIndex].getMeasuredWidth() + gap), slotY = y + (slotIndex / columns) * rowHeight;
            placeView(slotButtons[slotIndex], slotX, slotY); placeView(slotCaptions[slotIndex], slotX, slotY + dp(86));
        }
        y += slotsHeight + gap;
        // All cards are stacked at one centred position, since only the current one is visible
        // outside read mode.
        for (int cardIndex = 0; cardIndex < cardButtons.length; cardIndex++) { placeView(cardButtons[cardIndex], (width - dp(132)) / 2, y); placeView(cardCaptions[cardIndex], dp(12), y + dp(132)); }
        // The page label goes below the card and the tallest card caption.
        placeView(prevButton, dp(8), y + dp(42)); placeView(nextButton, width - dp(56), y + dp(42)); placeView(pageLabel, dp(58), y + dp(132) + captionHeight);
        y += cardsHeight + gap; placeView(materialButton, dp(12), y); y += materialButton.getMeasuredHeight() + gap;
        placeView(hearButton, width / 2 - dp(88), y); placeView(removeButton, width / 2 - dp(24), y); placeView(runButton, width / 2 + dp(40), y);
    }
    @Override public void dispatchDraw(Canvas canvas) {
        // Runs after the children are drawn so the playback highlight and the drag image appear on
        // top of the buttons.
        super.dispatchDraw(canvas); if (!readMode && callback.progress() >= 0) {
            // Progress picks a step: indexed with 4 values and progress 0.6 reads values[2] as the
            // slot; non-indexed with 3 slots, 0.5 gives slot 1 and 1.0 is clamped to slot 2.
            int selectedSlot = indexedSlots
                    ? callback.values().optInt(Math.min(callback.values().length() - 1, (int) (callback.progress() * callback.values().length())), -1)
                    : Math.min(slotButtons.length - 1, (int) (callback.progress() * slotButtons.length));
            // A -1 from an unplaced card is clamped to slot 0.
            View target = slotButtons[Math.max(0, Math.min(slotButtons.length - 1, selectedSlot))];
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(4)); paint.setColor(0xffd59b26);
            canvas.drawRoundRect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom(), dp(12), dp(12), paint);
            // The paint is shared with onDraw and drawCardFrame, which expect it left in FILL
            // style.
            paint.setStyle(Paint.Style.FILL);
        }
        // The dragged card follows the finger.
        if (dragging && dragCard >= 0) drawClipped(cardButtons[dragCard].getDrawable(), canvas, new RectF(touchX - dp(40), touchY - dp(40), touchX + dp(40), touchY + dp(40)));
    }
    @Override public boolean accepts(int availableHeight) {
        // A height of 0 or less means no limit. Returning false when nothing changed lets the
        // caller stop instead of forcing layout again.
        int height = availableHeight <= 0 ? Integer.MAX_VALUE : availableHeight; if (height == maxHeight) return false;
        maxHeight = height; LayoutRequester.forceLayoutUpTree(this); return true;
    }
    /**
     * onDraw runs before the children, so the frames here show through the buttons' transparent
     * backgrounds.
     */
    @Override public void onDraw(Canvas canvas) {
        canvas.drawColor(0xfffffaed);
        // The visual scene spans the header; the legacy scene is drawn at the left, vertically
        // centred in the header.
        if (!readMode && sceneDrawable != null) drawClipped(sceneDrawable, canvas,
                visualMode ? new RectF(dp(8), 0, getWidth() - dp(8), headerHeight)
                        : new RectF(dp(8), (headerHeight - imageHeight) / 2f, imageHeight, (headerHeight + imageHeight) / 2f));
        if (readMode) {
            // The rail sits at 56% of the header height. Progress is clamped to 0..1, so a
            // negative value puts the thumb at the start; at width 400 and density 1, progress 0.5
            // gives cx = 35 + 300 × 0.5 = 185.
            float railY = headerHeight * .56f;
            paint.setColor(0xffdcc78e); paint.setStrokeWidth(dp(5));
            canvas.drawLine(dp(44), railY, getWidth() - dp(50), railY, paint);
            float progress = Math.max(0, Math.min(1, callback.progress()));
            float cx = dp(35) + (getWidth() - dp(100)) * progress;
            drawClipped(sliderThumb, canvas, new RectF(cx - dp(28), dp(9), cx + dp(28), dp(78)));
        }
        for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++) {
            // The highlighted slot is the current card's slot on indexed panels and the current
            // slot otherwise.
            boolean selected = slotIndex == (indexedSlots ? callback.values().optInt(callback.currentCard(), -1) : callback.currentSlot());
            drawCardFrame(canvas, slotButtons[slotIndex], selected);
            // Empty slots show their 1-based number, centred vertically by offsetting the baseline
            // by half of ascent plus descent.
            if (slotCardIndex(slotIndex) < 0) {
                paint.setColor(0xffaa9869); paint.setTextSize(dp(26)); paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(Integer.toString(slotIndex + 1), (slotButtons[slotIndex].getLeft() + slotButtons[slotIndex].getRight()) / 2f,
                        slotButtons[slotIndex].getTop() + slotButtons[slotIndex].getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
            }
        }
        // On indexed panels each used slot gets a badge with the number of cards placed in it.
        if (indexedSlots) for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++) {
            int uses = countSlotUses(slotIndex); if (uses <= 0) continue;
            View slot = slotButtons[slotIndex]; float cx = slot.getRight() - dp(14), cy = slot.getTop() + dp(14);
            paint.setColor(0xff327854); canvas.drawCircle(cx, cy, dp(12), paint); paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(dp(14));
            canvas.drawText(Integer.toString(uses), cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
        }
        // Only visible cards get a frame; in read mode the card in values()[0] is highlighted,
        // since read-mode taps always place into slot 0.
        for (int cardIndex = 0; cardIndex < cardButtons.length; cardIndex++)
            if (cardButtons[cardIndex].getVisibility() == View.VISIBLE)
                drawCardFrame(canvas, cardButtons[cardIndex], readMode && callback.values().optInt(0, -1) == cardIndex);
    }
    /**
     * Every event is consumed here and super is never called, so children get no touches; their
     * clicks are fired by performClick on release.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // resetGesture leaves gestureCancelled set to true, so it is cleared right after for
            // the new gesture.
            resetGesture();
            gestureCancelled = false; touchDownX = touchX = event.getX(); touchDownY = touchY = event.getY();
            // Children are searched from last to first, so the topmost one under the finger wins.
            for (int index = getChildCount() - 1; index >= 0; index--) {
                View child = getChildAt(index); if (child.isEnabled() && child.isClickable()
                        && hitTest(child, touchDownX, touchDownY)) { pressedView = child; break; }
            }
            if (pressedView != null) {
                pressedView.setPressed(true); pressedView.setScaleX(.94f); pressedView.setScaleY(.94f);
                for (int cardIndex = 0; cardIndex < cardButtons.length; cardIndex++)
                    if (pressedView == cardButtons[cardIndex]) dragCard = cardIndex;
                // A pressed card may become a drag, so the parent is asked not to take over the
                // gesture, for example to scroll.
                if (dragCard >= 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            // ACTION_DOWN is consumed even when nothing was hit, so the remaining events of the
            // gesture still arrive.
            return true;
        } else if (gestureCancelled) return true; else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() > 1 || (!callback.canInteract() && pressedView != runButton)) { resetGesture(); return true; } else if (action == MotionEvent.ACTION_MOVE) {
            // Moving past the touch slop turns a card press into a drag; any other press is
            // cancelled, so a sliding finger never produces a click.
            touchX = event.getX(); touchY = event.getY(); if (Math.hypot(touchX - touchDownX, touchY - touchDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                if (dragCard >= 0 && callback.canInteract()) { dragging = true; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); invalidate(); }
                else resetGesture();
            }
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            // Gesture state is copied before resetGesture clears it.
            View releasedView = pressedView; int releasedCard = dragCard; boolean wasDragging = dragging, clicked = false;
            int releasedSlot = -1;
            // When several slots contain the point, the last one wins.
            for (int slotIndex = 0; slotIndex < slotButtons.length; slotIndex++)
                if (hitTest(slotButtons[slotIndex], event.getX(), event.getY())) releasedSlot = slotIndex;
            // A click requires the release to land inside the view that was pressed.
            clicked = releasedView != null && hitTest(releasedView, event.getX(), event.getY()); resetGesture();
            // A drag never also counts as a click; it places the card only when dropped on a slot
            // and the callback allows that card.
            if (wasDragging) { if (releasedSlot >= 0 && callback.canInteract() && callback.canPlace(releasedCard)) callback.placeCard(releasedCard, releasedSlot); return true; }
            // performClick runs the listener attached in addIconButton or on materialButton.
            if (clicked && releasedView.isEnabled()) releasedView.performClick(); return true;
        }
        return true;
    }
    /**
     * Undoes press feedback, releases the parent's intercept block and marks the gesture cancelled
     * so later events are ignored until the next ACTION_DOWN.
     */
    public void resetGesture() { if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false); if (pressedView != null) { pressedView.setPressed(false); pressedView.setScaleX(1f); pressedView.setScaleY(1f); } pressedView = null; gestureCancelled = true; dragging = false; dragCard = -1; invalidate(); }
    /**
     * Losing window focus or being detached ends a gesture so no child is left pressed and scaled
     * down.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (!hasFocus) resetGesture(); }
    @Override public void onDetachedFromWindow() { resetGesture(); super.onDetachedFromWindow(); }
    /**
     * Compact layout applies only to visual panels that have been given a finite height.
     */
    public final boolean isCompact() { return visualMode && maxHeight < Integer.MAX_VALUE; }
    /**
     * Rounds dp to pixels: at density 2.625, dp(48) is 126.
     */
    public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Draws a filled rounded frame and then its outline, thicker when selected, and leaves the
     * paint in FILL style.
     */
    public void drawCardFrame(Canvas canvas, View view, boolean selected) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(selected ? 0xffe5f2db : 0xfffff8e6);
        RectF bounds = new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        canvas.drawRoundRect(bounds, dp(12), dp(12), paint); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(selected ? 3 : 1)); paint.setColor(selected ? 0xff327854 : 0xffc2ab76);
        canvas.drawRoundRect(bounds, dp(12), dp(12), paint); paint.setStyle(Paint.Style.FILL);
    }
    public void drawClipped(Drawable drawable, Canvas canvas, RectF bounds) {
        // Bounds are saved and restored because the drawable may belong to a button that keeps its
        // own bounds.
        if (drawable == null) return; Rect original = new Rect(drawable.getBounds());
        drawable.setBounds(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
        // The canvas is saved and restored around the rounded 12dp clip so it does not affect
        // later drawing.
        int save = canvas.save(); Path clip = new Path(); clip.addRoundRect(bounds, dp(12), dp(12), Path.Direction.CW);
        canvas.clipPath(clip); drawable.draw(canvas); canvas.restoreToCount(save); drawable.setBounds(original);
    }
    /**
     * Uses the measured size, so the view must be measured before it is placed.
     */
    public void placeView(View view, int left, int top) { view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight()); }
    /**
     * Sizes are floored at 1px, so a zero or negative width never reaches measure.
     */
    public void measureExactly(View view, int width, int height) { view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, width), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Math.max(1, height), View.MeasureSpec.EXACTLY)); }
    public ImageButton addIconButton(String tag, String description, Drawable image, Runnable action) {
        ImageButton button = new ImageButton(getContext()); button.setTag(tag); button.setContentDescription(description); button.setImageDrawable(image);
        // The transparent background lets the frame drawn in onDraw show behind the icon.
        button.setScaleType(ImageView.ScaleType.FIT_CENTER); button.setBackgroundColor(0x00000000); button.setPadding(dp(4), dp(4), dp(4), dp(4));
        button.setFocusable(true); button.setOnClickListener(view -> action.run()); addView(button); return button;
    }
    public TextView addCaption(String text) {
        TextView caption = new TextView(getContext()); caption.setText(text); caption.setTextSize(16); caption.setTextColor(0xff423a28);
        // Visual-mode captions are capped at two lines; legacy captions wrap freely.
        caption.setGravity(Gravity.CENTER); caption.setIncludeFontPadding(false); caption.setMaxLines(visualMode ? 2 : Integer.MAX_VALUE);
        caption.setBackgroundColor(0x00000000); caption.setPadding(dp(3), 0, dp(3), 0); addView(caption); return caption;
    }
    /**
     * Hidden views never match. Bounds are half-open and taken from layout, so the 0.94 press
     * scale does not change the hit area.
     */
    public boolean hitTest(View view, float x, float y) { return view.getVisibility() == View.VISIBLE && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom(); }
    /**
     * Any role not listed falls through to the last label.
     */
    public String roleLabel(String role) { return role.equals("sentence") ? "\u4e00\u53e5\u8bdd" : role.equals("object") ? "\u7269\u54c1" : role.equals("reason") ? "\u4e00\u4e2a\u7406\u7531" : role.equals("proposal") ? "\u4e00\u4e2a\u529e\u6cd5" : role.equals("claim") ? "\u4e00\u4e2a\u60f3\u6cd5" : role.equals("clue") ? "\u6545\u4e8b\u7ebf\u7d22" : "\u8981\u53bb\u7684\u5730\u65b9"; }

    /**
     * A round play or stop icon drawn in code from a shifted back circle, a rim, an inner disc and
     * either a rounded square or a triangle.
     */
    public static final class PlayIconDrawable extends Drawable {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); public final boolean showStop;
        public PlayIconDrawable(boolean showStop) { this.showStop = showStop; }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds(); float centerX = bounds.exactCenterX(), centerY = bounds.exactCenterY();
            // The radius is 43% of the shorter side: a 48×48 bounds gives about 20.6.
            float radius = Math.min(bounds.width(), bounds.height()) * .43f;
            paint.setColor(0xffbd8b39); canvas.drawCircle(centerX, centerY + radius * .07f, radius, paint);
            paint.setColor(0xfff3cf74); canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setColor(0xff36794e); canvas.drawCircle(centerX, centerY, radius * .85f, paint);
            paint.setColor(0xfffff1ce);
            if (showStop) canvas.drawRoundRect(centerX - radius * .32f, centerY - radius * .32f,
                    centerX + radius * .32f, centerY + radius * .32f, radius * .08f, radius * .08f, paint);
            else { Path triangle = new Path(); triangle.moveTo(centerX - radius * .22f, centerY - radius * .43f);
                triangle.lineTo(centerX + radius * .43f, centerY); triangle.lineTo(centerX - radius * .22f, centerY + radius * .43f);
                triangle.close(); canvas.drawPath(triangle, paint); }
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Reports TRANSLUCENT because the circle leaves the corners of the bounds undrawn.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
