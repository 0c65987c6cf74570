/*
 * A ViewGroup that shows a row of item tiles above two baskets and a remove button, and lets the
 * user sort items into baskets either by tapping an item and then a basket, or by dragging a tile
 * onto a basket. All assignment state lives in the controller: values() gives, for each item
 * index, a basket index or a negative number when the item is unplaced, and selectedIndex() gives
 * the picked item. The board only reads that state and calls selectSlot or assignItem, so the
 * owner must call refreshState() afterwards to update enabled flags, selection and accessibility
 * text. Measuring sizes each row from touchSize and the height limit set by accepts(int), and
 * onLayout stacks the rows top to bottom. Touches are intercepted on ACTION_DOWN, follow a single
 * pointer, and are abandoned if the controller's values change during the gesture.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

public final class GateBoard extends ViewGroup implements IndexCheck, ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * Contract the board relies on: values().optInt(i) is item i's basket, negative when unplaced,
     * and assignItem with basket -1 (sent by the remove button) takes the item out of its basket;
     * the boolean results are ignored here.
     */
    public interface GateController {
        JSONArray values();

        int selectedIndex();

        String itemLabel(int itemIndex);

        boolean assignItem(int itemIndex, int basketIndex);

        void selectSlot(int itemIndex);

        boolean isReady();
    }

    private final JSONObject config;
    private final GateController controller;
    private final GateSlotView[] itemSlots;
    private final GateSlotView[] targetSlots;
    private final GateRuleView ruleView;
    private final Drawable basketDrawable;
    private final ImageButton removeButton;
    /**
     * Sixteen slots indexed by item field 1 times 4 plus field 0, so both fields must stay within
     * 0..3.
     */
    private final Drawable[] tokenDrawables = new Drawable[16];
    private final float touchSize;
    private final float gap;
    /**
     * Height budget from accepts(int); Integer.MAX_VALUE means no budget, which keeps the layout
     * out of compact mode.
     */
    private int limit = Integer.MAX_VALUE;
    private float slotHeight;
    private float bottomHeight;
    private boolean compact;
    private boolean detached;
    private boolean dragging;
    /**
     * -1 means no gesture is being tracked, and onTouchEvent ignores non-down events while it
     * holds.
     */
    private int pointerId = -1;
    private float touchDownX;
    private float touchDownY;
    /**
     * Snapshot of values().toString() taken at touch down; a later mismatch aborts the gesture so
     * a drop never lands on a board that has already changed.
     */
    private String touchedValuesKey;
    private View draggedView;

    public GateBoard(Context context, JSONObject config, GateController controller) {
        super(context);
        this.config = config;
        this.controller = controller;
        setTag("gate237-panel");
        touchSize = getResources().getDimension(R.dimen.zz_xp_touch);
        gap = getResources().getDimension(R.dimen.zz_game_gap);
        setClipChildren(false);
        // When ruleView is null, basket art, item scaling, check marks and row heights all switch
        // to their other variants.
        ruleView = config.optBoolean("visualGate251") ? new GateRuleView(context) : null;
        if (ruleView != null) addView(ruleView);
        // The config must carry an items array; its length fixes the number of item tiles.
        JSONArray items = config.optJSONArray("items");
        // 为配置中出现的每个物品预先创建图块。
        for (int i = 0; i < items.length(); i++) {
            JSONArray item = items.optJSONArray(i);
            // For example, item [2, 1] maps to 1*4 + 2 = 6.
            int phaseIndex = item.optInt(1) * 4 + item.optInt(0);
            tokenDrawables[phaseIndex] = new ResourceDrawable(context, "v237:tokens:" + phaseIndex);
        }
        // Basket 1's badge uses the token in row value, column 0 (value 2 gives index 8), so it is
        // created even when no item uses it.
        int target = config.optInt("value") * 4;
        if (tokenDrawables[target] == null) {
            tokenDrawables[target] = new ResourceDrawable(context, "v237:tokens:" + target);
        }

        basketDrawable = ruleView == null ? new GamePropDrawable(context, "basket") : new ResourceDrawable(context, "v246:props:1");
        itemSlots = new GateSlotView[items.length()];
        for (int i = 0; i < itemSlots.length; i++) {
            final int itemIndex = i;
            itemSlots[i] = new GateSlotView(context, false, i);
            itemSlots[i].setTag("fd-item:" + i);
            itemSlots[i].setFocusable(true);
            // Taps only select, and only while canInteract() holds; any visual change waits for
            // refreshState().
            itemSlots[i].setOnClickListener(v -> {
                if (canInteract()) controller.selectSlot(itemIndex);
            });
            addView(itemSlots[i]);
        }

        targetSlots = new GateSlotView[2];
        for (int i = 0; i < 2; i++) {
            final int basketIndex = i;
            targetSlots[i] = new GateSlotView(context, true, i);
            targetSlots[i].setTag("fd-target:" + i);
            targetSlots[i].setFocusable(true);
            targetSlots[i].setOnClickListener(v -> {
                // A basket tap assigns the currently selected item and does nothing when no item
                // is selected.
                if (canInteract() && controller.selectedIndex() >= 0) controller.assignItem(controller.selectedIndex(), basketIndex);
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
        removeButton.setOnClickListener(v -> {
            // Basket -1 moves the selected item back to unplaced.
            if (canInteract() && controller.selectedIndex() >= 0) controller.assignItem(controller.selectedIndex(), -1);
        });
        addView(removeButton);
        // Runs once at construction so the enabled state and descriptions match the controller
        // before the first frame.
        refreshState();
    }

    @Override
    public TextView getLabel() {
        return BoardUtils.createLabel(this);
    }

    @Override
    public boolean isReady() {
        return BoardUtils.hasFlag(this);
    }

    /**
     * A non-positive height removes the budget. The method returns false when the budget is
     * unchanged, so accepts(0) with no budget set triggers no relayout; otherwise it forces layout
     * up the tree so onMeasure recomputes compact mode.
     */
    @Override
    public boolean accepts(int measuredHeight) {
        int nextLimit = measuredHeight > 0 ? measuredHeight : Integer.MAX_VALUE;
        if (nextLimit == limit) return false;
        limit = nextLimit;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public boolean isConfirmStep() {
        return FieldWorkshopView.isPlayValid(config, controller.values());
    }

    /**
     * With an item selected, only the two baskets and the remove button qualify. Otherwise, if any
     * item is unplaced, only unplaced tiles qualify; once all are placed, every tile does. For
     * values [0, -1, 1], only tile 1 is accepted.
     */
    @Override
    public boolean accepts(View child) {
        if (controller.selectedIndex() >= 0) return child == targetSlots[0] || child == targetSlots[1] || child == removeButton;
        boolean placing = false;
        for (int i = 0; i < itemSlots.length; i++) {
            if (controller.values().optInt(i) < 0) {
                placing = true;
            }
        }
        for (int i = 0; i < itemSlots.length; i++) {
            if (child == itemSlots[i]) return !placing || controller.values().optInt(i) < 0;
        }
        return false;
    }

    @Override
    public String getMessage() {
        // The hint text follows the two steps: pick an item, then place it.
        return getContext().getString(controller.selectedIndex() >= 0 ? R.string.zz_gate_guide_place : R.string.zz_gate_pick);
    }

    /**
     * Draws the rule banner: one symbol centred, or, for op 1, 2 or 4, two symbols at quarter
     * widths with a joining word between them; op 3 adds a diagonal stroke across the centred
     * symbol.
     */
    private final class GateRuleView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        GateRuleView(Context context) {
            super(context);
            setTag("gate251-rule");
            setContentDescription(config.optString("rule"));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), gap * 2f, gap * 2f, paint);
            int attr = config.optInt("attribute");
            int value = config.optInt("value");
            int op = config.optInt("op");
            boolean pair = op == 1 || op == 2 || op == 4;
            drawRuleSymbol(canvas, pair ? getWidth() * .25f : getWidth() * .5f, attr, value);
            // The second symbol uses the opposite attribute (1 - attr) with the config's "other"
            // value.
            if (pair) drawRuleSymbol(canvas, getWidth() * .75f, 1 - attr, config.optInt("other"));
            if (pair) {
                paint.setColor(getContext().getColor(R.color.zz_game_ink));
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                // The joiner text is capped at 4.5% of the banner width so it fits between the two
                // symbols on narrow screens.
                paint.setTextSize(Math.min(14f * getResources().getDisplayMetrics().scaledDensity, getWidth() * .045f));
                paint.setTextAlign(Paint.Align.CENTER);
                String joiner = op == 1 ? getContext().getString(R.string.zz_gate_rule_both)
                        : op == 2 ? getContext().getString(R.string.zz_gate_rule_either) : getContext().getString(R.string.zz_gate_rule_one);
                canvas.drawText(joiner, getWidth() * .5f, getHeight() * .46f, paint);
            }
            if (op == 3) {
                float cx = getWidth() * .5f;
                float cy = touchSize * .33f;
                float size = touchSize * .3f;
                paint.setColor(0xffb43d33);
                paint.setStrokeWidth(gap * .35f);
                canvas.drawLine(cx - size, cy + size, cx + size, cy - size, paint);
            }
        }

        /**
         * Attribute 1 draws a filled circle coloured by value; otherwise an outline shape is
         * drawn: 0 a circle, 1 a triangle, 3 a flattened rectangle, anything else a square. The
         * label comes from the matching string array, and op 3 wraps it in zz_gate_rule_not.
         */
        private void drawRuleSymbol(Canvas canvas, float cx, int attr, int value) {
            float cy = touchSize * .33f;
            float radius = touchSize * .24f;
            paint.setStyle(Paint.Style.FILL);
            if (attr == 1) {
                // The colour table has four entries, so value must be 0..3 here.
                paint.setColor(new int[]{0xff71ad29, 0xfff59b25, 0xff218ccb, 0xffeb4339}[value]);
                canvas.drawCircle(cx, cy, radius, paint);
            } else {
                paint.setColor(getContext().getColor(R.color.zz_game_ink));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(gap * .3f);
                if (value == 0) canvas.drawCircle(cx, cy, radius, paint);
                else if (value == 1) {
                    Path path = new Path();
                    path.moveTo(cx, cy - radius);
                    path.lineTo(cx - radius, cy + radius);
                    path.lineTo(cx + radius, cy + radius);
                    path.close();
                    canvas.drawPath(path, paint);
                } else {
                    float ratio = value == 3 ? .55f : 1f;
                    canvas.drawRect(cx - radius, cy - radius * ratio, cx + radius, cy + radius * ratio, paint);
                }
                // Restores FILL so the label below is drawn as solid text.
                paint.setStyle(Paint.Style.FILL);
            }
            String[] names = getResources().getStringArray(attr == 1 ? R.array.zz_fd_colors : R.array.zz_fd_shapes);
            String label = names[value];
            if (config.optInt("op") == 3) label = getContext().getString(R.string.zz_gate_rule_not, label);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
            paint.setColor(getContext().getColor(R.color.zz_game_ink));
            canvas.drawText(label, cx, getHeight() - gap, paint);
        }
    }

    /**
     * One class serves both roles: item tiles (isTarget false, index = item index) and baskets
     * (isTarget true, index = basket 0 or 1).
     */
    private final class GateSlotView extends View {
        private final boolean isTarget;
        private final int index;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        GateSlotView(Context context, boolean isTarget, int index) {
            super(context);
            this.isTarget = isTarget;
            this.index = index;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            // Activated is set only by drag hover in onTouchEvent, so a basket under a dragged
            // tile gets the selected background.
            paint.setColor(getContext().getColor(isActivated() ? R.color.zz_sl_selected : R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, gap * 2f, gap * 2f, paint);

            if (isTarget) {
                float caption = getCaptionHeight();
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(getResources().getDimension(R.dimen.zz_xp_caption));
                paint.setColor(getContext().getColor(R.color.zz_game_ink));
                String title = config.optJSONArray("basketLabels237").optString(index);
                canvas.drawText(title, width / 2f, caption * .75f, paint);
                // The art is the smallest of the inner width, 3.2 touch sizes and 92% of the area
                // below the caption; for example, width 200, gap 8, touchSize 48, height 180 and
                // caption 40 give min(184, 153.6, 128.8) = 128.8.
                float art = Math.min(width - gap * 2f, Math.min(touchSize * 3.2f, (height - caption) * .92f));
                float cx = width / 2f;
                float cy = caption + (height - caption) * .52f;
                drawDrawable(canvas, basketDrawable, cx, cy, art);
                float badge = touchSize * .52f;
                float bx = width * .79f;
                float by = caption + badge * .50f;
                paint.setColor(getContext().getColor(R.color.zz_reading_paper));
                canvas.drawCircle(bx, by, badge * .62f, paint);
                // Basket 1 gets a check badge, with the value token behind it when there is no
                // rule view; basket 0 gets a dash.
                if (index == 1) {
                    if (ruleView == null) drawDrawable(canvas, tokenDrawables[config.optInt("value") * 4], bx, by, badge);
                    paint.setColor(getContext().getColor(ruleView == null ? R.color.zz_game_paper : R.color.zz_fg_green));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(touchSize * .045f);
                    Path check = new Path();
                    check.moveTo(bx - badge * .26f, by);
                    check.lineTo(bx - badge * .05f, by + badge * .20f);
                    check.lineTo(bx + badge * .28f, by - badge * .20f);
                    canvas.drawPath(check, paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    paint.setStrokeWidth(gap * .38f);
                    paint.setColor(getContext().getColor(R.color.zz_game_ink));
                    canvas.drawLine(bx - badge * .28f, by, bx + badge * .28f, by, paint);
                }

                // Items in this basket are counted first so the second pass can centre them as one
                // horizontal row.
                int count = 0;
                for (int i = 0; i < itemSlots.length; i++) {
                    if (controller.values().optInt(i) == index) count++;
                }
                // Dividing by at least 2 keeps a single item from filling the basket. With width
                // 200, gap 8, touchSize 48 and 4 items, size = min(50.4, 46) = 46, and the offsets
                // from cx are -69, -23, 23 and 69.
                float stackSize = Math.min(touchSize * 1.05f, (width - gap * 2f) / Math.max(2, count));
                int stackIndex = 0;
                for (int i = 0; i < itemSlots.length; i++) {
                    if (controller.values().optInt(i) != index) continue;
                    drawItem(canvas, i, cx + (stackIndex - (count - 1) * .5f) * stackSize, cy - art * .07f, stackSize * .92f);
                    stackIndex++;
                }
            } else {
                // With a rule view, a placed item's tile is drawn through a layer at alpha 85 of
                // 255, which restore() then composites.
                boolean circleRule = ruleView != null && controller.values().optInt(index) >= 0;
                if (circleRule) canvas.saveLayerAlpha(0, 0, width, height, 85);
                drawItem(canvas, index, width / 2f, height / 2f, Math.min(width - gap * 2f, height - gap * 2f));
                if (circleRule) canvas.restore();
                // A placed item gets a green dot with a check at its top right; the check's
                // geometry differs slightly between the two modes.
                if (controller.values().optInt(index) >= 0) {
                    paint.setColor(getContext().getColor(R.color.zz_fg_green));
                    canvas.drawCircle(width - touchSize * .22f, touchSize * .22f, touchSize * .15f, paint);
                    paint.setColor(getContext().getColor(R.color.zz_game_paper));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(touchSize * .035f);
                    Path check = new Path();
                    if (ruleView != null) {
                        check.moveTo(width - touchSize * .29f, touchSize * .19f);
                        check.lineTo(width - touchSize * .22f, touchSize * .27f);
                        check.lineTo(width - touchSize * .15f, touchSize * .19f);
                    } else {
                        check.moveTo(width - touchSize * .30f, touchSize * .22f);
                        check.lineTo(width - touchSize * .24f, touchSize * .28f);
                        check.lineTo(width - touchSize * .14f, touchSize * .16f);
                    }
                    canvas.drawPath(check, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            // Selected, pressed or activated slots get a thicker green border; others get a thin
            // edge.
            paint.setStrokeWidth(gap * ((isSelected() || isPressed() || isActivated()) ? .4f : .12f));
            paint.setColor(getContext().getColor((isSelected() || isPressed() || isActivated()) ? R.color.zz_fg_green : R.color.zz_joy_edge));
            canvas.drawRoundRect(gap * .2f, gap * .2f, width - gap * .2f, height - gap * .2f, gap * 2f, gap * 2f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Centres a square of side size on (cx, cy), rounding each edge separately.
     */
    private void drawDrawable(Canvas canvas, Drawable drawable, float cx, float cy, float size) {
        float half = size / 2f;
        drawable.setBounds(Math.round(cx - half), Math.round(cy - half), Math.round(cx + half), Math.round(cy + half));
        drawable.draw(canvas);
    }

    /**
     * Item fields 0 and 1 pick the token, and field 2 equal to 0 shrinks it to 72%. With a rule
     * view, field 3 rotates it in degrees and a further 72% applies, so size 100 with field 2
     * equal to 0 draws at 51.84.
     */
    private void drawItem(Canvas canvas, int index, float cx, float cy, float size) {
        JSONArray item = config.optJSONArray("items").optJSONArray(index);
        float solidScale = item.optInt(2) == 0 ? .72f : 1f;
        if (ruleView != null) {
            canvas.save();
            canvas.rotate(item.optInt(3, 0), cx, cy);
            drawDrawable(canvas, tokenDrawables[item.optInt(1) * 4 + item.optInt(0)], cx, cy, size * solidScale * .72f);
            canvas.restore();
        } else {
            drawDrawable(canvas, tokenDrawables[item.optInt(1) * 4 + item.optInt(0)], cx, cy, size * solidScale);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set before resetDrag so canInteract() fails from this point on.
        detached = true;
        resetDrag();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        // Re-enables the children that were left disabled while detached.
        refreshState();
    }

    private boolean canInteract() {
        return !detached && controller.isReady();
    }

    /**
     * Returns any dragged tile to its place, clears its pressed state, and hands touch
     * interception back to the parent. Basket highlights are cleared only under the same flag that
     * sets them. Calling it twice is harmless.
     */
    public void resetDrag() {
        if (config.optBoolean("visualGate405")) {
            for (View view : targetSlots) {
                view.setActivated(false);
                view.invalidate();
            }
        }
        if (draggedView != null) {
            draggedView.setPressed(false);
            draggedView.setTranslationX(0);
            draggedView.setTranslationY(0);
        }
        draggedView = null;
        pointerId = -1;
        dragging = false;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Without this, losing focus mid-drag would leave a tile translated and pressed.
        if (!hasWindowFocus) resetDrag();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN
                && findTargetAt(event.getX(), event.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A second finger or a cancel ends the gesture without assigning anything.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            resetDrag();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            resetDrag();
            draggedView = findTargetAt(event.getX(), event.getY());
            if (draggedView == null) return false;
            pointerId = event.getPointerId(0);
            touchDownX = event.getX();
            touchDownY = event.getY();
            touchedValuesKey = controller.values().toString();
            draggedView.setPressed(true);
            // Keeps an enclosing scrolling parent from taking over the following moves.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (pointerId < 0) return false;
        // The gesture is dropped if the finger changed, the board stopped being interactive, or
        // values() no longer matches the snapshot taken at down.
        if (event.getPointerId(0) != pointerId || draggedView == null || !canInteract()
                || !touchedValuesKey.equals(controller.values().toString())) {
            resetDrag();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // A drag starts only after the finger moves farther than the system touch slop from
            // the down point; once started it stays on for the rest of the gesture.
            if (Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY) >
                    ViewConfiguration.get(getContext()).getScaledTouchSlop()) dragging = true;
            // Only item tiles follow the finger; baskets and the remove button respond to taps
            // only.
            if (dragging && draggedView instanceof GateSlotView && !((GateSlotView) draggedView).isTarget) {
                draggedView.setTranslationX(event.getX() - touchDownX);
                draggedView.setTranslationY(event.getY() - touchDownY);
                // Brings the tile to the front so it draws above the other children while moving.
                draggedView.bringToFront();
                if (config.optBoolean("visualGate405")) {
                    for (GateSlotView target : targetSlots) {
                        target.setActivated(hitTest(target, event.getX(), event.getY()));
                        target.invalidate();
                    }
                }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // Captured before resetDrag clears these fields.
            View released = draggedView;
            boolean wasDragging = dragging;
            float x = event.getX();
            float y = event.getY();
            resetDrag();
            if (wasDragging && released instanceof GateSlotView
                    && !((GateSlotView) released).isTarget) {
                GateSlotView slot = (GateSlotView) released;
                // 松手位置落在哪个篮子上，就把物品放进哪个篮子。
                for (GateSlotView target : targetSlots) {
                    if (hitTest(target, x, y)) {
                        controller.assignItem(slot.index, target.index);
                        return true;
                    }
                }
                // A drop outside both baskets changes nothing, and resetDrag has already snapped
                // the tile back.
                return true;
            }
            // A tap counts only if the finger lifts inside the same child, and it then runs that
            // child's click listener.
            if (!wasDragging && hitTest(released, x, y)) released.performClick();
            return true;
        }
        return true;
    }

    /**
     * Checks item tiles, then baskets, then the remove button. Disabled children are skipped, and
     * refreshState disables them all when canInteract() is false, so such touches fall through.
     */
    private View findTargetAt(float x, float y) {
        for (GateSlotView view : itemSlots) {
            if (view.isEnabled() && hitTest(view, x, y)) return view;
        }
        for (GateSlotView view : targetSlots) {
            if (view.isEnabled() && hitTest(view, x, y)) return view;
        }
        if (removeButton.isEnabled() && hitTest(removeButton, x, y)) return removeButton;
        return null;
    }

    /**
     * Uses layout bounds in this view's coordinates, ignoring translation, with the right and
     * bottom edges exclusive.
     */
    private boolean hitTest(View view, float x, float y) {
        return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Compact mode applies when the budget is under ten touch sizes; with touchSize 48, a
        // limit of 400 is below 480, so compact is used.
        compact = limit < touchSize * 10f;
        slotHeight = touchSize * (compact ? 1.05f : ruleView == null ? 2.50f : 1.20f);
        float top = getRuleHeight() + slotHeight;
        // This covers the gaps around the baskets plus the remove-button row, not the baskets
        // themselves; bottomHeight is the basket height.
        float targetHeight = touchSize + gap * (ruleView == null ? 4f : 3f);
        // Compact baskets get the leftover height clamped to 1.5–2.5 touch sizes. With touchSize
        // 48, gap 8, no rule view and limit 400: top 50.4, targetHeight 80, leftover 269.6,
        // clamped to 120, for a total height of 250.
        bottomHeight = compact ? Math.max(touchSize * 1.5f, Math.min(touchSize * 2.5f, limit - (top + targetHeight)))
                    : touchSize * (ruleView == null ? 3.5f : 2.0f) + getCaptionHeight();
        // The width is taken from the spec size whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.round(top + targetHeight + bottomHeight));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float width = getWidth();
        // Item tiles split the width equally, each inset by half a gap on both sides.
        float slotWidth = width / itemSlots.length;
        float currentTop = 0;
        float ruleHeight = getRuleHeight();
        // The banner keeps one gap of space below it, inside its reserved height.
        if (ruleView != null) layoutChild(ruleView, gap / 2f, currentTop, width - gap / 2f, currentTop + ruleHeight - gap);
        currentTop += ruleHeight;
        float currentTopFinal = currentTop;
        for (int i = 0; i < itemSlots.length; i++) {
            layoutChild(itemSlots[i], i * slotWidth + gap / 2f, currentTopFinal,
                    (i + 1) * slotWidth - gap / 2f, currentTopFinal + getSlotHeight());
        }
        // Two gaps separate the tile row from the baskets, matching the allowance made in
        // onMeasure.
        currentTopFinal += getSlotHeight() + gap * 2f;
        for (int i = 0; i < 2; i++) {
            layoutChild(targetSlots[i], width * i / 2f + gap / 2f, currentTopFinal,
                    width * (i + 1) / 2f - gap / 2f, currentTopFinal + getBottomHeight());
        }
        currentTopFinal += getBottomHeight() + gap;
        layoutChild(removeButton, width / 2f - touchSize / 2f, currentTopFinal,
                width / 2f + touchSize / 2f, currentTopFinal + touchSize);
    }

    /**
     * Rounds left and top, keeps width and height at least 1 pixel, and measures each child
     * EXACTLY here, since onMeasure never measures children.
     */
    private void layoutChild(View child, float left, float top, float right, float bottom) {
        int l = Math.round(left), t = Math.round(top), r = Math.max(1, Math.round(right) - l);
        int b = Math.max(1, Math.round(bottom) - t);
        child.measure(MeasureSpec.makeMeasureSpec(r, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(b, MeasureSpec.EXACTLY));
        child.layout(l, t, l + r, t + b);
    }

    /**
     * Must be called after every controller change. It also aborts a live drag if interaction
     * stopped or the values changed since touch down.
     */
    public void refreshState() {
        if (draggedView != null && (!canInteract()
                || !controller.values().toString().equals(touchedValuesKey))) resetDrag();
        for (int i = 0; i < itemSlots.length; i++) {
            GateSlotView view = itemSlots[i];
            int basket = controller.values().optInt(i);
            view.setEnabled(canInteract());
            view.setSelected(controller.selectedIndex() == i);
            view.setAlpha(1f);
            // The description is the item label, plus " · " and the basket label when the item is
            // placed.
            view.setContentDescription(controller.itemLabel(i) + (basket < 0 ? "" :
                    " · " + config.optJSONArray("basketLabels237").optString(basket)));
            view.invalidate();
        }
        for (GateSlotView view : targetSlots) {
            view.setEnabled(canInteract());
            StringBuilder description = new StringBuilder(config.optJSONArray("basketLabels237").optString(view.index));
            for (int i = 0; i < itemSlots.length; i++) {
                if (controller.values().optInt(i) == view.index) {
                    // Each basket's description lists its items after its own label, separated by
                    // a full-width semicolon.
                    description.append("；").append(controller.itemLabel(i));
                }
            }
            view.setContentDescription(description);
            view.invalidate();
        }
        // Remove is enabled only when the selected item is in a basket. When disabled its alpha is
        // 0, but it stays laid out in place.
        removeButton.setEnabled(canInteract() && controller.selectedIndex() >= 0
                && controller.values().optInt(controller.selectedIndex()) >= 0);
        removeButton.setAlpha(removeButton.isEnabled() ? 1f : 0f);
    }

    private float getRuleHeight() {
        // Zero without a rule view, so the item row starts at the top.
        return ruleView == null ? 0 : touchSize * 1.1f + getCaptionHeight();
    }

    private float getCaptionHeight() {
        // At least 0.65 touch sizes, or 1.6 caption text sizes if that is larger.
        return Math.max(touchSize * .65f,
                getResources().getDimension(R.dimen.zz_xp_caption) * 1.6f);
    }

    private float getSlotHeight() { return slotHeight; }
    private float getBottomHeight() { return bottomHeight; }

}
