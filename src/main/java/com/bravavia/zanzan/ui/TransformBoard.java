/*
 * Builds a shape-matching board as an Android view group. Item tiles sit in one row and dashed
 * target outlines in the row below, with a remove button under them. When the config sets
 * transformLab, a turn/stretch panel with a live preview is added on top. The config JSON fixes
 * the items and targets when the board is built, while assignments, selection, turns and stretch
 * are read back from the ShapeListener on every draw, layout and refresh. The board intercepts a
 * touch that lands on any hittable child and tracks that one pointer. It drags item slots by
 * translation, and on release it either calls assignSlot for the target under the finger or
 * performs a click. A state signature taken at touch-down cancels the gesture if the listener's
 * state changes mid-gesture, and refresh must be called after state changes to resync enabled
 * flags, descriptions and redraws.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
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

/** Touch, layout, and drawing implementation for the transformation board. */
public final class TransformBoard extends ViewGroup {
    /**
     * Callbacks that the board uses both to read game state and to report user actions. In
     * values(), each item index maps to the target index it is placed on; a negative value means
     * the item is unplaced, and the remove button sets that by assigning -1.
     */
    public interface ShapeListener {
        boolean isInteractive();
        JSONArray values();
        int selectedSlot();
        String describeSlot(int slot);
        boolean assignSlot(int itemSlot, int targetSlot);
        void setTransformMode(boolean stretch);
        void selectSlot(int slot);
        JSONObject state();
    }

    public final ShapeListener listener;
    public final JSONObject config;
    /**
     * One view per entry of config "items", in the same order, so a slot's index is also its index
     * into values().
     */
    public final SlotView[] itemSlots;
    /**
     * One view per entry of config "targets"; each index selects the outline shape drawn for that
     * target.
     */
    public final SlotView[] targetSlots;
    public final ImageButton removeButton;
    public final ImageButton turnButton;
    public final ImageButton stretchButton;
    public final TextView turnLabel;
    public final TextView stretchLabel;
    public final View transformBoard;
    /**
     * Indexed by item[1] * 4 + item[0], so each item's computed index must be below 16. For
     * example, an item [2, 1, ...] uses entry 6.
     */
    public final Drawable[] tileDrawables = new Drawable[16];
    public final Drawable castDrawable;
    public final float touchSize;
    public final float gap;
    /**
     * Gesture state for the current touch. It is set on ACTION_DOWN and cleared by reset().
     */
    public View pressedView;
    /**
     * INVALID_POINTER_ID, which is negative, means no gesture is active, and onTouchEvent ignores
     * events while it is negative.
     */
    public int pointerId = MotionEvent.INVALID_POINTER_ID;
    public float downX, downY;
    public boolean dragging;
    /**
     * Snapshot of stateSignature() taken at touch-down. If it differs from the live signature, an
     * in-progress gesture is aborted.
     */
    public String stateKey;

