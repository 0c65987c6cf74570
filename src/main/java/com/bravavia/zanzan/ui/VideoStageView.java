/*
 * Builds the on-screen panel for one dialogue step of a ConversationView and rebuilds it when the
 * controller's state changes. Bit flags in that state choose which stage is shown: intro, review,
 * reply choices or reply. Each stage places its children at fixed top offsets inside a FrameLayout
 * wrapped in a ScrollView, then adds a full-width action button below it. onMeasure switches to a
 * compact layout on narrow widths, sizes the intro scene and caption, and shrinks the scroll body
 * to fit the limit passed to accepts. Click handlers remember the revision they were bound under,
 * so clicks on a rebuilt stage do nothing.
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
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

/**
 * Views are built in code, not inflated; every child is recreated on each effective rebuild, so
 * references to old children go stale after rebuild.
 */
public final class VideoStageView extends LinearLayout implements IndexCheck {
    public final ConversationView controller;
    public FrameLayout bodyLayout;
    public SceneView sceneView;
    /**
     * True when the measured width is under 350dp; it is left out of the rebuild key, so onMeasure
     * clears lastKey itself when this flips.
     */
    public boolean compact;
    /**
     * Height limit set through accepts; Integer.MAX_VALUE means no limit, and onMeasure skips its
     * shrink pass in that case.
     */
    public int maxHeight = Integer.MAX_VALUE;
    /**
     * State fingerprint of the last rebuild; emptying it forces the next rebuild to run even when
     * nothing else changed.
     */
    public String lastKey = "";
    /**
     * Kept to compare by reference, so a newly supplied values array triggers a rebuild even if
     * its text is identical.
     */
    public JSONArray lastState;
    /**
     * Set while the full cue text is shown; rebuild checks it before any state flag.
     */
    public boolean reviewing;
    /**
     * When true, rebuild shows the reply choices even if the cast flag is set, instead of the
     * reply stage.
     */
    public boolean replyPending;
    /**
     * Bumped by rebuild and invalidateState; click listeners compare it with the value captured
     * when they were bound.
     */
    public int revision;
    public boolean focused = true;
    /**
     * Per-gesture touch state, reset on ACTION_DOWN and read by dispatchTouchEvent.
     */
    public boolean touchConsumed;
    public boolean scrolling;
    public float downX;
    public float downY;

    public VideoStageView(Context context, ConversationView controller) {
        super(context);
        this.controller = controller;
        setOrientation(VERTICAL);
        setTag("conversation277-panel");
        rebuild();
    }

    /**
     * Indexes 1 to 3 of the state values are bit masks, and each stage check ANDs one of them with
     * the current dialogue's bit; a missing entry reads as 0, so that stage counts as closed.
     */
    public boolean isListenStageOpen() { return (getDialogueValues().optInt(1) & controller.getCurrentBit()) != 0; }
    public boolean isCastStageOpen() { return (getDialogueValues().optInt(2) & controller.getCurrentBit()) != 0; }
    public boolean isReplyStageOpen() { return (getDialogueValues().optInt(3) & controller.getCurrentBit()) != 0; }
    public boolean canInteract() { return focused && controller.canInteract(); }

    /**
     * Picks one of four stages: review if reviewing, else intro until the listen bit is set, else
     * the reply stage once the cast bit is set and no reply is pending, else the choices.
     */
    public void rebuild() {
        // Skips the rebuild when nothing that affects the visible stage has changed.
        String key = getDialogueValues() + ":" + controller.canInteract() + ":"
                + controller.isSubmitted() + ":" + reviewing + ":" + replyPending + ":" + focused;
        // Also compares the array by reference, because a new array with the same contents gives
        // the same key.
        if (key.equals(lastKey) && lastState == getDialogueValues()) return;
        lastKey = key;
        lastState = getDialogueValues();
        // Increments before the old views go, so listeners on the removed views stop working.
        revision++;
        removeAllViews();
        // Cleared so invalidateSceneView never redraws a view that has been removed; the chosen
        // stage sets it again.
        sceneView = null;
        setPadding(dp(8), dp(4), dp(8), dp(4));
        setBackgroundColor(0xfffffaed);
        // Shows a one-based position, for example index 2 of a five-entry dialogue array shows "3
        // / 5".
        View indicator = createCaption((controller.getDialogueIndex() + 1) + " / "
                + controller.conversation.optJSONArray("dialogue").length(), 13);
        indicator.setContentDescription("第" + (controller.getDialogueIndex() + 1) + "段对话");
        addView(indicator, new LayoutParams(MATCH_PARENT, scaledDp(28)));
        bodyLayout = new FrameLayout(getContext());
        ScrollView bodyScroll = new ScrollView(getContext());
        bodyScroll.setTag("cv-body-scroll");
        bodyScroll.setFillViewport(false);
        // Initial body height only; onMeasure and layoutCaption resize it before layout.
        bodyScroll.addView(bodyLayout, new FrameLayout.LayoutParams(MATCH_PARENT, dp(260) + scaledDp(104)));
        addView(bodyScroll, new LayoutParams(MATCH_PARENT, dp(260) + scaledDp(104)));
        if (reviewing) showReviewStage();
        else if (!isListenStageOpen()) showIntroStage();
        else if (isCastStageOpen() && !replyPending) showReplyStage();
        else showReplyChoices();
    }

