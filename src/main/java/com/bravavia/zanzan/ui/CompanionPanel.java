/*
 * Shows a row of picture cards under a painted stage, with a two-line status label, all built from
 * a JSON config and driven by a host that owns the chosen values. The constructor makes one button
 * and one caption per card. onMeasure picks one of four size schemes from config flags and stores
 * stageHeight, which onLayout and onDraw then read. The panel takes every touch in
 * dispatchTouchEvent and turns one clean tap into a button click. Selection, enabled state and
 * status text are pulled from the host, and only change when refresh runs.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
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

import org.json.JSONArray;
import org.json.JSONObject;

public final class CompanionPanel extends ViewGroup
        implements IndexCheck, ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * The panel keeps no choice state of its own. values() is read as an array where each entry is
     * a card index, and a negative entry marks an empty slot. onCardChosen is only reached from a
     * button click made while canInteract holds.
     */
    public interface CompanionHost {
        boolean isInteractive();
        boolean isListening();
        boolean hasListened();
        boolean isVisible();
        JSONArray values();
        void onCardChosen(int index);
    }

    public final JSONObject config;
    /**
     * True only when "kind" is exactly "sequence". It switches drawing to numbered slots and order
     * badges.
     */
    public final boolean sequenceKind;
    public final boolean dailyScene;
    public final CompanionHost host;
    public final ImageButton[] buttons;
    public final TextView[] labels;
    public final TextView statusView;
    public final Drawable sceneDrawable;
    public final Drawable placeholderDrawable;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Integer.MAX_VALUE means no limit. Only accepts(int) changes it, and onMeasure subtracts from
     * it to cap stageHeight.
     */
    public int maxWidth = Integer.MAX_VALUE;
    /**
     * Written in onMeasure and read by onLayout and onDraw, so those need a prior measure pass.
     */
    public int stageHeight;
    public View pressedButton;
    /**
     * The host values as a string at ACTION_DOWN. Any change during the gesture abandons the
     * press.
     */
    public String pressSnapshot;
    /**
     * Set by clearPress and reset on an interactive ACTION_DOWN. While true, the rest of the
     * gesture is ignored.
     */
    public boolean touchCancelled;
    public boolean detached;
    public boolean windowFocused = true;
    /**
     * Starts empty, and the state key built in refresh always contains ':'. So the first refresh
     * always rewrites the status.
     */
    public String lastState = "";
    public float touchDownX;
    public float touchDownY;

    /**
     * The config must hold a cards array. Each card's label and picture210 feed one button, and
     * its index becomes the value passed to onCardChosen.
     */
    public CompanionPanel(Context context, JSONObject config, CompanionHost host) {
        super(context);
        this.config = config;
        this.host = host;
        sequenceKind = config.optString("kind").equals("sequence");
        dailyScene = config.optString("scene").startsWith("daily:");
        placeholderDrawable = new ResourceDrawable(context, "v203:stage:0");
        sceneDrawable = loadPicture(config.optString("scene210"));
        setTag("companion210-panel");
        // ViewGroups skip onDraw by default. Without this the stage, frames and highlights would
        // not be painted.
        setWillNotDraw(false);
        JSONArray cards = config.optJSONArray("cards");
        buttons = new ImageButton[cards.length()];
        labels = new TextView[buttons.length];
        for (int index = 0; index < buttons.length; index++) {
            JSONObject card = cards.optJSONObject(index);
            ImageButton button = new ImageButton(context);
            button.setTag("cp-picture:" + index);
            button.setContentDescription(card.optString("label"));
            button.setImageDrawable(loadPicture(card.optString("picture210")));
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setPadding(dp(4), dp(4), dp(4), dp(4));
            button.setFocusable(true);
            // Focus highlights are painted by this panel rather than the button, so a focus change
            // must redraw the panel.
            button.setOnFocusChangeListener((view, focused) -> invalidate());
            int chosen = index;
            button.setOnClickListener(view -> {
                // Checked again here so that clicks from any source, not only this panel's touch
                // handling, are dropped while interaction is off.
                if (canInteract()) {
                    host.onCardChosen(chosen);
                }
            });
            buttons[index] = button;
            addView(button);
            labels[index] = createLabel(card.optString("label"));
            labels[index].setTag("cp-support:" + index);
        }
        statusView = createLabel(sequenceKind ? "先点第一幅，再点第二幅。" : "点一幅图，告诉赞赞。");
        statusView.setTag("companion210-status");
        statusView.setMinLines(2);
        statusView.setMaxLines(2);
        // The three visual modes use smaller text. The polite live region lets accessibility
        // services announce status changes.
        if (isVisualSequence() || isVisualListening() || isVisualObjects()) {
            statusView.setTextSize(12);
            statusView.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
            for (TextView label : labels) {
                label.setTextSize(12);
            }
        }
        // Because lastState is empty, this refresh always replaces the status text above with
        // getMessage().
        refresh();
    }

    /**
     * Adds the label as a child at once. So children are ordered button, label, button, label and
     * so on, with the status view last.
     */
    private TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        label.setTextSize(16);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setIncludeFontPadding(false);
        if (isVisualListening()) {
            label.setBackgroundColor(0xFFFFFAE9);
            label.setPadding(0, 0, 0, 0);
        }
        addView(label);
        return label;
    }

    /**
     * Picks a source by name: daily pictures come from CompanionWorkshopView, one fixed name gives
     * a MoodDrawable, and anything else is loaded as a ResourceDrawable.
     */
    public final Drawable loadPicture(String assetName) {
        if (assetName.startsWith("daily:")) {
            return CompanionWorkshopView.createPictureDrawable(getContext(), assetName);
        }
        if (assetName.equals("native210:pig")) {
            return new MoodDrawable(getContext(), false);
        }
        return new ResourceDrawable(getContext(), assetName);
    }

    /**
     * No range check is made; index must be below the card count.
     */
    public View getCardButton(int index) {
        return buttons[index];
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    /**
     * The press is cleared before super runs. detached also makes canInteract false until the next
     * attach.
     */
    @Override public void onDetachedFromWindow() {
        detached = true;
        clearPress();
        super.onDetachedFromWindow();
    }

    /**
     * A value of zero or less means unlimited. The method returns true and forces relayout only
     * when the stored value changes; for example, accepts(0) while already unlimited returns false
     * and does nothing.
     */
    @Override public boolean accepts(int maxWidth) {
        int next = maxWidth <= 0 ? Integer.MAX_VALUE : maxWidth;
        if (next == this.maxWidth) return false;
        this.maxWidth = next;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Returns true only for this panel's own buttons. It also needs interaction allowed, no
     * listening in progress, no pending listen and no confirm step.
     */
    @Override public boolean accepts(View view) {
        if (!canInteract() || host.isListening() || isReady() || isConfirmStep()) return false;
        for (ImageButton button : buttons) if (view == button) return true;
        return false;
    }

    @Override public TextView getLabel() {
        return statusView;
    }

    /**
     * Requires CompanionWorkshopView.isSolved to report the current values as solved. When
     * listening is required, the host must also have listened.
     */
    @Override public boolean isConfirmStep() {
        return CompanionWorkshopView.isSolved(config, host.values())
                && (!config.optBoolean("requiresListening") || host.hasListened());
    }

    @Override public boolean isReady() {
        return config.optBoolean("requiresListening") && !host.hasListened();
    }

    /**
     * Messages are checked in priority order: listening in progress, then listening still needed,
     * then progress. In sequence mode, values [2, -1] count one filled slot and give
     * zz_companion_next with 2. Otherwise an empty array or a negative first value asks to choose.
     */
    @Override public String getMessage() {
        if (host.isListening()) return getContext().getString(R.string.zz_companion_listening);
        if (config.optBoolean("requiresListening") && !host.hasListened()) {
            return getContext().getString(R.string.zz_companion_listen);
        }
        if (sequenceKind) {
            int count = 0;
            for (int i = 0; i < host.values().length(); i++) if (host.values().optInt(i) >= 0) count++;
            if (count == 0) return getContext().getString(R.string.zz_companion_first);
            if (count < host.values().length()) {
                return getContext().getString(R.string.zz_companion_next, count + 1);
            }
            return isConfirmStep()
                    ? getContext().getString(R.string.zz_companion_placed)
                    : getContext().getString(R.string.zz_companion_replace);
        }
        return host.values().optInt(0, -1) < 0
                ? getContext().getString(R.string.zz_companion_choose)
                : getContext().getString(R.string.zz_companion_chosen);
    }

    /**
     * Four schemes are tried in order: object scene, compact, visual sequence or listening, then
     * the default. Each scheme returns as soon as it has set the measured size.
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float font = Math.max(1f, getResources().getConfiguration().fontScale);
        if (isVisualObjects()) {
            // Size is clamped between 64dp and 112dp. At density 1, a width of 360 with 3 buttons
            // gives 328/3 = 109, so each button is 109 px.
            int diameter = Math.max(dp(64), Math.min(dp(112), (width - dp(32)) / Math.max(2, buttons.length)));
            // This scheme ignores measured labels and bounds the stage between 240dp and 340dp.
            // With maxWidth unlimited it is 340dp.
            stageHeight = Math.max(dp(240), Math.min(dp(340), maxWidth - dp(90)));
            int labelHeight = 0;
            for (int index = 0; index < buttons.length; index++) {
                measureView(buttons[index], diameter, diameter);
                labels[index].measure(MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                labelHeight = Math.max(labelHeight, labels[index].getMeasuredHeight());
            }
            // Labels are measured again at the tallest label's height so all captions line up.
            for (TextView label : labels) measureView(label, diameter, labelHeight);
            statusView.measure(MeasureSpec.makeMeasureSpec(width - dp(20), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(width, stageHeight + labelHeight + statusView.getMeasuredHeight());
            return;
        }
        // Compact layout for short available space
        if (maxWidth < dp(500) && !isVisualSequence() && !isVisualListening()) {
            // At density 1, a width of 320 with 4 cards gives 284/4 = 71, which lies inside the 64
            // to 112 range.
            int card = Math.max(dp(64), Math.min(dp(112), (width - dp(36)) / buttons.length));
            statusView.measure(MeasureSpec.makeMeasureSpec(width - dp(20), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int labelHeight = 0;
            for (int i = 0; i < buttons.length; i++) {
                measureView(buttons[i], card, card);
                labels[i].measure(MeasureSpec.makeMeasureSpec(card, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                labelHeight = Math.max(labelHeight, labels[i].getMeasuredHeight());
            }
            for (TextView label : labels) measureView(label, card, labelHeight);
            // The stage is at least card + 96dp. Otherwise it is min(330dp, maxWidth minus labels
            // and status); for example, maxWidth 450, labels 40 and status 50 give 360, which is
            // capped at 330.
            stageHeight = Math.max(card + dp(96), Math.min(dp(330),
                    maxWidth - labelHeight - statusView.getMeasuredHeight()));
            // labels[0] was measured at the common labelHeight just above, so any label gives the
            // same height.
            setMeasuredDimension(width, stageHeight + labels[0].getMeasuredHeight()
                    + statusView.getMeasuredHeight());
            return;
        }
        if (isVisualSequence() || isVisualListening()) {
            int card = Math.min(dp(isVisualObservation() ? 112 : isVisualListening() ? 170 : 108),
                    (width - dp(36)) / buttons.length);
            // Fixed stage heights are chosen by mode, with a shorter option when the font scale
            // passes 1.2. Listening at scale 1.3 gives 228dp.
            stageHeight = dp(isVisualObservation() ? (font > 1.2f ? 242 : 278)
                    : isVisualListening() ? (font > 1.2f ? 228 : 260) : (font > 1.2f ? 232 : 252));
            for (int i = 0; i < buttons.length; i++) {
                measureView(buttons[i], card, card);
                // Single-line captions keep the fixed label height below from clipping a second
                // line.
                labels[i].setMaxLines(1);
                // The height grows with font scale: at scale 1.5 it is max(32, 33) = 33dp.
                measureView(labels[i], card, dp(Math.max(32, 22 * font)));
            }
            measureView(statusView, width - dp(20), dp(Math.max(44, 32 * font)));
            setMeasuredDimension(width, stageHeight + labels[0].getMeasuredHeight()
                    + statusView.getMeasuredHeight());
            return;
        }
        int card = Math.min(dp(isVisualSequence() ? 108 : 220), (width - dp(36)) / buttons.length);
        // The stage is 2 × card + 75dp, bounded between 390dp and 590dp. A 150dp card gives 375,
        // which is raised to 390dp.
        stageHeight = isVisualSequence() ? dp(252)
                : Math.max(dp(390), Math.min(dp(590), card * 2 + dp(75)));
        for (int i = 0; i < buttons.length; i++) {
            measureView(buttons[i], card, card);
            measureView(labels[i], card, dp((isVisualSequence() ? 32 : 54) * font));
        }
        measureView(statusView, width - dp(20), dp((isVisualSequence() ? 44 : 58) * font));
        // Uses the computed label height rather than a measured one. This matches the exact size
        // passed to measureView above.
        setMeasuredDimension(width, stageHeight + dp((isVisualSequence() ? 32 : 54) * font)
                + statusView.getMeasuredHeight());
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        if (isVisualObjects()) {
            // Positions are fractions of the stage; missing entries spread buttons evenly
            JSONArray positions = config.optJSONArray("objectPositions411");
            // A missing positions array or entry falls back to even spacing at 65% of stage
            // height.
            for (int index = 0; index < buttons.length; index++) {
                JSONArray point = positions == null ? null : positions.optJSONArray(index);
                float x = point == null ? (index + 0.5f) / buttons.length : (float) point.optDouble(0);
                float y = point == null ? 0.65f : (float) point.optDouble(1);
                // The button is centred on its fraction and then kept 8dp inside each side. At
                // width 360, x 0.5 and a 100 px button, its left edge is 180 − 50 = 130.
                int buttonLeft = Math.max(dp(8), Math.min(width - dp(8) - buttons[index].getMeasuredWidth(),
                        Math.round(width * x) - buttons[index].getMeasuredWidth() / 2));
                // The top is held between 60dp and 8dp above the stage bottom.
                int buttonTop = Math.max(dp(60), Math.min(stageHeight - dp(8)
                                - buttons[index].getMeasuredHeight(),
                        Math.round(stageHeight * y) - buttons[index].getMeasuredHeight() / 2));
                layoutView(buttons[index], buttonLeft, buttonTop);
                // Each caption starts at the stage bottom, under its button's left edge.
                layoutView(labels[index], buttonLeft, stageHeight);
            }
            layoutView(statusView, dp(10), stageHeight + labels[0].getMeasuredHeight());
            return;
        }
        for (int index = 0; index < buttons.length; index++) {
            // Each button is centred in an equal column. With width 300 and 3 buttons, index 1 is
            // centred at 300 × 1.5 / 3 = 150.
            int cellLeft = Math.round(width * (index + 0.5f) / buttons.length)
                    - buttons[index].getMeasuredWidth() / 2;
            layoutView(buttons[index], cellLeft, stageHeight
                            - buttons[index].getMeasuredHeight() - dp(5));
            layoutView(labels[index], cellLeft, stageHeight);
        }
        layoutView(statusView, dp(10), stageHeight + labels[0].getMeasuredHeight());
    }

    /**
     * Everything here is painted before the children, so button images draw on top of it.
     */
    @Override public void onDraw(Canvas canvas) {
        int width = getWidth();
        if (isVisualObjects()) {
            paint.setColor(0xFFEFF3E4);
            canvas.drawRoundRect(0, 0, width, stageHeight, dp(16), dp(16), paint);
            paint.setColor(0xFFE7CC9A);
            // The lower band starts 39% down the stage and ends 3dp above its bottom. A darker 9dp
            // strip is painted at the bottom edge.
            canvas.drawRoundRect(dp(8), stageHeight * 0.39f, width - dp(8),
                    stageHeight - dp(3), dp(12), dp(12), paint);
            paint.setColor(0xFFD4B986);
            canvas.drawRect(dp(8), stageHeight - dp(12), width - dp(8),
                    stageHeight - dp(3), paint);
            // The scene picture is a 70dp tile centred at 80% of the width and 20% of the stage
            // height.
            drawClipped(sceneDrawable, canvas, width * 0.80f, stageHeight * 0.20f, dp(70), dp(70));
            for (ImageButton button : buttons) {
                float cx = (button.getLeft() + button.getRight()) / 2f;
                float cy = (button.getTop() + button.getBottom()) / 2f;
                paint.setColor(button.isSelected() ? 0xFFD9EDB3 : 0x66FFF8DC);
                // Each button gets a backing oval 4% wider and 4% shorter than the button itself.
                canvas.drawOval(cx - button.getWidth() * 0.52f, cy - button.getHeight() * 0.48f,
                        cx + button.getWidth() * 0.52f, cy + button.getHeight() * 0.48f, paint);
                if (button.isSelected() || button.isPressed() || button.isFocused()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(button.isPressed() ? 4 : 2));
                    paint.setColor(button.isPressed() ? 0xFFE7A431 : 0xFF518056);
                    canvas.drawOval(cx - button.getWidth() * 0.52f, cy - button.getHeight() * 0.48f,
                            cx + button.getWidth() * 0.52f, cy + button.getHeight() * 0.48f, paint);
                    // The shared paint is reset to fill because every other drawing here assumes
                    // fill style.
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            return;
        }
        canvas.drawColor(getContext().getColor(R.color.zz_game_calm_card));
        // Measured from the laid-out buttons, so it is only correct after layout.
        float stageBottom = buttons[0].getTop() - dp(18);
        if (sequenceKind) {
            // Each slot is a square no larger than 41% of the width, centred in one equal column
            // per value. With two values and width 360, the centres are 90 and 270.
            float slot = Math.min(width * 0.41f, stageBottom - dp(30));
            float y = stageBottom * 0.51f;
            for (int i = 0; i < host.values().length(); i++) {
                float center = width * (i + 0.5f) / host.values().length();
                RectF cell = new RectF(center - slot / 2, y - slot / 2,
                        center + slot / 2, y + slot / 2);
                drawCard(canvas, cell, false);
                // A filled slot shows the chosen button's drawable, so its index must be a valid
                // button index.
                int cardIndex = host.values().optInt(i, -1);
                if (cardIndex >= 0) {
                    drawClipped(buttons[cardIndex].getDrawable(), canvas, center, y,
                            slot - dp(9), slot - dp(9));
                } else {
                    paint.setTextSize(dp(28));
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setColor(0xFFB7995E);
                    // Subtracting half of ascent plus descent centres the digit vertically on y.
                    canvas.drawText(Integer.toString(i + 1), center,
                            y - (paint.ascent() + paint.descent()) / 2, paint);
                }
            }
            // Arrow between the slots
            paint.setColor(0xFF327653);
            paint.setStrokeWidth(dp(3));
            // The arrow is always drawn at the centre of the width, whatever the number of slots.
            canvas.drawLine(width * 0.5f - dp(6), y, width * 0.5f + dp(6), y, paint);
            canvas.drawLine(width * 0.5f + dp(2), y - dp(4), width * 0.5f + dp(6), y, paint);
            canvas.drawLine(width * 0.5f + dp(2), y + dp(4), width * 0.5f + dp(6), y, paint);
        } else {
            int selected = host.values().optInt(0, -1);
            // The scene is shown when nothing is chosen or the scene is a daily one. Otherwise a
            // card's resultPicture210 is loaded fresh on every draw, falling back to the button's
            // own image.
            Drawable result = selected < 0 || dailyScene ? sceneDrawable
                    : (config.optJSONArray("cards").optJSONObject(selected).has("resultPicture210")
                        ? loadPicture(config.optJSONArray("cards").optJSONObject(selected)
                            .optString("resultPicture210"))
                        : buttons[selected].getDrawable());
            float size = Math.min(width * 0.60f, stageBottom - dp(10));
            drawClipped(result, canvas, width * 0.5f, stageBottom * 0.5f, size, size);
        }
        for (int i = 0; i < buttons.length; i++) {
            View button = buttons[i];
            // Each frame reaches 3dp beyond its button. Pressed or focused buttons get a
            // translucent overlay on top.
            RectF card = new RectF(button.getLeft() - dp(3), button.getTop() - dp(3),
                    button.getRight() + dp(3), button.getBottom() + dp(3));
            drawCard(canvas, card, button.isSelected());
            if (button.isPressed() || button.isFocused()) {
                paint.setColor(0x60EFB83E);
                canvas.drawRoundRect(new RectF(button.getLeft(), button.getTop(),
                        button.getRight(), button.getBottom()), dp(15), dp(15), paint);
            }
        }
        paint.setColor(0xFFFFFAE9);
        // Paints the caption background below the stage. Children draw after this, so the labels
        // stay visible.
        canvas.drawRect(0, stageHeight, width, getHeight(), paint);
    }

    /**
     * Runs after the children have drawn, so the badges sit on top of the button images.
     */
    @Override public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Order badges on selected cards in sequence mode
        for (int i = 0; i < buttons.length; i++) {
            View button = buttons[i];
            if (!sequenceKind || !button.isSelected()) continue;
            int number = 0;
            // The badge shows the last slot holding this card. With values [2, 0], button 0 gets 2
            // and button 2 gets 1.
            for (int j = 0; j < host.values().length(); j++) {
                if (host.values().optInt(j) == i) number = j + 1;
            }
            paint.setColor(0xFF2D8059);
            canvas.drawCircle(button.getRight() - dp(7), button.getTop() + dp(9), dp(13), paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(dp(17));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(Integer.toString(number), button.getRight() - dp(7),
                    button.getTop() + dp(9) - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    /**
     * Every event is consumed here and never passed to children. A click happens only through
     * performClick on ACTION_UP.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // clearPress marks the gesture cancelled, and only an interactive press resets that
            // flag. So a gesture that starts while interaction is off stays ignored.
            clearPress();
            if (!canInteract()) return true;
            touchCancelled = false;
            pressSnapshot = host.values().toString();
            touchDownX = event.getX();
            touchDownY = event.getY();
            // If buttons overlap, the last one hit wins.
            for (ImageButton button : buttons) if (hitTest(button, touchDownX, touchDownY)) {
                pressedButton = button;
            }
            if (pressedButton != null) pressedButton.setPressed(true);
            invalidate();
            return true;
        }
        if (touchCancelled) return true;
        // Abandon the press if the values changed, a second pointer appeared or the finger moved too far
        if ((pressSnapshot != null && !pressSnapshot.equals(host.values().toString()))
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() > 1
                || !canInteract()
                || (action == MotionEvent.ACTION_MOVE
                    && Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY)
                            > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // Counts as a click only when the finger lifts inside the same button it went down on.
            boolean click = pressedButton != null
                    && hitTest(pressedButton, event.getX(), event.getY());
            View target = pressedButton;
            // The press is cleared before performClick, so the click handler sees no pressed
            // state.
            clearPress();
            if (click && target.isEnabled()) target.performClick();
        }
        return true;
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // canInteract reads this flag, so refresh must follow to update the enabled states.
        windowFocused = hasFocus;
        if (!hasFocus) clearPress();
        refresh();
    }

    public void refresh() {
        if (!canInteract()) clearPress();
        // The state key joins values, both listening flags and interactivity. Text from setStatus
        // survives refreshes until one of these changes.
        String state = host.values() + ":" + host.hasListened() + ":" + host.isListening()
                + ":" + canInteract();
        if (!state.equals(lastState)) {
            lastState = state;
            setStatus("");
        }
        for (int i = 0; i < buttons.length; i++) {
            boolean selected = false;
            for (int j = 0; j < host.values().length(); j++) {
                // A button is selected when any slot holds its index.
                selected |= host.values().optInt(j) == i;
            }
            buttons[i].setSelected(selected);
            buttons[i].setEnabled(canInteract());
            // INVISIBLE keeps the captions' space, so hiding them does not change layout.
            labels[i].setVisibility(host.isVisible() ? VISIBLE : INVISIBLE);
        }
        invalidate();
    }

    public void setStatus(String text) {
        // Empty text means use the computed message. The content description mirrors the text for
        // accessibility services.
        String value = text.isEmpty() ? getMessage() : text;
        statusView.setText(value);
        statusView.setContentDescription(value);
    }

    private boolean canInteract() {
        return host.isInteractive() && windowFocused && !detached;
    }

    private boolean hitTest(View view, float x, float y) {
        // Bounds are half-open in this panel's coordinates. For a button spanning 0 to 100, x =
        // 100 misses it.
        return x >= view.getLeft()
                && x < view.getRight()
                && y >= view.getTop()
                && y < view.getBottom();
    }

    public void clearPress() {
        if (pressedButton != null) pressedButton.setPressed(false);
        pressedButton = null;
        pressSnapshot = null;
        // Marks the rest of the current gesture as ignored until the next ACTION_DOWN.
        touchCancelled = true;
        invalidate();
    }

    /**
     * Mode flags are read from the config on each call. A missing key reads as false.
     */
    public final boolean isVisualSequence() {
        return config.optBoolean("visualSequence266");
    }

    public final boolean isVisualListening() {
        return config.optBoolean("visualListening290");
    }

    public final boolean isVisualObservation() {
        return config.optBoolean("visualObservation291");
    }

    public final boolean isVisualObjects() {
        return config.optBoolean("visualObjects411");
    }

    /**
     * Fills, then strokes the border, thicker and green when selected. It ends in fill style for
     * later callers.
     */
    private void drawCard(Canvas canvas, RectF rect, boolean selected) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFF6DC);
        canvas.drawRoundRect(rect, dp(15), dp(15), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(selected ? dp(3) : dp(1));
        paint.setColor(selected ? 0xFF2D8059 : 0xFFC8AB69);
        canvas.drawRoundRect(rect, dp(15), dp(15), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    public final void drawClipped(Drawable drawable, Canvas canvas, float cx, float cy,
            float width, float height) {
        // The drawable may be a button's own image. Its bounds are saved and restored so the
        // button keeps its layout.
        Rect oldBounds = new Rect(drawable.getBounds());
        drawable.setBounds(Math.round(cx - width / 2), Math.round(cy - height / 2),
                Math.round(cx + width / 2), Math.round(cy + height / 2));
        int save = canvas.save();
        Path path = new Path();
        // The clip is a rounded rectangle with a 14dp corner radius, matching the drawable's
        // temporary bounds.
        path.addRoundRect(new RectF(drawable.getBounds()), dp(14), dp(14), Path.Direction.CW);
        canvas.clipPath(path);
        drawable.draw(canvas);
        canvas.restoreToCount(save);
        drawable.setBounds(oldBounds);
    }

    private void measureView(View view, int width, int height) {
        // Sizes below 1 become 1 px exact specs. For example, a width of −10 is measured as 1.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    private void layoutView(View view, int left, int top) {
        // Places the view at its measured size with its top-left corner at the given point.
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    private int dp(float value) {
        // Rounds to whole pixels: 4dp at density 2.75 gives 11.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
