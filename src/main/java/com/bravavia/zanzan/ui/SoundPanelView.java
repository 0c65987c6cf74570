/*
 * Builds a game panel where a child listens to a sound, picks one of several picture cards and
 * puts it into a single cart slot. The child can tap a card and then the slot, or drag the card
 * onto the slot. Buttons call the SoundPanelController, and refresh() reads its state back to set
 * enabled, selected and visible flags, the status text and the slot description. Layout switches
 * between a narrow and a wide arrangement based on maxWidth, which accepts() sets; onMeasure
 * records panelHeight and statusHeight for onLayout and onDraw to reuse. dispatchTouchEvent
 * handles every touch itself by hit-testing child bounds, and the hint methods at the end report
 * which view to point at and what message to show.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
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

public final class SoundPanelView extends ViewGroup implements IndexCheck, ViewCoachHint.HintTarget, ViewCoachHint.GuidePanel {

    /**
     * values() is read as an array whose entry 0 holds the index of the card now in the cart; a
     * missing or non-integer entry reads as -1, meaning the cart is empty.
     */
    public interface SoundPanelController {
        boolean isCardMode();
        JSONArray values();
        void startListen();
        void stop();
        void hearCard(int index);
        void moveCard(int cardIndex, int slot);
        void openCredits();
        boolean isIdle();
        boolean isPlaying();
        float getProgress();
        boolean isLoaded();
    }

    /**
     * refresh() and getMessage() choose an entry by index: 0 while loaded with negative progress,
     * 1 before card mode, 2 with no card selected, 3 with a card selected, and 4 (refresh only)
     * while loaded with progress of at least 0. measureStatusHeight() sizes the narrow status band
     * to the tallest of these.
     */
    public static final String[] STATUS_TEXTS = {"仔细听……", "点猫头鹰，听声音。", "选一张你听到的图片。", "点小车，把图片放进去。", "小车出发啦！"};

    public final SoundPanelController controller;
    public final JSONObject config;
    public final Drawable panelBackground;
    public final Drawable birdDrawable;
    /**
     * Shared by onDraw() and dispatchDraw(); each stroked drawing sets the style back to FILL
     * afterwards so later fills are not drawn as outlines.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final ImageButton listenButton;
    public final ImageButton stopButton;
    public final ImageButton slotButton;
    public final ImageButton[] cardButtons;
    public final ImageButton[] hearButtons;
    public final TextView statusText;
    public final TextView creditsText;
    /**
     * The card the child tapped or dropped, or -1 for none; what is actually in the cart always
     * comes from controller.values().
     */
    public int selectedIndex = -1;
    /**
     * Index of the card under the finger at ACTION_DOWN, or -1; a drag can only start when this is
     * set.
     */
    public int pressedIndex = -1;
    /**
     * Set by accepts(); Integer.MAX_VALUE stands for unbounded, which always gives the wide
     * layout.
     */
    public int maxWidth = Integer.MAX_VALUE;
    public int statusHeight;
    public int panelHeight;
    public View pressedView;
    public boolean dragging;
    /**
     * Set by resetTouch() so the rest of a gesture is dropped until the next ACTION_DOWN.
     */
    public boolean ignoreTouch;
    /**
     * down* is where the gesture began and is used for the touch-slop distance; move* is the
     * latest finger position, where dispatchDraw draws the dragged card.
     */
    public float downX, downY, moveX, moveY;

    public SoundPanelView(Context context, JSONObject config, SoundPanelController controller) {
        super(context);
        this.config = config;
        this.controller = controller;
        setTag("sound209-panel");
        setWillNotDraw(false);
        panelBackground = new ResourceDrawable(context, "v203:stage:0");
        birdDrawable = new ResourceDrawable(context, "v209:sound:8");
        // Each action re-checks controller state when clicked, because a click can arrive after
        // the state has changed since the last refresh().
        listenButton = createButton("sn-listen", "听猫头鹰的声音", "v207:birds:5",
                () -> { if (controller.isIdle()) controller.startListen(); });
        stopButton = createButton("sound-stop", "停止播放", null,
                () -> { if (controller.isPlaying()) controller.stop(); });
        stopButton.setImageDrawable(new ForestActionIcon(context, ForestActionIcon.ForestAction.STOP));
        slotButton = createButton("sound-slot:0", "把选中的图片放进小车",
                null, () -> {
                    if (controller.isIdle() && controller.isCardMode() && selectedIndex >= 0) {
                        controller.moveCard(selectedIndex, 0);
                    }
                });
        // One card button and one hear button are made per entry, so both arrays share the same
        // length and indices. Each lambda captures its own copy of the index.
        JSONArray cards = config.optJSONArray("cards");
        cardButtons = new ImageButton[cards.length()];
        hearButtons = new ImageButton[cardButtons.length];
        for (int i = 0; i < cardButtons.length; i++) {
            JSONObject card = cards.optJSONObject(i);
            final int index = i;
            cardButtons[i] = createButton("sound-card:" + i, card.optString("text"),
                    card.optString("picture209"), () -> {
                        if (controller.isIdle()) {
                            selectedIndex = index;
                            refresh();
                        }
                    });
            hearButtons[i] = createButton("sound-hear:" + i, "听听" + card.optString("text"),
                    null, () -> { if (controller.isIdle()) controller.hearCard(index); });
            hearButtons[i].setImageDrawable(new ForestActionIcon(context, ForestActionIcon.ForestAction.HEAR));
        }
        statusText = createText("");
        statusText.setTag("sound209-status");
        creditsText = createText("声音来源");
        creditsText.setTextSize(12);
        creditsText.setTag("sound-credits");
        creditsText.setFocusable(true);
        creditsText.setOnClickListener(view -> {
            if (controller.isPlaying()) controller.openCredits();
        });
        // Must run after every child exists, because refresh() touches all of the buttons.
        refresh();
    }

    public void refresh() {
        // Any press or drag in progress is cancelled as soon as the controller stops being idle.
        if (!controller.isIdle()) resetTouch();
        listenButton.setEnabled(controller.isIdle());
        stopButton.setVisibility(controller.isLoaded() ? VISIBLE : INVISIBLE);
        stopButton.setEnabled(controller.isPlaying() && controller.isLoaded());
        slotButton.setEnabled(controller.isIdle() && controller.isCardMode());
        for (int i = 0; i < cardButtons.length; i++) {
            cardButtons[i].setEnabled(controller.isIdle());
            cardButtons[i].setSelected(selectedIndex == i);
            hearButtons[i].setEnabled(controller.isIdle());
        }
        // With a card in the cart, the slot's spoken description names that card's text from
        // config; otherwise it asks for a selected card.
        int slot = controller.values().optInt(0, -1);
        slotButton.setContentDescription(slot < 0 ? "把选中的图片放进小车" :
                "小车里是" + config.optJSONArray("cards").optJSONObject(slot)
                        .optString("text") + "，可以换一张");
        // The confirm step takes priority. After that, for example, a controller that is not
        // loaded, is in card mode and has selectedIndex 1 gives entry 3.
        statusText.setText(isConfirmStep() ? getContext().getString(R.string.zz_sn_ready)
                : STATUS_TEXTS[controller.isLoaded() ? (controller.getProgress() >= 0 ? 4 : 0)
                : !controller.isCardMode() ? 1 : selectedIndex < 0 ? 2 : 3]);
        invalidate();
    }

    public final ImageButton createButton(String tag, String description,
                                          String picture, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag);
        button.setContentDescription(description);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (picture != null) {
            button.setImageDrawable(new ResourceDrawable(getContext(), picture));
        }
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        addView(button);
        return button;
    }

    private TextView createText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(16);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setMaxLines(2);
        view.setBackgroundColor(Color.TRANSPARENT);
        addView(view);
        return view;
    }

    /**
     * Exact specs with a floor of 1 pixel, so a very small size such as width - dp(80) on a tiny
     * screen never becomes zero or negative.
     */
    private void measureView(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    private void layoutView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        boolean narrow = isNarrow();
        statusText.setTextSize(narrow ? 14 : 16);
        // In the narrow layout, the status text and a 72dp credits box share one band whose height
        // is fixed to the tallest status text. The band therefore does not jump as the text
        // changes.
        if (narrow) {
            statusHeight = measureStatusHeight(width - dp(80));
            measureView(statusText, width - dp(80), statusHeight);
            measureView(creditsText, dp(72), statusHeight);
        } else {
            // In the wide layout, the status text gets an unspecified height so it wraps to the
            // lines it needs, and the credits sit below it at full width.
            statusText.measure(
                    MeasureSpec.makeMeasureSpec(width - dp(20), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            measureView(creditsText, width, dp(48));
        }
        // Wide example: a 400dp width requests 460dp, which stays inside the 360–500dp clamp. In
        // the narrow layout, the request is maxWidth minus the status band, clamped to 200–320dp.
        int requested = narrow ? maxWidth - statusHeight : Math.round(width * 1.15f);
        panelHeight = Math.max(narrow ? dp(200) : dp(360),
                Math.min(narrow ? dp(320) : dp(500), requested));
        measureView(listenButton, narrow ? dp(56) : dp(96), narrow ? dp(64) : dp(102));
        measureView(stopButton, dp(48), dp(48));
        measureView(slotButton, Math.round(width * (narrow ? 0.52f : 0.56f)),
                narrow ? dp(76) : Math.round(panelHeight * 0.32f));
        // The width is split evenly among the cards, less 8dp, then clamped. For example, 600dp
        // wide with 4 cards gives 136dp, capped at 100dp; 320dp narrow with 3 cards gives about
        // 90dp, capped at 64dp. A 48dp floor keeps every card tappable.
        int cardSize = Math.max(dp(48), Math.min(narrow ? dp(64) : dp(100),
                (width - dp(24)) / cardButtons.length - dp(8)));
        for (int i = 0; i < cardButtons.length; i++) {
            measureView(cardButtons[i], cardSize, cardSize);
            measureView(hearButtons[i], dp(48), dp(48));
        }
        // The panel area sits on top, and the status band (narrow) or status plus credits (wide)
        // are stacked below it.
        int height = panelHeight + (narrow ? statusHeight
                : statusText.getMeasuredHeight() + creditsText.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    // Tallest status text at the given width, so the narrow layout keeps a stable height.
    public final int measureStatusHeight(int width) {
        // Starts from a 48dp minimum and lays out each status text with the view's own paint at
        // the content width. The result is the tallest text plus vertical padding.
        int height = dp(48);
        int contentWidth = Math.max(1, width - statusText.getCompoundPaddingLeft()
                - statusText.getCompoundPaddingRight());
        for (String text : STATUS_TEXTS) {
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(),
                    statusText.getPaint(), contentWidth).setIncludePad(false).build();
            height = Math.max(height, layout.getHeight() + statusText.getCompoundPaddingTop()
                    + statusText.getCompoundPaddingBottom());
        }
        return height;
    }

    public final boolean isNarrow() {
        return maxWidth < dp(500);
    }

    /**
     * Positions every child from the sizes found in onMeasure. For the cards, the width is cut
     * into equal columns centered on each index: 300px with 3 cards gives centers 50, 150 and 250.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        boolean narrow = isNarrow();
        // The narrow layout puts the listen button at the left and the slot to its right; the wide
        // layout centers both.
        layoutView(listenButton, narrow ? dp(14) : width / 2 - listenButton.getMeasuredWidth() / 2, dp(8));
        layoutView(stopButton, width - dp(50), dp(4));
        layoutView(slotButton, narrow ? Math.round(width * 0.4f)
                        : width / 2 - slotButton.getMeasuredWidth() / 2,
                narrow ? dp(8) : Math.round(panelHeight * 0.27f));
        for (int i = 0; i < cardButtons.length; i++) {
            int center = Math.round(width * (i + 0.5f) / cardButtons.length);
            layoutView(cardButtons[i], center - cardButtons[i].getMeasuredWidth() / 2,
                    narrow ? panelHeight - dp(52) - cardButtons[i].getMeasuredHeight()
                            : Math.round(panelHeight * 0.64f));
            layoutView(hearButtons[i], center - hearButtons[i].getMeasuredWidth() / 2,
                    panelHeight - dp(52));
        }
        // The status text starts at panelHeight, directly under the drawn panel.
        layoutView(statusText, dp(narrow ? 4 : 10), panelHeight);
        layoutView(creditsText, narrow ? width - creditsText.getMeasuredWidth() : 0,
                narrow ? panelHeight : panelHeight + statusText.getMeasuredHeight());
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        // The background covers only the panel area; the strip below it is filled at the end of
        // this method.
        panelBackground.setBounds(0, 0, width, panelHeight);
        panelBackground.draw(canvas);
        // Wide example: a 600dp width gives 378dp, capped at 250dp, so the image is 250 by 168dp.
        float imageWidth = Math.min(width * (isNarrow() ? 0.54f : 0.63f), dp(250));
        float imageHeight = imageWidth * 0.672f;
        // In the narrow layout, the bird image is centered on the slot button, 62% of the way down
        // it, so it sits behind the slot.
        float cx = isNarrow() ? slotButton.getLeft() + slotButton.getWidth() / 2f
                : width * 0.5f;
        float cy = isNarrow() ? slotButton.getTop() + slotButton.getHeight() * 0.62f
                : panelHeight * 0.44f;
        // Bounce the cart along with playback progress.
        if (controller.isLoaded() && controller.getProgress() >= 0
                && PanelHelper.areAnimationsEnabled()) {
            // Progress is clamped to 0–1 and passed through sine, so the lift is 0 at both ends
            // and peaks at 0.5. There it moves the image 8dp right and 4dp up.
            float lift = (float) Math.sin(
                    Math.PI * Math.max(0f, Math.min(1f, controller.getProgress())));
            cx += dp(8) * lift;
            cy -= dp(4) * lift;
        }
        drawCentered(birdDrawable, canvas, cx, cy, imageWidth, imageHeight);
        int slot = controller.values().optInt(0, -1);
        // The drawable is the one the card button shows. Its bounds are saved and restored so that
        // drawing it here does not shift the button's own image.
        if (slot >= 0) {
            Drawable card = cardButtons[slot].getDrawable();
            Rect old = card.getBounds();
            Rect saved = new Rect(old);
            drawCentered(card, canvas, cx, cy - imageHeight * 0.22f,
                    imageWidth * 0.4f, imageHeight * 0.68f);
            card.setBounds(saved);
        } else {
            // An empty cart shows a dashed circle. The path effect is cleared afterwards because
            // the paint is shared.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xffa78446);
            paint.setPathEffect(new DashPathEffect(
                    new float[]{dp(5), dp(4)}, 0));
            canvas.drawCircle(cx, cy - imageHeight * 0.16f, imageHeight * 0.18f, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }
        // In card mode, a green disc with a white tick is drawn over the lower right corner of the
        // listen button.
        if (controller.isCardMode()) {
            // Check mark on the listen button once the sound has been heard.
            paint.setColor(0xff287b58);
            canvas.drawCircle(listenButton.getRight() - dp(10), listenButton.getBottom() - dp(9),
                    dp(12), paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(dp(2));
            canvas.drawLine(listenButton.getRight() - dp(16), listenButton.getBottom() - dp(9),
                    listenButton.getRight() - dp(11), listenButton.getBottom() - dp(4), paint);
            canvas.drawLine(listenButton.getRight() - dp(11), listenButton.getBottom() - dp(4),
                    listenButton.getRight() - dp(4), listenButton.getBottom() - dp(14), paint);
        }
        // A selected card gets a translucent fill and then a green outline, both 5dp outside the
        // card's bounds. They are drawn in onDraw, which runs before the children, so they appear
        // behind the card.
        for (int i = 0; i < cardButtons.length; i++) {
            if (cardButtons[i].isSelected()) {
                ImageButton card = cardButtons[i];
                paint.setColor(0x99fff4d6);
                canvas.drawRoundRect(card.getLeft() - dp(5), card.getTop() - dp(5),
                        card.getRight() + dp(5), card.getBottom() + dp(5),
                        dp(18), dp(18), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff2a7c59);
                paint.setStrokeWidth(dp(2));
                canvas.drawRoundRect(card.getLeft() - dp(5), card.getTop() - dp(5),
                        card.getRight() + dp(5), card.getBottom() + dp(5),
                        dp(18), dp(18), paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
        // Fills the area below the panel, where the status and credits views sit.
        paint.setColor(0xfffffae9);
        canvas.drawRect(0, panelHeight, width, getHeight(), paint);
    }

    /**
     * Changes the drawable's bounds; callers that share a drawable with a button restore its
     * bounds afterwards.
     */
    private void drawCentered(Drawable drawable, Canvas canvas, float cx, float cy,
                              float width, float height) {
        drawable.setBounds(Math.round(cx - width / 2), Math.round(cy - height / 2),
                Math.round(cx + width / 2), Math.round(cy + height / 2));
        drawable.draw(canvas);
    }

    // Draws the dragged card under the finger and highlights the slot when hovered.
    @Override
    public void dispatchDraw(Canvas canvas) {
        // Runs after the children are drawn, so the dragged copy and the slot highlight appear
        // above all buttons.
        super.dispatchDraw(canvas);
        if (!dragging || pressedIndex < 0) return;
        Drawable card = cardButtons[pressedIndex].getDrawable();
        Rect saved = new Rect(card.getBounds());
        int size = cardButtons[pressedIndex].getWidth();
        // The copy is drawn at the card's own size, centered under the finger, while the real card
        // is faded.
        drawCentered(card, canvas, moveX, moveY, size, size);
        card.setBounds(saved);
        if (hitTest(slotButton, moveX, moveY)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff2a7c59);
            paint.setStrokeWidth(dp(3));
            canvas.drawRoundRect(slotButton.getLeft(), slotButton.getTop(),
                    slotButton.getRight(), slotButton.getBottom(), dp(22), dp(22), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // resetTouch() sets ignoreTouch, so it has to be cleared after the reset or this new
            // gesture would be dropped.
            resetTouch();
            ignoreTouch = false;
            downX = moveX = event.getX();
            downY = moveY = event.getY();
            // Later matches overwrite earlier ones, so a card or hear button wins over the primary
            // controls when bounds overlap.
            View[] primary = {listenButton, stopButton, slotButton, creditsText};
            for (View child : primary) {
                if (child.getVisibility() == VISIBLE && child.isEnabled()
                        && hitTest(child, downX, downY)) pressedView = child;
            }
            for (int i = 0; i < cardButtons.length; i++) {
                if (cardButtons[i].isEnabled() && hitTest(cardButtons[i], downX, downY)) {
                    pressedView = cardButtons[i];
                    pressedIndex = i;
                }
                if (hearButtons[i].isEnabled() && hitTest(hearButtons[i], downX, downY)) {
                    pressedView = hearButtons[i];
                }
            }
            if (pressedView != null) pressedView.setPressed(true);
            // Stops an enclosing scroller from taking over while a card may be dragged;
            // resetTouch() gives that control back.
            if (pressedIndex >= 0 && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        // Once a gesture has been reset, its remaining events are consumed without any effect.
        if (ignoreTouch) return true;
        // Any of these conditions ends the gesture, and through ignoreTouch it stays ended until
        // the next ACTION_DOWN.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() > 1 || !controller.isPlaying()) {
            resetTouch();
            return true;
        }
        // Moving past the touch slop starts a drag only from a pressed card while the controller
        // is idle. Any other press is cancelled so it cannot turn into a click.
        if (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - downX,
                event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            if (pressedIndex < 0 || !controller.isIdle()) resetTouch();
            else {
                dragging = true;
                moveX = event.getX();
                moveY = event.getY();
                cardButtons[pressedIndex].setAlpha(0.25f);
                invalidate();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // Copied before resetTouch(), which clears these fields.
            View target = pressedView;
            int card = pressedIndex;
            boolean wasDragging = dragging;
            boolean landedOnSlot = hitTest(slotButton, event.getX(), event.getY());
            boolean released = target != null && hitTest(target, event.getX(), event.getY());
            resetTouch();
            // A drag dropped inside the slot both selects the card and moves it into slot 0.
            if (wasDragging && card >= 0 && landedOnSlot && controller.isIdle()
                    && controller.isCardMode()) {
                selectedIndex = card;
                controller.moveCard(card, 0);
                refresh();
            } else if (!wasDragging && released && target.isEnabled()) {
                target.performClick();
            }
        }
        return true;
    }

    /**
     * Child layout bounds are in this view's coordinates, the same space as the event coordinates.
     * The right and bottom edges are exclusive.
     */
    private boolean hitTest(View view, float x, float y) {
        return x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    /**
     * Clears the pressed state, fading and drag, and releases the parent's intercept lock. It also
     * sets ignoreTouch, so callers starting a new gesture must clear it themselves.
     */
    public void resetTouch() {
        if (pressedView != null) pressedView.setPressed(false);
        for (ImageButton button : cardButtons) button.setAlpha(1);
        pressedView = null;
        pressedIndex = -1;
        dragging = false;
        ignoreTouch = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        // Resetting here and on focus loss keeps a press, a faded card or a parent intercept lock
        // from outliving the gesture.
        resetTouch();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) resetTouch();
    }

    // A non-positive width means unbounded; returns whether the width changed.
    @Override
    public boolean accepts(int width) {
        // For example, 400dp makes the layout narrow, while 0 or a negative width switches back to
        // wide. Only a change triggers a relayout up the tree.
        int newWidth = width > 0 ? width : Integer.MAX_VALUE;
        boolean changed = newWidth != maxWidth;
        maxWidth = newWidth;
        if (changed) LayoutRequester.forceLayoutUpTree(this);
        return changed;
    }

    @Override
    public View getView() {
        // No hint target while the controller is busy. Before card mode the target is the listen
        // button; after that it is the selected card, or the first card when none is selected, or
        // null when there are no cards.
        if (!controller.isIdle()) return null;
        if (!controller.isCardMode()) return listenButton;
        return selectedIndex >= 0 && selectedIndex < cardButtons.length
                ? cardButtons[selectedIndex]
                : cardButtons.length == 0 ? null : cardButtons[0];
    }

    @Override
    public PointF getOffset() {
        return TouchUtils.getStartPoint(this);
    }

    @Override
    public boolean isConfirmStep() {
        // Not loaded, in card mode and with a card already in the cart.
        return !controller.isLoaded() && controller.isCardMode() && controller.values().optInt(0, -1) >= 0;
    }

    @Override
    public void perform() {
        TouchUtils.clearGesture(this);
    }

    @Override
    public String getMessage() {
        // Makes the same choice as refresh(), except that a loaded controller always gives entry 0
        // here.
        return isConfirmStep() ? getContext().getString(R.string.zz_sn_ready)
                : STATUS_TEXTS[controller.isLoaded() ? 0
                : !controller.isCardMode() ? 1 : selectedIndex < 0 ? 2 : 3];
    }

    @Override
    public PointF getPointAt(float progress) {
        View view = getView();
        // Gives no arc point for the listen button or when there is no target.
        return view != null && view != listenButton ? PointHelper.arcPoint(view, progress) : null;
    }

    @Override
    public boolean isReady() {
        return BoardUtils.hasFlag(this);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public PointF getTrailPoint(float progress) {
        return TouchUtils.getOffset(this, progress);
    }

    @Override
    public PointF getLeadPoint() {
        return null;
    }

    @Override
    public boolean isAnimated() {
        // Animation is tied only to card mode.
        return controller.isCardMode();
    }

    @Override
    public TextView getLabel() {
        return BoardUtils.createLabel(this);
    }

    /**
     * Converts dp to pixels with rounding; at a density of 2.75, dp(4) gives 11.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