    public void showIntroStage() {
        // These heights are only a first layout; during measure, layoutCaption recomputes the
        // scene and caption heights from the real width.
        int sceneHeight = dp(compact ? 84 : 190), buttonHeight = scaledDp(50);
        sceneView = new SceneView(controller.conversation.optString("scene277"), false);
        sceneView.setContentDescription(controller.getCurrentDialogue().optString("cue"));
        bindClick(sceneView, controller::playQuestion, canInteract());
        sceneView.setTag("cv-hear");
        addToBody(sceneView, 0, sceneHeight);
        TextView caption = createCaption(controller.getDialogueIndex() == 0
                ? controller.conversation.optString("sceneCaption277")
                : "小熊想听听你的需要", 18);
        caption.setTag("cv-source-caption");
        addToBody(caption, sceneHeight, buttonHeight);
        // Sets the height the ScrollView wraps; onMeasure reads it when it caps the scroll height.
        bodyLayout.getLayoutParams().height = sceneHeight + buttonHeight;
        LinearLayout row = new LinearLayout(getContext());
        // Read is enabled by interactive state and submission alone, not by window focus; the
        // lambda resets the controller before it enters review.
        row.addView(createButton("看故事", "cv-read", () -> {
            controller.resetState();
            reviewing = true;
            rebuild();
        }, controller.state.isInteractive() && !controller.isSubmitted()), new LayoutParams(0, MATCH_PARENT, 1));
        row.addView(createButton("听故事", "cv-source-listen", controller::playQuestion, canInteract()),
                new LayoutParams(0, MATCH_PARENT, 1));
        addToPanel(row);
    }

