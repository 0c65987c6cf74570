/*
 * Runs a dialogue exercise in one hand-laid-out panel. The panel holds a scene strip with two
 * avatars, a cue line, two action buttons, three picture cards, a reply line and a main button.
 * Measure and layout pick a wide or a narrow arrangement from the width last given to accepts.
 * dispatchTouchEvent never calls super, so children never see touches: it tracks one pressed child
 * and fires performClick only on a clean tap, and every click listener forwards to the controller.
 * refreshState reads the controller's state array and current dialogue to set each child's text,
 * visibility, enabled and selected flags, then asks for layout and redraw.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnimationStageView extends ViewGroup implements IndexCheck {
    public final ConversationView controller;
    public final AvatarView childAvatar;
    public final AvatarView listenAvatar;
    public final SceneView sceneView;
    public final TextView cueText;
    public final TextView replyText;
    public final TextView askButton;
    public final TextView listenButton;
    public final TextView mainButton;
    /**
     * Always three cards; refreshState hides any whose index is past the current dialogue's card
     * count.
     */
    public final ChoiceButton[] cardViews = new ChoiceButton[3];
    /**
     * Filled in the constructor with keys "v228:<set>:<i>"; drawSprite draws nothing for keys not
     * in this map, so sprite names in the dialogue JSON only show if they match these keys.
     */
    public final HashMap<String, Drawable> drawableCache = new HashMap<>();
    /**
     * Shared by the stage and all nested views, so each draw sets its color first; stroke outlines
     * put the style back to FILL because SceneView's dots draw without setting it.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Width limit set by accepts; Integer.MAX_VALUE means no limit and always gives the wide
     * arrangement.
     */
    public int maxWidth = Integer.MAX_VALUE;
    /**
     * Set by onMeasure and read by onLayout, so layout follows whichever arrangement the last
     * measure chose.
     */
    public boolean narrow;
    public int sceneHeight;
    public int cueHeight;
    public int replyHeight;
    public int cardsHeight;
    public int actionHeight;
    /**
     * Press tracking for dispatchTouchEvent: the child under the finger, the down point, and a key
     * of state text plus dialogue index taken at ACTION_DOWN.
     */
    public View pressedView;
    public float downX;
    public float downY;
    public String pressKey;
    /**
     * Starts true; when false, touches are swallowed and refreshState disables the controls.
     */
    public boolean windowFocused = true;

    public AnimationStageView(Context context, ConversationView controller) {
        super(context);
        this.controller = controller;
        setTag("conversation228-panel");
        setWillNotDraw(false);
        String[] sets = {"cast", "actions", "props"};
        for (String set : sets) {
            // Makes 6 cast, 12 actions and 9 props entries, so cast keys run 0 to 5 and props keys
            // 0 to 8.
            for (int i = 0; i < (set.equals("cast") ? 6 : set.equals("actions") ? 12 : 9); i++) {
                String key = "v228:" + set + ":" + i;
                drawableCache.put(key, new ResourceDrawable(context, key));
            }
        }
        childAvatar = new AvatarView(false);
        listenAvatar = new AvatarView(true);
        sceneView = new SceneView();
        // Children draw in the order added, so the avatars added after the scene paint over it.
        addView(sceneView);
        addView(childAvatar);
        addView(listenAvatar);
        listenAvatar.setOnClickListener(v -> this.controller.playQuestion());
        cueText = createTextView(18);
        replyText = createTextView(17);
        replyText.setOnClickListener(v -> this.controller.answerReply());
        replyText.setTag("cv-reply-read");
        askButton = createTextView(15);
        askButton.setText("看问题");
        askButton.setOnClickListener(v -> this.controller.markRead());
        askButton.setTag("cv-read");
        listenButton = createTextView(15);
        listenButton.setText("听回复");
        listenButton.setTag("cv-reply-hear");
        listenButton.setOnClickListener(v -> this.controller.playReply());
        mainButton = createTextView(18);
        mainButton.setTag("cv-main228");
        mainButton.setOnClickListener(v -> {
            // When the current dialogue's continue bit (slot 3) is set this advances; otherwise it
            // submits the chosen card.
            if (canContinue()) this.controller.goNext();
            else this.controller.submitAnswer();
        });
        for (int i = 0; i < 3; i++) {
            cardViews[i] = new ChoiceButton(i);
            final int index = i;
            cardViews[i].setOnClickListener(v -> this.controller.selectCard(index));
            addView(cardViews[i]);
        }
        for (View view : new View[]{cueText, askButton, replyText, listenButton, mainButton}) addView(view);
        // Runs last because it touches every child created above.
        refreshState();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // Cancels, a second pointer, lost focus or a non-interactive state drop any press and
        // consume the event, so no child reacts.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1 || !windowFocused || !controller.state.isInteractive()) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearPress();
            View[] candidates = {listenAvatar, askButton, listenButton, replyText, mainButton,
                    cardViews[0], cardViews[1], cardViews[2]};
            // Every candidate is tested, so if bounds overlap the later entry in the array wins.
            for (View view : candidates) if (hitTest(view, x, y)) pressedView = view;
            // Returning false on ACTION_DOWN means Android sends the rest of this gesture
            // elsewhere.
            if (pressedView == null) return false;
            pressedView.setPressed(true);
            downX = x;
            downY = y;
            pressKey = getState().toString() + ":" + controller.getDialogueIndex();
            invalidate();
            return true;
        }
        // A state or dialogue change since the press started cancels it
        if (pressedView != null && !(getState().toString() + ":" + controller.getDialogueIndex()).equals(pressKey)) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Moving past touch slop drops the press; the later ACTION_UP then finds no pressed
            // view and clicks nothing.
            if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) clearPress();
            return true;
        }
        View pressed = pressedView;
        if (action == MotionEvent.ACTION_UP) {
            // A click needs the finger to end inside the same child and within slop of the down
            // point; with slop 24px, down at (100,100) and up at (110,120) is 22.4px away, so it
            // clicks.
            boolean click = hitTest(pressed, x, y)
                    && Math.hypot(x - downX, y - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // The press is cleared before the click, so the highlight is already gone when the
            // controller reacts.
            clearPress();
            if (click) pressed.performClick();
            return true;
        }
        // Other actions, such as a pointer lifting, are consumed only while a press is active.
        return pressed != null;
    }

    @Override
    public boolean accepts(int width) {
        // A non-positive width means no limit; since maxWidth starts unlimited, an early
        // accepts(0) returns false and forces nothing.
        if (width <= 0) width = Integer.MAX_VALUE;
        // An unchanged width returns false without forcing layout; a new width forces layout up
        // the parent chain so onMeasure re-runs.
        if (width == maxWidth) return false;
        maxWidth = width;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Chosen from maxWidth, not the measure spec; at density 2, dp(500) is 1000px, so a limit
        // of 900px gives the narrow arrangement.
        narrow = maxWidth < dp(500);
        if (narrow) {
            measureNarrow(width);
            return;
        }
        // Restores wide text sizes and padding, which measureNarrow may have shrunk, before any
        // text is measured.
        applyTextStyles();
        int gap = dp(10);
        // Three cards and four gaps share the width: at 1080px and density 2, gap is 20 and each
        // card is (1080 - 80) / 3 = 333px.
        int cardWidth = (width - gap * 4) / 3;
        cueHeight = dp(50);
        replyHeight = dp(48);
        int cardHeight = dp(42);
        // Heights are maxima over every dialogue entry and card, so the panel keeps one size as
        // the dialogue advances; it expects a "dialogue" array whose entries each hold a "cards"
        // array.
        JSONArray dialogue = controller.conversation.optJSONArray("dialogue");
        for (int i = 0; i < dialogue.length(); i++) {
            JSONObject item = dialogue.optJSONObject(i);
            cueHeight = Math.max(cueHeight, measureTextHeight(item.optString("cue"), cueText, width - gap * 2));
            for (int j = 0; j < item.optJSONArray("cards").length(); j++) {
                JSONObject card = item.optJSONArray("cards").optJSONObject(j);
                // All labels share one style, so the first card's label stands in for measuring
                // every card's text.
                cardHeight = Math.max(cardHeight, measureTextHeight(card.optString("text"), cardViews[0].label, cardWidth));
                replyHeight = Math.max(replyHeight, measureTextHeight(card.optString("reply"), replyText, width - gap * 2));
            }
        }
        sceneHeight = dp(168);
        actionHeight = Math.max(dp(44), measureTextHeight("听回复", askButton, width / 2 - gap * 2));
        // cardHeight plus an 88dp picture band plus 8dp; with textOffset 88dp below, the label
        // gets cardHeight + 3dp under the picture.
        cardsHeight = cardHeight + dp(88) + dp(8);
        measureExactly(sceneView, width - gap * 2, sceneHeight);
        measureExactly(childAvatar, dp(59), dp(74));
        measureExactly(listenAvatar, dp(59), dp(74));
        measureExactly(cueText, width - gap * 2, cueHeight);
        measureExactly(askButton, width / 2 - gap * 2, actionHeight);
        measureExactly(listenButton, width / 2 - gap * 2, actionHeight);
        measureExactly(replyText, width - gap * 2, replyHeight);
        for (ChoiceButton card : cardViews) {
            // textOffset must be set before measure because ChoiceButton.onMeasure subtracts it
            // from the label height.
            card.textOffset = dp(88);
            measureExactly(card, cardWidth, cardsHeight);
        }
        measureExactly(mainButton, Math.min(width - gap * 2, dp(270)),
                Math.max(dp(50), measureTextHeight("正在告诉伙伴…", mainButton, Math.min(width - gap * 2, dp(270)))));
        // Six gaps: above the scene, after the scene, after the action row, after the cards, after
        // the reply, and one below the main button.
        setMeasuredDimension(width, sceneHeight + cueHeight + actionHeight + cardsHeight + replyHeight
                + mainButton.getMeasuredHeight() + gap * 6);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (narrow) {
            layoutNarrow();
            return;
        }
        // Needed because layoutNarrow may have left the cue hidden.
        cueText.setVisibility(VISIBLE);
        int gap = dp(10);
        int w = getWidth();
        placeView(sceneView, gap, gap);
        // Avatars sit over the scene, 48dp down and two gaps in from each side.
        placeView(childAvatar, gap * 2, gap + dp(48));
        placeView(listenAvatar, w - gap * 2 - listenAvatar.getMeasuredWidth(), gap + dp(48));
        placeView(cueText, gap, sceneView.getBottom() + gap);
        // The action row sits directly under the cue with no gap; the listen button starts one gap
        // past the midline.
        placeView(askButton, gap, cueText.getBottom());
        placeView(listenButton, w / 2 + gap, cueText.getBottom());
        int cardTop = askButton.getBottom() + gap;
        for (int i = 0; i < 3; i++) {
            View card = cardViews[i];
            // Card i starts at gap + i × (card width + gap); with 333px cards and 20px gaps the
            // second starts at 373.
            placeView(card, gap + (card.getMeasuredWidth() + gap) * i, cardTop);
        }
        placeView(replyText, gap, cardTop + cardsHeight + gap);
        placeView(mainButton, (w - mainButton.getMeasuredWidth()) / 2,
                replyText.getBottom() + gap);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        windowFocused = focused;
        clearPress();
        // Losing focus resets the controller's state before the refresh, and the press is always
        // cleared first.
        if (!focused) controller.resetState();
        controller.refresh();
    }
    @Override public void onDetachedFromWindow() { clearPress(); super.onDetachedFromWindow(); }
    @Override public void onDraw(Canvas canvas) {
        // The stage paints before its children, so these rounded panels sit behind the text views;
        // the stage also paints the pressed highlight for the two action buttons.
        canvas.drawColor(0xFFFFFAEB);
        fillRoundRect(canvas, cueText, 0xFFEDF0DF);
        if (replyText.getVisibility() == VISIBLE) fillRoundRect(canvas, replyText, 0xFFE0ECCC);
        if (mainButton.getVisibility() == VISIBLE) fillRoundRect(canvas, mainButton,
                mainButton.isEnabled() ? 0xFFD0E4B3 : 0xFFE6E8DC);
        if (askButton == pressedView) fillRoundRect(canvas, askButton, 0xFFE3EAD5);
        if (listenButton == pressedView) fillRoundRect(canvas, listenButton, 0xFFE3EAD5);
    }

    public void layoutNarrow() {
        // Narrow mode uses 4dp gaps and puts the scene and both avatars flush at the top.
        int gap = dp(4);
        int w = getWidth();
        placeView(sceneView, gap, 0);
        placeView(childAvatar, gap * 2, 0);
        placeView(listenAvatar, w - gap * 2 - listenAvatar.getMeasuredWidth(), 0);
        // The reply takes the cue's place once it is available
        cueText.setVisibility(isReplyAvailable() ? INVISIBLE : VISIBLE);
        placeView(cueText, gap, sceneHeight + gap);
        placeView(replyText, gap, sceneHeight + gap);
        int y = sceneHeight + cueHeight + gap * 2;
        for (int i = 0; i < 3; i++) {
            View card = cardViews[i];
            placeView(card, gap + (card.getMeasuredWidth() + gap) * i, y);
        }
        y += cardsHeight + gap;
        placeView(askButton, gap, y);
        // The ask button is 72dp wide, so 76dp puts the listen button one gap after it; the main
        // button ends one gap from the right, making 4 + 72 + 4 + 64 + 4 + 4 = 152dp of fixed
        // width.
        placeView(listenButton, gap + dp(76), y);
        placeView(mainButton, w - mainButton.getMeasuredWidth() - gap, y);
    }

    public void measureNarrow(int width) {
        int gap = dp(4);
        int cardWidth = (width - gap * 4) / 3;
        sceneHeight = dp(64);
        cueHeight = dp(40);
        // Starts equal to cueHeight; only cueHeight grows below, and the reply is measured to it.
        replyHeight = cueHeight;
        actionHeight = dp(48);
        // Text size must be set before measureTextHeight, which reads the view's paint.
        for (TextView text : new TextView[]{cueText, replyText}) {
            text.setTextSize(13);
            text.setMaxLines(Integer.MAX_VALUE);
            text.setEllipsize(null);
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setPadding(0, 0, 0, 0);
        }
        int cardHeight = dp(42);
        JSONArray dialogue = controller.conversation.optJSONArray("dialogue");
        for (ChoiceButton card : cardViews) {
            card.label.setTextSize(12);
            card.label.setMaxLines(Integer.MAX_VALUE);
            card.label.setEllipsize(null);
            card.label.setBackgroundColor(Color.TRANSPARENT);
            card.label.setPadding(0, 0, 0, 0);
        }
        for (int i = 0; i < dialogue.length(); i++) {
            JSONObject item = dialogue.optJSONObject(i);
            cueHeight = Math.max(cueHeight, measureTextHeight(item.optString("cue"), cueText, width - gap * 2));
            JSONArray cards = item.optJSONArray("cards");
            for (int j = 0; j < cards.length(); j++) {
                JSONObject card = cards.optJSONObject(j);
                cardHeight = Math.max(cardHeight, measureTextHeight(card.optString("text"), cardViews[0].label, cardWidth));
                // Reply texts grow cueHeight too, so the shared slot fits the longest cue or reply
                // in any dialogue.
                cueHeight = Math.max(cueHeight, measureTextHeight(card.optString("reply"), replyText, width - gap * 2));
            }
        }
        measureExactly(cueText, width - gap * 2, cueHeight);
        measureExactly(replyText, width - gap * 2, cueHeight);
        // Band and margin of 36dp and 5dp, so ChoiceButton's label gets exactly cardHeight.
        cardsHeight = cardHeight + dp(36) + dp(5);
        measureExactly(sceneView, width - gap * 2, sceneHeight);
        measureExactly(childAvatar, dp(48), dp(56));
        measureExactly(listenAvatar, dp(48), dp(56));
        for (ChoiceButton card : cardViews) {
            card.textOffset = dp(36);
            measureExactly(card, cardWidth, cardsHeight);
        }
        for (TextView action : new TextView[]{askButton, listenButton, mainButton}) {
            action.setTextSize(12);
            action.setPadding(dp(2), 0, dp(2), 0);
        }
        // The row height is the largest of 48dp and the three captions, each measured at the width
        // its button gets below.
        actionHeight = Math.max(actionHeight, Math.max(measureTextHeight("看问题", askButton, dp(72)),
                Math.max(measureTextHeight("听回复", listenButton, dp(64)),
                        measureTextHeight("正在告诉伙伴…", mainButton, width - dp(152)))));
        measureExactly(askButton, dp(72), actionHeight);
        measureExactly(listenButton, dp(64), actionHeight);
        measureExactly(mainButton, width - dp(152), actionHeight);
        // Layout uses three gaps between rows; the other two leave space below the action row.
        setMeasuredDimension(width, sceneHeight + cueHeight + cardsHeight + actionHeight + gap * 5);
    }

    public void refreshState() {
        // Cards, avatar, reply and listen button need both window focus and the controller's
        // go-ahead; the ask button uses its own test below.
        boolean active = windowFocused && controller.canInteract();
        childAvatar.setContentDescription(controller.conversation.optString("child"));
        listenAvatar.setContentDescription("点" + controller.getCurrentDialogue().optString("speaker") + "听问题");
        listenAvatar.setEnabled(active);
        askButton.setEnabled(windowFocused && controller.state.isInteractive() && !controller.isSubmitted());
        // Until choices are enabled the cue shows a tap-the-partner prompt instead of the
        // dialogue's cue.
        cueText.setText(isChoicesEnabled() ? controller.getCurrentDialogue().optString("cue") : "点小伙伴，听一听");
        for (int i = 0; i < 3; i++) {
            ChoiceButton card = cardViews[i];
            boolean present = i < controller.getCurrentDialogue().optJSONArray("cards").length();
            card.setVisibility(isChoicesEnabled() && present ? VISIBLE : INVISIBLE);
            card.setEnabled(active && present && isChoicesEnabled());
            // The chosen card for dialogue d is in state slot d + 6: at dialogue 1, slot 7 holding
            // 2 selects the third card.
            card.setSelected(getState().optInt(controller.getDialogueIndex() + 6) == i);
            if (present) {
                String text = controller.getCurrentDialogue().optJSONArray("cards").optJSONObject(i).optString("text");
                card.label.setText(text);
                card.setContentDescription(text + "，点图选择并听一听");
            }
            card.invalidate();
        }
        replyText.setVisibility(isReplyAvailable() ? VISIBLE : INVISIBLE);
        replyText.setText(isReplyAvailable() ? controller.getSelectedCard().optString("reply") : "");
        replyText.setEnabled(active && isReplyAvailable());
        replyText.setContentDescription(isReplyAvailable() ? "伙伴回复：" + controller.getSelectedCard().optString("reply") + "，点文字查看" : "伙伴回复");
        listenButton.setVisibility(isReplyAvailable() ? VISIBLE : INVISIBLE);
        listenButton.setEnabled(active && isReplyAvailable());
        // True only when continuing is allowed and another dialogue follows: with three dialogues
        // at index 2 it is false, so the button shows a submit caption.
        boolean last = canContinue() && controller.getDialogueIndex() + 1
                < controller.conversation.optJSONArray("dialogue").length();
        boolean success = ConversationView.isComplete(controller.conversation, getState());
        mainButton.setVisibility(success ? INVISIBLE : VISIBLE);
        mainButton.setText(last ? "继续聊" : controller.isSubmitted() ? "正在告诉伙伴…" : "告诉伙伴");
        // Enabled only if active and not complete, and then either it can continue or choices are
        // shown and slot d + 6 holds a non-negative index.
        mainButton.setEnabled(active && !success && (last || (isChoicesEnabled()
                && getState().optInt(controller.getDialogueIndex() + 6) >= 0)));
        mainButton.setContentDescription(mainButton.getText());
        childAvatar.invalidate();
        listenAvatar.invalidate();
        sceneView.invalidate();
        // Layout is requested because layoutNarrow decides cue visibility from the reply flag that
        // may have just changed.
        requestLayout();
        invalidate();
    }

    /**
     * Resets the wide sizes, line limits and 10dp/6dp padding that measureNarrow overrides.
     */
    public void applyTextStyles() {
        cueText.setTextSize(18);
        replyText.setTextSize(17);
        askButton.setTextSize(15);
        listenButton.setTextSize(15);
        mainButton.setTextSize(18);
        for (TextView text : new TextView[]{cueText, replyText, askButton, listenButton, mainButton}) {
            text.setMaxLines(Integer.MAX_VALUE);
            text.setEllipsize(null);
            text.setPadding(dp(10), dp(6), dp(10), dp(6));
        }
        for (ChoiceButton card : cardViews) {
            card.label.setTextSize(16);
            card.label.setMaxLines(Integer.MAX_VALUE);
            card.label.setEllipsize(null);
            card.label.setPadding(dp(10), dp(6), dp(10), dp(6));
        }
    }

    /**
     * Every text view and card label is built here: centered, ink-colored, with the same padding
     * applyTextStyles restores.
     */
    public TextView createTextView(int size) {
        TextView text = new TextView(getContext());
        text.setTextSize(size);
        text.setTextColor(getContext().getColor(R.color.zz_game_ink));
        text.setGravity(Gravity.CENTER);
        text.setPadding(dp(10), dp(6), dp(10), dp(6));
        text.setIncludeFontPadding(true);
        return text;
    }

    /**
     * Lays the text out with the view's current paint at width minus horizontal padding (at least
     * 1px) and adds vertical padding; an empty string still yields one line's height.
     */
    public int measureTextHeight(String text, TextView view, int width) {
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), view.getPaint(),
                Math.max(1, width - view.getPaddingLeft() - view.getPaddingRight()))
                .setIncludePad(true)
                .build();
        return layout.getHeight() + view.getPaddingTop() + view.getPaddingBottom();
    }

    public void placeView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    public void measureExactly(View view, int width, int height) {
        // Sizes are clamped to at least 1px, so a very narrow panel never measures a child at zero
        // or below.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    public int dp(float value) {
        // Rounds to the nearest pixel: at density 2.75, dp(10) is 27.5 and becomes 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Uses child bounds in this view's coordinates, which match the event's since every candidate
     * is a direct child; right and bottom edges are exclusive, and disabled or non-visible views
     * never match.
     */
    public boolean hitTest(View view, float x, float y) {
        return view != null && view.isEnabled() && view.getVisibility() == VISIBLE
                && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    public void clearPress() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        pressKey = null;
        // Redraws because the stage paints the action buttons' pressed highlight itself.
        invalidate();
    }

    public void fillRoundRect(Canvas canvas, View view, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // Fills the child's current bounds with 17dp corners.
        canvas.drawRoundRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), dp(17), dp(17), paint);
    }

    public void drawSprite(Canvas canvas, String key, float left, float top, float right, float bottom) {
        // Keys missing from the cache draw nothing.
        Drawable drawable = drawableCache.get(key);
        if (drawable == null) return;
        drawable.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        drawable.draw(canvas);
    }

    public String speakerSpriteKey(String name) {
        // Three names map to cast 1 to 3 and any other to 0: "小熊" gives "v228:cast:2".
        int index = name.equals("小兔") ? 1 : name.equals("小熊") ? 2 : name.equals("赞赞") ? 3 : 0;
        return "v228:cast:" + index;
    }

    // State slots 1, 2 and 3 hold per-dialogue bit masks
    public boolean canContinue() { return (getState().optInt(3) & controller.getCurrentBit()) != 0; }
    /**
     * Tests slot 2 against the current dialogue's bit: with bit 4 and slot value 5, the reply is
     * available.
     */
    public boolean isReplyAvailable() { return (getState().optInt(2) & controller.getCurrentBit()) != 0; }
    /**
     * Slot 1 decides whether the cue and cards are shown.
     */
    public boolean isChoicesEnabled() { return (getState().optInt(1) & controller.getCurrentBit()) != 0; }
    public JSONArray getState() { return controller.state.values(); }
    public void invalidateScene() { sceneView.invalidate(); }

    public final class SceneView extends View {
        public SceneView() { super(AnimationStageView.this.getContext()); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

        @Override public void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // The scene sprite is a square centered across, 6dp from the top: at w 1040 and h 336,
            // side is min(520, 296) = 296.
            float side = Math.min(w * 0.5f, h - dp(20));
            drawSprite(canvas, controller.getCurrentDialogue().optString("scene228"),
                    w / 2 - side / 2, dp(6), w / 2 + side / 2, dp(6) + side);
            if (controller.isSubmitted()) {
                // While submitting, a prop moves across with progress: 0 puts it at 23% of the
                // width, 1 at 77%, 0.5 at the center.
                float cx = w * (0.23f + controller.getProgress() * 0.54f);
                drawSprite(canvas, "v228:props:7", cx - dp(21), h - dp(40), cx + dp(21), h);
            } else {
                for (int i = 0; i < controller.conversation.optJSONArray("dialogue").length(); i++) {
                    // One dot per dialogue, green when bit 1 << i is set in slot 3; with three
                    // dialogues the offsets are -1, 0 and 1 times 14dp from the center.
                    paint.setColor((getState().optInt(3) & (1 << i)) != 0 ? 0xFF719E50 : 0xFFDDDCCA);
                    canvas.drawCircle(w / 2 + (i - (controller.conversation.optJSONArray("dialogue").length() - 1) / 2.0f) * dp(14),
                            h - dp(6), dp(3), paint);
                }
            }
        }
    }

    public final class AvatarView extends View {
        public final boolean isListen;
        public final Path clipPath = new Path();
        public AvatarView(boolean isListen) {
            super(AnimationStageView.this.getContext());
            this.isListen = isListen;
            // Only the listen avatar is focusable; it is the one given a click listener.
            setFocusable(isListen);
            setTag(isListen ? "cv-hear" : "cv-child");
        }

        @Override public void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // Leaves 16dp under the circle for the name.
            float diameter = Math.min(w, h - dp(16));
            int state = canvas.save();
            clipPath.rewind();
            clipPath.addCircle(w / 2, diameter / 2, diameter / 2, Path.Direction.CW);
            // The sprite is drawn larger than the circle (from -20% to 120% of the width) and
            // clipped; restoring the canvas removes the clip before the name and ring are drawn.
            canvas.clipPath(clipPath);
            drawSprite(canvas, speakerSpriteKey(isListen
                    ? controller.getCurrentDialogue().optString("speaker")
                    : controller.conversation.optString("child")),
                    -w * 0.2f, -diameter * 0.02f, w * 1.2f, diameter * 1.55f);
            canvas.restoreToCount(state);
            paint.setColor(0xFF596B4E);
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(isListen ? controller.getCurrentDialogue().optString("speaker")
                    : controller.conversation.optString("child"), w / 2, h - dp(2), paint);
            // The stage sets the pressed state in dispatchTouchEvent; a ring marks it here.
            if (isPressed()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawCircle(w / 2, diameter / 2, diameter / 2 - dp(1), paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    public final class ChoiceButton extends ViewGroup {
        public final int index;
        public final TextView label;
        /**
         * Height of the picture band above the label; the stage sets it before each measure.
         */
        public int textOffset;

        public ChoiceButton(int index) {
            super(AnimationStageView.this.getContext());
            this.index = index;
            setTag("cv-choice:" + index);
            setWillNotDraw(false);
            setFocusable(true);
            label = createTextView(16);
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            label.setClickable(false);
            addView(label);
        }

        @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            // The label fills the card below the band, less 5dp at the bottom.
            measureExactly(label, getMeasuredWidth(), getMeasuredHeight() - textOffset - dp(5));
        }

        @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            placeView(label, 0, textOffset);
        }

        @Override public void onDraw(Canvas canvas) {
            float w = getWidth();
            paint.setColor(isSelected() ? 0xFFDFEDCC : 0xFFF0ECDF);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(0, 0, w, getHeight(), dp(15), dp(15), paint);
            JSONArray sequence = controller.getCurrentDialogue().optJSONArray("sequence228");
            JSONArray pair = sequence == null ? null : sequence.optJSONArray(index);
            // A two-key "sequence228" entry for this card draws two sprites with an arrow between
            // them; otherwise the card's single "cards228" sprite fills the band.
            if (pair != null && pair.length() == 2) {
                drawSprite(canvas, pair.optString(0), dp(5), dp(12), w * 0.47f, textOffset - dp(8));
                drawSprite(canvas, pair.optString(1), w * 0.53f, dp(12), w - dp(5), textOffset - dp(8));
                paint.setColor(0xFF75825B);
                paint.setTextSize(dp(16));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("→", w / 2, textOffset * 0.58f, paint);
            } else {
                drawSprite(canvas, controller.getCurrentDialogue().optJSONArray("cards228").optString(index),
                        dp(5), dp(7), w - dp(5), textOffset - dp(5));
            }
            // The outline shows selection, a press from the stage, or accessibility focus.
            if (isSelected() || isPressed() || isAccessibilityFocused()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(0xFF7D9D5A);
                canvas.drawRoundRect(dp(1), dp(1), w - dp(1), getHeight() - dp(1),
                        dp(15), dp(15), paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }
}
