/*
 * Builds a touch panel for a small block puzzle. The player sets block counts in a two-by-two base
 * grid and compares two side silhouettes against clue silhouettes. All puzzle state lives in the
 * controller's JSON (the "values" counts, selection, facing and the "observedDirections" bitmask).
 * The view only reads that state, and on taps it calls the controller's setters. The view
 * intercepts touches itself over its registered controls, tracks one pointer, and fires
 * performClick on release. refresh() must run to bring enabled flags, labels and descriptions up
 * to date with the state. onMeasure picks a compact or a scaled wide layout from the width given
 * through accepts().
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no puzzle data of its own; only layout metrics and the in-progress press are stored here,
 * everything else is read back from the controller on each refresh or draw.
 */
public final class GridGameView extends ViewGroup implements IndexCheck {
    /**
     * All state changes go through selectCell, setFacing and setCount. A negative getSelectedCell
     * means nothing is selected, which the add and remove actions and refresh check with selected
     * >= 0.
     */
    public interface PanelController {
        JSONObject state();
        int getSelectedCell();
        int getFacing();
        boolean isEditable();
        void selectCell(int cell);
        void setFacing(int facing);
        void setCount(int cell, int count);
    }

    /**
     * Read through optInt and optJSONArray for "maximum", "budget" and "solution", so a missing
     * number reads as 0 and keeps the add button disabled.
     */
    public final JSONObject config;
    public final PanelController controller;
    public final float density;

    public final ObserverView observer;
    public final ImageView observerIcon;
    public final ImageButton rotateLeftButton, rotateRightButton;
    public final TextView facingLabel, hintLabel, countLabel, backLabel, frontLabel;
    /**
     * The array index doubles as the direction: 0 is the front view and 1 the right-side view,
     * matching bits 0 and 1 of observedDirections.
     */
    public final ProjectionView[] projections = new ProjectionView[2];
    /**
     * Cells 0 and 1 form the back row and 2 and 3 the front row; index % 2 is the column and index
     * / 2 the row.
     */
    public final CellView[] cells = new CellView[4];
    public final ImageButton addButton, removeButton;
    /**
     * Filled by addClickAction in registration order; childAt returns the first enabled hit in
     * this order, and refresh enables or disables every entry.
     */
    public final ArrayList<View> controls = new ArrayList<>();
    /**
     * scale, offsetX and lineHeight are recomputed in onMeasure and then used by both layouts and
     * by every onDraw through dp().
     */
    public float scale = 1f;
    public float offsetX;
    public int lineHeight;
    /**
     * Integer.MAX_VALUE stands for an unconstrained width and always yields the wide layout.
     */
    public int availableWidth = Integer.MAX_VALUE;
    public boolean compact;
    public boolean windowUnfocused;
    public boolean detached;
    /**
     * The press fields describe one gesture from ACTION_DOWN to its end; activePointerId of -1
     * means no gesture is tracked.
     */
    public View pressedView;
    public int activePointerId = -1;
    public boolean moved;
    public float downX, downY;
    /**
     * Snapshot of stateKey() taken at ACTION_DOWN so a state change during the press can be
     * detected.
     */
    public String lastStateKey = "";

