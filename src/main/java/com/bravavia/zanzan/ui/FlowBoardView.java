/*
 * Builds a vertical panel with a step prompt, a drawn pipe board with a centred gate button, run
 * and clear buttons, and two record cards, all drawn from the controller's values() array. Index 0
 * of that array drives the gate picture and the flow on the board, while indices 1 and 2 feed the
 * two record cards and the choice of step. Button clicks go straight to the controller's toggle,
 * run and clear. The panel never changes the array itself and only refreshes when updateState or
 * refreshBoard is called. As a guide panel it exposes the step label, the current step message and
 * which child the coach hint may point at.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flow board panel: a step label, a board with the gate toggle, run and clear
 * controls, and two record slots.
 */
public final class FlowBoardView extends LinearLayout implements ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * Source of the board state and of the actions behind the three buttons; values() is read
     * again on each draw and update rather than cached here.
     */
    public interface FlowController {
        JSONArray values();
        boolean isPlayable();
        boolean isFilling();
        float getFillLevel();
        void toggle();
        void run();
        void clear();
    }

    public final JSONObject config;
    public final FlowController controller;
    public final TextView stepText;
    public final BoardView board;
    public final ImageButton gateButton;
    public final ImageButton runButton;
    public final ImageButton clearButton;
    /**
     * One card per recorded value: card n reads values() index n, so the two cards show indices 1
     * and 2.
     */
    public final RecordSlotView[] recordSlots = new RecordSlotView[2];
    /**
     * Four sprites indexed by value; drawWaterDrawable indexes this array directly, so only values
     * 0 to 3 can be drawn.
     */
    public final Drawable[] waterDrawables = new Drawable[4];
    /**
     * Base size in pixels for touch targets; most heights and icon sizes below scale from it, e.g.
     * the board is 3.7 of it tall.
     */
    public final float touchSize;
    public final float gap;

    /**
     * Mirrors window focus; while false, clicks are ignored, updateState disables the buttons and
     * accepts returns false.
     */
    public boolean enabled = true;

    public FlowBoardView(Context context, JSONObject config, FlowController controller) {
        super(context);
        this.config = config;
        this.controller = controller;
        touchSize = getResources().getDimension(R.dimen.zz_xp_touch);
        gap = getResources().getDimension(R.dimen.zz_game_gap);
        setOrientation(VERTICAL);
        setTag("flow238-panel");
        for (int i = 0; i < 4; i++) {
            waterDrawables[i] = new ResourceDrawable(context, "v238:water:" + i);
        }

        stepText = new TextView(context);
        stepText.setTag("flow238-step");
        stepText.setGravity(Gravity.CENTER);
        stepText.setTextColor(context.getColor(R.color.zz_game_ink));
        stepText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_game_small_text));
        stepText.setMinLines(1);
        stepText.setBackground(new FeedbackVisuals.PaperDrawable(stepText, false));
        addView(stepText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Created before gateButton is assigned; BoardView only touches gateButton in onLayout,
        // which runs after the constructor has finished.
        board = new BoardView(context);
        addView(board, new LayoutParams(LayoutParams.MATCH_PARENT,
                Math.round(touchSize * 3.7f)));

        // The gate button gets no layout params here because BoardView.onLayout sizes and places
        // it itself.
        gateButton = createButton(context, new ResourceDrawable(context, "v238:water:0"),
                "sc-gate:0", () -> {
                    this.controller.toggle();
                });
        board.addView(gateButton);

        LinearLayout controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER);
        // Row height is one touch size plus a gap above and below, e.g. 48 + 2 × 8 = 64 px.
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT,
                Math.round(touchSize + gap * 2f)));

        runButton = createButton(context, new ResourceDrawable(context, "v238:water:3"),
                "sc-run", () -> {
                    this.controller.run();
                });
        runButton.setContentDescription(context.getString(R.string.zz_route_run));
        controls.addView(runButton, new LayoutParams(Math.round(touchSize * 1.5f),
                Math.round(touchSize)));

        clearButton = createButton(context,
                new ForestActionIcon(context, ForestActionIcon.ForestAction.ERASE),
                "sc-clear", () -> {
                    this.controller.clear();
                });
        clearButton.setContentDescription(context.getString(R.string.zz_route_clear));
        LayoutParams clearParams = new LayoutParams(Math.round(touchSize), Math.round(touchSize));
        clearParams.leftMargin = Math.round(touchSize * 0.5f);
        controls.addView(clearButton, clearParams);

        LinearLayout records = new LinearLayout(context);
        records.setBaselineAligned(false);
        addView(records, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // Each card gets width 0 with weight 1 so the two split the row equally; its height fits
        // the icon row (1.75 touch sizes) plus three lines of small text.
        for (int slot = 0; slot < recordSlots.length; slot++) {
            recordSlots[slot] = new RecordSlotView(context, slot + 1);
            recordSlots[slot].setTag("sc-record:" + (slot + 1));
            LayoutParams recordParams = new LayoutParams(0,
                    Math.round(touchSize * 1.75f
                            + getResources().getDimension(R.dimen.zz_game_small_text) * 3f),
                    1f);
            recordParams.setMargins(Math.round(gap / 2f), Math.round(gap),
                    Math.round(gap / 2f), 0);
            records.addView(recordSlots[slot], recordParams);
        }
        // Runs last because it reads every button and card created above and sets their first
        // texts, enabled states and descriptions.
        updateState();
    }

    @Override
    public TextView getLabel() {
        return stepText;
    }

    @Override
    public boolean isReady() {
        return BoardUtils.hasFlag(this);
    }

    @Override
    public boolean isConfirmStep() {
        // computeStep uses this result to tell step 2 from step 1.
        return WorkshopGameView.isSolved(config, controller.values());
    }

    /**
     * Picks a label index from 0 to 3, where optInt gives 0 for a missing index. A negative index
     * 2 falls back to index 1. The result is 0 when index 1 is negative and 3 when index 0 differs
     * from that fallback value; otherwise it is 2 if solved and 1 if not. E.g. [1, 0, -1]:
     * confirmed becomes 0, index 0 is 1, so step 3; [0, 0, -1] gives 2 or 1 depending on
     * isConfirmStep.
     */
    private int computeStep() {
        int commanded = controller.values().optInt(1);
        int confirmed = controller.values().optInt(2);
        if (confirmed < 0) confirmed = commanded;
        if (commanded < 0) return 0;
        if (controller.values().optInt(0) != confirmed) return 3;
        return isConfirmStep() ? 2 : 1;
    }

    @Override
    public boolean accepts(View child) {
        // In step 1 only the gate button is offered to the coach hint; in steps 0, 2 and 3 only
        // the run button is.
        return enabled && controller.isPlayable() && (computeStep() == 1 ? child == gateButton : child == runButton);
    }

    @Override
    public String getMessage() {
        // Same text that updateState puts into stepText, worked out again from the current step.
        return config.optJSONArray("stepLabels238").optString(computeStep());
    }

    /**
     * The click guard is checked again at click time because setEnabled only reflects the last
     * updateState call.
     */
    public final ImageButton createButton(Context context, Drawable drawable, String tag, Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setTag(tag);
        button.setImageDrawable(drawable);
        button.setBackgroundResource(R.drawable.zz_ps_slot);
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FocusHelper.applyPressFeedback(button);
        button.setOnClickListener(view -> {
            if (enabled && controller.isPlayable()) action.run();
        });
        return button;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus disables interaction and clears pressed states, so no button stays
        // drawn pressed while another window has focus; regaining focus re-enables through
        // updateState.
        enabled = hasWindowFocus;
        View[] buttons = {gateButton, runButton, clearButton};
        for (View button : buttons) button.setPressed(false);
        updateState();
    }

    /**
     * Pushes the current values() into every child: step text, gate rotation and description,
     * button enabling and dimming, and each card's spoken description, then requests redraws. Call
     * it after the controller's state changes.
     */
    public void updateState() {
        int commandedGate = controller.values().optInt(0);
        int commandedMill = controller.values().optInt(1);
        int confirmedMill = controller.values().optInt(2);
        boolean interactionOpen = enabled && controller.isPlayable();
        int step = computeStep();
        stepText.setText(config.optJSONArray("stepLabels238").optString(step));
        gateButton.setEnabled(interactionOpen);
        // The gate is upright when index 0 is 1 and turned a quarter otherwise, the same rule
        // drawRotatedWater uses.
        gateButton.setRotation(commandedGate == 1 ? 0f : 90f);
        gateButton.setContentDescription(getContext().getString(R.string.zz_sc_gate, 1,
                getContext().getString(commandedGate == 1 ? R.string.zz_sc_open : R.string.zz_sc_closed)));
        runButton.setEnabled(interactionOpen);
        runButton.setAlpha(interactionOpen ? 1f : 0.5f);
        // Clear is offered only once index 1 is not negative; when disabled it fades to 0.25
        // alpha, fainter than the run button's 0.5.
        clearButton.setEnabled(interactionOpen && commandedMill >= 0);
        clearButton.setAlpha(clearButton.isEnabled() ? 1f : 0.25f);
        board.invalidate();
        for (RecordSlotView slot : recordSlots) {
            // A negative value reads as the empty text; otherwise the description joins the card
            // label, open or closed, and that value's entry in waterLabels238.
            int water = controller.values().optInt(slot.slot);
            slot.setContentDescription(config.optJSONArray("recordLabels238").optString(slot.slot - 1)
                    + (water < 0 ? getContext().getString(R.string.zz_sc_empty) : " · "
                    + getContext().getString(water == 1 ? R.string.zz_sc_open : R.string.zz_sc_closed)
                    + " · " + config.optJSONArray("waterLabels238").optString(water)));
            slot.invalidate();
        }
    }

    /**
     * Redraws only the board, leaving labels, buttons and cards untouched.
     */
    public void refreshBoard() {
        board.invalidate();
    }

    /**
     * radius is the full side length: the bounds extend radius/2 each way, so radius 96 at (200,
     * 100) gives the square 152..248 by 52..148.
     */
    private void drawWaterDrawable(Canvas canvas, int water, float cx, float cy, float radius) {
        Drawable drawable = waterDrawables[water];
        drawable.setBounds(Math.round(cx - radius / 2f), Math.round(cy - radius / 2f),
                Math.round(cx + radius / 2f), Math.round(cy + radius / 2f));
        drawable.draw(canvas);
    }

    /**
     * Static entry points that take the outer view explicitly; BoardView and RecordSlotView call
     * them with FlowBoardView.this.
     */
    public static void drawIcon(FlowBoardView view, Canvas canvas, int water, float cx, float cy, float radius) {
        view.drawWaterDrawable(canvas, water, cx, cy, radius);
    }

    public static void drawGateIcon(FlowBoardView view, Canvas canvas, int water, float cx, float cy, float radius) {
        view.drawRotatedWater(canvas, water, cx, cy, radius);
    }

    /** Draws the gate sprite, turned a quarter when the state is 0. */
    public final void drawRotatedWater(Canvas canvas, int water, float cx, float cy, float radius) {
        // save and restore keep the rotation from affecting later drawing on the same canvas.
        canvas.save();
        if (water == 0) canvas.rotate(90f, cx, cy);
        drawWaterDrawable(canvas, 0, cx, cy, radius);
        canvas.restore();
    }

    /**
     * Custom group that paints the pipe scene behind gateButton and positions that single child
     * itself, centred on the line at 53% of its height where the pipe is drawn.
     */
    public final class BoardView extends ViewGroup {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RouteMarkerPainter overlay = new RouteMarkerPainter(getContext());

        public BoardView(Context context) {
            super(context);
            setWillNotDraw(false);
            setTag("sc-board");
            setContentDescription(config.optString("prompt"));
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes both spec sizes as given, whatever the mode; its height comes from the fixed
            // layout params set in the outer constructor.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Flow shows while filling or when the recorded value (index 2, or index 1 if index 2
            // is negative) equals index 0. The flow ends at half the width when index 0 is 0 and
            // at 0.88 of it otherwise; while filling it follows getFillLevel, capped at that end.
            // E.g. width 400, fill 0.6, index 0 = 0: min(200, 240) = 200.
            float width = getWidth();
            float y = getHeight() * 0.53f;
            int displayWater = controller.values().optInt(0);
            int level = controller.values().optInt(2) >= 0
                    ? controller.values().optInt(2) : controller.values().optInt(1);
            boolean filling = controller.isFilling();
            boolean active = filling || level == displayWater;
            float full = displayWater == 0 ? width * 0.50f : width * 0.88f;
            float active2 = filling
                    ? Math.min(full, width * controller.getFillLevel()) : full;
            paint.setColor(getContext().getColor(R.color.zz_reading_paper));
            canvas.drawRoundRect(gap, gap, width - gap, getHeight() - gap,
                    gap * 2f, gap * 2f, paint);
            float startX = width * 0.23f;
            float endX = width * 0.88f;
            overlay.drawPipe(canvas, startX, y, endX, y);
            // max keeps the flow from ending left of its start when the fill level is low.
            if (active) overlay.drawWaterFlow(canvas, startX, y, Math.max(startX, active2), y);
            drawIcon(FlowBoardView.this, canvas, 2, width * 0.16f, y, width * 0.24f);
            drawIcon(FlowBoardView.this, canvas, 1, width * 0.87f, y - touchSize * 0.6f,
                    Math.min(startX, touchSize * 2.5f));
            // Sprite 3 appears only with index 0 at 1 and, while filling, once the fill passes
            // 0.88, the point where the flow reaches the pipe's end.
            if (active && displayWater == 1
                    && (!filling || controller.getFillLevel() > 0.88f)) {
                drawIcon(FlowBoardView.this, canvas, 3, width * 0.90f, y + touchSize * 0.8f,
                        touchSize * 0.50f);
            }
            paint.setColor(getContext().getColor(R.color.zz_game_ink));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text));
            canvas.drawText(getContext().getString(displayWater == 1
                            ? R.string.zz_sc_open : R.string.zz_sc_closed),
                    width * 0.50f, y + touchSize * 1.23f, paint);
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // size / 2 is integer division; e.g. touchSize 48 gives size 74 and a button centred
            // at half the width and 0.53 of the height.
            int size = Math.round(touchSize * 1.55f);
            int x = Math.round(getWidth() * 0.50f - size / 2);
            int y = Math.round(getHeight() * 0.53f - size / 2);
            // Measured here with exact specs because onMeasure above does not measure children.
            gateButton.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            gateButton.layout(x, y, x + size, y + size);
        }
    }

    /**
     * Card for one recorded value. It reads values() at index slot and draws the gate sprite,
     * sprite 1 and an open or closed marker with the value's label, or a dashed empty circle when
     * the value is negative.
     */
    public final class RecordSlotView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int slot;

        public RecordSlotView(Context context, int recordNumber) {
            super(context);
            // Holds 1 or 2: labels are read at slot - 1 and values() at slot.
            slot = recordNumber;
            // Marked important so the description set in updateState is announced for this plain
            // View.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float textSize = getResources().getDimension(R.dimen.zz_game_small_text);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0f, 0f, width, height, gap, gap, paint);
            paint.setColor(getContext().getColor(R.color.zz_game_ink));
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(config.optJSONArray("recordLabels238").optString(slot - 1),
                    width / 2f, textSize * 1.20f, paint);
            int water = controller.values().optInt(slot);
            float cy = textSize * 1.5f + touchSize * 0.65f;
            if (water >= 0) {
                drawGateIcon(FlowBoardView.this, canvas, water, width * 0.25f, cy,
                        Math.min(touchSize * 1.10f, width * 0.38f));
                drawIcon(FlowBoardView.this, canvas, 1, width * 0.75f, cy,
                        Math.min(touchSize * 1.2f, width * 0.4f));
                if (water == 1) {
                    drawIcon(FlowBoardView.this, canvas, 3, width * 0.90f, cy + touchSize * 0.35f,
                            touchSize * 0.36f);
                } else {
                    // Any value other than 1 gets a short bar in place of sprite 3.
                    paint.setStrokeWidth(gap * 0.4f);
                    canvas.drawLine(width * 0.85f, cy + touchSize * 0.4f,
                            width * 0.94f, cy + touchSize * 0.4f, paint);
                }
                paint.setTextSize(textSize);
                canvas.drawText(config.optJSONArray("waterLabels238").optString(water),
                        width / 2f, height - textSize * 0.3f, paint);
            } else {
                paint.setColor(getContext().getColor(R.color.zz_joy_edge));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(gap * 0.18f);
                paint.setPathEffect(new DashPathEffect(new float[]{gap, gap}, 0f));
                canvas.drawCircle(width / 2f, cy, touchSize * 0.42f, paint);
                // Path effect and style are reset so the border drawn next is solid.
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
            }
            // The border is inset by its own stroke width so it stays inside the view's edges.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(gap * 0.12f);
            paint.setColor(getContext().getColor(R.color.zz_joy_edge));
            canvas.drawRoundRect(gap * 0.12f, gap * 0.12f, width - gap * 0.12f,
                    height - gap * 0.12f, gap, gap, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
