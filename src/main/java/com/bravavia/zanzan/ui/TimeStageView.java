/*
 * Builds the time-estimation panel from the host's value array. Index 0 is the chosen estimate
 * (negative before choosing), index 1 the slide (0 to 2 for pictures, 3 for the result), index 3
 * the picked option and index 4 a done flag. refreshState rebuilds the header text, board height,
 * buttons and visibility from that array, and is first called at the end of construction. Buttons
 * forward to TimedBoardView methods such as estimate, advanceSlide, chooseOption and submitAnswer.
 * BoardView and EstimateRingView draw with the shared drawCentered and drawFittedText helpers.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/** 时间估计场景：先估时间，再看图，最后看结果。 */
public final class TimeStageView extends ActionPanelLayout {
    public final TimedBoardView module;
    public final TextView headline;
    public final ImageButton hearButton;
    public final ImageButton readButton;
    public final BoardView board;
    public final TextView detailText;
    public final LinearLayout choiceContainer;
    public final TextView nextButton;
    public final TextView confirmButton;
    /**
     * Hold the views built by the latest refreshState; every entry is reset to null on each
     * refresh and filled only for the current stage.
     */
    public final View[] estimateViews = new View[3];
    public final View[] choiceViews = new View[4];
    /**
     * Toggled by the read button; when true, the instruction text replaces the board and every
     * button below it.
     */
    public boolean showingDetails;
    /**
     * String form of the state at the last refresh, used to detect state changes.
     */
    public String lastState = "";
    public final Drawable[] drawables = new Drawable[6];

    public TimeStageView(Context context, TimedBoardView module) {
        super(context);
        this.module = module;
        setTag("time383-stage");
        // Six images keyed v383:0 to v383:5 are loaded once; the drawing code uses indices 3, 4
        // and 5.
        for (int index = 0; index < drawables.length; index++) drawables[index] = new ResourceDrawable(context, "v383:" + index);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        headline = createLabel("估计不同没关系", 12);
        header.addView(headline, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // In slide mode the current slide's text is spoken; otherwise the module's current
        // instruction is spoken.
        hearButton = createActionButton(ForestActionIcon.ForestAction.HEAR, "重听当前画面", "t383-hear", () -> {
            this.module.host.speak(isSlideMode() ? this.module.config.optJSONArray("slides").optString(getState().optInt(1)) : this.module.currentInstruction());
        });
        readButton = createActionButton(ForestActionIcon.ForestAction.READ, "查看完整任务", "t383-read", () -> {
            showingDetails = !showingDetails;
        });
        header.addView(hearButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        header.addView(readButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        board = new BoardView(context);
        board.setTag("t383-board");
        addView(board, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(160)));
        detailText = createLabel("", 14);
        addView(detailText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        choiceContainer = new LinearLayout(context);
        choiceContainer.setOrientation(LinearLayout.VERTICAL);
        addView(choiceContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nextButton = createOptionView("下一幅", "t383-next", this.module::advanceSlide);
        addView(nextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48)));
        confirmButton = createOptionView("记下安排", "t383-confirm", this.module::submitAnswer);
        addView(confirmButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48)));
        // Runs only after every child view exists, because refreshState touches all of them.
        refreshState();
    }

    /**
     * module is still null if this runs from the superclass constructor, so the check keeps that
     * call from failing.
     */
    @Override public boolean isActionable() { return module != null && module.host.isInteractive() && module.windowFocused; }
    @Override public Object currentState() { return getState(); }
    @Override public void onDetachedFromWindow() { clearPress(); super.onDetachedFromWindow(); }

