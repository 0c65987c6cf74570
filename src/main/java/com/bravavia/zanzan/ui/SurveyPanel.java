/*
 * Builds a custom view group that shows one of two editors, chosen by the config "kind". For
 * "survey" it shows bins, a return tray and one draggable chip per item. Otherwise it shows a
 * rotatable board preview, four column cells with plus and minus steppers, and a budget line. All
 * data is read on demand from the "values" array of Controller.state(), and every edit goes back
 * through Controller calls; refresh() then resyncs enabled states, texts and chip positions.
 * Measuring picks a compact, stacked, dense or regular layout from the width and the height limit
 * set through accepts(), and the panel turns its own touches into taps or chip drags.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Either a rotatable board with a four-column quantity editor, or survey bins with draggable vote chips. */
public final class SurveyPanel extends ViewGroup implements IndexCheck {
    /**
     * Callbacks through which the panel reads and changes state. In survey mode
     * getSelected/selectColumn refer to a vote chip index rather than a column, and moveVote takes
     * a bin index or -1 for the return tray.
     */
    public interface Controller {
        JSONObject state();
        int getSelected();
        void selectColumn(int column);
        void setCount(int column, int count);
        boolean moveVote(int voteIndex, int binOrReturn);
        int getRotation();
        void setRotation(int rotation);
        boolean canInteract();
    }

    /**
     * Parsed panel definition; keys read include "kind", "bins", "items", "symbols", "maximum",
     * "budget" and "visualLabels234".
     */
    private final JSONObject config;
    private final Controller controller;
    private final boolean survey;
    /**
     * unit is the touch-size dimension every layout size is a multiple of; gap is the spacing
     * dimension used for insets, corner radii and strokes.
     */
    private final float unit, gap;
    private final CellView[] cells;
    private final BoardView boardView;
    private final TextView pickLabel, budgetLabel, orientLabel;
    private final ImageButton moreButton, lessButton, leftButton, rightButton;
    private final BinView[] bins;
    private final View tray;
    private final VoteChip[] votes;
    /**
     * Every view registered through bindAction, in registration order; hitTest searches it and
     * refresh enables or disables all of it together.
     */
    private final ArrayList<View> touchTargets = new ArrayList<>();
    private final ArrayList<Runnable> clickActions = new ArrayList<>();
    /**
     * Height limit from accepts(); MAX_VALUE means no limit. It drives the compact and stacked
     * layout choices in onMeasure.
     */
    private int maximum = Integer.MAX_VALUE;
    /**
     * Id of the pointer that started the current press, or -1 when no press is being tracked.
     */
    private int pointerId = -1;
    private View pressedView;
    private float downX, downY;
    private boolean dragging;
    /**
     * Set in onMeasure: survey bins sit side by side at full height with the tray as a column on
     * the right, instead of bins above a tray strip.
     */
    private boolean stacked;
    /**
     * Stacked layout with more than five votes and wide enough bins; the icon and count move to
     * the left of each bin and chips shift right.
     */
    private boolean dense;
    /**
     * Board layout squeezed under a small height limit, laid out by layoutCompact.
     */
    private boolean compact;
    private float countSpace;
    private float binHeight;
    private float rowWidth;
    private int labelHeight;
    private int hintHeight;
    /**
     * The values array serialized at ACTION_DOWN; if the state changes while the finger is down,
     * the press is abandoned rather than applied to stale data.
     */
    private String snapshot = "";

