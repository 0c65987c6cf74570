/*
 * Builds a play panel that runs in one of two modes, picked by the config's kind: an echo mode,
 * where the user fills a row of note slots using two choice buttons, and a choice mode, where one
 * of two choice buttons is shown as selected. All state comes from the PanelListener, and
 * refresh() copies it into the children's enabled, selected, visible and text values, so it must
 * run after that state changes. Measuring picks a tall or compact arrangement from
 * availableHeight, which is set through accepts(int), and stores sizes that layout and drawing
 * then reuse. The panel draws the stage and slots itself and takes every touch, turning a clean
 * tap into performClick on the child under the finger.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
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

/**
 * The IndexCheck and ViewCoachHint methods at the bottom all answer from the listener's current
 * state and from this panel's children.
 */
public final class PlayPanelView extends ViewGroup implements IndexCheck, ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * values() holds one int per slot in echo mode, where a negative value marks an empty slot,
     * and holds the current choice at index 0 in choice mode.
     */
    public interface PanelListener {
        void stop();

        JSONArray values();

        boolean hasRecorded();

        boolean isFreeMode();

        boolean isPlaying();

        boolean isAssisting();

        boolean isActive();

        void onGuide();

        void onReference();

        void onChoose(int kind);

        void onEchoPick(int kind);

        void onAssist();

        void onExplore();

        void onOwn();
    }

    public final JSONObject config;
    public final PanelListener listener;
    public final boolean echoMode;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Drawable backgroundDrawable;
    public final Drawable guideIcon;
    public final Drawable[] birdImages = new Drawable[2];
    public final ImageButton referenceButton;
    public final ImageButton guideButton;
    public final ImageButton[] choiceButtons = new ImageButton[2];
    public final TextView[] choiceLabels = new TextView[2];
    public final ImageButton ownButton;
    public final ImageButton stopButton;
    public final ImageButton assistButton;
    public final TextView statusText;
    public final TextView exploreButton;
    /**
     * Set by measuring: the choice labels start at this y, and onDraw sizes the background to this
     * height.
     */
    public int stageHeight;
    /**
     * Height budget passed to accepts(int); MAX_VALUE means unlimited, which keeps the tall layout
     * until a value below 500dp arrives.
     */
    public int availableHeight = Integer.MAX_VALUE;
    /**
     * Top of the slot row in the compact layout, set in layoutWide.
     */
    public int topOffset;
    public int contentHeight;
    /**
     * Follows window focus; while false, button actions and new touches are ignored.
     */
    public boolean interactive = true;
    /**
     * The child chosen on touch down, with the state key and down position used to decide whether
     * the tap still counts.
     */
    public View pressedChild;
    public boolean touchCanceled;
    public String touchStateSnapshot = "";
    public float touchDownX;
    public float touchDownY;
    /**
     * Chosen in onMeasure and read by onLayout and getSlotRect, so all three use the same
     * arrangement.
     */
    public boolean compactLayout;

    public PlayPanelView(Context context, JSONObject config, PanelListener listener) {
        super(context);
        this.config = config;
        this.listener = listener;
        this.echoMode = config.optString("kind").equals("echo");
        setTag("en-keyboard");
        // A ViewGroup skips onDraw unless this flag is cleared, and the stage, slots and badge are
        // all drawn there.
        setWillNotDraw(false);
        backgroundDrawable = new ResourceDrawable(context, "v203:stage:0");
        guideIcon = new ResourceDrawable(context, "v213:musicians:2");
        for (int index = 0; index < 2; index++) {
            birdImages[index] = new ResourceDrawable(context, "v213:musicians:" + index);
        }
        referenceButton = createButton("en-reference", "听猫头鹰的示范", guideIcon, () -> {
            if (listener.isActive())
                listener.onReference();
        });
        guideButton = createButton("en-guide", "听怎么玩", new ForestActionIcon(context, ForestActionIcon.ForestAction.HEAR), () -> {
            if (listener.isActive())
                listener.onGuide();
        });
        for (int index = 0; index < 2; index++) {
            int choice = index;
            // choice copies the loop index because the lambda needs an effectively final value;
            // choice mode uses image indexes 3 and 4, while echo mode uses 0 and 1, the same
            // images as birdImages.
            choiceButtons[index] = createButton("en-" + (echoMode ? "key:" : "setting-choice:") + index, echoMode ? (index == 0 ? "红小鸟，低一点的音" : "蓝小鸟，高一点的音") : (index == 0 ? "慢慢奏" : "快些奏"), new ResourceDrawable(context, "v213:musicians:" + (echoMode ? index : index + 3)), () -> {
                if (listener.isActive()) {
                    if (echoMode)
                        listener.onEchoPick(choice);
                    else
                        listener.onChoose(choice);
                }
            });
            choiceLabels[index] = createLabel(echoMode ? (index == 0 ? "红小鸟" : "蓝小鸟") : (index == 0 ? "慢慢奏" : "快些奏"));
        }
        ownButton = createButton("en-own", "听听我弹的", new ForestActionIcon(context, ForestActionIcon.ForestAction.HEAR), () -> {
            if (listener.isActive())
                listener.onOwn();
        });
        // Unlike the other buttons, stop has no isActive check, matching the touch handling, which
        // still lets a tap on stop through while the panel is inactive.
        stopButton = createButton("en-stop", "停止声音", new ForestActionIcon(context, ForestActionIcon.ForestAction.STOP), listener::stop);
        assistButton = createButton("en-assist", "看看示范图谱", new ForestActionIcon(context, ForestActionIcon.ForestAction.HINT), () -> {
            if (listener.isActive())
                listener.onAssist();
        });
        statusText = createLabel("");
        statusText.setTag("en-picture-status");
        exploreButton = createLabel("");
        exploreButton.setTag("en-explore");
        // The click listener makes this TextView clickable, so the touch search in
        // dispatchTouchEvent can pick it.
        exploreButton.setBackground(new SelectionCardDrawable(exploreButton, false));
        exploreButton.setFocusable(true);
        exploreButton.setOnClickListener(view -> {
            if (interactive && listener.isActive())
                listener.onExplore();
        });
        // Sets the first enabled, visible and text states before the panel is shown.
        refresh();
    }

    public void refresh() {
        // A press in progress is dropped as soon as the panel can no longer take input.
        if (!interactive || !listener.isActive())
            cancelTouch();
        referenceButton.setEnabled(listener.isActive());
        guideButton.setEnabled(listener.isActive());
        for (int index = 0; index < 2; index++) {
            choiceButtons[index].setEnabled(listener.isActive());
            choiceButtons[index].setSelected(!echoMode && listener.values().optInt(0) == index);
        }
        // In echo mode the own button waits until every slot holds a note.
        ownButton.setEnabled(listener.isActive() && (!echoMode || allNotesSet()));
        stopButton.setEnabled(listener.isPlaying());
        // INVISIBLE keeps the stop button's place in the layout, and isInside rejects views that
        // are not VISIBLE, so a hidden stop can't be pressed.
        stopButton.setVisibility(listener.isPlaying() ? View.VISIBLE : View.INVISIBLE);
        assistButton.setEnabled(listener.isActive());
        assistButton.setSelected(listener.isAssisting());
        assistButton.setVisibility(echoMode ? View.VISIBLE : View.INVISIBLE);
        exploreButton.setVisibility(echoMode ? View.VISIBLE : View.INVISIBLE);
        exploreButton.setEnabled(listener.isActive());
        exploreButton.setText(listener.isFreeMode() ? "开始回应" : "自由弹一弹");
        // Playing wins over everything; in echo mode assisting comes next, then free mode, then
        // whether a recording exists and whether all slots are filled.
        statusText.setText(listener.isPlaying() ? "听一听……" : echoMode ? listener.isAssisting() ? "看看小鸟怎么唱" : listener.isFreeMode() ? "随便弹，听听声音" : listener.hasRecorded() ? allNotesSet() ? "弹好了，检查一下" : "点小鸟，照着刚才弹" : "先点猫头鹰听一遍" : listener.hasRecorded() ? "选好快慢，再听自己的" : "先点猫头鹰听一遍");
        // Only these four are dimmed to 35% when disabled; the reference and choice buttons keep
        // full alpha.
        for (View button : new View[]{guideButton, ownButton, stopButton, assistButton})
            button.setAlpha(button.isEnabled() ? 1f : .35f);
        invalidate();
    }

    public boolean isInside(View view, float x, float y) {
        return view.getVisibility() == View.VISIBLE && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    /**
     * In echo mode the slot count follows the length of values(); choice mode draws no slots.
     */
    public int slotCount() {
        return echoMode ? listener.values().length() : 0;
    }

    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Children are added in creation order, and touch search walks that order backwards, so later
     * views win where bounds overlap.
     */
    public ImageButton createButton(String tag, String description, Drawable drawable, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag);
        button.setContentDescription(description);
        button.setImageDrawable(drawable);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        button.setBackgroundColor(0);
        button.setFocusable(true);
        FocusHelper.applyPressFeedback(button);
        // Clicks also come from keys and accessibility, since the buttons are focusable, so the
        // action checks interactive here as well.
        button.setOnClickListener(view -> {
            if (interactive)
                action.run();
        });
        addView(button);
        return button;
    }

    public TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(16);
        label.setTextColor(0xff3c482b);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setIncludeFontPadding(false);
        GradientDrawable paper = new GradientDrawable();
        paper.setColor(getResources().getColor(R.color.zz_guided_paper));
        paper.setCornerRadius(dp(8));
        label.setBackground(paper);
        addView(label);
        return label;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Below 500dp of available height the compact arrangement is used.
        compactLayout = availableHeight < dp(500);
        if (compactLayout) {
            measureNarrow(width);
            return;
        }
        // The compact path shrinks these to 12sp and changes explore's padding, so the tall path
        // restores them each time.
        for (TextView label : new TextView[]{statusText, choiceLabels[0], choiceLabels[1], exploreButton})
            label.setTextSize(16);
        exploreButton.setPadding(0, 0, 0, 0);
        // Heights scale with the font but never shrink below their base size when the font scale
        // is under 1.
        float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
        stageHeight = dp(365);
        // Status row plus a 64dp button row, plus the explore row in echo mode; at density 1 and
        // font scale 1 that is 48+64+48 = 160px.
        contentHeight = dp(48 * fontScale) + dp(64) + (echoMode ? dp(48 * fontScale) : 0);
        // Two choice squares with 36dp of margins, capped at 145dp: at density 2 and width 720,
        // min(290, 324) = 290px.
        int choiceSize = Math.min(dp(145), (width - dp(36)) / 2);
        for (int index = 0; index < 2; index++) {
            measureView(choiceButtons[index], choiceSize, choiceSize);
            measureView(choiceLabels[index], choiceSize, dp(44 * fontScale));
        }
        measureView(referenceButton, dp(echoMode ? 145 : 175), dp(echoMode ? 145 : 175));
        for (View button : new View[]{guideButton, ownButton, stopButton, assistButton})
            measureView(button, dp(48), dp(48));
        measureView(statusText, width - dp(12), dp(48 * fontScale));
        measureView(exploreButton, width - dp(60), dp(48 * fontScale));
        // The total is the stage, the label row under it and the content rows below that.
        setMeasuredDimension(width, stageHeight + choiceLabels[0].getMeasuredHeight() + contentHeight);
    }

    public void measureNarrow(int width) {
        int controlSize = dp(48);
        for (TextView label : new TextView[]{statusText, choiceLabels[0], choiceLabels[1]}) {
            label.setPadding(0, 0, 0, 0);
            label.setTextSize(12);
        }
        for (View button : new View[]{guideButton, ownButton, stopButton, assistButton})
            measureView(button, controlSize, controlSize);
        measureView(referenceButton, dp(64), dp(64));
        // Status height is left open so its text can wrap up to the two lines its label allows.
        statusText.measure(MeasureSpec.makeMeasureSpec(width - dp(12), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        exploreButton.setTextSize(12);
        exploreButton.setPadding(dp(2), 0, dp(2), 0);
        // Explore starts at 160dp in layoutWide, so this width leaves a 4dp right margin.
        measureView(exploreButton, width - dp(164), controlSize);
        int labelHeight = 0;
        for (TextView label : choiceLabels) {
            label.measure(MeasureSpec.makeMeasureSpec((width - dp(24)) / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            labelHeight = Math.max(labelHeight, label.getMeasuredHeight());
        }
        // 124dp is the 72dp above the choice buttons plus the 52dp below the status text, so the
        // total height equals fixedHeight plus buttonHeight; at density 1, with labels 30 and
        // status 20, fixedHeight is 174, and an availableHeight of 200 gives max(48, min(96, 26))
        // = 48.
        int fixedHeight = dp(24 + 100) + labelHeight + statusText.getMeasuredHeight();
        // Choice buttons take whatever height is left, within 48dp..96dp
        int buttonHeight = Math.max(controlSize, Math.min(dp(96), availableHeight - fixedHeight));
        for (ImageButton button : choiceButtons)
            measureView(button, (width - dp(24)) / 2, buttonHeight);
        for (TextView label : choiceLabels)
            measureView(label, (width - dp(24)) / 2, labelHeight);
        // The choice buttons start at 72dp, so the labels placed at stageHeight sit right under
        // them.
        stageHeight = dp(72) + buttonHeight;
        contentHeight = statusText.getMeasuredHeight() + dp(52);
        setMeasuredDimension(width, stageHeight + labelHeight + contentHeight);
    }

    /**
     * Sizes are clamped to at least 1px, so a width minus margins that comes out zero or negative
     * still yields a valid exact spec.
     */
    public void measureView(View view, int widthPx, int heightPx) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, widthPx), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, heightPx), MeasureSpec.EXACTLY));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The panel's full width is passed on to layoutWide under the name the code gives it.
        int centerX = getWidth();
        if (compactLayout) {
            layoutWide(centerX);
            return;
        }
        place(referenceButton, (centerX - referenceButton.getMeasuredWidth()) / 2, dp(6));
        place(guideButton, dp(10), dp(10));
        for (int index = 0; index < 2; index++) {
            // The slot centers sit at a quarter and three quarters of the width: for width 400, x
            // is 100 and 300.
            int slotCenterX = Math.round(centerX * (index + .5f) / 2);
            int x = slotCenterX - choiceButtons[index].getMeasuredWidth() / 2;
            place(choiceButtons[index], x, stageHeight - choiceButtons[index].getMeasuredHeight() - dp(4));
            place(choiceLabels[index], x, stageHeight);
        }
        // Despite its name, this tracks the running top of each row below the stage.
        int centerY = stageHeight + choiceLabels[0].getMeasuredHeight();
        place(statusText, dp(6), centerY);
        centerY += statusText.getMeasuredHeight();
        // At 48dp wide, stop is centered on the middle, with own and assist 20dp to each side of
        // it.
        place(ownButton, centerX / 2 - dp(92), centerY + dp(6));
        place(stopButton, centerX / 2 - dp(24), centerY + dp(6));
        place(assistButton, centerX / 2 + dp(44), centerY + dp(6));
        // Explore is width minus 60dp wide, so starting at 30dp centers it.
        place(exploreButton, dp(30), centerY + dp(64));
    }

    /**
     * The parameter holds the panel width and is later reused as a running y.
     */
    public void layoutWide(int centerY) {
        place(guideButton, dp(4), dp(8));
        // Guide spans 4..52dp and reference 56..120dp, which is why getSlotRect reserves 128dp on
        // the left in compact mode.
        place(referenceButton, dp(56), 0);
        topOffset = dp(8);
        for (int index = 0; index < 2; index++) {
            // Two columns of (width - 24dp)/2 with 8dp margins and gap: at density 1 and width
            // 400, x is 8 and 204.
            int x = dp(8) + ((centerY - dp(24)) / 2 + dp(8)) * index;
            place(choiceButtons[index], x, dp(72));
            place(choiceLabels[index], x, stageHeight);
        }
        centerY = stageHeight + choiceLabels[0].getMeasuredHeight();
        place(statusText, dp(6), centerY);
        centerY += statusText.getMeasuredHeight() + dp(4);
        place(ownButton, dp(4), centerY);
        place(stopButton, dp(56), centerY);
        place(assistButton, dp(108), centerY);
        // Own, stop and assist sit 52dp apart (48dp plus a 4dp gap), and explore fills the rest.
        place(exploreButton, dp(160), centerY);
    }

    public void place(View view, int x, int y) {
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the rings appear on top of the reference button.
        super.dispatchDraw(canvas);
        if (listener.isPlaying()) {
            // Phase runs from 0 to 1 every 900ms, so the inner ring grows from 12 to 15dp and the
            // outer from 21 to 24dp.
            float radius = SystemClock.uptimeMillis() % 900 / 900f;
            paint.setColor(0xffedc157);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            float x = referenceButton.getRight();
            float y = referenceButton.getTop() + referenceButton.getHeight() * .45f;
            for (int index = 0; index < 2; index++) {
                float r = dp(12 + index * 9 + radius * 3);
                // A 120-degree arc centered on the 3 o'clock direction, so the rings open toward
                // the right.
                canvas.drawArc(x - r, y - r, x + r, y + r, -60, 120, false, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            // Schedules the next frame, so the animation keeps running only while playing.
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(0xfffffaec);
        backgroundDrawable.setBounds(0, 0, getWidth(), stageHeight);
        backgroundDrawable.draw(canvas);
        if (echoMode) {
            // While assisting, the slots show the notes from the config instead of the user's
            // values.
            JSONArray notes = listener.isAssisting() ? config.optJSONArray("notes") : listener.values();
            for (int index = 0; index < slotCount(); index++) {
                RectF slot = getSlotRect(index);
                float centerX = slot.centerX(), top = slot.top, size = slot.width();
                drawSlot(canvas, slot, listener.isAssisting());
                // A missing or negative entry counts as empty, and the slot then shows its 1-based
                // number.
                int value = notes.optInt(index, -1);
                if (value >= 0)
                    drawNote(birdImages[value], canvas, new RectF(slot.left + dp(3), slot.top + dp(3), slot.right - dp(3), slot.bottom - dp(3)));
                else {
                    paint.setTextSize(dp(22));
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setColor(0xffa79158);
                    // Subtracting the average of ascent and descent centers the digit vertically
                    // in the slot.
                    canvas.drawText(Integer.toString(index + 1), centerX, top + size / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
                }
            }
        }
        for (int index = 0; index < 2; index++) {
            View button = choiceButtons[index];
            // onDraw runs before the children draw, so these plates sit behind the transparent
            // choice buttons and highlight when selected or pressed.
            drawSlot(canvas, new RectF(button.getLeft(), button.getTop(), button.getRight(), button.getBottom()), button.isSelected() || button.isPressed());
        }
        if (listener.hasRecorded()) {
            // Check mark badge on the reference button
            paint.setColor(0xff3d8a5f);
            // The badge sits 16dp in from the reference button's top-right corner; its tick lines
            // use the stroke width, even under the fill style.
            float x = referenceButton.getRight() - dp(16);
            float y = referenceButton.getTop() + dp(16);
            canvas.drawCircle(x, y, dp(8), paint);
            paint.setColor(0xfffff9e5);
            paint.setStrokeWidth(dp(2));
            canvas.drawLine(x - dp(4), y, x - dp(1), y + dp(3), paint);
            canvas.drawLine(x - dp(1), y + dp(3), x + dp(4), y - dp(3), paint);
        }
    }

    public RectF getSlotRect(int index) {
        int count = slotCount();
        float gap = dp(6);
        // Slot size is capped at 48 or 56dp and shrinks to fit: at density 1 and width 400 with 4
        // slots, the tall layout gives min(56, 89.5) = 56.
        float size = Math.min(dp(compactLayout ? 48 : 56), (getWidth() - dp(compactLayout ? 128 : 24) - Math.max(0, count - 1) * gap) / Math.max(1, count));
        // Compact rows are right-aligned with a 4dp margin, and tall rows are centered: for the
        // example above, left = (400 - 224 - 18)/2 = 79, so slot 1 starts at 141.
        float left = compactLayout ? getWidth() - dp(4) - count * size - (count - 1) * gap : (getWidth() - count * size - (count - 1) * gap) / 2f;
        float top = compactLayout ? topOffset : dp(162);
        return new RectF(left + index * (size + gap), top, left + index * (size + gap) + size, top + size);
    }

    public void drawSlot(Canvas canvas, RectF slot, boolean filled) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(filled ? 0xffe6f1d5 : 0xfffff5d9);
        canvas.drawRoundRect(slot, dp(16), dp(16), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(filled ? 3 : 1));
        paint.setColor(filled ? 0xff2c7951 : 0xffc1a66a);
        canvas.drawRoundRect(slot, dp(16), dp(16), paint);
        // Resets the shared paint to FILL so later fill draws and text are not drawn as outlines.
        paint.setStyle(Paint.Style.FILL);
    }

    public void drawNote(Drawable drawable, Canvas canvas, RectF target) {
        // The same bird drawable is drawn into many slots, so its bounds are copied and restored
        // after each use.
        Rect previous = new Rect(drawable.getBounds());
        drawable.setBounds(Math.round(target.left), Math.round(target.top), Math.round(target.right), Math.round(target.bottom));
        drawable.draw(canvas);
        drawable.setBounds(previous);
    }

    /**
     * Only explicit negative values count as empty; an empty array returns true.
     */
    public boolean allNotesSet() {
        for (int index = 0; index < listener.values().length(); index++)
            if (listener.values().optInt(index) < 0)
                return false;
        return true;
    }

    @Override
    public boolean accepts(int minimumAvailableHeightPx) {
        // Zero or negative means no limit.
        if (minimumAvailableHeightPx <= 0)
            minimumAvailableHeightPx = Integer.MAX_VALUE;
        // Returns false and skips the layout request when the budget did not change.
        if (minimumAvailableHeightPx == availableHeight)
            return false;
        availableHeight = minimumAvailableHeightPx;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public boolean accepts(View view) {
        // Picks the one child that fits the current step: none while playing or without focus,
        // then reference, explore, a choice button, or own.
        if (!interactive || listener.isPlaying())
            return false;
        if (!listener.hasRecorded())
            return view == referenceButton;
        if (listener.isFreeMode())
            return view == exploreButton;
        if (echoMode && !allNotesSet())
            return view == choiceButtons[0] || view == choiceButtons[1];
        return view == ownButton;
    }

    @Override
    public boolean isReady() {
        // Delegates the readiness check to BoardUtils for this view.
        return BoardUtils.hasFlag(this);
    }

    @Override
    public boolean isConfirmStep() {
        // True once the echo row is full and nothing else is going on.
        return echoMode && listener.hasRecorded() && !listener.isFreeMode() && !listener.isPlaying() && allNotesSet();
    }

    @Override
    public TextView getLabel() {
        return statusText;
    }

    @Override
    public String getMessage() {
        return statusText.getText().toString();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The interactive flag tracks window focus, and losing it also drops the current press.
        interactive = hasWindowFocus;
        if (!hasWindowFocus)
            cancelTouch();
        refresh();
    }

    // State captured on touch down; a tap is dropped if it changes before release
    public final String touchKey() {
        // values() goes in as its JSON text, so any change to a slot's content changes the key.
        return listener.values() + ":" + listener.hasRecorded() + ":" + listener.isFreeMode() + ":" + listener.isPlaying();
    }

    /**
     * Leaves touchCanceled set, so the rest of the gesture is ignored until the next down.
     */
    public void cancelTouch() {
        if (pressedChild != null) {
            pressedChild.setPressed(false);
            pressedChild.setScaleX(1f);
            pressedChild.setScaleY(1f);
        }
        pressedChild = null;
        touchCanceled = true;
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            cancelTouch();
            // Without focus the gesture is swallowed, and since touchCanceled stays true the later
            // events are ignored too.
            if (!interactive)
                return true;
            touchCanceled = false;
            touchStateSnapshot = touchKey();
            touchDownX = ev.getX();
            touchDownY = ev.getY();
            // Searches from the last child added, so the topmost enabled, clickable, visible child
            // under the finger wins.
            for (int index = getChildCount() - 1; index >= 0; index--) {
                View child = getChildAt(index);
                if (child.isEnabled() && child.isClickable() && isInside(child, touchDownX, touchDownY)) {
                    pressedChild = child;
                    break;
                }
            }
            if (pressedChild != null) {
                pressedChild.setPressed(true);
                pressedChild.setScaleX(.94f);
                pressedChild.setScaleY(.94f);
                invalidate();
            }
            // Every event is consumed here, so children never get touches and clicks only come
            // from performClick below.
            return true;
        }
        if (touchCanceled)
            return true;
        // Give up the tap on state change, extra pointers, inactive panel (except stop) or movement past touch slop
        if (!interactive || !touchStateSnapshot.equals(touchKey()) || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || ev.getPointerCount() > 1 || (!listener.isActive() && pressedChild != stopButton) || (action == MotionEvent.ACTION_MOVE && Math.hypot(ev.getX() - touchDownX, ev.getY() - touchDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
            cancelTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            View child = pressedChild;
            // The click counts only if the finger lifts inside the same child it pressed.
            boolean perform = child != null && isInside(child, ev.getX(), ev.getY());
            // The press is reset before the click, so a listener that refreshes the panel sees no
            // pending touch.
            cancelTouch();
            if (perform && child.isEnabled())
                child.performClick();
        }
        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        // Restores the pressed child's scale and state so nothing stays stuck when the panel
        // leaves the window.
        cancelTouch();
        super.onDetachedFromWindow();
    }
}
