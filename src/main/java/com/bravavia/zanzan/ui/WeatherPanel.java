/*
 * Builds a weather-logging panel as one custom ViewGroup with, from top to bottom, a row of day
 * cells, a large window button, a caption, an optional forecast cell, four weather-choice cells
 * and a status line. Every click handler follows the same order: check canInteract, clear any
 * status override, call into the WeatherModel, then call refresh. refresh reads the model state
 * and the data JSON again and sets enabled, selected, image and content-description values on
 * every child. The panel handles touches itself in dispatchTouchEvent and fires a child's click
 * only for a clean single-finger tap, and only while the model state stays unchanged.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONObject;

public final class WeatherPanel extends ViewGroup {
    /**
     * Callbacks the panel depends on: currentDay, state and canInteract drive rendering, and the
     * click handlers call the other four; the boolean results of openWindow and openForecast are
     * ignored, while tryRecord's result decides whether a status message appears.
     */
    public interface WeatherModel {
        boolean canInteract();
        int currentDay();
        /**
         * Read here for a "values" array of recorded kinds per day and for "seen" and
         * "forecastSeen" integer bitmasks.
         */
        JSONObject state();
        void selectDay(int day);
        boolean openWindow(int day);
        boolean openForecast(int day);
        boolean tryRecord(int weatherKind, int day);
    }

    /**
     * Must hold an "initial" array, whose length fixes the day count, and an "observations" array
     * indexed by day; a "forecasts" array adds the forecast cell, and "visualFeedback417" enables
     * the record message.
     */
    public final JSONObject data;
    public final WeatherModel model;
    /**
     * Indexed by weather kind 0..3 and used as the window button's image.
     */
    public final Drawable[] icons = new Drawable[4];
    public final DayCell[] dayCells;
    public final ImageButton windowButton;
    public final TextView captionView;
    public final DayCell forecastCell;
    public final DayCell[] skyCells;
    public final TextView statusView;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Press tracking for dispatchTouchEvent; pressedView is null whenever no tap is in progress.
     */
    public View pressedView;
    public float downX;
    public float downY;
    /**
     * Snapshot of stateKey taken at ACTION_DOWN, so a model change during the gesture can cancel
     * the tap.
     */
    public String downKey;
    /**
     * statusText is what gets shown and statusKey is the original key used as the content
     * description; an empty string means no override.
     */
    public String statusText = "";
    public String statusKey = "";
    /**
     * Mirrors window focus, so taps and enabled states turn off while the window is unfocused.
     */
    public boolean windowFocused = true;

    public WeatherPanel(Context context, JSONObject data, WeatherModel model) {
        super(context);
        this.data = data;
        this.model = model;
        setTag("weather260-panel");
        setWillNotDraw(false);
        for (int i = 0; i < 4; i++) icons[i] = new ResourceDrawable(context, "v200:weather:" + i);

        final WeatherPanel panel = this;
        // The day count comes only from the length of data's "initial" array, so that array has to
        // be present.
        dayCells = new DayCell[data.optJSONArray("initial").length()];
        for (int day = 0; day < dayCells.length; day++) {
            final int dayIndex = day;
            dayCells[day] = new DayCell(context, 0, day);
            dayCells[day].setTag("nl-day:" + day);
            // A day tap first moves the model to that day and then opens its window, so both
            // happen in a single click.
            dayCells[day].setOnClickListener(v -> {
                if (!panel.canInteract()) return;
                panel.clearStatus();
                panel.model.selectDay(dayIndex);
                panel.model.openWindow(dayIndex);
                panel.refresh();
            });
            addView(dayCells[day]);
        }

        windowButton = new ImageButton(context);
        windowButton.setBackgroundColor(Color.TRANSPARENT);
        windowButton.setPadding(0, 0, 0, 0);
        windowButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        windowButton.setTag("weather260-window");
        windowButton.setOnClickListener(v -> {
            if (!panel.canInteract()) return;
            panel.clearStatus();
            panel.model.openWindow(panel.model.currentDay());
            panel.refresh();
        });
        addView(windowButton);

        captionView = createTextView(context, 13);
        captionView.setTag("weather260-caption");
        addView(captionView);

        // Created only when data has "forecasts", and every later use checks it for null first.
        forecastCell = data.has("forecasts") ? new DayCell(context, 1, 0) : null;
        if (forecastCell != null) {
            forecastCell.setTag("weather260-forecast");
            forecastCell.setOnClickListener(v -> {
                if (!panel.canInteract()) return;
                panel.clearStatus();
                panel.model.openForecast(panel.model.currentDay());
                panel.refresh();
            });
            addView(forecastCell);
        }

        skyCells = new DayCell[4];
        for (int i = 0; i < 4; i++) {
            final int kind = i;
            // For these cells the index is the weather kind that they record.
            skyCells[i] = new DayCell(context, 2, i);
            skyCells[i].setTag("nl-sky:" + i);
            skyCells[i].setOnClickListener(v -> {
                // Recording is refused until the current day has its "seen" bit set.
                if (!panel.canInteract() || !panel.isObserved(panel.model.currentDay())) return;
                panel.clearStatus();
                int day = panel.model.currentDay();
                if (panel.model.tryRecord(kind, day) && panel.data.optBoolean("visualFeedback417")) {
                    // The day shown is one-based, so internal day 0 reads as day 1.
                    panel.showStatus("第" + (day + 1) + "天记为" + panel.weatherName(kind));
                }
                panel.refresh();
            });
            addView(skyCells[i]);
        }

        statusView = createTextView(context, 13);
        statusView.setTag("weather260-status");
        // A polite live region makes accessibility services announce each new status text.
        statusView.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(statusView);
        // Runs last so that every child refresh touches already exists.
        refresh();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // A cancel, a second finger, or a lost ability to interact drops any press and still
        // consumes the event, so children never see raw touches.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1 || !canInteract()) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearPress();
            // All children are scanned, so if two clickable children overlapped, the one added
            // later would win.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.isClickable() && hitTest(child, x, y)) pressedView = child;
            }
            // Returning false on DOWN with no hit means the rest of the gesture is not delivered
            // here.
            if (pressedView == null) return false;
            pressedView.setPressed(true);
            downX = x;
            downY = y;
            downKey = stateKey();
            return true;
        }
        // Drop the press if the model state changed since the touch began
        if (pressedView != null && !stateKey().equals(downKey)) {
            clearPress();
            return true;
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (action == MotionEvent.ACTION_MOVE) {
            // Moving beyond slop cancels the tap; for example, with a slop of 24px, a drift of
            // (18, 18) has a distance of about 25.5 and cancels it.
            if (Math.hypot(x - downX, y - downY) > slop) clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            View target = pressedView;
            // target may already be null after a cancel by movement; hitTest returns false for
            // null, so no click fires.
            boolean click = hitTest(target, x, y)
                    && Math.hypot(x - downX, y - downY) <= slop;
            clearPress();
            if (click) target.performClick();
            return true;
        }
        // For any other action, the event is consumed only while a press is still tracked.
        return pressedView != null;
    }

    @Override
    public void onDetachedFromWindow() {
        // Prevents a child from staying in the pressed state after the panel leaves the window.
        clearPress();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(0xFFFFF8E4);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(16), dp(16), paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Day cells are measured at width divided by the day count with integer division; layout
        // hands any leftover pixels to the later cells.
        for (DayCell cell : dayCells) measureExact(cell, width / dayCells.length, dp(54));
        measureExact(windowButton, width, dp(146));
        measureExact(captionView, width, dp(32));
        if (forecastCell != null) measureExact(forecastCell, width, dp(50));
        for (DayCell cell : skyCells) measureExact(cell, width / 4, dp(82));
        measureExact(statusView, width, dp(52));
        // 136 is the day row (54) plus the sky row (82), so the total is 366dp, or 416dp with a
        // forecast cell.
        int height = dp(136 + 146 + 32 + 52 + (forecastCell == null ? 0 : 50));
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        for (int i = 0; i < dayCells.length; i++) {
            // Edges come from i*width/n, so neighboring cells share boundaries; with a width of
            // 1000 and 3 days the cells span 0–333, 333–666 and 666–1000.
            dayCells[i].layout(i * width / dayCells.length, 0, (i + 1) * width / dayCells.length, dp(54));
        }
        // y accumulates the height of each full-width row in the same order and with the same
        // heights as onMeasure.
        int y = dp(54);
        windowButton.layout(0, y, width, y + dp(146));
        y += dp(146);
        captionView.layout(0, y, width, y + dp(32));
        y += dp(32);
        if (forecastCell != null) {
            forecastCell.layout(0, y, width, y + dp(50));
            y += dp(50);
        }
        for (int i = 0; i < 4; i++) {
            skyCells[i].layout(i * width / 4, y, (i + 1) * width / 4, y + dp(82));
        }
        y += dp(82);
        statusView.layout(0, y, width, y + dp(52));
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        // Any focus change cancels an in-progress tap and updates the enabled states.
        clearPress();
        refresh();
    }

    public void clearPress() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        downKey = null;
        invalidate();
    }

    public boolean hitTest(View child, float x, float y) {
        // Disabled children cannot be hit, and the right and bottom edges are exclusive.
        return child != null && child.isEnabled()
                && x >= child.getLeft() && x < child.getRight()
                && y >= child.getTop() && y < child.getBottom();
    }

    public boolean canInteract() {
        return windowFocused && model.canInteract();
    }

    public String stateKey() {
        // Any change in the current day or in the state's string form counts as a change for the
        // pending tap.
        return model.currentDay() + ":" + model.state().toString();
    }

    public void refresh() {
        int day = model.currentDay();
        boolean observed = isObserved(day);
        // Until the day is observed, kind 3 is shown; once it is observed, the "observations"
        // value is used directly as an icons index, so it must lie in 0..3.
        int selectedWeather = observed ? data.optJSONArray("observations").optInt(day) : 3;
        windowButton.setImageDrawable(icons[selectedWeather]);
        windowButton.setEnabled(canInteract());
        windowButton.setContentDescription("第" + (day + 1) + "天，"
                + (observed ? (selectedWeather == 3 ? "没有这天的观察资料" : weatherName(selectedWeather)) : "点开观察窗"));
        captionView.setText("故事天气 · 第" + (day + 1) + "天");

        for (int i = 0; i < dayCells.length; i++) {
            dayCells[i].setEnabled(canInteract());
            dayCells[i].setSelected(i == day);
            dayCells[i].setContentDescription("第" + (i + 1) + "天，"
                    + (isObserved(i) ? "已观察，" : "未观察，") + weatherName(model.state().optJSONArray("values").optInt(i)));
            dayCells[i].invalidate();
        }
        if (forecastCell != null) {
            forecastCell.setEnabled(canInteract());
            // The forecast cell shows as selected once that day's forecast has been opened.
            forecastCell.setSelected(isForecastSeen(day));
            forecastCell.setContentDescription(isForecastSeen(day) ? "预报："
                    + weatherName(data.optJSONArray("forecasts").optInt(day)) + "；请打开窗景记录实际观察"
                    : "查看第" + (day + 1) + "天的预报");
            forecastCell.invalidate();
        }
        for (int i = 0; i < 4; i++) {
            // Choice cells become enabled only after the current day is observed, which matches
            // the guard in their click handler.
            skyCells[i].setEnabled(canInteract() && observed);
            skyCells[i].setSelected(model.state().optJSONArray("values").optInt(day) == i);
            skyCells[i].setContentDescription("记录" + weatherName(i));
            skyCells[i].invalidate();
        }
        // Without an observation, the hint asks for the forecast first when one exists and is
        // unseen; after an observation, it depends on whether data has a real kind for the day.
        String message = !observed
                ? (forecastCell != null && !isForecastSeen(day) ? "先看预报，再打开窗景" : "点开窗景，看看天气")
                : selectedWeather == 3 ? "没有资料，选“没有记录”" : "选一张图，记下看到的天气";
        // A status set by showStatus takes priority over the computed hint until clearStatus runs.
        if (!statusText.isEmpty()) message = statusText;
        // The text is set only when it differs, so the live region does not announce the same
        // message again on every refresh.
        if (!TextUtils.equals(statusView.getText(), message)) statusView.setText(message);
        statusView.setContentDescription(!statusText.isEmpty() ? statusKey : message);
        invalidate();
    }

    public boolean isObserved(int day) {
        // Each day owns one bit; for example, a "seen" value of 5 (binary 101) marks days 0 and 2
        // as observed.
        return (model.state().optInt("seen") & (1 << day)) != 0;
    }

    public boolean isForecastSeen(int day) {
        return (model.state().optInt("forecastSeen") & (1 << day)) != 0;
    }

    public String weatherName(int kind) {
        // Negative kinds mean nothing recorded yet; kinds 0..3 index the names, and a larger kind
        // would throw.
        if (kind < 0) return "还没记录";
        String[] names = {"晴天", "多云", "下雨", "没有记录"};
        return names[kind];
    }

    /**
     * Keys that match one of these string resources get a shorter display text, any other key is
     * shown as it is, and statusKey always keeps the full key for accessibility.
     */
    public void showStatus(String key) {
        statusKey = key;
        statusText = key;
        if (key.equals(getContext().getString(R.string.zz_workshop_complete))) statusText = "记录好啦！";
        else if (key.equals(getContext().getString(R.string.zz_workshop_round_ok))) statusText = "记好了，看看下一轮";
        else if (key.equals(getContext().getString(R.string.zz_sort_unsaved))) statusText = "没保存好，再试一次";
        else if (key.equals(getContext().getString(R.string.zz_inature_forecast_first))) statusText = "先点预报，再打开观察窗";
        else if (key.equals(getContext().getString(R.string.zz_nl_observe_all))) statusText = "每一天都打开看看";
        else if (key.equals(getContext().getString(R.string.zz_nl_retry))) statusText = "对照窗景，再看看记录";
        refresh();
    }

    /**
     * Does not refresh, because every caller calls refresh itself after updating the model.
     */
    public void clearStatus() {
        statusText = "";
        statusKey = "";
    }

    public void measureExact(View view, int width, int height) {
        // The width is kept at least 1 because width divided by the day count can reach 0 on very
        // narrow panels.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public int dp(float value) {
        // Converts dp to pixels using the display density, rounded to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Text views are centered, limited to two lines and transparent, so the panel's rounded
     * background shows through.
     */
    public TextView createTextView(Context context, int sp) {
        TextView view = new TextView(context);
        view.setTextSize(sp);
        view.setTextColor(context.getColor(R.color.zz_game_ink));
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setIncludeFontPadding(false);
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    /**
     * Draws with the shared paint: kind 0 is a sun with 8 rays spaced 45° apart, kinds 1 and 2 are
     * a cloud with kind 2 adding three slanted streaks, and any other kind is an outlined frame
     * with a bar, after which the style is set back to FILL.
     */
    public void drawIcon(Canvas canvas, int kind, float cx, float cy, float size) {
        paint.setStyle(Paint.Style.FILL);
        if (kind == 0) {
            paint.setColor(0xFFFFC742);
            canvas.drawCircle(cx, cy, size * 0.22f, paint);
            paint.setStrokeWidth(dp(2));
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                canvas.drawLine(cx + (float) Math.cos(a) * size * 0.29f, cy + (float) Math.sin(a) * size * 0.29f,
                        cx + (float) Math.cos(a) * size * 0.39f, cy + (float) Math.sin(a) * size * 0.39f, paint);
            }
        } else if (kind == 1 || kind == 2) {
            paint.setColor(kind == 1 ? 0xFF839EAD : 0xFF5D8399);
            canvas.drawCircle(cx - size * 0.18f, cy, size * 0.17f, paint);
            canvas.drawCircle(cx, cy - size * 0.10f, size * 0.23f, paint);
            canvas.drawCircle(cx + size * 0.20f, cy, size * 0.16f, paint);
            canvas.drawRoundRect(cx - size * 0.27f, cy, cx + size * 0.27f, cy + size * 0.15f, dp(3), dp(3), paint);
            if (kind == 2) {
                paint.setColor(0xFF3485B0);
                paint.setStrokeWidth(dp(2));
                for (int i = -1; i <= 1; i++) {
                    float x = cx + i * size * 0.18f;
                    canvas.drawLine(x, cy + size * 0.22f, x - size * 0.06f, cy + size * 0.35f, paint);
                }
            }
        } else {
            paint.setColor(0xFF988666);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            canvas.drawRoundRect(cx - size * 0.23f, cy - size * 0.29f, cx + size * 0.23f, cy + size * 0.29f,
                    dp(4), dp(4), paint);
            canvas.drawLine(cx - size * 0.12f, cy, cx + size * 0.12f, cy, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * kind 0 is a day cell whose index is the day, kind 1 is the forecast cell, and kind 2 is a
     * choice cell whose index is the weather kind.
     */
    public final class DayCell extends View {
        public final int kind;
        public final int index;

        public DayCell(Context context, int kind, int index) {
            super(context);
            this.kind = kind;
            this.index = index;
            setFocusable(true);
            setClickable(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // The paint is shared with the panel and with drawIcon, so style and color are set
            // again at the start of each draw.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isSelected() ? 0xFFD7E8C7 : 0xFFF6ECD3);
            canvas.drawRoundRect(dp(3), dp(3), w - dp(3), h - dp(3), dp(12), dp(12), paint);
            if (isSelected() || isPressed() || isFocused()) {
                paint.setColor(0xFF4E7955);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawRoundRect(dp(3), dp(3), w - dp(3), h - dp(3), dp(12), dp(12), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // The text follows the user's font scale but never drops below 12dp.
            paint.setTextSize(dp(12) * Math.max(1f, getResources().getConfiguration().fontScale));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(0xFF3D5847);
            if (kind == 0) {
                canvas.drawText("第" + (index + 1) + "天", w / 2, h * 0.38f, paint);
                int weather = model.state().optJSONArray("values").optInt(index);
                // A day with no recorded kind draws a small dot instead of an icon.
                if (weather >= 0) drawIcon(canvas, weather, w / 2, h * 0.72f, dp(25));
                else {
                    paint.setColor(0xFFAF9B76);
                    canvas.drawCircle(w / 2, h * 0.72f, dp(3), paint);
                }
            } else if (kind == 1) {
                boolean seen = isForecastSeen(model.currentDay());
                canvas.drawText(seen ? "预报" : "点开预报", w * 0.35f, h * 0.61f, paint);
                // Shows the current day's forecast kind once it has been seen, and the kind-3
                // frame until then.
                drawIcon(canvas, seen ? data.optJSONArray("forecasts").optInt(model.currentDay()) : 3,
                        w * 0.68f, h * 0.48f, dp(38));
            } else {
                drawIcon(canvas, index, w / 2, h * 0.35f, dp(45));
                paint.setColor(isEnabled() ? 0xFF3D5847 : 0xFF8F917D);
                // Disabled choices draw their label in a muted color; index 3 uses a shorter label
                // than weatherName gives.
                canvas.drawText(index == 3 ? "无记录" : weatherName(index), w / 2, h - dp(12), paint);
            }
        }
    }
}
