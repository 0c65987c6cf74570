/*
 * Builds a touch-driven plant observation screen as one custom ViewGroup. The constructor creates
 * every child view up front from the controller's JSON plant data. refreshState later shows,
 * hides, enables and selects those views from the controller's state array. That array is read by
 * index: 0 is the observing flag, 1 the current day, 2 a bitmask of reached days, 3 to 5 the
 * picture picked per day, 6 to 8 the care choice per day, and 9 the picked change. onMeasure
 * stacks fixed bands whose tops onLayout reuses, and taps reach the controller only through
 * performClick from the hand-rolled touch dispatch.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlantSketchView extends ViewGroup {
    public final PlantCareView controller;
    public final JSONObject plantData;
    public final Drawable backgroundDrawable;
    public final Drawable sourceIcon;
    public final Drawable healthyLeaf;
    public final Drawable wiltedLeaf;
    public final PlantRenderer plantRenderer;
    /**
     * Shared by this view's overlay and by every PlantCellView, so each draw sets style, color and
     * stroke before use.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final TextView[] dayLabels = new TextView[3];
    public final TextView statusText;
    public final PlantCellView[] pictureCells;
    public final TextView pictureHint;
    public final PlantCellView[] careCells = new PlantCellView[2];
    public final TextView[] careLabels = new TextView[2];
    public final TextView careText;
    public final PlantCellView[] changeCells = new PlantCellView[3];
    public final TextView[] changeLabels = new TextView[3];
    public final PlantCellView[] comparisonCells = new PlantCellView[2];
    public final TextView[] comparisonLabels = new TextView[2];
    public final ImageButton observeButton;
    public final ImageButton nextButton;
    public final ImageButton confirmButton;
    /**
     * These vertical offsets, in pixels, are written by onMeasure and read by onLayout and onDraw,
     * so they are valid only after a measure pass.
     */
    public int artHeight;
    public int infoTop;
    public int careTop;
    public int comparisonTop;
    public int changesTop;
    public int buttonTop;
    /**
     * True when observing with all three day bits set; onMeasure uses it to decide whether the
     * comparison and change bands count toward the height.
     */
    public boolean compareUnlocked;
    /**
     * Touch tracking for dispatchTouchEvent: the child under the finger at ACTION_DOWN, the down
     * position for the slop test, and a flag that makes the rest of the gesture be ignored once
     * the press is dropped.
     */
    public View pressedView;
    public float downX;
    public float downY;
    public boolean touchCancelled;

    public PlantSketchView(Context context, PlantCareView controller) {
        super(context);
        this.controller = controller;
        plantData = controller.plantData;
        setTag("plant214-desk");
        // ViewGroups skip onDraw by default; without this the background and plant would not be
        // painted.
        setWillNotDraw(false);
        // Called before any ResourceDrawable below is constructed.
        ResourceDrawable.preload(context, plantData);
        backgroundDrawable = new ResourceDrawable(context, "v203:stage:0");
        sourceIcon = new ResourceDrawable(context, "v214:garden:5");
        healthyLeaf = new ResourceDrawable(context, "v214:garden:2");
        wiltedLeaf = new ResourceDrawable(context, "v214:garden:4");
        plantRenderer = new PlantRenderer(context);
        // The buttons are added first, so the reverse child scan in dispatchTouchEvent reaches
        // them after any later-added child covering the same point.
        observeButton = addActionButton("pl-source", "\u70b9\u8d5e\u8d5e\uff0c\u5f00\u59cb\u89c2\u5bdf", sourceIcon, () -> this.controller.confirmSource());
        nextButton = addActionButton("pl-next", "\u8bb0\u597d\u8fd9\u6b21\uff0c\u770b\u4e0b\u4e00\u6b21", new ForestActionIcon(context, ForestActionIcon.ForestAction.NEXT), () -> this.controller.goNext());
        confirmButton = addActionButton("pl-confirm", "\u786e\u8ba4\u89c2\u5bdf\u8bb0\u5f55", new ForestActionIcon(context, ForestActionIcon.ForestAction.DONE), () -> this.controller.confirmComparison());
        for (int day = 0; day < 3; day++) {
            dayLabels[day] = createLabel(Integer.toString(day + 1));
            dayLabels[day].setTag("pl-day:" + day);
            dayLabels[day].setBackground(new ButtonBackground(dayLabels[day], false));
            dayLabels[day].setContentDescription("\u7b2c" + (day + 1) + "\u6b21\u89c2\u5bdf");
            dayLabels[day].setFocusable(true);
            // A copy is needed because the lambda can only capture an effectively final variable,
            // not the loop counter.
            int dayCopy = day;
            dayLabels[day].setOnClickListener(v -> this.controller.chooseDay(dayCopy));
        }
        statusText = createLabel("");
        statusText.setTag("pl-picture-status");
        pictureHint = createLabel("\u9009\u4e00\u5f20\u4e00\u6837\u7684\u56fe");
        careText = createLabel("");
        // The picture count, and so the row's spacing, follows the length of plantPictures; each
        // cell's index is the value read from that array, not its position.
        pictureCells = new PlantCellView[plantData.optJSONArray("plantPictures").length()];
        for (int i = 0; i < pictureCells.length; i++) {
            pictureCells[i] = new PlantCellView(PlantCellView.PICTURE, plantData.optJSONArray("plantPictures").optInt(i));
            pictureCells[i].setTag("pl-record:" + i);
            pictureCells[i].setContentDescription(plantData.optJSONArray("plantPictureWords").optString(i));
            int pictureCopy = i;
            // setOnClickListener also marks the cell clickable, so picture cells take taps even
            // though PlantCellView makes PICTURE cells non-clickable; comparisonCells get no
            // listener and stay non-clickable.
            pictureCells[i].setOnClickListener(v -> this.controller.recordPicture(pictureCopy));
            addView(pictureCells[i]);
        }
        for (int i = 0; i < 2; i++) {
            careCells[i] = new PlantCellView(PlantCellView.CARE, i);
            careCells[i].setTag("pl-care:" + i);
            careCells[i].setContentDescription(i == 0 ? "\u6d47\u4e00\u70b9\u6c34" : "\u5148\u4e0d\u6d47\u6c34");
            int careCopy = i;
            careCells[i].setOnClickListener(v -> this.controller.applyCare(careCopy));
            addView(careCells[i]);
            careLabels[i] = createLabel(i == 0 ? "\u6d47\u4e00\u70b9\u6c34" : "\u5148\u4e0d\u6d47\u6c34");
            // Comparison cells show the first and third observation: leafAt for day 0 and day 2,
            // tagged and described with those same day numbers.
            comparisonCells[i] = new PlantCellView(PlantCellView.PICTURE, PlantCareView.leafAt(plantData, i == 0 ? 0 : 2));
            comparisonCells[i].setTag("pl-comparison:" + (i == 0 ? 0 : 2));
            comparisonCells[i].setContentDescription(plantData.optJSONArray("plantStageWords").optString(i == 0 ? 0 : 2));
            addView(comparisonCells[i]);
            comparisonLabels[i] = createLabel(i == 0 ? "\u7b2c\u4e00\u6b21" : "\u7b2c\u4e09\u6b21");
        }
        for (int i = 0; i < 3; i++) {
            changeCells[i] = new PlantCellView(PlantCellView.COMPARE, i);
            changeCells[i].setTag("pl-compare:" + i);
            changeCells[i].setContentDescription(plantData.optJSONArray("plantChanges").optString(i));
            int changeCopy = i;
            changeCells[i].setOnClickListener(v -> this.controller.chooseComparison(changeCopy));
            addView(changeCells[i]);
            changeLabels[i] = createLabel(new String[]{"\u53d8\u5c11", "\u4e00\u6837\u591a", "\u53d8\u591a"}[i]);
        }
        // Sets the initial visibility and enabled state; it must run after all views exist because
        // it touches each of them.
        refreshState();
    }

    /**
     * Creates an image button, adds it as a child, and wraps the action so it runs only while
     * controller.canAct() holds, whatever path triggers the click.
     */
    public ImageButton addActionButton(String tag, String description, Drawable drawable, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag);
        button.setContentDescription(description);
        button.setImageDrawable(drawable);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(3), dp(3), dp(3), dp(3));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setFocusable(true);
        button.setOnClickListener(v -> {
            if (controller.canAct()) action.run();
        });
        addView(button);
        return button;
    }

    /**
     * Paints a busy overlay above the children while the controller reports work in progress:
     * pending kind 1 shows the healthy leaf with falling drops, any other kind shows the wilted
     * leaf alone.
     */
    @Override public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!controller.isBusy()) return;
        float progress = controller.getProgress();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff77c5d7);
        if (controller.getPendingKind() == 1) {
            float left = getWidth() * 0.57f;
            drawDrawable(healthyLeaf, canvas, new RectF(left, dp(76), left + dp(66), dp(134)));
            // Falling drops, staggered along the animation progress
            for (int i = 0; i < 3; i++) {
                float x = left - dp(8 + i * 4);
                // Each drop is offset by 0.2 of the cycle and wraps with % 1f: at progress 0.9 the
                // drops sit at 0.9, 0.1 and 0.3 of a 30 dp fall starting at 120 dp, and 8, 12 and
                // 16 dp left of the leaf.
                float y = dp(120) + dp(30) * ((progress + i * 0.2f) % 1f);
                canvas.drawCircle(x, y, dp(3), paint);
            }
        } else {
            float left = getWidth() * 0.68f;
            drawDrawable(wiltedLeaf, canvas, new RectF(left, dp(68), left + dp(44), dp(112)));
        }
    }

    // Taps are dispatched by hand: a click fires only for a single pointer that stays within the touch slop.
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Clears any leftover press from an earlier gesture; cancelPress sets touchCancelled,
            // so it is reset right after.
            cancelPress();
            touchCancelled = false;
            downX = event.getX(); downY = event.getY();
            // Scans children from last added to first, so among overlapping visible clickable
            // children the later one wins; next and confirm share a spot, and confirm is found
            // first when both show. Labels from createLabel are not clickable and are skipped.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (child.isEnabled() && child.isClickable() && isPointInside(child, downX, downY)) { pressedView = child; break; }
            }
            if (pressedView != null) { pressedView.setPressed(true); pressedView.invalidate(); }
            invalidate();
            // Returning true for every event keeps the whole gesture here; children never see
            // touches and fire only through performClick below.
            return true;
        }
        // After a cancel, the rest of the gesture is swallowed until the next ACTION_DOWN.
        if (touchCancelled) return true;
        // A second finger, a system cancel, or the controller becoming unable to act drops the
        // press for the rest of the gesture.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() > 1 || !controller.canAct()) { cancelPress(); return true; }
        // Moving farther than the platform touch slop from the down point turns the gesture into a
        // non-tap.
        if (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) { cancelPress(); return true; }
        if (action == MotionEvent.ACTION_UP) {
            View target = pressedView;
            // The tap counts only if the finger lifts inside the view pressed at down; cancelPress
            // runs first so the pressed highlight clears before the click changes state.
            boolean inside = target != null && isPointInside(target, event.getX(), event.getY());
            cancelPress();
            if (inside && target.isEnabled()) { target.performClick(); }
        }
        return true;
    }

    /**
     * Clears the pressed highlight and marks the gesture as cancelled; a finished ACTION_UP also
     * ends tracking this way.
     */
    public void cancelPress() {
        if (pressedView != null) { pressedView.setPressed(false); pressedView.invalidate(); }
        pressedView = null;
        touchCancelled = true;
        invalidate();
    }

    /**
     * Tests the child's layout bounds in this view's coordinates, with left and top inclusive and
     * right and bottom exclusive; any child that is not VISIBLE, including INVISIBLE ones, never
     * matches.
     */
    public boolean isPointInside(View child, float x, float y) {
        return child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom();
    }

    /**
     * Leaving the window drops any press so no child stays highlighted.
     */
    @Override public void onDetachedFromWindow() { cancelPress(); super.onDetachedFromWindow(); }

    /**
     * Losing window focus also drops the press, since the matching ACTION_UP may not arrive here.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) cancelPress();
    }

    /**
     * Labels get no listener, so they stay non-clickable and the touch scan passes over them.
     */
    public TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(16);
        label.setTextColor(0xff3b482e);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setIncludeFontPadding(false);
        addView(label);
        return label;
    }

    /**
     * Fills the whole view cream, paints the background stretched across the top art band only,
     * and while observing draws the current day's plant in the left-middle of that band.
     */
    @Override public void onDraw(Canvas canvas) {
        canvas.drawColor(0xfffffaec);
        int backgroundSave = canvas.save();
        // Clipping confines the background to the art band; restoring the save count gives the
        // plant the full canvas again.
        canvas.clipRect(0, 0, getWidth(), artHeight);
        backgroundDrawable.setBounds(0, 0, getWidth(), artHeight);
        backgroundDrawable.draw(canvas);
        canvas.restoreToCount(backgroundSave);
        if (controller.getState().optInt(0) == 1) {
            int day = controller.getState().optInt(1);
            // The soil is drawn dark when the plant has a care phase and either plantNeeds marks
            // this day or care choice 0 was stored for it; optInt gives 0 for a missing entry.
            boolean highlight = PlantCareView.hasCare(plantData) && (plantData.optJSONArray("plantNeeds").optInt(day) == 1 || controller.getState().optInt(day + 6) == 0);
            plantRenderer.drawPlant(canvas, new RectF(getWidth() * 0.20f, dp(62), getWidth() * 0.69f, artHeight - dp(5)), PlantCareView.leafAt(plantData, day), highlight);
        }
    }

    /**
     * Stacks bands from top to bottom: art, status line, hint line, picture row, care block,
     * comparison row, change row and buttons. It records each band's top for onLayout, and the
     * total height depends on hasCare and compareUnlocked.
     */
    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        // Line height grows with large fonts but never shrinks: at fontScale 1.3 it is dp(44.2),
        // and at 0.85 it stays dp(34).
        int lineHeight = dp(34 * Math.max(1f, getResources().getConfiguration().fontScale));
        artHeight = dp(235);
        measureExactly(observeButton, dp(96), dp(118));
        for (TextView label : dayLabels) measureExactly(label, dp(48), dp(48));
        measureExactly(statusText, width - dp(12), lineHeight);
        infoTop = artHeight + lineHeight;
        measureExactly(pictureHint, width - dp(12), lineHeight);
        // Picture cells share the width minus 24 dp of margin, capped at 100 dp: with 336 px of
        // width at density 1, four pictures get (336 - 24) / 4 = 78 px each.
        int cellWidth = Math.min(dp(100), (width - dp(24)) / pictureCells.length);
        for (PlantCellView cell : pictureCells) measureExactly(cell, cellWidth, dp(100));
        // The extra 104 dp is the 100 dp picture row plus a 4 dp gap.
        careTop = infoTop + lineHeight + dp(104);
        // Without a care phase the care band collapses to zero height, so its views overlap the
        // comparison band but stay invisible.
        int careHeight = PlantCareView.hasCare(plantData) ? lineHeight + dp(76) + lineHeight : 0;
        measureExactly(careText, width - dp(12), lineHeight);
        for (int i = 0; i < 2; i++) {
            measureExactly(careCells[i], dp(100), dp(76));
            measureExactly(careLabels[i], dp(120), lineHeight);
            measureExactly(comparisonCells[i], dp(110), dp(126));
            measureExactly(comparisonLabels[i], dp(110), lineHeight);
        }
        comparisonTop = careTop + careHeight;
        changesTop = comparisonTop + dp(126) + lineHeight;
        for (int i = 0; i < 3; i++) {
            measureExactly(changeCells[i], Math.min(dp(102), (width - dp(24)) / 3), dp(82));
            measureExactly(changeLabels[i], Math.min(dp(102), (width - dp(24)) / 3), lineHeight);
        }
        // Buttons go below the change row when comparison is unlocked and right after the care
        // band otherwise, with 6 dp of spacing either way.
        buttonTop = (compareUnlocked ? changesTop + dp(82) + lineHeight : careTop + careHeight) + dp(6);
        measureExactly(nextButton, dp(64), dp(56));
        measureExactly(confirmButton, dp(64), dp(56));
        // The height ends 62 dp below buttonTop to hold the 56 dp buttons.
        setMeasuredDimension(width, buttonTop + dp(62));
    }

    /**
     * Forces an exact size, clamped to at least 1 px so that a narrow width such as width - dp(12)
     * never gives a zero or negative spec.
     */
    public void measureExactly(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, width), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Math.max(1, height), View.MeasureSpec.EXACTLY));
    }

    /**
     * Places children using the tops computed in onMeasure and centers taken as fractions of the
     * width, so it must follow a measure pass.
     */
    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        // Equals the lineHeight from onMeasure, because statusText was measured to exactly that
        // height.
        int lineHeight = statusText.getMeasuredHeight();
        placeView(observeButton, width - dp(106), dp(78));
        // Three 48 dp day tabs are centered at -56, 0 and +56 dp from the middle, 8 dp from the
        // top.
        for (int i = 0; i < 3; i++) placeView(dayLabels[i], width / 2 + dp((i - 1) * 56) - dp(24), dp(8));
        placeView(statusText, dp(6), artHeight);
        placeView(pictureHint, dp(6), infoTop);
        for (int i = 0; i < pictureCells.length; i++) {
            // Centers split the width into equal slots: four cells across 400 px sit at 50, 150,
            // 250 and 350.
            int center = Math.round(width * (i + 0.5f) / pictureCells.length);
            placeView(pictureCells[i], center - pictureCells[i].getMeasuredWidth() / 2, infoTop + lineHeight);
        }
        placeView(careText, dp(6), careTop);
        for (int i = 0; i < 2; i++) {
            // The care and comparison pairs share the 30% and 70% columns, one above the other.
            int center = Math.round(width * (i == 0 ? 0.30f : 0.70f));
            placeView(careCells[i], center - careCells[i].getMeasuredWidth() / 2, careTop + lineHeight);
            placeView(careLabels[i], center - careLabels[i].getMeasuredWidth() / 2, careTop + lineHeight + dp(76));
            placeView(comparisonCells[i], center - comparisonCells[i].getMeasuredWidth() / 2, comparisonTop);
            placeView(comparisonLabels[i], center - comparisonLabels[i].getMeasuredWidth() / 2, comparisonTop + dp(126));
        }
        for (int i = 0; i < 3; i++) {
            int center = Math.round(width * (i + 0.5f) / 3f);
            placeView(changeCells[i], center - changeCells[i].getMeasuredWidth() / 2, changesTop);
            placeView(changeLabels[i], center - changeLabels[i].getMeasuredWidth() / 2, changesTop + dp(82));
        }
        // Both buttons occupy the same spot; refreshState shows next only before the last day and
        // confirm only once comparison is unlocked.
        placeView(nextButton, width / 2 - dp(32), buttonTop);
        placeView(confirmButton, width / 2 - dp(32), buttonTop);
    }

    public void placeView(View view, int left, int top) { view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight()); }

    /**
     * Rebuilds every child's visibility, enabled flag, selection and text from the controller
     * state; enabling also requires controller.canAct().
     */
    public void refreshState() {
        boolean wasUnlocked = compareUnlocked;
        JSONArray state = controller.getState();
        boolean observing = state.optInt(0) == 1;
        boolean enabled = controller.canAct();
        int day = state.optInt(1);
        // The value 7 means the bits for all three days are set.
        compareUnlocked = observing && state.optInt(2) == 7;
        // A press in progress is dropped when actions become blocked.
        if (!enabled) cancelPress();
        observeButton.setEnabled(enabled);
        observeButton.setContentDescription(observing ? "\u518d\u542c\u89c2\u5bdf\u4efb\u52a1" : "\u70b9\u8d5e\u8d5e\uff0c\u5f00\u59cb\u89c2\u5bdf");
        for (int i = 0; i < 3; i++) {
            // Day i is reachable when bit i of state[2] is set: with a value of 3, days 0 and 1
            // are enabled and day 2 is dimmed to 0.4 alpha.
            dayLabels[i].setEnabled(enabled && (state.optInt(2) & (1 << i)) != 0);
            dayLabels[i].setSelected(observing && day == i);
            dayLabels[i].setAlpha(observing && (state.optInt(2) & (1 << i)) != 0 ? 1f : 0.4f);
        }
        statusText.setText(observing ? plantData.optJSONArray("plantDayWords").optString(day) : "\u70b9\u8d5e\u8d5e\uff0c\u770b\u770b\u5c0f\u690d\u7269");
        pictureHint.setVisibility(observing ? View.VISIBLE : View.INVISIBLE);
        for (int i = 0; i < pictureCells.length; i++) {
            pictureCells[i].setVisibility(observing ? View.VISIBLE : View.INVISIBLE);
            pictureCells[i].setEnabled(enabled && observing);
            // Picture i is selected when it equals the current day's stored choice in slots 3 to
            // 5.
            pictureCells[i].setSelected(observing && state.optInt(day + 3) == i);
            pictureCells[i].invalidate();
        }
        boolean carePhase = observing && PlantCareView.hasCare(plantData);
        careText.setVisibility(carePhase ? View.VISIBLE : View.INVISIBLE);
        // Shows the result text once a care choice of 0 or above is stored for the day, and the
        // hint otherwise.
        careText.setText(carePhase ? plantData.optJSONArray(state.optInt(day + 6) >= 0 ? "plantCareResults" : "plantCareHints").optString(day) : "");
        for (int i = 0; i < 2; i++) {
            careCells[i].setVisibility(carePhase ? View.VISIBLE : View.INVISIBLE);
            careLabels[i].setVisibility(carePhase ? View.VISIBLE : View.INVISIBLE);
            // Care options accept a tap only while the day's choice is -1, so each day takes a
            // single choice.
            careCells[i].setEnabled(enabled && carePhase && state.optInt(day + 6) == -1);
            careCells[i].setSelected(carePhase && state.optInt(day + 6) == i);
            careCells[i].invalidate();
            comparisonCells[i].setVisibility(compareUnlocked ? View.VISIBLE : View.INVISIBLE);
            comparisonLabels[i].setVisibility(compareUnlocked ? View.VISIBLE : View.INVISIBLE);
        }
        for (int i = 0; i < 3; i++) {
            changeCells[i].setVisibility(compareUnlocked ? View.VISIBLE : View.INVISIBLE);
            changeLabels[i].setVisibility(compareUnlocked ? View.VISIBLE : View.INVISIBLE);
            changeCells[i].setEnabled(enabled && compareUnlocked);
            // Selection follows slot 9 even before unlock, but the cells stay invisible until
            // then.
            changeCells[i].setSelected(state.optInt(9) == i);
            changeCells[i].invalidate();
        }
        // Day 2 is the last, so the next button hides there.
        nextButton.setVisibility(observing && day < 2 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setEnabled(enabled && observing && day < 2);
        confirmButton.setVisibility(compareUnlocked ? View.VISIBLE : View.INVISIBLE);
        confirmButton.setEnabled(enabled && compareUnlocked);
        // Only the unlock toggle changes the measured height and buttonTop, so a new layout pass
        // is requested only then.
        if (wasUnlocked != compareUnlocked) requestLayout();
        invalidate();
    }

    /**
     * Rounds to whole pixels: at density 2.625, dp(3) is round(7.875) = 8.
     */
    public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * A child cell drawn entirely in code, as a rounded card whose fill marks selection and whose
     * border thickens when selected or pressed. It holds a plant (PICTURE), a leaf image (CARE) or
     * a before/after pair (COMPARE), using the outer view's paint and renderer.
     */
    public final class PlantCellView extends View {
        static final int PICTURE = 0;
        static final int CARE = 1;
        static final int COMPARE = 2;
        public final int kind;
        /**
         * For PICTURE the index is the leaf count passed to drawPlant; for CARE, 0 draws the
         * healthy leaf and 1 the wilted one; for COMPARE it picks the right-hand plant.
         */
        public final int index;

        public PlantCellView(int kind, int index) {
            super(PlantSketchView.this.getContext());
            this.kind = kind;
            this.index = index;
            setFocusable(true);
            // A picture cell that is later given a click listener becomes clickable anyway.
            setClickable(kind != PICTURE);
            setBackgroundColor(Color.TRANSPARENT);
        }

        @Override public void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isSelected() ? 0xffe2efd0 : 0xfffff6dd);
            // The 3 dp inset keeps the widest stroke inside the view's edges.
            RectF outer = new RectF(dp(3), dp(3), getWidth() - dp(3), getHeight() - dp(3));
            canvas.drawRoundRect(outer, dp(12), dp(12), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(isSelected() || isPressed() ? 3f : 1f));
            paint.setColor(isSelected() || isPressed() ? 0xff388450 : 0xffd5c08e);
            canvas.drawRoundRect(outer, dp(12), dp(12), paint);
            paint.setStyle(Paint.Style.FILL);
            if (kind == PICTURE) {
                plantRenderer.drawPlant(canvas, new RectF(dp(8), dp(8), getWidth() - dp(8), getHeight() - dp(8)), index, false);
            } else if (kind == CARE) {
                drawDrawable(index == 0 ? healthyLeaf : wiltedLeaf, canvas, new RectF(dp(10), dp(6), getWidth() - dp(10), getHeight() - dp(6)));
            } else {
                // Before/after plants with an arrow between them
                float middle = getHeight() * 0.52f;
                plantRenderer.drawPlant(canvas, new RectF(dp(7), dp(7), getWidth() * 0.40f, getHeight() - dp(7)), 2, false);
                // The left plant always has 2 leaves; the right one has 1, 2 or 3 for index 0, 1
                // or 2, that is fewer, as many or more.
                plantRenderer.drawPlant(canvas, new RectF(getWidth() * 0.60f, dp(7), getWidth() - dp(7), getHeight() - dp(7)), index == 0 ? 1 : index == 1 ? 2 : 3, false);
                paint.setColor(0xff788850);
                paint.setStrokeWidth(dp(2));
                canvas.drawLine(getWidth() * 0.43f, middle, getWidth() * 0.57f, middle, paint);
                // Two short strokes from 52% of the width meet the shaft's tip at 57% to form the
                // arrowhead.
                canvas.drawLine(getWidth() * 0.52f, middle - dp(4), getWidth() * 0.57f, middle, paint);
                canvas.drawLine(getWidth() * 0.52f, middle + dp(4), getWidth() * 0.57f, middle, paint);
            }
        }
    }

    /**
     * Restores the previous bounds after drawing, because the same drawable is drawn at several
     * sizes by different callers.
     */
    public void drawDrawable(Drawable drawable, Canvas canvas, RectF target) {
        Rect old = new Rect(drawable.getBounds());
        drawable.setBounds(Math.round(target.left), Math.round(target.top), Math.round(target.right), Math.round(target.bottom));
        drawable.draw(canvas);
        drawable.setBounds(old);
    }

    /**
     * Draws a potted plant with a given leaf count, scaled to the smaller side of the target
     * rectangle; it keeps its own paint so the view's shared paint is left untouched.
     */
    public static final class PlantRenderer {
        public final Drawable baseDrawable;
        public final Drawable leafDrawable;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public PlantRenderer(Context context) {
            baseDrawable = new ResourceDrawable(context, "v214:garden:0");
            leafDrawable = new ResourceDrawable(context, "v214:garden:1");
        }

        public void drawPlant(Canvas canvas, RectF area, int leaves, boolean needWater) {
            // All proportions use the smaller side so the plant keeps its shape in any rectangle.
            float size = Math.min(area.width(), area.height());
            float center = area.centerX();
            // The soil line sits 30% of the size above the bottom; the pot runs from just above it
            // to the bottom and is half the size wide.
            float base = area.bottom - size * 0.30f;
            drawDrawable(baseDrawable, canvas, new RectF(center - size * 0.25f, base - size * 0.045f, center + size * 0.25f, area.bottom));
            // Darker soil marks needWater.
            paint.setColor(needWater ? 0xff523621 : 0xff936b3c);
            canvas.drawOval(center - size * 0.16f, base - size * 0.01f, center + size * 0.16f, base + size * 0.04f, paint);
            paint.setColor(0xff4b8237);
            paint.setStrokeWidth(size * 0.025f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The stem grows by 0.145 of the size per leaf pair, using integer division: 1 or 2
            // leaves give 0.14, 3 or 4 give 0.285, and zero leaves still get a 0.16 stalk.
            float mainHeight = leaves == 0 ? size * 0.16f : size * (0.14f + 0.145f * ((leaves - 1) / 2));
            canvas.drawLine(center, base + size * 0.02f, center, base - mainHeight, paint);
            // Leaves grow in pairs, odd ones mirrored to the other side of the stem
            for (int i = 0; i < leaves; i++) {
                // Leaves 0 and 1 share a height and 2 and 3 the next, so i / 2 picks the pair's
                // level.
                float y = base - size * (0.12f + 0.145f * (i / 2));
                int save = canvas.save();
                // Mirrors horizontally around the stem at this leaf's height, moving the left-side
                // leaf to the right.
                if (i % 2 == 1) canvas.scale(-1f, 1f, center, y);
                drawDrawable(leafDrawable, canvas, new RectF(center - size * 0.28f, y - size * 0.15f, center + size * 0.012f, y + size * 0.05f));
                canvas.restoreToCount(save);
            }
        }

        /**
         * The same bounds-preserving draw as the outer helper, repeated here because this nested
         * class is static and has no outer instance to call.
         */
        public void drawDrawable(Drawable drawable, Canvas canvas, RectF target) {
            Rect old = new Rect(drawable.getBounds());
            drawable.setBounds(Math.round(target.left), Math.round(target.top), Math.round(target.right), Math.round(target.bottom));
            drawable.draw(canvas);
            drawable.setBounds(old);
        }
    }
}