    public TransformBoard(Context context, JSONObject config, ShapeListener listener) {
        super(context);
        this.config = config;
        this.listener = listener;
        setTag("shape360-panel");
        // touchSize sets the remove button's side and scales the check badge drawn on placed
        // items.
        touchSize = getResources().getDimension(R.dimen.zz_xp_touch);
        gap = getResources().getDimension(R.dimen.zz_game_gap);
        // Children are not clipped, so a dragged tile stays visible after its translation moves it
        // outside its own bounds.
        setClipChildren(false);
        JSONArray items = config.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONArray item = items.optJSONArray(i);
            // Each item's drawable is created once here, keyed by its computed index. Two items
            // with the same first two values share one drawable.
            int index = item.optInt(1) * 4 + item.optInt(0);
            tileDrawables[index] = new ResourceDrawable(context, "v237:tokens:" + index);
        }
        itemSlots = new SlotView[items.length()];
        for (int i = 0; i < itemSlots.length; i++) {
            final int slot = i;
            itemSlots[i] = new SlotView(context, false, slot);
            itemSlots[i].setTag("fd-item:" + slot);
            itemSlots[i].setFocusable(true);
            // The click arrives through performClick from onTouchEvent on a tap, or through
            // accessibility actions. It only selects the slot.
            itemSlots[i].setOnClickListener(view -> {
                if (this.listener.isInteractive()) this.listener.selectSlot(slot);
            });
            addView(itemSlots[i]);
        }
        targetSlots = new SlotView[config.optJSONArray("targets").length()];
        for (int i = 0; i < targetSlots.length; i++) {
            final int slot = i;
            targetSlots[i] = new SlotView(context, true, slot);
            targetSlots[i].setTag("fd-target:" + slot);
            targetSlots[i].setFocusable(true);
            // Tapping a target places the currently selected item on it. Nothing happens when no
            // item is selected.
            targetSlots[i].setOnClickListener(view -> {
                if (this.listener.isInteractive() && this.listener.selectedSlot() >= 0) {
                    this.listener.assignSlot(this.listener.selectedSlot(), slot);
                }
            });
            addView(targetSlots[i]);
        }
        removeButton = new ImageButton(context);
        removeButton.setTag("fd-remove");
        removeButton.setImageDrawable(new ForestActionIcon(context, ForestActionIcon.ForestAction.REMOVE));
        removeButton.setBackgroundResource(R.drawable.zz_ps_slot);
        removeButton.setPadding(0, 0, 0, 0);
        removeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        removeButton.setContentDescription(context.getString(R.string.zz_fd_remove));
        // Assigning target -1 unplaces the selected item.
        removeButton.setOnClickListener(view -> {
            if (this.listener.isInteractive() && this.listener.selectedSlot() >= 0) {
                this.listener.assignSlot(this.listener.selectedSlot(), -1);
            }
        });
        addView(removeButton);
        castDrawable = new ResourceDrawable(context, "v359:cast:0");
        // The preview view draws by delegating to drawTransformBoard with its own paint, so its
        // size comes from onLayout.
        transformBoard = new View(context) {
            public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            public void onDraw(Canvas canvas) {
                TransformBoard.drawBoard(TransformBoard.this, canvas, paint, getWidth(), getHeight());
            }
        };
        transformBoard.setTag("fd-transform-board");
        transformBoard.setContentDescription("比较原来的方形和变换后的图形");
        addView(transformBoard);
        turnButton = createTransformButton(context, "fd-transform-turn", false);
        stretchButton = createTransformButton(context, "fd-transform-stretch", true);
        turnLabel = createLabel(context, "转一转");
        stretchLabel = createLabel(context, "拉一拉");
        // ViewGroup skips onDraw by default, and the background and hint text below would not be
        // painted without this.
        setWillNotDraw(false);
        // refresh runs last because it touches every slot, button and label created above.
        refresh();
    }

    /**
     * The static helpers below only forward to the instance drawing methods.
     */
    public static void drawBoard(TransformBoard board, Canvas canvas, Paint paint,
                                 float width, float height) {
        board.drawTransformBoard(canvas, paint, width, height);
    }

    public static void drawSlotShape(TransformBoard board, Canvas canvas, Paint paint, int shape,
                                     float centerX, float centerY, float size) {
        board.drawTarget(canvas, paint, shape, centerX, centerY, size);
    }

    public static void drawItem(TransformBoard board, Canvas canvas, int index, float centerX,
                                float centerY, float side, boolean placed) {
        board.drawItemTile(canvas, index, centerX, centerY, side, placed);
    }

    public final float dp(float value) {
        // Converts dp to pixels. For example, at density 2, dp(68) is 136 px.
        return value * getResources().getDisplayMetrics().density;
    }

    public final float itemHeight() {
        return dp(68);
    }

    public final float targetHeight() {
        return dp(86);
    }

    public final float boardHeight() {
        // In lab mode the top strip holds the buttons (74dp) plus their labels; otherwise it holds
        // only the icon and hint text (58dp).
        return config.optBoolean("transformLab") ? dp(74) + labelHeight() : dp(58);
    }

    @Override
    public void onDetachedFromWindow() {
        // Clears pressed state, drag translation, highlights and the parent intercept lock so none
        // of them survive detaching.
        reset();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paints a cream rounded background over the whole board. Without transformLab, the top
        // strip also shows the cast icon and a hint whose text depends on whether the state marks
        // roundPassed.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0xFFFFFAE9);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(18), dp(18), paint);
        if (!config.optBoolean("transformLab")) {
            drawDrawable(canvas, castDrawable, dp(29), dp(27), dp(54));
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColor(0xFF315B4C);
            // The text size is in pixels, so it is multiplied by fontScale to follow the user's
            // font-size setting.
            paint.setTextSize(dp(13) * getResources().getConfiguration().fontScale);
            canvas.drawText(listener.state().optBoolean("roundPassed") ? "都找好啦！"
                            : "拖到相同轮廓里",
                    dp(64), dp(29) - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Height is the top strip plus the item row, target row, remove button and three gaps. For
        // example, at density 1 with touchSize 48 px and gap 8 px and no lab, it is 58 + 68 + 86 +
        // 48 + 24 = 284. Width is taken from the spec as given.
        int height = Math.round(boardHeight() + itemHeight() + targetHeight()
                + touchSize + gap * 3);
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float width = getWidth();
        // Items split the width equally, each inset by half a gap on both sides so neighbours end
        // up one gap apart. For example, width 400 with 4 items gives item 1 the span 104 to 196.
        float slotWidth = width / itemSlots.length;
        float boardHeight = boardHeight();
        for (int i = 0; i < itemSlots.length; i++) {
            layoutChild(itemSlots[i], i * slotWidth + gap / 2f, boardHeight,
                    (i + 1) * slotWidth - gap / 2f, boardHeight + itemHeight());
        }
        // Targets start one gap below the item row and use the same equal split by their own
        // count.
        float targetTop = boardHeight + itemHeight() + gap;
        for (int i = 0; i < targetSlots.length; i++) {
            layoutChild(targetSlots[i], i * width / targetSlots.length + gap / 2f, targetTop,
                    (i + 1) * width / targetSlots.length - gap / 2f,
                    targetTop + targetHeight());
        }
        float removeTop = targetTop + targetHeight() + gap;
        // The remove button is a touchSize square centred horizontally one gap below the targets.
        layoutChild(removeButton, width / 2f - touchSize / 2f, removeTop,
                width / 2f + touchSize / 2f, removeTop + touchSize);
        boolean transform = config.optBoolean("transformLab");
        // Visibility is reapplied on every layout, so changing transformLab takes effect at the
        // next layout. The lab controls are only positioned when the flag is set.
        int visibility = transform ? VISIBLE : GONE;
        turnButton.setVisibility(visibility);
        stretchButton.setVisibility(visibility);
        turnLabel.setVisibility(visibility);
        stretchLabel.setVisibility(visibility);
        transformBoard.setVisibility(visibility);
        if (transform) {
            // The turn button and label take a 58dp column on the left and the stretch button and
            // label take one on the right. The preview fills the middle with 6dp margins and is
            // 78dp tall.
            float side = dp(58);
            layoutChild(turnButton, 0, dp(8), side, dp(64));
            layoutChild(stretchButton, width - side, dp(8), width, dp(64));
            layoutChild(turnLabel, 0, dp(66), side, dp(66) + labelHeight());
            layoutChild(stretchLabel, width - side, dp(66), width,
                    dp(66) + labelHeight());
            layoutChild(transformBoard, side + dp(6), 0,
                    width - side - dp(6), dp(78));
        }
    }

    public final float labelHeight() {
        // Returns the larger of 22dp and the tallest label plus 4dp. Each label is measured at
        // exactly 58dp wide with unbounded height so wrapped lines count.
        int height = Math.round(dp(22));
        for (TextView label : new TextView[]{turnLabel, stretchLabel}) {
            label.measure(
                    MeasureSpec.makeMeasureSpec(Math.round(dp(58)),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = Math.max(height, label.getMeasuredHeight()
                    + Math.round(dp(4)));
        }
        return height;
    }

    public final void drawTransformBoard(Canvas canvas, Paint paint,
                                         float width, float height) {
        // halfWidth fits two shapes across and one vertically. For example, width 200 and height
        // 78 give min(43.5, 28.9) = 28.9, so an unstretched square has a half-side of about 15.9.
        float halfWidth = Math.min(width / 4.6f, height / 2.7f);
        float y = height * 0.5f;
        // Pass 0 draws the original square at 23% of the width. Pass 1 draws the transformed shape
        // at 71%, rotated by shapeTurns × 45° and widened to 0.95 when shapeLong is set.
        for (int pass = 0; pass < 2; pass++) {
            // Save and restore around each pass keep the translate and rotate from piling up
            // across passes.
            canvas.save();
            canvas.translate(pass == 0 ? width * 0.23f : width * 0.71f, y);
            if (pass == 1) {
                canvas.rotate(listener.state().optInt("shapeTurns") * 45f);
            }
            float w = halfWidth * (pass == 1 && listener.state()
                    .optBoolean("shapeLong") ? 0.95f : 0.55f);
            float h = halfWidth * 0.55f;
            paint.setColor(getContext().getColor(pass == 0
                    ? R.color.zz_ps_leaf : R.color.zz_ps_coral));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(-w, -h, w, h, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setColor(0xFF315B4C);
            canvas.drawRect(-w, -h, w, h, paint);
            // The small corner tick marks the top-left corner so the rotation of the second shape
            // is visible.
            float mark = halfWidth * 0.16f;
            canvas.drawLine(-w + mark, -h, -w + mark, -h + mark, paint);
            canvas.drawLine(-w, -h + mark, -w + mark, -h + mark, paint);
            // The paint is reused by the next pass and by the arrow text, so its style is returned
            // to fill.
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }
        paint.setColor(0xFF315B4C);
        paint.setTextSize(dp(11));
        paint.setTextAlign(Paint.Align.CENTER);
        // The arrow sits between the two shapes.
        canvas.drawText("→", width * 0.47f, y + dp(4), paint);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus cancels any gesture in progress, as a cancel event would.
        if (!hasWindowFocus) {
            reset();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only a down that lands on an enabled slot or a visible enabled button is taken over. The
        // board then handles the whole gesture, and the children never see these events.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN
                && findViewAt(event.getX(), event.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Cancel or a second finger aborts the gesture. Returning true keeps the board consuming
        // the rest of the stream.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            reset();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            reset();
            pressedView = findViewAt(event.getX(), event.getY());
            // Returning false on a down that hits nothing means the board receives no further
            // events of this gesture.
            if (pressedView == null) {
                return false;
            }
            pointerId = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
            stateKey = stateSignature();
            pressedView.setPressed(true);
            if (getParent() != null) {
                // Stops an ancestor, such as a scrolling container, from stealing the drag.
                // reset() releases this lock.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        // No gesture is active, either because the down missed or because it was already aborted.
        if (pointerId < 0) {
            return false;
        }
        // The gesture is aborted if the tracked pointer changed, interaction was switched off, or
        // the values, selection, turns or stretch changed since touch-down.
        if (event.getPointerId(0) != pointerId || pressedView == null
                || !listener.isInteractive() || !stateKey.equals(stateSignature())) {
            reset();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            double distance = Math.hypot(event.getX() - downX,
                    event.getY() - downY);
            // dragging latches true once the finger moves beyond the touch slop, and it stays true
            // for the rest of the gesture.
            if (distance > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                dragging = true;
            }
            // Only item slots follow the finger; targets and buttons just stay pressed.
            // bringToFront changes only the drawing order, and hit testing walks the arrays, so it
            // is unaffected.
            if (dragging && pressedView instanceof SlotView
                    && !((SlotView) pressedView).isTarget) {
                pressedView.setTranslationX(event.getX() - downX);
                pressedView.setTranslationY(event.getY() - downY);
                pressedView.bringToFront();
                // When visualShape412 is set, every target under the finger is marked activated,
                // which draws its border highlighted.
                if (config.optBoolean("visualShape412")) {
                    for (SlotView slot : targetSlots) {
                        slot.setActivated(hitTest(slot, event.getX(), event.getY()));
                        slot.invalidate();
                    }
                }
            }
            return true;
        }
        // Other actions, such as a secondary pointer going up, are consumed without effect.
        if (action != MotionEvent.ACTION_UP) {
            return true;
        }
        // The pressed view, drag flag and release point are copied before reset() clears them and
        // snaps the tile back.
        View target = pressedView;
        boolean wasDragging = dragging;
        float x = event.getX();
        float y = event.getY();
        reset();
        // A dragged item goes to the first target whose layout bounds contain the release point.
        // Dropping it anywhere else leaves the assignment unchanged.
        if (wasDragging && target instanceof SlotView
                && !((SlotView) target).isTarget) {
            int from = ((SlotView) target).index;
            for (SlotView slot : targetSlots) {
                if (hitTest(slot, x, y)) {
                    listener.assignSlot(from, slot.index);
                    return true;
                }
            }
            return true;
        }
        // A tap clicks only if the finger is still inside the pressed view. A drag that started on
        // a target or button does nothing.
        if (!wasDragging && hitTest(target, x, y)) {
            target.performClick();
        }
        return true;
    }

    public final View findViewAt(float x, float y) {
        // Priority order is items, then targets, then the turn, stretch and remove buttons.
        // Disabled views are skipped, which excludes the remove button while it is hidden at alpha
        // 0.
        for (SlotView slot : itemSlots) {
            if (slot.isEnabled() && hitTest(slot, x, y)) {
                return slot;
            }
        }
        for (SlotView slot : targetSlots) {
            if (slot.isEnabled() && hitTest(slot, x, y)) {
                return slot;
            }
        }
        for (View button : new View[]{turnButton, stretchButton, removeButton}) {
            if (button.getVisibility() == VISIBLE
                    && button.isEnabled() && hitTest(button, x, y)) {
                return button;
            }
        }
        return null;
    }

    public final boolean hitTest(View view, float x, float y) {
        // The turn and stretch labels extend the hit area of their buttons.
        return containsPoint(view, x, y)
                || (view == turnButton && containsPoint(turnLabel, x, y))
                || (view == stretchButton && containsPoint(stretchLabel, x, y));
    }

    public final boolean containsPoint(View view, float x, float y) {
        // The bounds are half-open and in this board's coordinates. They come from the layout
        // position and ignore any drag translation.
        return x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    /**
     * Undoes everything a gesture changed. stateKey is kept, but it is only compared while
     * pointerId or pressedView is set.
     */
    public void reset() {
        if (config.optBoolean("visualShape412")) {
            for (SlotView slot : targetSlots) {
                slot.setActivated(false);
                slot.invalidate();
            }
        }
        if (pressedView != null) {
            pressedView.setPressed(false);
            pressedView.setTranslationX(0);
            pressedView.setTranslationY(0);
        }
        pressedView = null;
        pointerId = MotionEvent.INVALID_POINTER_ID;
        dragging = false;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    public void refresh() {
        // If the state changed under an active press, the press is cancelled now rather than at
        // the next touch event.
        if (pressedView != null && (!listener.isInteractive()
                || !stateSignature().equals(stateKey))) {
            reset();
        }
        for (int i = 0; i < itemSlots.length; i++) {
            SlotView slot = itemSlots[i];
            int target = listener.values().optInt(i);
            slot.setEnabled(listener.isInteractive());
            slot.setSelected(listener.selectedSlot() == i);
            slot.setAlpha(1f);
            // An item's description is its own text, followed by its target's description once it
            // is placed.
            slot.setContentDescription(listener.describeSlot(i)
                    + (target < 0 ? "" : " · " + slotDescription(target)));
            slot.invalidate();
        }
        for (SlotView slot : targetSlots) {
            slot.setEnabled(listener.isInteractive());
            // A target's description is its own label followed by every item currently assigned to
            // it.
            StringBuilder description = new StringBuilder(slotDescription(slot.index));
            for (int i = 0; i < itemSlots.length; i++) {
                if (listener.values().optInt(i) == slot.index) {
                    description.append("；").append(listener.describeSlot(i));
                }
            }
            slot.setContentDescription(description);
            slot.invalidate();
        }
        // The remove button is enabled only when an item is selected and placed. At alpha 0 it is
        // hidden but keeps its layout space.
        removeButton.setEnabled(listener.isInteractive()
                && listener.selectedSlot() >= 0
                && listener.values().optInt(listener.selectedSlot()) >= 0);
        removeButton.setAlpha(removeButton.isEnabled() ? 1f : 0f);
        turnButton.setEnabled(listener.isInteractive());
        stretchButton.setEnabled(listener.isInteractive());
        turnButton.setAlpha(listener.isInteractive() ? 1f : 0.5f);
        stretchButton.setAlpha(listener.isInteractive() ? 1f : 0.5f);
        transformBoard.invalidate();
        invalidate();
    }

    public final String slotDescription(int slot) {
        // Slot numbers are shown 1-based, so slot 0 reads as 1.
        return getContext().getString(R.string.zz_ps_match_slot, slot + 1);
    }

    public final String stateSignature() {
        // Joins values, selection, turns and stretch with "/", for example "[1,-1]/0/2/false". Any
        // difference in these parts cancels a press.
        return listener.values().toString() + "/" + listener.selectedSlot()
                + "/" + listener.state().optInt("shapeTurns")
                + "/" + listener.state().optBoolean("shapeLong");
    }

    /**
     * A tile view whose onDraw depends on isTarget; index is its position in its own array.
     */
    public final class SlotView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final boolean isTarget;
        public final int index;

        public SlotView(Context context, boolean isTarget, int index) {
            super(context);
            this.isTarget = isTarget;
            this.index = index;
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, gap * 2, gap * 2, paint);
            if (isTarget) {
                // The drawing size is the smaller inner dimension after leaving one gap on every
                // side.
                float size = Math.min(width - gap * 2, height - gap * 2);
                // Draws the dashed outline first, then every item assigned to this target,
                // unrotated, on top of it.
                drawSlotShape(TransformBoard.this, canvas, paint,
                        config.optJSONArray("targets").optInt(index),
                        width / 2, height / 2, size);
                for (int i = 0; i < itemSlots.length; i++) {
                    if (listener.values().optInt(i) == index) {
                        drawItem(TransformBoard.this, canvas, i, width / 2, height / 2,
                                size, true);
                    }
                }
            } else {
                // An item in its own row keeps its configured rotation. A green check badge in the
                // top-right corner, scaled from touchSize, marks it as placed.
                drawItem(TransformBoard.this, canvas, index, width / 2, height / 2,
                        Math.min(width - gap * 2, height - gap * 2), false);
                if (listener.values().optInt(index) >= 0) {
                    paint.setColor(getContext().getColor(R.color.zz_fg_green));
                    canvas.drawCircle(width - touchSize * 0.22f, touchSize * 0.22f,
                            touchSize * 0.15f, paint);
                    paint.setColor(getContext().getColor(R.color.zz_game_paper));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(touchSize * 0.035f);
                    Path path = new Path();
                    path.moveTo(width - touchSize * 0.30f, touchSize * 0.22f);
                    path.lineTo(width - touchSize * 0.24f, touchSize * 0.28f);
                    path.lineTo(width - touchSize * 0.14f, touchSize * 0.16f);
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            // Selected, pressed or drop-highlighted slots get a thicker green border; otherwise
            // the border is thin and edge-coloured.
            paint.setStrokeWidth(gap * ((isSelected() || isPressed() || isActivated())
                    ? 0.4f : 0.12f));
            paint.setColor(getContext().getColor((isSelected() || isPressed()
                    || isActivated()) ? R.color.zz_fg_green
                    : R.color.zz_joy_edge));
            canvas.drawRoundRect(gap * 0.2f, gap * 0.2f, width - gap * 0.2f,
                    height - gap * 0.2f, gap * 2, gap * 2, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    public final void layoutChild(View view, float left, float top,
                                  float right, float bottom) {
        int x = Math.round(left);
        int y = Math.round(top);
        // Each edge is rounded on its own so neighbouring children meet exactly, and size is at
        // least 1 px. For example, left 103.6 and right 196.4 give x 104 and width 92.
        int width = Math.max(1, Math.round(right) - x);
        int height = Math.max(1, Math.round(bottom) - y);
        // The child is measured with exact specs before layout so its measured size matches its
        // bounds.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(x, y, x + width, y + height);
    }

    public final TextView createLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        // setTextSize with a single float uses sp, so the labels follow the font scale.
        label.setTextSize(11);
        label.setTextColor(0xFF315B4C);
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setBackgroundColor(0);
        addView(label);
        return label;
    }

    public final ImageButton createTransformButton(Context context, String tag, boolean stretch) {
        ImageButton button = new ImageButton(context);
        button.setTag(tag);
        button.setImageDrawable(new ResourceDrawable(context,
                stretch ? "v360:stretch" : "v359:cast:1"));
        // The pressed state shows a rounded yellow highlight and every other state is transparent.
        // The board sets pressed itself from onTouchEvent.
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(0xFFFFE7A7);
        pressed.setCornerRadius(dp(24));
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        button.setBackground(drawable);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setContentDescription(stretch ? "横向拉长或还原图形" : "旋转图形，比较边和角");
        // The turn button passes false and the stretch button passes true.
        button.setOnClickListener(view -> {
            if (listener.isInteractive()) {
                listener.setTransformMode(stretch);
            }
        });
        addView(button);
        return button;
    }

    public final void drawItemTile(Canvas canvas, int index, float centerX,
                                   float centerY, float side, boolean placed) {
        JSONArray item = config.optJSONArray("items").optJSONArray(index);
        // When item[2] is 0 the tile is drawn at 72% scale, otherwise at full size, and both are
        // then scaled by 0.7. For example, side 100 with item[2] 0 gives a 50.4 tile. item[3] is a
        // rotation in degrees applied only while the item is unplaced.
        float size = item.optInt(2) == 0 ? 0.72f : 1f;
        canvas.save();
        canvas.rotate(placed ? 0 : item.optInt(3), centerX, centerY);
        drawDrawable(canvas, tileDrawables[item.optInt(1) * 4 + item.optInt(0)],
                centerX, centerY, side * size * 0.7f);
        canvas.restore();
    }

    public final void drawDrawable(Canvas canvas, Drawable drawable,
                                   float centerX, float centerY, float side) {
        float half = side / 2f;
        // Bounds form a square centred on the point, rounded to whole pixels.
        drawable.setBounds(Math.round(centerX - half), Math.round(centerY - half),
                Math.round(centerX + half), Math.round(centerY + half));
        drawable.draw(canvas);
    }

    public final void drawTarget(Canvas canvas, Paint paint, int shape,
                                 float centerX, float centerY, float size) {
        // Shape 0 is a circle, 2 a square and 3 a wide rectangle whose height is 0.55 of its
        // width. Any other value draws a triangle.
        float radius = size * 0.35f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(gap * 0.35f);
        paint.setColor(getContext().getColor(R.color.zz_game_ink));
        paint.setPathEffect(new DashPathEffect(new float[]{gap, gap * 0.65f}, 0));
        if (shape == 0) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        } else if (shape == 2 || shape == 3) {
            canvas.drawRect(centerX - radius, centerY - (shape == 3 ? radius * 0.55f : radius),
                    centerX + radius, centerY + (shape == 3 ? radius * 0.55f : radius), paint);
        } else {
            Path path = new Path();
            path.moveTo(centerX, centerY - radius);
            path.lineTo(centerX + radius, centerY + radius);
            path.lineTo(centerX - radius, centerY + radius);
            path.close();
            canvas.drawPath(path, paint);
        }
        // The path effect is cleared because SlotView reuses this paint for its border right
        // afterwards, which would otherwise come out dashed.
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
    }
}
