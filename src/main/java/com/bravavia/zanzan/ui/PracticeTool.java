/*
 * Builds a practice panel for two items and their two targets, driven by a config object and by
 * the state array that `session.values()` returns. `rebuildViews` either refreshes one of two
 * panel views, chosen by the `visualObservation190` flag, or recreates rows of buttons or two
 * scene pictures from the current state. Each tap handler copies the state through `getState`,
 * changes one or two slots and offers it to `session.tryCommit`; spoken feedback follows only when
 * that call returns true. `isWellFormed` and `isSolved` check a state array without a view.
 * `SceneView` and `ObjectIconDrawable` read the same session values while drawing, so they need a
 * redraw after each commit.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PracticeTool extends LinearLayout {

    public final EarlySortView.EarlySortHost session;
    public final JSONObject config;
    /**
     * Created lazily by `rebuildViews` and then kept. Only one of the two is added at a time,
     * because each creation first clears the layout.
     */
    public ScenePickerView scenePanel;
    public DragMatchView materialPanel;
    /**
     * Cache key made of the state values plus the interactive flag. `rebuildViews` returns early
     * when it is unchanged, so repeated calls with the same state do no work.
     */
    public String lastState = "";

    public PracticeTool(Context context, JSONObject config, EarlySortView.EarlySortHost session) {
        super(context);
        this.config = config;
        this.session = session;
        setOrientation(LinearLayout.VERTICAL);
        rebuildViews();
    }

    /**
     * Compares the current key with `lastState` before touching any view. A state such as
     * `[0,1,-1,-1]` with interactive true gives the key `[0,1,-1,-1]:true`.
     */
    public void rebuildViews() {
        String nextState = session.values() + ":" + session.isInteractive();
        if (nextState.equals(lastState)) {
            return;
        }
        lastState = nextState;
        // With this flag set, the panel child is built once and only refreshed afterwards. The
        // plain path below removes and recreates every child on each change.
        if (config.optBoolean("visualObservation190")) {
            if (getMode().equals("scene")) {
                if (scenePanel == null) {
                    removeAllViews();
                    scenePanel = new ScenePickerView(getContext(), this);
                    addView(scenePanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                scenePanel.refresh();
            } else {
                if (materialPanel == null) {
                    removeAllViews();
                    materialPanel = new DragMatchView(getContext(), this);
                    addView(materialPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                materialPanel.refreshState();
            }
            return;
        }
        // From here on, the layout is rebuilt from scratch on every state change, and buttons
        // capture their index in final locals for the click lambdas.
        removeAllViews();
        JSONArray values = session.values();
        if (getMode().equals("scene")) {
            // Two scene pictures at a fixed height, each tagged with its index and labelled from
            // `sceneLabels` for accessibility.
            for (int i = 0; i < 2; i++) {
                SceneView scene = new SceneView(i);
                scene.setTag("ob-scene:" + i);
                scene.setContentDescription(config.optJSONArray("sceneLabels").optString(i));
                addView(scene, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.zz_ob42_scene)));
            }
            LinearLayout row = addRow();
            for (int i = 0; i < 2; i++) {
                final int tool = i;
                TextView button = addButton(row, resolveString(i == 0 ? R.string.zz_ob42_sky : R.string.zz_ob42_furniture),
                        "ob-inspect:" + i, null, () -> onPressButton(tool));
                // A tool button shows as selected when its bit in slot 1 is set. A mask of 2
                // selects only the second button.
                button.setSelected((values.optInt(1) & (1 << i)) != 0);
            }
            return;
        }
        LinearLayout objects = addRow();
        for (int i = 0; i < 2; i++) {
            final int item = i;
            // In retrieval mode the label depends on the item's found bit in slot 1. Otherwise it
            // depends on whether the item's target slot (2 or 3) is still -1, meaning not placed.
            int label = config.optBoolean("retrieval")
                    ? ((values.optInt(1) & (1 << i)) == 0 ? R.string.zz_life44_find : R.string.zz_life44_found)
                    : (values.optInt(i + 2) < 0 ? R.string.zz_ob42_choose : R.string.zz_ob42_placed);
            TextView button = addButton(objects, resolveString(label), "ob-item:" + i,
                    new ObjectIconDrawable(config.optJSONArray("objects").optInt(i), false, i),
                    () -> onObjectClicked(item));
            // Slot 0 holds the currently chosen item, so exactly one item button is selected in a
            // well-formed state.
            button.setSelected(values.optInt(0) == i);
            button.setContentDescription(config.optJSONArray("objectLabels").optString(i));
        }
        // Only material mode adds the press row. An item must have its bit set by a press before
        // `onTargetClicked` will accept a placement for it.
        if (getMode().equals("material")) {
            LinearLayout tools = addRow();
            for (int i = 0; i < 2; i++) {
                final int tool = i;
                TextView button = addButton(tools, resolveString(R.string.zz_ob42_press), "ob-press:" + i, null,
                        () -> onPressButton(tool));
                button.setSelected((values.optInt(1) & (1 << i)) != 0);
            }
        }
        LinearLayout targets = addRow();
        for (int i = 0; i < 2; i++) {
            final int target = i;
            TextView button = addButton(targets, config.optJSONArray("targetLabels").optString(i),
                    "ob-target:" + i, new ObjectIconDrawable(config.optJSONArray("targets").optInt(i), true, i),
                    () -> onTargetClicked(target));
            // Marks the target that the selected item is placed on. For `[1,0,-1,0]`, item 1 is
            // selected and slot 3 holds 0, so target 0 is selected.
            button.setSelected(values.optInt(values.optInt(0) + 2) == i);
        }
    }

    /**
     * Only changes the selection in slot 0. Out-of-range indices and a non-interactive session are
     * ignored.
     */
    public void onObjectClicked(int index) {
        if (!session.isInteractive() || index < 0 || index > 1) {
            return;
        }
        JSONArray next = getState();
        putValue(next, 0, index);
        session.tryCommit(next);
    }

    public void onTargetClicked(int target) {
        // Scene mode has no targets, so these clicks are dropped there.
        if (!session.isInteractive() || target < 0 || target > 1 || getMode().equals("scene")) {
            return;
        }
        JSONArray next = getState();
        int item = next.optInt(0);
        // In material mode the selected item must first be pressed (its bit in slot 1). Otherwise
        // the repair hint is spoken and nothing is committed.
        if (getMode().equals("material") && (next.optInt(1) & (1 << item)) == 0) {
            showRepairHint();
            return;
        }
        // Retrieval mode never writes a target slot. A match only sets the item's found bit, so a
        // wrong target can still be committed with an unchanged state.
        if (config.optBoolean("retrieval")) {
            boolean matched = config.optJSONArray("objects").optInt(item) == config.optJSONArray("targets").optInt(target);
            if (matched) {
                putValue(next, 1, next.optInt(1) | (1 << item));
            }
            // When the commit is refused, only a mismatch gets the repair hint. A refused match
            // stays silent.
            if (!session.tryCommit(next)) {
                if (!matched) {
                    showRepairHint();
                }
                return;
            }
            session.speakFlush(resolveString(matched ? R.string.zz_life44_found : R.string.zz_ob42_retry), !matched);
            return;
        }
        // The plain path records the placement in slot 2 or 3 and decides right or wrong only
        // after a successful commit, comparing the object id with the target id.
        putValue(next, 2 + item, target);
        if (session.tryCommit(next)) {
            boolean matched = config.optJSONArray("objects").optInt(item) == config.optJSONArray("targets").optInt(target);
            session.speakFlush(resolveString(matched ? R.string.zz_ob42_match : R.string.zz_ob42_retry), !matched);
        }
    }

    public void onPressButton(int index) {
        // Presses exist only in scene and material modes. In scene mode these come from the
        // buttons or from taps on the two picture regions.
        if (!session.isInteractive() || index < 0 || index > 1 || !(getMode().equals("scene") || getMode().equals("material"))) {
            return;
        }
        JSONArray next = getState();
        // In the panel variant of material mode, a press also selects that item, so a later
        // placement applies to it.
        if (config.optBoolean("visualObservation190") && getMode().equals("material")) {
            putValue(next, 0, index);
        }
        // Sets the pressed item's bit. Pressing item 1 on mask 1 gives 1 | 2 = 3, and pressing it
        // again leaves 3 unchanged.
        putValue(next, 1, next.optInt(1) | (1 << index));
        if (session.tryCommit(next)) {
            // The same narration text is passed to both `speakFlush` and `speak`, and only after
            // the commit succeeds.
            String narration = config.optJSONArray("narrations").optString(index);
            session.speakFlush(narration, false);
            session.speak(narration);
        }
    }

    /**
     * Handles a finished drag. A target of -1 is allowed here and means the item was dropped
     * outside every target.
     */
    public void onPlaced(int item, int target) {
        if (!session.isInteractive() || item < 0 || item > 1 || target < -1 || target > 1 || getMode().equals("scene")) {
            return;
        }
        // When both flags are set, a drop outside targets is ignored. A drop on a target selects
        // the item and sets its found bit only on a match, like the retrieval click path.
        if (config.optBoolean("visualObservation269") && config.optBoolean("retrieval")) {
            if (target < 0) {
                return;
            }
            JSONArray next = getState();
            putValue(next, 0, item);
            boolean matched = config.optJSONArray("objects").optInt(item) == config.optJSONArray("targets").optInt(target);
            if (matched) {
                putValue(next, 1, next.optInt(1) | (1 << item));
            }
            if (session.tryCommit(next)) {
                session.speakFlush(resolveString(matched ? R.string.zz_life44_found : R.string.zz_ob42_retry), !matched);
            } else if (!matched) {
                session.speakFlush(resolveString(R.string.zz_ob42_retry), true);
            }
            // Called directly, because the drag view may show a stale position otherwise. The
            // `lastState` check makes this a no-op when nothing changed.
            rebuildViews();
            return;
        }
        JSONArray next = getState();
        // Clearing a placement with -1 is allowed even for an unpressed material item. Only a real
        // placement needs the press first.
        if (getMode().equals("material") && target >= 0 && (next.optInt(1) & (1 << item)) == 0) {
            showRepairHint();
            return;
        }
        putValue(next, 0, item);
        putValue(next, 2 + item, target);
        // A drop of -1 can be committed, but it gets no spoken verdict.
        if (session.tryCommit(next) && target >= 0) {
            boolean matched = config.optJSONArray("objects").optInt(item) == config.optJSONArray("targets").optInt(target);
            session.speakFlush(resolveString(matched ? R.string.zz_ob42_match : R.string.zz_ob42_retry), !matched);
        }
        rebuildViews();
    }

    /**
     * Delegates to the material panel when it exists. In the plain layout this does nothing.
     */
    public void refreshMaterial() {
        if (materialPanel != null) {
            materialPanel.resetDrag();
        }
    }

    /**
     * Speaks the configured `repair` text through both `speakFlush` and `speak`, as the press
     * narration does.
     */
    public void showRepairHint() {
        String repair = config.optString("repair");
        session.speakFlush(repair, true);
        session.speak(repair);
    }

    /**
     * Each row is added to this layout at full width, and buttons are then added to it. Calling
     * order therefore sets the vertical order of rows.
     */
    public LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Buttons get width 0 and weight 1, so the two buttons in a row share its width equally. Their
     * enabled state is fixed at build time from `isInteractive`, and changes in that flag are
     * caught by the `lastState` key.
     */
    public TextView addButton(LinearLayout parent, String text, String tag, Drawable drawable, Runnable action) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(resolveColor(R.color.zz_guided_ink));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_ob42_text));
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_ob42_touch));
        button.setPadding(getGap(), getGap(), getGap(), getGap());
        button.setBackground(new ButtonBackground(button, false));
        button.setFocusable(true);
        button.setEnabled(session.isInteractive());
        button.setTag(tag);
        button.setOnClickListener(view -> action.run());
        // `setCompoundDrawables` uses the drawable's own bounds, so a square of the picture size
        // is set before the icon is placed above the text.
        if (drawable != null) {
            int size = getResources().getDimensionPixelSize(R.dimen.zz_ob42_picture);
            drawable.setBounds(0, 0, size, size);
            button.setCompoundDrawables(null, drawable, null, null);
        }
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(getGap() / 2, getGap() / 2, getGap() / 2, getGap() / 2);
        parent.addView(button, params);
        return button;
    }

    /**
     * Each handler edits the array this returns before passing it to `tryCommit`.
     */
    public JSONArray getState() {
        return PlayLabWorkshopView.copyArray(session.values());
    }

    /**
     * `JSONArray.put(int, int)` declares a checked `JSONException`. It is rethrown unchecked so
     * the handlers need no try blocks.
     */
    public void putValue(JSONArray next, int index, int value) {
        try {
            next.put(index, value);
        } catch (Exception unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    public String getMode() {
        return config.optString("mode");
    }

    /**
     * `optString` with a fallback returns `prompt` when `displayPrompt` is absent.
     */
    public String getPrompt() {
        return config.optString("displayPrompt", config.optString("prompt"));
    }

    public int getGap() {
        return getResources().getDimensionPixelSize(R.dimen.zz_game_gap);
    }

    public String resolveString(int id) {
        return getContext().getString(id);
    }

    public int resolveColor(int id) {
        return getContext().getColor(id);
    }

    /**
     * Bits in slot 1 must both be set (mask 3) in retrieval, scene and material modes. Scene mode
     * stops there, and other modes also need each item placed on a target with the same id.
     */
    public static boolean isSolved(JSONObject config, JSONArray state) {
        if (!isWellFormed(config, state)) {
            return false;
        }
        if (config.optBoolean("retrieval") && state.optInt(1) != 3) {
            return false;
        }
        // In scene mode the result depends only on the mask. For example, `[0,3,-1,-1]` is solved.
        if (config.optString("mode").equals("scene")) {
            return state.optInt(1) == 3;
        }
        if (config.optString("mode").equals("material") && state.optInt(1) != 3) {
            return false;
        }
        // For objects `[4,7]` and targets `[7,4]`, the state `[0,0,1,0]` passes, because item 0
        // maps to target 1 (id 4) and item 1 maps to target 0 (id 7).
        for (int item = 0; item < 2; item++) {
            if (state.optInt(2 + item) < 0) {
                return false;
            }
            if (config.optJSONArray("objects").optInt(item)
                    != config.optJSONArray("targets").optInt(state.optInt(2 + item))) {
                return false;
            }
        }
        return true;
    }

    // State layout: [selected item, bitmask of found/pressed items, target of item 0, target of item 1]
    public static boolean isWellFormed(JSONObject config, JSONArray state) {
        // Any length other than four, or a null array, is rejected before slots are read.
        if (state == null || state.length() != 4) {
            return false;
        }
        for (int index = 0; index < 4; index++) {
            Object raw = state.opt(index);
            // Each slot must be a whole number. A value of 1.5 fails, because its double value 1.5
            // differs from its int value 1, and strings fail the `instanceof` test.
            if (!(raw instanceof Number) || ((Number) raw).doubleValue() != ((Number) raw).intValue()) {
                return false;
            }
            int value = state.optInt(index);
            // Ranges: slot 0 is 0 or 1, slot 1 is a two-bit mask from 0 to 3, and slots 2 and 3
            // are -1 (unplaced), 0 or 1.
            boolean valid = index == 0 ? value >= 0 && value <= 1
                    : index == 1 ? value >= 0 && value <= 3
                    : value >= -1 && value <= 1;
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws one scene and turns taps on its two regions into presses. It reads the night or day
     * choice from config and the pressed bits from the session.
     */
    public final class SceneView extends View {
        public final int sceneIndex;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public float touchDownX;
        public float touchDownY;

        public SceneView(int index) {
            super(PracticeTool.this.getContext());
            sceneIndex = index;
        }

        @Override
        public void onDraw(Canvas canvas) {
            // All drawing below uses a 100 by 100 space scaled to the view. The touch regions in
            // `onTouchEvent` use the same fractions.
            float width = getWidth();
            float height = getHeight();
            canvas.save();
            canvas.scale(width / 100f, height / 100f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(resolveColor(isNight() ? R.color.zz_ob42_night : R.color.zz_ob42_day));
            canvas.drawRoundRect(2, 2, 98, 98, 5, 5, paint);
            paint.setColor(resolveColor(isNight() ? R.color.zz_ob42_wall : R.color.zz_fg_green));
            canvas.drawRect(2, 58, 98, 98, paint);
            if (isNight()) {
                paint.setColor(resolveColor(R.color.zz_ps_gold_dark));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                canvas.drawRect(26, 3, 74, 47, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // The extra horizontal scale of height/width keeps the sun or moon round. In a 400 by
            // 200 view, the radius of 14 becomes 28 px both ways (14 × 0.5 × 4 and 14 × 2).
            canvas.save();
            canvas.translate(50, 24);
            canvas.scale(height / width, 1f);
            paint.setColor(resolveColor(R.color.zz_sort_yellow));
            canvas.drawCircle(0, 0, 14, paint);
            // At night, a second circle in the background colour, offset from the first, leaves a
            // crescent.
            if (isNight()) {
                paint.setColor(resolveColor(R.color.zz_ob42_night));
                canvas.drawCircle(6, -4, 13, paint);
            } else {
                paint.setStrokeWidth(2);
                for (int ray = 0; ray < 8; ray++) {
                    double angle = ray * Math.PI / 4;
                    canvas.drawLine((float) Math.cos(angle) * 17, (float) Math.sin(angle) * 17,
                            (float) Math.cos(angle) * 22, (float) Math.sin(angle) * 22, paint);
                }
            }
            canvas.restore();
            paint.setColor(resolveColor(R.color.zz_ps_gold_dark));
            canvas.drawRect(24, 74, 76, 79, paint);
            canvas.drawRect(26, 79, 30, 91, paint);
            canvas.drawRect(70, 79, 74, 91, paint);
            if (isNight()) {
                canvas.drawRect(22, 62, 26, 88, paint);
                paint.setColor(resolveColor(R.color.zz_sort_blue));
                canvas.drawRect(26, 67, 76, 74, paint);
                paint.setColor(resolveColor(R.color.zz_guided_paper));
                canvas.drawRoundRect(27, 63, 39, 70, 2, 2, paint);
            } else {
                canvas.drawRect(25, 62, 75, 69, paint);
                canvas.drawRect(28, 66, 31, 76, paint);
                canvas.drawRect(69, 66, 72, 76, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(resolveColor(R.color.zz_guided_paper));
            // Bit 0 outlines the upper region and bit 1 the lower one. These match the two tap
            // rectangles, so a press is shown where it was tapped.
            if ((session.values().optInt(1) & 1) != 0) {
                canvas.drawRoundRect(28, 3, 72, 46, 5, 5, paint);
            }
            if ((session.values().optInt(1) & 2) != 0) {
                canvas.drawRoundRect(17, 57, 82, 96, 5, 5, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Down is consumed only to record the start point. Without returning true here, the up
            // event would not arrive.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getX();
                touchDownY = event.getY();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                double distance = Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY);
                // Movement beyond the system touch slop counts as a drag, so no press fires. A tap
                // at (0.5, 0.2) of the view falls in the upper rectangle and presses 0.
                if (distance <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    float x = event.getX() / getWidth();
                    float y = event.getY() / getHeight();
                    if (x >= .28 && x <= .72 && y >= .03 && y <= .46) {
                        onPressButton(0);
                    } else if (x >= .17 && x <= .82 && y >= .57 && y <= .96) {
                        onPressButton(1);
                    }
                }
                // `performClick` runs on every up, tap or not, so accessibility click handling
                // still fires.
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        public boolean isNight() {
            return config.optJSONArray("scenes").optInt(sceneIndex) == 1;
        }
    }

    /**
     * Paints item and target icons in a 100-unit square scaled to its bounds. `highlighted` marks
     * the target form, and `index` is the slot whose state bits and placements are read.
     */
    public final class ObjectIconDrawable extends Drawable {
        public final int objectId;
        public final boolean highlighted;
        public final int index;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ObjectIconDrawable(int objectId, boolean highlighted, int index) {
            this.objectId = objectId;
            this.highlighted = highlighted;
            this.index = index;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            Rect bounds = getBounds();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
            paint.setStyle(Paint.Style.FILL);
            // The shape depends on the config mode, then on `objectId` 0 versus any other id.
            if (getMode().equals("leaf")) {
                paint.setColor(resolveColor(R.color.zz_fg_green));
                Path path = new Path();
                path.moveTo(50, 8);
                if (objectId == 0) {
                    path.cubicTo(4, 26, 4, 76, 50, 92);
                    path.cubicTo(96, 76, 96, 26, 50, 8);
                } else {
                    path.cubicTo(35, 40, 35, 70, 50, 92);
                    path.cubicTo(65, 70, 65, 40, 50, 8);
                }
                canvas.drawPath(path, paint);
                paint.setColor(resolveColor(R.color.zz_guided_paper));
                paint.setStrokeWidth(2);
                canvas.drawLine(50, 15, 50, 86, paint);
            } else if (getMode().equals("color")) {
                paint.setColor(resolveColor(objectId == 0 ? R.color.zz_sort_red : R.color.zz_sort_blue));
                if (highlighted) {
                    canvas.drawRoundRect(8, 35, 92, 87, 9, 9, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(7);
                    canvas.drawArc(22, 8, 78, 62, 180, 180, false, paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    canvas.drawRoundRect(17, 17, 83, 83, 8, 8, paint);
                }
            } else if (getMode().equals("material")) {
                // A pressed material item that is not a target is drawn opened: the yellow oval's
                // top drops from 18 to 55 and its dots move down with it.
                boolean opened = !highlighted && (session.values().optInt(1) & (1 << index)) != 0;
                paint.setColor(resolveColor(objectId == 0 ? R.color.zz_sort_yellow : R.color.zz_sort_blue));
                if (objectId == 0) {
                    canvas.drawOval(12, opened ? 55 : 18, 88, 82, paint);
                    if (!highlighted) {
                        paint.setColor(resolveColor(R.color.zz_guided_ink));
                        for (int dot = 0; dot < 3; dot++) {
                            canvas.drawCircle(30 + dot * 20, opened ? 66 : 45, 3, paint);
                        }
                    }
                } else {
                    canvas.drawRect(20, 20, 80, 80, paint);
                }
                if (highlighted) {
                    paint.setColor(resolveColor(R.color.zz_guided_ink));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3);
                    if (objectId == 0) {
                        canvas.drawOval(12, 18, 88, 82, paint);
                    } else {
                        canvas.drawRect(20, 20, 80, 80, paint);
                    }
                    paint.setStyle(Paint.Style.FILL);
                }
            } else if (highlighted || objectId != 0) {
                if (highlighted) {
                    if (getMode().equals("storage")) {
                        paint.setColor(resolveColor(R.color.zz_ps_gold_dark));
                        canvas.drawRoundRect(8, 26, 92, 90, 8, 8, paint);
                        paint.setColor(resolveColor(R.color.zz_game_paper));
                        canvas.drawRoundRect(25, 32, 75, 74, 4, 4, paint);
                        // Storage targets nest a small non-highlighted icon of the same id. That
                        // nested icon never draws the placement overlay, so the drawing does not
                        // recurse further.
                        ObjectIconDrawable small = new ObjectIconDrawable(objectId, false, 0);
                        small.setBounds(28, 34, 72, 72);
                        small.draw(canvas);
                    } else if (objectId == 0) {
                        paint.setColor(resolveColor(R.color.zz_ps_gold_dark));
                        Path path = new Path();
                        path.moveTo(6, 35);
                        path.lineTo(50, 8);
                        path.lineTo(94, 35);
                        path.close();
                        canvas.drawPath(path, paint);
                        canvas.drawRect(13, 35, 87, 88, paint);
                        paint.setColor(resolveColor(R.color.zz_guided_paper));
                        canvas.drawRect(28, 45, 72, 88, paint);
                    } else {
                        paint.setColor(resolveColor(R.color.zz_ps_gold_dark));
                        canvas.drawRect(9, 29, 16, 89, paint);
                        canvas.drawRect(85, 50, 92, 89, paint);
                        canvas.drawRect(9, 68, 92, 77, paint);
                        paint.setColor(resolveColor(R.color.zz_sort_blue));
                        canvas.drawRoundRect(16, 49, 85, 68, 5, 5, paint);
                        paint.setColor(resolveColor(R.color.zz_guided_paper));
                        canvas.drawRoundRect(19, 43, 39, 56, 5, 5, paint);
                    }
                } else {
                    new SpriteRenderer(getContext())
                            .drawSprite(canvas, 0, 50, 50, 86);
                }
            } else {
                paint.setColor(resolveColor(R.color.zz_sort_red));
                canvas.drawRoundRect(9, 44, 91, 72, 8, 8, paint);
                canvas.drawRect(30, 27, 70, 48, paint);
                paint.setColor(resolveColor(R.color.zz_guided_ink));
                canvas.drawCircle(27, 75, 10, paint);
                canvas.drawCircle(74, 75, 10, paint);
            }
            // Outside material mode, each target draws a small icon, in its lower-right quarter,
            // of every item whose slot points at this target. In retrieval mode, an item drops out
            // of this once its found bit is set.
            if (highlighted && !getMode().equals("material")) {
                for (int slot = 0; slot < 2; slot++) {
                    if (session.values().optInt(2 + slot) == index
                            && (!config.optBoolean("retrieval") || (session.values().optInt(1) & (1 << slot)) == 0)) {
                        ObjectIconDrawable small = new ObjectIconDrawable(config.optJSONArray("objects").optInt(slot), false, slot);
                        small.setBounds(54, 54, 99, 99);
                        small.draw(canvas);
                    }
                }
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Paths and rounded shapes leave transparent corners, so the drawable reports itself
            // as translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
