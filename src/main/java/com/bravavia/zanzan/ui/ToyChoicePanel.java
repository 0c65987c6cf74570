/*
 * Runs a guided two-option choice in phases taken from PreferenceView.resolveStage. Phase 0 picks
 * an option card, phase 1 places the star token into one of the two cards by tap or drag, phase 2
 * asks which record is the child's own, and later phases show the config's success text. Each
 * button action calls into the PreferenceView controller and then controller.refresh. This panel's
 * refresh re-derives visibility, enabled state, tags and hint text from the phase and host values.
 * All touches are handled in dispatchTouchEvent and turned into performClick calls or a token
 * drop, and sizes computed in onMeasure are read by onLayout and by the inner ChoiceButton.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

/**
 * Implements IndexCheck through accepts, which stores the width limit that switches the panel to
 * its compact sizes.
 */
public final class ToyChoicePanel extends ViewGroup implements IndexCheck {
    public final PreferenceView controller;
    public final ChoiceButton[] choices = new ChoiceButton[2];
    public final ImageButton[] previewButtons = new ImageButton[2];
    public final ImageView tokenView;
    public final ImageView otherView;
    public final Drawable heartDrawable;
    public final TextView hintView;
    public final TextView changeButton;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    public boolean compact;
    /**
     * widthLimit comes from accepts, not from the measure spec. The other sizes are recomputed on
     * each onMeasure pass and read by onLayout, onDraw and ChoiceButton.
     */
    public int widthLimit = Integer.MAX_VALUE, gap, slotHeight, labelHeight, bottomRowHeight, footerGap;
    /**
     * Mirrors window focus; while it is false, refresh disables every control and
     * dispatchTouchEvent drops every event.
     */
    public boolean enabled = true;

