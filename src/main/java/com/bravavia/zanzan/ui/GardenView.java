/*
 * Shows a panel described by a JSON object and edits values through a GardenState callback object.
 * In "leaf" mode, leaf cards are tapped or dragged onto one of two box cards, and the box index is
 * stored with setCount. In the other mode, two day tabs, a picture of the day's items, a bar chart
 * and count buttons edit a count for each day. onMeasure works out sizes and row offsets from the
 * measured width and from availableWidth, which accepts sets, and stores the offsets in fields
 * that onLayout reuses. dispatchTouchEvent takes over all touch handling: it picks the pressed
 * child itself and keeps drag fields that dispatchDraw and resetDrag share. Child text and enabled
 * flags change only when refresh runs, so refresh has to follow every change to state.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GardenView extends ViewGroup implements IndexCheck {
    /**
     * The JSON description of the panel; the keys read are kind, items, maximum, counts and
     * material.
     */
    public final JSONObject data;
    /**
     * Supplies the selection and the values and receives every edit; each click path checks
     * isActive before it writes.
     */
    public final GardenState state;
    /**
     * Fixed at construction, so the set of child views never changes afterwards.
     */
    public final boolean leafMode;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView countText;
    public final TextView zeroLabel;
    public final ImageButton removeButton;
    public final ImageButton lessButton;
    public final ImageButton moreButton;
    public final ObserveView observeView;
    public final RecordView recordView;
    /**
     * Shared icons: 0 to 3 are item icons chosen by iconFor, 0 and 1 also mark the two boxes, 1
     * and 4 are the observation icons, and 5 is the box backdrop.
     */
    public final Drawable[] iconDrawables = new Drawable[6];
    public final ArrayList<LeafView> leafViews = new ArrayList<>();
    public final ArrayList<LeafView> boxViews = new ArrayList<>();
    public final ArrayList<TextView> dayViews = new ArrayList<>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * headerHeight and the offsets after it are written by onMeasure and read by onLayout, so a
     * layout pass relies on the preceding measure pass.
     */
    public int headerHeight;
    public int leafHeight;
    public int boxTop;
    public int boxHeight;
    public int dayTop;
    public int recordTop;
    public int controlsTop;
    /**
     * The child chosen on ACTION_DOWN; while it is non-null this view keeps consuming the gesture.
     */
    public View pressedView;
    public float downX;
    public float downY;
    /**
     * Index of the leaf being dragged, or -1; dispatchDraw draws the floating icon only when it is
     * 0 or more.
     */
    public int dragLeaf = -1;
    public float dragX;
    public float dragY;
    public boolean dragging;
    public boolean released;
    /**
     * Set in onMeasure when availableWidth is below 500dp; onLayout reads it to place recordView.
     */
    public boolean narrow;
    /**
     * Integer.MAX_VALUE stands for unbounded space, and it is also the starting value.
     */
    public int availableWidth = Integer.MAX_VALUE;

    /**
     * values() is indexed by leaf in leaf mode, where an entry is a box index or -1 for not
     * placed. In the other mode it is indexed by day, where an entry is a count or -1 for not yet
     * recorded; setCount overwrites one entry.
     */
    public interface GardenState {
        boolean isActive();
        int selectedDay();
        int selectedLeaf();
        JSONArray values();
        void setCount(int index, int value);
        void selectDay(int day);
        void selectLeaf(int index);
    }

    /**
     * Every child is added here through addView, createLabel or createIconButton, so construction
     * order is child order. dispatchTouchEvent scans from the last child to the first, so a later
     * child wins when two overlap.
     */
    public GardenView(Context context, JSONObject data, GardenState state) {
        super(context);
        this.data = data;
        this.state = state;
        // Any other kind, or a missing one, selects the observation mode.
        leafMode = "leaf".equals(data.optString("kind"));
        setTag("garden217-panel");
        setWillNotDraw(false);
        ResourceDrawable.preload(context, data);
        for (int index = 0; index < 6; index++) {
            iconDrawables[index] = new ResourceDrawable(context, "v217:garden:" + index);
        }
        titleView = createLabel(leafMode ? "给叶子找篮子" : "我的观察记录", 20);
        subtitleView = createLabel(leafMode ? "看宽窄，拖一拖" : "先看图片，再记数量", 15);
        countText = createLabel("", 28);
        zeroLabel = createLabel("0", 20);
        zeroLabel.setContentDescription("没有看到，记录为零");
        zeroLabel.setTag("gd-count-zero");
        zeroLabel.setBackground(new SelectionCardDrawable(zeroLabel, false));
        zeroLabel.setFocusable(true);
        // Records zero for the selected day, because the selected day is the values index in this
        // mode.
        zeroLabel.setOnClickListener(view -> {
            if (this.state.isActive()) this.state.setCount(this.state.selectedDay(), 0);
        });
        // Writing -1 marks the selected leaf as not placed, which refresh and LeafView then show
        // as taken back.
        removeButton = createIconButton("gd-remove", "取回选中的叶子", ForestActionIcon.ForestAction.REMOVE,
            () -> this.state.setCount(this.state.selectedLeaf(), -1));
        // Decrements and clamps at zero: 2 gives 1, 0 stays 0, and an unrecorded -1 gives max(0,
        // -2) = 0.
        lessButton = createIconButton("gd-count-less", "少一个", ForestActionIcon.ForestAction.TAKE_BLOCK,
            () -> this.state.setCount(this.state.selectedDay(), Math.max(0, this.state.values().optInt(this.state.selectedDay()) - 1)));
        // An unrecorded -1 is first raised to 0, so the first press stores 1; with maximum 3 a
        // value of 3 stays min(3, 4) = 3.
        moreButton = createIconButton("gd-count-more", "多一个", ForestActionIcon.ForestAction.ADD_BLOCK,
            () -> this.state.setCount(this.state.selectedDay(), Math.min(this.data.optInt("maximum"), Math.max(0, this.state.values().optInt(this.state.selectedDay())) + 1)));
        // Replaces the ForestActionIcon that createIconButton set with a drawn plus or minus sign.
        lessButton.setImageDrawable(new PlusMinusIcon(false));
        moreButton.setImageDrawable(new PlusMinusIcon(true));
        if (leafMode) {
            // One LeafView per items entry; the item's parity picks the label, so an even item is
            // called narrow and an odd item wide.
            for (int index = 0; index < data.optJSONArray("items").length(); index++) {
                LeafView leaf = new LeafView(index, false);
                leaf.setTag("gd-leaf:" + index);
                leaf.setContentDescription((index + 1) + "号" +
                    (data.optJSONArray("items").optInt(index) % 2 == 0 ? "窄" : "宽") + "叶");
                // The loop variable is copied because the lambda needs an effectively final value.
                int leafIndex = index;
                leaf.setOnClickListener(view -> {
                    if (this.state.isActive()) this.state.selectLeaf(leafIndex);
                });
                leafViews.add(leaf);
                addView(leaf);
            }
            // There are exactly two boxes: box 0 is labelled narrow and box 1 wide, matching the
            // leaf parity labels.
            for (int index = 0; index < 2; index++) {
                LeafView box = new LeafView(index, true);
                box.setTag("gd-box:" + index);
                box.setContentDescription(index == 0 ? "窄叶篮子" : "宽叶篮子");
                int boxIndex = index;
                box.setOnClickListener(view -> {
                    // A box tap stores the box index for the selected leaf; with no leaf selected
                    // (a negative index) it does nothing.
                    if (this.state.isActive() && this.state.selectedLeaf() >= 0) {
                        this.state.setCount(this.state.selectedLeaf(), boxIndex);
                    }
                });
                boxViews.add(box);
                addView(box);
            }
        } else {
            for (int day = 0; day < 2; day++) {
                TextView label = createLabel("第" + (day + 1) + "天", 17);
                label.setTag("gd-day:" + day);
                label.setBackground(new SelectionCardDrawable(label, false));
                label.setFocusable(true);
                int dayIndex = day;
                label.setOnClickListener(view -> {
                    if (this.state.isActive()) this.state.selectDay(dayIndex);
                });
                dayViews.add(label);
            }
        }
        observeView = new ObserveView();
        observeView.setTag("gd-observe");
        addView(observeView);
        recordView = new RecordView();
        recordView.setTag("gd-record");
        addView(recordView);
        // Brings selection, enabled flags and text in line with state before the first draw.
        refresh();
    }

    // Records the space offered by the parent; non-positive means unbounded.
    @Override
    public boolean accepts(int width) {
        // Returns false and skips the relayout when the width is unchanged. Because the start
        // value is MAX_VALUE, accepts(0) returns false at first, while accepts(400) stores 400 and
        // forces a layout.
        if (width <= 0) width = Integer.MAX_VALUE;
        if (width == availableWidth) return false;
        availableWidth = width;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Text sizes are reset on every pass, so narrow mode decides the final sizes and the sizes
     * passed to createLabel are overridden.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        narrow = availableWidth < dp(500);
        // Clamped to at least 1 so that a small font setting never shrinks rows below their base
        // size.
        float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
        TextView[] labels = new TextView[]{titleView, subtitleView};
        for (TextView label : labels) {
            label.setBackgroundColor(Color.TRANSPARENT);
            label.setPadding(0, 0, 0, 0);
            label.setTextSize(label == titleView
                ? (narrow ? 14 : 20)
                : (narrow ? 12 : 15));
            label.measure(MeasureSpec.makeMeasureSpec(width - dp(16), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        headerHeight = titleView.getMeasuredHeight() + subtitleView.getMeasuredHeight() +
            dp(narrow ? 4 : 8);
        if (leafMode) {
            leafHeight = dp(narrow ? 48 : 155);
            // The box height room is availableWidth minus the header, the leaf row and 58dp,
            // clamped to 72..100dp in narrow mode. At density 1 with availableWidth 400, header 40
            // and leaf row 48, this gives 254, so boxHeight is 100.
            int maxBoxByParent = availableWidth == Integer.MAX_VALUE
                ? dp(194)
                : availableWidth - headerHeight - leafHeight - dp(58);
            boxHeight = narrow
                ? Math.max(dp(72), Math.min(dp(100), maxBoxByParent))
                : dp(194);
            // Three leaves fit one row: each is (W-40dp)/3 wide with a 12dp left margin and 8dp
            // gaps, which ends 12dp before the right edge.
            for (LeafView leaf : leafViews) measureExact(leaf, (width - dp(40)) / 3, leafHeight);
            boxTop = headerHeight + leafHeight + dp(narrow ? 4 : 10);
            // Two boxes of (W-36dp)/2 with a 12dp margin and a 12dp gap also end 12dp before the
            // right edge.
            for (LeafView box : boxViews) measureExact(box, (width - dp(36)) / 2, boxHeight);
            measureExact(removeButton, dp(48), dp(48));
            // The extra 54dp under the boxes holds the 48dp remove button that onLayout places 4dp
            // below them.
            setMeasuredDimension(width, boxTop + boxHeight + dp(54));
            return;
        }
        for (TextView day : dayViews) {
            day.setTextSize(narrow ? 14 : 17);
            measureExact(day, (width - dp(36)) / 2,
                dp(narrow ? 48 : 48 * fontScale));
        }
        // Uses the first day label's height; this mode always creates two labels.
        dayTop = headerHeight + dayViews.get(0).getMeasuredHeight() + dp(narrow ? 4 : 6);
        if (narrow) {
            // In narrow mode observeView and recordView sit side by side with one height. For
            // example, availableWidth 360 and dayTop 100 give 204, which is clamped to 100dp.
            int observeHeight = Math.max(dp(64), Math.min(dp(100),
                availableWidth - dayTop - dp(56)));
            // Splits width minus 32dp into two thirds for the picture and one third for the chart.
            measureExact(observeView, (width - dp(32)) * 2 / 3, observeHeight);
            measureExact(recordView, (width - dp(32)) / 3, observeHeight);
            recordTop = dayTop;
            controlsTop = recordTop + observeHeight + dp(4);
        } else {
            // In wide mode the picture and the chart are stacked at fixed heights, and the chart
            // grows with the font scale.
            measureExact(observeView, width - dp(24), dp(205));
            recordTop = dayTop + observeView.getMeasuredHeight() + dp(10);
            measureExact(recordView, width - dp(24), dp(110 + 20 * fontScale));
            controlsTop = recordTop + recordView.getMeasuredHeight() + dp(8);
        }
        // The control row holds less, count, more and zero, and its height comes from countText.
        measureExact(lessButton, dp(48), dp(48));
        measureExact(moreButton, dp(48), dp(48));
        countText.setTextSize(narrow ? 22 : 28);
        countText.setBackgroundColor(Color.TRANSPARENT);
        measureExact(countText, dp(56), dp(narrow ? 48 : 52 * fontScale));
        measureExact(zeroLabel, dp(48), dp(48));
        setMeasuredDimension(width, controlsTop + countText.getMeasuredHeight() + dp(narrow ? 4 : 12));
    }

    /**
     * The positions repeat the width formulas from onMeasure, so a change to one must be matched
     * in the other.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        place(titleView, dp(8), 0);
        place(subtitleView, dp(8), titleView.getMeasuredHeight());
        if (leafMode) {
            for (int index = 0; index < leafViews.size(); index++) {
                place(leafViews.get(index), dp(12) + index * ((width - dp(40)) / 3 + dp(8)), headerHeight);
            }
            for (int index = 0; index < boxViews.size(); index++) {
                place(boxViews.get(index), dp(12) + index * ((width - dp(36)) / 2 + dp(12)), boxTop);
            }
            // Centres the 48dp remove button under the boxes.
            place(removeButton, width / 2 - dp(24), boxTop + boxHeight + dp(4));
            return;
        }
        for (int index = 0; index < dayViews.size(); index++) {
            place(dayViews.get(index), dp(12) + index * ((width - dp(36)) / 2 + dp(12)), headerHeight);
        }
        place(observeView, dp(12), dayTop);
        // In narrow mode the chart sits 8dp to the right of the picture; otherwise it sits below
        // it at the left margin.
        place(recordView, narrow ? observeView.getRight() + dp(8) : dp(12), recordTop);
        // The row is 224dp wide (less at 0, count at 52, more at 112, zero at 176 and 48dp wide),
        // centred; a 360dp width gives a 68dp offset.
        int row = (width - dp(224)) / 2;
        place(lessButton, row, controlsTop);
        place(countText, row + dp(52), controlsTop);
        place(moreButton, row + dp(112), controlsTop);
        place(zeroLabel, row + dp(176), controlsTop);
    }

    /**
     * Children draw first, so the dragged leaf, 85dp square, centred on the finger and at alpha
     * 235, floats above them.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragLeaf >= 0) {
            int item = data.optJSONArray("items").optInt(dragLeaf);
            float size = dp(85);
            drawIcon(canvas, iconFor(item), new RectF(dragX - size / 2, dragY - size / 2,
                dragX + size / 2, dragY + size / 2), 235);
        }
    }

    /**
     * Children never get touch events from here; taps reach them only through performClick on
     * release.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // A cancel, a second finger or an inactive state ends any press or drag and consumes the
        // event.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1
                || !state.isActive()) {
            resetDrag();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            resetDrag();
            released = false;
            downX = x;
            downY = y;
            // Only enabled children with a click listener can be pressed, so the picture, chart
            // and titles are skipped.
            for (int index = getChildCount() - 1; index >= 0; index--) {
                View child = getChildAt(index);
                if (child.isEnabled() && child.hasOnClickListeners()
                        && hitTest(child, x, y)) {
                    pressedView = child;
                    child.setPressed(true);
                    break;
                }
            }
            // Returning false when nothing was hit means the framework stops sending the rest of
            // this gesture here.
            return pressedView != null;
        }
        // Only leaves, not boxes, start a drag, after 10dp of movement; once dragging, every later
        // move updates the position. Any other press is dropped after 12dp.
        if (action == MotionEvent.ACTION_MOVE && pressedView != null) {
            float distance = (float) Math.hypot(x - downX, y - downY);
            if (leafMode && pressedView instanceof LeafView && !((LeafView) pressedView).box
                    && (dragging || distance > dp(10))) {
                dragging = true;
                dragLeaf = ((LeafView) pressedView).index;
                dragX = x;
                dragY = y;
                // Stops the parent from intercepting, for example to scroll, while a leaf is being
                // dragged.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
            } else if (!dragging && distance > dp(12)) {
                resetDrag();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // The press and drag fields are copied before resetDrag clears them.
            View child = pressedView;
            int leaf = dragLeaf;
            boolean wasDragging = dragging;
            resetDrag();
            if (child == null) return true;
            // A drop over a box selects the leaf and stores that box; a drop anywhere else changes
            // nothing.
            if (wasDragging && leaf >= 0) {
                for (int index = 0; index < boxViews.size(); index++) {
                    if (hitTest(boxViews.get(index), x, y)) {
                        state.selectLeaf(leaf);
                        state.setCount(leaf, index);
                        break;
                    }
                }
            } else if (hitTest(child, x, y) && child.isEnabled()) {
                // A tap fires only if the finger is still inside the child it pressed.
                child.performClick();
            }
            return true;
        }
        // Other actions are consumed only while a press is being tracked.
        return pressedView != null;
    }

    /**
     * Losing window focus ends any press or drag, so the parent's intercept block is released.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) resetDrag();
    }

    @Override
    public void onDetachedFromWindow() {
        resetDrag();
        super.onDetachedFromWindow();
    }

    public void refresh() {
        // A drag never outlives deactivation.
        if (!state.isActive()) resetDrag();
        boolean active = state.isActive();
        // Shows the remove button only in leaf mode and the observation controls only in the other
        // mode.
        setShown(removeButton, leafMode);
        for (View control : new View[]{observeView, recordView, lessButton, moreButton, countText,
            zeroLabel}) setShown(control, !leafMode);
        for (int index = 0; index < leafViews.size(); index++) {
            LeafView leaf = leafViews.get(index);
            leaf.setSelected(state.selectedLeaf() == index);
            leaf.setEnabled(active);
            leaf.invalidate();
        }
        for (LeafView box : boxViews) {
            box.setEnabled(active);
            box.invalidate();
        }
        // A missing values entry reads as -1, so the remove button is enabled only for a selected
        // leaf that sits in a box.
        removeButton.setEnabled(active && state.selectedLeaf() >= 0 && state.values().optInt(state.selectedLeaf(), -1) >= 0);
        if (!leafMode) {
            // Here day holds the selected day's count; -1 shows a dash and the not-recorded
            // description.
            int day = state.values().optInt(state.selectedDay(), -1);
            countText.setText(day < 0 ? "—" : String.valueOf(day));
            countText.setContentDescription(day < 0 ? "尚未记录" : ("记录了" + day + "个"));
            // Less is disabled at 0 or -1 and more is disabled at maximum; disabled buttons are
            // dimmed to alpha 0.4.
            lessButton.setEnabled(active && day > 0);
            moreButton.setEnabled(active && day < data.optInt("maximum"));
            lessButton.setAlpha(lessButton.isEnabled() ? 1f : 0.4f);
            moreButton.setAlpha(moreButton.isEnabled() ? 1f : 0.4f);
            // The zero label is disabled once the count is already zero and is shown as selected
            // then.
            zeroLabel.setEnabled(active && day != 0);
            zeroLabel.setSelected(day == 0);
            for (int index = 0; index < dayViews.size(); index++) {
                dayViews.get(index).setSelected(state.selectedDay() == index);
                dayViews.get(index).setEnabled(active);
            }
            // The description uses the count from counts for the selected day, with the noun
            // chosen by whether material is 0.
            observeView.setContentDescription("第" + (state.selectedDay() + 1) + "天，" +
                data.optJSONArray("counts").optInt(state.selectedDay()) + "个" +
                (data.optInt("material") == 0 ? "叶片" : "瓢虫"));
            observeView.invalidate();
            recordView.invalidate();
        }
        invalidate();
    }

    /**
     * Paints the panel background before any child draws.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFFFFAEC);
    }

    /**
     * The same Drawable is shared by several views, so its bounds and alpha are set only for this
     * call and then restored; alpha always returns to 255.
     */
    public void drawIcon(Canvas canvas, int icon, RectF bounds, int alpha) {
        Drawable drawable = iconDrawables[icon];
        Rect old = new Rect(drawable.getBounds());
        drawable.setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right,
            (int) bounds.bottom);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
        drawable.setAlpha(255);
        drawable.setBounds(old);
    }

    /**
     * Leaves the shared paint in FILL style, which later text and shape calls on it assume.
     */
    public void drawCard(Canvas canvas, RectF bounds, boolean selected) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selected ? 0xFFE3EFCD : 0xFFFFF5DF);
        canvas.drawRoundRect(bounds, dp(14), dp(14), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(selected ? 3 : 1));
        paint.setColor(selected ? 0xFF4E8A48 : 0xFFCFBC8E);
        canvas.drawRoundRect(bounds, dp(14), dp(14), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Clears the press and drag, lets the parent intercept again and invalidates so the floating
     * icon disappears.
     */
    public void resetDrag() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        dragLeaf = -1;
        dragging = false;
        released = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    /**
     * Works in this view's coordinates with half-open bounds, so hidden or GONE children are never
     * hit.
     */
    public boolean hitTest(View view, float x, float y) {
        return view.getVisibility() == VISIBLE
            && x >= view.getLeft() && x < view.getRight()
            && y >= view.getTop() && y < view.getBottom();
    }

    /**
     * Adds the label to this group at once, so call order sets child order.
     */
    public TextView createLabel(String text, int sp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(0xFF35492D);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setIncludeFontPadding(false);
        addView(view);
        return view;
    }

    public ImageButton createIconButton(String tag, String description, ForestActionIcon.ForestAction action,
            Runnable click) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag);
        button.setContentDescription(description);
        button.setImageDrawable(new ForestActionIcon(getContext(), action));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(3), dp(3), dp(3), dp(3));
        button.setFocusable(true);
        // Every button action is ignored while state is inactive.
        button.setOnClickListener(view -> {
            if (state.isActive()) click.run();
        });
        addView(button);
        return button;
    }

    public void setShown(View view, boolean shown) {
        view.setVisibility(shown ? VISIBLE : GONE);
    }

    /**
     * Clamps both sizes to at least 1px, so a negative width from the size math still gives a
     * valid measure spec.
     */
    public void measureExact(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    public void place(View view, int x, int y) {
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    /**
     * Maps an item value to one of icons 0 to 3; for example item 6 uses icon 2.
     */
    public int iconFor(int item) {
        return item % 4;
    }

    /**
     * Draws either a leaf card or a box card; index is the item index or the box index, depending
     * on box.
     */
    public final class LeafView extends View {
        public final int index;
        public final boolean box;

        public LeafView(int index, boolean box) {
            super(GardenView.this.getContext());
            this.index = index;
            this.box = box;
            setFocusable(true);
            setClickable(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            drawCard(canvas, new RectF(dp(2), dp(2), width - dp(2), height - dp(2)),
                isSelected());
            // A placed leaf is dimmed to alpha 90 and shows its 1-based box number, so a value of
            // 0 shows "1".
            if (!box) {
                int item = data.optJSONArray("items").optInt(index);
                drawIcon(canvas, iconFor(item), new RectF(dp(12), dp(8), width - dp(12), height - dp(12)),
                    state.values().optInt(index) >= 0 ? 90 : 255);
                if (state.values().optInt(index) >= 0) {
                    paint.setColor(0xFF3E7353);
                    paint.setTextSize(dp(16));
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(String.valueOf(state.values().optInt(index) + 1),
                        width - dp(10), height - dp(8), paint);
                }
                return;
            }
            // A box draws the backdrop icon 5, then its own marker icon 0 or 1 at the top, then
            // its placed leaves.
            drawIcon(canvas, 5, new RectF(dp(4), height * 0.22f, width - dp(4), height - dp(4)), 255);
            float centerX = width / 2;
            drawIcon(canvas, index, new RectF(centerX - dp(22), dp(5), centerX + dp(22),
                Math.min(dp(70), height * 0.55f)), 255);
            // Counts this box's leaves first so they can be spread evenly in one pass.
            int count = 0;
            for (int leaf = 0; leaf < state.values().length(); leaf++) {
                if (state.values().optInt(leaf) == index) count++;
            }
            int placed = 0;
            for (int leaf = 0; leaf < state.values().length(); leaf++) {
                if (state.values().optInt(leaf) != index) continue;
                // Each leaf icon is min(65dp, width/max(2, count)) and centred at
                // width*k/(count+1); three leaves in 300px sit at 75, 150 and 225.
                float currentSize = Math.min(dp(65), width / (float) Math.max(2, count));
                float x = width * (++placed) / (count + 1f);
                drawIcon(canvas, iconFor(data.optJSONArray("items").optInt(leaf)),
                    new RectF(x - currentSize / 2, height * 0.49f - currentSize / 2,
                        x + currentSize / 2, height * 0.49f + currentSize / 2), 255);
            }
            // The label strip grows with the font scale so larger text stays inside it.
            float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
            paint.setColor(0xFFFFF2CB);
            canvas.drawRoundRect(dp(12), height - dp(29 * fontScale), width - dp(12), height - dp(5), dp(8), dp(8), paint);
            paint.setTextSize(dp(15 * fontScale));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(0xFF47331F);
            canvas.drawText(index == 0 ? "窄叶" : "宽叶", centerX, height - dp(11), paint);
        }
    }

    /**
     * Draws counts[selectedDay] icons, icon 1 or 4 depending on material, spaced evenly; with a
     * count of 0 it shows a placeholder text instead.
     */
    public final class ObserveView extends View {
        public ObserveView() {
            super(GardenView.this.getContext());
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            drawCard(canvas, new RectF(1, 1, width - 1, height - 1), false);
            // With a count of 4 and a width of 400, each icon is at most 80 wide and centred at
            // 80, 160, 240 and 320.
            int count = data.optJSONArray("counts").optInt(state.selectedDay());
            for (int index = 0; index < count; index++) {
                float size = Math.min(height - dp(8),
                    Math.min(dp(110), width / (float) (count + 1)));
                float x = width * (index + 1) / (count + 1f);
                int icon = data.optInt("material") == 0 ? 1 : 4;
                drawIcon(canvas, icon, new RectF(x - size / 2, height / 2 - size / 2,
                    x + size / 2, height / 2 + size / 2), 255);
            }
            if (count == 0) {
                paint.setColor(0xFF7F846B);
                paint.setTextSize(dp(17));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("仔细看看", width / 2, height / 2, paint);
            }
        }
    }

    /**
     * Draws two columns, one per day, each with three bars stacked up from the day label.
     */
    public final class RecordView extends View {
        public RecordView() {
            super(GardenView.this.getContext());
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
            float labelHeight = dp(24 * fontScale);
            float labelTop = height - labelHeight;
            // Fits three bars and their 4dp gaps above the label, clamped to 8..21dp.
            float barHeight = Math.min(dp(21), Math.max(dp(8),
                (labelTop - dp(8)) / 3 - dp(4)));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(15 * fontScale));
            for (int day = 0; day < 2; day++) {
                float x = width * (day + 0.5f) / 2;
                float base = labelTop;
                paint.setColor(0xFF35492D);
                canvas.drawText("第" + (day + 1) + "天", x, height - dp(4), paint);
                int count = state.values().optInt(day);
                // Bars below the count are green: a count of 2 fills the lower two, and -1 or 0
                // fills none.
                for (int index = 0; index < 3; index++) {
                    float top = base - (index + 1) * (barHeight + dp(4));
                    paint.setColor(index < count ? 0xFF73AA6A : 0xFFECE8D7);
                    canvas.drawRoundRect(x - barHeight * 0.7f, top, x + barHeight * 0.7f,
                        top + barHeight, dp(4), dp(4), paint);
                }
                // A dash for an unrecorded day or a 0 for a zero count is drawn at y =
                // labelHeight, near the top of the column.
                if (count < 0) {
                    paint.setColor(0xFF6C725F);
                    canvas.drawText("—", x, labelHeight, paint);
                } else if (count == 0) {
                    paint.setColor(0xFF6C725F);
                    canvas.drawText("0", x, labelHeight, paint);
                }
            }
        }
    }

    /**
     * Draws a filled, outlined circle with a horizontal bar, and adds a vertical bar when add is
     * true; setAlpha and setColorFilter affect only its own paint.
     */
    public final class PlusMinusIcon extends Drawable {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final boolean add;

        public PlusMinusIcon(boolean add) {
            this.add = add;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float centerX = bounds.exactCenterX();
            float centerY = bounds.exactCenterY();
            // The radius is 0.46 of the shorter side, and each bar reaches 0.4 of the radius from
            // the centre.
            float radius = Math.min(bounds.width(), bounds.height()) * 0.46f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFEDBB);
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setColor(0xFFBC8C3E);
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setColor(0xFF386F50);
            paint.setStrokeWidth(dp(4));
            paint.setStrokeCap(Paint.Cap.ROUND);
            float length = radius * 0.4f;
            canvas.drawLine(centerX - length, centerY, centerX + length, centerY, paint);
            if (add) canvas.drawLine(centerX, centerY - length, centerX, centerY + length, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Converts dp to pixels with the display density, rounding; at density 2, dp(1.5f) is 3.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