    public void showReviewStage() {
        // Review uses fixed offsets: scene 0 to 145dp, cue scroll from 153dp, back button at 260dp
        // plus the scaled height of the cue scroll.
        addToBody(sceneView = new SceneView(controller.conversation.optString("scene277"), false), 0, dp(145));
        ScrollView cueScroll = new ScrollView(getContext());
        cueScroll.setTag("cv-cue-scroll");
        TextView tv277 = createCaption(controller.getCurrentDialogue().optString("cue"), 18);
        tv277.setTag("cv-full-cue");
        cueScroll.addView(tv277, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        addToBody(cueScroll, dp(153), dp(90) + scaledDp(50));
        addToBody(createButton("返回", "cv-read-back", () -> { reviewing = false; rebuild(); }, true),
                dp(260) + scaledDp(50), scaledDp(44));
        addToPanel(createButton("我看到了", "cv-read-confirm", () -> {
            // If markRead refuses, the stage stays in review and nothing is rebuilt.
            if (!controller.markRead()) return;
            reviewing = false;
            // If the cast flag is already open, the pending flag keeps the next rebuild on the
            // choices instead of jumping to the reply stage.
            replyPending = isCastStageOpen();
            rebuild();
        }, controller.state.isInteractive() && !controller.isSubmitted()));
    }

    public void showReplyChoices() {
        LinearLayout sceneRow = new LinearLayout(getContext());
        sceneRow.setGravity(Gravity.CENTER_VERTICAL);
        sceneRow.addView(sceneView = new SceneView(controller.conversation.optString("scene277"), false),
                new LayoutParams(dp(92), dp(61)));
        sceneRow.addView(createButton("再看故事", "cv-review", () -> {
            controller.resetState();
            reviewing = true;
            rebuild();
        }, canInteract()), new LayoutParams(0, scaledDp(44), 1));
        // The top row is at least 64dp high, or taller when large font scaling makes the 44dp
        // button bigger.
        addToBody(sceneRow, 0, Math.max(dp(64), scaledDp(44)));
        JSONArray cards = controller.getCurrentDialogue().optJSONArray("cards");
        JSONArray arts = controller.getCurrentDialogue().optJSONArray("art277");
        JSONArray captions = controller.getCurrentDialogue().optJSONArray("captions277");
        // Example at density 1 and font scale 1 on the first dialogue: choiceY is 72, imageHeight
        // 76, rowHeight 110, so the rows start at 72 and 188.
        int choiceY = Math.max(dp(64), scaledDp(44)) + dp(8);
        int imageHeight = dp(controller.getDialogueIndex() == 0 ? 76 : 60);
        int rowHeight = scaledDp(34) + imageHeight;
        // Up to four reply cards laid out in a 2x2 grid.
        for (int r = 0; r < 2; r++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int c = 0; c < 2; c++) {
                int i = r * 2 + c;
                if (i >= cards.length()) {
                    // Empty cells get a weighted Space so a lone card in a row keeps half the
                    // width.
                    row.addView(new Space(getContext()), new LayoutParams(0, rowHeight, 1));
                    continue;
                }
                LinearLayout card = new LinearLayout(getContext());
                card.setOrientation(VERTICAL);
                card.setTag("cv-choice:" + i);
                // The entry at dialogueIndex plus 6 holds the chosen card index for this dialogue,
                // and a negative value means none is chosen.
                card.setSelected(getDialogueValues().optInt(controller.getDialogueIndex() + 6) == i);
                card.setBackground(createButtonBackground(card.isSelected()));
                card.addView(new SceneView(arts.optString(i), true),
                        new LayoutParams(MATCH_PARENT, imageHeight));
                String replyText = cards.optJSONObject(i).optString("text");
                // Uses the card's own text when no caption is given at that index.
                card.addView(createCaption(captions.optString(i, replyText), 16),
                        new LayoutParams(MATCH_PARENT, scaledDp(34)));
                card.setContentDescription(replyText + "，点图选择并听一听");
                bindClick(card, () -> {
                    // Set before selectCard so any later rebuild stays on the choices instead of
                    // showing the reply stage.
                    replyPending = true;
                    controller.selectCard(i);
                }, canInteract());
                // Children are hidden from accessibility so the card is read as a single item with
                // its own description.
                for (int child = 0; child < card.getChildCount(); child++) {
                    card.getChildAt(child).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                LayoutParams cardParams = new LayoutParams(0, rowHeight, 1);
                cardParams.setMargins(dp(3), dp(3), dp(3), dp(3));
                row.addView(card, cardParams);
            }
            addToBody(row, choiceY + r * (rowHeight + dp(6)), rowHeight + dp(6));
        }
        // The same entry as the per-card check; the send button below stays disabled while it is
        // negative.
        int selected = getDialogueValues().optInt(controller.getDialogueIndex() + 6);
        if (controller.getDialogueIndex() > 0) {
            // Shown only after the first dialogue; with nothing chosen it shows a prompt,
            // otherwise the chosen card's text.
            TextView selectedWords = createCaption(selected < 0
                    ? "点图选一句，听听怎么说"
                    : cards.optJSONObject(selected).optString("text"), 16);
            selectedWords.setTag("cv-selected-words");
            addToBody(selectedWords, choiceY + 2 * (rowHeight + dp(6)) + dp(4), scaledDp(60));
        }
        // The label changes once the answer is submitted; the pending flag is cleared so the reply
        // stage can appear.
        addToPanel(createButton(controller.isSubmitted() ? "正在告诉小熊…" : "告诉小熊", "cv-send", () -> {
            replyPending = false;
            controller.submitAnswer();
        }, canInteract() && selected >= 0));
    }

    public void showReplyStage() {
        sceneView = new SceneView("v228:cast:2", true);
        sceneView.setContentDescription("小熊，点图听回复");
        sceneView.setTag("cv-reply-hear");
        bindClick(sceneView, controller::playReply, canInteract());
        addToBody(sceneView, 0, dp(130));
        TextView reply = createCaption(controller.getSelectedCard().optString("reply"), 18);
        reply.setTag("cv-reply");
        reply.setBackground(createButtonBackground(false));
        addToBody(reply, dp(140), scaledDp(92));
        // With the reply flag open, the button returns to the choices by setting replyPending and
        // rebuilding; otherwise it calls answerReply.
        addToBody(createButton(isReplyStageOpen() ? "再选一句" : "我看到了",
                isReplyStageOpen() ? "cv-change" : "cv-reply-read", () -> {
                    if (isReplyStageOpen()) {
                        replyPending = true;
                        rebuild();
                    } else controller.answerReply();
                }, canInteract()), dp(170) + scaledDp(92), scaledDp(44));
        // Checked first, so a finished conversation gets a disabled no-op button whatever the
        // reply flag says.
        if (ConversationView.isComplete(controller.conversation, getDialogueValues())) {
            addToPanel(createButton("已经聊完啦", "cv-done", () -> {}, false));
        } else if (isReplyStageOpen()) {
            addToPanel(createButton("继续聊", "cv-next", controller::goNext, canInteract()));
        } else {
            addToPanel(createButton("听小熊的回复", "cv-listen-reply", controller::playReply, canInteract()));
        }
    }

    public JSONArray getDialogueValues() { return controller.state.values(); }
    /**
     * While the controller is speaking, buttons with one of the listed tags show the now-playing
     * string instead of their label.
     */
    public TextView createButton(String text, String tag, Runnable action, boolean enabled) {
        TextView button = createCaption(controller.isSpeaking() &&
                (tag.equals("cv-source-listen") || tag.equals("cv-listen-reply")
                        || tag.equals("cv-await-reply") || tag.equals("cv-reply-hear"))
                ? controller.getText(R.string.audio_player_now_playing) : text, 16);
        button.setTag(tag);
        button.setBackground(createButtonBackground(false));
        bindClick(button, action, enabled);
        // Disabled buttons are dimmed to 55% opacity as well as being set not enabled.
        button.setAlpha(enabled ? 1 : 0.55f);
        return button;
    }
    public void addToBody(View view, int top, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, height);
        // Children of bodyLayout are stacked only by top margin, so each stage gives every child
        // its own vertical offset.
        params.topMargin = top;
        bodyLayout.addView(view, params);
    }
    public void bindClick(View view, Runnable action, boolean enabled) {
        // Press feedback is added only to SceneView instances, not to text buttons or cards.
        if (view instanceof SceneView) FocusHelper.applyPressFeedback(view);
        // Captures the revision and the values array at bind time. Example: bound at revision 3,
        // then invalidateState moves it to 4, and the click is ignored.
        int id = revision; JSONArray values = getDialogueValues();
        view.setFocusable(true);
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setEnabled(enabled);
        // Clicks from a stage that has since been rebuilt or replaced are ignored.
        view.setOnClickListener(ignored -> {
            // Even a current handler does nothing while the window is unfocused or the controller
            // state is not interactive.
            if (id != revision || values != getDialogueValues()
                    || !focused || !controller.state.isInteractive()) return;
            action.run();
        });
    }
    public void addToPanel(View view) {
        // Each panel button sits 6dp below the view above it and is 48dp tall, scaled up with font
        // size.
        LayoutParams params = new LayoutParams(MATCH_PARENT, scaledDp(48));
        params.topMargin = dp(6); addView(view, params);
    }
    public int scaledDp(int value) {
        // Font scale enlarges sizes but never shrinks them. Example: fontScale 1.3 turns 50 into
        // 65dp, 130px at density 2, while fontScale 0.85 keeps 50dp.
        return dp(value * Math.max(1, getResources().getConfiguration().fontScale));
    }