    public TextView createLabel(final String value, final int size) {
        final TextView v = new TextView(getContext());
        v.setText(value);
        v.setTextSize(size);
        v.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(8), dp(5), dp(8), dp(5));
        return v;
    }

    /**
     * Builds a focusable image from the "v229:toys:" resource set at the given option number, with
     * the tag and accessibility label supplied by the caller.
     */
    public ImageView createIcon(final int option, final String tag, final String label) {
        final ImageView v = new ImageView(getContext());
        v.setTag(tag);
        v.setContentDescription(label);
        v.setImageDrawable(new ResourceDrawable(getContext(), "v229:toys:" + option));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setFocusable(true);
        return v;
    }

    public ToyChoicePanel(final Context context, final PreferenceView controller) {
        super(context);
        this.controller = controller;
        setTag("preference229-panel");
        setWillNotDraw(false);
        // The heart drawn under the finger while the token is dragged uses toy resource 0.
        heartDrawable = new ResourceDrawable(context, "v229:toys:0");
        for (int index = 0; index < 2; index++) {
            final int option = index;
            choices[index] = new ChoiceButton(index);
            // In phase 0 a tap chooses the option; in any other phase it records the bin, although
            // refresh leaves the cards enabled only in phases 0 and 1.
            choices[index].setOnClickListener(v -> { if (getPhase() == 0) { controller.chooseOption(option); } else { controller.chooseRecordBin(option); } controller.refresh(); });
            addView(choices[index]);
            previewButtons[index] = new ImageButton(context);
            previewButtons[index].setTag("preference-preview:" + index);
            previewButtons[index].setImageDrawable(new ForestActionIcon(context, ForestActionIcon.ForestAction.HEAR));
            previewButtons[index].setPadding(dp(8), dp(8), dp(8), dp(8));
            previewButtons[index].setBackgroundColor(Color.TRANSPARENT);
            // The accessibility label is a fixed prefix plus the option's name from config
            // "options".
            previewButtons[index].setContentDescription("听听" + controller.config.optJSONArray("options").optString(index));
            // Plays the matching entry of config "previews", and only while the host is enabled.
            previewButtons[index].setOnClickListener(v -> {
                if (controller.host.isEnabled()) controller.host.playAudio(controller.config.optJSONArray("previews").optString(option));
            });
            addView(previewButtons[index]);
        }
        tokenView = createIcon(0, "preference-token", "我的星星记录片");
        otherView = createIcon(1, "preference-other", "小兔的记录片");
        // In phase 2, tapping the child's own token answers the identity question with 0; in other
        // phases it replays the current speech if the host is enabled.
        tokenView.setOnClickListener(v -> { if (getPhase() == 2) controller.setCompanionChoice(0); else if (controller.host.isEnabled()) controller.host.playAudio(controller.currentSpeech()); controller.refresh(); });
        otherView.setOnClickListener(v -> { controller.setCompanionChoice(1); controller.refresh(); });
        changeButton = createLabel("重新选", 16); changeButton.setTag("preference-change"); changeButton.setOnClickListener(v -> { controller.clearChoice(); controller.refresh(); });
        hintView = createLabel("", 15); hintView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        for (final View child : new View[] { tokenView, otherView, changeButton, hintView }) addView(child);
        // Sets the initial enabled states, tags and hint before the first layout.
        refresh();
    }

    public static int getSlotHeight(final ToyChoicePanel panel) { return panel.slotHeight; }
    public static int getLabelHeight(final ToyChoicePanel panel) { return panel.labelHeight; }

    @Override public void onDetachedFromWindow() { clearTouch(); super.onDetachedFromWindow(); }
    /**
     * Losing window focus aborts any gesture and disables the controls until focus returns.
     */
    @Override public void onWindowFocusChanged(final boolean hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); enabled = hasWindowFocus; clearTouch(); refresh(); }
    /**
     * A width of zero or less means no limit. An unchanged limit returns false and skips relayout;
     * otherwise layout is forced up the tree so the compact switch is measured again.
     */
    @Override public boolean accepts(final int width) { final int next = width > 0 ? width : Integer.MAX_VALUE; if (next == widthLimit) return false; widthLimit = next; LayoutRequester.forceLayoutUpTree(this); return true; }
    /**
     * Rounds to whole pixels; at density 2.75, dp(12) gives 33.
     */
    public int dp(final float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Clamps both sizes to at least 1 pixel so a very narrow width never produces a zero or
     * negative exact spec.
     */
    public void measureExactly(final View child, final int width, final int height) { child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY)); }
    public int getPhase() { return PreferenceView.resolveStage(controller.config, controller.host.values()); }
    /**
     * Measures at a fixed width with unbounded height, so wrapped text increases the result.
     */
    public int measureTextHeight(final TextView view, final int width) { view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); return view.getMeasuredHeight(); }

    @Override public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // compact depends on widthLimit, not on the width being measured here.
        final int width = MeasureSpec.getSize(widthMeasureSpec); compact = widthLimit < dp(500f); gap = dp(compact ? 4 : 12);
        for (final TextView view : new TextView[] { choices[0].label, choices[1].label, hintView }) { view.setTextSize(compact ? 13 : 16); view.setPadding(dp(2), 0, dp(2), 0); view.setBackgroundColor(Color.TRANSPARENT); }
        // Worked example at density 2 with no width limit: width 1080 gives gap 24, columns (1080
        // - 72) / 2 = 504, slot 240, label at least 72, bottom row 160 and footer gap 128, so a
        // card with a one-line label is 472 pixels tall.
        final int columnWidth = (width - gap * 3) / 2; slotHeight = dp(compact ? 64 : 120); labelHeight = Math.max(dp(compact ? 24 : 36), Math.max(measureTextHeight(choices[0].label, columnWidth), measureTextHeight(choices[1].label, columnWidth))); bottomRowHeight = dp(compact ? 52 : 80); footerGap = dp(compact ? 52 : 64); final int choiceHeight = slotHeight + labelHeight + bottomRowHeight;
        for (int index = 0; index < 2; index++) { measureExactly(choices[index], columnWidth, choiceHeight); measureExactly(previewButtons[index], dp(48), dp(48)); }
        // The total height stacks four gaps, the cards, the footer gap, the change button and the
        // hint. This matches the order onLayout uses, with one gap left as a bottom margin.
        measureExactly(tokenView, dp(compact ? 48 : 60), dp(compact ? 48 : 60)); measureExactly(otherView, dp(compact ? 48 : 60), dp(compact ? 48 : 60)); measureExactly(changeButton, dp(120), Math.max(dp(48), measureTextHeight(changeButton, dp(120)))); final int hintHeight = Math.max(dp(compact ? 24 : 52), measureTextHeight(hintView, width - gap * 2)); measureExactly(hintView, width - gap * 2, hintHeight); setMeasuredDimension(width, gap * 4 + choiceHeight + footerGap + changeButton.getMeasuredHeight() + hintHeight);
    }

    @Override public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int width = getWidth();
        // Cards sit side by side from the left edge, separated by gap, and each preview button is
        // centred under its card in the footer band.
        for (int index = 0; index < 2; index++) { layoutAt(choices[index], gap + index * (choices[index].getMeasuredWidth() + gap), gap); layoutAt(previewButtons[index], choices[index].getLeft() + (choices[index].getWidth() - previewButtons[index].getMeasuredWidth()) / 2, choices[index].getBottom() + gap); }
        // While no bin is recorded (values index 1 negative), the token waits centred under the
        // cards. Once a bin is chosen, the token moves to the left of that card's bottom row. The
        // other record sits at the right of the card named by config "companionChoice", which
        // defaults to 0.
        final int bottomTop = choices[0].getBottom() + gap; final int selected = controller.host.values().optInt(1); layoutAt(tokenView, selected < 0 ? (width - tokenView.getMeasuredWidth()) / 2 : choices[selected].getLeft() + dp(10), selected < 0 ? bottomTop : gap + slotHeight + labelHeight + (bottomRowHeight - tokenView.getMeasuredHeight()) / 2); final int companionSlot = controller.config.optInt("companionChoice"); layoutAt(otherView, choices[companionSlot].getRight() - otherView.getMeasuredWidth() - dp(10), gap + slotHeight + labelHeight + (bottomRowHeight - otherView.getMeasuredHeight()) / 2); layoutAt(hintView, gap, bottomTop + footerGap); layoutAt(changeButton, (width - changeButton.getMeasuredWidth()) / 2, hintView.getBottom() + gap);
    }

    public void layoutAt(final View child, final int x, final int y) { child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight()); }

    public void refresh() {
        final boolean interactive = enabled && controller.host.isEnabled(); final int phase = getPhase();
        // Cards take part only in phases 0 and 1, and a card shows as selected when values index 0
        // equals its index. Each card's tag switches between choice and bin naming with the phase.
        // Without "books", preview buttons are INVISIBLE rather than GONE, so the layout keeps
        // their space.
        for (int index = 0; index < 2; index++) { choices[index].setEnabled(interactive && (phase == 0 || phase == 1)); choices[index].setSelected(controller.host.values().optInt(0) == index); choices[index].setTag((phase == 0 ? "preference-choice:" : "preference-bin:") + index); choices[index].invalidate(); previewButtons[index].setVisibility(controller.config.optBoolean("books") ? View.VISIBLE : View.INVISIBLE); previewButtons[index].setEnabled(interactive && phase == 0); }
        // The token and the change button appear from phase 1. The other record appears only from
        // phase 2, only when config "companion" is true, and is tappable only in phase 2.
        tokenView.setVisibility(phase > 0 ? View.VISIBLE : View.INVISIBLE); tokenView.setEnabled(interactive); otherView.setVisibility(phase >= 2 && controller.config.optBoolean("companion") ? View.VISIBLE : View.INVISIBLE); otherView.setEnabled(interactive && phase == 2); changeButton.setVisibility(phase > 0 ? View.VISIBLE : View.INVISIBLE); changeButton.setEnabled(interactive);
        // requestLayout is needed because the token's position depends on the recorded bin.
        hintView.setText(phase == 0 ? "点一幅喜欢的图" : phase == 1 ? "把星星放进下面的图格" : phase == 2 ? "哪一片是你放的？" : controller.config.optString("success")); requestLayout(); invalidate();
    }

    /**
     * Drawn after the children so the 60dp heart floats above them, centred on the last touch
     * point.
     */
    @Override public void dispatchDraw(final Canvas canvas) { super.dispatchDraw(canvas); if (dragging) { final int size = dp(60); heartDrawable.setBounds(Math.round(touchX - size / 2f), Math.round(touchY - size / 2f), Math.round(touchX + size / 2f), Math.round(touchY + size / 2f)); heartDrawable.draw(canvas); } }
    /**
     * Runs before the children draw, so it paints backgrounds: a pill behind the unplaced token in
     * phase 1, and the change button's fill, which darkens while pressed.
     */
    @Override public void onDraw(final Canvas canvas) { paint.setColor(0xFFEFE9D5); paint.setStyle(Paint.Style.FILL); if (getPhase() == 1 && controller.host.values().optInt(1) < 0) canvas.drawRoundRect(tokenView.getLeft() - dp(10), tokenView.getTop() - dp(5), tokenView.getRight() + dp(10), tokenView.getBottom() + dp(5), dp(18), dp(18), paint); if (changeButton.getVisibility() == View.VISIBLE) { paint.setColor(changeButton.isPressed() ? 0xFFD4E2BD : 0xFFE5EBDA); canvas.drawRoundRect(changeButton.getLeft(), changeButton.getTop(), changeButton.getRight(), changeButton.getBottom(), dp(22), dp(22), paint); } }

    public View pressedView;
    public boolean dragging;
    public float touchX, touchY, touchDownX, touchDownY;
    public String touchSnapshot;

    /**
     * Only visible, enabled views count; the test uses the child's layout rectangle in panel
     * coordinates, with right and bottom exclusive.
     */
    public boolean hitTest(final View view, final float x, final float y) { return view != null && view.getVisibility() == View.VISIBLE && view.isEnabled() && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom(); }

    @Override public boolean dispatchTouchEvent(final MotionEvent event) {
        final int action = event.getActionMasked(); final float x = event.getX(), y = event.getY();
        // A cancel, a second pointer, or a disabled panel or host aborts any gesture and still
        // consumes the event, so children never see it.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1 || !enabled || !controller.host.isEnabled()) { clearTouch(); return true; }
        if (action == MotionEvent.ACTION_DOWN) {
            // Later entries override earlier ones, so a token or other record lying over a card
            // takes the press instead of the card beneath it.
            clearTouch(); for (final View view : new View[] { choices[0], choices[1], previewButtons[0], previewButtons[1], changeButton, tokenView, otherView }) if (hitTest(view, x, y)) pressedView = view;
            // Returning false when nothing is hit lets the parent handle the gesture. The values
            // snapshot is kept for the check below, and a phase-1 token press stops the parent
            // from intercepting so the drag is not taken over.
            if (pressedView == null) return false; pressedView.setPressed(true); touchX = touchDownX = x; touchY = touchDownY = y; touchSnapshot = controller.host.values().toString(); if (pressedView == tokenView && getPhase() == 1 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); invalidate(); return true;
        }
        // The recorded values changed during the gesture, so it is abandoned.
        if (pressedView != null && !controller.host.values().toString().equals(touchSnapshot)) { clearTouch(); return true; }
        if (action == MotionEvent.ACTION_MOVE) {
            // Dragging is re-evaluated on every move against the touch slop, so returning near the
            // start point ends the drag and restores full opacity. Any other press is cancelled
            // once the finger leaves the slop.
            if (pressedView == tokenView && getPhase() == 1) { dragging = Math.hypot(x - touchDownX, y - touchDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop(); touchX = x; touchY = y; tokenView.setAlpha(dragging ? 0.3f : 1f); invalidate(); } else if (Math.hypot(x - touchDownX, y - touchDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) { clearTouch(); } return true;
        }
        final View pressed = pressedView;
        if (action == MotionEvent.ACTION_UP) {
            // A tap needs the up point on the pressed view and within the slop of the down point.
            // clearTouch runs first so the pressed state is reset before the action changes the
            // values.
            final boolean wasDragging = dragging; final boolean inside = hitTest(pressed, x, y) && Math.hypot(x - touchDownX, y - touchDownY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop(); clearTouch();
            // A dragged token is dropped into the choice under the finger, otherwise the repair prompt is given.
            if (wasDragging) { final int selected = hitTest(choices[0], x, y) ? 0 : (hitTest(choices[1], x, y) ? 1 : -1); if (selected >= 0) { controller.chooseRecordBin(selected); controller.refresh(); } else { controller.host.speak(controller.config.optString("dropRepair"), true); controller.host.playAudio(controller.config.optString("dropRepair")); } } else if (inside) pressed.performClick(); return true;
        }
        // Any other action is consumed only while a press is active.
        return pressed != null;
    }

    /**
     * Also releases the parent's interception lock and restores the token's opacity, which every
     * path that ends a gesture relies on.
     */
    public void clearTouch() { if (pressedView != null) pressedView.setPressed(false); pressedView = null; dragging = false; tokenView.setAlpha(1f); if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false); invalidate(); }

    public final class ChoiceButton extends ViewGroup {
        public final int index; public final Drawable icon; public final TextView label;
        /**
         * The icon number depends on config "books": the option index plus 9 with books, plus 2
         * otherwise. The card carries the accessibility label and its inner label is hidden from
         * accessibility, so the name is not read twice.
         */
        public ChoiceButton(final int index) { super(ToyChoicePanel.this.getContext()); this.index = index; setWillNotDraw(false); setFocusable(true); icon = new ResourceDrawable(getContext(), "v229:toys:" + (controller.config.optBoolean("books") ? index + 9 : index + 2)); label = createLabel(controller.config.optJSONArray("options").optString(index), 17); label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); addView(label); setContentDescription(controller.config.optJSONArray("options").optString(index)); }
        /**
         * Takes the exact size the panel gives it and hands the label the panel's shared label
         * height.
         */
        @Override public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) { setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec)); measureExactly(label, getMeasuredWidth(), getLabelHeight(ToyChoicePanel.this)); }
        /**
         * The label sits directly below the icon slot.
         */
        @Override public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) { layoutAt(label, 0, getSlotHeight(ToyChoicePanel.this)); }
        @Override public void onDraw(final Canvas canvas) {
            // The fill turns green-tinted when selected. The border is thicker and darker when
            // selected or pressed, and it is inset by 1dp so the stroke is not clipped.
            paint.setStyle(Paint.Style.FILL); paint.setColor(isSelected() ? 0xFFE2EFD4 : 0xFFFFF9E9); canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(18), dp(18), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(isSelected() || isPressed() ? 2 : 1)); paint.setColor(isSelected() || isPressed() ? 0xFF819E5B : 0xFFD9D3B9); canvas.drawRoundRect(dp(1), dp(1), getWidth() - dp(1), getHeight() - dp(1), dp(18), dp(18), paint);
            // The icon fills the slot with small margins, and the lower rounded box marks the
            // bottom row where the panel lays out the token and the other record.
            paint.setStyle(Paint.Style.FILL); icon.setBounds(dp(10), dp(8), getWidth() - dp(10), getSlotHeight(ToyChoicePanel.this) - dp(5)); icon.draw(canvas); paint.setColor(0xFFE8E4D3); canvas.drawRoundRect(dp(8), getSlotHeight(ToyChoicePanel.this) + getLabelHeight(ToyChoicePanel.this), getWidth() - dp(8), getHeight() - dp(8), dp(12), dp(12), paint);
        }
    }
}
