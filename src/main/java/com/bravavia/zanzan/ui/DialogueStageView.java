/*
 * Builds a vertical panel for one step of a dialogue held by a ConversationView, rebuilding all of
 * its child views from the shared state array whenever refresh sees a changed key. refresh adds a
 * progress line and an absolutely positioned FrameLayout body, then picks one screen: cue text
 * while reviewing, the scene until it has been heard, the reply once the cue is read and no new
 * choice is pending, and the card choices otherwise. Every clickable view goes through bindClick,
 * which ties its action to the current revision and state array, so handlers from an earlier build
 * do nothing. onMeasure switches compact mode by width and, when accepts has set a height limit,
 * shrinks the body to fit; dispatchTouchEvent cancels taps that turn into slides or multi-touch.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

/**
 * Implements IndexCheck through accepts, which records the height limit used by
 * layoutCaptionAndScene and onMeasure.
 */
public final class DialogueStageView extends LinearLayout implements IndexCheck {
    public final ConversationView conversation;
    /**
     * Height limit from accepts; Integer.MAX_VALUE means no limit, which skips the second measure
     * pass in onMeasure and the budget cut in layoutCaptionAndScene.
     */
    public int maxHeight = Integer.MAX_VALUE;
    /**
     * focused mirrors window focus and gates clicks and touches; reviewing shows the cue screen;
     * choiceMade keeps the choice screen after the cue is read; compact is set in onMeasure from
     * the viewport width.
     */
    public boolean focused = true, reviewing, choiceMade, compact;
    /**
     * Key of the last build; cleared to force the next refresh to rebuild even if the state looks
     * unchanged.
     */
    public String lastKey = "";
    /**
     * Array instance of the last build, compared by reference, so a new array from the state
     * forces a rebuild even when its text is equal.
     */
    public JSONArray lastState;
    /**
     * Bumped on each rebuild and reset; click handlers stamped with an older value ignore clicks.
     */
    public int revision;
    /**
     * bodyLayout is recreated on every refresh; sceneView is the main picture of the current
     * screen, or null, and is what invalidateScene redraws.
     */
    public FrameLayout bodyLayout; public SceneView sceneView;
    /**
     * Per-gesture touch state, set on ACTION_DOWN: touchConsumed swallows the rest of a cancelled
     * gesture, scrolling passes it through untouched.
     */
    public boolean touchConsumed, scrolling; public float downX, downY;

    /**
     * Builds the first screen at once; compact is still false here, so the first onMeasure that
     * finds a narrow width rebuilds it.
     */
    public DialogueStageView(Context context, ConversationView conversation) {
        super(context);
        this.conversation = conversation;
        setOrientation(VERTICAL);
        setTag("conversation278-panel");
        refresh();
    }

