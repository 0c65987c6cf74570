/*
 * Builds a puzzle panel where the user switches three valves on or off, runs the plan, and watches
 * water use compared with a baseline and a budget. The valve state, play state and progress are
 * owned by the PanelCallbacks controller. Clicks and buttons call into the controller and then
 * refreshState, which pushes that state into labels, enabled flags and accessibility text. The
 * nested gauge and valve views read the controller and config directly in onDraw, so invalidating
 * them is enough to show new state. Config supplies "prompt", "required", "baseline" and "budget".
 * accepts() records the width, and onMeasure uses it to choose compact sizes.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONObject;

public final class WaterStageView extends ActionPanelLayout implements IndexCheck {
    /**
     * The single source of valve values, progress and play state. The views keep no copy of these.
     */
    public final PanelView.PanelCallbacks controller;
    public final JSONObject config;
    /**
     * Filled in the constructor. Child 0 of each column must be the ValveView and child 1 the
     * status TextView, because onMeasure and refreshState cast by position.
     */
    public final View[] valveRows = new View[3];
    public final LinearLayout valveList;
    public final WaterGaugeView gaugeView;
    public final TextView runButton;
    public final TextView promptView;
    public final ImageButton readButton;
    public final ImageButton hearButton;
    public final TextView toggleLabel;
    /**
     * Toggled by the read button. When true, refreshState shows only the prompt and hides the
     * valves and gauge.
     */
    public boolean fullView;
    /**
     * Integer.MAX_VALUE means no usable width has been reported, which onMeasure treats as the
     * non-compact layout.
     */
    public int layoutWidth = Integer.MAX_VALUE;
    /**
     * String form of the last values seen by refreshState. A change clears any press state.
     */
    public String lastStatus = "";
    /**
     * Text appended under the prompt. messageFor sets it.
     */
    public String message = "";

    public WaterStageView(android.content.Context context, JSONObject config, PanelView.PanelCallbacks controller) {
        super(context);
        this.config = config;
        this.controller = controller;
        setTag("water381-stage");

        LinearLayout row = new LinearLayout(context);
        toggleLabel = createLabel("点龙头开关", 12);
        row.addView(toggleLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The same button stops playback while playing and starts listening otherwise.
        hearButton = createActionButton(ForestActionIcon.ForestAction.HEAR, "听原任务", "w381-hear",
                () -> {
                    if (controller.isPlaying()) {
                        controller.stop();
                    } else {
                        controller.startHear();
                    }
                });
        readButton = createActionButton(ForestActionIcon.ForestAction.READ, "查看完整任务", "w381-read",
                () -> fullView = !fullView);
        row.addView(hearButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        row.addView(readButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        addView(row);

        promptView = createLabel(config.optString("prompt"), 15);
        addView(promptView);

        valveList = new LinearLayout(context);
        // Each column stacks the valve drawing over a status label. The status tag is what
        // refreshState looks up with findViewWithTag.
        for (int index = 0; index < 3; index++) {
            LinearLayout valve = new LinearLayout(context);
            valve.setOrientation(LinearLayout.VERTICAL);
            valve.setBackground(buildStateBackground());
            valve.addView(new ValveView(context, index),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(100)));
            TextView status = createLabel("", 13);
            status.setTag("w381-status:" + index);
            status.setMinHeight(dpToPx(48));
            valve.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            valve.setTag("nl-valve:" + index);
            valve.setFocusable(true);
            final int finalIndex = index;
            // Flips the stored value between 0 and 1 (1 - 0 = 1, 1 - 1 = 0) and passes it with the
            // index to select. refreshState runs even when the click is refused, so the view still
            // matches the controller.
            valve.setOnClickListener(v -> {
                if (canInteract() && controller.canAct()) {
                    int values = 1 - controller.values().optInt(finalIndex);
                    controller.select(values, finalIndex);
                }
                refreshState();
            });
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dpToPx(3), 0, dpToPx(3), 0);
            valveList.addView(valve, params);
            valveRows[index] = valve;
        }
        addView(valveList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        gaugeView = new WaterGaugeView(context);
        gaugeView.setTag("w381-gauge");
        addView(gaugeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(65)));

        // Doubles as a stop button while playing. refreshState switches its label.
        runButton = createOptionView("运行看看", "nl-run", () -> {
            if (controller.isPlaying()) {
                controller.stop();
            } else {
                controller.run();
            }
        });
        addView(runButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48)));
        // Syncs labels and enabled states with the controller before the first draw.
        refreshState();
    }

    @Override
    public boolean accepts(int width) {
        int value = width > 0 ? width : Integer.MAX_VALUE;
        if (value == layoutWidth) {
            return false;
        }
        layoutWidth = value;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public boolean isActionable() {
        // Stays actionable during playback so the stop action remains reachable.
        return controller.canAct() || controller.isPlaying();
    }

    @Override
    public Object currentState() {
        return controller.values();
    }

    @Override
    public void onDetachedFromWindow() {
        clearPress();
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Below 450dp the valve art shrinks from 100 to 64dp, the status minimum from 48 to 24dp
        // and the gauge from 65 to 48dp. The layout params are changed before super.onMeasure so
        // this same pass uses them.
        boolean compact = layoutWidth < dpToPx(450);
        for (View view : valveRows) {
            LinearLayout valve = (LinearLayout) view;
            valve.getChildAt(0).getLayoutParams().height = dpToPx(compact ? 64 : 100);
            TextView status = (TextView) valve.getChildAt(1);
            status.setMinHeight(dpToPx(compact ? 24 : 48));
            status.setPadding(dpToPx(3), dpToPx(2), dpToPx(3), dpToPx(2));
        }
        gaugeView.getLayoutParams().height = dpToPx(compact ? 48 : 65);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void refreshState() {
        String status = controller.values().toString();
        if (!status.equals(lastStatus)) {
            clearPress();
            lastStatus = status;
        }
        // Valves and the read button accept input only when both the panel and the controller
        // allow it.
        boolean idle = canInteract() && controller.canAct();
        String base = config.optString("prompt");
        promptView.setText(base + (message.isEmpty() ? "" : "\n\n" + message));
        promptView.setVisibility(fullView ? VISIBLE : GONE);
        valveList.setVisibility(fullView ? GONE : VISIBLE);
        gaugeView.setVisibility(fullView ? GONE : VISIBLE);
        readButton.setEnabled(idle);
        // Hear and run stay enabled during playback even when not idle, so they can act as stop
        // buttons.
        hearButton.setEnabled(idle || (canInteract() && controller.isPlaying()));
        runButton.setEnabled(idle || (canInteract() && controller.isPlaying()));
        runButton.setText(controller.isPlaying() ? "停止" : "运行看看");

        // A value of 1 marks the valve open. This drives the selected state, the status label and
        // the spoken description, and the description also says whether the step needs water
        // according to "required".
        for (int index = 0; index < 3; index++) {
            boolean enabled = controller.values().optInt(index) == 1;
            valveRows[index].setEnabled(idle);
            valveRows[index].setSelected(enabled);
            ((TextView) findViewWithTag("w381-status:" + index))
                    .setText((index + 1) + " · " + (enabled ? "开" : "关"));
            valveRows[index].setContentDescription("第" + (index + 1) + "步，"
                    + (config.optJSONArray("required").optBoolean(index) ? "需要接水" : "不用接水")
                    + "，当前" + (enabled ? "开" : "关") + "，点一下开关");
            // The ValveView draws from the controller rather than from its parent's selected flag,
            // so it needs its own invalidate.
            valveRows[index].invalidate();
            ((ViewGroup) valveRows[index]).getChildAt(0).invalidate();
        }
        gaugeView.invalidate();
        toggleLabel.setText(controller.isPlaying() ? "观察用水变化" : "点龙头开关");
    }

    /**
     * Builds a new drawable on every call from the key "v381:" plus the index, and stretches it to
     * the rounded bounds.
     */
    public void drawIcon(Canvas canvas, int index, float left, float top, float right, float bottom) {
        Drawable drawable = new ResourceDrawable(getContext(), "v381:" + index);
        drawable.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        drawable.draw(canvas);
    }

    /**
     * Always stores the fallback in message, which is what the prompt later shows. The return
     * value is a short text for the listed resource ids, and any other id returns the fallback
     * itself.
     */
    public String messageFor(int resId, String fallback) {
        message = fallback;
        if (resId == R.string.zz_nl_run_done) return "运行完成，可确认";
        if (resId == R.string.zz_water_replay) return "先运行看看";
        if (resId == R.string.zz_nl_run_first) return "先运行看看";
        if (resId == R.string.zz_water_missing) return "接水那一步要开";
        if (resId == R.string.zz_water_over_budget) return "关掉不用水的步骤";
        if (resId == R.string.zz_sort_unsaved) return "未保存，请重试";
        if (resId == R.string.zz_workshop_round_ok) return "这轮完成";
        if (resId == R.string.zz_workshop_complete) return "完成了";
        if (resId == R.string.zz_nl_heard) return "听完了，来试试";
        if (resId == R.string.zz_sc_voice_fail) return "没听清，点重听";
        return fallback;
    }

    /**
     * Draws a summary line and two rows of cells: the top row for the current plan's cost and the
     * bottom row for the baseline. The number of cells per row equals the baseline.
     */
    public final class WaterGaugeView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public WaterGaugeView(android.content.Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // Progress is clamped to 0..1 for filling. A raw negative progress is read as not yet
            // run, so the summary shows only the budget.
            float progress = Math.max(0f, Math.min(1f, controller.progress()));
            int optimized = GameExperienceView.totalCost(config, controller.values());
            int original = config.optInt("baseline");
            int budget = config.optInt("budget");
            paint.setTextSize(dpToPx(11));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(0xFF5D472C);
            String summary = controller.progress() < 0f ? "目标：最多 " + budget + " 份水"
                    : "这次 " + (int) (optimized * progress) + " 份 / 目标 " + budget + " 份";
            canvas.drawText(summary, dpToPx(5), height * 0.24f, paint);

            for (int row = 0; row < 2; row++) {
                int steps = row == 0 ? optimized : original;
                float y = height * (row == 0 ? 0.38f : 0.70f);
                // Cells start at 34% of the width, are spaced 14.5% apart and are each 10% wide.
                // Example: index 2 starts at 63%.
                for (int index = 0; index < original; index++) {
                    float left = width * (0.34f + index * 0.145f);
                    paint.setColor(0xFFD9E4DB);
                    canvas.drawRoundRect(new RectF(left, y, left + width * 0.10f, y + height * 0.18f),
                            dpToPx(3), dpToPx(3), paint);
                    // The fill count truncates. Example: at progress 0.5, a cost of 3 fills 1 cell
                    // and a baseline of 5 fills 2. The top row never draws more than the
                    // baseline's cell count.
                    int filled = (int) (steps * progress);
                    if (index < filled) {
                        paint.setColor(row == 0 ? 0xFF67AEB5 : 0xFFAECBD0);
                        canvas.drawRoundRect(new RectF(left, y, left + width * 0.10f,
                                        y + height * 0.18f), dpToPx(3), dpToPx(3), paint);
                    }
                }
                paint.setColor(0xFF5D472C);
                canvas.drawText(row == 0 ? "这次" : "原来", dpToPx(5), y + height * 0.16f, paint);
            }
            // Rebuilt on every draw. It reports the run as done only once raw progress reaches 1.
            setContentDescription("用水计划" + optimized + "份，原来" + original
                    + "份，目标不超过" + budget + "份；"
                    + (controller.progress() >= 1f ? "已运行" : "需要运行确认"));
        }
    }

    /**
     * Hidden from accessibility because the parent column carries the spoken description.
     */
    public final class ValveView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int index;

        public ValveView(android.content.Context context, int index) {
            super(context);
            this.index = index;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            boolean open = controller.values().optInt(index) == 1;
            boolean required = config.optJSONArray("required").optBoolean(index);
            drawIcon(canvas, 8, width * 0.12f, height * 0.02f, width * 0.86f, height * 0.54f);
            if (open) {
                paint.setColor(0xFF5DA9BD);
                paint.setStrokeWidth(dpToPx(2));
                // Negative progress is clamped to 0, so the drops stand still. Each drop's offset
                // (progress*3 + drop*0.23) mod 1 places it within the 49%–68% height band.
                // Example: progress 0.1 with drop 1 gives 0.53, so y ≈ 0.59 of the height.
                float phase = Math.max(0f, controller.progress());
                for (int drop = 0; drop < 3; drop++) {
                    float y = height * (0.49f + ((phase * 3f + drop * 0.23f) % 1f) * 0.19f);
                    canvas.drawLine(width * 0.73f, y, width * 0.73f, y + dpToPx(4), paint);
                }
            }
            // A step that needs water gets icon 7 in the lower right; otherwise a flat grey oval
            // is drawn there.
            if (required) {
                drawIcon(canvas, 7, width * 0.45f, height * 0.66f, width * 0.98f, height * 0.99f);
            } else {
                paint.setColor(0xFFBACAC0);
                canvas.drawOval(new RectF(width * 0.50f, height * 0.85f, width * 0.95f, height * 0.94f),
                        paint);
            }
            paint.setColor(0xFF5D472C);
            paint.setTextSize(dpToPx(10));
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(required ? "接水" : "不用水", width * 0.025f, height * 0.85f, paint);
            // The short green bar is drawn only while the valve is closed.
            if (!open) {
                paint.setColor(0xFF477F66);
                paint.setStrokeWidth(dpToPx(2));
                canvas.drawLine(width * 0.20f, height * 0.18f, width * 0.41f, height * 0.18f, paint);
            }
        }
    }
}
