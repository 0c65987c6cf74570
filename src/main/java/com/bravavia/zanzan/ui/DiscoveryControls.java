/*
 * Builds a control panel for a two-trial car run: two count choices, a run label with a stop icon,
 * two record cards showing where each trial ended, and a retry row. All state stays behind
 * DiscoveryActions. The panel reads the "values" array from actions.state() and calls actions back
 * from guarded click listeners. refreshState copies that state into enabled, selected, visibility
 * and text settings, and invalidates the custom views, which re-read the state when they draw.
 * Width limits arrive through accepts, and onMeasure uses them to switch between normal and
 * compact row heights.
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

public final class DiscoveryControls extends LinearLayout implements IndexCheck {
    /**
     * state() must return an object holding a "values" array. Slot 0 is the selected count, and
     * slots 3 and 4 are the records of the first and second trial; a negative record means that
     * trial has not been recorded.
     */
    public interface DiscoveryActions {
        JSONObject state();
        boolean canRun();
        boolean canStop();
        boolean isRunning();
        void selectCount(int count);
        void run();
        void retry();
        void recordAt(int index);
        void stop();
        void clear();
    }

    public final JSONObject config;
    public final DiscoveryActions actions;
    /**
     * One entry per index 0 and 1; the index is also the value handed to selectCount or recordAt.
     */
    public final CountView[] countViews = new CountView[2];
    public final RecordView[] recordViews = new RecordView[2];
    public TextView headline;
    public LinearLayout controlRow;
    public LinearLayout recordRow;
    public LinearLayout retryRow;
    public LinearLayout countRow;
    public LinearLayout runRow;
    public final TextView runLabel;
    public final ImageButton retryButton;
    public final ImageButton stopButton;
    public final TextView retryLabel;
    /**
     * Last width taken by accepts. Integer.MAX_VALUE means no limit, which onMeasure treats as not
     * compact.
     */
    public int maxWidth = Integer.MAX_VALUE;

    public DiscoveryControls(final Context context, final JSONObject config, final DiscoveryActions actions) {
        super(context);
        this.config = config;
        this.actions = actions;
        setOrientation(VERTICAL);
        setTag("discovery233-controls");

        headline = new TextView(context);
        headline.setText("每次走 1 格 · 从 0 出发");
        headline.setGravity(Gravity.CENTER);
        headline.setTextColor(0xFF4D5D48);
        headline.setTextSize(14f);
        addView(headline, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        controlRow = new LinearLayout(context);
        controlRow.setBaselineAligned(false);
        controlRow.setGravity(Gravity.CENTER);
        // The 78, 138 and 62 dp heights given here are only starting values: onMeasure rewrites
        // the row heights on every measure pass.
        addView(controlRow, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(78)));

        countRow = new LinearLayout(context);
        countRow.setGravity(Gravity.CENTER);
        countRow.setBaselineAligned(false);
        // countRow and runRow split controlRow evenly through width 0 and weight 1.
        controlRow.addView(countRow, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        for (int i = 0; i < 2; i++) {
            countViews[i] = new CountView(context, i);
            countViews[i].setTag("ds233-count:" + i);
            countViews[i].setContentDescription("前进" + (i + 1) + "次");
            countViews[i].setFocusable(true);
            // The lambda can only capture an effectively final local, so the loop index is copied
            // first.
            final int value = i;
            countViews[i].setOnClickListener(v -> {
                // canRun is checked again at click time instead of relying only on the enabled
                // flag set by the last refreshState.
                if (actions.canRun()) {
                    actions.selectCount(value);
                }
            });
            countRow.addView(countViews[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }

        runRow = new LinearLayout(context);
        runRow.setGravity(Gravity.CENTER);
        runRow.setBaselineAligned(false);
        controlRow.addView(runRow, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        runLabel = new TextView(context);
        runLabel.setText("我来试试");
        ActionButtonStyler.applyPrimaryStyle(runLabel);
        runLabel.setContentDescription("开动小车并记录这次行驶");
        runLabel.setGravity(Gravity.CENTER);
        runLabel.setTag("ds233-run");
        runLabel.setFocusable(true);
        runLabel.setOnClickListener(v -> {
            if (actions.canRun()) {
                actions.run();
            }
        });
        runRow.addView(runLabel, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        // The stop click itself is unguarded; it is gated by refreshState, which shows it only
        // while running and enables it by canStop.
        stopButton = makeIconButton(context, ForestActionIcon.ForestAction.STOP, "停止本次行驶", "ds233-stop", () -> actions.stop());
        runRow.addView(stopButton, new LayoutParams(dpToPx(48), dpToPx(48)));

        recordRow = new LinearLayout(context);
        recordRow.setBaselineAligned(false);
        addView(recordRow, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(138)));
        for (int i = 0; i < 2; i++) {
            recordViews[i] = new RecordView(context, i);
            recordViews[i].setTag("ds233-record:" + i);
            recordViews[i].setFocusable(true);
            final int value = i;
            recordViews[i].setOnClickListener(v -> {
                // Replaying a record needs a stoppable, idle state, the same test refreshState
                // uses for enabling, minus the check that the record exists.
                if (actions.canStop() && !actions.isRunning()) {
                    actions.recordAt(value);
                }
            });
            recordRow.addView(recordViews[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }

        retryRow = new LinearLayout(context);
        retryRow.setGravity(Gravity.CENTER);
        retryRow.setBaselineAligned(false);
        addView(retryRow, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(62)));
        retryLabel = new TextView(context);
        retryLabel.setTextSize(15f);
        retryLabel.setTextColor(0xFF315C44);
        retryLabel.setGravity(Gravity.CENTER);
        retryRow.addView(retryLabel, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        retryButton = makeIconButton(context, ForestActionIcon.ForestAction.UNDO, "保留第一次，重新试第二次", "ds233-retry", () -> {
            if (actions.canRun()) {
                actions.retry();
            }
        });
        retryRow.addView(retryButton, new LayoutParams(dpToPx(48), dpToPx(48)));
        // Must run after every view above exists, since it touches all of them. Within this class
        // it is the only call, so later state changes appear only when refreshState is called
        // again.
        refreshState();
    }

    /**
     * Makes an icon button with a transparent background whose click runs the given action. Any
     * guard has to live inside the action, as it does for retry.
     */
    private ImageButton makeIconButton(final Context context, final ForestActionIcon.ForestAction kind,
                                       final String contentDescription, final String tag, final Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(new ForestActionIcon(context, kind));
        button.setBackgroundColor(0);
        button.setContentDescription(contentDescription);
        button.setTag(tag);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Stores a new width limit and reports whether it changed; a non-positive width means no
     * limit. Only a change forces relayout up the tree, so accepts(0) on a fresh panel returns
     * false because maxWidth already starts at Integer.MAX_VALUE.
     */
    @Override
    public boolean accepts(final int width) {
        int effective = width > 0 ? width : Integer.MAX_VALUE;
        if (effective == maxWidth) return false;
        maxWidth = effective;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    public void refreshState() {
        // The "values" array must be present, because optJSONArray returns null without it.
        JSONArray state = actions.state().optJSONArray("values");
        int result = state.optInt(4);
        // ended turns true once the second trial's record in slot 4 is non-negative. optInt yields
        // 0 for a missing slot, which counts as recorded.
        boolean ended = result >= 0;
        for (int i = 0; i < 2; i++) {
            countViews[i].setEnabled(actions.canRun() && !ended);
            countViews[i].setSelected(state.optInt(0) == i);
            countViews[i].invalidate();
            int record = state.optInt(3 + i);
            recordViews[i].setEnabled(actions.canStop() && !actions.isRunning() && record >= 0);
            // The description uses DiscoveryView.toCoordinates(record)[0] + 1 and
            // DiscoveryView.getTrialExtent(record) for a recorded trial, and a not-yet text when
            // the record is negative.
            recordViews[i].setContentDescription(record < 0 ? "第" + (i + 1) + "次，还没开动小车"
                    : "第" + (i + 1) + "次：前进" + (DiscoveryView.toCoordinates(record)[0] + 1) + "次，到达" + DiscoveryView.getTrialExtent(record) + "；点击重看");
            recordViews[i].invalidate();
        }
        runLabel.setEnabled(actions.canRun() && !ended);
        runLabel.setAlpha(runLabel.isEnabled() ? 1f : 0.5f);
        // INVISIBLE rather than GONE keeps the 48dp slot reserved, so the weighted run label keeps
        // its width when stop appears.
        stopButton.setVisibility(actions.isRunning() ? View.VISIBLE : View.INVISIBLE);
        stopButton.setEnabled(actions.canStop());
        retryButton.setVisibility(ended ? View.VISIBLE : View.INVISIBLE);
        retryButton.setEnabled(actions.canRun() && ended);
        // Picks one of three prompts. The first applies while slot 3 is negative. After the second
        // trial, DiscoveryView.isSolved(config, state) chooses between two texts. Otherwise a
        // try-again text is shown.
        retryLabel.setText(state.optInt(3) < 0 ? "先让小车走一次"
                : ended ? (DiscoveryView.isSolved(config, state) ? "都记下了，点做好了" : "换个次数，再试第二次") : "换一个次数，再试一次");
    }

    /**
     * Sets child heights from the width limit and measured text, then lets LinearLayout measure
     * with them. The assignments must come before super.onMeasure to count in this pass.
     */
    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Compact below 340dp. At density 2 that is 680px, so a 600px limit shrinks the control
        // row to 64dp and the record row to 100dp.
        boolean compact = maxWidth < dpToPx(340);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Measured at full width with unbounded height to learn the wrapped text height, kept at
        // no less than 24dp.
        headline.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headline.getLayoutParams().height = Math.max(dpToPx(24), headline.getMeasuredHeight());
        controlRow.getLayoutParams().height = dpToPx(compact ? 64 : 78);
        recordRow.getLayoutParams().height = dpToPx(compact ? 100 : 138);
        // The label gets the width left beside the 48dp retry button. Math.max keeps the spec at
        // least 1px, even when the panel is narrower than the button.
        retryLabel.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width - dpToPx(48)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The row fits the label plus 4dp, but never drops below 48dp, so the retry button always
        // fits.
        retryRow.getLayoutParams().height = Math.max(dpToPx(48), retryLabel.getMeasuredHeight() + dpToPx(4));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Rounds dp times display density, so 78dp at density 2.625 gives 204.75, which rounds to
     * 205px.
     */
    private int dpToPx(final float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Static form of dpToPx; the inner views use it for every size they draw.
     */
    public static int scaleDp(final DiscoveryControls controls, final float value) {
        return controls.dpToPx(value);
    }

    /**
     * Selectable count card drawing a rounded frame, index + 1 dots and a count label. Its look
     * depends on isSelected, which refreshState sets.
     */
    public final class CountView extends View {
        public final int index;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public CountView(final Context context, final int index) {
            super(context);
            this.index = index;
        }

        @Override
        public void onDraw(final Canvas canvas) {
            paint.setColor(isSelected() ? 0xFFD4EAD8 : 0xFFFAF4DF);
            // The fill and the border use the same rect, inset 5dp sideways and 4dp vertically,
            // with 18dp corners.
            canvas.drawRoundRect(scaleDp(DiscoveryControls.this, 5), scaleDp(DiscoveryControls.this, 4), getWidth() - scaleDp(DiscoveryControls.this, 5), getHeight() - scaleDp(DiscoveryControls.this, 4), scaleDp(DiscoveryControls.this, 18), scaleDp(DiscoveryControls.this, 18), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(scaleDp(DiscoveryControls.this, isSelected() ? 2 : 1));
            paint.setColor(isSelected() ? 0xFF39785B : 0xFFD4C79F);
            canvas.drawRoundRect(scaleDp(DiscoveryControls.this, 5), scaleDp(DiscoveryControls.this, 4), getWidth() - scaleDp(DiscoveryControls.this, 5), getHeight() - scaleDp(DiscoveryControls.this, 4), scaleDp(DiscoveryControls.this, 18), scaleDp(DiscoveryControls.this, 18), paint);
            // Style must return to FILL because this Paint is reused. Otherwise the dots, and the
            // first rect of the next onDraw, would draw only outlines.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF39785B);
            float spacing = scaleDp(DiscoveryControls.this, 20);
            // Centres the index + 1 dots. With 20dp = 40px spacing and width 200px, index 1 starts
            // at 100 - 20 = 80, giving dots at 80 and 120 around the middle at 100.
            float start = getWidth() / 2f - index * spacing / 2f;
            for (int i = 0; i <= index; i++) {
                canvas.drawCircle(start + i * spacing, scaleDp(DiscoveryControls.this, 26), scaleDp(DiscoveryControls.this, 6), paint);
            }
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(scaleDp(DiscoveryControls.this, 17));
            canvas.drawText((index + 1) + " 次", getWidth() / 2f, scaleDp(DiscoveryControls.this, 59), paint);
        }
    }

    /**
     * Card for one trial. It draws a title and a three-stop track labelled 0 to 2, lighting stops
     * up to the trial extent. It then draws the car icon at that extent, or an ellipsis when
     * nothing is recorded.
     */
    public final class RecordView extends View {
        public final int index;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Drawable carIcon;
        public RecordView(final Context context, final int index) {
            super(context);
            this.index = index;
            // The icon key is built once per view from the palette entry at index config "car", so
            // later edits to config do not change it.
            carIcon = new ResourceDrawable(context, "v233:discovery:" + config.optJSONArray("palette").optInt(config.optInt("car")));
        }

        @Override
        public void onDraw(final Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setColor(0xFFFFF9E9);
            canvas.drawRoundRect(scaleDp(DiscoveryControls.this, 5), scaleDp(DiscoveryControls.this, 7), width - scaleDp(DiscoveryControls.this, 5), height - scaleDp(DiscoveryControls.this, 5), scaleDp(DiscoveryControls.this, 16), scaleDp(DiscoveryControls.this, 16), paint);
            paint.setColor(0xFF4D664C);
            paint.setTextSize(scaleDp(DiscoveryControls.this, 16));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("第 " + (index + 1) + " 次", width / 2f, scaleDp(DiscoveryControls.this, 32), paint);

            // Each draw reads slot 3 + index straight from the state, so the invalidate in
            // refreshState is enough to update the card.
            int record = actions.state().optJSONArray("values").optInt(3 + index);
            float y = height - scaleDp(DiscoveryControls.this, 36);
            float left = scaleDp(DiscoveryControls.this, 30);
            // Stops sit at left, left + gap and width - left. Width 300px with left 60px (density
            // 2) gives gap 90 and stops at 60, 150 and 240.
            float gap = (width - left * 2) / 2;
            paint.setStrokeWidth(scaleDp(DiscoveryControls.this, 2));
            paint.setColor(0xFFB5C6A8);
            canvas.drawLine(left, y, width - left, y, paint);
            for (int i = 0; i <= 2; i++) {
                float x = left + i * gap;
                paint.setColor(record >= 0 && i <= DiscoveryView.getTrialExtent(record) ? 0xFF3C805B : 0xFFB5C6A8);
                canvas.drawCircle(x, y, scaleDp(DiscoveryControls.this, 4), paint);
                paint.setTextSize(scaleDp(DiscoveryControls.this, 13));
                canvas.drawText(String.valueOf(i), x, y + scaleDp(DiscoveryControls.this, 23), paint);
            }
            if (record >= 0) {
                // The icon is centred on the extent stop. Its half-width is the smaller of 24dp
                // and 16% of the card width, and it spans from 44dp to 7dp above the track.
                float x = left + DiscoveryView.getTrialExtent(record) * gap;
                int size = Math.min(scaleDp(DiscoveryControls.this, 24), (int) (width * 0.16f));
                carIcon.setBounds((int) x - size, (int) y - scaleDp(DiscoveryControls.this, 44), (int) x + size, (int) y - scaleDp(DiscoveryControls.this, 7));
                carIcon.draw(canvas);
            } else {
                paint.setColor(0xFFB3BBA4);
                paint.setTextSize(scaleDp(DiscoveryControls.this, 22));
                canvas.drawText("…", width / 2f, y - scaleDp(DiscoveryControls.this, 13), paint);
            }
        }
    }
}
