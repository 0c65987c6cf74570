/*
 * Shows one round of a manipulation game as a custom view group whose scene, buttons and rules
 * depend on the config's "kind": stack and add change a count on either side, contain, position,
 * deliver and picnic move object buttons between zone buttons, and quantity picks one zone. Every
 * change goes through applyCount into the shared ManipulationState, and refresh, onLayout, onDraw
 * and getMessage all read its values() back, so counts and object placement live only there.
 * dispatchTouchEvent consumes all touches itself and turns them into taps on child buttons or
 * drags of objects onto zones. onMeasure sets panelHeight and knobSize, which layout and both draw
 * passes rely on, and the overrides at the end answer a coach-hint layer with the current message,
 * target view, points and accepted views.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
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
 * Children are added in creation order: each zone button with its label, then object buttons, then
 * add/remove pairs, then the status label. That order is also the drawing order, so objects draw
 * above the zones that hold them.
 */
public final class ManipulationPanel extends ViewGroup implements IndexCheck, ViewCoachHint.HintTarget, ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * What values() holds depends on the kind. For stack and add, entries 0 and 1 are the counts
     * on the left and right sides. For object kinds, entry i is the zone holding object i, and any
     * value outside 0 to zone count minus one means the object waits in the status strip. For
     * quantity, entry 0 is compared against each zone index to mark the chosen zone.
     */
    public interface ManipulationState {
        boolean isInteractive();

        JSONArray values();

        void setValue(int index, int value);
    }

    public final JSONObject config;
    public final ManipulationState state;
    public final String kind;
    public final boolean isStackOrAdd;
    public final boolean isTargetKind;
    public final Drawable clearingIcon;
    public final Drawable basketIcon;
    public final Drawable propIcon;
    public final Drawable stackIcon;
    public final Drawable positionIcon;
    public final Drawable[] zoneIcons = new Drawable[2];
    public final ImageButton[] zoneButtons;
    public final TextView[] zoneLabels;
    public final ImageButton[] objectButtons;
    public final ImageButton[] addButtons;
    public final ImageButton[] removeButtons;
    public final TextView statusView;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Rect statusBounds = new Rect();
    /**
     * Child under the current down, which gets performClick on a matching up; null between
     * gestures and after clearPress.
     */
    public View pressedView;
    /**
     * Object shown as chosen, or -1 for none; applyCount clears it whenever the state's values
     * actually change.
     */
    public int selectedIndex = -1;
    /**
     * Object pressed at the down, which becomes the dragged object once the finger passes touch
     * slop; -1 otherwise.
     */
    public int pendingIndex = -1;
    /**
     * Down position: downX holds its x and dragStartOffsetX holds its y. Both feed the slop test
     * and the hit tests in the down handler.
     */
    public float downX;
    public float dragStartOffsetX;
    /**
     * Latest finger position during a drag; dispatchDraw draws the dragged image and highlights
     * the hovered zone there.
     */
    public float touchX;
    public float touchY;
    public boolean dragging;
    /**
     * Every clearPress sets this and only a down clears it, so once a gesture is cancelled its
     * remaining events are swallowed.
     */
    public boolean touchIgnored;
    /**
     * Height of the scene above the status label, set in onMeasure; most layout and drawing
     * positions are fractions of it.
     */
    public int panelHeight;
    public int knobSize;
    /**
     * Upper bound set through accepts(int); Integer.MAX_VALUE means unbounded.
     */
    public int maxHeight = Integer.MAX_VALUE;

    public ManipulationPanel(Context context, JSONObject config, ManipulationState state) {
        super(context);
        this.config = config;
        this.state = state;
        // A missing kind reads as the empty string, which matches none of the names and falls into
        // the default two-side scene with no objects.
        kind = config.optString("kind");
        isStackOrAdd = kind.equals("stack") || kind.equals("add");
        isTargetKind = kind.equals("contain") || kind.equals("position") || kind.equals("deliver") || kind.equals("picnic");
        setTag("manipulation208-panel");
        setWillNotDraw(false);
        clearingIcon = new ResourceDrawable(context, config.optBoolean("visualManipulation293") ? "v293:clearing" : "v203:stage:0");
        basketIcon = new ResourceDrawable(context, "v205:basket:0");
        propIcon = new ResourceDrawable(context, "v208:props:0");
        stackIcon = new ResourceDrawable(context, "v208:props:4");
        positionIcon = new ResourceDrawable(context, "v208:props:5");
        // Picnic gets a third zone. Only the first two take a label and an icon from zoneLabels,
        // so the third keeps an empty, hidden label, and onDraw draws the basket in its column.
        zoneButtons = new ImageButton[kind.equals("picnic") ? 3 : 2];
        zoneLabels = new TextView[zoneButtons.length];
        for (int index = 0; index < zoneButtons.length; index++) {
            int zone = index;
            // The copy into zone is needed because the lambda can only capture an effectively
            // final variable, not the loop index.
            zoneButtons[index] = createButton("im-zone:" + zone, null, () -> onZoneChosen(zone));
            zoneLabels[zone] = createLabel("");
            zoneLabels[zone].setVisibility(View.INVISIBLE);
            if (zone < 2 && (kind.equals("deliver") || kind.equals("picnic"))) {
                String label = config.optJSONArray("zoneLabels").optString(zone);
                // The label text chooses the icon: either of the first two names gives a
                // MoodDrawable, otherwise cast picture 0 or 1 by name, else 2.
                zoneIcons[zone] = label.contains("赞赞") || label.contains("猪")
                        ? new MoodDrawable(context, false)
                        : new ResourceDrawable(context, "v208:cast:" + (label.contains("熊") ? 0 : label.contains("兔") ? 1 : 2));
                zoneLabels[zone].setText(label);
                // Labels are shown only outside the visualManipulation293 style and only when
                // their text is not blank.
                if (!config.optBoolean("visualManipulation293") && !label.trim().isEmpty()) zoneLabels[zone].setVisibility(View.VISIBLE);
            }
        }
        // Only the target kinds have objects, one for each entry of the config's initial array.
        objectButtons = new ImageButton[isTargetKind ? config.optJSONArray("initial").length() : 0];
        for (int index = 0; index < objectButtons.length; index++) {
            // Default pictures: deliver uses props 3 for every object, picnic gives its first two
            // objects props 1 and 2, and everything else uses props 0.
            String picture = kind.equals("deliver")
                    ? "v208:props:3"
                    : (kind.equals("picnic") && index < 2 ? "v208:props:" + (index + 1) : "v208:props:0");
            // A config picture list overrides the default by index; a missing entry falls back to
            // the default picture.
            if (config.optJSONArray("objectPictures208") != null) {
                picture = config.optJSONArray("objectPictures208").optString(index, picture);
            }
            int object = index;
            // Tapping the chosen object again clears the choice, and tapping another object moves
            // the choice to it. Either way refresh redraws the outlines and the message.
            objectButtons[index] = createButton("im-object:" + index, picture, () -> {
                if (!state.isInteractive()) return;
                selectedIndex = selectedIndex == object ? -1 : object;
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                refresh();
            });
            objectButtons[index].setContentDescription(
                    kind.equals("deliver") ? "毛巾"
                            : (kind.equals("picnic") && index < 2 ? (index == 0 ? "蓝杯子" : "黄杯子")
                            : "小球"));
            // As with pictures, a missing label entry keeps the default description set just
            // above.
            if (config.optJSONArray("objectLabels208") != null) {
                objectButtons[index].setContentDescription(config.optJSONArray("objectLabels208").optString(index, objectButtons[index].getContentDescription().toString()));
            }
            objectButtons[index].setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        }
        // Stack and add always have exactly two sides, each with one add button and one remove
        // button.
        addButtons = new ImageButton[isStackOrAdd ? 2 : 0];
        removeButtons = new ImageButton[addButtons.length];
        for (int index = 0; index < addButtons.length; index++) {
            int side = index;
            // Add asks the state for the side's current count plus one and remove for minus one.
            // applyCount reacts only if the stored values really change.
            addButtons[index] = createButton("im-add:" + side, kind.equals("stack") ? "v208:props:4" : "v208:props:0",
                    () -> applyCount(side, state.values().optInt(side) + 1));
            addButtons[index].setContentDescription((index == 0 ? "左边" : "右边") + (kind.equals("stack") ? "添一块积木" : "添一个球"));
            removeButtons[index] = createButton("im-remove:" + side, null,
                    () -> applyCount(side, state.values().optInt(side) - 1));
            removeButtons[index].setImageDrawable(new ForestActionIcon(context, ForestActionIcon.ForestAction.TAKE_BLOCK));
            removeButtons[index].setContentDescription((index == 0 ? "左边" : "右边") + "取回一个");
        }
        statusView = createLabel("");
        statusView.setTag("manipulation208-status");
        statusView.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        // Called last so that enabled states and the status text exist before the first measure.
        refresh();
    }

    /**
     * Buttons have a transparent background, no padding and a fit-centred image, and are added as
     * children at once. The click listener just runs the given action.
     */
    public final ImageButton createButton(String tag, String drawable, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setFocusable(true);
        if (drawable != null) button.setImageDrawable(new ResourceDrawable(getContext(), drawable));
        // Clicks arrive only through performClick, from dispatchTouchEvent or accessibility,
        // because this group never passes touches on to its children.
        button.setOnClickListener(view -> action.run());
        addView(button);
        return button;
    }

    private TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        // The visualManipulation293 style uses 14sp text on a cream background with no padding;
        // otherwise the text is 16sp.
        label.setTextSize(config.optBoolean("visualManipulation293") ? 14f : 16f);
        if (config.optBoolean("visualManipulation293")) {
            label.setBackgroundColor(0xfffffae9);
            label.setPadding(0, 0, 0, 0);
        }
        label.setGravity(Gravity.CENTER);
        label.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        label.setIncludeFontPadding(false);
        label.setMaxLines(2);
        addView(label);
        return label;
    }

    /**
     * Re-derives every child's enabled, selected and alpha state and the status text from state
     * and selectedIndex. Anything that changes either calls this method.
     */
    public void refresh() {
        // When the round stops being interactive, any press or drag in progress is dropped.
        if (!state.isInteractive()) clearPress();
        for (int index = 0; index < zoneButtons.length; index++) {
            zoneButtons[index].setEnabled(state.isInteractive());
            String label = config.optJSONArray("zoneLabels").optString(index);
            zoneButtons[index].setContentDescription(label);
            // Only quantity marks a zone as selected: the one whose index equals values[0]. onDraw
            // outlines selected zones.
            zoneButtons[index].setSelected(kind.equals("quantity") && state.values().optInt(0) == index);
        }
        for (int index = 0; index < objectButtons.length; index++) {
            objectButtons[index].setEnabled(state.isInteractive());
            objectButtons[index].setSelected(selectedIndex == index);
        }
        for (int index = 0; index < addButtons.length; index++) {
            // Add stays enabled while the count is below limit, which defaults to 3. For example,
            // with limit 3 and count 3 it is disabled and dimmed to 0.45, while remove stays
            // enabled until the count reaches 0.
            addButtons[index].setEnabled(state.isInteractive() && state.values().optInt(index) < config.optInt("limit", 3));
            removeButtons[index].setEnabled(state.isInteractive() && state.values().optInt(index) > 0);
            addButtons[index].setAlpha(addButtons[index].isEnabled() ? 1f : 0.45f);
            removeButtons[index].setAlpha(removeButtons[index].isEnabled() ? 1f : 0.45f);
        }
        statusView.setText(getMessage());
        // A new layout is needed because onLayout places each object according to the zone index
        // stored in the state.
        requestLayout();
        invalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawArrow(canvas);
        // The press highlight is hidden during a drag, since the finger is then off the pressed
        // button.
        if (pressedView != null && !dragging) {
            paint.setColor(getContext().getColor(R.color.zz_manip_press));
            canvas.drawRoundRect(pressedView.getLeft(), pressedView.getTop(), pressedView.getRight(), pressedView.getBottom(),
                    dpToPx(14), dpToPx(14), paint);
        }
        if (selectedIndex >= 0 && isTargetKind && !dragging) {
            paint.setColor(getContext().getColor(R.color.zz_manip_target));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(2));
            // Dashes are 6dp on and 5dp off. The effect is removed after the loop so that later
            // fills and strokes are not dashed.
            paint.setPathEffect(new DashPathEffect(new float[]{dpToPx(6), dpToPx(5)}, 0));
            for (ImageButton button : zoneButtons) {
                canvas.drawRoundRect(button.getLeft() + dpToPx(3), button.getTop() + dpToPx(3),
                        button.getRight() - dpToPx(3), button.getBottom() - dpToPx(3), dpToPx(18), dpToPx(18), paint);
            }
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }
        if (dragging && pendingIndex >= 0) {
            // The zone under the finger gets a solid green outline as the drop target.
            int zone = zoneIndexAt(touchX, touchY);
            if (zone >= 0) {
                View target = zoneButtons[zone];
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(3));
                paint.setColor(0xff2d805d);
                canvas.drawRoundRect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom(),
                        dpToPx(18), dpToPx(18), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // Draw the dragged object under the finger, then restore its button bounds.
            Drawable knob = objectButtons[pendingIndex].getDrawable();
            Rect old = knob.getBounds();
            // Drawable.getBounds may return the drawable's own rect, which setBounds overwrites,
            // so a copy is kept to put the button's image back in place.
            Rect bounds = new Rect(old);
            knob.setBounds(Math.round(touchX - knobSize / 2f), Math.round(touchY - knobSize / 2f),
                    Math.round(touchX + knobSize / 2f), Math.round(touchY + knobSize / 2f));
            knob.draw(canvas);
            knob.setBounds(bounds);
        } else if (selectedIndex >= 0 && objectButtons.length > selectedIndex) {
            View knob = objectButtons[selectedIndex];
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(2));
            paint.setColor(0xff2d805d);
            canvas.drawOval(knob.getLeft(), knob.getTop(), knob.getRight(), knob.getBottom(), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = panelHeight;
        canvas.drawColor(getContext().getColor(R.color.zz_game_calm_card));
        if (kind.equals("contain")) {
            // The basket sits on the player's own side, at 0.26 of the width or at 0.74 when swap
            // is set. The other side gets a pale oval at the mirrored x, so ownX 0.26w gives
            // otherX 0.74w.
            float ownX = width * (config.optBoolean("swap") ? 0.74f : 0.26f);
            drawCentered(basketIcon, canvas, ownX, height * 0.45f, width * 0.47f, height * 0.42f);
            paint.setColor(0x99e8d9a3);
            float otherX = width - ownX;
            canvas.drawOval(otherX - width * 0.15f, height * 0.59f, otherX + width * 0.15f, height * 0.72f, paint);
        } else if (kind.equals("position")) {
            drawCentered(positionIcon, canvas, width * 0.5f, height * 0.59f, width * 0.8f, height * 0.55f);
        } else if (kind.equals("deliver") || kind.equals("picnic")) {
            // Zone icons are centred in equal columns. With picnic's three columns the centres are
            // w/6 and w/2, and the basket at 5/6 of the width fills the third column.
            for (int index = 0; index < 2; index++) {
                drawCentered(zoneIcons[index], canvas, width * (index + 0.5f) / zoneButtons.length, height * 0.36f,
                        width / (float) zoneButtons.length * 0.88f, height * 0.52f);
            }
            if (kind.equals("picnic")) {
                drawCentered(basketIcon, canvas, width * 5 / 6f, height * 0.43f, width * 0.32f, height * 0.34f);
            }
        } else {
            // The default scene has two sides, centred at 0.25 and 0.75 of the width: dishes for
            // quantity, a wooden plank for the others.
            for (int index = 0; index < 2; index++) {
                float x = width * (index == 0 ? 0.25f : 0.75f);
                float table = height * 0.71f;
                if (kind.equals("quantity")) {
                    paint.setColor(getContext().getColor(R.color.zz_manip_dish));
                    canvas.drawOval(x - width * 0.21f, height * 0.24f, x + width * 0.21f, table + dpToPx(10), paint);
                    paint.setColor(getContext().getColor(R.color.zz_manip_dish_edge));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    canvas.drawOval(x - width * 0.21f, height * 0.24f, x + width * 0.21f, table + dpToPx(10), paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    paint.setColor(0xff84552f);
                    canvas.drawRoundRect(x - width * 0.2f, table, x + width * 0.2f, table + dpToPx(8),
                            dpToPx(6), dpToPx(6), paint);
                }
                // Quantity draws the fixed counts from the config; stack and add draw the live
                // counts from the state.
                int count = (kind.equals("quantity") ? config.optJSONArray("counts") : state.values()).optInt(index);
                if (kind.equals("stack")) {
                    // Each block is drawn 0.88 of its size above the previous one, so stacked
                    // blocks overlap slightly above the plank.
                    float size = Math.min(width * 0.24f, height * 0.17f);
                    for (int item = 0; item < count; item++) {
                        drawCentered(stackIcon, canvas, x, table - size * 0.46f - item * size * 0.88f,
                                size, size + dpToPx(3));
                    }
                } else {
                    // With quantity and no reverseSizes, a lone item is drawn large (0.26w) and a
                    // group small (0.16w); reverseSizes swaps this to 0.14w and 0.2w. Equal mode
                    // overrides both with 0.17w, and every size is capped at 0.22 of the height.
                    float size = kind.equals("quantity")
                            ? (config.optBoolean("reverseSizes")
                            ? (count == 1 ? width * 0.14f : width * 0.2f)
                            : (count == 1 ? width * 0.26f : width * 0.16f))
                            : width * 0.17f;
                    if (kind.equals("quantity") && config.optString("quantitySizeMode").equals("equal")) size = width * 0.17f;
                    size = Math.min(size, height * 0.22f);
                    for (int item = 0; item < count; item++) {
                        // A lone item is centred on its side. Otherwise even items sit 0.10w to
                        // the left and odd items to the right, and items from index 2 on move up
                        // by 1.6 sizes. For example, with 3 items: item 0 is lower left, item 1
                        // lower right and item 2 upper left.
                        float anchorX = count == 1 ? x : x + (item % 2 == 0 ? -1 : 1) * width * 0.10f;
                        float bottom = table - (item < 2 ? size * 0.5f : size * 1.6f);
                        drawCentered(propIcon, canvas, anchorX, bottom, size, size);
                    }
                }
            }
        }
        // A translucent rounded backing behind the status strip, where unplaced objects or the
        // add/remove buttons sit.
        if (isStackOrAdd || kind.equals("picnic") || kind.equals("deliver")) {
            paint.setColor(0xcffff5d8);
            canvas.drawRoundRect(statusBounds.left, statusBounds.top, statusBounds.right, statusBounds.bottom,
                    dpToPx(20), dpToPx(20), paint);
        }
        // Each add button gets a green circle of radius 9dp at its top-right corner, crossed by
        // white 8dp horizontal and vertical lines to form a plus.
        for (int index = 0; index < addButtons.length; index++) {
            View button = addButtons[index];
            paint.setColor(0xff2a7a58);
            canvas.drawCircle(button.getRight() - dpToPx(3), button.getTop() + dpToPx(6), dpToPx(9), paint);
            paint.setColor(0xffffffff);
            paint.setStrokeWidth(dpToPx(2));
            canvas.drawLine(button.getRight() - dpToPx(7), button.getTop() + dpToPx(6),
                    button.getRight() + dpToPx(1), button.getTop() + dpToPx(6), paint);
            canvas.drawLine(button.getRight() - dpToPx(3), button.getTop() + dpToPx(2),
                    button.getRight() - dpToPx(3), button.getTop() + dpToPx(10), paint);
        }
        for (int index = 0; index < zoneButtons.length; index++) {
            if (zoneButtons[index].isSelected()) {
                View button = zoneButtons[index];
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(3));
                paint.setColor(0xff2d805d);
                canvas.drawRoundRect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom(),
                        dpToPx(22), dpToPx(22), paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
        paint.setColor(0xfffffae9);
        canvas.drawRect(0, height, width, getHeight(), paint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        // The status strip spans 0.79 to 0.96 of panelHeight, inset by 18dp; unplaced objects and
        // add/remove buttons are centred on it.
        statusBounds.set(dpToPx(18), Math.round(panelHeight * 0.79f), width - dpToPx(18), Math.round(panelHeight * 0.96f));
        for (int index = 0; index < zoneButtons.length; index++) {
            // By default the zones split the width into equal columns. The y value is passed to
            // placeView as the top, so zones start at 0.10 of panelHeight; only contain subtracts
            // half the height to make it a true centre.
            int centerX = Math.round(width * (index + 0.5f) / zoneButtons.length);
            int centerY = Math.round(panelHeight * 0.10f);
            if (kind.equals("contain")) {
                // XOR with swap: without swap zone 0 sits at 0.26 and zone 1 at 0.74, and swap
                // reverses them. Zone 1 is also centred lower, at 0.60 instead of 0.45.
                centerX = Math.round(width * ((index == 0) != config.optBoolean("swap") ? 0.26f : 0.74f));
                centerY = Math.round(panelHeight * (index == 0 ? 0.45f : 0.60f)) - zoneButtons[index].getMeasuredHeight() / 2;
            }
            if (kind.equals("position")) {
                centerX = width / 2;
                // Position stacks its two zones in one centred column, with tops at 0.19 and 0.56
                // of panelHeight.
                centerY = Math.round(panelHeight * (index == 0 ? 0.19f : 0.56f));
            }
            placeView(zoneButtons[index], centerX - zoneButtons[index].getMeasuredWidth() / 2, centerY);
            // Labels sit near the top, at 0.07 of panelHeight, centred on their zone.
            placeView(zoneLabels[index], centerX - zoneLabels[index].getMeasuredWidth() / 2, Math.round(panelHeight * 0.07f));
        }
        // Objects held by a zone are laid out in a grid inside it; the rest sit in the status strip.
        int[] slotCounters = new int[zoneButtons.length];
        for (int index = 0; index < objectButtons.length; index++) {
            int holder = state.values().optInt(index);
            int x;
            int y;
            if (holder >= 0 && holder < zoneButtons.length) {
                int total = 0;
                // total counts the objects sharing this zone, and slotCounters gives each of them
                // the next slot in index order.
                for (int item = 0; item < objectButtons.length; item++) if (state.values().optInt(item) == holder) total++;
                int slot = slotCounters[holder]++;
                // Position puts all held objects in one row; other kinds use at most two columns.
                // For example, with 3 objects in a contain zone there are 2 columns and 2 rows:
                // slot 0 sits half a knob left and up of the centre, and slot 2 half a knob left
                // and down.
                int columns = kind.equals("position") ? total : Math.min(2, total);
                x = zoneButtons[holder].getLeft() + zoneButtons[holder].getWidth() / 2 +
                        Math.round((slot % columns - (columns - 1) / 2f) * knobSize);
                // The grid's vertical centre as a fraction of panelHeight depends on the kind and
                // zone; picnic's third zone, the basket, uses 0.43.
                float ratio = kind.equals("position")
                        ? (holder == 0 ? 0.315f : 0.68f)
                        : (kind.equals("contain") ? (holder == 0 ? 0.45f : 0.60f)
                        : (kind.equals("deliver") ? 0.60f : (holder == 2 ? 0.43f : 0.60f)));
                int rows = (total + columns - 1) / columns;
                y = Math.round(panelHeight * ratio + (slot / columns - (rows - 1) / 2f) * knobSize);
            } else {
                // Unplaced objects are spread evenly across the width at the strip's centre, so 3
                // objects land at w/6, w/2 and 5w/6.
                x = Math.round(width * (index + 0.5f) / objectButtons.length);
                y = statusBounds.centerY();
            }
            placeView(objectButtons[index], x - knobSize / 2, y - knobSize / 2);
        }
        for (int index = 0; index < addButtons.length; index++) {
            // Each side's add button starts 61dp left of the side's centre and its remove button
            // 13dp right of it.
            int centerX = Math.round(width * (index == 0 ? 0.25f : 0.75f));
            placeView(addButtons[index], centerX - dpToPx(61), statusBounds.centerY() - addButtons[index].getMeasuredHeight() / 2);
            placeView(removeButtons[index], centerX + dpToPx(13), statusBounds.centerY() - removeButtons[index].getMeasuredHeight() / 2);
        }
        // The status label goes below the scene, 10dp in; since it is measured 20dp narrower than
        // the view, it ends up horizontally centred.
        placeView(statusView, dpToPx(10), panelHeight);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Font scales below 1 count as 1; only scales above 1.2 shrink the visualManipulation293
        // scene.
        float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
        statusView.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width - dpToPx(20)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The label is fixed at no less than two lines of font spacing plus padding, so the panel
        // keeps its height when a message needs only one line.
        measureExactly(statusView, width - dpToPx(20), Math.max(Math.round(statusView.getPaint().getFontSpacing() * 2) + statusView.getPaddingTop() + statusView.getPaddingBottom(), statusView.getMeasuredHeight()));
        // Without visualManipulation293, width × 1.03 is clamped to 340–480dp. That height is then
        // capped at maxHeight minus the status height, but never below 226dp. For example, at
        // density 1 and a width of 360px: 371px is within range, and with maxHeight 500 and a 60px
        // label the cap is 440, so panelHeight is 371.
        panelHeight = Math.min(config.optBoolean("visualManipulation293")
                        ? dpToPx(fontScale > 1.2f ? 226 : 268)
                        : Math.max(dpToPx(340), Math.min(dpToPx(480), Math.round(width * 1.03f))),
                Math.max(dpToPx(226), maxHeight - statusView.getMeasuredHeight()));
        // Object buttons are 54dp squares; the same size is used for grid spacing in onLayout and
        // for the dragged image.
        knobSize = dpToPx(54);
        for (ImageButton button : objectButtons) measureExactly(button, knobSize, knobSize);
        for (int index = 0; index < zoneButtons.length; index++) {
            // Zone sizes depend on the kind: contain zones are 0.44w wide and at least 116dp tall,
            // position zones 0.64w by 0.24 of the height, and the others fill their column minus
            // 12dp, at 0.60 of the height. Every zone is at least 48dp tall.
            int buttonWidth = kind.equals("contain") ? Math.round(width * 0.44f)
                    : (kind.equals("position") ? Math.round(width * 0.64f) : Math.round(width / (float) zoneButtons.length) - dpToPx(12));
            int buttonHeight = kind.equals("contain") ? Math.max(dpToPx(116), Math.round(panelHeight * 0.40f))
                    : (kind.equals("position") ? Math.round(panelHeight * 0.24f) : Math.round(panelHeight * 0.60f));
            measureExactly(zoneButtons[index], buttonWidth, Math.max(dpToPx(48), buttonHeight));
            zoneLabels[index].measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        for (int index = 0; index < addButtons.length; index++) {
            measureExactly(addButtons[index], dpToPx(56), dpToPx(56));
            measureExactly(removeButtons[index], dpToPx(48), dpToPx(48));
        }
        setMeasuredDimension(width, panelHeight + statusView.getMeasuredHeight());
    }

    private void measureExactly(View view, int width, int height) {
        // Sizes are clamped to at least 1px, so a zero or negative width from a narrow parent
        // still gives a valid exact spec.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    private void placeView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A down first clears any earlier gesture. If the round is not interactive,
            // touchIgnored stays set and the rest of the gesture is swallowed.
            clearPress();
            if (!state.isInteractive()) return true;
            touchIgnored = false;
            downX = touchX = event.getX();
            dragStartOffsetX = touchY = event.getY();
            // Each later loop overwrites pressedView, so an enabled add or remove button wins over
            // a zone, and an object hit below wins over both.
            for (View button : zoneButtons) if (button.isEnabled() && containsPoint(button, downX, dragStartOffsetX)) pressedView = button;
            for (View button : addButtons) if (button.isEnabled() && containsPoint(button, downX, dragStartOffsetX)) pressedView = button;
            for (View button : removeButtons) if (button.isEnabled() && containsPoint(button, downX, dragStartOffsetX)) pressedView = button;
            // Objects are scanned from last to first, the reverse of drawing order, so the topmost
            // one wins. The break stops at the first hit even when that object cannot be pressed.
            for (int index = objectButtons.length - 1; index >= 0; index--) {
                if (containsPoint(objectButtons[index], downX, dragStartOffsetX)) {
                    // An object can be pressed when nothing is chosen, when it is the chosen one,
                    // or when it waits outside every zone. For example, with object 0 chosen,
                    // touching object 1 inside a zone presses nothing.
                    if (selectedIndex < 0 || selectedIndex == index || state.values().optInt(index) >= zoneButtons.length) {
                        pressedView = objectButtons[index];
                        pendingIndex = index;
                    }
                    break;
                }
            }
            if (pressedView != null) {
                pressedView.setPressed(true);
                invalidate();
            }
            // Stops the parent from intercepting, so a scrolling ancestor does not take over a
            // possible drag.
            if (pendingIndex >= 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (touchIgnored) return true;
        // A second finger, a cancel or the round turning non-interactive ends the gesture for
        // good: clearPress sets touchIgnored.
        if (!state.isInteractive() || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() > 1) {
            clearPress();
            return true;
        }
        // Before a drag starts, moves within touch slop are ignored so a tap stays a tap. Past slop, a pending object
        // becomes a drag, dimmed to 0.25 while its image follows the finger; any other press is
        // cancelled.
        if (action == MotionEvent.ACTION_MOVE && (dragging || Math.hypot(event.getX() - downX, event.getY() - dragStartOffsetX)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
            // Past slop with no object pressed, the tap is cancelled instead, so sliding off a
            // button never clicks it.
            if (pendingIndex >= 0) {
                dragging = true;
                touchX = event.getX();
                touchY = event.getY();
                objectButtons[pendingIndex].setAlpha(0.25f);
                invalidate();
            } else {
                clearPress();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // These are copied before clearPress resets the fields they come from.
            View pressed = pressedView;
            int dragged = pendingIndex;
            int zone = zoneIndexAt(event.getX(), event.getY());
            boolean wasDragging = dragging;
            boolean inside = pressed != null && containsPoint(pressed, event.getX(), event.getY());
            clearPress();
            // A drop on a zone first marks the object as chosen, then moves it. If the state's
            // values change, applyCount clears the choice; if they stay the same, for example when
            // dropped on its own zone, the object stays chosen. A drop outside every zone does
            // nothing.
            if (wasDragging && dragged >= 0 && zone >= 0) {
                selectedIndex = dragged;
                applyCount(dragged, zone);
            } else if (!wasDragging && inside && pressed.isEnabled()) {
                pressed.performClick();
            }
        }
        return true;
    }

    /**
     * Returns the first zone button whose bounds contain the point, or -1; labels and the status
     * strip never count.
     */
    private int zoneIndexAt(float x, float y) {
        for (int index = 0; index < zoneButtons.length; index++) if (containsPoint(zoneButtons[index], x, y)) return index;
        return -1;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus mid-gesture would otherwise leave a pressed button or a dimmed
        // dragged object behind.
        if (!hasWindowFocus) clearPress();
    }

    @Override
    public void onDetachedFromWindow() {
        // Resets a press or drag in progress, including the parent's intercept block, before the
        // view leaves the window.
        clearPress();
        super.onDetachedFromWindow();
    }

    /**
     * Ends the current gesture. It unpresses the button, restores full alpha on every object
     * (undoing the drag dimming), clears the pending and drag state, lets the parent intercept
     * again and redraws. touchIgnored is set so the rest of the gesture is ignored.
     */
    public void clearPress() {
        if (pressedView != null) pressedView.setPressed(false);
        for (ImageButton button : objectButtons) button.setAlpha(1f);
        pressedView = null;
        pendingIndex = -1;
        dragging = false;
        touchIgnored = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    /**
     * Tapping a zone adds one item to that side for stack and add. With several objects it moves
     * the chosen object, or asks for a pick if none is chosen. With zero or one object it sets
     * entry 0 directly.
     */
    public final void onZoneChosen(int index) {
        if (!state.isInteractive()) return;
        if (isStackOrAdd) applyCount(index, state.values().optInt(index) + 1);
        else if (objectButtons.length > 1) {
            if (selectedIndex >= 0) applyCount(selectedIndex, index);
            else {
                statusView.setText(R.string.zz_manip_pick);
                announceForAccessibility(statusView.getText());
                invalidate();
            }
        } else applyCount(0, index);
    }

    /**
     * The serialized values are compared before and after, so the choice is cleared and the haptic
     * tick given only when the state actually changed, whatever it did with the requested value.
     * refresh runs in both cases.
     */
    public final void applyCount(int index, int value) {
        if (!state.isInteractive()) return;
        String before = state.values().toString();
        state.setValue(index, value);
        if (!before.equals(state.values().toString())) {
            selectedIndex = -1;
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
        refresh();
    }

    private boolean containsPoint(View view, float x, float y) {
        // Half-open bounds: a point on the right or bottom edge belongs to the next view, not to
        // this one.
        return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    private int dpToPx(float value) {
        // Rounds to the nearest pixel; for example, at density 2.625, 54dp becomes 141.75 and
        // rounds to 142px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void drawArrow(Canvas canvas) {
        // Only stack and add show the arrow. It points down at the target side: target 0 means the
        // left side at 0.25w, anything else the right side at 0.75w. It is 26dp wide, with its tip
        // 17dp below 0.10 of panelHeight, and is drawn as a 4dp cream outline first, then a green
        // fill on top.
        if (!kind.equals("stack") && !kind.equals("add")) return;
        float x = getWidth() * (config.optInt("target") == 0 ? 0.25f : 0.75f);
        float y = panelHeight * 0.10f;
        Path path = new Path();
        path.moveTo(x - dpToPx(5), y - dpToPx(10));
        path.lineTo(x + dpToPx(5), y - dpToPx(10));
        path.lineTo(x + dpToPx(5), y);
        path.lineTo(x + dpToPx(13), y);
        path.lineTo(x, y + dpToPx(17));
        path.lineTo(x - dpToPx(13), y);
        path.lineTo(x - dpToPx(5), y);
        path.close();
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(dpToPx(4));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getContext().getColor(R.color.zz_creation_cream));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getContext().getColor(R.color.zz_fg_green));
        canvas.drawPath(path, paint);
    }

    private void drawCentered(Drawable drawable, Canvas canvas, float x, float y, float width, float height) {
        // Sets the bounds to a width × height box centred on (x, y), so callers give centres
        // rather than corners.
        drawable.setBounds(Math.round(x - width / 2), Math.round(y - height / 2),
                Math.round(x + width / 2), Math.round(y + height / 2));
        drawable.draw(canvas);
    }

    @Override
    public boolean isReady() {
        return BoardUtils.hasFlag(this);
    }

    @Override
    public String getMessage() {
        if (isConfirmStep()) return getContext().getString(R.string.zz_manip_ready);
        if (isStackOrAdd) {
            return getContext().getString(kind.equals("stack") ? R.string.zz_manip_stack : R.string.zz_manip_add);
        }
        if (kind.equals("quantity")) return getContext().getString(R.string.zz_manip_quantity);
        if (selectedIndex >= 0 && selectedIndex < objectButtons.length) {
            return getContext().getString(R.string.zz_manip_selected, objectButtons[selectedIndex].getContentDescription());
        }
        return getContext().getString(objectButtons.length > 1 ? R.string.zz_manip_pick : R.string.zz_manip_move);
    }

    @Override
    public boolean isConfirmStep() {
        return ManipulationGameView.isRoundSolved(config, state.values());
    }

    @Override
    public PointF getOffset() {
        return TouchUtils.getStartPoint(this);
    }

    @Override
    public TextView getLabel() {
        return state.isInteractive() ? statusView : null;
    }

    @Override
    public View getView() {
        if (!state.isInteractive() || objectButtons.length == 0) return null;
        if (selectedIndex >= 0 && selectedIndex < objectButtons.length) return objectButtons[selectedIndex];
        for (int index = 0; index < objectButtons.length; index++) {
            if (state.values().optInt(index) >= zoneButtons.length) return objectButtons[index];
        }
        return objectButtons[0];
    }

    @Override
    public boolean isAnimated() {
        return isTargetKind;
    }

    @Override
    public void perform() {
        clearPress();
    }

    @Override
    public PointF getLeadPoint() {
        // Lead and path points follow an arc on the hint target view from getView, so they move
        // whenever the choice or the placement changes.
        return PointHelper.arcPoint(getView(), 1f);
    }

    @Override
    public PointF getPointAt(float fraction) {
        return PointHelper.arcPoint(getView(), fraction);
    }

    @Override
    public PointF getTrailPoint(float fraction) {
        return TouchUtils.getPoint(this, fraction);
    }

    @Override
    public boolean accepts(int maxHeight) {
        if (maxHeight <= 0) maxHeight = Integer.MAX_VALUE;
        if (maxHeight == this.maxHeight) return false;
        this.maxHeight = maxHeight;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public boolean isActive() {
        return isTargetKind;
    }

    @Override
    public boolean accepts(View view) {
        if (isStackOrAdd) {
            for (View button : addButtons) if (button == view) return button.isEnabled();
            for (View button : removeButtons) if (button == view) return button.isEnabled();
            return false;
        }
        if (kind.equals("quantity")) {
            for (View button : zoneButtons) if (button == view) return true;
            return false;
        }
        if (selectedIndex >= 0) {
            for (View button : zoneButtons) if (button == view) return true;
            return false;
        }
        for (View button : objectButtons) if (button == view) return true;
        return objectButtons.length == 1;
    }
}
