/*
 * Lays out a row of item cells, two target slots below them and a centered remove button, with
 * sizes taken from a config JSON and from the width passed to accepts. A tap on an item asks the
 * controller to select it. A tap on a target moves the selected item there, and the remove button
 * moves it to slot -1; dragging an item onto a target moves it directly. The controller owns all
 * board state: values() maps each item index to a target index, or to a negative number when the
 * item is unplaced. updateState must run after that state changes, so that enabled, selected and
 * description state stay current. Touch handling follows one pointer and drops the gesture if the
 * controller's values change during it.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShapeBoard extends ViewGroup implements IndexCheck{
    public final JSONObject config;
    public final PanelController controller;
    public final PanelSlot[] items;
    public final PanelSlot[] targets;
    public final ImageButton removeButton;
    /**
     * Indexed by row * 4 + column, so both config entries must lie in 0..3 or the index falls
     * outside the 16 slots.
     */
    public final Drawable[] shapeDrawables = new Drawable[16];
    public final float gap;
    public final float touchSize;
    /**
     * Integer.MAX_VALUE means no usable width is known yet; the size methods then fall back to
     * fixed multiples of touchSize.
     */
    public int availableWidth = Integer.MAX_VALUE;
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    public float downX;
    public float downY;
    public View pressedView;
    public boolean dragging;
    /**
     * Snapshot of values() taken at ACTION_DOWN; later events compare against it to detect that
     * the board changed during the gesture.
     */
    public String lastState;

    public ShapeBoard(Context context, JSONObject config, PanelController controller){
        super(context);
        this.config = config;
        this.controller = controller;
        setTag("shape239-panel");
        touchSize = getResources().getDimension(R.dimen.zz_xp_touch);
        gap = getResources().getDimension(R.dimen.zz_game_gap);
        setClipChildren(false);
        // Each item entry is read as [column, row, size flag, rotation in degrees]; the size flag
        // and rotation are used by drawItem.
        JSONArray itemArray = config.optJSONArray("items");
        for(int i = 0 ; i < itemArray.length() ; i++){
            JSONArray item = itemArray.optJSONArray(i);
            // Drawable slot: second entry selects the row of four, first entry the column
            int key = item.optInt(1) * 4 + item.optInt(0);
            shapeDrawables[key] = new ResourceDrawable(context, "v237:tokens:" + key);
        }
        items = new PanelSlot[itemArray.length()];
        for(int i = 0 ; i < items.length ; i++){
            final int index = i;
            items[i] = new PanelSlot(context, false, i);
            items[i].setTag("fd-item:" + i);
            items[i].setFocusable(true);
            items[i].setOnClickListener(v -> {
                if(controller.isActive()) controller.selectSlot(index);
            });
            addView(items[i]);
        }
        // There are always two targets with indexes 0 and 1; onDraw looks up each one's outline
        // shape in the config "targets" array by that index.
        targets = new PanelSlot[2];
        for(int i = 0 ; i < targets.length ; i++){
            final int index = i;
            targets[i] = new PanelSlot(context, true, i);
            targets[i].setTag("fd-target:" + i);
            targets[i].setFocusable(true);
            targets[i].setOnClickListener(v -> {
                // A tap on a target does nothing unless an item is selected.
                if(controller.isActive() && controller.selectedIndex() >= 0){
                    controller.moveSlot(controller.selectedIndex(), index);
                }
            });
            addView(targets[i]);
        }
        removeButton = new ImageButton(context);
        removeButton.setTag("fd-remove");
        removeButton.setImageDrawable(new ForestActionIcon(context, ForestActionIcon.ForestAction.REMOVE));
        removeButton.setBackgroundResource(R.drawable.zz_ps_slot);
        removeButton.setPadding(0, 0, 0, 0);
        removeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        removeButton.setContentDescription(context.getString(R.string.zz_fd_remove));
        removeButton.setOnClickListener(v -> {
            if(controller.isActive() && controller.selectedIndex() >= 0){
                controller.moveSlot(controller.selectedIndex(), -1);
            }
        });
        addView(removeButton);
        updateState();
    }

    @Override
    public boolean accepts(int measuredWidth){
        // Any non-positive width maps to the sentinel. An unchanged width returns false and skips
        // relayout; for example, accepts(0) after accepts(600) stores MAX_VALUE, returns true and
        // reverts the sizes to their fixed fallbacks.
        int width = measuredWidth > 0 ? measuredWidth : Integer.MAX_VALUE;
        if(width == availableWidth) return false;
        availableWidth = width;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is the item row plus the target row plus the remove button plus four gaps;
        // onLayout uses three of the gaps and leaves one below the button.
        setMeasuredDimension(width, Math.round(computeItemSize() + computeSlotHeight() + touchSize + gap * 4));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom){
        float width = getWidth();
        // Items share the width equally, each inset by half a gap on both sides; with width 600,
        // three items and gap 8, item 0 spans 4..196.
        float slotWidth = width / items.length;
        float itemHeight = computeItemSize();
        for(int i = 0 ; i < items.length ; i++){
            layoutChild(items[i], i * slotWidth + gap / 2f, 0, (i + 1) * slotWidth - gap / 2f, itemHeight);
        }
        float targetTop = itemHeight + gap * 2f;
        for(int i = 0 ; i < targets.length ; i++){
            layoutChild(targets[i], i * width / 2f + gap / 2f, targetTop, (i + 1) * width / 2f - gap / 2f, targetTop + computeSlotHeight());
        }
        float removeTop = targetTop + computeSlotHeight() + gap;
        layoutChild(removeButton, width / 2f - touchSize / 2f, removeTop, width / 2f + touchSize / 2f, removeTop + touchSize);
    }

    @Override
    public void onDetachedFromWindow(){
        clearPressed();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        // Only claims a gesture that starts on an enabled control, so the rest of it reaches
        // onTouchEvent.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && hitTest(event.getX(), event.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        int action = event.getActionMasked();
        // A second finger cancels the gesture but is still consumed.
        if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN){
            clearPressed();
            return true;
        }
        if(action == MotionEvent.ACTION_DOWN){
            clearPressed();
            View view = hitTest(event.getX(), event.getY());
            if(view == null) return false;
            activePointerId = event.getPointerId(0);
            pressedView = view;
            downX = event.getX();
            downY = event.getY();
            lastState = controller.values().toString();
            view.setPressed(true);
            // Stops ancestors from taking the gesture while a control is pressed; clearPressed
            // releases this.
            if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // Without an active pointer from an accepted ACTION_DOWN, the event is not handled.
        if(activePointerId < 0) return false;
        // Abort the gesture when the pointer, the pressed view or the board state changed meanwhile
        if(event.getPointerId(0) != activePointerId || pressedView == null || !controller.isActive() || !lastState.equals(controller.values().toString())){
            clearPressed();
            return true;
        }
        if(action == MotionEvent.ACTION_MOVE){
            double moveDistance = Math.hypot(event.getX() - downX, event.getY() - downY);
            // Once past the touch slop, dragging stays true until clearPressed; only item cells
            // follow the finger, so targets and the remove button cannot be dragged.
            if(moveDistance > ViewConfiguration.get(getContext()).getScaledTouchSlop()) dragging = true;
            if(dragging && pressedView instanceof PanelSlot && !((PanelSlot) pressedView).isTarget){
                pressedView.setTranslationX(event.getX() - downX);
                pressedView.setTranslationY(event.getY() - downY);
                // Raises the dragged item in child order so it draws over its neighbours.
                pressedView.bringToFront();
            }
            return true;
        }
        if(action != MotionEvent.ACTION_UP) return true;
        View view = pressedView;
        boolean wasDragging = dragging;
        float x = event.getX();
        float y = event.getY();
        // Position and view are captured first because clearPressed resets the translation and
        // forgets the pressed view.
        clearPressed();
        if(wasDragging && view instanceof PanelSlot && !((PanelSlot) view).isTarget){
            // A dragged item dropped onto a target is moved there
            PanelSlot dragged = (PanelSlot) view;
            for(PanelSlot target : targets){
                if(containsPoint(target, x, y)){
                    controller.moveSlot(dragged.index, target.index);
                    return true;
                }
            }
            // A drop outside every target changes nothing; the item snaps back because
            // clearPressed zeroed its translation.
            return true;
        }
        // A plain tap fires only if the finger is released inside the pressed view; performClick
        // runs the click listener set in the constructor.
        if(!wasDragging && containsPoint(view, x, y)) view.performClick();
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if(!hasFocus) clearPressed();
    }

    /**
     * Checks items first, then targets, then the remove button, and skips disabled views, so a
     * hidden remove button is never hit.
     */
    private View hitTest(float x, float y){
        for(PanelSlot view : items){
            if(view.isEnabled() && containsPoint(view, x, y)) return view;
        }
        for(PanelSlot view : targets){
            if(view.isEnabled() && containsPoint(view, x, y)) return view;
        }
        return removeButton.isEnabled() && containsPoint(removeButton, x, y) ? removeButton : null;
    }

    private boolean containsPoint(View view, float x, float y){
        // Bounds are half-open, so a point on a shared edge belongs to only one view.
        return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    private void layoutChild(View view, float left, float top, float right, float bottom){
        int intLeft = Math.round(left);
        int intTop = Math.round(top);
        // Keeps each child at least 1 px wide and high even when rounding or a narrow board would
        // give zero or less.
        int width = Math.max(1, Math.round(right) - intLeft);
        int height = Math.max(1, Math.round(bottom) - intTop);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(intLeft, intTop, intLeft + width, intTop + height);
    }

    public final String slotLabel(int slot){
        // Slot indexes are zero-based, so the label shows slot + 1.
        return getContext().getString(R.string.zz_ps_match_slot, slot + 1);
    }

    private float minCellSize(){
        return Math.max(touchSize * 0.65f, getResources().getDimension(R.dimen.zz_xp_caption) * 1.6f);
    }

    private float computeItemSize(){
        // With visualShape295 set, the fallback sizes are smaller (2 and 2.4 touch sizes instead
        // of 2.5 and 3.6).
        if(availableWidth >= Integer.MAX_VALUE) return touchSize * (config.optBoolean("visualShape295") ? 2f : 2.5f);
        // Takes 43% of the width left after one touch size and four gaps, clamped between 1 and
        // 2.5 touch sizes; with touchSize 48, gap 8 and width 400, 0.43 * 320 = 137.6 is capped at
        // 120.
        return Math.max(touchSize, Math.min(touchSize * 2.5f, (availableWidth - touchSize - gap * 4f) * 0.43f));
    }

    private float computeSlotHeight(){
        if(availableWidth >= Integer.MAX_VALUE) return touchSize * (config.optBoolean("visualShape295") ? 2.4f : 3.6f);
        // Gets whatever width remains after the item size, clamped to 1..3.6 touch sizes;
        // continuing the example, 400 - 48 - 32 - 120 = 200 is capped at 172.8.
        return Math.max(touchSize, Math.min(touchSize * 3.6f, availableWidth - touchSize - gap * 4f - computeItemSize()));
    }

    public void updateState(){
        // Ends any press in progress if the controller went inactive or its values no longer match
        // the snapshot from ACTION_DOWN.
        if(pressedView != null && (!controller.isActive() || !controller.values().toString().equals(lastState))) clearPressed();
        for(int i = 0 ; i < items.length ; i++){
            int value = controller.values().optInt(i);
            items[i].setEnabled(controller.isActive());
            items[i].setSelected(controller.selectedIndex() == i);
            items[i].setAlpha(1f);
            // The slot label is appended only for placed items (value >= 0).
            items[i].setContentDescription(controller.describeSlot(i) + (value < 0 ? "" : " · " + slotLabel(value)));
            items[i].invalidate();
        }
        for(PanelSlot target : targets){
            target.setEnabled(controller.isActive());
            StringBuilder description = new StringBuilder(slotLabel(target.index));
            for(int i = 0 ; i < items.length ; i++){
                // Lists every item placed on this target after the slot label, separated by a
                // full-width semicolon.
                if(controller.values().optInt(i) == target.index) description.append("；").append(controller.describeSlot(i));
            }
            target.setContentDescription(description);
            target.invalidate();
        }
        removeButton.setEnabled(controller.isActive() && controller.selectedIndex() >= 0 && controller.values().optInt(controller.selectedIndex()) >= 0);
        // Alpha 0 hides the disabled button while keeping its space in the layout.
        removeButton.setAlpha(removeButton.isEnabled() ? 1f : 0f);
    }

    /**
     * Can be called repeatedly; it undoes pressed state and drag translation, clears the gesture
     * fields and lets ancestors intercept again.
     */
    public void clearPressed(){
        if(pressedView != null){
            pressedView.setPressed(false);
            pressedView.setTranslationX(0);
            pressedView.setTranslationY(0);
        }
        pressedView = null;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        dragging = false;
        if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Draws one item cell or target slot using the board's gap, config and controller, so it must
     * be created by its enclosing board.
     */
    public final class PanelSlot extends View{
        public final boolean isTarget;
        public final int index;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public PanelSlot(Context context, boolean isTarget, int index){
            super(context);
            this.isTarget = isTarget;
            this.index = index;
        }

        @Override
        public void onDraw(Canvas canvas){
            float width = getWidth();
            float height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, gap * 2f, gap * 2f, paint);

            if(isTarget){
                // Targets are inset two gaps on each side and items one, so placed items draw a
                // little smaller than in their own cells.
                float size = Math.min(width - gap * 4f, height - gap * 4f);
                drawOutline(canvas, paint, config.optJSONArray("targets").optInt(index), width / 2f, height / 2f, size);
                for(int i = 0 ; i < items.length ; i++){
                    // Each item placed here is drawn at the same center and without rotation, so
                    // several placed items overlap.
                    if(controller.values().optInt(i) == index) drawItem(canvas, i, width / 2f, height / 2f, size, true);
                }
            } else{
                float size = Math.min(width - gap * 2f, height - gap * 2f);
                drawItem(canvas, index, width / 2f, height / 2f, size, false);
                // A placed item gets a green check badge in its top-right corner, sized from
                // touchSize.
                if(controller.values().optInt(index) >= 0){
                    paint.setColor(getContext().getColor(R.color.zz_fg_green));
                    canvas.drawCircle(width - touchSize * 0.22f, touchSize * 0.22f, touchSize * 0.15f, paint);
                    paint.setColor(getContext().getColor(R.color.zz_game_paper));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(touchSize * 0.035f);
                    Path check = new Path();
                    check.moveTo(width - touchSize * 0.30f, touchSize * 0.22f);
                    check.lineTo(width - touchSize * 0.24f, touchSize * 0.28f);
                    check.lineTo(width - touchSize * 0.14f, touchSize * 0.16f);
                    canvas.drawPath(check, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }

            paint.setStyle(Paint.Style.STROKE);
            // Selected or pressed cells get a thicker green border; the others get a thin
            // edge-colour border.
            paint.setStrokeWidth(gap * ((isSelected() || isPressed()) ? 0.4f : 0.12f));
            paint.setColor(getContext().getColor(isSelected() || isPressed() ? R.color.zz_fg_green : R.color.zz_joy_edge));
            canvas.drawRoundRect(gap * 0.2f, gap * 0.2f, width - gap * 0.2f, height - gap * 0.2f, gap * 2f, gap * 2f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    public static void drawOutlineOf(ShapeBoard board, Canvas canvas, Paint paint, int shape, float cx, float cy, float size){
        board.drawOutline(canvas, paint, shape, cx, cy, size);
    }

    public static void drawItemOf(ShapeBoard board, Canvas canvas, int index, float cx, float cy, float size, boolean outline){
        board.drawItem(canvas, index, cx, cy, size, outline);
    }

    /**
     * Draws a dashed outline: shape 0 is a circle, 2 is a square, and any other value is a
     * triangle, all spanning 70% of size.
     */
    public final void drawOutline(Canvas canvas, Paint paint, int shape, float cx, float cy, float size){
        float half = size * 0.35f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(gap * 0.35f);
        paint.setColor(getContext().getColor(R.color.zz_game_ink));
        paint.setPathEffect(new DashPathEffect(new float[]{gap, gap * 0.65f}, 0));
        if(shape == 0) canvas.drawCircle(cx, cy, half, paint);
        else if(shape == 2) canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
        else{
            Path path = new Path();
            path.moveTo(cx, cy - half);
            path.lineTo(cx + half, cy + half);
            path.lineTo(cx - half, cy + half);
            path.close();
            canvas.drawPath(path, paint);
        }
        // The paint is shared with onDraw, so the dash effect and fill style are reset before
        // returning.
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
    }

    public final void drawItem(Canvas canvas, int index, float cx, float cy, float size, boolean outlineOnly){
        JSONArray item = config.optJSONArray("items").optJSONArray(index);
        // Size flag 0 shrinks the item to 72%, and drawCentered receives 70% of that; size 100
        // with flag 0 gives a drawable 50.4 px wide.
        float itemSize = size * (item.optInt(2) == 0 ? 0.72f : 1f);
        // save/restore keeps the rotation from affecting later drawing on the same canvas.
        canvas.save();
        canvas.rotate(outlineOnly ? 0 : item.optInt(3), cx, cy);
        int key = item.optInt(1) * 4 + item.optInt(0);
        drawCentered(canvas, shapeDrawables[key], cx, cy, itemSize * 0.7f);
        canvas.restore();
    }

    private void drawCentered(Canvas canvas, Drawable drawable, float cx, float cy, float size){
        float half = size / 2f;
        drawable.setBounds(Math.round(cx - half), Math.round(cy - half), Math.round(cx + half), Math.round(cy + half));
        drawable.draw(canvas);
    }

    /**
     * values() gives each item's target index, or a negative number when unplaced; moveSlot
     * receives -1 to remove an item.
     */
    public interface PanelController{
        JSONArray values();
        int selectedIndex();
        boolean isActive();
        void selectSlot(int slot);
        boolean moveSlot(int itemIndex, int slot);
        String describeSlot(int index);
    }
}
