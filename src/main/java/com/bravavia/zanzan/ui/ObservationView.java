/*
 * Shows a wind observation stage: a header with an observation summary and hear, read and stop
 * buttons, a drawn fan-and-paper-strip model, prompt text with a confirm option, and an off/on
 * switch row. All live state comes from the ObservationCallback: button taps call into it, and
 * refreshState rereads callback.state() to set labels, enabled flags and visibility. The read
 * button flips detailsVisible, which swaps the model for the prompt and confirm option on the next
 * refreshState. accepts stores a height limit, and onMeasure meets it by shrinking the model view.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ObservationView extends ActionPanelLayout implements IndexCheck {

    /**
     * Host-supplied state and actions. state() must return JSON with a "values" array whose first
     * entry is the selected switch (0 off, 1 on) and an int "seen" bitmask. progress() drives both
     * the strip wobble and the progress bar, and a negative value hides the bar.
     */
    public interface ObservationCallback {
        boolean setSwitch(int state);
        void listen();
        void stop();
        boolean read();
        JSONObject state();
        boolean isActive();
        boolean canHear();
        boolean isPlaying();
        float progress();
    }


    /**
     * Draws a frame image on the left, a sheet image on the right and a 16-segment strip hanging
     * from a pivot on the sheet, plus a progress bar along the bottom while observing.
     */
    public final class WindModelView extends View {
        public final Drawable frameDrawable = new ResourceDrawable(getContext(), "v372:w:0");
        public final Drawable sheetDrawable = new ResourceDrawable(getContext(), "v372:w:1");
        public final Drawable bladeDrawable = new ResourceDrawable(getContext(), "v372:w:2");
        public final Paint barPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        /**
         * The pivot is where the strip hangs from, and the tip is where its last segment ends;
         * both are recomputed on each onDraw.
         */
        public float pivotX, pivotY, tipX, tipY;

        public WindModelView(Context context) {
            super(context);
        }

        /**
         * Drawable bounds are integers, so the float rectangle is rounded to the nearest pixels
         * before drawing.
         */
        public void drawDrawable(Canvas canvas, Drawable drawable,
                                  float left, float top, float right, float bottom) {
            drawable.setBounds(
                    Math.round(left), Math.round(top),
                    Math.round(right), Math.round(bottom));
            drawable.draw(canvas);
        }

        /**
         * Everything is placed in fractions of the view size, so the model scales with the height
         * the parent assigns.
         */
        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            // The strip bends only when the first state value is 1; any other value, or a missing
            // entry read as 0, draws it hanging straight down.
            boolean open = callback.state().optJSONArray("values").optInt(0) == 1;

            // The frame keeps a 518:788 width-to-height ratio. At a 200px view height it is 154px
            // tall and about 101px wide, placed 3.5% in from the left and 18% down.
            float frameHeight = height * 0.77f;
            float frameWidth = 518f * frameHeight / 788f;
            drawDrawable(
                    canvas, frameDrawable,
                    width * 0.035f, height * 0.18f,
                    width * 0.035f + frameWidth, height * 0.18f + frameHeight);

            // The sheet starts at 61% of the width and 87% of the height, with a 470:907
            // width-to-height ratio.
            float sheetHeight = height * 0.87f;
            float sheetScale = sheetHeight / 907f;
            float sheetWidth = 470f * sheetScale;
            float left = width * 0.61f;
            float top = height * 0.04f;
            float availableWidth = width - dpToPx(4) - left;
            // If the sheet would overrun the right edge less a 4dp margin, it is scaled to fit
            // that width and bottom-aligned at 91% of the height. For example, at width 250,
            // height 200 and density 2, left is 152.5 and the room of 89.5 is below the natural
            // 90.2, so the scale becomes about 0.190 and top about 9.3.
            if (sheetWidth > availableWidth) {
                sheetScale = availableWidth / 470f;
                sheetHeight = 907f * sheetScale;
                sheetWidth = availableWidth;
                top = height * 0.91f - sheetHeight;
            }
            // The pivot is a fixed point on the sheet, offset 31 by 76 in unscaled units, so it
            // follows the sheet's scale and position.
            pivotX = left + 31f * sheetScale;
            pivotY = top + 76f * sheetScale;

            // The strip is 61% of the sheet height. Its half-width is 5.5% of that length but
            // never under 5dp, so it stays visible on small sheets.
            float bladeLength = sheetHeight * 0.61f;
            float bladeHalf = Math.max(dpToPx(5), bladeLength * 0.055f);
            // Progress from 0 to 1 sweeps the phase through three full sine cycles; negative
            // progress is clamped to phase 0.
            float simulated = Math.max(0f, callback.progress()) * 3.1415927f * 6f;
            float x = pivotX;
            float y = pivotY;
            // The paper strip is drawn as 16 segments that bend when the fan is on
            for (int index = 0; index < 16; index++) {
                // unit runs from 1/16 to 1, so segments further down the strip tilt more.
                float unit = (index + 1f) / 16f;
                // bend is each segment's angle from straight down, in radians. It grows to 0.5 at
                // the tip, plus a sine wobble whose amplitude also grows to 0.06 there; positive
                // angles move the next point to the right.
                float bend = open ? unit * 0.50f + (float) Math.sin(simulated + unit * 3f) * 0.06f * unit : 0f;
                float nextX = (float) Math.sin(bend) * bladeLength / 16 + x;
                float nextY = (float) Math.cos(bend) * bladeLength / 16 + y;
                // Subtracting 90 degrees turns the drawable's downward y axis to point along the
                // segment.
                float angle = (float) Math.toDegrees(Math.atan2(nextY - y, nextX - x)) - 90f;
                int save = canvas.save();
                canvas.translate(x, y);
                canvas.rotate(angle);
                canvas.scale(1f, (float) Math.hypot(nextX - x, nextY - y) / (bladeLength / 16));
                // Each segment is clipped to its own slot, one pixel longer at each end, so
                // rotated neighbours overlap without gaps.
                canvas.clipRect(-bladeHalf, -1, bladeHalf, bladeLength / 16 + 1);
                // The full-length blade image is shifted up by index segments, so this segment
                // shows only the index-th sixteenth of the image inside its clip. Together the
                // pieces rebuild the whole strip along the bent path.
                bladeDrawable.setBounds(
                        Math.round(-bladeHalf), Math.round(-bladeLength * index / 16),
                        Math.round(bladeHalf), Math.round(bladeLength - index * bladeLength / 16));
                bladeDrawable.draw(canvas);
                // Restoring the saved count undoes the translate, rotate, scale and clip before
                // the next segment sets its own transform from the updated x and y.
                canvas.restoreToCount(save);
                x = nextX;
                y = nextY;
            }
            tipX = x;
            tipY = y;

            // The sheet is drawn after the strip so it covers the strip's root at the pivot.
            drawDrawable(canvas, sheetDrawable, left, top, left + sheetWidth, top + sheetHeight);
            // The bar track spans 18% to 82% of the width, 2dp to 6dp above the bottom. The fill
            // covers progress times that 64% span, so progress 0.5 ends the fill at the middle.
            if (callback.isActive() && callback.progress() >= 0) {
                barPaint.setColor(0xffe6ddbc);
                canvas.drawRoundRect(
                        width * 0.18f, height - dpToPx(6),
                        width * 0.82f, height - dpToPx(2),
                        dpToPx(2), dpToPx(2), barPaint);
                barPaint.setColor(0xff75a778);
                canvas.drawRoundRect(
                        width * 0.18f, height - dpToPx(6),
                        width * (0.18f + callback.progress() * 0.64f), height - dpToPx(2),
                        dpToPx(2), dpToPx(2), barPaint);
            }
        }
    }
    /**
     * stateJson supplies only the prompt and explanation text; live state is read from
     * callback.state().
     */
    public final JSONObject stateJson;
    public final ObservationCallback callback;
    public final TextView promptView, readConfirmButton, summaryView;
    public final TextView[] switchButtons = new TextView[2];
    public final WindModelView windView;
    public final ImageButton hearButton, readButton, stopButton;
    /**
     * The height limit set through accepts; Integer.MAX_VALUE means unlimited and skips the second
     * measure pass.
     */
    public int maxHeight2 = Integer.MAX_VALUE;
    /**
     * While true, the prompt and confirm option replace the model and the switches are disabled.
     */
    public boolean detailsVisible;


    public ObservationView(
            Context context,
            JSONObject stateJson,
            ObservationCallback callback) {
        super(context);
        this.stateJson = stateJson;
        this.callback = callback;
        setTag("wind372-stage");

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        summaryView = createLabel("", 14);
        summaryView.setTag("w372-observations");
        header.addView(summaryView, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        // Hear and stop forward straight to the callback, while read only flips the local
        // detailsVisible flag.
        hearButton = createActionButton(
                ForestActionIcon.ForestAction.HEAR, "听观察要求", "sn-listen", callback::listen);
        readButton = createActionButton(
                ForestActionIcon.ForestAction.READ, "看观察要求", "w372-read",
                () -> detailsVisible = !detailsVisible);
        stopButton = createActionButton(
                ForestActionIcon.ForestAction.STOP, "停止播放或观察", "sn-stop", callback::stop);
        header.addView(hearButton, new LinearLayout.LayoutParams(
                dpToPx(48), dpToPx(48)));
        header.addView(readButton, new LinearLayout.LayoutParams(
                dpToPx(48), dpToPx(48)));
        header.addView(stopButton, new LinearLayout.LayoutParams(
                dpToPx(48), dpToPx(48)));
        addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        windView = new WindModelView(context);
        windView.setTag("w372-model");
        // Font scales above 1.2 start the model at 180dp instead of 200dp; onMeasure resets it to
        // 200dp before each measure.
        int defaultWindHeight = dpToPx(
                getResources().getConfiguration().fontScale > 1.2f ? 180 : 200);
        addView(windView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, defaultWindHeight));

        promptView = createLabel(
                stateJson.optString("prompt")
                        + "\n"
                        + stateJson.optString("explanation"), 15);
        addView(promptView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The details close only if callback.read() reports success.
        readConfirmButton = createOptionView("我看到了", "sn-read", () -> {
            if (callback.read()) detailsVisible = false;
        });
        addView(readConfirmButton, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout controlRow = new LinearLayout(context);
        for (int index = 0; index < 2; index++) {
            // Copied into a final local so each lambda keeps its own switch value: 0 for the off
            // button and 1 for the on button.
            final int value = index;
            switchButtons[index] = createOptionView(
                    index == 0 ? "关" : "开", "w372-switch:" + index, () ->
                            callback.setSwitch(value));
            controlRow.addView(switchButtons[index],
                    new LinearLayout.LayoutParams(0, dpToPx(52), 1));
        }
        addView(controlRow, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Runs once so the initial enabled and visible states match the callback before the first
        // layout.
        refreshState();
    }

    @Override
    public boolean accepts(int max) {
        // A zero or negative max means no limit. An unchanged limit returns false without
        // relayout; otherwise the limit is stored and layout is forced up the tree.
        int normalizedMax = max > 0 ? max : Integer.MAX_VALUE;
        if (normalizedMax == maxHeight2) return false;
        maxHeight2 = normalizedMax;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each measure starts from the full 200dp model, so the limit is computed against the
        // natural height rather than a previously shrunk one.
        windView.getLayoutParams().height = dpToPx(200);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (maxHeight2 < Integer.MAX_VALUE && windView.getVisibility() == VISIBLE) {
            // fixed is the height of everything except the model, and the model gets what remains
            // under the limit, clamped to 96dp–200dp. At density 1 with a 420 measure and a 200
            // model, fixed is 220: a 350 limit gives 130, while a 250 limit still gets 96 and
            // leaves the view over its limit.
            int fixed = getMeasuredHeight() - windView.getMeasuredHeight();
            int windHeight = Math.max(
                    dpToPx(96), Math.min(dpToPx(200), maxHeight2 - fixed));
            windView.getLayoutParams().height = windHeight;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void refreshState() {
        JSONObject state = callback.state();
        JSONArray values = state.optJSONArray("values");
        // values[0] is the selected switch. In seen, bit 1 marks the off state as observed and bit
        // 2 the on state.
        int selected = values.optInt(0);
        int seen = state.optInt("seen");
        summaryView.setText("观察记录\n关 "
                + ((seen & 1) != 0 ? "✓" : "○")
                + "   开 "
                + ((seen & 2) != 0 ? "✓" : "○"));
        summaryView.setContentDescription("关闭状态"
                + ((seen & 1) != 0 ? "已观察" : "未观察")
                + "，打开状态"
                + ((seen & 2) != 0 ? "已观察" : "未观察"));

        for (int index = 0; index < 2; index++) {
            switchButtons[index].setSelected(selected == index);
            // Switches accept taps only when interaction and hearing are allowed and the details
            // are closed.
            switchButtons[index].setEnabled(
                    canInteract()
                            && callback.canHear()
                            && !detailsVisible);
            switchButtons[index].setContentDescription(
                    (index == 0 ? "关闭" : "打开")
                            + "虚拟风扇"
                            + (selected == index ? "，当前状态" : ""));
        }
        hearButton.setEnabled(canInteract()
                && callback.canHear());
        readButton.setEnabled(canInteract()
                && callback.canHear());
        stopButton.setEnabled(callback.isPlaying()
                && callback.isActive());
        // INVISIBLE rather than GONE keeps the stop button's 48dp slot, so the other header
        // buttons do not shift when observation starts or ends.
        stopButton.setVisibility(callback.isActive() ? VISIBLE : INVISIBLE);
        promptView.setVisibility(detailsVisible ? VISIBLE : GONE);
        readConfirmButton.setVisibility(detailsVisible ? VISIBLE : GONE);
        readConfirmButton.setEnabled(canInteract()
                && callback.canHear());
        // The model and the details are never shown together.
        windView.setVisibility(detailsVisible ? GONE : VISIBLE);
        windView.setContentDescription(selected == 0
                ? "虚拟风扇关闭，纸条向下垂着"
                : "虚拟风扇打开，纸条向右飘动");
        windView.invalidate();
    }

    @Override
    public boolean isActionable() {
        // Checks callback for null first; otherwise the view is actionable only while the callback
        // is playing.
        return callback != null && callback.isPlaying();
    }

    @Override
    public Object currentState() {
        return callback.state();
    }

    /**
     * Redraws only the model, for progress updates that do not need refreshState.
     */
    public void redrawWindModel() {
        windView.invalidate();
    }
}