    public SurveyPanel(Context context, JSONObject configured, Controller actions) {
        super(context);
        config = configured;
        controller = actions;
        // Any kind other than "survey" builds the board editor; exactly one set of child views is
        // created and the other set's fields are left empty or null.
        survey = "survey".equals(config.optString("kind"));
        unit = getResources().getDimension(R.dimen.zz_xp_touch);
        gap = getResources().getDimension(R.dimen.zz_game_gap);
        setTag("maker234-panel");
        setClipChildren(false);

        if (!survey) {
            boardView = new BoardView(context);
            addView(boardView);
            orientLabel = createLabel(context);
            addView(orientLabel);
            leftButton = createIconButton(context, ForestActionIcon.ForestAction.UNDO,
                    context.getString(R.string.zz_studio_rotate));
            rightButton = createIconButton(context, ForestActionIcon.ForestAction.UNDO,
                    context.getString(R.string.zz_studio_rotate));
            // Both rotate buttons use the same icon; mirroring the right one horizontally makes
            // the pair point in opposite directions.
            rightButton.setScaleX(-1f);
            leftButton.setTag("mk234-left");
            rightButton.setTag("mk234-right");
            addView(leftButton);
            addView(rightButton);
            // Adding 3 modulo 4 steps the rotation back by one without going negative, e.g. 0
            // becomes 3, while the right button's +1 makes 3 wrap to 0.
            bindAction(leftButton, () -> controller.setRotation((controller.getRotation() + 3) % 4));
            bindAction(rightButton, () -> controller.setRotation((controller.getRotation() + 1) % 4));
            pickLabel = createLabel(context);
            pickLabel.setText(config.optJSONObject("visualLabels234").optString("pick"));
            addView(pickLabel);
            cells = new CellView[4];
            for (int column = 0; column < 4; column++) {
                cells[column] = new CellView(context, column);
                cells[column].setTag("mk234-cell:" + column);
                addView(cells[column]);
                // Copied into an effectively final local so each lambda captures its own column
                // instead of the loop variable.
                int selectedColumn = column;
                bindAction(cells[column], () -> controller.selectColumn(selectedColumn));
            }
            moreButton = createStepButton(context, true);
            lessButton = createStepButton(context, false);
            moreButton.setTag("mk234-more");
            lessButton.setTag("mk234-less");
            addView(moreButton);
            addView(lessButton);
            bindAction(moreButton, () -> {
                int column = controller.getSelected();
                // A negative selection means no column is picked, so the stepper does nothing; the
                // limits on the new count are enforced by disabling the button in refresh.
                if (column >= 0) controller.setCount(column, values().optInt(column) + 1);
            });
            bindAction(lessButton, () -> {
                int column = controller.getSelected();
                if (column >= 0) controller.setCount(column, values().optInt(column) - 1);
            });
            budgetLabel = createLabel(context);
            addView(budgetLabel);
            bins = new BinView[0];
            votes = new VoteChip[0];
            tray = null;
        } else {
            cells = new CellView[0];
            boardView = null;
            pickLabel = budgetLabel = orientLabel = null;
            moreButton = lessButton = rightButton = leftButton = null;
            // One bin per configured count and, below, one chip per entry in "items"; a chip's
            // current bin is its entry in the values array.
            bins = new BinView[config.optInt("bins")];
            for (int i = 0; i < bins.length; i++) {
                bins[i] = new BinView(context, i);
                bins[i].setTag("mk234-bin:" + i);
                addView(bins[i]);
                int target = i;
                bindAction(bins[i], () -> {
                    // Tapping a bin moves the currently selected chip there, so moving by taps is
                    // select-chip-then-tap-bin, the alternative to dragging.
                    if (controller.getSelected() >= 0) controller.moveVote(controller.getSelected(), target);
                });
            }
            tray = new ReturnTray(context);
            tray.setTag("mk234-tray");
            tray.setContentDescription(context.getString(R.string.zz_mk_remove));
            addView(tray);
            bindAction(tray, () -> {
                // -1 is the tray target: it sends the selected chip back out of any bin.
                if (controller.getSelected() >= 0) controller.moveVote(controller.getSelected(), -1);
            });
            votes = new VoteChip[config.optJSONArray("items").length()];
            for (int i = 0; i < votes.length; i++) {
                votes[i] = new VoteChip(context, i);
                votes[i].setTag("mk234-vote:" + i);
                addView(votes[i]);
                int vote = i;
                bindAction(votes[i], () -> controller.selectColumn(vote));
            }
        }
        // Runs once here so enabled states, labels and selection match the controller before the
        // first draw.
        refresh();
    }