    public GridGameView(Context context, JSONObject config, PanelController controller) {
        super(context);
        this.config = config;
        this.controller = controller;
        density = getResources().getDisplayMetrics().density;
        setTag("view362-panel");
        setClipChildren(false);
        GradientDrawable board = new GradientDrawable();
        board.setColor(0xfffff9e9);
        board.setCornerRadius(dp(18));
        setBackground(board);
        // direction and later cell are copied into per-iteration locals so each lambda captures
        // its own index.
        for (int i = 0; i < 2; i++) {
            projections[i] = new ProjectionView(context, i);
            addView(projections[i]);
            int direction = i;
            addClickAction(projections[i], () -> controller.setFacing(direction));
        }
        observer = new ObserverView(context);
        addView(observer);
        observerIcon = new ImageView(context);
        observerIcon.setImageDrawable(new ResourceDrawable(context, "v362:observer"));
        observerIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        observerIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(observerIcon);
        rotateLeftButton = createButton(context, false, false);
        rotateRightButton = createButton(context, false, true);
        rotateLeftButton.setTag("view362-left");
        rotateRightButton.setTag("view362-right");
        addView(rotateLeftButton);
        addView(rotateRightButton);
        // Adding 3 instead of subtracting 1 turns left without a negative remainder: facing 0
        // becomes 3, facing 2 becomes 1; the right button wraps 3 to 0.
        addClickAction(rotateLeftButton, () -> controller.setFacing((controller.getFacing() + 3) % 4));
        addClickAction(rotateRightButton, () -> controller.setFacing((controller.getFacing() + 1) % 4));
        facingLabel = createLabel(context, 12);
        hintLabel = createLabel(context, 12);
        countLabel = createLabel(context, 11);
        backLabel = createLabel(context, 10);
        frontLabel = createLabel(context, 10);
        backLabel.setText("后排");
        frontLabel.setText("前排");
        hintLabel.setText("点格子，加减");
        for (TextView label : new TextView[]{facingLabel, hintLabel, countLabel, backLabel, frontLabel}) addView(label);
        // Both row labels stay hidden, and both layouts give them a zero-size box.
        backLabel.setVisibility(GONE);
        frontLabel.setVisibility(GONE);
        for (int i = 0; i < 4; i++) {
            cells[i] = new CellView(context, i);
            addView(cells[i]);
            int cell = i;
            addClickAction(cells[i], () -> controller.selectCell(cell));
        }
        addButton = createButton(context, true, true);
        removeButton = createButton(context, true, false);
        addButton.setTag("view362-more");
        removeButton.setTag("view362-less");
        addView(addButton);
        addView(removeButton);
        // The new count is only current plus one; the maximum and budget limits come from the
        // enabled state set in refresh, which the click listener checks before running this.
        addClickAction(addButton, () -> {
            int selected = controller.getSelectedCell();
            if (selected >= 0) controller.setCount(selected, values().optInt(selected) + 1);
        });
        addClickAction(removeButton, () -> {
            int selected = controller.getSelectedCell();
            if (selected >= 0) controller.setCount(selected, values().optInt(selected) - 1);
        });
        // Runs last because refresh touches every control, cell and projection created above.
        refresh();
    }

    /**
     * A non-positive width is normalised to unconstrained. Returning false for an unchanged width
     * avoids a layout pass; a real change forces layout up the tree so onMeasure recomputes the
     * compact flag. For example, accepts(0) twice in a row returns false the second time.
     */
    @Override public boolean accepts(int availableWidth) {
        int accepted = availableWidth <= 0 ? Integer.MAX_VALUE : availableWidth;
        if (accepted == this.availableWidth) return false;
        this.availableWidth = accepted;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * detached is cleared before refresh so the controls come back enabled.
     */
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        refresh();
    }