    /**
     * Sizes the scene picture and the caption under it to the width and height budget; it only
     * acts when both tagged views exist, as on the scene screen. Example at density 2, font scale
     * 1, not compact, no limit, width 616 with 8dp side padding: capWidth 584, capHeight at least
     * 68, budget 800, scene = max(128, min(min(640, 389), 732)) = 389, body 457.
     */
    private void layoutCaptionAndScene(int width) {
        TextView caption = findViewWithTag("cv-source-caption");
        View hear = findViewWithTag("cv-hear");
        if (caption == null || hear == null) return;
        int capWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
        caption.measure(MeasureSpec.makeMeasureSpec(capWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int capHeight = Math.max(scaledPx(34), caption.getMeasuredHeight());
        int visualCap = dp(compact ? 240 : 400);
        // With a limit, the budget subtracts padding, the progress row (28), one bottom button
        // (48) and its 6dp margin, so scene and caption fit under the remaining rows.
        int boardBudget = maxHeight != Integer.MAX_VALUE ? Math.min(visualCap, maxHeight - getPaddingTop() - getPaddingBottom() - scaledPx(28) - scaledPx(48) - dp(6)) : visualCap;
        // The scene never drops below 64dp even when the budget is smaller; onMeasure's second
        // pass trims the body afterwards.
        int sceneHeight = Math.max(dp(64), Math.min(Math.min(dp(compact ? 190 : 320), capWidth * 2 / 3), boardBudget - capHeight));
        FrameLayout.LayoutParams sceneParams = (FrameLayout.LayoutParams) hear.getLayoutParams();
        FrameLayout.LayoutParams caption2 = (FrameLayout.LayoutParams) caption.getLayoutParams();
        // Params are only written when changed, and the view is marked for layout so the next
        // measure picks up the new size.
        if (sceneParams.height != sceneHeight) { sceneParams.height = sceneHeight; hear.forceLayout(); }
        // The caption sits directly below the scene by using the scene height as its top margin.
        if (caption2.topMargin != sceneHeight || caption2.height != capHeight) { caption2.topMargin = sceneHeight; caption2.height = capHeight; caption.forceLayout(); }
        bodyLayout.getLayoutParams().height = sceneHeight + capHeight;
    }

    /**
     * Wires a view's click to action; revision and state array are read now, at build time, so any
     * later rebuild or state swap turns this handler into a no-op.
     */
    public void bindClick(View view, Runnable action, boolean enabled) {
        // Only scene pictures get the extra press feedback; buttons and cards carry a ripple
        // background from choiceBackground.
        if (view instanceof SceneView) FocusHelper.applyPressFeedback(view);
        int snapshotRevision = revision; JSONArray snapshotState = getStateArray();
        view.setFocusable(true); view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES); view.setEnabled(enabled);
        // Clicks from a stale layout or a changed state are ignored.
        view.setOnClickListener(clicked -> { if (snapshotRevision == revision && snapshotState == getStateArray() && focused && conversation.state.isInteractive()) action.run(); });
    }

    /**
     * Bottom rows go directly into the panel below the body, not into bodyLayout; their height of
     * 44 or 48 is scaled with the font.
     */
    public void addBottomButton(View button) { addView(button, new LayoutParams(MATCH_PARENT, scaledPx(isVisualMode() ? 44 : 48)) {{ topMargin = dp(6); }}); }
    public boolean canInteract() { return focused && conversation.canInteract(); }

    /**
     * Voids pending click handlers and clears lastKey so the next refresh rebuilds
     * unconditionally.
     */
    public void resetState() { revision++; lastKey = ""; }

    // Maps a slot to a card index through "choiceOrder278" when it is a valid permutation.
    public int resolveChoiceIndex(int displayIndex, int length) {
        JSONArray order = conversation.getCurrentDialogue().optJSONArray("choiceOrder278");
        // A missing array, or one of another length, leaves display order unchanged.
        if (order == null || order.length() != length) return displayIndex;
        boolean[] seen = new boolean[length];
        for (int index = 0; index < length; index++) {
            Object raw = order.opt(index); int value = order.optInt(index, -1);
            // Each entry must be an integral number in range and not yet seen; [1, 1, 0] fails on
            // the repeat, 1.5 fails the double check and a string "1" fails the Number test, each
            // falling back to the slot itself.
            if (!(raw instanceof Number) || ((Number) raw).doubleValue() != (double) value || value < 0 || value >= length || seen[value]) return displayIndex;
            seen[value] = true;
        }
        // With order [2, 0, 1], slot 0 shows card 2 and slot 2 shows card 1.
        return order.optInt(displayIndex);
    }

    /**
     * Builds the card-choice screen: a header row with the scene and a review button, a row of
     * equal-width cards, the selected words and a send button. In full visual mode it hands off to
     * the stacked layout.
     */
    public void showChoices() {
        if (isFullVisual()) { showCompactChoices(); return; }
        LinearLayout q = new LinearLayout(getContext()); q.setGravity(Gravity.CENTER_VERTICAL);
        q.addView(sceneView = new SceneView(conversation.getCurrentDialogue().optString("scene278"), false), new LinearLayout.LayoutParams(dp(92), dp(isLargeFont() ? 28 : compact ? 44 : 61)));
        // Review clears the conversation state and reopens the cue screen through refresh.
        q.addView(createButton("再看故事", "cv-review", () -> { conversation.resetState(); reviewing = true; refresh(); }, canInteract()), new LinearLayout.LayoutParams(0, scaledPx(isLargeFont() ? 28 : 44), 1));
        addToBody(q, 0, Math.max(dp(isLargeFont() ? 28 : compact ? 45 : 64), scaledPx(isLargeFont() ? 28 : 44)));
        JSONArray cards = conversation.getCurrentDialogue().optJSONArray("cards");
        JSONArray art = conversation.getCurrentDialogue().optJSONArray("art278");
        JSONArray reviewText = conversation.getCurrentDialogue().optJSONArray("captions278");
        // Cards start 8dp below the header; the header takes the larger of a dp and a font-scaled
        // height so neither the picture nor the button text is cut.
        int cardTop = Math.max(dp(isLargeFont() ? 28 : compact ? 45 : 64), scaledPx(isLargeFont() ? 28 : 44)) + dp(8);
        // Image height by precedence: large font 40, compact 45, the largeChoices280 flag with
        // font scale at most 1.2 gives 90, else 60 (all dp).
        int choiceImageHeight = dp(isLargeFont() ? 40 : compact ? 45 : conversation.conversation.optBoolean("largeChoices280") && getResources().getConfiguration().fontScale <= 1.2f ? 90 : 60);
        int choiceRowHeight = choiceImageHeight + scaledPx(isLargeFont() ? 46 : 50);
        LinearLayout grid = new LinearLayout(getContext());
        for (int slot = 0; slot < cards.length(); slot++) {
            // Tag, selection, art and caption all use the mapped index, so a card keeps its
            // identity whatever slot it is shown in.
            int displayIndex = resolveChoiceIndex(slot, cards.length());
            LinearLayout choice = new LinearLayout(getContext());
            choice.setOrientation(VERTICAL); choice.setTag("cv-choice:" + displayIndex);
            // The selected card index is kept in the state array at dialogue index plus 6.
            choice.setSelected(getStateArray().optInt(conversation.getDialogueIndex() + 6) == displayIndex); choice.setBackground(choiceBackground(choice.isSelected()));
            choice.addView(new SceneView(art.optString(displayIndex), true), new LinearLayout.LayoutParams(MATCH_PARENT, choiceImageHeight));
            // captions278 is shown when present, otherwise the card text; the card text is still
            // used for the accessibility description.
            String choiceLabel = cards.optJSONObject(displayIndex).optString("text"); choice.addView(createTextView(reviewText.optString(displayIndex, choiceLabel), 15), new LinearLayout.LayoutParams(MATCH_PARENT, scaledPx(isLargeFont() ? 46 : 50)));
            choice.setContentDescription(choiceLabel + "，点图选择并听一听");
            bindClick(choice, () -> { choiceMade = true; conversation.selectCard(displayIndex); }, canInteract());
            // Children are hidden from accessibility so the card is announced once, by its own
            // description.
            for (int i = 0; i < choice.getChildCount(); i++) choice.getChildAt(i).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, choiceRowHeight, 1); lp.setMargins(dp(3), dp(3), dp(3), dp(3)); grid.addView(choice, lp);
        }
        addToBody(grid, cardTop, dp(6) + choiceRowHeight);
        // A negative index means nothing is chosen yet: the prompt is shown and the send button
        // stays disabled.
        int selected = getStateArray().optInt(conversation.getDialogueIndex() + 6);
        TextView reply = createTextView(selected < 0 ? "点图选一句，先听听怎么说" : cards.optJSONObject(selected).optString("text"), 16);
        reply.setTag("cv-selected-words");
        if (isVisualMode()) {
            ScrollView scroll = new ScrollView(getContext()); scroll.setTag("cv-selected-scroll"); scroll.setFillViewport(true); scroll.addView(reply, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // On a press inside a reply area that can scroll, the parent is told not to intercept,
            // so the drag scrolls this view; returning false keeps normal handling.
            scroll.setOnTouchListener((view, touch) -> { if (touch.getActionMasked() == MotionEvent.ACTION_DOWN && (view.canScrollVertically(1) || view.canScrollVertically(-1))) view.getParent().requestDisallowInterceptTouchEvent(true); return false; });
            addToBody(scroll, cardTop + choiceRowHeight + dp(12), scaledPx(100));
        } else addToBody(reply, cardTop + choiceRowHeight + dp(12), scaledPx(100));
        // While submitted the label switches to its in-progress form; sending clears choiceMade so
        // the next refresh can leave the choice screen.
        addBottomButton(createButton(conversation.isSubmitted() ? "正在告诉" + getSpeakerName() + "…" : "告诉" + getSpeakerName(), "cv-send", () -> { choiceMade = false; conversation.submitAnswer(); }, canInteract() && selected >= 0));
    }

    /**
     * Stacked variant for full visual mode: one full-width row per card with a small picture and
     * caption, a scrollable selection box and the send button.
     */
    public void showCompactChoices() {
        int sceneHeight = Math.max(dp(44), scaledPx(32));
        LinearLayout q = new LinearLayout(getContext()); q.setGravity(Gravity.CENTER_VERTICAL);
        q.addView(sceneView = new SceneView(conversation.getCurrentDialogue().optString("scene278"), false), new LinearLayout.LayoutParams(dp(64), dp(40)));
        q.addView(createButton("再看故事", "cv-review", () -> { conversation.resetState(); reviewing = true; refresh(); }, canInteract()), new LinearLayout.LayoutParams(0, sceneHeight, 1));
        addToBody(q, 0, sceneHeight);
        JSONArray cards = conversation.getCurrentDialogue().optJSONArray("cards"), art = conversation.getCurrentDialogue().optJSONArray("art278"), text = conversation.getCurrentDialogue().optJSONArray("captions278");
        // Rows are at least 48dp tall and grow with font scale once 36 scaled px exceeds that.
        int top = sceneHeight + dp(6), rowHeight = Math.max(dp(48), scaledPx(36)); LinearLayout stack = new LinearLayout(getContext()); stack.setOrientation(VERTICAL);
        for (int i = 0; i < cards.length(); i++) {
            int displayIndex = resolveChoiceIndex(i, cards.length()); String choiceLabel = cards.optJSONObject(displayIndex).optString("text");
            LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); row.setTag("cv-choice:" + displayIndex); row.setSelected(getStateArray().optInt(conversation.getDialogueIndex() + 6) == displayIndex); row.setBackground(choiceBackground(row.isSelected()));
            row.addView(new SceneView(art.optString(displayIndex), true), new LinearLayout.LayoutParams(dp(54), dp(44))); TextView caption = createTextView(text.optString(displayIndex, choiceLabel), 15); caption.setGravity(Gravity.CENTER_VERTICAL); row.addView(caption, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)); row.setContentDescription(choiceLabel + "，点图选择并听一听");
            bindClick(row, () -> { choiceMade = true; conversation.selectCard(displayIndex); }, canInteract()); for (int j = 0; j < row.getChildCount(); j++) row.getChildAt(j).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, rowHeight); lp.bottomMargin = dp(6); stack.addView(row, lp);
        }
        // Each row takes its height plus its 6dp bottom margin; at density 2 and scale 1 a row is
        // 96 px, so three cards give (96 + 12) × 3 = 324 px.
        int listHeight = (rowHeight + dp(6)) * cards.length(); addToBody(stack, top, listHeight); int selected = getStateArray().optInt(conversation.getDialogueIndex() + 6);
        TextView reply = createTextView(selected < 0 ? "点图选一句，先听听怎么说" : cards.optJSONObject(selected).optString("text"), 16); reply.setTag("cv-selected-words");
        ScrollView scroll = new ScrollView(getContext()); scroll.setTag("cv-selected-scroll"); scroll.setFillViewport(true); scroll.addView(reply, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        scroll.setOnTouchListener((view, touch) -> { if (touch.getActionMasked() == MotionEvent.ACTION_DOWN && (view.canScrollVertically(1) || view.canScrollVertically(-1))) view.getParent().requestDisallowInterceptTouchEvent(true); return false; });
        // The selection box starts right after the list and is 80 scaled px tall.
        addToBody(scroll, top + listHeight, scaledPx(80)); addBottomButton(createButton(conversation.isSubmitted() ? "正在告诉" + getSpeakerName() + "…" : "告诉" + getSpeakerName(), "cv-send", () -> { choiceMade = false; conversation.submitAnswer(); }, canInteract() && selected >= 0));
    }

    /**
     * Large font only counts in visual mode, and only from font scale 1.3 up.
     */
    public boolean isLargeFont() { return isVisualMode() && getResources().getConfiguration().fontScale >= 1.3f; }

    /**
     * Rounds to whole pixels; at density 2.625, dp(6) is 15.75, giving 16.
     */
    public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Rounded card fill with a ripple on press; selected cards get a different fill and stroke
     * colour and a 2dp stroke instead of 1dp.
     */
    public Drawable choiceBackground(boolean selected) {
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(selected ? 0xFFD9EBC8 : 0xFFF1EAD8); fill.setCornerRadius(dp(17)); fill.setStroke(dp(selected ? 2 : 1), selected ? 0xFF527E51 : 0xFFDBCFAD);
        return new RippleDrawable(ColorStateList.valueOf(0x22527E51), fill, null);
    }

    /**
     * Redraws the main picture, for example to move the progress dot; does nothing when the screen
     * has none.
     */
    public void invalidateScene() { if (sceneView != null) sceneView.invalidate(); }

    /**
     * Needs both compact width and the visualConversation388 flag; isVisualMode reads a different
     * flag.
     */
    public boolean isFullVisual() {
        return compact && conversation.conversation.optBoolean("visualConversation388");
    }

    public static final class CaptionTextView extends AppCompatTextView {
        public CaptionTextView(Context context) { super(context); }
    }

    /**
     * Common text view for labels, captions and buttons: centred, fixed dark colour, size in sp so
     * it follows font scale.
     */
    public TextView createTextView(String str, int sp) {
        TextView tv = new CaptionTextView(getContext());
        tv.setText(str);
        tv.setTextSize(sp);
        tv.setTextColor(0xFF423B2C);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(6), dp(4), dp(6), dp(4));
        tv.setIncludeFontPadding(true);
        return tv;
    }

    /**
     * Picture view that clips its drawable to a rounded rectangle and, while an answer is
     * submitted, overlays a moving progress dot.
     */
    public final class SceneView extends View {
        public final Drawable image; public final boolean speakable; public final Path clipPath = new Path(); public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Pictures are hidden from accessibility by default; callers that make one clickable give
         * it a description.
         */
        public SceneView(String src, boolean speakable) { super(DialogueStageView.this.getContext()); this.image = new ResourceDrawable(getContext(), src); this.speakable = speakable; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override public void onDraw(Canvas canvas) {
            // save and restoreToCount bracket the clip so it does not leak into later drawing; the
            // path is rewound on each draw to follow size changes.
            int restore = canvas.save(); clipPath.rewind(); clipPath.addRoundRect(0, 0, getWidth(), getHeight(), dp(16), dp(16), Path.Direction.CW); canvas.clipPath(clipPath);
            image.setBounds(0, 0, getWidth(), getHeight()); image.draw(canvas);
            // Progress dot while the answer is being told.
            if (conversation.isSubmitted()) { paint.setColor(0xFFD49C37); canvas.drawCircle(getWidth() * (0.10f + conversation.getProgress() * 0.80f), getHeight() * 0.85f, dp(6), paint); }
            canvas.restoreToCount(restore);
        }
    }

    /**
     * Builds the cue screen opened by review. In large font the text gets a 160dp scroll box with
     * back and confirm side by side; otherwise a 125dp picture, the text, a back button and a
     * confirm button at the bottom.
     */
    public void showCue() {
        if (isLargeFont()) {
            ScrollView scroll = new ScrollView(getContext()); scroll.setTag("cv-cue-scroll");
            TextView cue = createTextView(conversation.getCurrentDialogue().optString("cue"), 18); cue.setTag("cv-full-cue");
            scroll.addView(cue, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); addToBody(scroll, 0, dp(160));
            LinearLayout actions = new LinearLayout(getContext());
            actions.addView(createButton("返回", "cv-read-back", () -> { reviewing = false; refresh(); }, true), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            // Confirming only leaves review when markRead returns true; choiceMade then copies the
            // read bit, so refresh does not fall through to the reply screen either way.
            actions.addView(createButton("我看到了", "cv-read-confirm", () -> { if (conversation.markRead()) { reviewing = false; choiceMade = isCueRead(); refresh(); } }, conversation.state.isInteractive() && !conversation.isSubmitted()), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            addBottomButton(actions); return;
        }
        addToBody(sceneView = new SceneView(conversation.getCurrentDialogue().optString("scene278"), false), 0, dp(125));
        ScrollView scroll = new ScrollView(getContext()); scroll.setTag("cv-cue-scroll");
        TextView cue = createTextView(conversation.getCurrentDialogue().optString("cue"), 18); cue.setTag("cv-full-cue");
        scroll.addView(cue, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The text starts 8dp under the picture; its height mixes a fixed 65dp with 50 scaled px
        // so larger fonts get more room.
        int cueTop = dp(125 + 8), cueHeight = dp(65) + scaledPx(50); addToBody(scroll, cueTop, cueHeight);
        // Back stays enabled regardless of state, so review can always be left.
        addToBody(createButton("返回", "cv-read-back", () -> { reviewing = false; refresh(); }, true), dp(190) + scaledPx(80), scaledPx(44));
        addBottomButton(createButton("我看到了", "cv-read-confirm", () -> { if (conversation.markRead()) { reviewing = false; choiceMade = isCueRead(); refresh(); } }, conversation.state.isInteractive() && !conversation.isSubmitted()));
    }

    /**
     * Tests the current dialogue's bit in state slot 3; the reply screen uses it to choose between
     * offering another choice and acknowledging or moving on.
     */
    public boolean canChangeSentence() { return (getStateArray().optInt(3) & conversation.getCurrentBit()) != 0; }

    /**
     * Builds the reply screen: the speaker picture replays the reply, the reply text scrolls, a
     * row offers replay plus either a new choice or acknowledge, and a bottom button reflects
     * progress.
     */
    public void showReply() {
        if (isLargeFont()) {
            // When replyArt278 is missing, a fixed default picture id is used.
            sceneView = new SceneView(conversation.getCurrentDialogue().optString("replyArt278", "v228:cast:2"), true); sceneView.setTag("cv-reply-hear"); sceneView.setContentDescription(getSpeakerName() + "，点图听回复"); bindClick(sceneView, conversation::playReply, canInteract());
            LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(sceneView, new LinearLayout.LayoutParams(dp(40), dp(40)));
            ScrollView scroll = new ScrollView(getContext()); scroll.setTag("cv-reply-scroll"); scroll.setFillViewport(true); TextView reply = createTextView(conversation.getSelectedCard().optString("reply"), 17); reply.setTag("cv-reply");
            scroll.addView(reply, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); row.addView(scroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            addToBody(row, 0, dp(96));
            scroll.setOnTouchListener((view, event) -> { if (event.getActionMasked() == MotionEvent.ACTION_DOWN && (view.canScrollVertically(1) || view.canScrollVertically(-1))) view.getParent().requestDisallowInterceptTouchEvent(true); return false; });
            LinearLayout choices = new LinearLayout(getContext());
            choices.addView(createButton("再听回复", "cv-listen-reply", conversation::playReply, canInteract()), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            // With the slot-3 bit set, this button clears state and returns to the choices;
            // without it, it acknowledges the reply through answerReply.
            choices.addView(createButton(canChangeSentence() ? "再选一句" : "我看到了", canChangeSentence() ? "cv-change" : "cv-reply-read", canChangeSentence() ? () -> { conversation.resetState(); choiceMade = true; refresh(); } : conversation::answerReply, canInteract()), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            addToBody(choices, dp(102), scaledPx(34));
            // Bottom button, first match wins: hasAccepted false for the selected card gives
            // rephrase; a complete conversation gives a disabled done button; the slot-3 bit gives
            // next; otherwise replay the reply.
            if (!ConversationView.hasAccepted(conversation.conversation, conversation.getDialogueIndex(), getStateArray().optInt(conversation.getDialogueIndex() + 6))) {
                // Uses its own enable rule: focused, interactive state and nothing being
                // submitted.
                addBottomButton(createButton("换一句说法", "cv-change", () -> { conversation.resetState(); choiceMade = true; refresh(); }, focused && conversation.state.isInteractive() && !conversation.isSubmitted()));
            } else if (ConversationView.isComplete(conversation.conversation, getStateArray())) addBottomButton(createButton("已经聊完啦", "cv-done", () -> {}, false));
            else if (canChangeSentence()) addBottomButton(createButton("继续聊", "cv-next", conversation::goNext, canInteract()));
            else addBottomButton(createButton("先听听" + getSpeakerName() + "怎么说", "cv-await-reply", conversation::playReply, canInteract()));
            return;
        }
        // Picture height is 70dp compact, 100dp otherwise; the text box and buttons stack under it
        // with 8dp gaps.
        int compactReplyHeight = dp(compact ? 70 : 100);
        sceneView = new SceneView(conversation.getCurrentDialogue().optString("replyArt278", "v228:cast:2"), true); sceneView.setContentDescription(getSpeakerName() + "，点图听回复"); sceneView.setTag("cv-reply-hear"); bindClick(sceneView, conversation::playReply, canInteract()); addToBody(sceneView, 0, compactReplyHeight); TextView reply = createTextView(conversation.getSelectedCard().optString("reply"), 17); reply.setTag("cv-reply");
        ScrollView scroll = new ScrollView(getContext()); scroll.setTag("cv-reply-scroll"); scroll.setFillViewport(true); scroll.setBackground(choiceBackground(false)); scroll.addView(reply, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        scroll.setOnTouchListener((view, event) -> { if (event.getActionMasked() == MotionEvent.ACTION_DOWN && (view.canScrollVertically(1) || view.canScrollVertically(-1))) view.getParent().requestDisallowInterceptTouchEvent(true); return false; });
        int scrollTop = dp(8) + compactReplyHeight, scrollHeight = scaledPx(102);
        addToBody(scroll, scrollTop, scrollHeight);
        // Example at density 2, scale 1, not compact: picture 200 px, text at 216 with height 204,
        // buttons at 200 + 32 + 204 = 436.
        int buttonTop = compactReplyHeight + dp(16) + scrollHeight, buttonHeight = scaledPx(48);
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.addView(createButton("再听回复", "cv-listen-reply", conversation::playReply, canInteract()), new LinearLayout.LayoutParams(0, buttonHeight, 1));
        buttons.addView(createButton(canChangeSentence() ? "再选一句" : "我看到了", canChangeSentence() ? "cv-change" : "cv-reply-read", canChangeSentence() ? () -> { conversation.resetState(); choiceMade = true; refresh(); } : conversation::answerReply, canInteract()), new LinearLayout.LayoutParams(0, buttonHeight, 1));
        addToBody(buttons, buttonTop, buttonHeight);
        // Same bottom-button order as the large-font branch.
        if (!ConversationView.hasAccepted(conversation.conversation, conversation.getDialogueIndex(), getStateArray().optInt(conversation.getDialogueIndex() + 6)))
            addBottomButton(createButton("换一句说法", "cv-change", () -> { conversation.resetState(); choiceMade = true; refresh(); }, focused && conversation.state.isInteractive() && !conversation.isSubmitted()));
        else if (ConversationView.isComplete(conversation.conversation, getStateArray())) addBottomButton(createButton("已经聊完啦", "cv-done", () -> {}, false));
        else if (canChangeSentence()) addBottomButton(createButton("继续聊", "cv-next", conversation::goNext, canInteract()));
        else addBottomButton(createButton("先听听" + getSpeakerName() + "怎么说", "cv-await-reply", conversation::playReply, canInteract()));
    }

    /**
     * Slot 2 holds read bits and slot 1 heard bits, each tested against getCurrentBit.
     */
    public boolean isCueRead() { return (getStateArray().optInt(2) & conversation.getCurrentBit()) != 0; }
    public boolean isSceneHeard() { return (getStateArray().optInt(1) & conversation.getCurrentBit()) != 0; }

    /**
     * Builds the first screen of a step: the scene picture plays the question, a caption sits
     * under it, and listen and read buttons sit below the body.
     */
    public void showScene() {
        if (isLargeFont()) {
            sceneView = new SceneView(conversation.getCurrentDialogue().optString("scene278"), false); sceneView.setContentDescription(conversation.getCurrentDialogue().optString("cue")); sceneView.setTag("cv-hear"); bindClick(sceneView, conversation::playQuestion, canInteract()); addToBody(sceneView, 0, dp(80));
            TextView caption = createTextView(conversation.getCurrentDialogue().optString("sceneCaption278"), 18); caption.setTag("cv-source-caption"); addToBody(caption, dp(80), scaledPx(50));
            LinearLayout actions = new LinearLayout(getContext());
            actions.addView(createButton("听故事", "cv-source-listen", conversation::playQuestion, canInteract()), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            // Opening the cue clears conversation state as review does and requires an
            // interactive, non-submitting state.
            actions.addView(createButton("看故事", "cv-read", () -> { conversation.resetState(); reviewing = true; refresh(); }, conversation.state.isInteractive() && !conversation.isSubmitted()), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            addBottomButton(actions); return;
        }
        // Starting heights only; onMeasure then calls layoutCaptionAndScene, which resizes both
        // views from the real width.
        int sceneHeight = dp(compact ? 84 : 190), captionHeight = scaledPx(50);
        sceneView = new SceneView(conversation.getCurrentDialogue().optString("scene278"), false); sceneView.setContentDescription(conversation.getCurrentDialogue().optString("cue")); bindClick(sceneView, conversation::playQuestion, canInteract()); sceneView.setTag("cv-hear"); addToBody(sceneView, 0, sceneHeight);
        TextView caption = createTextView(conversation.getCurrentDialogue().optString("sceneCaption278"), 18); caption.setTag("cv-source-caption"); addToBody(caption, sceneHeight, captionHeight);
        bodyLayout.getLayoutParams().height = sceneHeight + captionHeight;
        LinearLayout actions = new LinearLayout(getContext());
        // Button order differs from the large-font branch: read first, then listen.
        actions.addView(createButton("看故事", "cv-read", () -> { conversation.resetState(); reviewing = true; refresh(); }, conversation.state.isInteractive() && !conversation.isSubmitted()), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        actions.addView(createButton("听故事", "cv-source-listen", conversation::playQuestion, canInteract()), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        addBottomButton(actions);
    }

    /**
     * Rebuilds the panel only when something that affects the screen has changed.
     */
    public void refresh() {
        // The key joins the state array text with the flags that pick the screen or enable
        // controls; an equal key with the same array instance means nothing to redraw.
        String key = getStateArray() + ":" + conversation.canInteract() + ":" + conversation.isSubmitted() + ":" + reviewing + ":" + choiceMade + ":" + focused;
        if (key.equals(lastKey) && lastState == getStateArray()) return;
        // Bumping revision here voids handlers of the views being removed, and sceneView is
        // cleared because the new screen may have no picture.
        lastKey = key; lastState = getStateArray(); revision++; removeAllViews(); sceneView = null; setPadding(dp(8),dp(4),dp(8),dp(4)); setBackgroundColor(0xFFFFFAED);
        // Shows a one-based position: index 2 of 5 dialogues reads 3 / 5.
        TextView progress = createTextView((conversation.getDialogueIndex() + 1) + " / " + conversation.conversation.optJSONArray("dialogue").length(), 13); progress.setContentDescription("第" + (conversation.getDialogueIndex() + 1) + "段对话");
        addView(progress, new LayoutParams(MATCH_PARENT, scaledPx(28))); bodyLayout = new FrameLayout(getContext());
        // Compact wraps the body in a fixed-height vertical scroll, 176dp in large font and 240dp
        // otherwise, which dispatchTouchEvent finds by its tag.
        if (compact) {
            ScrollView bodyScroll = new ScrollView(getContext());
            bodyScroll.setTag("cv-body-scroll");
            bodyScroll.setFillViewport(false);
            bodyScroll.addView(bodyLayout, new FrameLayout.LayoutParams(MATCH_PARENT, dp(230) + scaledPx(104)));
            addView(bodyScroll, new LayoutParams(MATCH_PARENT, dp(isLargeFont() ? 176 : 240)));
        } else {
            addView(bodyLayout, new LayoutParams(MATCH_PARENT, dp(230) + scaledPx(104)));
        }
        // Heard is checked before the reply, so unless reviewing, a step whose scene bit is unset
        // always starts on the scene screen.
        if (reviewing) showCue(); else if (!isSceneHeard()) showScene(); else if (isCueRead() && !choiceMade) showReply(); else showChoices();
    }

    /**
     * Scales with font size but never shrinks: at density 2 and font scale 1.5, scaledPx(44) =
     * 132; at scale 0.85 it equals dp(44) = 88.
     */
    public int scaledPx(int px) { return dp(px * Math.max(1f, getResources().getConfiguration().fontScale)); }

    /**
     * Returns the conversation's live array; refresh and bindClick compare it by reference.
     */
    public JSONArray getStateArray() { return conversation.state.values(); }

    // A touch that slides away from its start is cancelled for the children, unless it drags a scrollable area.
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A new gesture clears both flags and records the start point that later checks measure
        // from.
        if (action == MotionEvent.ACTION_DOWN) { touchConsumed = false; scrolling = false; downX = event.getX(); downY = event.getY(); }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Movement is straight-line distance, so a diagonal slide of 6 px by 8 px counts as 10 px
        // against the slop.
        boolean passiveSlide = (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) && Math.hypot(event.getX() - downX, event.getY() - downY) > slop;
        // A second finger or lost focus sends CANCEL to children and swallows the rest of the
        // gesture; touchConsumed stays set until the next ACTION_DOWN.
        if (action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() > 1 || !focused) { MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(cancel); cancel.recycle(); touchConsumed = true; return true; }
        if (touchConsumed) return true;
        // The reply text is tried first, but only if the gesture began inside it and it can
        // scroll.
        View scrollTarget = findViewWithTag("cv-reply-scroll"), drawingRect = null; Rect rect = new Rect();
        if (scrollTarget != null) {
            scrollTarget.getDrawingRect(rect); offsetDescendantRectToMyCoords(scrollTarget, rect);
            if (!rect.contains((int) downX, (int) downY) || (!scrollTarget.canScrollVertically(1) && !scrollTarget.canScrollVertically(-1))) scrollTarget = null;
        }
        // In visual modes the selection box is tried next, under the same two conditions.
        boolean visualSelectedScroll = scrollTarget == null && (isVisualMode() || isFullVisual());
        scrollTarget = visualSelectedScroll ? findViewWithTag("cv-selected-scroll") : scrollTarget;
        if (scrollTarget != null) { rect.setEmpty(); scrollTarget.getDrawingRect(rect); offsetDescendantRectToMyCoords(scrollTarget, rect); if (!rect.contains((int) downX, (int) downY) || (!scrollTarget.canScrollVertically(1) && !scrollTarget.canScrollVertically(-1))) scrollTarget = null; }
        drawingRect = scrollTarget;
        // The fallbacks, body scroll then cue scroll, skip the inside-and-scrollable check here;
        // the move test below applies it.
        drawingRect = drawingRect != null ? drawingRect : findViewWithTag("cv-body-scroll");
        drawingRect = drawingRect != null ? drawingRect : findViewWithTag("cv-cue-scroll");
        if (drawingRect != null) { rect.setEmpty(); drawingRect.getDrawingRect(rect); offsetDescendantRectToMyCoords(drawingRect, rect); }
        // Scrolling starts only on a move whose vertical distance exceeds slop inside a scrollable
        // region; from then on events pass through unchanged.
        if (action == MotionEvent.ACTION_MOVE && drawingRect != null && rect.contains((int) downX, (int) downY) && Math.abs(event.getY() - downY) > slop && (drawingRect.canScrollVertically(1) || drawingRect.canScrollVertically(-1))) { scrolling = true; }
        if (scrolling) return super.dispatchTouchEvent(event);
        // Any other slide past slop cancels children, so a drag never ends as a click.
        if (passiveSlide) { MotionEvent rawCancel = MotionEvent.obtain(event); rawCancel.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(rawCancel); rawCancel.recycle(); touchConsumed = true; return true; }
        return super.dispatchTouchEvent(event);
    }

    /**
     * A non-positive height means no limit; returns false when unchanged, otherwise stores it and
     * asks LayoutRequester to force layout up the tree.
     */
    @Override public boolean accepts(int height) { height = height > 0 ? height : Integer.MAX_VALUE; if (height == maxHeight) return false; maxHeight = height; LayoutRequester.forceLayoutUpTree(this); return true; }

    /**
     * Resetting on detach makes the next refresh rebuild and voids the handlers of the current
     * views.
     */
    @Override public void onDetachedFromWindow() { resetState(); super.onDetachedFromWindow(); }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewportWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Narrow means under 350dp, or under 500dp in large font; crossing the threshold rebuilds
        // because compact changes the layout and sizes.
        boolean small = viewportWidth < dp(isLargeFont() ? 500 : 350);
        // lastKey is cleared because compact is not part of the refresh key.
        if (small != compact) { compact = small; lastKey = ""; refresh(); }
        layoutCaptionAndScene(MeasureSpec.getSize(widthMeasureSpec));
        View bodyVisual = findViewWithTag("cv-body-scroll"); bodyVisual = bodyVisual != null ? bodyVisual : bodyLayout;
        // A direct body gets its own set height; the compact scroll wrapper gets the body height
        // capped at 240dp.
        if (bodyVisual != null) { ViewGroup.LayoutParams lp = bodyVisual.getLayoutParams(); lp.height = bodyVisual == bodyLayout ? bodyLayout.getLayoutParams().height : Math.min(bodyLayout.getLayoutParams().height, dp(compact ? 240 : 400)); bodyVisual.forceLayout(); }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With a height limit, the body takes what the other rows leave over.
        if (bodyVisual != null && maxHeight != Integer.MAX_VALUE) {
            // Chrome is padding plus every visible row other than the body, and the margins of all
            // visible rows including the body.
            int chrome = getPaddingTop() + getPaddingBottom();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i); if (child.getVisibility() == GONE) continue;
                if (child != bodyVisual) chrome += child.getMeasuredHeight();
                LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams) child.getLayoutParams(); chrome += margins.topMargin + margins.bottomMargin;
            }
            // Example: limit 600, chrome 200, body measured 500 gives max(dp(96), min(500, 400)) =
            // 400; the body never goes below 96dp, and the panel is measured again with the new
            // height.
            bodyVisual.getLayoutParams().height = Math.max(dp(96), Math.min(bodyVisual.getMeasuredHeight(), maxHeight - chrome)); bodyVisual.forceLayout(); super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Window focus gates clicks and touches; losing it also clears conversation state, and both
     * cases rebuild because resetState cleared lastKey.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); focused = hasWindowFocus; resetState(); if (!hasWindowFocus) conversation.resetState(); refresh(); }

    /**
     * Audio buttons show the now-playing string while the conversation speaks; disabled buttons
     * are dimmed to 55% alpha.
     */
    public TextView createButton(String label, String tag, Runnable action, boolean enabled) {
        TextView button = createTextView((conversation.isSpeaking() && (tag.equals("cv-source-listen") || tag.equals("cv-listen-reply") || tag.equals("cv-await-reply") || tag.equals("cv-reply-hear")))
                ? conversation.getText(R.string.audio_player_now_playing) : label, 16); button.setTag(tag); button.setBackground(choiceBackground(false)); bindClick(button, action, enabled); button.setAlpha(enabled ? 1f : 0.55f); return button;
    }

    /**
     * Falls back to a fixed default name when the dialogue has no speaker.
     */
    public String getSpeakerName() { return conversation.getCurrentDialogue().optString("speaker", "小熊"); }
    /**
     * Reads visualConversation331, a flag separate from the one isFullVisual checks.
     */
    public boolean isVisualMode() { return conversation.conversation.optBoolean("visualConversation331"); }

    /**
     * Places a full-width child at a fixed top offset and height in bodyLayout; each screen
     * computes its offsets so the children stack.
     */
    public void addToBody(View view, int top, int height) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        lp.topMargin = top;
        bodyLayout.addView(view, lp);
    }
}