    @Override public void refreshState() {
        String snapshot = getState().toString();
        // Any change in state drops a pending press and closes the details view, so each new stage
        // opens on the board.
        if (!lastState.equals(snapshot)) { clearPress(); showingDetails = false; lastState = snapshot; }
        boolean enabled = canInteract();
        int phase = getState().optInt(0);
        int slide = getState().optInt(1);
        // Headline by stage: before estimating, during slides, after the done flag is set to 1, or
        // while choosing a plan.
        headline.setText(phase < 0 ? "估计不同没关系" : slide < 3 ? "看完再点下一幅" : getState().optInt(4) == 1 ? "点下面做好了" : "用记录来安排");
        hearButton.setEnabled(enabled);
        readButton.setEnabled(enabled);
        detailText.setText(module.currentInstruction() + (isSlideMode() ? "\n" + module.config.optJSONArray("slides").optString(slide) : slide == 3 ? "\n" + module.config.optString("explanation") : ""));
        detailText.setVisibility(showingDetails ? VISIBLE : GONE);
        board.setVisibility(showingDetails ? GONE : VISIBLE);
        // Board height in dp: 105 while estimating, 220 for slides (160 at font scale 1.3 or
        // above), and 90 for the result.
        board.getLayoutParams().height = dpToPx(phase < 0 ? 105 : slide < 3 ? (getResources().getConfiguration().fontScale >= 1.3f ? 160 : 220) : 90);
        choiceContainer.setVisibility(showingDetails || isSlideMode() ? GONE : VISIBLE);
        // Choice views are rebuilt from scratch on every refresh, so their listeners and selection
        // match the current state.
        choiceContainer.removeAllViews();
        nextButton.setVisibility(!showingDetails && isSlideMode() ? VISIBLE : GONE);
        nextButton.setText(slide == 2 ? "看完了，记下用时" : "下一幅");
        nextButton.setEnabled(enabled);
        confirmButton.setVisibility(!showingDetails && slide == 3 ? VISIBLE : GONE);
        // Confirm needs an option at index 3 and a done flag of 0; because optInt yields 0 for a
        // missing entry, a missing index 3 counts as option 0.
        confirmButton.setEnabled(enabled && getState().optInt(3) >= 0 && getState().optInt(4) == 0);
        for (int index = 0; index < estimateViews.length; index++) estimateViews[index] = null;
        for (int index = 0; index < choiceViews.length; index++) choiceViews[index] = null;
        // Estimating: one row of three equal-width cards, each showing a ring and the seconds from
        // config estimates at the same index.
        if (phase < 0) {
            LinearLayout row = new LinearLayout(getContext());
            choiceContainer.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int index = 0; index < 3; index++) {
                final int choice = index;
                LinearLayout item = new LinearLayout(getContext());
                item.setOrientation(LinearLayout.VERTICAL);
                item.setGravity(Gravity.CENTER);
                item.setBackground(buildStateBackground());
                int seconds = module.config.optJSONArray("estimates").optInt(index);
                item.addView(new EstimateRingView(getContext(), seconds), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(86)));
                item.addView(createLabel(seconds + "秒", 14), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44)));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(dpToPx(3), 0, dpToPx(3), 0);
                row.addView(item, params);
                item.setTag("t383-estimate:" + index);
                item.setFocusable(true);
                item.setContentDescription("估计" + seconds + "秒");
                item.setEnabled(enabled);
                // The click checks canInteract again, so a card does nothing once interaction is
                // no longer allowed.
                item.setOnClickListener(v -> { if (canInteract() && v.isEnabled()) module.estimate(choice); });
                estimateViews[index] = item;
            }
        } else if (slide == 3) {
            for (int row = 0; row < 2; row++) {
                LinearLayout current = new LinearLayout(getContext());
                choiceContainer.addView(current, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                for (int column = 0; column < 2; column++) {
                    final int option = row * 2 + column;
                    String text = option == 3 ? "下次继续" : module.config.optJSONArray("options").optInt(option) + "秒整理";
                    TextView view = createOptionView(text, "t383-choice:" + option, () -> module.chooseOption(option));
                    // Marks the option already stored at index 3.
                    view.setSelected(getState().optInt(3) == option);
                    view.setEnabled(enabled);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(48), 1);
                    params.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
                    current.addView(view, params);
                    choiceViews[option] = view;
                }
            }
        }
        // Screen readers get the slide text in slide mode and the instruction otherwise.
        board.setContentDescription(isSlideMode() ? module.config.optJSONArray("slides").optString(slide) : module.currentInstruction());
        // requestLayout applies the height that was set directly on the existing layout params
        // above.
        board.requestLayout();
        board.invalidate();
    }

    /**
     * Each call reads the host's values again; nothing here caches them.
     */
    public JSONArray getState() { return module.host.values(); }
    /**
     * True for picture slides 0 to 2 once an estimate has been chosen.
     */
    public boolean isSlideMode() { return getState().optInt(0) >= 0 && getState().optInt(1) < 3; }
    public TextView createTimedButton(int seconds, String tag, Runnable action) { return createOptionView(seconds + "秒", tag, action); }
    /**
     * Bounds are rounded to whole pixels around the center: x 100 and width 41 give 80 to 121.
     */
    public void drawCentered(Canvas canvas, Drawable drawable, float x, float y, float width, float height) {
        drawable.setBounds(Math.round(x - width / 2), Math.round(y - height / 2), Math.round(x + width / 2), Math.round(y + height / 2));
        drawable.draw(canvas);
    }
    /**
     * Overwrites the paint's color, typeface and alignment, so callers must set their own color
     * again before drawing shapes with the same paint.
     */
    public void drawFittedText(Canvas canvas, Paint paint, String text, float x, float y, float width, int sizeDp) {
        paint.setColor(0xff56422e);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dpToPx(sizeDp));
        float measured = paint.measureText(text);
        // Shrinks text in proportion to fit: 150 px of text in a 100 px width at size 36 becomes
        // size 24.
        if (measured > width) paint.setTextSize(paint.getTextSize() * width / measured);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Draws the picture area for the current stage, reading the state again on every frame.
     */
    public final class BoardView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public BoardView(Context context) { super(context); }
        @Override public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setColor(0xffeaf0db);
            canvas.drawRoundRect(new RectF(0, 0, width, height), dpToPx(10), dpToPx(10), paint);
            int phase = getState().optInt(0);
            int slide = getState().optInt(1);
            // Estimating: three pictures at 17%, 50% and 83% of the width, numbered 1 to 3 beneath
            // them.
            if (phase < 0) {
                for (int index = 0; index < 3; index++) {
                    float centerX = width * (0.17f + index * 0.33f);
                    Drawable image = index == 2 ? new ResourceDrawable(getContext(), "v256:openbook") : drawables[index == 0 ? 3 : 4];
                    drawCentered(canvas, image, centerX, height * 0.44f, width * 0.23f, height * 0.67f);
                    drawFittedText(canvas, paint, String.valueOf(index + 1), centerX, height * 0.94f, width * 0.2f, 12);
                }
                return;
            }
            // The slides build up one scene: slide 1 adds the second picture, slide 2 adds the
            // second character and the book, and the first character shifts left after slide 0.
            if (slide < 3) {
                drawCentered(canvas, drawables[3], width * 0.24f, height * 0.46f, width * 0.4f, height * 0.61f);
                if (slide >= 1) drawCentered(canvas, drawables[4], width * 0.72f, height * 0.35f, width * 0.5f, height * 0.64f);
                drawCentered(canvas, new CastMemberDrawable(getContext(), "小兔"), width * (slide == 0 ? 0.66f : 0.58f), height * 0.61f, width * 0.24f, height * 0.38f);
                if (slide == 2) {
                    drawCentered(canvas, new CastMemberDrawable(getContext(), "小熊"), width * 0.84f, height * 0.65f, width * 0.2f, height * 0.35f);
                    drawCentered(canvas, new ResourceDrawable(getContext(), "v256:openbook"), width * 0.7f, height * 0.8f, width * 0.27f, height * 0.27f);
                }
                drawFittedText(canvas, paint, new String[]{"小兔的家", "门前有一棵树", "树下看图书"}[slide], width * 0.5f, height * 0.96f, width * 0.86f, 13);
                // The countdown shows only while interaction is allowed; because seconds are
                // rounded up, 1 ms left shows 1 and 1001 ms shows 2.
                if (canInteract()) {
                    // 剩余秒数，向上取整，每 200ms 重绘一次
                    drawFittedText(canvas, paint, (module.remainingMillis() + 999L) / 1000L + " 秒", width * 0.87f, height * 0.12f, width * 0.22f, 11);
                    // The redraw loop stops once interaction ends or the view is detached.
                    if (isAttachedToWindow()) postInvalidateDelayed(200L);
                }
                return;
            }
            // Result: phase indexes the chosen estimate, which is shown beside the seconds used
            // and the budget left.
            int estimate = module.config.optJSONArray("estimates").optInt(phase);
            int used = TimedBoardView.usedSeconds(getState());
            int remaining = TimedBoardView.remainingBudget(module.config, getState());
            drawFittedText(canvas, paint, "估计", width * 0.08f, height * 0.23f, width * 0.14f, 11);
            drawFittedText(canvas, paint, "记录", width * 0.08f, height * 0.56f, width * 0.14f, 11);
            for (int row = 0; row < 2; row++) {
                int value = row == 0 ? estimate : used;
                // Color is set before each shape because drawFittedText leaves the paint in its
                // text color.
                paint.setColor(0xffe0dec9);
                canvas.drawRoundRect(new RectF(width * 0.16f, height * (row == 0 ? 0.12f : 0.44f), width * 0.9f, height * (row == 0 ? 0.27f : 0.59f)), dpToPx(5), dpToPx(5), paint);
                paint.setColor(row == 0 ? 0xffd7b66a : 0xff74a087);
                // The fill spans the track from 16% to 90% of the width, scaled by min(60,
                // value)/60. With width 1000 and 30 s it ends at 160 + 740 * 0.5 = 530; 60 s or
                // more fills the whole track.
                canvas.drawRoundRect(new RectF(width * 0.16f, height * (row == 0 ? 0.12f : 0.44f), (width * 0.9f - width * 0.16f) * Math.min(60, value) / 60f + width * 0.16f, height * (row == 0 ? 0.27f : 0.59f)), dpToPx(5), dpToPx(5), paint);
                drawFittedText(canvas, paint, value + "秒", width * 0.55f, height * (row == 0 ? 0.24f : 0.56f), width * 0.55f, 12);
            }
            // A zero budget switches the footer to the continue-later message.
            drawFittedText(canvas, paint, remaining == 0 ? "可以下次继续" : "还剩 " + remaining + " 秒", width * 0.5f, height * 0.89f, width * 0.85f, 16);
        }
    }

    /**
     * Draws one estimate card's clock: the background image plus an arc for the chosen seconds.
     */
    public final class EstimateRingView extends View {
        public final int seconds;
        public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public EstimateRingView(Context context, int seconds) {
            super(context);
            this.seconds = seconds;
            // Hidden from accessibility because the parent card carries the spoken seconds.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            drawCentered(canvas, drawables[5], width / 2, height / 2, width, height);
            // Fits a 488x534 reference area uniformly and centers it, then places the ring center
            // at (255, 289) with radius 135 in those units.
            float scale = Math.min(width / 488f, height / 534f);
            float left = (width - 488f * scale) / 2f;
            float top = (height - 534f * scale) / 2f;
            float centerX = left + 255f * scale;
            float centerY = top + 289f * scale;
            float radius = scale * 135f;
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setColor(0xff759878);
            ringPaint.setStrokeWidth(dpToPx(3));
            // The arc starts at 12 o'clock and sweeps 6 degrees per second, so 60 s draws a full
            // circle and 15 s a quarter.
            canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), -90, seconds * 6, false, ringPaint);
            ringPaint.setStyle(Paint.Style.FILL);
            drawFittedText(canvas, ringPaint, Integer.toString(seconds), centerX, centerY + dpToPx(6), radius * 1.6f, 17);
        }
    }
}