    @Override public void onDetachedFromWindow() {
        // Set before cancelPress so isInteractive is already false; cancelPress also hands
        // intercepting back to the parent.
        detached = true;
        cancelPress();
        super.onDetachedFromWindow();
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // The threshold uses raw density, not dp(), because scale is not yet known for this pass.
        compact = availableWidth < 450 * getResources().getDisplayMetrics().density;
        int height;
        if (compact) {
            // Compact mode fixes scale at 1, so dp() below is plain dp. The line height is the
            // hint label's wrapped height at half the width minus 12dp, but never less than 24dp.
            // The measured height ignores heightSpec.
            scale = 1f;
            offsetX = 0;
            lineHeight = measureTextHeight(hintLabel, Math.max(1, (width - Math.round(dp(12))) / 2), Math.round(dp(24)));
            height = Math.round(dp(216) + lineHeight * 3);
        } else {
            // scale must be set before offsetX, because dp(320) already includes it. For example,
            // 400dp of width gives scale 1.25 and offsetX 0, while 600dp is clamped to 1.4 and
            // centres a 448dp content area with 76dp on each side.
            scale = Math.max(0.8f, Math.min(1.4f, width / (320f * density)));
            offsetX = (width - dp(320)) / 2f;
            lineHeight = measureTextHeight(hintLabel, Math.round(dp(160)), Math.round(dp(26)));
            // Each label is measured at the width it later gets in onLayout, and the tallest one
            // sets the common line height.
            lineHeight = Math.max(lineHeight, measureTextHeight(facingLabel, Math.round(dp(154)), 0));
            lineHeight = Math.max(lineHeight, measureTextHeight(countLabel, Math.round(dp(304)), 0));
            height = resolveSize(Math.round(dp(261) + lineHeight * 3), heightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (compact) {
            layoutCompact();
            return;
        }
        // Horizontal arguments to layoutChild are in units of a 320-wide design; vertical ones are
        // already pixels, so they are wrapped in dp() here.
        float projectionSize = dp(73) + lineHeight;
        for (int i = 0; i < 2; i++) {
            layoutChild(projections[i], 8 + i * 156, dp(8), 148, projectionSize);
        }
        float panelY = projectionSize + dp(16);
        layoutChild(facingLabel, 0, panelY, 154, lineHeight);
        layoutChild(hintLabel, 158, panelY, 160, lineHeight);
        panelY += lineHeight;
        layoutChild(observer, 5, panelY, 154, dp(110));
        layoutChild(observerIcon, 2, panelY + dp(60), 46, dp(55));
        // For example, cell 3 has column 1 and row 1, so it lands at design x 240 and y panelY +
        // 56dp.
        for (int i = 0; i < 4; i++) {
            int col = i % 2;
            int row = i / 2;
            layoutChild(cells[i], 172 + col * 68, panelY + row * dp(56), 62, dp(52));
        }
        // layoutChild raises each ImageButton to at least 48dp of raw density, so at scale 0.8 the
        // 52-unit tiles (41.6dp) grow to 48dp, extending right and down from the same top-left
        // corner.
        layoutChild(rotateLeftButton, 13, panelY + dp(112), 48, dp(48));
        layoutChild(rotateRightButton, 98, panelY + dp(112), 48, dp(48));
        layoutChild(addButton, 177, panelY + dp(112), 52, dp(52));
        layoutChild(removeButton, 246, panelY + dp(112), 52, dp(52));
        layoutChild(countLabel, 8, panelY + dp(168), 304, lineHeight);
        // Zero-size boxes keep the hidden labels measured and laid out without taking space.
        layoutChild(backLabel, 0, 0, 0, 0);
        layoutChild(frontLabel, 0, 0, 0, 0);
    }

    /**
     * Works in whole pixels with a pad around and between two equal columns. For example, a 360px
     * width with a 4px pad gives projectionWidth (360 - 12) / 2 = 174 and cellWidth (174 - 4) / 2
     * = 85.
     */
    public void layoutCompact() {
        int width = getWidth();
        int pad = Math.round(dp(4));
        int projectionWidth = (width - pad * 3) / 2;
        int projectionHeight = Math.round(dp(60)) + lineHeight;
        for (int i = 0; i < 2; i++) {
            layoutAt(projections[i], pad + i * (projectionWidth + pad), pad, projectionWidth, projectionHeight);
        }
        int y = pad * 2 + projectionHeight;
        layoutAt(facingLabel, pad, y, projectionWidth, lineHeight);
        layoutAt(hintLabel, pad * 2 + projectionWidth, y, projectionWidth, lineHeight);
        y += lineHeight;
        layoutAt(observer, pad, y, projectionWidth, Math.round(dp(96)));
        layoutAt(observerIcon, pad, y + Math.round(dp(48)), Math.round(dp(40)), Math.round(dp(48)));
        int cellWidth = (projectionWidth - pad) / 2;
        int cellHeight = Math.round(dp(48));
        for (int i = 0; i < 4; i++) {
            layoutAt(cells[i], pad * 2 + projectionWidth + (i % 2) * (cellWidth + pad), y + (i / 2) * cellHeight, cellWidth, cellHeight);
        }
        int buttonY = y + Math.round(dp(100));
        layoutAt(rotateLeftButton, pad, buttonY, Math.round(dp(48)), Math.round(dp(48)));
        // Placed so its right edge meets the right edge of the left column; the remove button
        // likewise sits at the panel's right edge.
        layoutAt(rotateRightButton, projectionWidth - Math.round(dp(48)) + pad, buttonY, Math.round(dp(48)), Math.round(dp(48)));
        layoutAt(addButton, projectionWidth + pad * 2, buttonY, Math.round(dp(48)), Math.round(dp(48)));
        layoutAt(removeButton, width - pad - Math.round(dp(48)), buttonY, Math.round(dp(48)), Math.round(dp(48)));
        layoutAt(countLabel, pad, buttonY + Math.round(dp(48)), width - pad * 2, lineHeight);
        layoutAt(backLabel, 0, 0, 0, 0);
        layoutAt(frontLabel, 0, 0, 0, 0);
    }

    /**
     * Sizes the child exactly as given, with none of the 48dp minimum that layoutChild applies.
     */
    public void layoutAt(View child, int left, int top, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        child.layout(left, top, left + width, top + height);
    }

    // Horizontal values are in scaled dp from the centred content area; vertical ones are already in pixels.
    private void layoutChild(View child, float x, float y, float width, float height) {
        int left = Math.round(offsetX + dp(x));
        int top = Math.round(y);
        int childWidth = Math.round(dp(width));
        int childHeight = Math.round(height);
        // The minimum uses raw density, not scale, so it holds whatever the scale is.
        if (child instanceof ImageButton) {
            childWidth = Math.max(childWidth, Math.round(48 * density));
            childHeight = Math.max(childHeight, Math.round(48 * density));
        }
        child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        child.layout(left, top, left + childWidth, top + childHeight);
    }

    /**
     * The size is in sp; font padding is turned off so measureTextHeight tracks the glyphs rather
     * than extra ascent space.
     */
    private TextView createLabel(Context context, int size) {
        TextView label = new TextView(context);
        label.setTextSize(size);
        label.setTextColor(0xff543d23);
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setBackgroundColor(Color.TRANSPARENT);
        return label;
    }

    /**
     * tile selects the plus or minus step buttons with a tile background; otherwise both rotate
     * buttons share one undo icon. plus picks the add or right-hand variant.
     */
    public final ImageButton createButton(Context context, boolean tile, boolean plus) {
        AppCompatImageButton button = new AppCompatImageButton(context) {
            // The right-turn button reuses the undo icon mirrored horizontally.
            @Override public void onDraw(Canvas canvas) {
                if (tile || !plus) {
                    super.onDraw(canvas);
                } else {
                    // Saving and restoring to the count keeps the mirror transform from leaking
                    // into drawing that follows.
                    int saved = canvas.save();
                    canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
                    super.onDraw(canvas);
                    canvas.restoreToCount(saved);
                }
            }
        };
        // Padding is cleared first; only the tile branch puts back 10dp of raw-density padding.
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        if (tile) {
            button.setImageDrawable(context.getDrawable(plus ? R.drawable.zz_lab_step_plus : R.drawable.zz_lab_step_minus));
            button.setBackground(new TileDrawable(context, 3));
            int pad = Math.round(10 * density);
            button.setPadding(pad, pad, pad, pad);
            button.setContentDescription(plus ? "加一块" : "减一块");
        } else {
            button.setImageDrawable(new ForestActionIcon(context, ForestActionIcon.ForestAction.UNDO));
            button.setContentDescription(plus ? "向右转，换个方向看" : "向左转，换个方向看");
        }
        return button;
    }

    /**
     * The listener re-checks interactivity and enabled state when the click happens, so clicks
     * that bypass the touch path, such as key presses on these focusable views, do nothing while
     * the panel is not editable.
     */
    private void addClickAction(View view, Runnable action) {
        controls.add(view);
        view.setFocusable(true);
        view.setOnClickListener(ignored -> {
            if (isInteractive() && view.isEnabled()) action.run();
        });
    }

    /**
     * Takes the whole gesture at ACTION_DOWN whenever it lands on an enabled control, so children
     * never handle touches themselves. A down elsewhere is left to them.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN
                && isInteractive()
                && childAt(event.getX(), event.getY()) != null;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A second finger or a cancel ends the press without clicking.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            cancelPress();
            return true;
        }
        if (!isInteractive()) {
            cancelPress();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            cancelPress();
            pressedView = childAt(event.getX(), event.getY());
            // Returning false leaves a down outside all controls unconsumed, so no later events of
            // that gesture arrive here.
            if (pressedView == null) return false;
            activePointerId = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
            lastStateKey = stateKey();
            pressedView.setPressed(true);
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // Only events whose first pointer matches the tracked id continue; after any cancelPress
        // the id is -1, and the rest of the gesture is ignored.
        if (activePointerId < 0 || event.getPointerId(0) != activePointerId) return false;
        // The state changed under the finger, so the pending press no longer applies.
        if (!lastStateKey.equals(stateKey())) {
            cancelPress();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // Movement beyond the touch slop only marks the press as moved; the highlight stays
            // until the finger lifts, and the release is then not a click.
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) moved = true;
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            View target = pressedView;
            // The finger must still be inside the same control at release. cancelPress runs before
            // performClick so the action sees no pending press if it changes state.
            boolean click = !moved && target != null && hitTest(target, event.getX(), event.getY());
            cancelPress();
            if (click) target.performClick();
        }
        return true;
    }

    /**
     * Coordinates are in this view's space and are compared with each child's layout box.
     */
    private View childAt(float localX, float localY) {
        for (View control : controls) {
            if (hitTest(control, localX, localY) && control.isEnabled()) return control;
        }
        return null;
    }

    private boolean hitTest(View view, float localX, float localY) {
        // Half-open bounds give a shared edge pixel to exactly one of two neighbouring controls.
        return localX >= view.getLeft() && localX < view.getRight()
                && localY >= view.getTop() && localY < view.getBottom();
    }

    /**
     * Includes scale, so in the wide layout every drawn size grows or shrinks with the panel.
     */
    private float dp(float value) { return value * density * scale; }

    /**
     * Can be called repeatedly; it always resets the press fields and lets the parent intercept
     * again.
     */
    public void cancelPress() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        activePointerId = -1;
        moved = false;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus cancels the press, and refresh disables every control; regaining focus
        // re-enables them.
        windowUnfocused = !hasWindowFocus;
        if (!hasWindowFocus) cancelPress();
        refresh();
    }

    private boolean isInteractive() {
        return !windowUnfocused && !detached && controller.isEditable();
    }

    /**
     * Joins the values JSON text, selection, facing and observed bits; for example
     * "[1,0,2,0]:2:1:3". Any controller change between down and up alters it.
     */
    public final String stateKey() {
        return values() + ":" + controller.getSelectedCell() + ":" + controller.getFacing()
                + ":" + controller.state().optInt("observedDirections");
    }

    /**
     * The click actions do not call this themselves, so new controller state shows only when
     * refresh runs. A live press is dropped first if the panel stopped being interactive or the
     * state moved on.
     */
    public void refresh() {
        if (activePointerId >= 0 && (!isInteractive() || !lastStateKey.equals(stateKey()))) {
            cancelPress();
        }
        boolean enabled = isInteractive();
        // Every control gets the same flag first; the add and remove buttons are then narrowed
        // below.
        for (View control : controls) control.setEnabled(enabled);
        int total = 0;
        for (int i = 0; i < 4; i++) {
            int count = values().optInt(i);
            total += count;
            cells[i].setSelected(controller.getSelectedCell() == i);
            cells[i].setContentDescription((i < 2 ? "后排" : "前排") + (i % 2 == 0 ? "左格" : "右格") + "，" + count + "块积木，点按选择");
            cells[i].invalidate();
        }
        int selected = controller.getSelectedCell();
        // For example, with maximum 2, budget 5 and values [2,1,1,0], selecting cell 3 enables add
        // (0 < 2 and total 4 < 5), while selecting cell 0 disables it (2 is not below 2).
        addButton.setEnabled(enabled && selected >= 0
                && values().optInt(selected) < config.optInt("maximum")
                && total < config.optInt("budget"));
        removeButton.setEnabled(enabled && selected >= 0 && values().optInt(selected) > 0);
        // Only the four buttons are dimmed; disabled cells and projections keep full opacity.
        for (View button : new View[]{addButton, removeButton, rotateLeftButton, rotateRightButton}) {
            button.setAlpha(button.isEnabled() ? 1f : 0.4f);
        }
        // Facing indexes a four-name table (front, right, back, left), so it must be 0 to 3.
        facingLabel.setText(new String[]{"正面", "右侧", "背面", "左侧"}[controller.getFacing()]);
        countLabel.setText(total + " / " + config.optInt("budget") + " 块");
        observer.setContentDescription("我的模型，当前从" + facingLabel.getText()
                + "观察；四个底格高度：" + values());
        observer.invalidate();
        // Only facings 0 and 1 have a projection panel, so for facings 2 and 3 neither is shown as
        // selected.
        for (ProjectionView projection : projections) {
            projection.setSelected(controller.getFacing() == projection.direction);
            projection.setContentDescription((projection.direction == 0 ? "正面" : "右侧")
                    + "轮廓线索：" + Arrays.toString(BridgeRules.viewHeights(config.optJSONArray("solution"), 2, projection.direction == 1))
                    + "；我的轮廓：" + Arrays.toString(BridgeRules.viewHeights(values(), 2, projection.direction == 1))
                    + ((controller.state().optInt("observedDirections") & (1 << projection.direction)) != 0 ? "，已观察" : "，点按观察"));
            projection.invalidate();
        }
    }

    /**
     * The state must contain a "values" array, because callers call optInt on the result directly.
     */
    private JSONArray values() { return controller.state().optJSONArray("values"); }

    /**
     * Mutates the caller's paint (fill style, colour, alignment, bold face). Size is in sp times
     * scale, x is the text centre and y the baseline.
     */
    public final void drawText(Canvas drawCanvas, Paint paint, String value, float x, float y, float size) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff543d23);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity * scale);
        drawCanvas.drawText(value, x, y, paint);
    }

    /**
     * Measures at an exact width and unbounded height to get the wrapped text height, then lifts
     * it to the minimum.
     */
    public final int measureTextHeight(TextView textView, int width, int minimum) {
        textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return Math.max(minimum, textView.getMeasuredHeight());
    }

    /**
     * Allocates its own paint on each call. The pressed fill takes priority over the selected
     * fill; the border thickens from 1dp to 2dp when selected, and everything is inset 2dp.
     */
    public final void drawFrame(Canvas drawCanvas, int width, int height, boolean selected, boolean pressed) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(pressed ? 0xffdceadb : selected ? 0xffeef5d5 : 0xfffffdf3);
        drawCanvas.drawRoundRect(dp(2), dp(2), width - dp(2), height - dp(2), dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(selected ? 0xff3e7856 : 0xffd8be82);
        paint.setStrokeWidth(dp(selected ? 2 : 1));
        drawCanvas.drawRoundRect(dp(2), dp(2), width - dp(2), height - dp(2), dp(12), dp(12), paint);
    }

    public final class ObserverView extends View {
        public final ViewRenderer renderer;

        public ObserverView(Context context) {
            super(context);
            renderer = new ViewRenderer(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        /**
         * Reads state again on every draw, which is why refresh only needs to invalidate this
         * view.
         */
        @Override public void onDraw(Canvas drawCanvas) {
            renderer.drawVisualBoard(drawCanvas, new RectF(dp(5), dp(5), getWidth() - dp(5), getHeight() - dp(5)),
                    config, values(), controller.getFacing(), controller.getSelectedCell());
        }
    }

    public final class ProjectionView extends View {
        public final int direction;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ProjectionView(Context context, int direction) {
            super(context);
            this.direction = direction;
            setTag("view362-projection:" + direction);
        }

        @Override public void onDraw(Canvas drawCanvas) {
            drawFrame(drawCanvas, getWidth(), getHeight(), isSelected(), isPressed());
            drawText(drawCanvas, paint, direction == 0 ? "正面" : "右侧", getWidth() / 2f, dp(6) + lineHeight * 0.7f, 12);
            // A checkmark in the top-right corner marks a direction whose bit is set in
            // observedDirections.
            boolean observed = (controller.state().optInt("observedDirections") & (1 << direction)) != 0;
            if (observed) {
                paint.setColor(0xff3e7856);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                Path check = new Path();
                check.moveTo(getWidth() - dp(23), dp(12));
                check.lineTo(getWidth() - dp(19), dp(16));
                check.lineTo(getWidth() - dp(12), dp(8));
                drawCanvas.drawPath(check, paint);
            }
            // The clue silhouette comes from the config solution and the current one from the
            // player's values, both through the same viewHeights call, with direction 1 passing
            // true.
            int[] target = BridgeRules.viewHeights(config.optJSONArray("solution"), 2, direction == 1);
            int[] current = BridgeRules.viewHeights(values(), 2, direction == 1);
            // Each silhouette is two 15dp columns centred on sideX, the first starting one cell
            // left of it, and stacked up from a baseline below the title line.
            float cell = dp(15);
            float baseline = dp(5) + lineHeight + dp(31);
            // Left: the clue silhouette; right: the player's current silhouette.
            for (int side = 0; side < 2; side++) {
                int[] counts = side == 0 ? target : current;
                float sideX = getWidth() * (side == 0 ? 0.27f : 0.74f);
                for (int column = 0; column < 2; column++) {
                    for (int row = 0; row < 2; row++) {
                        float left = sideX + (column - 1) * cell;
                        paint.setStyle(Paint.Style.FILL);
                        // A square is filled when its row is below the column height; for example,
                        // height 1 fills the bottom square only. Only two rows are drawn, so any
                        // height of 2 or more looks full.
                        paint.setColor(row < counts[column]
                                ? (side == 0 ? 0xffc9973e : 0xff4b8c66)
                                : 0xffeee7d4);
                        drawCanvas.drawRoundRect(left + dp(1), baseline - (row + 1) * cell,
                                left + cell - dp(1), baseline - row * cell - dp(1),
                                dp(2), dp(2), paint);
                    }
                }
                drawText(drawCanvas, paint, side == 0 ? "线索" : "我的", sideX, getHeight() - dp(10), 10);
            }
        }
    }

    public final class CellView extends View {
        public final int index;
        public final WoodCubeRenderer renderer;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public CellView(Context context, int index) {
            super(context);
            this.index = index;
            renderer = new WoodCubeRenderer(context);
            setTag("view362-cell:" + index);
        }

        @Override public void onDraw(Canvas drawCanvas) {
            drawFrame(drawCanvas, getWidth(), getHeight(), isSelected(), isPressed());
            JSONArray values = values();
            int count = values.optInt(index);
            float side = dp(8);
            float x = getWidth() * 0.40f;
            float y = getHeight() * 0.46f;
            // An empty cell shows a flat diamond at the same anchor where a stack would start.
            if (count == 0) {
                // Empty cell: draw a flat diamond marker.
                paint.setColor(0xffe0d5bc);
                Path diamond = new Path();
                diamond.moveTo(x, y - side / 2);
                diamond.lineTo(x + side, y);
                diamond.lineTo(x, y + side / 2);
                diamond.lineTo(x - side, y);
                diamond.close();
                drawCanvas.drawPath(diamond, paint);
            } else {
                // The first argument comes from the cell position: index 0 gives 0, indices 1 and
                // 2 give 1, and index 3 gives 2.
                renderer.drawCubeStack(drawCanvas, ((index % 2) + (index / 2)) % 3, count, x, y, side);
            }
            drawText(drawCanvas, paint, Integer.toString(count), getWidth() * 0.80f, getHeight() * 0.48f, 11);
            // Short position label, front or back plus left or right, using the same index rules
            // as the cell's content description.
            String label = (index < 2 ? "后" : "前") + (index % 2 == 0 ? "左" : "右");
            drawText(drawCanvas, paint, label, getWidth() / 2f, getHeight() - dp(7), 9);
        }

    }
}