    /**
     * Registers a view as a touch target and attaches its click behavior; the listener rechecks
     * canInteract because performClick can also come from accessibility or keyboard, bypassing
     * onTouchEvent.
     */
    private void bindAction(View view, Runnable action) {
        touchTargets.add(view);
        clickActions.add(action);
        view.setFocusable(true);
        view.setOnClickListener(activated -> {
            if (controller.canInteract()) action.run();
        });
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Compact applies only to the board editor, when the height limit is under ten units, e.g.
        // unit 48px and limit 400px gives 400 < 480.
        compact = !survey && maximum < unit * 10f;
        if (compact) {
            pickLabel.setTextSize(12f);
            budgetLabel.setTextSize(12f);
            // Labels in compact mode may wrap, so their real heights are measured at the available
            // width and then used as row heights in layoutCompact.
            int wrapWidth = Math.max(1, Math.round(width - gap * .8f));
            labelHeight = measureTextHeight(pickLabel, wrapWidth, unit * .5f);
            hintHeight = measureTextHeight(budgetLabel, wrapWidth, unit * .6f);
            // Fixed height: one unit for the rotate row, two for the board and cells, one for the
            // steppers, plus both label heights and a gap.
            setMeasuredDimension(width, Math.round(unit * 4f + labelHeight + hintHeight + gap));
            return;
        }
        if (!survey) {
            pickLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_game_small_text));
            budgetLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_game_small_text));
        }
        // Only font scales above 1 grow the board layout; smaller scales keep the base height.
        float textScale = Math.max(1f, getResources().getConfiguration().fontScale);
        // Stacking needs a limit under 10.5 units and room for every bin plus a 1.4-unit tray
        // column, e.g. unit 48, gap 8 and 3 bins need a width of at least 48*4.4 + 8*4 = 243.2px.
        stacked = survey && maximum < unit * 10.5f && width >= unit * (bins.length + 1.4f) + gap * (bins.length + 1);
        // Each bin must still be at least 1.65 units wide in the row left of the tray for the
        // side-by-side icon, count and chip arrangement.
        dense = stacked && votes.length > 5 && (width - unit * 1.4f - gap) / bins.length >= unit * 1.65f;
        // Band at the top of each stacked bin reserved for the icon and vote count; dense bins put
        // these beside the chips, so it is zero.
        countSpace = dense ? 0f
                : Math.max(unit, getResources().getDimension(R.dimen.zz_survey_count_text) + gap * .5f);
        // A stacked survey is one unit per vote, enough to stack every chip in one bin, plus the
        // count band; e.g. 4 votes at unit 48 with countSpace 48 gives 240px.
        int height = Math.round(survey ? (stacked ? votes.length * unit + countSpace : unit * 10.5f)
                : unit * (11.1f + 1.2f * (textScale - 1f)));
        binHeight = stacked ? height : unit * 7.7f;
        // The tray takes 1.4 units plus a gap at the right when stacked, so bins divide only the
        // remaining width.
        rowWidth = stacked ? width - unit * 1.4f - gap : width;
        setMeasuredDimension(width, resolveSize(height, heightSpec));
        // Children get AT_MOST specs here, but placeView measures each one again with exact sizes
        // during layout.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        if (compact) {
            layoutCompact();
        } else if (survey) {
            float height = binHeight;
            // Bins split the row width equally and are inset by half a gap on each side so
            // neighbours are a full gap apart.
            float zoneWidth = rowWidth / bins.length;
            for (int i = 0; i < bins.length; i++) {
                placeView(bins[i], i * zoneWidth + gap / 2f, 0f, (i + 1) * zoneWidth - gap / 2f, height);
            }
            if (stacked) {
                placeView(tray, rowWidth + gap / 2f, 0f, width - gap / 2f, getHeight());
            } else {
                placeView(tray, gap / 2f, height + gap, width - gap / 2f, getHeight());
            }
            // Per-bin counters of chips already placed, so each further chip in the same bin goes
            // one row higher.
            int[] slots = new int[bins.length];
            for (VoteChip chip : votes) {
                // The chip's entry in values is its bin index; a negative entry means the chip is
                // in the tray.
                int bin = values().optInt(chip.index);
                float x, y;
                if (bin >= 0) {
                    float columnWidth = zoneWidth;
                    int row = slots[bin]++;
                    x = bin * columnWidth + columnWidth * (dense ? .68f : .5f);
                    // Rows grow upward from the bottom of the bin, one unit apart when stacked and
                    // 0.82 unit otherwise; e.g. unstacked row 1 sits at height - 1.8u - 0.82u.
                    y = height - (stacked ? unit * .5f : 1.8f * unit) - row * unit * (stacked ? 1f : .82f);
                } else if (stacked) {
                    // Stacked tray chips are centred in the tray column and listed by chip index,
                    // so each keeps a fixed place.
                    x = (rowWidth + gap + width) / 2f;
                    y = (dense ? 0f : gap * .5f) + unit * (chip.index + .5f);
                } else {
                    // Unstacked tray chips form a three-column grid under the bins, e.g. chip 4
                    // lands in row 1, middle column, at x = width/2 and y = height + gap + 1.8u.
                    float columnWidth = width / 3f;
                    int row = chip.index / 3;
                    x = (chip.index % 3 + .5f) * columnWidth;
                    y = height + gap + unit * (.65f + row * 1.15f);
                }
                float halfWidth = unit * (stacked ? .5f : .43f);
                float halfHeight = unit * (stacked ? .5f : .4f);
                placeView(chip, x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
            }
        } else {
            float textScale = Math.max(1f, getResources().getConfiguration().fontScale);
            // The board preview grows by 0.7 unit per unit of font scale above 1, matching the
            // extra height added in onMeasure.
            float stageTop = unit + gap, feltHeight = unit * (3.8f + (textScale - 1f) * .7f);
            placeView(leftButton, width * .25f - unit / 2f, 0, width * .25f + unit / 2f, unit);
            placeView(rightButton, width * .75f - unit / 2f, 0, width * .75f + unit / 2f, unit);
            placeView(orientLabel, width * .4f, 0, width * .6f, unit);
            placeView(boardView, 0, stageTop, width, stageTop + feltHeight);
            float choiceTop = stageTop + feltHeight + gap;
            placeView(pickLabel, 0, choiceTop, width, choiceTop + unit * .8f);
            // cellGap leaves a strip on the left of the cell grid where dispatchDraw paints the
            // row captions.
            float cellsTop = choiceTop + unit * .8f, cellHeight = unit * 1.45f, cellGap = unit * .6f;
            for (int i = 0; i < 4; i++) {
                // i % 2 picks the column and i / 2 the row of a 2x2 grid, so cells 0 and 1 form
                // the first row.
                float cellWidth = (width - cellGap) / 2f, cellLeft = cellGap + (i % 2) * cellWidth;
                placeView(cells[i], cellLeft + gap / 2f, cellsTop + i / 2 * cellHeight,
                        cellLeft + cellWidth - gap / 2f, cellsTop + (i / 2 + 1) * cellHeight - gap / 2f);
            }
            float buttonTop = cellsTop + cellHeight * 2f;
            placeView(lessButton, width * .28f - unit * .55f, buttonTop, width * .28f + unit * .55f,
                    buttonTop + unit);
            placeView(moreButton, width * .72f - unit * .55f, buttonTop, width * .72f + unit * .55f,
                    buttonTop + unit);
            // The budget label takes whatever height remains below the steppers.
            placeView(budgetLabel, 0, buttonTop + unit + gap / 2f, width, getHeight());
        }
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the captions sit on top of the cell area.
        super.dispatchDraw(canvas);
        if (!survey) {
            // Row captions drawn left of the first cell of each row.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(getContext().getColor(R.color.zz_guided_ink));
            paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text) * .8f);
            JSONObject labels = config.optJSONObject("visualLabels234");
            for (int row = 0; row < 2; row++) {
                // The first row of cells is captioned "back" and the second "front", centred
                // vertically on that row's first cell.
                String caption = labels.optString(row == 0 ? "back" : "front");
                CellView first = cells[row * 2];
                canvas.drawText(caption, unit * .3f, first.getTop() + first.getHeight() / 2f, paint);
            }
        }
    }

    /**
     * Taking the down event whenever it lands on a touch target sends the whole gesture to
     * onTouchEvent, so children never handle their own touches.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && controller.canInteract()
                && hitTest(event.getX(), event.getY()) != null;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A second finger or a cancel aborts the press rather than choosing between pointers.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            cancelPress();
            return true;
        }
        if (!controller.canInteract()) {
            cancelPress();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            cancelPress();
            pressedView = hitTest(event.getX(), event.getY());
            // Returning false for a miss or a disabled target lets the down pass through, so no
            // further events of that gesture arrive.
            if (pressedView == null || !pressedView.isEnabled()) {
                return false;
            }
            pointerId = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
            snapshot = values().toString();
            pressedView.setPressed(true);
            // Keeps scrolling parents from taking over while a chip might be dragged; cancelPress
            // releases this.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // Events without an active press, or led by a different pointer, are not handled.
        if (pointerId < 0 || event.getPointerId(0) != pointerId) return false;
        if (!snapshot.equals(values().toString())) {
            cancelPress();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Movement beyond the system touch slop turns the press into a drag; once set,
            // dragging stays on until the press ends, even if the finger comes back.
            if (Math.hypot(event.getX() - downX, event.getY() - downY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                dragging = true;
            }
            // Only chips follow the finger; dragging any other target just cancels its tap on
            // release.
            if (dragging && pressedView instanceof VoteChip) {
                pressedView.setTranslationX(event.getX() - downX);
                pressedView.setTranslationY(event.getY() - downY);
                // Raised in child order so the dragged chip draws above bins and other chips.
                pressedView.bringToFront();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            View touched = pressedView;
            boolean wasDragging = dragging;
            // Position and state are copied first because cancelPress clears them and resets the
            // chip's translation.
            float upX = event.getX(), upY = event.getY();
            cancelPress();
            if (touched instanceof VoteChip && wasDragging) {
                // -2 means dropped outside every bin and the tray, in which case nothing is moved
                // and the chip snaps back.
                int destination = -2;
                for (BinView bin : bins) if (contains(bin, upX, upY)) destination = bin.index;
                // Checked after the bins so a drop inside the tray wins over any bin bounds it
                // overlaps.
                if (contains(tray, upX, upY)) destination = -1;
                if (destination >= -1) controller.moveVote(((VoteChip) touched).index, destination);
            } else if (!wasDragging && touched != null && contains(touched, upX, upY) && touched.isEnabled()) {
                touched.performClick();
            }
            return true;
        }
        return true;
    }

    /**
     * Sets the height limit from a score, where zero or negative means unlimited. It returns false
     * when the limit is unchanged, otherwise stores it, hands the panel to
     * LayoutRequester.forceLayoutUpTree and returns true.
     */
    @Override public boolean accepts(int score) {
        int limit = score <= 0 ? Integer.MAX_VALUE : score;
        if (limit == maximum) return false;
        maximum = limit;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Resyncs every child with the controller state and must run after any change to it. A press
     * whose snapshot no longer matches is dropped first.
     */
    public void refresh() {
        if (pointerId >= 0 && !snapshot.equals(values().toString())) cancelPress();
        boolean interactive = controller.canInteract();
        // Sets every target from canInteract; the steppers are then narrowed below, so this order
        // must stay.
        for (View target : touchTargets) target.setEnabled(interactive);
        if (survey) {
            for (VoteChip chip : votes) {
                chip.setSelected(controller.getSelected() == chip.index);
                chip.invalidate();
            }
            for (BinView bin : bins) bin.invalidate();
            tray.invalidate();
        } else {
            int[] orientations = {R.string.zz_mk_view_0, R.string.zz_mk_view_1, R.string.zz_mk_view_2,
                    R.string.zz_mk_view_3};
            // The rotation indexes a four-entry string table, so it is expected to be 0 to 3.
            orientLabel.setText(orientations[controller.getRotation()]);
            int total = 0;
            for (int column = 0; column < 4; column++) {
                int quantity = values().optInt(column);
                total += quantity;
                cells[column].setContentDescription(getContext().getString(
                        R.string.zz_mk_column, column + 1, quantity));
                cells[column].setSelected(controller.getSelected() == column);
                cells[column].invalidate();
            }
            int selected = controller.getSelected();
            // Plus needs a selected column under the per-column "maximum" and a total under
            // "budget", e.g. budget 10 with counts 3, 4, 2 and 1 disables it.
            moreButton.setEnabled(interactive && selected >= 0 && values().optInt(selected) < config.optInt("maximum")
                    && total < config.optInt("budget"));
            lessButton.setEnabled(interactive && selected >= 0 && values().optInt(selected) > 0);
            moreButton.setAlpha(moreButton.isEnabled() ? 1f : .45f);
            lessButton.setAlpha(lessButton.isEnabled() ? 1f : .45f);
            budgetLabel.setText(getContext().getString(R.string.zz_mk_budget, total, config.optInt("budget")));
            boardView.invalidate();
        }
        // Chip positions depend on the values, so a new layout pass is requested to move them.
        requestLayout();
    }

    @Override protected void onDetachedFromWindow() {
        // Clears press state and releases the parent's touch interception when the panel leaves
        // the window mid-gesture.
        cancelPress();
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) cancelPress();
    }

    public void cancelPress() {
        if (pressedView != null) {
            pressedView.setPressed(false);
            pressedView.setTranslationX(0);
            pressedView.setTranslationY(0);
        }
        pressedView = null;
        pointerId = -1;
        dragging = false;
        // The parent check covers calls made while the panel is not attached to a parent.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    private View hitTest(float x, float y) {
        // Chips are tested first because they sit on top of bins and the tray; the second loop
        // skips chips so a miss on every chip never selects one.
        if (survey) for (VoteChip chip : votes) if (contains(chip, x, y)) return chip;
        for (View target : touchTargets) if (!(target instanceof VoteChip) && contains(target, x, y)) return target;
        return null;
    }

    /**
     * Bounds use the layout positions in panel coordinates and ignore translation, so a dragged
     * chip is still hit at its resting place.
     */
    private boolean contains(View view, float x, float y) {
        return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    private ImageButton createIconButton(Context context, ForestActionIcon.ForestAction action, String description) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(new ForestActionIcon(context, action));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setContentDescription(description);
        return button;
    }

    private TextView createLabel(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_game_small_text));
        label.setTextColor(context.getColor(R.color.zz_guided_ink));
        return label;
    }

    /**
     * Measures the view with exact sizes before positioning it; negative sizes are clamped to
     * zero, e.g. when the remaining height below a label runs out.
     */
    private void placeView(View view, float left, float top, float right, float bottom) {
        int width = Math.max(0, Math.round(right - left));
        int height = Math.max(0, Math.round(bottom - top));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    /**
     * Measuring with an exact width and unspecified height yields the wrapped text height, which
     * is never allowed below the given minimum.
     */
    private int measureTextHeight(TextView label, int width, float minimum) {
        label.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return Math.max(Math.round(minimum), label.getMeasuredHeight());
    }

    /**
     * Squeezes the board editor into the compact height: rotate row, wrapped pick label, then the
     * board on the left half beside a 2x2 cell grid, then steppers and the budget label. It relies
     * on labelHeight from the compact branch of onMeasure and on the board-mode views being
     * present.
     */
    public void layoutCompact() {
        // info is half the width minus three outer margins, one per side plus one between the
        // board and the cell grid.
        float width = getWidth(), outer = gap * .4f, info = (width - outer * 3f) / 2f;
        placeView(leftButton, outer, 0, outer + unit, unit);
        placeView(rightButton, width - outer - unit, 0, width - outer, unit);
        placeView(orientLabel, outer + unit, 0, width - outer - unit, unit);
        float top = unit;
        pickLabel.setTextSize(12f);
        placeView(pickLabel, outer, top, width - outer, top + labelHeight);
        top += labelHeight;
        placeView(boardView, outer, top, outer + info, top + unit * 2f);
        float cellWidth = (info - outer) / 2f;
        for (int i = 0; i < 4; i++) {
            float left = outer * 2f + info + (i % 2) * (cellWidth + outer);
            placeView(cells[i], left, top + i / 2 * unit, left + cellWidth, top + i / 2 * unit + unit);
        }
        top += unit * 2f;
        placeView(lessButton, width * .27f - unit / 2f, top, width * .27f + unit / 2f, top + unit);
        placeView(moreButton, width * .73f - unit / 2f, top, width * .73f + unit / 2f, top + unit);
        budgetLabel.setTextSize(12f);
        placeView(budgetLabel, outer, top + unit, width - outer, getHeight());
    }

    /**
     * Read fresh from the controller on every call, so drawing and layout always reflect the
     * current state rather than a copy.
     */
    private JSONArray values() {
        return controller.state().optJSONArray("values");
    }

    private final class BoardView extends View {
        private final ViewRenderer renderer;
        BoardView(Context context) {
            super(context);
            renderer = new ViewRenderer(context);
        }
        @Override protected void onDraw(Canvas canvas) {
            // Drawing is delegated to ViewRenderer together with the current values, rotation and
            // selection.
            renderer.drawModelPanels(canvas, getWidth(), getHeight(), config, values(),
                    controller.getRotation(), controller.getSelected());
        }
    }

    private final class BinView extends View {
        private final int index;
        private final Drawable icon;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        BinView(Context context, int binIndex) {
            super(context);
            index = binIndex;
            // The icon id is built from this bin's symbol with the same offset VoteChip uses, so a
            // chip whose item equals a bin index shows that bin's icon.
            icon = new ResourceDrawable(context, "v233:discovery:"
                    + (config.optJSONArray("symbols").optInt(index) + 6));
            setContentDescription(context.getString(R.string.zz_mk_bin, index + 1));
        }
        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            drawSlot(canvas, paint, width, height, isPressed());
            int iconSize = (int) (unit * .7f); if (dense) iconSize = (int) (unit * .55f);
            // Icon and count sit in the left part of dense bins, side by side in the top band of
            // stacked ones, and centred otherwise.
            float centerX = dense ? width * .2f : stacked ? width * .3f : width * .5f;
            float iconTop = dense ? gap * .5f : stacked ? (countSpace - iconSize) / 2f : gap * .7f;
            icon.setBounds((int) (centerX - iconSize / 2), (int) iconTop, (int) (centerX + iconSize / 2),
                    (int) iconTop + iconSize); icon.draw(canvas);
            paint.setColor(getContext().getColor(R.color.zz_game_line)); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(gap / 6f);
            // One empty slot outline per possible vote, at the same positions onLayout uses for
            // chip rows, so placed chips cover these outlines.
            for (int row = 0; row < votes.length; row++) {
                float baseline = height - (stacked ? unit * .5f : unit * 1.8f);
                float slotY = baseline - row * unit * (stacked ? 1f : .82f);
                float slotX = dense ? width * .68f : width * .5f;
                canvas.drawRoundRect(slotX - unit * .45f, slotY - unit * .4f, slotX + unit * .45f,
                        slotY + unit * .4f, gap, gap, paint);
            }
            paint.setStyle(Paint.Style.FILL); int count = 0;
            // The count is how many values equal this bin's index.
            for (int i = 0; i < values().length(); i++) if (values().optInt(i) == index) count++;
            paint.setColor(getContext().getColor(R.color.zz_game_accent)); paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getResources().getDimension(R.dimen.zz_survey_count_text));
            // In stacked mode the baseline is shifted by half of ascent plus descent so the digits
            // are centred vertically in the count band.
            canvas.drawText(Integer.toString(count), dense ? width * .2f : stacked ? width * .75f : width * .5f,
                    dense ? unit * 1.3f : stacked ? countSpace / 2f - (paint.ascent() + paint.descent()) / 2f : height - unit * .5f, paint);
        }
    }

    private final class VoteChip extends View {
        private final int index;
        private final Drawable icon;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        VoteChip(Context context, int voteIndex) {
            super(context);
            index = voteIndex;
            // A chip's item value indexes "symbols", and the resulting shape also indexes the
            // shape-name array for its description.
            int shape = config.optJSONArray("symbols").optInt(config.optJSONArray("items").optInt(index));
            icon = new ResourceDrawable(context, "v233:discovery:" + (shape + 6));
            setContentDescription(context.getString(R.string.zz_mk_vote, index + 1,
                    getResources().getStringArray(R.array.zz_mk_shapes)[shape]));
        }
        @Override protected void onDraw(Canvas canvas) {
            // Selected chips are highlighted the same way as pressed ones, marking the chip a tap
            // on a bin or the tray will move.
            drawSlot(canvas, paint, getWidth(), getHeight(), isSelected() || isPressed());
            int inset = (int) (gap * .7f); icon.setBounds(inset, inset, getWidth() - inset, getHeight() - inset);
            icon.draw(canvas);
        }
    }

    private final class ReturnTray extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ReturnTray(Context context) { super(context); }
        @Override protected void onDraw(Canvas canvas) {
            drawSlot(canvas, paint, getWidth(), getHeight(), isPressed());
            // The tray label shows only while no value is negative, meaning no chip is sitting in
            // the tray.
            boolean empty = true; for (int i = 0; i < values().length(); i++) if (values().optInt(i) < 0) empty = false;
            if (empty) {
                paint.setColor(getContext().getColor(R.color.zz_game_accent)); paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text));
                canvas.drawText(stacked ? "\u653e\u56de" : config.optJSONObject("visualLabels234").optString("return"), getWidth() / 2f, getHeight() / 2f - paint.ascent() / 2f, paint);
            }
        }
    }

    private final class CellView extends View {
        private final int column;
        private final WoodCubeRenderer glyph;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        CellView(Context context, int viewColumn) { super(context); column = viewColumn; glyph = new WoodCubeRenderer(context); }
        @Override protected void onDraw(Canvas canvas) {
            drawSlot(canvas, paint, getWidth(), getHeight(), isSelected() || isPressed());
            // This local unit shadows the panel's field and scales the glyph to the cell: the
            // smaller of a fifth of the width and 23 percent of the height.
            int count = values().optInt(column); float unit = Math.min(getWidth() * .2f, getHeight() * .23f);
            float centerX = getWidth() / 2f, centerY = getHeight() * .53f;
            // An empty column draws a flat diamond outline in place of a cube stack.
            if (count == 0) {
                paint.setColor(getContext().getColor(R.color.zz_game_line)); Path shadow = new Path();
                shadow.moveTo(centerX, centerY - .5f * unit); shadow.lineTo(centerX + unit, centerY); shadow.lineTo(centerX, centerY + .5f * unit);
                shadow.lineTo(centerX - unit, centerY); shadow.close(); canvas.drawPath(shadow, paint);
            } else glyph.drawCubeStack(canvas, (column % 2 + column / 2) % 3, count, centerX, centerY, unit);
            paint.setColor(getContext().getColor(R.color.zz_guided_ink)); paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text));
            canvas.drawText(Integer.toString(count), centerX, getHeight() - gap * .65f, paint);
        }
    }

    /**
     * Draws the shared rounded card behind bins, chips, tray and cells: a fill, then an outline
     * that is thicker and accent-colored when active. The paint is left in FILL style for the
     * caller.
     */
    private void drawSlot(Canvas canvas, Paint paint, float width, float height, boolean active) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(getContext().getColor(active ? R.color.zz_dx_meadow : R.color.zz_guided_paper));
        canvas.drawRoundRect(gap / 3f, gap / 3f, width - gap / 3f, height - gap / 3f, gap * 2f, gap * 2f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(active ? gap / 3f : gap / 8f);
        paint.setColor(getContext().getColor(active ? R.color.zz_game_accent : R.color.zz_guided_gold));
        canvas.drawRoundRect(gap / 3f, gap / 3f, width - gap / 3f, height - gap / 3f, gap * 2f, gap * 2f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private ImageButton createStepButton(Context context, boolean plus) {
        ImageButton button = new ImageButton(context);
        // mutate() gives this button its own drawable state, so the tint does not change other
        // uses of the same resource.
        Drawable action = context.getDrawable(plus ? R.drawable.zz_lab_step_plus : R.drawable.zz_lab_step_minus).mutate();
        action.setTint(context.getColor(R.color.zz_game_accent)); button.setImageDrawable(action);
        button.setBackground(new TileDrawable(context, 3));
        button.setPadding((int)gap, (int)gap, (int)gap, (int)gap); button.setContentDescription(context.getString(plus ? R.string.zz_mk_more : R.string.zz_mk_less)); return button;
    }

}
