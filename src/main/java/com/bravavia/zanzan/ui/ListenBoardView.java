/*
 * Builds a touch board where the player gives objects from a bottom tray to companions in a middle
 * row. It can also show clarification question buttons along the top and a status line at the
 * bottom, all configured from a JSON puzzle object. The view lays out and draws its own
 * CompanionSlot children and handles every touch itself in dispatchTouchEvent, turning taps into
 * slot clicks and drags into placements. Game state lives in the PanelHost: values() maps each
 * object index to the person it was given to, where a negative or absent value means it is still
 * on the tray, and getPlacedMask() marks answered questions by bit. Each placement goes through
 * placeItem to the host, and refreshState then rewrites enabled states, accessibility descriptions
 * and the status text, while onMeasure computes the row metrics that onLayout and onDraw read.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves a coach-hint overlay: getLabel, isReady, getMessage and isConfirmStep describe the
 * current step, and accepts decides which child the hint may point at.
 */
public final class ListenBoardView extends ViewGroup implements
        ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * Callbacks into the game that owns this board; the view keeps no placement state of its own
     * and rereads values(), getPlacedMask() and the flags on every draw and refresh.
     */
    public interface PanelHost {
        boolean isActive();

        boolean isAvailable();

        boolean tryPlace(int item, int target);

        JSONArray values();

        boolean isSolved();

        void onClarifyRequested(int index);

        boolean isClarified();

        int getPlacedMask();

        boolean isGuiding();

        boolean isSpeaking();
    }

    /** Slot kinds: 0 object, 1 person, 2 clarification question, anything else the return button. */
    public final class CompanionSlot extends View {
        public final int index;
        public final int kind;

        public CompanionSlot(int kind, int i) {
            super(ListenBoardView.this.getContext());
            this.kind = kind;
            this.index = i;
            setClickable(true);
        }

        /**
         * Draws according to kind with the outer view's shared paint, so each branch sets its own
         * style and color before drawing.
         */
        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            int i = 255;
            int i2;
            if (this.kind == 0) {
                int i3;
                RectF rect;
                if (isPressed() || ListenBoardView.this.selectedIndex == this.index) {
                    i = -5646919;
                } else {
                    i = -2083;
                }
                paint.setColor(i);
                canvas.drawRoundRect((float) ListenBoardView.this.dp(2),
                        (float) ListenBoardView.this.dp(2), width - ((float) ListenBoardView
                        .this.dp(2)), height - ((float) ListenBoardView
                        .this.dp(2)), (float) ListenBoardView.this
                        .dp(12), (float) ListenBoardView.this.dp(12),
                        paint);
                // An object already given to someone is faded to alpha 65 on the tray, since its
                // icon is also drawn under that person.
                if (ListenBoardView.this.listener.values()
                        .optInt(this.index, -1) >= 0) {
                    i3 = 65;
                } else {
                    i3 = 255;
                }
                rect = new RectF(
                        (float) ListenBoardView.this.dp(6),
                        (float) ListenBoardView.this.dp(6), width - ((float) ListenBoardView
                        .this.dp(6)), height - ((float) ListenBoardView
                        .this.dp(6)));
                ListenBoardView.this
                        .drawIcon(
                                canvas,
                                objectIcon(index),
                                rect,
                                i3);
                return;
            } else if (kind == 1) {
                int i7;
                int i9;
                if (!isPressed()) {
                    i7 = -463410;
                } else {
                    i7 = -3085875;
                }
                paint.setColor(i7);
                canvas.drawRoundRect(0.0f, 0.0f, width, height,
                        dp(16), dp(16), paint);
                // The person icon stops dp(46) above the bottom edge so the row of 42dp object
                // icons plus a 2dp margin fits below it.
                drawIcon(canvas, ListenBoardView.this.personKind(index),
                        new RectF(dp(4),
                                dp(2), width - ((float) ListenBoardView
                                .this.dp(4)), height - ((float) ListenBoardView
                                .this.dp(46))), 255);
                // The first pass counts the objects held by this person so the second pass can
                // center the row.
                int placedBelow = 0;
                int matchCount = 0;
                for (i9 = 0; i9 < ListenBoardView.this.objectSlots.length; i9++) {
                    if (ListenBoardView.this.listener.values().optInt(i9, -1) == this.index) {
                        matchCount++;
                    }
                }
                // Objects already given to this person are drawn in a row along the bottom edge.
                for (int i9b = 0; i9b < ListenBoardView.this.objectSlots.length; i9b++) {
                    if (ListenBoardView.this.listener.values().optInt(i9b, -1) == this.index) {
                        float slotSize = ListenBoardView.this.dp(42);
                        // Centers are spaced one slot apart around the middle: with three matches
                        // they fall at width/2 - 42dp, width/2 and width/2 + 42dp.
                        float slotCenter = width / 2.0f
                                + (placedBelow - (matchCount - 1) / 2.0f)
                                * slotSize;
                        RectF rect2 = new RectF(
                                slotCenter - slotSize / 2.0f,
                                height - slotSize - ListenBoardView.this.dp(2),
                                slotCenter + slotSize / 2.0f,
                                height - ListenBoardView.this.dp(2));
                        drawIcon(canvas,
                                ListenBoardView.this.objectIcon(i9b),
                                rect2, 255);
                        placedBelow++;
                    }
                }
                // Once solved, each person named in the data's solution array gets a stroked
                // outline; the style is switched back to FILL afterwards so later draws with the
                // shared paint are unaffected.
                if (ListenBoardView.this.listener.isSolved()) {
                    paint.setColor(-2052555);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(3));
                    JSONArray solution = ListenBoardView.this.data
                            .optJSONArray("solution");
                    for (int slot = 0; slot < solution.length(); slot++) {
                        if (solution.optInt(slot) == index) {
                            canvas.drawRoundRect((float) ListenBoardView.this.dp(3),
                                    (float) ListenBoardView.this.dp(3),
                                    width - ((float) ListenBoardView.this.dp(3)),
                                    height - ((float) ListenBoardView.this.dp(3)),
                                    (float) ListenBoardView.this.dp(14),
                                    (float) ListenBoardView.this.dp(14),
                                    paint);
                        }
                    }
                    paint.setStyle(Paint.Style.FILL);
                }
            } else if (kind == 2) {
                paint.setColor(!isPressed() ? -794957 : -2823981);
                canvas.drawRoundRect(0.0f, 0.0f, width, height,
                        dp(15), dp(15), paint);
                paint.setColor(-9219790);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dp(22));
                // The question mark sits near the left edge and the label is shifted right by
                // dp(9) to leave room for it; subtracting (ascent + descent) / 2 centers the label
                // vertically.
                canvas.drawText("?", dp(19), height / 2.0f
                        - paint.ascent() / 2.0f, paint);
                paint.setTextSize(statusText.getTextSize());
                canvas.drawText(clarifyLabel(index), width / 2.0f
                        + dp(9), height / 2.0f
                        - (paint.ascent() + paint.descent()) / 2.0f, paint);
                // Bit index of the host's mask marks this question as answered, shown as a small
                // dot in the top-right corner.
                if (((1 << index) & ListenBoardView.this.listener
                        .getPlacedMask()) != 0) {
                    paint.setColor(-13272750);
                    canvas.drawCircle(width - dp(9), dp(9), dp(3),
                            paint);
                }
            } else {
                // Any other kind is the return button, dimmed to alpha 90 while disabled.
                Drawable drawable = new ForestActionIcon(this.getContext(),
                        ForestActionIcon.ForestAction.REMOVE);
                if (!isEnabled()) {
                    i2 = 90;
                } else {
                    i2 = 255;
                }
                drawable.setAlpha(i2);
                drawable.setBounds(0, 0, this.getWidth(), this.getHeight());
                drawable.draw(canvas);
            }
        }
    }

    public final JSONObject data;
    public final PanelHost listener;
    public final CompanionSlot[] peopleSlots;
    public final CompanionSlot[] objectSlots;
    public final CompanionSlot[] clarifySlots;
    public final CompanionSlot returnButton;
    public final TextView statusText;
    public final Drawable[] icons;
    public final Paint paint;
    /**
     * Index of the object picked by tap, or -1 when none is picked.
     */
    public int selectedIndex;
    /**
     * These row metrics are written by onMeasure and read by onLayout and onDraw, so they stay
     * zero until the first measure pass.
     */
    public int topRowHeight;
    public int personRowHeight;
    public int bottomRowTop;
    private static final int CONFIRM_STATUS_GAP = 12;
    public int clarifyRowHeight;
    public int statusHeight;
    /**
     * Touch tracking for the single pointer handled by dispatchTouchEvent; pressedView is the slot
     * found under the down event.
     */
    public View pressedView;
    public int activePointerId;
    public float downX;
    public float downY;
    public float touchX;
    public float touchY;
    /**
     * Set once the pointer moves farther than the touch slop from the down point, and kept until
     * resetTouch.
     */
    public boolean dragging;
    /**
     * Set while detached from the window so that canInteract refuses input.
     */
    public boolean detached;
    /**
     * A non-empty message overrides the guidance text in the status line; messageDescription is
     * its accessibility text.
     */
    public String message;
    public String messageDescription;

    /**
     * The data must hold 'people' and 'objects' arrays, whose lengths are read directly;
     * 'clarifications' is optional and yields zero question slots when absent.
     */
    public ListenBoardView(Context context, JSONObject data,
            PanelHost listener) {
        super(context);
        this.icons = new Drawable[10];
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.selectedIndex = -1;
        this.message = "";
        this.messageDescription = "";
        this.activePointerId = -1;
        this.data = data;
        this.listener = listener;
        setTag("listen254-panel");
        setWillNotDraw(false);
        // Icons 0 to 8 are always loaded; slot 9 is filled only with the visualHat387 flag, which
        // is also the only case in which personKind returns 9.
        for (int i = 0; i < 9; i++) {
            this.icons[i] = new ResourceDrawable(context,
                    "v254:listen:" + i);
        }
        if (data.optBoolean("visualHat387")) {
            this.icons[9] = new ResourceDrawable(context,
                    "v387:15");
        }
        this.peopleSlots = new CompanionSlot[data
                .optJSONArray("people").length()];
        this.objectSlots = new CompanionSlot[data
                .optJSONArray("objects").length()];
        JSONArray clarifications = data.optJSONArray("clarifications");
        this.clarifySlots = new CompanionSlot[clarifications == null ? 0
                : clarifications.length()];
        for (int personIndex = 0; personIndex < this.peopleSlots.length; personIndex++) {
            this.peopleSlots[personIndex] = this.createSlot(
                    1, personIndex,
                    "sc-dest:" + personIndex);
            final int personSlot = personIndex;
            // Tapping a person places the selected object. With a single object no selection is
            // needed and object 0 is placed; otherwise the status line asks the player to choose
            // an object first.
            this.peopleSlots[personIndex].setOnClickListener(view -> {
                if (!this.canPlace()) {
                    return;
                }
                if (this.selectedIndex >= 0) {
                    this.placeItem(this.selectedIndex, personSlot);
                } else if (this.objectSlots.length == 1) {
                    this.placeItem(0, personSlot);
                } else {
                    this.message = "先选物品，再点伙伴";
                    this.messageDescription = "先选物品，再点伙伴";
                    this.refreshState();
                }
            });
        }
        for (int objectIndex = 0; objectIndex < this.objectSlots.length; objectIndex++) {
            this.objectSlots[objectIndex] = this.createSlot(
                    0, objectIndex,
                    "sc-item:" + objectIndex);
            final int objectSlot = objectIndex;
            this.objectSlots[objectIndex].setOnClickListener(view -> {
                if (!this.canPlace()) {
                    return;
                }
                // Selecting clears any temporary message unless it contains the save text, so that
                // notice stays visible.
                this.selectedIndex = objectSlot;
                if (!this.message.contains("保存")) {
                    this.message = "";
                    this.messageDescription = "";
                }
                this.refreshState();
            });
        }
        for (int clarifyIndex = 0; clarifyIndex < this.clarifySlots.length; clarifyIndex++) {
            this.clarifySlots[clarifyIndex] = this.createSlot(
                    2, clarifyIndex,
                    "sc-clarify:" + clarifyIndex);
            final int clarifySlot = clarifyIndex;
            // Questions need only canInteract, not canPlace, so they stay usable while the host is
            // not active.
            this.clarifySlots[clarifyIndex].setOnClickListener(view -> {
                if (!this.canInteract()) {
                    return;
                }
                this.listener.onClarifyRequested(clarifySlot);
            });
        }
        this.returnButton = this.createSlot(3, 0,
                "sc-return");
        this.returnButton.setContentDescription("把选中的物品拿回来");
        // Returning sends target -1 to the host, which puts the selected object back on the tray.
        this.returnButton.setOnClickListener(view -> {
            if (this.selectedIndex >= 0) {
                this.placeItem(this.selectedIndex, -1);
            }
        });
        // The status text is added after every slot, so the slots come first in child order.
        this.statusText = new TextView(context);
        this.statusText.setTag("listen254-status");
        this.statusText.setTextSize(14);
        this.statusText.setGravity(Gravity.CENTER);
        this.statusText.setTextColor(-14133944);
        this.statusText.setPadding(0, 0, 0, 0);
        this.statusText.setBackgroundColor(Color.TRANSPARENT);
        this.statusText.setIncludeFontPadding(false);
        this.statusText
                .setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        this.addView(this.statusText);
        // The initial refresh sets enabled states, descriptions and the status text before the
        // first layout.
        this.refreshState();
    }

    /**
     * Clamps each size to at least 1 pixel so an early zero-width measure still gives children a
     * valid exact size.
     */
    private void measureExactly(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width),
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                Math.max(1, height), MeasureSpec.EXACTLY));
    }

    private void layoutChild(View child, int left, int top) {
        child.layout(left, top, left + child.getMeasuredWidth(), top
                + child.getMeasuredHeight());
    }

    @Override
    public TextView getLabel() {
        return this.statusText;
    }

    @Override
    public boolean isReady() {
        return !this.listener.isGuiding();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // While an object is being dragged, its icon is drawn over the children as a 50dp square
        // centered on the finger at alpha 220.
        if (this.pressedView instanceof CompanionSlot
                && ((CompanionSlot) this.pressedView).kind == 0
                && this.dragging) {
            drawIcon(canvas, this.objectIcon(((CompanionSlot) this.pressedView).index),
                    new RectF(this.touchX - this.dp(25), this.touchY
                            - this.dp(25), this.touchX + this.dp(25),
                            this.touchY + this.dp(25)), 220);
        }
    }

    // Dragging an object onto a person or the return button places it; a tap without drag clicks the slot.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event is consumed here, so children never receive touches directly; slot clicks
        // happen only through performClick on release.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            this.resetTouch();
            if (!this.canInteract()) {
                return true;
            }
            this.touchX = this.downX = event.getX();
            this.touchY = this.downY = event.getY();
            this.activePointerId = event.getPointerId(0);
            // Children are searched from last to first so the topmost enabled slot under the
            // finger wins.
            for (int i = this.getChildCount() - 1; i >= 0; i--) {
                View child = this.getChildAt(i);
                if (child instanceof CompanionSlot && child.isEnabled()
                        && this.hitTest(child, this.touchX, this.touchY)) {
                    this.pressedView = child;
                    break;
                }
            }
            if (this.pressedView != null) {
                this.pressedView.setPressed(true);
                // Keeps a scrolling parent from taking over the gesture while a slot is pressed.
                if (this.getParent() != null) {
                    this.getParent()
                            .requestDisallowInterceptTouchEvent(true);
                }
            }
            return true;
        }
        if (this.pressedView == null) {
            return true;
        }
        // A second pointer, a cancel, a changed pointer id or loss of interactivity ends the
        // gesture without any placement.
        if (!this.canInteract() || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1
                || event.getPointerId(0) != this.activePointerId) {
            this.resetTouch();
            return true;
        }
        this.touchX = event.getX();
        this.touchY = event.getY();
        if (action == MotionEvent.ACTION_MOVE) {
            // Example: with a touch slop of 24px, a move of 15px right and 20px down is 25px from
            // the start and begins the drag.
            this.dragging |= Math.hypot(this.touchX - this.downX,
                    this.touchY - this.downY) > ViewConfiguration.get(
                    this.getContext()).getScaledTouchSlop();
            this.invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            CompanionSlot slot = (CompanionSlot) this.pressedView;
            boolean wasDragging = this.dragging;
            // The reset runs first so the drag icon and pressed state clear; touchX and touchY
            // survive it because resetTouch leaves them untouched.
            this.resetTouch();
            // A dropped object goes to the first person whose bounds contain the release point, or
            // back to the tray over the return button; a drop elsewhere does nothing. A drag that
            // began on any other kind of slot ends without a click.
            if (wasDragging && slot.kind == 0 && this.canPlace()) {
                for (int i = 0; i < this.peopleSlots.length; i++) {
                    if (this.hitTest(this.peopleSlots[i], this.touchX,
                            this.touchY)) {
                        this.placeItem(slot.index, i);
                        return true;
                    }
                }
                if (this.hitTest(this.returnButton, this.touchX,
                        this.touchY)) {
                    this.placeItem(slot.index, -1);
                }
                return true;
            }
            // A tap clicks only if it is released inside the same slot it started on.
            if (!wasDragging && this.hitTest(slot, this.touchX,
                            this.touchY)) {
                slot.performClick();
            }
            return true;
        }
        return true;
    }

    /**
     * The host decides whether the move is allowed. On success the selection clears, and the
     * placed message appears only when this move reaches the confirm step. The refresh runs even
     * when the host rejects the move.
     */
    private void placeItem(int item, int target) {
        if (this.canPlace() && this.listener.tryPlace(item, target)) {
            this.selectedIndex = -1;
            this.message = this.isConfirmStep()
                    ? this.getContext().getString(
                            R.string.zz_companion_placed) : "";
            this.messageDescription = message;
            this.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
        this.refreshState();
    }

    @Override
    public boolean isConfirmStep() {
        // The confirm step means the host is active and the current values satisfy the data, as
        // judged by WorkshopGameView.isSolved.
        return this.listener.isActive() && WorkshopGameView.isSolved(this.data, this.listener.values());
    }

    public void resetTouch() {
        if (this.pressedView != null) {
            this.pressedView.setPressed(false);
        }
        this.pressedView = null;
        this.activePointerId = -1;
        this.dragging = false;
        if (this.getParent() != null) {
            // Releases the block on parent interception taken on ACTION_DOWN.
            this.getParent().requestDisallowInterceptTouchEvent(false);
        }
        this.invalidate();
    }

    public int dp(float value) {
        // Rounded to whole pixels: at density 2.625, dp(42) is 110.25, which gives 110.
        return Math.round(value
                * this.getResources().getDisplayMetrics().density);
    }

    public void drawIcon(Canvas canvas, int kind, RectF bounds, int alpha) {
        // The drawables are shared by every slot, so alpha is restored to 255 after drawing to
        // keep one slot's fade from carrying into the next draw.
        Drawable drawable = this.icons[kind];
        drawable.setAlpha(alpha);
        drawable.setBounds(Math.round(bounds.left),
                Math.round(bounds.top), Math.round(bounds.right),
                Math.round(bounds.bottom));
        drawable.draw(canvas);
        drawable.setAlpha(255);
    }

    public boolean canInteract() {
        return !this.detached && this.listener.isAvailable();
    }

    public boolean canPlace() {
        // Placing also needs an active host, while questions and starting a touch need only
        // canInteract.
        return this.canInteract() && this.listener.isActive();
    }

    @Override
    public boolean accepts(View child) {
        // Nothing is accepted while not guiding, while speaking or on the confirm step. Before
        // clarification only unanswered questions are accepted; after it, people are accepted when
        // an object is selected, and objects otherwise.
        if (!this.listener.isGuiding()
                || this.listener.isSpeaking() || this.isConfirmStep()) {
            return false;
        }
        if (!this.listener.isClarified()) {
            for (int i = 0; i < this.clarifySlots.length; i++) {
                if (child == this.clarifySlots[i]) {
                    return (this.listener.getPlacedMask() & 1 << i) == 0;
                }
            }
            return false;
        }
        if (this.selectedIndex >= 0) {
            for (CompanionSlot person : this.peopleSlots) {
                if (child == person) {
                    return true;
                }
            }
            return false;
        }
        for (CompanionSlot object : this.objectSlots) {
            if (child == object) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getMessage() {
        // Priority order: speaking, not guiding, not yet clarified, confirm step, then
        // pick-or-drop guidance depending on the selection.
        if (this.listener.isSpeaking()) {
            return getContext().getString(
                    R.string.zz_companion_listening);
        }
        if (!this.listener.isGuiding()) {
            return getContext().getString(
                    R.string.zz_companion_listen);
        }
        if (!this.listener.isClarified()) {
            return "点问号，问清楚";
        }
        if (this.isConfirmStep()) {
            return getContext().getString(
                    R.string.zz_companion_placed);
        }
        return getContext().getString(
                this.selectedIndex >= 0
                        ? R.string.zz_guidance_picture_drop
                        : R.string.zz_guidance_picture_pick);
    }

    public String clarifyLabel(int clarifyIndex) {
        // With a single question the label asks where; with two, index 0 asks what to take and any
        // other index asks whom to give it to.
        if (this.clarifySlots.length == 1) {
            return "在哪里";
        }
        return clarifyIndex == 0 ? "拿什么" : "给谁";
    }

    public boolean isHiddenUntilClarified(int person) {
        JSONArray hidden = this.data.optJSONArray("hiddenUntilClarified");
        // A person is hidden only while the host reports no clarification; a missing array or
        // entry leaves the person visible.
        return hidden != null && hidden.optBoolean(person)
                && !this.listener.isClarified();
    }

    public int objectIcon(int object) {
        // Maps the data's object code to an icon index: 6 stays 6, 3 becomes 7, and any other or
        // missing code gives 8.
        int setting = this.data.optJSONArray("objects")
                .optInt(object);
        if (setting == 6) {
            return 6;
        }
        if (setting == 3) {
            return 7;
        }
        return 8;
    }

    public String objectName(int object) {
        // Names follow the icon choice, so each description matches the icon that is drawn.
        if (this.objectIcon(object) == 6) {
            return "信";
        }
        if (this.objectIcon(object) == 7) {
            return "杯子";
        }
        return "皮球";
    }

    public int personKind(int person) {
        // Returns an icon index. A hidden person gives 5; 9 needs the visualHat387 flag, person
        // code 0 and a true hats entry; otherwise code 0 gives 2. Other people give 1 with a true
        // hats entry, then 3 or 4 from heldObjects (code 2 gives 3), and 0 when neither array
        // applies.
        if (this.isHiddenUntilClarified(person)) {
            return 5;
        }
        if (this.data.optBoolean("visualHat387")
                && this.data.optJSONArray("people").optInt(person) == 0
                && this.data.optJSONArray("hats") != null
                && this.data.optJSONArray("hats").optBoolean(person)) {
            return 9;
        }
        if (this.data.optJSONArray("people").optInt(person) == 0) {
            return 2;
        }
        JSONArray hats = this.data.optJSONArray("hats");
        JSONArray held = this.data.optJSONArray("heldObjects");
        if (hats != null && hats.optBoolean(person)) {
            return 1;
        }
        if (held != null) {
            return held.optInt(person) == 2 ? 3 : 4;
        }
        return 0;
    }

    public String personDescription(int person) {
        if (this.isHiddenUntilClarified(person)) {
            return "布后面的伙伴";
        }
        // Descriptions reuse personKind, so the accessibility text matches the drawn icon.
        int kind = this.personKind(person);
        if (kind == 9) {
            return "戴帽子的小兔";
        }
        if (kind == 2) {
            return "小兔";
        }
        if (kind == 1) {
            return "戴帽子的小熊";
        }
        if (kind == 3) {
            return "拿书的小熊";
        }
        if (kind == 4) {
            return "拿球的小熊";
        }
        return "没戴帽子的小熊";
    }

    /**
     * Rebuilds everything derived from host state; run it after host state changes, since
     * descriptions, enabled states and the status text are set only here.
     */
    public void refreshState() {
        if (!this.canInteract()) {
            this.resetTouch();
        }
        for (int person = 0; person < this.peopleSlots.length; person++) {
            this.peopleSlots[person].setEnabled(this.canPlace());
            // Only two sides are named: index 0 is left and any other index is right.
            this.peopleSlots[person].setContentDescription((person == 0 ? "左边，" : "右边，")
                    + this.personDescription(person));
            this.peopleSlots[person].invalidate();
        }
        for (int object = 0; object < this.objectSlots.length; object++) {
            this.objectSlots[object].setEnabled(this.canPlace());
            // A negative or missing value means the object is still on the tray.
            int target = this.listener.values().optInt(object, -1);
            this.objectSlots[object].setContentDescription(this
                    .objectName(object)
                    + (target < 0 ? "，还在托盘" : "，已送到"
                            + (target == 0 ? "左边" : "右边")));
            this.objectSlots[object].invalidate();
        }
        for (int i = 0; i < this.clarifySlots.length; i++) {
            this.clarifySlots[i].setEnabled(this.canInteract());
            this.clarifySlots[i].setContentDescription(this.data
                    .optJSONArray("clarifications").optJSONObject(i)
                    .optString("question")
                    + ((1 << i & this.listener.getPlacedMask()) != 0 ? "，已听过答复" : ""));
            this.clarifySlots[i].invalidate();
        }
        // Return is enabled only when the selected object currently sits with a person.
        this.returnButton.setEnabled(this.canPlace()
                && this.selectedIndex >= 0
                && this.listener.values().optInt(selectedIndex, -1) >= 0);
        // A temporary message takes precedence over guidance; the description falls back to the
        // shown text when there is no message.
        this.statusText.setText(!this.message.isEmpty() ? this.message
                : this.getMessage());
        this.statusText.setContentDescription(
                this.message.isEmpty() ? this.statusText.getText()
                        : this.messageDescription);
        this.invalidate();
    }

    public CompanionSlot createSlot(int kind,
            int index, String tag) {
        CompanionSlot slot = new CompanionSlot(kind, index);
        slot.setTag(tag);
        slot.setFocusable(true);
        this.addView(slot);
        return slot;
    }

    public boolean hitTest(View view, float x, float y) {
        return x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cleared before refreshing so that canInteract can pass again once the view is back in a
        // window.
        this.detached = false;
        refreshState();
    }

    @Override
    public void onDetachedFromWindow() {
        // Set before resetTouch so that any touch or refresh during teardown is refused.
        this.detached = true;
        this.resetTouch();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The panel background starts below the question row, and a tray strip runs from 4dp above
        // bottomRowTop to 70dp below it, behind the objects and the return button.
        this.paint.setColor(-637535768);
        canvas.drawRoundRect(0, this.topRowHeight, this.getWidth(),
                this.getHeight(), this.dp(20), this.dp(20),
                this.paint);
        this.paint.setColor(-1519720);
        canvas.drawRoundRect(this.dp(4),
                this.bottomRowTop - this.dp(4), this.getWidth()
                        - this.dp(4), this.bottomRowTop + this
                        .dp(70), this.dp(14), this
                        .dp(14), this.paint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
        int width = this.getWidth();
        int clarifyMargin = this.dp(8);
        for (int clarifyIndex = 0; clarifyIndex < this.clarifySlots.length; clarifyIndex++) {
            // Questions share the width evenly: at density 1, with a width of 1000px and two
            // questions, the lefts are 8 and 8 + 992 / 2 = 504.
            int clarifyLeft = clarifyMargin + (width - clarifyMargin)
                    * clarifyIndex / this.clarifySlots.length;
            layoutChild(this.clarifySlots[clarifyIndex],
                    clarifyLeft, 0);
        }
        int personMargin = this.dp(8);
        for (int personIndex = 0; personIndex < this.peopleSlots.length; personIndex++) {
            // Two person columns at half-width steps, with lefts at 8dp and 8dp + width / 2.
            int personLeft = personMargin + personIndex * width / 2;
            layoutChild(this.peopleSlots[personIndex], personLeft,
                    this.topRowHeight);
        }
        int cardWidth = this.dp(OBJECT_CARD_WIDTH);
        // Cards are measured 66dp wide but spaced 72dp apart, and the extra 54dp reserves the 6dp
        // gap plus the 48dp return button so the whole tray row is centered. At density 1, with a
        // width of 1000 and three objects, the total is 270, so cards sit at 365, 437 and 509 and
        // the return button at 587.
        int cardsTotal = this.objectSlots.length * cardWidth + this.dp(54);
        int bottomLeft = (width - cardsTotal) / 2;
        for (int objectIndex = 0; objectIndex < this.objectSlots.length; objectIndex++) {
            int cardLeft = bottomLeft + objectIndex * cardWidth;
            int cardTop = this.bottomRowTop;
            layoutChild(this.objectSlots[objectIndex], cardLeft, cardTop);
        }
        int returnLeft = bottomLeft + this.objectSlots.length * cardWidth + this.dp(6);
        // Moving the button 9dp down centers the 48dp button against the 66dp cards.
        layoutChild(this.returnButton, returnLeft, this.bottomRowTop + this.dp(9));
        // Places the status line just below the tray strip, which ends 70dp under bottomRowTop.
        int statusTop = this.bottomRowTop + this.dp(76);
        layoutChild(this.statusText, this.dp(6), statusTop);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The status height is one line of font spacing plus 10dp. The question row grows to fit
        // that text plus 12dp, but never drops below 52dp.
        int textHeight = (int) Math
                .ceil(this.statusText.getPaint().getFontSpacing())
                + this.dp(10);
        this.statusHeight = textHeight;
        this.clarifyRowHeight = this.clarifySlots.length == 0 ? 0
                : Math.max(this.dp(52), textHeight + this.dp(12));
        // Without questions the top row collapses to zero, so the people start at the top edge.
        this.topRowHeight = this.clarifyRowHeight + (this.clarifySlots.length == 0 ? 0
                : this.dp(8));
        this.personRowHeight = this.dp(164);
        for (CompanionSlot people : this.peopleSlots) {
            measureExactly(people, (width - this.dp(24)) / 2,
                    this.personRowHeight);
        }
        for (CompanionSlot clarifications : this.clarifySlots) {
            measureExactly(clarifications, (width - this.dp(24))
                    / Math.max(1, this.clarifySlots.length),
                    this.clarifyRowHeight);
        }
        // Example at density 1 with font spacing 19: status 29, question row 52, top row 60,
        // bottomRowTop 60 + 164 + 12 = 236, and total height 236 + 76 + 29 = 341.
        this.bottomRowTop = this.topRowHeight + this.personRowHeight
                + this.dp(CONFIRM_STATUS_GAP);
        for (CompanionSlot object : this.objectSlots) {
            measureExactly(object, this.dp(66), this.dp(66));
        }
        measureExactly(this.returnButton, this.dp(48), this.dp(48));
        measureExactly(this.statusText, width - this.dp(12),
                this.statusHeight);
        int height = this.bottomRowTop + this.dp(76)
                + this.statusHeight;
        this.setMeasuredDimension(width, height);
    }

    /**
     * Horizontal stride of the tray cards in dp, wider than their 66dp measured size.
     */
    private static final int OBJECT_CARD_WIDTH = 72;
}
