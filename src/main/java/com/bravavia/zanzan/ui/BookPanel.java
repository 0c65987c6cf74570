/*
 * Shows a three-page picture story with two modes, reading pages or choosing a cover card, and
 * passes taps to a Host that owns the page, mode and selection state. The panel places its own
 * children: onMeasure picks a full or compact arrangement from the height cap given to accepts and
 * stores the computed offsets in fields, and onLayout places children at those offsets. onDraw
 * paints the book image and card frames under the children, and dispatchDraw adds a ring on top
 * while a card is held. Touches that start in the page text scroll view get normal dispatch; all
 * others are tracked as single taps and delivered through performClick. refreshViews copies host
 * state into labels, visibility and enabled flags; the constructor calls it once.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public final class BookPanel extends ViewGroup implements IndexCheck {
    /**
     * The panel reads the host on every refresh, measure, layout and draw instead of caching it,
     * so it shows whatever state the host reports at that moment.
     */
    public interface Host {
        boolean isReadMode();
        int getPage();
        void setPage(int page);
        void setReadMode(boolean read);
        int getCardCount();
        int getSelectedCard();
        void selectCard(int index);
        boolean isCardHeld();
        float getDragProgress();
        void hearPage();
        void stop();
        boolean isActive();
    }

    public final JSONObject data;
    public final Host host;
    /**
     * Index i of both arrays matches card button i. In read mode the page drawables also serve as
     * card button images, which is why drawScaled restores their bounds.
     */
    public final Drawable[] pageDrawables = new Drawable[3];
    public final Drawable[] cardDrawables = new Drawable[3];
    public final TextView titleView;
    public final TextView readTab;
    public final TextView createTab;
    public ScrollView pageScroll;
    public final TextView pageText;
    public final TextView pageIndicator;
    public final ImageButton prevButton;
    public final ImageButton nextButton;
    public final ImageButton hearButton;
    public final ImageButton stopButton;
    public final ImageButton[] cardButtons = new ImageButton[3];
    public final TextView[] cardCaptions = new TextView[3];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF bookRect = new RectF();

    /**
     * The child chosen on ACTION_DOWN for the current tap, or null when the down landed on no
     * enabled clickable child.
     */
    public View pressedView;
    public float downX;
    public float downY;
    /**
     * Set by cancelTouch so the remaining events of a gesture are swallowed; only the next
     * ACTION_DOWN outside the scroll view clears it.
     */
    public boolean touchIgnored;
    /**
     * True while the current gesture started inside pageScroll and is going through normal
     * ViewGroup dispatch.
     */
    public boolean touchInScroll;
    /**
     * Height cap set by accepts; Integer.MAX_VALUE means no cap, which keeps the full layout.
     */
    public int maxHeight = Integer.MAX_VALUE;
    public boolean compact;
    /**
     * Offsets computed in onMeasure or measureCompact and consumed by onLayout, layoutCompact and,
     * through bookRect, onDraw, so a layout pass must follow each measure pass.
     */
    public int bookTop;
    public int bookHeight;
    public int scrollTop;
    public int controlsTop;
    public int buttonsTop;

    public BookPanel(Context context, JSONObject data, Host host) {
        super(context);
        this.data = data;
        this.host = host;
        setTag("book215-panel");
        // ViewGroup skips onDraw by default; without this the background, book image and card
        // frames would not be painted.
        setWillNotDraw(false);
        ResourceDrawable.prepare(context, data);
        for (int i = 0; i < 3; i++) {
            pageDrawables[i] = new ResourceDrawable(context, data.optJSONArray("pageImages215").optString(i));
            cardDrawables[i] = new ResourceDrawable(context, data.optJSONArray("cardImages215").optString(i));
        }
        titleView = createTextView(data.optString("title"), 19);
        pageText = createTextView("", 17);
        pageText.setMaxLines(Integer.MAX_VALUE);
        pageText.setTag("bk-page-text");
        // createTextView attaches every view to this panel, but a view can have only one parent,
        // so pageText is detached before it goes into the scroll view.
        removeView(pageText);
        pageScroll = new ScrollView(context);
        pageScroll.setTag("bk-word-scroll");
        pageScroll.setFillViewport(false);
        pageScroll.addView(pageText, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        addView(pageScroll);
        pageIndicator = createTextView("", 15);
        readTab = createTextView("看故事", 16);
        createTab = createTextView("选封面", 16);
        readTab.setTag("bk-mode-read");
        createTab.setTag("bk-mode-create");
        for (View tab : new View[]{readTab, createTab}) {
            tab.setBackground(new ButtonBackground(tab, false));
            tab.setFocusable(true);
        }
        // Tab clicks do nothing while the host is inactive, the same check createButton applies.
        readTab.setOnClickListener(v -> {
            if (this.host.isActive()) this.host.setReadMode(true);
        });
        createTab.setOnClickListener(v -> {
            if (this.host.isActive()) this.host.setReadMode(false);
        });
        prevButton = createButton("bk-prev", "上一页", new ForestActionIcon(context, ForestActionIcon.ForestAction.PREVIOUS),
            () -> host.setPage(host.getPage() - 1));
        nextButton = createButton("bk-next", "下一页", new ForestActionIcon(context, ForestActionIcon.ForestAction.NEXT),
            () -> host.setPage(host.getPage() + 1));
        hearButton = createButton("bk-hear-page", "听这一页", new ForestActionIcon(context, ForestActionIcon.ForestAction.HEAR),
            host::hearPage);
        stopButton = createButton("bk-stop", "停止", new ForestActionIcon(context, ForestActionIcon.ForestAction.STOP),
            host::stop);
        // The card action depends on the mode at click time: in read mode tapping card 2 jumps to
        // page 2, otherwise it selects card 2 as the cover.
        for (int i = 0; i < 3; i++) {
            final int index = i;
            cardButtons[i] = createButton("bk-card:" + i,
                data.optJSONArray("cardCaptions215").optString(i), cardDrawables[i], () -> {
                    if (this.host.isReadMode()) {
                        this.host.setPage(index);
                    } else {
                        this.host.selectCard(index);
                    }
                });
            cardCaptions[i] = createTextView(
                data.optJSONArray("cardCaptions215").optString(i), 14);
        }
        refreshViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The choice is made once per gesture on the down event and holds until up or cancel,
            // so a drag that leaves the scroll view keeps scrolling.
            touchInScroll = hitTest(pageScroll, event.getX(), event.getY());
        }
        if (touchInScroll) {
            // Normal dispatch lets the ScrollView track drags and flings itself.
            boolean consumed = super.dispatchTouchEvent(event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchInScroll = false;
            }
            return consumed;
        }
        // Outside the scroll view, taps are tracked here and delivered to children as clicks.
        if (action == MotionEvent.ACTION_DOWN) {
            // Clears any earlier tap first; cancelTouch sets touchIgnored, so it must be reset
            // afterwards or the new gesture would be swallowed.
            cancelTouch();
            touchIgnored = false;
            downX = event.getX();
            downY = event.getY();
            // Children are searched from the last added, which draws on top. Hear and stop share
            // one slot; hitTest skips whichever is invisible, so the visible one gets the press.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (!child.isEnabled() || !child.isClickable()) continue;
                if (hitTest(child, downX, downY)) {
                    pressedView = child;
                    break;
                }
            }
            if (pressedView != null) pressedView.setPressed(true);
            invalidate();
            // Consuming the down event makes the panel receive the rest of the gesture even when
            // no child was hit.
            return true;
        }
        if (touchIgnored) return true;
        // A cancel, a second finger or any pointer count above one ends the tap.
        boolean singleTouch = action != MotionEvent.ACTION_CANCEL
            && action != MotionEvent.ACTION_POINTER_DOWN
            && event.getPointerCount() <= 1;
        // The stop button is exempt from the inactive check, so a running action can still be
        // stopped.
        boolean active = host.isActive() || pressedView == stopButton;
        if (!singleTouch || !active) {
            cancelTouch();
            return true;
        }
        // Example: with a scaled slop of 24 px, a move of 20 px right and 20 px down gives a
        // distance of about 28.3 px and cancels the tap, so a slight wobble still clicks but a
        // drag does not.
        if (action == MotionEvent.ACTION_MOVE
            && Math.hypot(event.getX() - downX, event.getY() - downY)
            > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            cancelTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // pressedView is read before cancelTouch clears it; the click fires only if the finger
            // lifts inside the same child it went down on.
            View target = pressedView;
            boolean inside = target != null && hitTest(target, event.getX(), event.getY());
            cancelTouch();
            if (inside && target.isEnabled()) target.performClick();
            return true;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus mid-gesture can withhold the up event, so the press state is cleared here.
        if (!hasFocus) cancelTouch();
    }

    @Override
    public void onDetachedFromWindow() {
        // Detaching likewise ends any gesture, so no child stays pressed.
        cancelTouch();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean accepts(int maxHeight) {
        int next = maxHeight <= 0 ? Integer.MAX_VALUE : maxHeight;
        if (next == this.maxHeight) return false;
        this.maxHeight = next;
        // A new cap can switch between the full and compact arrangements, so layout is forced up
        // the parent chain.
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Shared text styling, with size in sp; the view becomes a direct child of this panel.
     */
    public TextView createTextView(String text, int sp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(0xFF3E482D);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        // Two lines by default; pageText lifts this limit because it scrolls.
        view.setMaxLines(2);
        addView(view);
        return view;
    }

    public ImageButton createButton(String tag, String description, Drawable drawable,
                                   Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag);
        button.setContentDescription(description);
        button.setImageDrawable(drawable);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(5), dp(5), dp(5), dp(5));
        button.setFocusable(true);
        // Taps reach this listener through performClick calls from dispatchTouchEvent.
        button.setOnClickListener(v -> {
            // && binds before ||, so the action runs when the host is active, or for the stop
            // button while a card is held. stopButton is read at click time, after the constructor
            // has assigned it.
            if (host.isActive() || button == stopButton && host.isCardHeld()) action.run();
        });
        addView(button);
        return button;
    }

    public int dp(float value) {
        // Converts dp to pixels with rounding; at density 2.0, dp(5) is 10 and dp(36 * 1.3f) is
        // round(93.6) = 94.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void cancelTouch() {
        // A scroll gesture in progress gets a synthetic ACTION_CANCEL through the parent's plain
        // dispatch so the ScrollView stops tracking. Clearing the flag first sends later events of
        // this gesture to the tap path, where touchIgnored swallows them.
        if (touchInScroll) {
            touchInScroll = false;
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(
                now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        touchIgnored = true;
        invalidate();
    }

    public boolean hitTest(View view, float x, float y) {
        // Coordinates are in this panel's space, the same as child left and top. Bounds are
        // half-open, so x equal to getRight misses, and INVISIBLE or GONE views do not hit.
        return view.getVisibility() == VISIBLE
            && x >= view.getLeft() && x < view.getRight()
            && y >= view.getTop() && y < view.getBottom();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the ring sits above the book image and any overlapping
        // button.
        super.dispatchDraw(canvas);
        if (host.isCardHeld() && host.getDragProgress() >= 0f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFE2B94D);
            paint.setStrokeWidth(dp(4));
            // A 3dp inset with a 4dp stroke puts the ring's outer edge 1dp inside bookRect.
            RectF ring = new RectF(bookRect);
            ring.inset(dp(3), dp(3));
            canvas.drawRoundRect(ring, dp(10), dp(10), paint);
            // The paint is shared with onDraw, so the style goes back to FILL.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFFFFAEC);
        // The book frame is drawn first, then the image is clipped to a matching 12dp rounded rect
        // so its corners follow the frame.
        drawCard(canvas, bookRect, false);
        int saved = canvas.save();
        Path clip = new Path();
        clip.addRoundRect(bookRect, dp(12), dp(12), Path.Direction.CW);
        canvas.clipPath(clip);
        // Read mode shows the current page image; create mode shows the selected card, or page 0
        // when getSelectedCard is below 0.
        drawScaled(host.isReadMode() ? pageDrawables[host.getPage()]
            : (host.getSelectedCard() >= 0 ? cardDrawables[host.getSelectedCard()]
                : pageDrawables[0]), canvas, bookRect);
        canvas.restoreToCount(saved);
        // onDraw runs before the children draw, so these frames sit under the card buttons, whose
        // backgrounds are transparent; a selected or pressed button gets the highlighted frame.
        for (ImageButton button : cardButtons) {
            if (button.getVisibility() != VISIBLE) continue;
            RectF rect = new RectF(button.getLeft(), button.getTop(),
                button.getRight(), button.getBottom());
            drawCard(canvas, rect, button.isSelected() || button.isPressed());
        }
    }

    public void drawCard(Canvas canvas, RectF rect, boolean selected) {
        // Fill, then stroke the same rounded rect; the stroke is 3dp for a selected card and 1dp
        // otherwise.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selected ? 0xFFE6EFD4 : 0xFFFFF7DF);
        canvas.drawRoundRect(rect, dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(selected ? 3 : 1));
        paint.setColor(selected ? 0xFF36834E : 0xFFCCB98C);
        canvas.drawRoundRect(rect, dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    public void drawScaled(Drawable drawable, Canvas canvas, RectF rect) {
        // The same Drawable may also be a card button's image, so its bounds are saved and
        // restored to leave that button's drawing unchanged.
        Rect old = new Rect(drawable.getBounds());
        drawable.setBounds(Math.round(rect.left), Math.round(rect.top),
            Math.round(rect.right), Math.round(rect.bottom));
        drawable.draw(canvas);
        drawable.setBounds(old);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width spec is used; the height comes from the computed rows.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A cap under 500dp selects the compact arrangement; at density 2.0 that is a cap under
        // 1000 px.
        compact = maxHeight < dp(500);
        titleView.setVisibility(compact ? GONE : VISIBLE);
        for (int i = 0; i < 3; i++) {
            // Compact read mode drops the card row to free height. refreshViews sets these back to
            // VISIBLE, so the rule is applied again on each measure.
            cardButtons[i].setVisibility(compact && host.isReadMode() ? GONE : VISIBLE);
            cardCaptions[i].setVisibility(compact && host.isReadMode() ? GONE : VISIBLE);
        }
        if (compact) {
            measureCompact(width);
            return;
        }
        // The compact layout shrinks these text sizes, so the full layout sets them again.
        pageText.setTextSize(17);
        pageIndicator.setTextSize(15);
        readTab.setTextSize(16);
        createTab.setTextSize(16);
        for (TextView caption : cardCaptions) caption.setTextSize(14);
        // Rows grow with the system font scale but don't shrink below their base size when the
        // scale is under 1.
        float scale = Math.max(1f, getResources().getConfiguration().fontScale);
        int toolHeight = dp(36 * scale);
        measureExactly(titleView, width - dp(16), toolHeight);
        measureExactly(readTab, (width - dp(40)) / 2, dp(44 * scale));
        measureExactly(createTab, (width - dp(40)) / 2, dp(44 * scale));
        bookTop = toolHeight + dp(52 * scale);
        // Example at density 1, font scale 1, width 360: toolHeight 36, bookTop 88, bookHeight
        // min(260, round(336 * 0.7) = 235) = 235, scrollTop 333, and controlsTop 333 + 68 + 4 =
        // 405.
        bookHeight = Math.min(dp(260), Math.round((width - dp(24)) * 0.70f));
        scrollTop = bookTop + bookHeight + dp(10);
        measureExactly(pageScroll, width - dp(28), dp(68 * scale));
        controlsTop = scrollTop + pageScroll.getMeasuredHeight() + dp(4);

        for (View button : new View[]{prevButton, nextButton, hearButton, stopButton}) {
            measureExactly(button, dp(48), dp(48));
        }
        measureExactly(pageIndicator, width - dp(24), dp(36 * scale));
        // Leaves room for the 48dp buttons and the indicator placed 51dp below controlsTop.
        // Continuing the example, buttonsTop is 405 + 54 + 36 = 495 and the measured height is 495
        // + 110 + 44 + 10 = 659.
        buttonsTop = controlsTop + dp(54) + dp(36 * scale);
        for (int i = 0; i < 3; i++) {
            // Cards are at most 108dp wide; at width 360 and density 1, (360 - 30) / 3 = 110, so
            // 108 is used.
            int cardWidth = Math.min(dp(108), (width - dp(30)) / 3);
            measureExactly(cardButtons[i], cardWidth, dp(110));
            measureExactly(cardCaptions[i], cardWidth, dp(44 * scale));
        }
        setMeasuredDimension(width, buttonsTop + dp(110) + dp(44 * scale) + dp(10));
    }

    public void measureCompact(int width) {
        // Compact styling overwrites the full-layout sizes here; onMeasure restores them when the
        // cap grows again.
        for (TextView text : new TextView[]{pageText, pageIndicator}) {
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setPadding(0, 0, 0, 0);
            text.setTextSize(text == pageText ? 14 : 12);
        }
        for (TextView tab : new TextView[]{readTab, createTab}) {
            tab.setTextSize(13);
            measureExactly(tab, (width - dp(24)) / 2, dp(48));
        }
        for (View button : new View[]{prevButton, nextButton, hearButton, stopButton}) {
            measureExactly(button, dp(48), dp(48));
        }
        // In read mode the indicator is a 54 by 48 dp cell between the arrow buttons; otherwise it
        // is a 24dp line across the width.
        measureExactly(pageIndicator, host.isReadMode() ? dp(54) : width - dp(16),
            dp(host.isReadMode() ? 48 : 24));
        int captionHeight = 0;
        // Captions are first measured with unspecified height to find the tallest, then all three
        // are forced to that height so the row is even.
        for (TextView caption : cardCaptions) {
            caption.setTextSize(12);
            caption.setBackgroundColor(Color.TRANSPARENT);
            caption.setPadding(0, 0, 0, 0);
            caption.measure(
                MeasureSpec.makeMeasureSpec((width - dp(24)) / 3, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            captionHeight = Math.max(captionHeight, caption.getMeasuredHeight());
        }
        for (int i = 0; i < 3; i++) {
            measureExactly(cardButtons[i], (width - dp(24)) / 3, dp(56));
            measureExactly(cardCaptions[i], (width - dp(24)) / 3, captionHeight);
        }
        // Unspecified height reports the full text height, which sets how much of the budget the
        // scroll view asks for.
        pageText.measure(
            MeasureSpec.makeMeasureSpec(width - dp(20), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int textAreaTop = dp(52);
        int textAreaHeight = host.isReadMode()
            ? dp(52)
            : dp(84) + captionHeight;
        // Example at density 1, cap 400, read mode: textAreaHeight 52, bookTotal max(100, 400 - 56
        // - 52) = 292; if the text measures 60, scrollHeight is max(40, min(60, 236)) = 60.
        int bookTotal = Math.max(dp(100), maxHeight - dp(56) - textAreaHeight);
        int scrollHeight = Math.max(dp(40),
            Math.min(pageText.getMeasuredHeight(), bookTotal - dp(56)));
        // Continuing: bookHeight 292 - 60 - 4 = 228, scrollTop 284, controlsTop 348, final height
        // 348 + 48 = 396, within the cap. Long text shrinks the scroll view so the book keeps at
        // least 56dp, but the scroll view keeps at least 40dp.
        bookHeight = Math.max(dp(56), bookTotal - scrollHeight - dp(4));
        bookTop = textAreaTop;
        scrollTop = bookTop + bookHeight + dp(4);
        measureExactly(pageScroll, width - dp(20), scrollHeight);
        controlsTop = scrollTop + scrollHeight + dp(4);
        buttonsTop = controlsTop + dp(24);
        int height = host.isReadMode()
            ? controlsTop + dp(48)
            : buttonsTop + dp(56) + captionHeight + dp(4);
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        // The compact flag from the last measure picks the arrangement that matches the stored
        // offsets.
        if (compact) {
            layoutCompact(width);
            return;
        }
        placeView(titleView, dp(8), 0);
        // Both tabs sit 4dp under the title, one at each side.
        placeView(readTab, dp(12), titleView.getMeasuredHeight() + dp(4));
        placeView(createTab, width - dp(12) - createTab.getMeasuredWidth(),
            titleView.getMeasuredHeight() + dp(4));
        bookRect.set(dp(12), bookTop, width - dp(12), bookTop + bookHeight);
        // The 14dp inset matches the width minus 28dp the scroll view was measured with, which
        // centers it.
        placeView(pageScroll, dp(14), scrollTop);

        int center = width / 2;
        // Prev spans center-100 to center-52, the shared middle slot center-24 to center+24, and
        // next center+52 to center+100, so the row is symmetric about the center.
        placeView(prevButton, center - dp(100), controlsTop);
        placeView(nextButton, center + dp(52), controlsTop);
        placeView(hearButton, center - dp(24), controlsTop);
        // refreshViews shows hear only while no card is held and stop only while one is, so at
        // most one of these two shows in the shared slot.
        placeView(stopButton, center - dp(24), controlsTop);
        placeView(pageIndicator, center - pageIndicator.getMeasuredWidth() / 2,
            controlsTop + dp(51));

        for (int i = 0; i < 3; i++) {
            int slotW = width;
            // Each card is centered in a third of the width; with width 360 the centers are 60,
            // 180 and 300.
            int slotLeft = Math.round(slotW * (i + 0.5f) / 3f);
            int x = slotLeft - cardButtons[i].getMeasuredWidth() / 2;
            placeView(cardButtons[i], x, buttonsTop);
            placeView(cardCaptions[i], x, buttonsTop + dp(110));
        }
    }

    public void layoutCompact(int width) {
        placeView(readTab, dp(8), 0);
        placeView(createTab, width - dp(8) - createTab.getMeasuredWidth(), 0);
        bookRect.set(dp(10), bookTop, width - dp(10), bookTop + bookHeight);
        placeView(pageScroll, dp(10), scrollTop);
        if (host.isReadMode()) {
            // The read-mode row is 210dp wide: prev at 0-48, indicator at 52-106, hear or stop at
            // 110-158 and next at 162-210. This variable holds the row's left edge, which centers
            // the row.
            int center = (width - dp(210)) / 2;
            placeView(prevButton, center, controlsTop);
            placeView(pageIndicator, center + dp(52), controlsTop);
            placeView(hearButton, center + dp(110), controlsTop);
            placeView(stopButton, center + dp(110), controlsTop);
            placeView(nextButton, center + dp(162), controlsTop);
        } else {
            placeView(pageIndicator, dp(8), controlsTop);
            // These rows leave no 48dp slot, so stop sits in the book's top-right corner, inside
            // the review ring.
            placeView(stopButton, width - dp(16) - stopButton.getMeasuredWidth(), bookTop + dp(6));
            int cardWidth = (width - dp(24)) / 3;
            for (int i = 0; i < 3; i++) {
                // Cards run left to right with 6dp gaps from a 6dp margin; at width 360 and
                // density 1 each is 112 wide, at x = 6, 124 and 242.
                int x = dp(6) + i * (cardWidth + dp(6));
                placeView(cardButtons[i], x, buttonsTop);
                placeView(cardCaptions[i], x, buttonsTop + dp(56));
            }
        }
    }

    public void placeView(View view, int left, int top) {
        // Uses the measured size, so the view must have been measured in this pass.
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    /**
     * Both sizes are clamped to at least 1 pixel, so on a narrow panel where width - dp(40) goes
     * negative the spec is still a valid exact size.
     */
    public void measureExactly(View view, int width, int height) {
        view.measure(
            MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    public void refreshViews() {
        // An inactive host ends any gesture in progress, so no stale press survives.
        if (!host.isActive()) {
            cancelTouch();
        }
        boolean read = host.isReadMode();
        int page = host.getPage();
        readTab.setSelected(read);
        createTab.setSelected(!read);
        readTab.setEnabled(host.isActive());
        createTab.setEnabled(host.isActive());
        String text = read
            ? data.optJSONArray("pages").optString(page)
            : "哪张封面图和这个故事相配？";
        // The text is replaced, and the scroll reset to the top, only when it changes, so
        // refreshing on the same page keeps the scroll position.
        if (!text.contentEquals(pageText.getText())) {
            pageText.setText(text);
            pageScroll.scrollTo(0, 0);
        }
        // Pages show as one-based: page 0 displays "1 / 3".
        pageIndicator.setText(read ? (page + 1) + " / 3"
            : (host.getSelectedCard() >= 0 ? "选好了，可以换一张" : "点一张图，放到封面上"));
        prevButton.setVisibility(read ? VISIBLE : INVISIBLE);
        nextButton.setVisibility(read ? VISIBLE : INVISIBLE);
        hearButton.setVisibility(read && !host.isCardHeld() ? VISIBLE : INVISIBLE);
        stopButton.setVisibility(host.isCardHeld() ? VISIBLE : INVISIBLE);
        // Three pages, indices 0 to 2, bound the arrows: prev is enabled above 0 and next below 2.
        prevButton.setEnabled(host.isActive() && page > 0);
        nextButton.setEnabled(host.isActive() && page < 2);
        hearButton.setEnabled(host.isActive());
        stopButton.setEnabled(host.isCardHeld());
        for (int i = 0; i < 3; i++) {
            // Visibility is reset here; compact measuring hides the card row again in read mode.
            cardButtons[i].setVisibility(VISIBLE);
            cardCaptions[i].setVisibility(VISIBLE);
            // In read mode the cards act as page thumbnails, otherwise as cover choices; the
            // selected flag drives the highlighted frame drawn in onDraw.
            cardButtons[i].setImageDrawable(read ? pageDrawables[i] : cardDrawables[i]);
            cardCaptions[i].setText(read ? "第" + (i + 1) + "页"
                : data.optJSONArray("cardCaptions215").optString(i));
            cardButtons[i].setContentDescription(read ? "看第" + (i + 1) + "页"
                : data.optJSONArray("cardCaptions215").optString(i));
            cardButtons[i].setEnabled(host.isActive());
            cardButtons[i].setSelected(read ? host.getPage() == i : host.getSelectedCard() == i);
        }
        for (View button : new View[]{prevButton, nextButton, hearButton}) {
            // Disabled arrows and the hear button are dimmed to 35%. Stop is left out, since it is
            // visible only while a card is held and it is enabled in exactly that case.
            button.setAlpha(button.isEnabled() ? 1f : 0.35f);
        }
        invalidate();
    }
}
