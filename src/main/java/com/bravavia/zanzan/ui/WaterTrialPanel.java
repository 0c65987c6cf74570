/*
 * Runs a water-filling comparison panel. The left cup is a fixed reference from config "base", and
 * the right cup shows the controller's "values", which the player changes with three dials, runs
 * with a start/stop button, and then judges with three answer buttons. The TrialController holds
 * all trial state: click listeners call setValue, run, stop or reset, and then refreshUi re-reads
 * state(), isRunning() and getProgress() to update enabled, selected and spoken text. The panel's
 * own dispatchTouchEvent handles touches, turning one finger going down and up on an enabled child
 * into performClick. The chart and buttons are inner classes that share one Paint, so each draw
 * sets every paint property it relies on.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WaterTrialPanel extends ViewGroup {
    /**
     * Owns the trial. state() must hold a "values" array whose slots 0 to 2 are the right cup's
     * levels, each 1 to 3, because the panel looks up levelNames[i][value - 1].
     */
    public interface TrialController {
        JSONObject state();

        boolean isRunning();

        float getProgress();

        boolean canStart();

        // Slot 3 of the state values holds the chosen comparison.
        boolean setValue(int value, int index);

        void run();

        void stop();

        void reset();
    }

    /**
     * Index order matches slots 0 to 2 of both value arrays: flow, duration and cup width, as
     * levelRatio uses them.
     */
    public static final String[] dimensionNames = new String[]{"流量", "时长", "杯宽"};
    public static final String[][] levelNames = new String[][]{{"小", "中", "大"}, {"短", "中", "长"}, {"窄", "中", "宽"}};
    /**
     * Answer by index: 0 means the right cup is lower, 1 level, 2 higher. The answer buttons draw
     * right bars of 7, 14 and 23 dp against a 14 dp left bar to match.
     */
    public static final String[] compareLabels = new String[]{"右边低", "一样高", "右边高"};

    public final JSONObject config;
    public final TrialController controller;
    public final WaterChartView waterView;
    public final TextView hintView;
    public final TextView captionView;
    public final TrialButton sourceButton;
    public final TrialButton runButton;
    public final TrialButton[] dialButtons = new TrialButton[3];
    public final TrialButton[] resultButtons = new TrialButton[3];
    /**
     * Slots 0 to 2 are the dial icons in dimension order; slot 3 is the guide icon on the source
     * button.
     */
    public final Drawable[] icons = new Drawable[4];
    /**
     * One Paint for the panel, the chart and every button. Code that sets a shader or path effect
     * clears it again afterwards so later draws don't inherit it.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Child hit by the current gesture's down event, or null when no press is active.
     */
    public View pressedView;
    public float downX;
    public float downY;
    /**
     * Controller snapshot taken at down; a different snapshot on a later event cancels the press.
     */
    public String pressKey;
    /**
     * Mirrors window focus; false blocks every listener, and refreshUi then disables the buttons.
     */
    public boolean windowFocused = true;
    /**
     * statusText is what the caption shows and lastMessage is the full message read aloud; both
     * empty means the automatic caption is used.
     */
    public String statusText = "";
    public String lastMessage = "";

    public WaterTrialPanel(Context context, JSONObject config, TrialController controller) {
        super(context);
        this.config = config;
        this.controller = controller;
        setTag("trial264-panel");
        setWillNotDraw(false);
        String[] iconNames = new String[]{"v264:faucet", "v264:timer", "v264:cup", "v264:guide"};
        for (int i = 0; i < iconNames.length; i++) {
            icons[i] = new ResourceDrawable(context, iconNames[i]);
        }

        hintView = createLabel(context, 14);
        // config "target" must be 0 to 2, since it indexes dimensionNames here and picks the
        // selected dial in refreshUi.
        hintView.setText("只改" + dimensionNames[config.optInt("target")] + "，比较水位");
        hintView.setContentDescription(config.optString("speech"));
        addView(hintView);

        sourceButton = new TrialButton(context, 0, 0);
        sourceButton.setTag("nl-source");
        // Stops a running trial, or resets it when starting is allowed. The focus check is
        // repeated here because performClick can also arrive through accessibility actions, not
        // only from dispatchTouchEvent.
        sourceButton.setOnClickListener(ignored -> {
            if (!windowFocused) return;
            clearMessage();
            if (controller.isRunning()) controller.stop();
            else if (controller.canStart()) controller.reset();
            refreshUi();
        });
        addView(sourceButton);

        waterView = new WaterChartView(context);
        waterView.setTag("trial264-water");
        addView(waterView);

        for (int i = 0; i < 3; i++) {
            final int index = i;
            dialButtons[i] = new TrialButton(context, 1, i);
            dialButtons[i].setTag("nl-dial:" + i);
            dialButtons[i].setOnClickListener(ignored -> {
                if (!canInteract()) return;
                clearMessage();
                // Cycles the right cup's level 1 → 2 → 3 → 1 through value % 3 + 1; a missing
                // value reads as 0 and becomes 1.
                int nextValue = controller.state().optJSONArray("values").optInt(index) % 3 + 1;
                // Feedback text appears only when the controller accepts the value and config
                // "visualFeedback417" is true.
                if (controller.setValue(nextValue, index) && config.optBoolean("visualFeedback417"))
                    showMessage("右边" + dimensionNames[index] + "已调为" + levelNames[index][nextValue - 1]);
                refreshUi();
            });
            addView(dialButtons[i]);
        }

        runButton = new TrialButton(context, 2, 0);
        runButton.setTag("nl-run");
        runButton.setOnClickListener(ignored -> {
            if (!windowFocused) return;
            clearMessage();
            if (controller.isRunning()) controller.stop();
            else if (controller.canStart()) controller.run();
            refreshUi();
        });
        addView(runButton);

        for (int i = 0; i < 3; i++) {
            final int index = i;
            resultButtons[i] = new TrialButton(context, 3, i);
            resultButtons[i].setTag("nl-result:" + i);
            resultButtons[i].setOnClickListener(ignored -> {
                // Answers count only after filling has finished (progress at least 1); the answer
                // index goes into slot 3.
                if (!(canInteract() && controller.getProgress() >= 1)) return;
                clearMessage();
                controller.setValue(index, 3);
                refreshUi();
            });
            addView(resultButtons[i]);
        }

        captionView = createLabel(context, 12);
        captionView.setTag("nl-caption");
        captionView.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(captionView);
        // The first refresh sets enabled, selected and caption state before anything is drawn.
        refreshUi();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measureExactly(sourceButton, dp(54), dp(48));
        measureExactly(hintView, width - dp(54), dp(48));
        measureExactly(waterView, width, dp(146));
        for (TrialButton button : dialButtons) measureExactly(button, width / 3, dp(82));
        measureExactly(runButton, width, dp(44));
        for (TrialButton button : resultButtons) measureExactly(button, width / 3, dp(68));
        measureExactly(captionView, width, dp(44));
        setMeasuredDimension(width, dp(432));
    }

    public void measureExactly(View view, int width, int height) {
        // The width is raised to at least 1 so the hint stays measurable when the panel is
        // narrower than the 54 dp source button.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int y = 0;
        sourceButton.layout(0, y, dp(54), y + dp(48));
        hintView.layout(dp(54), y, width, y + dp(48));
        y += dp(48);
        waterView.layout(0, y, width, y + dp(146));
        y += dp(146);
        // Column edges use width * i / 3 so the three cells tile the whole width. At 1000 px they
        // span 0–333, 333–666 and 666–1000.
        for (int i = 0; i < 3; i++) dialButtons[i].layout(width * i / 3, y, width * (i + 1) / 3, y + dp(82));
        y += dp(82);
        runButton.layout(0, y, width, y + dp(44));
        y += dp(44);
        for (int i = 0; i < 3; i++) resultButtons[i].layout(width * i / 3, y, width * (i + 1) / 3, y + dp(68));
        y += dp(68);
        captionView.layout(0, y, width, y + dp(44));
    }

    public final class WaterChartView extends View {
        public WaterChartView(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        /**
         * Scales the drawing so the cup that ends higher fills 0.8 of 70 dp, i.e. 56 dp, at full
         * progress. Durations are at most 3, so levelRatio at level 3 is each cup's final ratio.
         */
        public float scale() {
            JSONArray states = controller.state().optJSONArray("values");
            JSONArray base = config.optJSONArray("base");
            return .8f / Math.max(levelRatio(states, 3), levelRatio(base, 3));
        }

        /**
         * Shared fill clock: progress clamped to 0..1 times the longer of the two durations. At
         * progress 0.5 with durations 2 and 3 it is 1.5. levelRatio then caps each cup at its own
         * duration, so the shorter run stops rising first.
         */
        public float animatedLevel() {
            JSONArray states = controller.state().optJSONArray("values");
            JSONArray base = config.optJSONArray("base");
            return Math.max(0, Math.min(1, controller.getProgress())) * Math.max(states.optInt(1), base.optInt(1));
        }

        /**
         * Example: base {2,2,2} and values {3,2,1} give final ratios 0.222 and 0.667, so scale is
         * 1.2. At full progress the right water is 70 × 1.2 × 0.667 = 56 dp and the left is about
         * 18.7 dp.
         */
        public float barHeight(JSONArray values) {
            return dp(70) * scale() * levelRatio(values, animatedLevel());
        }

        public float barWidth(JSONArray values) {
            // Width levels 1, 2 and 3 give cups 23, 46 and 69 dp wide.
            return dp(23) * values.optInt(2);
        }

        @Override
        public void onDraw(Canvas canvas) {
            JSONArray base = config.optJSONArray("base");
            JSONArray states = controller.state().optJSONArray("values");
            float width = getWidth(), amount = animatedLevel(), bottom = dp(134), top = dp(64);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffeaf5ee);
            canvas.drawRoundRect(dp(3), dp(2), width - dp(3), getHeight() - dp(2), dp(12), dp(12), paint);
            setupTextPaint(12);
            canvas.drawText("左边参照", width * .25f, dp(24), paint);
            canvas.drawText("右边试试", width * .75f, dp(24), paint);
            for (int side = 0; side < 2; side++) {
                JSONArray values = side == 0 ? base : states;
                float center = width * (side == 0 ? .25f : .75f);
                float barWidth = barWidth(values), barHeight = barHeight(values);
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(
                        center - barWidth / 2, 0, center + barWidth / 2, 0,
                        new int[]{0xffd8ece8, 0xfffafef9, 0xfff5fbf8, 0xffc9e1dd}, new float[]{0, .18f, .8f, 1},
                        Shader.TileMode.CLAMP));
                canvas.drawRoundRect(center - barWidth / 2, top, center + barWidth / 2, bottom, dp(4), dp(4), paint);
                // The shader is cleared so the water and outlines below use plain colours.
                paint.setShader(null);
                paint.setColor(0xff6fc7da);
                // Water rises from the cup's bottom; nothing is drawn while its height is 0.
                if (barHeight > 0)
                    canvas.drawRect(center - barWidth / 2 + dp(2), bottom - barHeight,
                            center + barWidth / 2 - dp(2), bottom - dp(1), paint);
                paint.setColor(0xff74999a);
                paint.setStrokeWidth(dp(1));
                // Three tick marks 17.5 dp apart on the cup's left wall.
                for (int i = 1; i <= 3; i++) {
                    float y = top + dp(17.5f) * i;
                    canvas.drawLine(center - barWidth / 2, y, center - barWidth / 2 + dp(5), y, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawRoundRect(center - barWidth / 2, top, center + barWidth / 2, bottom, dp(4), dp(4), paint);
                paint.setColor(0xffc79d4d);
                canvas.drawOval(center - barWidth / 2, top - dp(3), center + barWidth / 2, top + dp(3), paint);
                paint.setStyle(Paint.Style.FILL);
                // The faucet icon sits left of the cup centre, shifted by 7/8 of its own size.
                float faucetSize = dp(40), faucetLeft = center - faucetSize * .875f, faucetTop = dp(27);
                icons[0].setBounds((int) faucetLeft, (int) faucetTop, (int) (faucetLeft + faucetSize),
                        (int) (faucetTop + faucetSize));
                icons[0].draw(canvas);
                // A stream is drawn only while running, with progress in [0, 1), and while this
                // cup is still below its own duration. Its thickness is flow + 1 dp (flow 3 gives
                // 4 dp), and it falls from the faucet to the water surface.
                if (controller.isRunning() && controller.getProgress() >= 0 && controller.getProgress() < 1
                        && amount < values.optInt(1)) {
                    paint.setColor(0xff6fc7da);
                    paint.setStrokeWidth(dp(values.optInt(0) + 1));
                    canvas.drawLine(center, dp(55), center, bottom - barHeight, paint);
                    paint.setStrokeWidth(dp(1));
                }
            }
            if (controller.getProgress() >= 1) {
                // Dashed guide at the reference water level
                float y = bottom - barHeight(base);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff739d8a);
                paint.setStrokeWidth(dp(1));
                paint.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(4)}, 0));
                canvas.drawLine(width * .25f, y, width * .75f, y, paint);
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * kind 0 is the source/guide button, 1 a dial, 2 run/stop and 3 an answer; index selects the
     * dimension or the answer.
     */
    public final class TrialButton extends View {
        public final int kind;
        public final int index;

        public TrialButton(Context context, int kind, int index) {
            super(context);
            this.kind = kind;
            this.index = index;
            setFocusable(true);
            setClickable(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            // Only a selected answer button gets the green fill; selection on the other kinds
            // shows only as an outline.
            paint.setColor(isSelected() && kind == 3 ? 0xffd7e8c7 : 0xfff6ecd3);
            canvas.drawRoundRect(dp(3), dp(3), width - dp(3), height - dp(3), dp(12), dp(12), paint);
            // Outlines mark selected, pressed or focused buttons. On dials the selected one is the
            // target dimension, drawn in a separate colour.
            if (isSelected() || isPressed() || isFocused()) {
                paint.setColor(kind == 1 ? 0xffb58a34 : 0xff4e7955);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawRoundRect(dp(3), dp(3), width - dp(3), height - dp(3), dp(12), dp(12), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            setupTextPaint(12);
            // Disabled buttons get grey text. This must come after setupTextPaint, which resets
            // the colour.
            if (!isEnabled()) paint.setColor(0xff8f917d);
            if (kind == 0) {
                drawIcon(canvas, icons[3], width / 2, height / 2, dp(44));
                paint.setColor(0xff316e59);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                // A short 130° arc at the bottom-right corner, next to the centred guide icon.
                canvas.drawArc(width - dp(14), height - dp(20), width - dp(4), height - dp(4), -65, 130, false,
                        paint);
                paint.setStyle(Paint.Style.FILL);
            } else if (kind == 1) {
                JSONArray states = controller.state().optJSONArray("values");
                JSONArray base = config.optJSONArray("base");
                canvas.drawText(dimensionNames[index], width / 2, dp(23), paint);
                drawIcon(canvas, icons[index], width * .27f, dp(46), dp(34));
                // The right cup's current level; the line below shows the reference level in
                // smaller text.
                canvas.drawText(levelNames[index][states.optInt(index) - 1], width * .71f, dp(52), paint);
                paint.setTextSize(dp(10) * fontScale());
                canvas.drawText("左：" + levelNames[index][base.optInt(index) - 1], width / 2, height - dp(7),
                        paint);
            } else if (kind == 2) {
                float x = width * .30f, y = height / 2f;
                // A square while running, since a click will stop; otherwise a play triangle.
                if (controller.isRunning()) canvas.drawRect(x - dp(6), y - dp(6), x + dp(6), y + dp(6), paint);
                else {
                    Path play = new Path();
                    play.moveTo(x - dp(5), y - dp(8));
                    play.lineTo(x + dp(8), y);
                    play.lineTo(x - dp(5), y + dp(8));
                    play.close();
                    canvas.drawPath(play, paint);
                }
                canvas.drawText(controller.isRunning() ? "停止" : "开始接水", width * .57f, height * .64f, paint);
            } else {
                float size = dp(12), baseHeight = dp(32);
                paint.setColor(isEnabled() ? 0xff5cb4c5 : 0xffb6c5c3);
                canvas.drawRect(width * .36f - size / 2, baseHeight - dp(14), width * .36f + size / 2,
                        baseHeight, paint);
                // Right-hand bar heights for lower, equal and higher, drawn against the fixed 14
                // dp left bar.
                float[] ratios = new float[]{7, 14, 23};
                canvas.drawRect(width * .64f - size / 2, baseHeight - dp(ratios[index]), width * .64f + size / 2,
                        baseHeight, paint);
                setupTextPaint(11);
                // setupTextPaint reset the colour again, so the disabled grey is reapplied for the
                // label.
                if (!isEnabled()) paint.setColor(0xff8f917d);
                canvas.drawText(compareLabels[index], width / 2, height - dp(12), paint);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX(), y = event.getY();
        // Cancel, a second finger, more than one pointer, or lost focus ends any press; the event
        // is still consumed.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1 || !windowFocused) {
            cancelPress();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            cancelPress();
            // Every child is hit-tested. A later match would replace an earlier one, though the
            // laid-out children don't overlap. isPointInView also requires the child to be
            // enabled.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.isClickable() && isPointInView(child, x, y)) pressedView = child;
            }
            // Returning false on down means the rest of this gesture is not delivered to this
            // panel.
            if (pressedView == null) return false;
            pressedView.setPressed(true);
            downX = x;
            downY = y;
            pressKey = pressSnapshot();
            return true;
        }
        if (pressedView != null) {
            // Any change to the controller state or running flag during the press cancels it.
            if (!pressSnapshot().equals(pressKey)) {
                cancelPress();
                return true;
            }
            // While interaction is blocked, only the run and source buttons keep their press,
            // because they also stop a running trial.
            if (!canInteract() && pressedView != runButton && pressedView != sourceButton) {
                cancelPress();
                return true;
            }
        }
        if (action == MotionEvent.ACTION_MOVE) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.hypot(x - downX, y - downY) > slop) {
                cancelPress();
                return true;
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            View target = pressedView;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // The click fires only if the finger lifts inside the same child and within slop of
            // the down point.
            boolean inside = isPointInView(target, x, y) && Math.hypot(x - downX, y - downY) <= slop;
            // The press is cleared before performClick, so the listener's refreshUi redraws
            // without the pressed look.
            cancelPress();
            if (inside) target.performClick();
            return true;
        }
        return pressedView != null;
    }

    public void cancelPress() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        pressKey = null;
        invalidate();
    }

    // A press is dropped when the controller state changes under it.
    public String pressSnapshot() {
        // The whole state JSON plus the running flag. Any value change, including the answer in
        // slot 3, gives a different string.
        return controller.state().toString() + ':' + controller.isRunning();
    }

    public boolean isPointInView(View view, float x, float y) {
        // Disabled views count as outside, so they can never become pressedView.
        return view != null && view.isEnabled() && x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        cancelPress();
        if (!hasFocus && controller.isRunning()) controller.stop();
        refreshUi();
    }

    @Override
    public void onDetachedFromWindow() {
        cancelPress();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xfffff8e4);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(16), dp(16), paint);
    }

    public void showMessage(String message) {
        // Known resource messages map to short caption text; any other message is shown as is.
        // lastMessage keeps the original for the spoken caption.
        lastMessage = message;
        statusText = message;
        if (message.equals(getContext().getString(R.string.zz_workshop_complete))) statusText = "比较完成啦！";
        else if (message.equals(getContext().getString(R.string.zz_workshop_round_ok))) statusText = "比较好了，试试下一轮";
        else if (message.equals(getContext().getString(R.string.zz_sort_unsaved))) statusText = "没保存好，再试一次";
        else if (message.equals(getContext().getString(R.string.zz_nl_trial_retry))) statusText = "只改指定项，再看水位";
        else if (message.equals(getContext().getString(R.string.zz_nl_run_done))) statusText = "看两杯水，选出高低关系";
        else if (message.equals(getContext().getString(R.string.zz_nl_heard))) statusText = "点道具调节，再开始接水";
        refreshUi();
    }

    public void clearMessage() {
        statusText = "";
        lastMessage = "";
    }

    public void refreshUi() {
        JSONArray states = controller.state().optJSONArray("values");
        JSONArray base = config.optJSONArray("base");
        // Source and run stay enabled while running, even when canStart is false, so the trial can
        // always be stopped.
        sourceButton.setEnabled(windowFocused && (controller.canStart() || controller.isRunning()));
        sourceButton.setContentDescription(controller.isRunning() ? "停止"
                : "点松鼠，听听怎么做：" + config.optString("speech"));
        sourceButton.invalidate();
        for (int i = 0; i < 3; i++) {
            dialButtons[i].setEnabled(canInteract());
            dialButtons[i].setSelected(i == config.optInt("target"));
            dialButtons[i].setContentDescription(dimensionNames[i] + "，左边参照为"
                    + levelNames[i][base.optInt(i) - 1] + "，右边当前为"
                    + levelNames[i][states.optInt(i) - 1] + "，点一下调到下一档");
            dialButtons[i].invalidate();
            resultButtons[i].setEnabled(canInteract() && controller.getProgress() >= 1);
            // The answer in slot 3 is shown as selected only after filling has finished.
            resultButtons[i].setSelected(controller.getProgress() >= 1 && states.optInt(3) == i);
            resultButtons[i].setContentDescription(compareLabels[i]
                    + (controller.getProgress() < 1 ? "，先完成接水" : ""));
            resultButtons[i].invalidate();
        }
        runButton.setEnabled(windowFocused && (controller.canStart() || controller.isRunning()));
        runButton.setContentDescription(controller.isRunning() ? "停止" : "开始接水，观察两边水位");
        runButton.invalidate();
        waterView.setContentDescription(controller.getProgress() < 1
                ? "左边是参照，右边是自己的实验；运行完成后比较水位"
                : "左边是参照，右边水位" + compareLabels[GameExperienceView.compareCapacities(config, states)]);
        waterView.invalidate();
        // While running, negative progress gets its own caption; the chart also draws no stream
        // then.
        String autoCaption = controller.isRunning()
                ? (controller.getProgress() >= 0 ? "观察水位，等接水结束" : "听松鼠说说怎么做")
                : (controller.getProgress() >= 1 ? "看两杯水，选出高低关系" : "点道具调整右边，再开始接水");
        String caption = statusText.isEmpty() ? autoCaption : statusText;
        // The label text is set only when the caption actually changes.
        if (!TextUtils.equals(captionView.getText(), caption)) captionView.setText(caption);
        // With a status set, the spoken caption is the full lastMessage, while the visible one may
        // be the shorter mapped text.
        captionView.setContentDescription(statusText.isEmpty() ? autoCaption : lastMessage);
        invalidate();
    }

    public boolean canInteract() {
        // Dials and answers need both window focus and a controller that allows starting.
        return windowFocused && controller.canStart();
    }

    public int dp(float value) {
        // Rounds to whole pixels; 10 dp at density 2.625 gives 26.25, so 26 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public float fontScale() {
        // Never below 1, so drawn text doesn't shrink under small system font scales.
        return Math.max(1, getResources().getConfiguration().fontScale);
    }

    public void setupTextPaint(int size) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff3d5847);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(size) * fontScale());
    }

    public void drawIcon(Canvas canvas, Drawable icon, float cx, float cy, float size) {
        float left = cx - size / 2, top = cy - size / 2;
        // A square of the given size centred on (cx, cy), with edges rounded to pixels.
        icon.setBounds(Math.round(left), Math.round(top), Math.round(cx + size / 2), Math.round(cy + size / 2));
        icon.draw(canvas);
    }

    public TextView createLabel(Context context, int sp) {
        TextView label = new TextView(context);
        label.setTextSize(sp);
        label.setTextColor(context.getColor(R.color.zz_game_ink));
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setIncludeFontPadding(false);
        label.setBackgroundColor(Color.TRANSPARENT);
        return label;
    }

    /**
     * Fill fraction flow × level / (width × 9), with level clamped to 0..duration. Flow 3,
     * duration 3 and width 1 give 1; flow 2 at level 2 with width 2 gives 0.222.
     */
    public static float levelRatio(JSONArray values, float level) {
        float cappedLevel = Math.max(0, Math.min(values.optInt(1), level));
        return values.optInt(0) * cappedLevel / (values.optInt(2) * 9f);
    }

}
