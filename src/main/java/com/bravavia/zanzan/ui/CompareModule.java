/*
 * Builds a two-object comparison puzzle: a board view draws two bars (or scaled icons in the
 * visual mode) shifted along a length or height axis, and the player drags them, or taps a dock
 * button, to bring each onto a baseline and then picks one object. All puzzle state lives in the
 * host's three-element JSON array, holding two offsets and a choice of -1, 0 or 1. Each change is
 * made on a copy that is offered to acceptsValues, and refreshViews then brings the labels,
 * enabled states and highlights in line with whatever values the host holds. Drawing and layout
 * re-read config keys such as order, lengths, widths, baseline and maxOffset on every pass. When
 * accepts reports less than 500dp of height, onMeasure switches to smaller text and a shorter
 * board.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression is needed because the only constructor takes a config and a host, so this
 * view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public final class CompareModule extends LinearLayout implements IndexCheck {
    /**
     * Callback surface owned by the screen that embeds the module: it holds the values array,
     * decides whether proposed arrays are taken, voices text, and through isInteractive gates
     * touch, dock and choice input.
     */
    public interface CompareHost {
        boolean isInteractive();
        void speakWithFlag(String text, boolean interrupt);
        void speak(String text);
        /**
         * Read afresh at each use rather than cached, so the host stays the single source of
         * truth: index 0 and 1 are the per-object offsets, index 2 is the chosen object or -1.
         */
        JSONArray values();
        /**
         * Receives a modified copy; the code after each call re-reads values(), so only what the
         * host ends up storing decides the outcome.
         */
        boolean acceptsValues(JSONArray next);
    }

    private final JSONObject config;
    private final CompareHost host;
    /**
     * Read from the config key visualCompare221; it switches the board to icon drawing and to the
     * drag preview handled by handleDrag.
     */
    private final boolean visualCompare;
    private final TextView promptView;
    private final TextView dockView;
    private final CompareBoard board;
    /**
     * Filled only in visual mode; the other drawing path never reads it.
     */
    private final Drawable[] icons = new Drawable[4];
    /**
     * Object (0 or 1) that the dock button moves, and the one highlighted while the offsets are
     * not yet aligned.
     */
    private int selected;
    /**
     * Height budget from accepts; Integer.MAX_VALUE stands for no limit.
     */
    private int layoutLimit = Integer.MAX_VALUE;
    /**
     * Whether the previous measure pass applied compact styling, so the full styling is restored
     * only on the pass that leaves compact mode.
     */
    private boolean compact;

    public final class CompareBoard extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Indexed by object id rather than by screen slot; layoutBars refills both from the
         * current values before each draw or hit test.
         */
        private final RectF[] bars = {new RectF(), new RectF()};
        private final Path path = new Path();
        /**
         * Object being dragged, or -1 after a down that missed both bars.
         */
        private int dragIndex;
        private int startValue;
        private float startX;
        private float startY;
        private boolean moved;
        /**
         * Preview offset during a visual-mode drag; layoutBars shows it instead of the host value
         * once the finger has moved past the slop.
         */
        private int currentValue;
        /**
         * String form of the values at touch down, compared on later events to detect changes made
         * elsewhere.
         */
        private String snapshot;
        private boolean dragging;

        public CompareBoard() {
            super(CompareModule.this.getContext());
            setTag("compare-board");
            ViewCoachHint.setGesture(this, "drag");
            setContentDescription(config.optString("prompt"));
            setFocusable(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Density turns the fixed dp sizes below into pixels.
            final float density = getResources().getDisplayMetrics().density;
            float width = getWidth();
            float height = getHeight();
            float inset = dimenOf(R.dimen.zz_compare_inset);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorOf(R.color.zz_guided_paper));
            canvas.drawRoundRect(0, 0, width, height, 18f * density, 18f * density, paint);
            // Recomputing the rectangles on every draw keeps the bars in step with the host values
            // and the current view size.
            layoutBars();
            // On the height axis the guide rises from 87% of the height; for example height 400
            // gives unit 20.8, so baseline 2 puts it at 348 - 41.6 = 306.4. On the length axis it
            // sits baseline units right of the inset.
            float baseGuide = isHeightAxis()
                    ? height * 0.87f - config.optInt("baseline") * unitSize()
                    : inset + config.optInt("baseline") * unitSize();
            if (isHeightAxis()) {
                drawTick(canvas, inset, baseGuide, width - inset, baseGuide,
                        R.color.zz_guided_green, 4f * density);
            } else {
                drawTick(canvas, baseGuide, height * 0.13f, baseGuide, height * 0.87f,
                        R.color.zz_guided_green, 4f * density);
            }
            // Visual mode draws icons in place of the styled bars and skips the rest.
            if (visualCompare) {
                drawIcons(canvas, density);
                return;
            }
            for (int index = 0; index < 2; index++) {
                RectF bar = bars[index];
                int fill = index == 0 ? R.color.zz_guided_green : R.color.zz_mw_wood;
                int light = index == 0 ? R.color.zz_cause_green_light : R.color.zz_mw_wood_light;
                // A dark copy shifted 4dp down acts as a drop shadow behind the bar.
                paint.setColor(colorOf(R.color.zz_mw_wood_dark));
                canvas.drawRoundRect(
                        bar.left,
                        bar.top + 4f * density,
                        bar.right,
                        bar.bottom + 4f * density,
                        6f * density,
                        6f * density,
                        paint);
                paint.setColor(colorOf(fill));
                canvas.drawRoundRect(bar, 6f * density, 6f * density, paint);
                // Height-axis bars get a light cap, a centre line and a small plate in the middle;
                // length-axis bars get stripes instead.
                if (isHeightAxis()) {
                    paint.setColor(colorOf(light));
                    canvas.drawRoundRect(
                            bar.left + 3f * density,
                            bar.top + 3f * density,
                            bar.right - 3f * density,
                            bar.top + 14f * density,
                            3f * density,
                            3f * density,
                            paint);
                    drawTick(canvas, bar.centerX(), bar.top + 14f * density,
                            bar.centerX(), bar.bottom - 2f * density,
                            R.color.zz_mw_wood_dark, density);
                    paint.setColor(colorOf(R.color.zz_guided_paper));
                    canvas.drawRoundRect(
                            bar.centerX() - 14f * density,
                            bar.centerY() - 11f * density,
                            bar.centerX() + 14f * density,
                            bar.centerY() + 11f * density,
                            3f * density,
                            3f * density,
                            paint);
                } else {
                    drawTick(canvas, bar.left + 6f * density, bar.top + 6f * density,
                            bar.right - 6f * density, bar.top + 6f * density,
                            light, 2f * density);
                    drawTick(canvas, bar.left + 6f * density, bar.bottom - 6f * density,
                            bar.right - 6f * density, bar.bottom - 6f * density,
                            light, 2f * density);
                    // Short paper-coloured dashes every 10dp along the top edge, stopping 4dp
                    // before the right end.
                    for (float dash = bar.left + 8f * density;
                         dash < bar.right - 4f * density;
                         dash += 10f * density) {
                        drawTick(canvas, dash, bar.top + 11f * density,
                                dash + 3f * density, bar.top + 11f * density,
                                R.color.zz_guided_paper, density);
                    }
                }
                // Once both offsets are on the baseline, the highlight follows the chosen object
                // in slot 2 (none when it is -1); before that it follows the dock selection.
                boolean selectedDragon = isAligned(config, host.values())
                        ? host.values().optInt(2) == index
                        : selected == index;
                if (selectedDragon) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3f * density);
                    paint.setColor(colorOf(R.color.zz_game_sun));
                    canvas.drawRoundRect(
                            bar.left - 4f * density,
                            bar.top - 4f * density,
                            bar.right + 4f * density,
                            bar.bottom + 7f * density,
                            9f * density,
                            9f * density,
                            paint);
                    // The paint is shared by every drawing call, so the fill style is put back
                    // after the outline.
                    paint.setStyle(Paint.Style.FILL);
                }
            }
        }

        public void drawIcons(Canvas canvas, float density) {
            for (int index = 0; index < 2; index++) {
                RectF bar = bars[index];
                // Icons 0-1 are drawn for the length axis, 2-3 for the height axis.
                int full = index + (isHeightAxis() ? 2 : 0);
                // The canvas is scaled so that an icon drawn at fixed fullW by fullH bounds fills
                // the bar rectangle exactly; the sizes differ per axis and, on the length axis,
                // per object.
                int fullW = isHeightAxis()
                        ? 333
                        : (index == 0 ? 641 : 639);
                int fullH = isHeightAxis() ? 473 : 155;
                // Saving and restoring by count keeps the translate and scale from reaching the
                // highlight outline drawn afterwards.
                int save = canvas.save();
                canvas.translate(bar.left, bar.top);
                canvas.scale(bar.width() / fullW, bar.height() / fullH);
                // The icon drawables are shared with CompareIcon, which puts its own bounds back
                // after drawing.
                icons[full].setBounds(0, 0, fullW, fullH);
                icons[full].draw(canvas);
                canvas.restoreToCount(save);
                boolean selectedDragon = isAligned(config, host.values())
                        ? host.values().optInt(2) == index
                        : selected == index;
                if (selectedDragon) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3f * density);
                    paint.setColor(colorOf(R.color.zz_game_sun));
                    canvas.drawRoundRect(
                            bar.left - 4f * density,
                            bar.top - 4f * density,
                            bar.right + 4f * density,
                            bar.bottom + 4f * density,
                            8f * density,
                            8f * density,
                            paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
        }

        /**
         * Sets colour and stroke width on the shared paint before drawing, so callers need not
         * reset them between lines.
         */
        public void drawTick(Canvas canvas, float x1, float y1, float x2, float y2,
                              int color, float width) {
            paint.setColor(colorOf(color));
            paint.setStrokeWidth(width);
            canvas.drawLine(x1, y1, x2, y2, paint);
        }

        public void layoutBars() {
            float unit = unitSize();
            float inset = dimenOf(R.dimen.zz_compare_inset);
            for (int index = 0; index < 2; index++) {
                // Screen slot index maps to an object id through order; slot 0 is placed first
                // (left or upper).
                int dragon = config.optJSONArray("order").optInt(index);
                float barLength = config.optJSONArray("lengths").optInt(dragon) * unit;
                if (isHeightAxis()) {
                    // Thickness is a share of the view width; for example width 300 with a widths
                    // entry of 5 gives 300 * 5 / 22, about 68 pixels.
                    float barThickness = getWidth()
                            * config.optJSONArray("widths").optInt(dragon)
                            / 22f;
                    float centerX = getWidth() * (index == 0 ? 0.27f : 0.73f);
                    // During a visual drag that has passed the slop, the dragged object shows the
                    // preview offset; otherwise the host offset is used.
                    float offset = visualCompare && dragging && moved && dragIndex == dragon
                            ? currentValue
                            : host.values().optInt(dragon);
                    // Offsets lift the bar's bottom above 87% of the height by whole units,
                    // matching the baseline guide in onDraw.
                    float bottom = getHeight() * 0.87f - offset * unit;
                    bars[dragon].set(
                            centerX - barThickness / 2f,
                            bottom - barLength,
                            centerX + barThickness / 2f,
                            bottom);
                } else {
                    float offset = visualCompare && dragging && moved && dragIndex == dragon
                            ? currentValue
                            : host.values().optInt(dragon);
                    // On the length axis the offset pushes the bar right from the inset; slots sit
                    // at 25% and 62% of the height, each 16% tall.
                    float left = inset + offset * unit;
                    float top = getHeight() * (index == 0 ? 0.25f : 0.62f);
                    bars[dragon].set(left, top, left + barLength, top + getHeight() * 0.16f);
                }
            }
        }

        public float unitSize() {
            if (isHeightAxis()) {
                // Height-axis unit is 5.2% of the view height.
                return getHeight() * 0.052f;
            }
            // Length-axis unit splits the width between the insets into 14 steps; for example
            // width 360 with inset 16 gives 328 / 14, about 23.4 pixels.
            return (getWidth() - dimenOf(R.dimen.zz_compare_inset) * 2f) / 14f;
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            // Losing window focus in visual mode drops the drag so that no half-finished preview
            // survives.
            if (!hasWindowFocus && visualCompare) {
                cancelDrag();
            }
        }

        @Override
        public void onDetachedFromWindow() {
            // The drag is also dropped on detach so the parent's intercept flag is released before
            // the view leaves.
            if (visualCompare) {
                cancelDrag();
            }
            super.onDetachedFromWindow();
        }

        /**
         * Returns true to report the completed gesture as handled; the drag handlers call it after
         * each finished interaction.
         */
        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * Visual-mode touch handler: moves only update a preview offset, and the host values
         * change once, on a clean lift.
         */
        public boolean handleDrag(MotionEvent event) {
            int action = event.getActionMasked();
            // Multi-touch, a cancel or a locked host ends any drag and still consumes the event so
            // no other view reacts to it.
            if (!host.isInteractive()
                    || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN
                    || event.getPointerCount() != 1) {
                cancelDrag();
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                layoutBars();
                dragIndex = -1;
                float slop = 8f * getResources().getDisplayMetrics().density;
                // Each bar's rectangle is widened by 8dp of slop for the hit test; when both
                // expanded boxes contain the point, the later index wins.
                for (int index = 0; index < 2; index++) {
                    RectF expanded = new RectF(bars[index]);
                    expanded.inset(-slop, -slop);
                    if (expanded.contains(event.getX(), event.getY())) {
                        dragIndex = index;
                    }
                }
                if (dragIndex < 0) {
                    return false;
                }
                selected = dragIndex;
                dragging = true;
                moved = false;
                // Starting the preview at the current offset keeps the bar from jumping before the
                // first move.
                startValue = currentValue = host.values().optInt(dragIndex);
                snapshot = host.values().toString();
                startX = event.getX();
                startY = event.getY();
                // Stops scrolling parents from taking over the gesture while a bar is held.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                refreshViews();
                return true;
            }
            if (!dragging) {
                return false;
            }
            // The values changed elsewhere while dragging.
            if (!host.values().toString().equals(snapshot)) {
                cancelDrag();
                return true;
            }
            // Primary motion is upward on the height axis and rightward on the length axis; cross
            // is the drift across it.
            float primary = isHeightAxis()
                    ? startY - event.getY()
                    : event.getX() - startX;
            float cross = isHeightAxis()
                    ? event.getX() - startX
                    : event.getY() - startY;
            float slop = 8f * getResources().getDisplayMetrics().density;
            if (action == MotionEvent.ACTION_MOVE) {
                // Too much cross drift cancels the drag; with an 8dp slop at density 2 (16px) the
                // threshold is 48px, or 1.5 times the primary motion when that is larger (primary
                // 40px gives 60px).
                if (Math.abs(cross)
                        > Math.max(3f * slop, Math.abs(primary) * 1.5f)) {
                    cancelDrag();
                    return true;
                }
                if (Math.abs(primary) > ViewConfiguration.get(getContext())
                        .getScaledTouchSlop()) {
                    moved = true;
                }
                // Whole units are rounded and clamped to 0..maxOffset; for example unit 20,
                // primary 47 and start 1 give 1 + round(2.35) = 3. Math.max(1f, unitSize()) avoids
                // dividing by zero before layout.
                currentValue = Math.max(
                        0,
                        Math.min(
                                config.optInt("maxOffset"),
                                startValue + Math.round(primary
                                        / Math.max(1f, unitSize()))));
                invalidate();
                return true;
            }
            // Other actions, such as a second pointer lifting, are consumed without change.
            if (action != MotionEvent.ACTION_UP) {
                return true;
            }
            // Lifting outside the board discards the gesture.
            boolean outside = event.getX() < 0
                    || event.getY() < 0
                    || event.getX() >= getWidth()
                    || event.getY() >= getHeight();
            // The index is captured before cancelDrag clears the drag state, and the final offset
            // is recomputed from the lift position rather than taken from the last move.
            int finishedIndex = dragIndex;
            int finishedValue = Math.max(
                    0,
                    Math.min(
                            config.optInt("maxOffset"),
                            startValue + Math.round(primary
                                    / Math.max(1f, unitSize()))));
            // Tells a drag from a tap: either a move already passed the system touch slop or the
            // lift point does.
            boolean drag = moved || Math.abs(primary) > ViewConfiguration
                    .get(getContext())
                    .getScaledTouchSlop();
            boolean rejected = Math.abs(cross) > Math.max(
                    3f * slop, Math.abs(primary) * 1.5f);
            // Ending the drag first clears the preview and the dragging flag, so the board redraws
            // from host values and chooseOffset sees no drag in progress.
            cancelDrag();
            if (!outside && !rejected) {
                if (drag) {
                    chooseOffset(finishedIndex, finishedValue);
                    // When the dragged object lands on the baseline but the pair is not yet
                    // aligned, selection hands over to the other object so the dock button acts on
                    // it next.
                    if (!isAligned(config, host.values())
                            && host.values().optInt(finishedIndex)
                            == config.optInt("baseline")) {
                        selected = 1 - finishedIndex;
                        refreshViews();
                    }
                } else {
                    selectObject(finishedIndex);
                }
                performClick();
            }
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (visualCompare) {
                return handleDrag(event);
            }
            if (!host.isInteractive()) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                layoutBars();
                dragIndex = -1;
                float slop = 8f * getResources().getDisplayMetrics().density;
                for (int index = 0; index < 2; index++) {
                    RectF bar = bars[index];
                    // Same hit test as the visual path, with the 8dp slop applied inline and the
                    // later index winning on overlap.
                    if (event.getX() >= bar.left - slop
                            && event.getX() <= bar.right + slop
                            && event.getY() >= bar.top - slop
                            && event.getY() <= bar.bottom + slop) {
                        dragIndex = index;
                    }
                }
                if (dragIndex < 0) return false;
                selected = dragIndex;
                dragging = true;
                moved = false;
                startValue = host.values().optInt(dragIndex);
                startX = event.getX();
                startY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                refreshViews();
                return true;
            }
            // A cancel ends the drag but keeps whatever offsets earlier moves already stored.
            if (action == MotionEvent.ACTION_CANCEL) {
                cancelDrag();
                return true;
            }
            if (!dragging) return false;
            if (action == MotionEvent.ACTION_MOVE) {
                float delta = isHeightAxis()
                        ? startY - event.getY()
                        : event.getX() - startX;
                // Offset is computed and clamped the same way as in handleDrag; chooseOffset
                // returns false with no change when it equals the stored value.
                int value = Math.max(
                        0,
                        Math.min(
                                config.optInt("maxOffset"),
                                startValue + Math.round(delta
                                        / Math.max(1f, unitSize()))));
                if (Math.abs(delta) > ViewConfiguration.get(getContext())
                        .getScaledTouchSlop()) {
                    moved = true;
                }
                // chooseOffset runs while dragging is still true, so its selection handover is
                // skipped here and handled on lift instead.
                if (moved) chooseOffset(dragIndex, value);
            } else if (action == MotionEvent.ACTION_UP) {
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                // A lift without movement counts as a tap and selects the object.
                if (!moved) {
                    selectObject(dragIndex);
                } else if (!isAligned(config, host.values())
                        && host.values().optInt(dragIndex)
                        == config.optInt("baseline")) {
                    selected = 1 - dragIndex;
                    refreshViews();
                }
                performClick();
            } else return false;
            return true;
        }
    }

    public CompareModule(
            Context context, JSONObject config, CompareHost host) {
        super(context);
        this.config = config;
        this.host = host;
        // The key visualCompare221 picks the icon-based variant.
        visualCompare = config.optBoolean("visualCompare221");
        if (visualCompare) {
            // Resources are preloaded from the config before the four icon drawables are created
            // by key.
            ResourceDrawable.preload(context, config);
            for (int index = 0; index < icons.length; index++) {
                icons[index] = new ResourceDrawable(
                        context, "v221:compare:" + index);
            }
        }
        setOrientation(VERTICAL);
        if (visualCompare) {
            setBackgroundColor(colorOf(R.color.zz_guided_paper));
        }
        // Starts on object 1 when object 0 is already on the baseline, so the dock button first
        // moves an object that still needs it.
        selected = host.values().optInt(0)
                == config.optInt("baseline") ? 1 : 0;
        // Children stack in add order: board, prompt, dock button, then the row of choices.
        board = new CompareBoard();
        addView(board, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimenOf(R.dimen.zz_compare_board)));
        promptView = createLabel("");
        if (visualCompare) {
            promptView.setMaxLines(2);
            // Reserves 60dp for the two-line prompt, grown by font scales above 1 and never shrunk
            // below it.
            promptView.setMinHeight(Math.round(
                    getResources().getDisplayMetrics().density
                            * 60f
                            * Math.max(1f,
                            getResources().getConfiguration()
                                    .fontScale)));
        }
        addView(promptView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dockView = createLabel("");
        dockView.setTag("compare-dock");
        dockView.setMinHeight(dimenOf(R.dimen.zz_compare_touch));
        dockView.setBackground(new ButtonBackground(
                        dockView,
                        false));
        dockView.setFocusable(true);
        // The dock button moves the currently selected object onto the baseline through the same
        // path as a drag.
        dockView.setOnClickListener(v -> chooseOffset(
                selected,
                this.config.optInt("baseline")));
        addView(dockView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout choices = new LinearLayout(context);
        choices.setBaselineAligned(false);
        addView(choices, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each choice shows the object assigned to that slot by order, but its tag and click use
        // the object id.
        for (int slot = 0; slot < 2; slot++) {
            int dragon = config.optJSONArray("order").optInt(slot);
            TextView dragonChoice = createLabel(
                    config.optJSONArray("names").optString(dragon));
            if (visualCompare) {
                // Visual mode puts a proportional icon of the object above its name.
                Drawable icon = new CompareIcon(dragon);
                int size = Math.round(getResources()
                        .getDisplayMetrics()
                        .density * 54f);
                icon.setBounds(0, 0, size, size);
                dragonChoice.setCompoundDrawables(
                        null, icon, null, null);
            }
            dragonChoice.setTag("compare-object:" + dragon);
            dragonChoice.setPadding(
                    dragonChoice.getPaddingLeft(),
                    dimenOf(R.dimen.zz_compare_selection_inset),
                    dragonChoice.getPaddingRight(),
                    dragonChoice.getPaddingBottom());
            dragonChoice.setMinHeight(dimenOf(R.dimen.zz_compare_touch));
            dragonChoice.setBackground(new ButtonBackground(
                            dragonChoice,
                            false));
            dragonChoice.setFocusable(true);
            dragonChoice.setOnClickListener(v -> selectObject(dragon));
            // Zero width with weight 1 gives both choices equal halves of the row.
            LayoutParams dragonLayout = new LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            dragonLayout.setMargins(
                    dimenOf(R.dimen.zz_game_gap) / 2,
                    dimenOf(R.dimen.zz_game_gap) / 2,
                    dimenOf(R.dimen.zz_game_gap) / 2,
                    0);
            choices.addView(dragonChoice, dragonLayout);
        }
        // Fills the initial texts, visibility and enabled states from the host values.
        refreshViews();
    }

    // Stores the available height; zero or less means unlimited. Returns whether it changed.
    @Override
    public boolean accepts(int suggestedMax) {
        // For example accepts(0) and accepts(-5) both store Integer.MAX_VALUE.
        int normalized = suggestedMax > 0
                ? suggestedMax
                : Integer.MAX_VALUE;
        if (normalized == layoutLimit) return false;
        layoutLimit = normalized;
        // The change has to reach onMeasure, so a layout is forced up the view tree.
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Compact layout when less than 500dp of height is available.
        boolean narrow = layoutLimit < dpToPx(500f);
        if (narrow) {
            promptView.setMinHeight(0);
            promptView.setTextSize(12f);
            promptView.setPadding(dpToPx(3f), dpToPx(2f), dpToPx(3f), dpToPx(2f));
            // Compact styling shrinks the texts, padding and touch heights, and reduces the choice
            // icons to 30dp.
            promptView.setBackgroundColor(0);
            dockView.setTextSize(13f);
            dockView.setPadding(dpToPx(3f), dpToPx(2f), dpToPx(3f), dpToPx(2f));
            dockView.setMinHeight(dpToPx(48f));
            for (int slot = 0; slot < 2; slot++) {
                TextView choice = findViewWithTag("compare-object:" + slot);
                choice.setTextSize(13f);
                choice.setMinHeight(dpToPx(48f));
                choice.setPadding(dpToPx(3f), dpToPx(2f), dpToPx(3f), dpToPx(2f));
                Drawable icon = choice.getCompoundDrawables()[1];
                if (icon != null) {
                    icon.setBounds(0, 0, dpToPx(30f), dpToPx(30f));
                }
            }
        } else if (compact) {
            // Back to the full layout set up in the constructor.
            int pad = dimenOf(R.dimen.zz_game_gap);
            float body = getResources().getDimension(R.dimen.zz_compare_body);
            promptView.setMinHeight(visualCompare
                    ? Math.round(getResources().getDisplayMetrics().density
                    * 60f
                    * Math.max(1f, getResources().getConfiguration().fontScale))
                    : 0);
            promptView.setTextSize(TypedValue.COMPLEX_UNIT_PX, body);
            promptView.setPadding(pad, pad, pad, pad);
            promptView.setBackground(null);
            dockView.setTextSize(TypedValue.COMPLEX_UNIT_PX, body);
            dockView.setPadding(pad, pad, pad, pad);
            dockView.setMinHeight(dimenOf(R.dimen.zz_compare_touch));
            for (int slot = 0; slot < 2; slot++) {
                TextView choice = findViewWithTag("compare-object:" + slot);
                choice.setTextSize(TypedValue.COMPLEX_UNIT_PX, body);
                choice.setMinHeight(dimenOf(R.dimen.zz_compare_touch));
                choice.setPadding(pad, dimenOf(R.dimen.zz_compare_selection_inset), pad, pad);
                Drawable icon = choice.getCompoundDrawables()[1];
                if (icon != null) {
                    icon.setBounds(0, 0, dpToPx(54f), dpToPx(54f));
                }
            }
        }
        // Recorded before measuring so the next pass knows which styling is active.
        compact = narrow;
        // The board is reset to its full height first, so the chrome measured below does not
        // depend on a previously shrunk board.
        board.getLayoutParams().height = dimenOf(R.dimen.zz_compare_board);
        super.onMeasure(widthSpec, heightSpec);
        if (narrow) {
            // Shrink the board so the whole module fits the available height.
            int chrome = getMeasuredHeight() - board.getMeasuredHeight();
            // Board height is clamped between 88dp and its full size; for example limit 800,
            // chrome 500 and full 600 give 300, while a leftover of 100 at density 2 gives the
            // 176px floor.
            board.getLayoutParams().height = Math.max(
                    dpToPx(88f),
                    Math.min(
                            dimenOf(R.dimen.zz_compare_board),
                            layoutLimit - chrome));
            // A second pass applies the new board height.
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    public final int dpToPx(float dp) {
        return Math.round(dp
                * getResources().getDisplayMetrics().density);
    }

    public void refreshViews() {
        // A visual drag is dropped when the host has become locked or its values no longer match
        // the snapshot taken at touch down.
        if (visualCompare && board.dragging
                && (!host.isInteractive()
                || !host.values().toString().equals(board.snapshot))) {
            cancelDrag();
        }
        boolean aligned = isAligned(config, host.values());
        // In non-visual mode the prompt and dock button vanish once both objects are aligned;
        // visual mode keeps them.
        promptView.setVisibility(
                visualCompare || !aligned
                        ? View.VISIBLE
                        : View.GONE);
        // Aligned pairs show choiceDisplay in both modes; otherwise visual mode shows
        // displayPrompt and the other mode names the selected object.
        promptView.setText(visualCompare
                ? aligned
                ? config.optString("choiceDisplay")
                : config.optString("displayPrompt")
                : aligned
                ? config.optString("choiceDisplay")
                : getContext().getString(
                R.string.zz_compare_selected,
                config.optJSONArray("names")
                        .optString(selected)));
        dockView.setText(isHeightAxis()
                ? R.string.zz_compare_ground
                : R.string.zz_compare_origin);
        dockView.setVisibility(visualCompare || !aligned
                ? View.VISIBLE
                : View.GONE);
        // In visual mode an aligned pair turns the dock button into a plain confirmation label
        // with no button background.
        if (visualCompare) {
            dockView.setText(aligned
                    ? "✓ 已对齐"
                    : getContext().getString(isHeightAxis()
                    ? R.string.zz_compare_ground
                    : R.string.zz_compare_origin));
            dockView.setBackground(aligned
                    ? null
                    : new ButtonBackground(
                    dockView,
                    false));
        }
        // The dock is enabled only when input is allowed and the selected object is not already on
        // the baseline.
        dockView.setEnabled(host.isInteractive() && host.values().optInt(selected) != config.optInt("baseline"));
        // Choices are looked up by their object-id tags; the highlight follows the same rule as on
        // the board.
        for (int slot = 0; slot < 2; slot++) {
            TextView view = findViewWithTag("compare-object:" + slot);
            if (view != null) {
                view.setEnabled(host.isInteractive());
                view.setSelected(aligned
                        ? host.values().optInt(2) == slot
                        : selected == slot);
            }
        }
        board.invalidate();
    }

    /**
     * Picks choiceDisplay for an aligned pair and displayPrompt otherwise.
     */
    public String getDisplayText() {
        return config.optString(
                isAligned(config, host.values())
                        ? "choiceDisplay"
                        : "displayPrompt");
    }

    /**
     * Spoken counterpart of getDisplayText: choiceSpeech once aligned, the plain prompt before.
     */
    public String getSpeechText() {
        return config.optString(
                isAligned(config, host.values())
                        ? "choiceSpeech"
                        : "prompt");
    }

    /**
     * Passes the same text first to speakWithFlag with interrupt set, then to speak, and scrolls
     * the whole board into view immediately.
     */
    public void announcePrompt() {
        host.speakWithFlag(getSpeechText(), true);
        host.speak(getSpeechText());
        board.requestRectangleOnScreen(
                new Rect(0, 0, board.getWidth(), board.getHeight()),
                true);
    }

    /**
     * Resets only the drag flag and snapshot; dragIndex and moved stay, but layoutBars ignores
     * them while dragging is false.
     */
    public void cancelDrag() {
        board.dragging = false;
        board.snapshot = null;
        board.invalidate();
        // Gives scroll control back to the parent that was blocked at touch down.
        if (board.getParent() != null) {
            board.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Indices outside 0..1 and a locked host are ignored.
     */
    public void selectObject(int index) {
        if (!host.isInteractive() || index < 0 || index > 1) return;
        selected = index;
        // Once aligned, selecting records the choice in slot 2 of a copy; the repair line is
        // voiced only when the host accepts it and the pick is not the longer object.
        if (isAligned(config, host.values())) {
            JSONArray values = PlayLabWorkshopView.copyArray(host.values());
            try {
                values.put(2, index);
            } catch (JSONException impossible) {
                return;
            }
            if (host.acceptsValues(values) && index != longerIndex(config)) {
                host.speakWithFlag(config.optString("repair"), true);
                host.speak(config.optString("repair"));
            }
            return;
        }
        // Before alignment a tap just moves the dock selection and voices the move hint without
        // interrupting.
        refreshViews();
        host.speakWithFlag(config.optString("moveSpeech"), false);
        host.speak(config.optString("moveSpeech"));
    }

    public boolean chooseOffset(int slot, int value) {
        // Rejects locked input, slots outside 0..1, offsets outside 0..maxOffset and unchanged
        // offsets, so repeated move events with the same value do nothing.
        if (!host.isInteractive() || slot < 0 || slot > 1 || value < 0 || value > config.optInt("maxOffset") || host.values().optInt(slot) == value) return false;
        JSONArray values = PlayLabWorkshopView.copyArray(host.values());
        try {
            values.put(slot, value);
            // Any move clears an earlier choice back to -1, since the pair may no longer be
            // aligned.
            values.put(2, -1);
        } catch (JSONException impossible) {
            return false;
        }
        // Set before asking the host so a rejected move still leaves the touched object selected.
        selected = slot;
        boolean accepted = host.acceptsValues(values);
        if (accepted) {
            // Speech is chosen from the values after acceptance: choiceSpeech if this move
            // completed the alignment, moveSpeech otherwise.
            host.speakWithFlag(config.optString(isAligned(config, host.values()) ? "choiceSpeech" : "moveSpeech"), false);
            // Outside a drag, landing on the baseline hands selection to the other object while
            // alignment is still incomplete.
            if (!board.dragging && host.values().optInt(slot) == config.optInt("baseline") && !isAligned(config, host.values())) {
                selected = 1 - slot;
                refreshViews();
            }
        }
        return accepted;
    }

    /**
     * Shared style for prompt, dock and choices: ink colour, body text size, centred text and
     * game-gap padding.
     */
    private TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(colorOf(R.color.zz_guided_ink));
        label.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_compare_body));
        label.setGravity(Gravity.CENTER);
        int pad = dimenOf(R.dimen.zz_game_gap);
        label.setPadding(pad, pad, pad, pad);
        return label;
    }

    /**
     * Any axis value other than "height", including a missing key, is treated as the length axis.
     */
    public final boolean isHeightAxis() {
        return config.optString("axis").equals("height");
    }

    private int colorOf(int resource) { return getContext().getColor(resource); }
    private int dimenOf(int resource) { return getResources().getDimensionPixelSize(resource); }

    /**
     * Requires a well-formed array with both offsets equal to baseline; the choice slot is not
     * checked.
     */
    public static boolean isAligned(JSONObject config, JSONArray values) {
        return isValidChoice(config, values) && values.optInt(0) == config.optInt("baseline") && values.optInt(1) == config.optInt("baseline");
    }

    /**
     * Settled means aligned and the recorded choice is the longer object.
     */
    public static boolean isSettled(JSONObject config, JSONArray values) {
        return isAligned(config, values) && values.optInt(2) == longerIndex(config);
    }

    /**
     * Equal lengths resolve to 1; for example lengths [5, 5] gives 1 and [6, 4] gives 0.
     */
    public static int longerIndex(JSONObject config) {
        JSONArray lengths = config.optJSONArray("lengths");
        return lengths.optInt(0) > lengths.optInt(1) ? 0 : 1;
    }

    // Two whole offsets within 0..maxOffset followed by a choice of -1, 0 or 1.
    public static boolean isValidChoice(JSONObject config, JSONArray values) {
        if (values == null || values.length() != 3) return false;
        for (int index = 0; index < 3; index++) {
            Object raw = values.opt(index);
            // Non-numbers fail even where optInt could coerce them, such as the string "1".
            if (!(raw instanceof Number)) return false;
            Number number = (Number) raw;
            // Fractions such as 1.5 fail because their int value differs.
            if (number.doubleValue() != number.intValue()) return false;
            int value = values.optInt(index);
            if (index < 2
                    ? value < 0 || value > config.optInt("maxOffset")
                    : value < -1 || value > 1) return false;
        }
        return true;
    }

    /**
     * Choice-row icon sized in proportion to its object: on the length axis its width scales with
     * length out of 7 at a fixed 24% height; on the height axis width scales with widths out of 5
     * and height with length out of 7.
     */
    public final class CompareIcon extends Drawable {
        private final int index;

        public CompareIcon(int index) {
            this.index = index;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = isHeightAxis()
                    ? bounds.width()
                    * config.optJSONArray("widths")
                    .optInt(index) / 5f
                    : bounds.width()
                    * config.optJSONArray("lengths")
                    .optInt(index) / 7f;
            float height = isHeightAxis()
                    ? bounds.height()
                    * config.optJSONArray("lengths")
                    .optInt(index) / 7f
                    : bounds.height() * 0.24f;
            int full = index + (isHeightAxis() ? 2 : 0);
            int fullW = isHeightAxis()
                    ? 333
                    : (index == 0 ? 641 : 639);
            int fullH = isHeightAxis() ? 473 : 155;
            int save = canvas.save();
            // The scaled icon is centred horizontally and rests on the bottom edge of the bounds.
            canvas.translate(
                    bounds.centerX() - width / 2f,
                    bounds.bottom - height);
            canvas.scale(width / fullW, height / fullH);
            // The icon drawables are shared with the board, so restore their bounds.
            Rect old = new Rect(icons[full].getBounds());
            icons[full].setBounds(0, 0, fullW, fullH);
            icons[full].draw(canvas);
            icons[full].setBounds(old);
            canvas.restoreToCount(save);
        }

        /**
         * Alpha and colour filters are ignored, and the icon reports itself as translucent.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(
                ColorFilter colorFilter) {}
        @Override public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