    /**
     * Invalidates first so handlers bound before detaching do nothing and the next rebuild runs in
     * full.
     */
    @Override public void onDetachedFromWindow() { invalidateState(); super.onDetachedFromWindow(); }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus also resets the controller; the rebuild then binds buttons disabled because
        // canInteract reads this flag.
        focused = hasFocus;
        invalidateState();
        if (!hasFocus) controller.resetState();
        rebuild();
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Crossing the 350dp threshold clears lastKey so rebuild runs; stages such as the intro
        // scene read compact for their heights.
        boolean nextCompact = MeasureSpec.getSize(widthMeasureSpec) < dp(350);
        if (nextCompact != compact) { compact = nextCompact; lastKey = ""; rebuild(); }
        layoutCaption(MeasureSpec.getSize(widthMeasureSpec));
        View bodyScroll = findViewWithTag("cv-body-scroll");
        // Falls back to bodyLayout when no tagged scroll view exists; in that case it keeps its
        // own height.
        if (bodyScroll == null) bodyScroll = bodyLayout;
        if (bodyScroll != null) {
            ViewGroup.LayoutParams bodyParams = bodyScroll.getLayoutParams();
            // The scroll view shows at most 240dp in compact mode or 400dp otherwise, and never
            // more than the body's own height.
            bodyParams.height = bodyScroll == bodyLayout
                    ? bodyLayout.getLayoutParams().height
                    : Math.min(bodyLayout.getLayoutParams().height,
                    dp(compact ? 240 : 400));
            bodyScroll.forceLayout();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The first measure gives the children their real heights; the shrink pass below uses them
        // only when a limit is set.
        if (bodyScroll == null || maxHeight == Integer.MAX_VALUE) return;
        // Shrinks the scrolling body so the whole panel fits within maxHeight.
        int natural = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (child != bodyScroll) natural += child.getMeasuredHeight();
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            natural += params.topMargin + params.bottomMargin;
        }
        // Example at density 2: padding 16, indicator 56, button 96 plus margin 12 gives 180, so a
        // 600px limit leaves at most 420px, though never less than 192px.
        bodyScroll.getLayoutParams().height = Math.max(dp(96),
                Math.min(bodyScroll.getMeasuredHeight(), maxHeight - natural));
        bodyScroll.forceLayout();
        // Measures a second time so the panel's height reflects the shrunken body.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Does something only while the intro stage is shown, the only stage that tags both a caption
     * and a scene.
     */
    public final void layoutCaption(int width) {
        TextView caption = findViewWithTag("cv-source-caption");
        View scene = findViewWithTag("cv-hear");
        if (caption == null || scene == null) return;
        int captionWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
        caption.measure(MeasureSpec.makeMeasureSpec(captionWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The caption is measured at the full inner width with unbounded height; the result is
        // then kept at least scaledDp(34).
        int captionHeight = Math.max(scaledDp(34), caption.getMeasuredHeight());
        int panelHeight = dp(compact ? 240 : 400);
        // With a limit, the space left after padding, the 28dp indicator, the 48dp panel button
        // and its 6dp margin, capped at the panel height.
        int available = maxHeight == Integer.MAX_VALUE ? panelHeight
                : Math.min(panelHeight, maxHeight - getPaddingTop()
                - getPaddingBottom() - scaledDp(28) - scaledDp(48) - dp(6));
        // Example at density 1, width 300, compact: caption width 284, two thirds is 189, under
        // the 190 cap; with a 40px caption, 200 is available, so the scene is 189.
        int sceneHeight = Math.max(dp(64), Math.min(Math.min(
                dp(compact ? 190 : 320), captionWidth * 2 / 3), available - captionHeight));
        FrameLayout.LayoutParams sceneParams = (FrameLayout.LayoutParams) scene.getLayoutParams();
        FrameLayout.LayoutParams captionParams = (FrameLayout.LayoutParams) caption.getLayoutParams();
        // Layout is forced only when a value actually changes, which avoids a relayout on every
        // measure pass.
        if (sceneParams.height != sceneHeight) {
            sceneParams.height = sceneHeight; scene.forceLayout();
        }
        if (captionParams.topMargin != sceneHeight
                || captionParams.height != captionHeight) {
            captionParams.topMargin = sceneHeight;
            captionParams.height = captionHeight; caption.forceLayout();
        }
        bodyLayout.getLayoutParams().height = sceneHeight + captionHeight;
    }

    @Override public boolean accepts(int height) {
        // A height of zero or less removes the limit. Returns false when the limit is unchanged;
        // otherwise stores it, passes this view to LayoutRequester.forceLayoutUpTree and returns
        // true.
        int next = height > 0 ? height : Integer.MAX_VALUE;
        if (next == maxHeight) return false;
        maxHeight = next; LayoutRequester.forceLayoutUpTree(this); return true;
    }

    public TextView createCaption(String text, int size) {
        TextView caption = new PanelTextView(getContext());
        caption.setText(text); caption.setTextSize(size);
        caption.setTextColor(0xff423b2c); caption.setGravity(Gravity.CENTER);
        caption.setPadding(dp(6), dp(4), dp(6), dp(4)); caption.setIncludeFontPadding(true);
        return caption;
    }

    public Drawable createButtonBackground(boolean selected) {
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(selected ? 0xffd9ebc8 : 0xfff1ead8);
        fill.setCornerRadius(dp(17));
        fill.setStroke(dp(selected ? 2 : 1), selected ? 0xff527e51 : 0xffdbcfad);
        // The rounded fill is the ripple's content; no mask is passed.
        return new RippleDrawable(ColorStateList.valueOf(0x22527e51), fill, null);
    }
    /**
     * Converts dp to pixels, rounded to the nearest pixel; at density 2.625, 8dp becomes 21px.
     */
    public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Kills existing click handlers and forces the next rebuild to run even with an unchanged key.
     */
    public void invalidateState() { revision++; lastKey = ""; }
    public void invalidateSceneView() { if (sceneView != null) sceneView.invalidate(); }

    // Cancels child touches on multi-touch, focus loss or a drag that is not a vertical scroll.
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A new gesture clears the consumed and scrolling flags and records where it started.
        if (action == MotionEvent.ACTION_DOWN) {
            touchConsumed = false;
            scrolling = false;
            downX = event.getX();
            downY = event.getY();
        }
        int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // True once a move or an up event lies past the touch slop on either axis.
        boolean deferVerticalGesture =
                (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
                        && Math.max(Math.abs(event.getX() - downX), Math.abs(event.getY() - downY)) > touchSlop;
        if (action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() > 1 || !focused) {
            // Children get a cancelling copy instead of the event itself, so any press they began
            // is cleared; the copy is recycled afterwards.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            touchConsumed = true;
            return true;
        }
        // Once a gesture is cancelled, all its remaining events are swallowed until the next
        // ACTION_DOWN.
        if (touchConsumed) return true;
        for (String tag : new String[]{"cv-cue-scroll", "cv-body-scroll"}) {
            View scroller = findViewWithTag(tag);
            if (scroller == null) continue;
            Rect bounds = new Rect();
            scroller.getDrawingRect(bounds);
            offsetDescendantRectToMyCoords(scroller, bounds);
            // Counts as a scroll only if the gesture began inside that scroller, moved vertically
            // past the slop, and the scroller can scroll in either direction.
            if (action == MotionEvent.ACTION_MOVE && bounds.contains((int) downX, (int) downY)
                    && Math.abs(event.getY() - downY) > touchSlop
                    && (scroller.canScrollVertically(1) || scroller.canScrollVertically(-1))) {
                scrolling = true;
            }
        }
        // Scrolling stays set for the rest of the gesture, so a vertical scroll keeps being passed
        // on unchanged.
        if (scrolling) return super.dispatchTouchEvent(event);
        // Any other drag past the slop cancels the children's press, so a drag that is not a
        // scroll never ends as a click.
        if (deferVerticalGesture) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            touchConsumed = true;
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public final class SceneView extends View {
        public final Drawable sceneDrawable;
        public final boolean tappable;
        public final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Path clipPath = new Path();
        /**
         * Hidden from accessibility by default; bindClick turns this back on for scenes that act
         * as buttons.
         */
        public SceneView(String resourceName, boolean tappable) {
            super(VideoStageView.this.getContext());
            sceneDrawable = new ResourceDrawable(getContext(), resourceName);
            this.tappable = tappable;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override public void onDraw(Canvas canvas) {
            int save = canvas.save();
            clipPath.rewind();
            // Clips to a rectangle with 16dp rounded corners, and the drawable is stretched to
            // fill the whole view.
            clipPath.addRoundRect(0, 0, getWidth(), getHeight(), dp(16), dp(16), Path.Direction.CW);
            canvas.clipPath(clipPath);
            sceneDrawable.setBounds(0, 0, getWidth(), getHeight()); sceneDrawable.draw(canvas);
            // While submitting, a dot moves along the bottom to show progress.
            if (controller.isSubmitted()) {
                tintPaint.setColor(0xffd49c37);
                // The dot's x is set by the progress value: 0 places it at 10% of the width, 0.5
                // at 50%, 1 at 90%.
                canvas.drawCircle(getWidth() * (controller.getProgress() * 0.8f + 0.1f),
                        getHeight() * 0.85f, dp(6), tintPaint);
            }
            // Restores the canvas to before the clip so later drawing is not clipped.
            canvas.restoreToCount(save);
        }
    }

    public static final class PanelTextView extends AppCompatTextView {
        public PanelTextView(Context context) { super(context); }
    }
}
