/*
 * Draws a map with a rabbit in its middle that can be turned to face one of four points, plus a
 * 56dp row of controls below it, and handles every touch itself. The host drives it through
 * Callback. Entry 0 of values() is the rabbit's facing, entry 1 decides whether a point tap
 * chooses or guides, and entry 2 marks the guided point; MapDirectionModule.getAnswerState turns
 * these into a state where 0 means unlocked. refresh recomputes child visibility, enabled flags
 * and backgrounds from those values, onLayout places the children, and dispatchTouchEvent never
 * passes events down: it hit-tests children itself and calls performClick, or turns a drag from
 * the rabbit into choose.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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

public final class DirectionView extends ViewGroup implements IndexCheck {
    /**
     * turn receives -1 from the left arrow and +1 from the right; choose and guide receive point
     * indices 0 to 3.
     */
    public interface Callback {
        JSONArray values();
        boolean canInteract();
        void turn(int delta);
        void choose(int direction);
        void guide(int direction);
        void lock();
    }

    public final JSONObject options;
    public final Callback callback;
    public final Drawable mapDrawable;
    public final Drawable rabbitDrawable;
    /**
     * Index i is direction i: onLayout puts 0 at the top, 1 right, 2 bottom and 3 left, clockwise,
     * which matches onDraw rotating the rabbit by direction * 90 degrees.
     */
    public final TextView[] pointViews = new TextView[4];
    public final TextView[] relativeViews = new TextView[4];
    public final TextView lockButton;
    public final TextView captionView;
    public final ImageButton leftButton;
    public final ImageButton rightButton;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public boolean focused = true;
    public boolean detached;
    public boolean dragging;
    public View pressedView;
    /**
     * -1 means no gesture is being tracked; later events are swallowed until the next ACTION_DOWN.
     */
    public int activePointer = -1;
    public int highlightIndex = -1;
    public float downX;
    public float downY;
    /**
     * values().toString() taken at ACTION_DOWN; if the values change mid-gesture, the gesture is
     * dropped rather than acting on stale state.
     */
    public String touchSnapshot = "";
    /**
     * Integer.MAX_VALUE means no height cap; accepts sets it and getMapHeight reads it.
     */
    public int maxHeight = Integer.MAX_VALUE;

    public DirectionView(Context context, JSONObject options, Callback callback) {
        super(context);
        this.options = options;
        this.callback = callback;
        setTag("direction350-map");
        // A ViewGroup skips onDraw by default, so this is needed for the map and rabbit to be
        // painted.
        setWillNotDraw(false);
        mapDrawable = new ResourceDrawable(context, "v350:map");
        rabbitDrawable = new ResourceDrawable(context, "v350:rabbit");
        for (int i = 0; i < 4; i++) {
            final int direction = i;
            // Tapping a point chooses it while values entry 1 is 0; otherwise it guides, except in
            // inverse mode, where it does nothing.
            pointViews[i] = createLabel(getCardinal(direction), "direction350-point:" + direction,
                () -> {
                    if (callback.values().optInt(1) == 0) {
                        callback.choose(direction);
                    } else if (!options.optBoolean("inverse")) {
                        callback.guide(direction);
                    }
                });
            pointViews[i].setContentDescription("地图的" + getCardinal(direction));
            relativeViews[i] = createLabel(getRelative(direction), "direction350-relative:" + direction,
                () -> callback.guide(direction));
            relativeViews[i].setContentDescription("小兔的" + getRelative(direction));
        }
        // Children are added as point and relative pairs, then the arrows, the lock and the
        // caption; findChildAt scans from the last added, so later views win where bounds overlap.
        leftButton = createArrowButton(true);
        rightButton = createArrowButton(false);
        lockButton = createLabel("转好了", "direction350-lock", callback::lock);
        captionView = new TextView(context);
        captionView.setTag("direction350-caption");
        captionView.setTextSize(12);
        captionView.setGravity(Gravity.CENTER);
        captionView.setTextColor(context.getColor(R.color.zz_guided_ink));
        captionView.setIncludeFontPadding(false);
        addView(captionView);
        refresh();
    }

    public String getCardinal(int direction) {
        return getResources().getStringArray(R.array.zz_direction_cardinals)[direction];
    }

    public String getRelative(int direction) {
        return getResources().getStringArray(R.array.zz_direction_relatives)[direction];
    }

    public int getState() {
        return MapDirectionModule.getAnswerState(options, callback.values());
    }

    @Override
    public boolean accepts(int height) {
        // A height of zero or less removes the cap. For example, accepts(0) twice returns true
        // once and then false, because the second call finds maxHeight already at MAX_VALUE and
        // skips the relayout.
        if (height <= 0) height = Integer.MAX_VALUE;
        if (height == maxHeight) return false;
        maxHeight = height;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Not calling super means children never get raw events; when not interactive, the event
        // is still consumed so nothing underneath reacts.
        if (!isInteractive()) { resetTouch(); return true; }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
            || event.getPointerCount() != 1) {
            resetTouch();
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            resetTouch();
            pressedView = findChildAt(x, y);
            // The rabbit in the middle can only be dragged before the answer is locked.
            dragging = pressedView == null && getState() == 0
                && Math.hypot(x - centerX(), y - centerY()) <= dp(48);
            // Returning false when neither a child nor the rabbit was hit lets the parent handle
            // the whole gesture.
            if (pressedView == null && !dragging) return false;
            activePointer = event.getPointerId(0);
            touchSnapshot = callback.values().toString();
            downX = x;
            downY = y;
            if (pressedView != null) pressedView.setPressed(true);
            // Keeps a scrolling parent from taking over the drag.
            if (dragging && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (activePointer < 0) return true;
        // getPointerId(0) is safe here because the pointer count was checked to be 1 above.
        if (activePointer != event.getPointerId(0)
            || !touchSnapshot.equals(callback.values().toString())) {
            resetTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                highlightIndex = pointIndexAt(x, y);
                invalidate();
            } else if (Math.hypot(x - downX, y - downY)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                resetTouch();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // pressedView is saved first because resetTouch clears it. A drag has a null
            // pressedView, so only one branch below can fire, and a drag released away from every
            // point does nothing.
            View pressed = pressedView;
            int direction = dragging ? pointIndexAt(x, y) : -1;
            boolean inside = pressed != null && hitTest(pressed, x, y);
            resetTouch();
            if (direction >= 0) callback.choose(direction);
            else if (inside) pressed.performClick();
        }
        return true;
    }

    /**
     * The 30dp radius is larger than the 24dp half-width of the 48dp labels, so a release just
     * outside a label still selects it; if radii overlap, the lowest index wins.
     */
    public final int pointIndexAt(float x, float y) {
        for (int i = 0; i < 4; i++) {
            TextView point = pointViews[i];
            float cx = point.getLeft() + point.getWidth() / 2f;
            float cy = point.getTop() + point.getHeight() / 2f;
            if (Math.hypot(x - cx, y - cy) <= dp(30)) return i;
        }
        return -1;
    }

    private View findChildAt(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != captionView && hitTest(child, x, y)) return child;
        }
        return null;
    }

    /**
     * Bounds are half-open, and invisible or disabled children are skipped, so the overlapping
     * bottom-row views only take touches while refresh shows them.
     */
    private boolean hitTest(View child, float x, float y) {
        return child.getVisibility() == VISIBLE && child.isEnabled()
            && x >= child.getLeft() && x < child.getRight()
            && y >= child.getTop() && y < child.getBottom();
    }

    /**
     * Also hands interception back to the parent and redraws, so any drag preview disappears.
     */
    public void resetTouch() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        dragging = false;
        activePointer = -1;
        highlightIndex = -1;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    public void reset() { resetTouch(); }

    public float centerX() { return getWidth() / 2f; }
    /**
     * Uses the map height, not the full view height, so the centre excludes the bottom row.
     */
    public float centerY() { return getMapHeight() / 2f; }

    public final ImageButton createArrowButton(boolean leftButton) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(leftButton ? "direction350-left" : "direction350-right");
        button.setContentDescription(leftButton ? "小兔左转" : "小兔右转");
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(new ForestActionIcon(getContext(), ForestActionIcon.ForestAction.ROTATE));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(5), dp(5), dp(5), dp(5));
        // Both arrows share the rotate icon; the left one is mirrored horizontally.
        if (leftButton) button.setScaleX(-1);
        button.setFocusable(true);
        button.setOnClickListener(
            view -> {
                // Checked again at click time because a focusable view can also be clicked by key
                // input, not only through dispatchTouchEvent's guard.
                if (isInteractive() && view.isEnabled() && view.getVisibility() == VISIBLE) {
                    callback.turn(leftButton ? -1 : 1);
                }
            });
        addView(button);
        return button;
    }

    private TextView createLabel(String text, String tag, Runnable activate) {
        TextView view = new TextView(getContext());
        view.setTag(tag);
        view.setText(text);
        view.setTextSize(16);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setFocusable(true);
        view.setBackground(createBackground(false));
        view.setOnClickListener(
            clicked -> {
                if (isInteractive() && clicked.isEnabled() && clicked.getVisibility() == VISIBLE) {
                    activate.run();
                }
            });
        addView(view);
        return view;
    }

    public final GradientDrawable createBackground(boolean selected) {
        android.graphics.drawable.GradientDrawable drawable =
            new android.graphics.drawable.GradientDrawable();
        drawable.setColor(selected ? 0xffffdfa0 : 0xfffff9e7);
        // A 24dp radius on the 48dp point labels makes them round; the selected look uses a 3dp
        // stroke instead of 1dp.
        drawable.setCornerRadius(dp(24));
        drawable.setStroke(dp(selected ? 3 : 1), selected ? 0xff42836a : 0xffb89b62);
        return drawable;
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        refresh();
    }
    /**
     * Marking detached before resetTouch makes isInteractive false for any later click.
     */
    @Override public void onDetachedFromWindow() { detached = true; resetTouch(); super.onDetachedFromWindow(); }
    private boolean isInteractive() { return focused && !detached && callback.canInteract(); }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focused = hasFocus;
        if (!hasFocus) resetTouch();
        refresh();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Height ignores the spec: the map, then a row starting 4dp below it that is 48dp tall,
        // plus 4dp of margin, giving 56dp.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), getMapHeight() + dp(56));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getMapHeight();
        float cx = centerX();
        float cy = centerY();
        mapDrawable.setBounds(0, 0, (int) w, (int) h);
        mapDrawable.draw(canvas);
        paint.setColor(0x99fff9e7);
        canvas.drawCircle(cx, cy, Math.min(dp(66), getMapHeight() * .27f), paint);
        // While a drag hovers over a point, the rabbit previews that facing; otherwise it shows
        // values entry 0.
        int direction = dragging && highlightIndex >= 0
            ? highlightIndex : callback.values().optInt(0);
        canvas.save();
        canvas.rotate(direction * 90, cx, cy);
        // The rabbit's half-size stays within the 48dp radius that dispatchTouchEvent uses to
        // start a drag.
        float rabbit = Math.min(dp(48), getMapHeight() * .19f);
        rabbitDrawable.setBounds(
            (int) (cx - rabbit), (int) (cy - rabbit),
            (int) (cx + rabbit), (int) (cy + rabbit));
        rabbitDrawable.draw(canvas);
        // Arrow above the rabbit's head showing where it faces.
        paint.setColor(0xffa76408);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(4));
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(cx, cy - rabbit + dp(4), cx, cy - rabbit - dp(10), paint);
        canvas.drawLine(cx, cy - rabbit - dp(10), cx - dp(7), cy - rabbit - dp(10) + dp(8), paint);
        canvas.drawLine(cx, cy - rabbit - dp(10), cx + dp(7), cy - rabbit - dp(10) + dp(8), paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
        // A ring around the point the drag would choose.
        if (dragging && highlightIndex >= 0) {
            TextView target = pointViews[highlightIndex];
            paint.setColor(0xff398265);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            canvas.drawCircle(target.getLeft() + target.getWidth() / 2f,
                target.getTop() + target.getHeight() / 2f, dp(25), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float w = getWidth();
        float pad = dp(48);
        float cx = centerX();
        float cy = centerY();
        // Each point is a 48dp square inset 4dp from the map edge, centred on the map's middle
        // along the other axis.
        layoutView(pointViews[0], cx - pad / 2, dp(4), pad, pad);
        layoutView(pointViews[1], w - pad - dp(4), cy - pad / 2, pad, pad);
        layoutView(pointViews[2], cx - pad / 2, getMapHeight() - pad - dp(4), pad, pad);
        layoutView(pointViews[3], dp(4), cy - pad / 2, pad, pad);
        int row = getMapHeight() + dp(4);
        layoutView(leftButton, dp(6), row, pad, pad);
        layoutView(rightButton, w - pad - dp(6), row, pad, pad);
        // The arrows, lock, relative labels and caption all share this row; refresh's visibility
        // rules decide which of them show for a given state.
        layoutView(lockButton, pad + dp(16), row, w - 2 * pad - dp(32), pad);
        for (int i = 0; i < 4; i++) {
            // Four equal quarter-width cells, each with 3dp of space on both sides.
            layoutView(relativeViews[i], i * w / 4 + dp(3), row, w / 4 - dp(6), pad);
        }
        layoutView(captionView, 0, row, w, pad);
    }

    private void layoutView(View view, float left, float top, float width, float height) {
        int l = Math.round(left);
        int t = Math.round(top);
        int w = Math.round(width);
        int h = Math.round(height);
        view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        view.layout(l, t, l + w, t + h);
    }

    public void refresh() {
        // A gesture in progress is dropped if the view stopped being interactive or the values
        // changed since ACTION_DOWN.
        if (activePointer >= 0 && (!isInteractive()
            || !touchSnapshot.equals(callback.values().toString()))) resetTouch();
        int state = getState();
        int answer = callback.values().optInt(0);
        boolean interactive = isInteractive();
        for (int i = 0; i < 4; i++) {
            // In inverse mode the points are only tappable while unlocked; otherwise they stay
            // tappable after locking to send guide.
            pointViews[i].setEnabled(interactive
                && (state == 0 || !options.optBoolean("inverse")));
            // Unlocked, the point matching the rabbit's facing is highlighted; after locking, the
            // point in values entry 2 is, except in inverse mode, where none is.
            pointViews[i].setBackground(createBackground(
                state == 0 ? answer == i
                    : !options.optBoolean("inverse")
                        && callback.values().optInt(2) == i));
            // Relative labels only appear in inverse mode once the answer is locked.
            relativeViews[i].setVisibility(state > 0
                && options.optBoolean("inverse") ? VISIBLE : INVISIBLE);
            relativeViews[i].setEnabled(interactive && state > 0);
            relativeViews[i].setBackground(createBackground(
                callback.values().optInt(2) == i));
        }
        // Turning and locking are only offered while the state is 0.
        for (View view : new View[] { leftButton, rightButton, lockButton }) {
            view.setVisibility(state == 0 ? VISIBLE : INVISIBLE);
            view.setEnabled(interactive && state == 0);
        }
        // After locking, non-inverse mode shows the caption, while inverse mode shows the relative
        // labels in the same row instead.
        captionView.setVisibility(state <= 0 || options.optBoolean("inverse")
            ? INVISIBLE : VISIBLE);
        captionView.setText(state == 2 ? "方向找对啦" : "点地图上的方向");
        setContentDescription("地图北朝上，小兔面朝" + getCardinal(answer));
        invalidate();
        requestLayout();
    }

    public int getMapHeight() {
        // With a cap, the map leaves 56dp for the row but never shrinks below 180dp. At density 2
        // with maxHeight 500: min(484, 388) gives 388, and the total height is 500. With maxHeight
        // 400 the clamp gives 360, so the total of 472 exceeds the cap.
        boolean largeFont = getResources().getConfiguration().fontScale > 1.2f;
        int desired = dp(largeFont ? 224 : 242);
        return maxHeight == Integer.MAX_VALUE ? desired
            : Math.max(dp(180), Math.min(desired, maxHeight - dp(56)));
    }

    /**
     * Rounds to whole pixels; at density 2.625, dp(48) gives 126.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
