/*
 * Builds and runs an Android panel for a shape puzzle described by a JSON object. It shows a row
 * of shape buttons, a board that draws the selected shape, inspect and rotate helpers, a facts
 * line and a status line. Below those it shows either two sorting bins or four rule toggles with a
 * test button, depending on the puzzle's "mode". All progress is read from the module host's
 * values array; clicks call back into the module, and refresh copies that array into enabled,
 * selected and description flags and repaints. Touches never reach the children directly:
 * dispatchTouchEvent picks the pressed target itself and calls performClick on release. onMeasure
 * stores every row's top in fields that onLayout reads, so measuring must come before layout.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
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

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Positions every child itself from offsets computed in onMeasure, and paints the button
 * backgrounds, badges and pressed highlights in its own onDraw under the transparent child
 * buttons.
 */
public final class GeometryPanel extends ViewGroup implements IndexCheck {
    public final GeometryLabModule module;
    public final JSONObject puzzle;
    /**
     * One button per entry of the puzzle's "shapes" array, in array order, so a button's index is
     * the shape index stored in values slot 0, tested against bit i of slot 2 and used for slot 6
     * + i.
     */
    public final ImageButton[] shapeButtons;
    public final BoardView boardView;
    public final ImageButton inspectButton;
    public final ImageButton rotateButton;
    public final TextView captionInspect;
    public final TextView captionRotate;
    public final TextView factsView;
    /**
     * Empty in rule mode; in bin mode index 0 is the not-matching bin and index 1 the matching
     * bin, and that index is what chooseBin receives.
     */
    public final TextView[] binLabels;
    /**
     * Four buttons in rule mode and none otherwise; index i matches bit i of the rule mask in
     * values slot 3.
     */
    public final ImageButton[] ruleButtons;
    public final TextView[] ruleLabels;
    public final ImageButton testButton;
    public final TextView testLabel;
    public final TextView statusView;

    /**
     * Shared by the panel and by the inner drawables, which are inner classes and use this same
     * instance; every drawer sets its own colour and leaves the style at FILL, which the fill-only
     * drawing calls rely on.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Order of addition decides who wins a press where views overlap, because the down handler
     * searches from the last entry backwards; captions and the board are not entries.
     */
    public final ArrayList<View> touchTargets = new ArrayList<>();
    public View pressedView;
    /**
     * Width offered through accepts; Integer.MAX_VALUE means no limit, which keeps the layout out
     * of compact mode.
     */
    public int availableWidth = Integer.MAX_VALUE;
    public boolean compact;
    public int shapeCellSize;
    public int shapeRows;
    public int shapeColumns;
    public int boardTop;
    public int controlsTop;
    public int statusTop;
    public int captionHeight;
    public int ruleLabelHeight;
    public int helperTop;
    public int factsTop;
    public int actionSize;
    /**
     * Starts true so the panel is usable before the first focus callback arrives.
     */
    public boolean windowFocused = true;
    public boolean detached;
    /**
     * Snapshot of stateKey taken on finger down; null whenever no press is pending.
     */
    public String downStateKey;
    public float downX;
    public float downY;

    public GeometryPanel(Context context, GeometryLabModule module) {
        super(context);
        this.module = module;
        puzzle = module.puzzle;
        setTag("geometry359-panel");
        setWillNotDraw(false);
        // The shape count fixes the size of shapeButtons for the panel's lifetime, so a puzzle's
        // shape list cannot grow after construction.
        int count = puzzle.optJSONArray("shapes").length();
        shapeButtons = new ImageButton[count];
        for (int i = 0; i < count; i++) {
            final int shapeIndex = i;
            shapeButtons[i] = addButton("geometry-shape:" + i, puzzle.optJSONArray("shapes").optJSONObject(i).optString("name"),
                    new ShapeIcon(i), () -> module.selectShape(shapeIndex));
        }
        boardView = new BoardView(context);
        boardView.setTag("geometry-board");
        addView(boardView);
        inspectButton = addButton("geometry-inspect", "查一查当前图形",
                new ResourceDrawable(context, "v359:cast:0"), module::markInspected);
        rotateButton = addButton("geometry-rotate", "旋转当前图形九十度",
                new ResourceDrawable(context, "v359:cast:1"), module::rotate);
        captionInspect = createText("查一查");
        captionRotate = createText("转一转");
        factsView = createText("");
        factsView.setTag("geometry-facts");
        factsView.setTextSize(10);
        factsView.setMaxLines(Integer.MAX_VALUE);
        // Bins exist only outside rule mode, so every later loop over binLabels does nothing in
        // rule mode.
        binLabels = new TextView[isRuleMode() ? 0 : 2];
        for (int i = 0; i < binLabels.length; i++) {
            final int bin = i;
            binLabels[i] = createText(i == 0 ? "不符合" : "符合");
            binLabels[i].setTag("geometry-bin:" + i);
            // setCompoundDrawables draws with the bounds a drawable already has, so the 40 dp
            // bounds must be set before the call.
            Drawable icon = new BasketIcon(i == 1);
            icon.setBounds(0, 0, dp(40), dp(40));
            binLabels[i].setCompoundDrawables(icon, null, null, null);
            binLabels[i].setCompoundDrawablePadding(dp(4));
            binLabels[i].setPadding(dp(8), 0, dp(8), 0);
            binLabels[i].setContentDescription(i == 0 ? "将当前图形放入不符合条件的一组" : "将当前图形放入符合条件的一组");
            binLabels[i].setFocusable(true);
            // Labels are plain TextViews, so they are registered as touch targets here by hand,
            // after addButton has already registered the inspect and rotate buttons.
            binLabels[i].setOnClickListener(v -> { if (isInteractive()) module.chooseBin(bin); });
            touchTargets.add(binLabels[i]);
        }
        ruleButtons = new ImageButton[isRuleMode() ? 4 : 0];
        ruleLabels = new TextView[ruleButtons.length];
        // Short labels go under the buttons; the longer descriptions feed accessibility only.
        String[] labels = new String[]{"闭合四边", "四个直角", "各边相等", "必须摆正"};
        String[] descriptions = new String[]{"闭合四边形", "四个直角", "所有边相等", "必须摆正"};
        for (int i = 0; i < ruleButtons.length; i++) {
            final int rule = i;
            // RuleIcon receives the same index as the rule, so each icon type pairs with the label
            // at that index.
            ruleButtons[i] = addButton("geometry-rule:" + i, descriptions[i], new RuleIcon(i), () -> module.toggleRule(rule));
            ruleLabels[i] = createText(labels[i]);
        }
        testButton = addButton("geometry-test", "检验当前规则", new ResourceDrawable(context, "v359:cast:3"), module::testRules);
        testLabel = createText("检验规则");
        testButton.setVisibility(isRuleMode() ? VISIBLE : GONE);
        // The label copies the button's visibility, so hitTest's caption check and onDraw's
        // highlight stay in step with the button in either mode.
        testLabel.setVisibility(testButton.getVisibility());
        statusView = createText("");
        statusView.setTag("geometry-status");
        statusView.setTextSize(11);
        // Runs only after every child exists, because refresh touches all of them.
        refresh();
    }

    /**
     * Returns false and skips relayout when the width is unchanged; a zero or negative width is
     * treated as unbounded, for example accepts(0) stores Integer.MAX_VALUE.
     */
    @Override public boolean accepts(int width) {
        if (width <= 0) width = Integer.MAX_VALUE;
        if (width == availableWidth) return false;
        availableWidth = width;
        // The new width matters only to onMeasure's compact and roomy tests, so a fresh layout
        // pass is forced from here upward.
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        // isInteractive depends on detached, so enabled flags are rebuilt once the view is
        // attached again.
        refresh();
    }

    @Override public void onDetachedFromWindow() {
        detached = true;
        // Clears any press and releases the parent's intercept lock while the parent link is still
        // in place.
        cancelTouch();
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        if (!hasWindowFocus) cancelTouch();
        // Losing focus disables every control through isInteractive; regaining it enables them
        // again.
        refresh();
    }

    /**
     * Consumes every event and never forwards one to a child, so child buttons only react through
     * the performClick below.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float touchX = event.getX(), touchY = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new down always drops any press left over from an unfinished gesture.
            cancelTouch();
            // When not interactive the gesture is still consumed, so nothing beneath the panel
            // sees it.
            if (!isInteractive()) return true;
            downStateKey = stateKey();
            downX = touchX;
            downY = touchY;
            // Topmost enabled target under the finger gets the press.
            for (int i = touchTargets.size() - 1; i >= 0; i--) {
                View candidate = touchTargets.get(i);
                if (candidate.getVisibility() == VISIBLE && candidate.isEnabled() && hitTest(candidate, touchX, touchY)) {
                    pressedView = candidate;
                    candidate.setPressed(true);
                    invalidate();
                    // Keeps scrolling parents from stealing the gesture while a target is pressed;
                    // cancelTouch releases the lock.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                }
            }
            return true;
        }
        // A gesture that started on empty space or while disabled is swallowed until the next
        // down.
        if (pressedView == null) return true;
        // A press is dropped when the state changed, a second finger came in or the finger moved too far.
        boolean cancel = !isInteractive() || !stateKey().equals(downStateKey) || event.getPointerCount() > 1
                || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL;
        if (action == MotionEvent.ACTION_MOVE) {
            double travel = Math.hypot(touchX - downX, touchY - downY);
            // Movement is measured from the down point, not from the last move; with a slop of 24
            // px, drifting 18 px right and 18 px down gives a travel of about 25.5 px and cancels
            // the press.
            cancel = cancel || travel > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }
        if (!cancel && action == MotionEvent.ACTION_UP) {
            View pressed = pressedView;
            // The finger must still be over the pressed target, or over its caption, when it
            // lifts.
            boolean fire = pressed.isEnabled() && hitTest(pressed, touchX, touchY);
            // The press highlight and intercept lock are cleared before the action runs, so a
            // refresh triggered by the click finds no stale downStateKey.
            cancelTouch();
            if (fire) pressed.performClick();
            return true;
        }
        if (cancel) cancelTouch();
        return true;
    }

    /**
     * Safe to call with no press pending; it still repaints, which removes any pressed highlight
     * drawn in onDraw.
     */
    public void cancelTouch() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        downStateKey = null;
        invalidate();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Every click path checks this again, so a click queued before focus loss or detaching does
     * nothing.
     */
    public final boolean isInteractive() {
        return windowFocused && !detached && module.host.isActive();
    }

    /**
     * Creates a transparent, focusable image button, adds it as a child and registers it as a
     * touch target; the action runs only while the panel is interactive.
     */
    private ImageButton addButton(String tag, String description, Drawable icon, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag);
        button.setContentDescription(description);
        button.setImageDrawable(icon);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(3), dp(3), dp(3), dp(3));
        button.setFocusable(true);
        button.setOnClickListener(v -> { if (isInteractive()) action.run(); });
        addView(button);
        touchTargets.add(button);
        return button;
    }

    /**
     * Creates a centred, unpadded 11 sp label in the app font and adds it as a child; it is not
     * made a touch target.
     */
    private TextView createText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(11);
        view.setTextColor(0xff385749);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setTypeface(ResourcesCompat.getFont(getContext(), R.font.zz_misans_medium));
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setPadding(0, 0, 0, 0);
        addView(view);
        return view;
    }

    /**
     * Stacks the rows from top to bottom: shapes, board with the helpers beside it, facts,
     * controls, status. Each row's top is stored for onLayout. Text sizes are set first because
     * the label heights below are measured with them.
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Compact mode follows the width given through accepts, not the measure spec, so it only
        // switches on once a width below 450 dp has been offered.
        compact = availableWidth < dp(450);
        // Roomy needs both the measured width and the offered width to be at least 600 dp; it then
        // takes sizes from dimension resources.
        boolean roomy = width >= dp(600) && availableWidth >= dp(600);
        for (TextView label : new TextView[]{captionInspect, captionRotate, testLabel}) label.setTextSize(TypedValue.COMPLEX_UNIT_PX, roomy ? getResources().getDimension(R.dimen.zz_fg_geometry_caption_roomy) : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        for (TextView label : ruleLabels) label.setTextSize(roomy ? 15 : 11);
        for (TextView label : binLabels) label.setTextSize(roomy ? 16 : 11);
        factsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, roomy ? getResources().getDimension(R.dimen.zz_fg_geometry_facts_roomy) : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, roomy ? getResources().getDimension(R.dimen.zz_fg_geometry_status_roomy) : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        int helper = roomy ? getResources().getDimensionPixelSize(R.dimen.zz_fg_geometry_helper_roomy) : dp(60);
        int helperHeight = roomy ? helper : dp(72);
        int captionWidth = helper + dp(4);
        // Caption height is the taller of the two captions wrapped at captionWidth, but never
        // below 22 dp.
        captionHeight = Math.max(dp(22), Math.max(measureTextHeight(captionInspect, captionWidth), measureTextHeight(captionRotate, captionWidth)));
        int action = roomy ? getResources().getDimensionPixelSize(R.dimen.zz_fg_geometry_action_roomy) : dp(48);
        shapeCellSize = action;
        actionSize = action;
        // At density 3 a non-roomy cell is 144 px; on a 1080 px width 7 fit, so 9 shapes give 7
        // columns and (9 + 6) / 7 = 2 rows, while 3 shapes give 3 columns and 1 row.
        shapeColumns = Math.min(shapeButtons.length, Math.max(1, width / shapeCellSize));
        shapeRows = (shapeButtons.length + shapeColumns - 1) / shapeColumns;
        for (ImageButton button : shapeButtons) measureExact(button, shapeCellSize, shapeCellSize);
        // Each shape row is one cell plus a 6 dp gap, then a 4 dp margin; two rows at density 3
        // give 2 × (144 + 18) + 12 = 336 px.
        boardTop = shapeRows * (shapeCellSize + dp(6)) + dp(4);
        int board = roomy ? getResources().getDimensionPixelSize(R.dimen.zz_fg_geometry_board_roomy) : dp(100);
        // The board fills the space left between the two helper columns, each captionWidth wide,
        // but is never narrower than 90 dp.
        measureExact(boardView, Math.max(dp(90), width - captionWidth * 2), board);
        measureExact(inspectButton, helper, helperHeight);
        measureExact(rotateButton, helper, helperHeight);
        measureExact(captionInspect, captionWidth, captionHeight);
        measureExact(captionRotate, captionWidth, captionHeight);
        int helpBlock = Math.max(board, helperHeight + captionHeight);
        // Centres the helper and caption block vertically beside the board; at density 3 with a
        // 300 px board, a 216 px helper and a 66 px caption, helpBlock is 300 and helperTop is
        // boardTop + 9.
        helperTop = boardTop + (helpBlock - captionHeight - helperHeight) / 2;
        factsTop = boardTop + helpBlock + dp(4);
        // The facts box grows with its wrapped text but keeps at least 44 dp, so one line and two
        // lines of facts take the same space.
        measureExact(factsView, width - dp(8), Math.max(dp(44), measureTextHeight(factsView, width - dp(8))));
        int factsHeight = factsView.getMeasuredHeight();
        controlsTop = factsTop + factsHeight + dp(4);
        // Compact rule mode splits the width into five cells, the fifth holding the test button;
        // otherwise four cells hold the rules and the test control gets its own row.
        int cellWidth = (isRuleMode() ? width / (compact ? 5 : 4) : 0);
        if (isRuleMode()) {
            ruleLabelHeight = captionHeight;
            for (TextView label : ruleLabels) ruleLabelHeight = Math.max(ruleLabelHeight, measureTextHeight(label, cellWidth));
            // In compact mode the test label shares the rule label row, so that row must be tall
            // enough for it as well.
            if (compact) ruleLabelHeight = Math.max(ruleLabelHeight, measureTextHeight(testLabel, width / 5));
            for (int i = 0; i < 4; i++) {
                measureExact(ruleButtons[i], actionSize, actionSize);
                measureExact(ruleLabels[i], cellWidth, ruleLabelHeight);
            }
            // Outside compact mode the test label sits beside the button, up to 150 dp wide.
            int testWidth = compact ? width / 5 : Math.min(width - actionSize - dp(16), dp(150));
            int testHeight = compact ? ruleLabelHeight : Math.max(actionSize, measureTextHeight(testLabel, testWidth));
            measureExact(testButton, actionSize, actionSize);
            measureExact(testLabel, testWidth, testHeight);
            // Compact mode has one row of buttons plus labels; otherwise the test row's height is
            // added below the rule labels.
            statusTop = controlsTop + actionSize + ruleLabelHeight + (compact ? dp(4) : testHeight + dp(4));
        } else {
            int binHeight = actionSize;
            // Both bins take the height of the taller label so they line up, never shorter than an
            // action button.
            for (TextView label : binLabels) binHeight = Math.max(binHeight, measureTextHeight(label, (width - dp(12)) / 2));
            for (TextView label : binLabels) measureExact(label, (width - dp(12)) / 2, binHeight);
            statusTop = controlsTop + binHeight + dp(4);
        }
        int statusHeight = Math.max(dp(22), measureTextHeight(statusView, width - dp(8)));
        measureExact(statusView, width - dp(8), statusHeight);
        // The panel's height is whatever the stacked rows need, whatever height the parent's spec
        // offers.
        setMeasuredDimension(width, statusTop + statusHeight + dp(4));
    }

    /**
     * Places each child at its measured size from the tops computed in onMeasure, so it relies on
     * the last measure pass for this width.
     */
    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        for (int i = 0; i < shapeButtons.length; i++) {
            ImageButton button = shapeButtons[i];
            int row = i / shapeColumns, column = i % shapeColumns;
            // Centres the shape grid; a short last row stays left-aligned with the grid's columns.
            int offset = (width - shapeColumns * shapeCellSize) / 2;
            placeView(button, offset + column * shapeCellSize, row * (shapeCellSize + dp(6)));
        }
        placeView(boardView, (width - boardView.getMeasuredWidth()) / 2, boardTop);
        placeView(inspectButton, 0, helperTop);
        placeView(rotateButton, width - rotateButton.getMeasuredWidth(), helperTop);
        placeView(captionInspect, 0, helperTop + inspectButton.getMeasuredHeight());
        placeView(captionRotate, width - captionRotate.getMeasuredWidth(), helperTop + rotateButton.getMeasuredHeight());
        placeView(factsView, dp(4), factsTop);
        if (isRuleMode()) {
            int columns = compact ? 5 : 4;
            for (int i = 0; i < 4; i++) {
                int cellWidth = width / columns;
                // Computing each left edge from i × width keeps rounding error from piling up;
                // with width 1002 and 4 columns the fourth cell starts at 3006 / 4 = 751 rather
                // than 3 × 250 = 750.
                int cellLeft = i * width / columns;
                placeView(ruleButtons[i], cellLeft + (cellWidth - actionSize) / 2, controlsTop);
                placeView(ruleLabels[i], cellLeft, controlsTop + actionSize);
            }
            if (compact) {
                int cellWidth = width / 5;
                int cellLeft = width * 4 / 5;
                placeView(testButton, cellLeft + (cellWidth - actionSize) / 2, controlsTop);
                placeView(testLabel, cellLeft, controlsTop + actionSize);
            } else {
                // Outside compact mode the button and its label are centred together as one row
                // below the rule labels.
                int controlsWidth = testButton.getMeasuredWidth() + testLabel.getMeasuredWidth();
                int controlsLeft = (width - controlsWidth) / 2;
                int testTop = controlsTop + actionSize + ruleLabelHeight;
                placeView(testButton, controlsLeft, testTop);
                placeView(testLabel, controlsLeft + actionSize, testTop);
            }
        } else {
            // Each bin starts 4 dp inside its half of the width.
            for (int i = 0; i < 2; i++) placeView(binLabels[i], dp(4) + i * width / 2, controlsTop);
        }
        placeView(statusView, dp(4), statusTop);
    }

    /**
     * Runs before the children draw, so the backgrounds, highlights and badges painted here end up
     * beneath the transparent buttons and labels.
     */
    @Override public void onDraw(Canvas canvas) {
        paint.setColor(0xf3fff9e8);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(16), dp(16), paint);
        // Helper buttons show a round highlight when pressed instead of the rounded card that
        // drawButton gives other buttons.
        for (View helper : new View[]{inspectButton, rotateButton, testButton}) {
            if (helper.getVisibility() == VISIBLE && helper.isPressed()) {
                paint.setColor(0xffffdf91);
                canvas.drawCircle(helper.getLeft() + helper.getWidth() / 2f,
                        helper.getTop() + helper.getHeight() / 2f,
                        Math.min(helper.getWidth(), helper.getHeight()) * 0.48f,
                        paint);
            }
        }
        JSONArray values = module.host.values();
        boolean rules = isRuleMode();
        for (int i = 0; i < shapeButtons.length; i++) {
            drawButton(canvas, shapeButtons[i], shapeButtons[i].isSelected() ? 0xffd4ead9 : 0xfffff9ea, shapeButtons[i].isSelected());
            // In rule mode every shape gets a badge once values slot 4 is 1; in bin mode only
            // shapes whose slot 6 + i is 0 or more, that is, placed in a bin.
            boolean marked = (rules && values.optInt(4) == 1) || (!rules && values.optInt(6 + i) >= 0);
            if (marked) {
                JSONObject shape = puzzle.optJSONArray("shapes").optJSONObject(i);
                // In rule mode a shape passes when its result under the chosen rule mask equals
                // the puzzle's predicate for it; in bin mode it passes when it sits in bin 1.
                boolean satisfied = rules
                        ? new GeometryLabModule.ShapeInfo(shape).matchesMask(values.optInt(3))
                        == GeometryLabModule.checkPredicate(puzzle, shape)
                        : values.optInt(6 + i) == 1;
                float centerX = shapeButtons[i].getRight() - dp(7), centerY = shapeButtons[i].getBottom() - dp(7);
                // Red for a failed rule check, green for a pass, and grey for a shape placed in
                // the not-matching bin.
                paint.setColor(rules && !satisfied ? 0xffbf553c : satisfied ? 0xff428767 : 0xff82765f);
                canvas.drawCircle(centerX, centerY, dp(6), paint);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1.2f));
                // A tick for a pass, a cross for a rule failure, a dash for the not-matching bin.
                if (satisfied) {
                    canvas.drawLine(centerX - dp(3), centerY, centerX - dp(1), centerY + dp(2), paint);
                    canvas.drawLine(centerX - dp(1), centerY + dp(2), centerX + dp(3), centerY - dp(2), paint);
                } else if (rules) {
                    canvas.drawLine(centerX - dp(2), centerY - dp(2), centerX + dp(2), centerY + dp(2), paint);
                    canvas.drawLine(centerX - dp(2), centerY + dp(2), centerX + dp(2), centerY - dp(2), paint);
                } else {
                    canvas.drawLine(centerX - dp(2.5f), centerY, centerX + dp(2.5f), centerY, paint);
                }
                // Puts the shared paint back to FILL for the next badge and the drawButton calls.
                paint.setStyle(Paint.Style.FILL);
            }
        }
        for (ImageButton button : ruleButtons)
            drawButton(canvas, button, button.isSelected() ? 0xffd4ead9 : 0xfff5e8c9, button.isSelected());
        for (TextView button : binLabels)
            drawButton(canvas, button, button.isSelected() ? 0xffd4ead9 : 0xfff5e8c9, button.isSelected());
    }

    /**
     * Draws a rounded card inset 2 dp inside the view's frame, filled in a pressed colour while
     * pressed, and outlined thicker and in green when selected.
     */
    public final void drawButton(Canvas canvas, View view, int fill, boolean selected) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(view.isPressed() ? 0xffffdd8a : fill);
        canvas.drawRoundRect(view.getLeft() + dp(2), view.getTop() + dp(2),
                view.getRight() - dp(2), view.getBottom() - dp(2), dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(selected ? 2 : 1));
        paint.setColor(selected ? 0xff39775b : 0xffd5c69e);
        canvas.drawRoundRect(view.getLeft() + dp(2), view.getTop() + dp(2),
                view.getRight() - dp(2), view.getBottom() - dp(2), dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a shape's outline centred in bounds, scaled from its JSON "points". With interactive
     * true it is drawn as the large board image: rotated by the player's quarter turns, larger,
     * thicker, and with vertex dots once inspected.
     */
    public final void drawShape(Canvas canvas, RectF bounds, int shapeIndex, boolean interactive) {
        JSONObject shape = puzzle.optJSONArray("shapes").optJSONObject(shapeIndex);
        JSONArray points = shape.optJSONArray("points");
        // The puzzle's own "angle" is always applied; the board adds 90 degrees per quarter turn
        // in values slot 1.
        float angle = shape.optInt("angle") + (interactive ? module.host.values().optInt(1) * 90 : 0);
        double radians = Math.toRadians(angle);
        double cosine = Math.cos(radians), sine = Math.sin(radians);
        // Largest rotated extent, so the shape fits the bounds at any angle.
        float maximum = 0.01f;
        for (int i = 0; i < points.length(); i++) {
            double x = points.optJSONArray(i).optDouble(0);
            double y = points.optJSONArray(i).optDouble(1);
            double rx = x * cosine - y * sine, ry = x * sine + y * cosine;
            maximum = Math.max(maximum, (float) Math.max(Math.abs(rx), Math.abs(ry)));
        }
        // Puts the farthest rotated coordinate 41 percent (34 percent for icons) of the smaller
        // side from the centre, so the shape fits inside at any angle; a 300 px square board with
        // an extent of 2 gives a scale of 61.5.
        float scale = Math.min(bounds.width(), bounds.height()) * (interactive ? 0.41f : 0.34f) / maximum;
        canvas.save();
        canvas.translate(bounds.centerX(), bounds.centerY());
        // The canvas does the rotation, so the path is built from unrotated points; the loop above
        // only measured how far they reach once rotated.
        canvas.rotate(angle);
        Path path = new Path();
        for (int i = 0; i < points.length(); i++) {
            float x = (float) points.optJSONArray(i).optDouble(0) * scale;
            float y = (float) points.optJSONArray(i).optDouble(1) * scale;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        // Open shapes stay open, so a missing side remains visible.
        if (shape.optBoolean("closed")) path.close();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(interactive ? 3 : 2));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xff36836a);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        // Vertex dots appear only on the board, and only when bit shapeIndex of values slot 2 is
        // set; they are drawn in the same rotated frame as the path.
        if (interactive && (module.host.values().optInt(2) & (1 << shapeIndex)) != 0) {
            paint.setColor(0xffbb8431);
            for (int i = 0; i < points.length(); i++) canvas.drawCircle((float) points.optJSONArray(i).optDouble(0) * scale, (float) points.optJSONArray(i).optDouble(1) * scale, dp(3), paint);
        }
        canvas.restore();
    }

    /**
     * Copies the host's values array into every child's enabled, selected and accessibility state,
     * rewrites the facts and status texts, and repaints. It reads the state again on each call and
     * keeps nothing of its own besides the pending press.
     */
    public void refresh() {
        // A state change while a finger is down drops the press, so lifting the finger does not
        // act on a screen that has changed.
        if (downStateKey != null && !downStateKey.equals(stateKey())) cancelTouch();
        JSONArray values = module.host.values();
        boolean enabled = isInteractive();
        // Whether the currently selected shape, whose index is in slot 0, has its bit set in the
        // inspected mask of slot 2.
        boolean inspected = (values.optInt(2) & (1 << values.optInt(0))) != 0;
        for (int i = 0; i < shapeButtons.length; i++) {
            shapeButtons[i].setEnabled(enabled);
            shapeButtons[i].setSelected(values.optInt(0) == i);
            String status = "";
            // Accessibility text repeats the badge that onDraw paints, so both follow the same
            // conditions.
            if (isRuleMode() && values.optInt(4) == 1) {
                JSONObject shape = puzzle.optJSONArray("shapes").optJSONObject(i);
                status = new GeometryLabModule.ShapeInfo(shape).matchesMask(values.optInt(3))
                        == GeometryLabModule.checkPredicate(puzzle, shape) ? "，规则检验正确" : "，规则检验不一致";
            } else if (!isRuleMode() && values.optInt(6 + i) >= 0) {
                status = values.optInt(6 + i) == 1 ? "，已放入符合组" : "，已放入不符合组";
            }
            shapeButtons[i].setContentDescription(puzzle.optJSONArray("shapes").optJSONObject(i).optString("name")
                    + ((values.optInt(2) & (1 << i)) != 0 ? "，已检查" : "，还未检查") + status);
        }
        inspectButton.setEnabled(enabled);
        rotateButton.setEnabled(enabled);
        testButton.setEnabled(enabled);
        for (int i = 0; i < ruleButtons.length; i++) {
            // Rule toggles stay disabled until slot 5 is 1 and are dimmed to 48 percent while
            // disabled.
            ruleButtons[i].setEnabled(enabled && values.optInt(5) == 1);
            ruleButtons[i].setSelected((values.optInt(3) & (1 << i)) != 0);
            ruleButtons[i].setAlpha(ruleButtons[i].isEnabled() ? 1f : 0.48f);
        }
        for (int i = 0; i < binLabels.length; i++) {
            binLabels[i].setEnabled(enabled);
            // Marks the bin that holds the current shape; a negative slot value matches neither
            // index 0 nor 1, so no bin is selected.
            binLabels[i].setSelected(values.optInt(6 + values.optInt(0)) == i);
        }
        String facts;
        if (inspected) {
            GeometryLabModule.ShapeInfo info = new GeometryLabModule.ShapeInfo(puzzle.optJSONArray("shapes").optJSONObject(values.optInt(0)));
            facts = info.sideCount + "条边 · " + (info.closed ? "已合拢" : "未合拢");
            // The angle, parallel side and equal side facts are left out for the "triangle"
            // predicate.
            if (!"triangle".equals(puzzle.optString("predicate"))) {
                facts = facts + "\n直角" + info.rightAngleCount + " · 平行" + info.parallelPairCount + "组 · "
                        + (info.equalSides ? "等边" : "不等边");
            }
        } else {
            facts = "点松鼠，沿着边界查一查";
        }
        factsView.setText(facts);
        // Picks the first message that applies: solved first; then, in rule mode, slot 5 is 0,
        // then slot 4 is 0, else the red badge hint; in bin mode, whether the current shape is
        // inspected.
        statusView.setText(GeometryLabModule.matchesSolution(puzzle, values) ? "检查好了，可以完成"
                : isRuleMode() ? values.optInt(5) == 0 ? "先查图形，再检验规则"
                : values.optInt(4) == 0 ? "改好条件，再检验一次"
                : "看红点，找不合适的条件"
                : inspected ? "按条件分组，再看下一张" : "先选图形，再查一查");
        // Reads factsView back after setting it above, so the board's description always carries
        // the current facts.
        boardView.setContentDescription(puzzle.optJSONArray("shapes").optJSONObject(values.optInt(0)).optString("name")
                + "，已旋转" + values.optInt(1) * 90 + "度。" + factsView.getText());
        boardView.invalidate();
        invalidate();
    }

    public final boolean isRuleMode() {
        return "rule".equals(puzzle.optString("mode"));
    }

    // Helper buttons also react to touches on their caption below.
    private boolean hitTest(View view, float x, float y) {
        // Coordinates are in this panel's space, the same space as the event and the children's
        // frames, so no conversion is needed.
        if (x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom()) return true;
        TextView caption = view == inspectButton ? captionInspect : view == rotateButton ? captionRotate : view == testButton ? testLabel : null;
        return caption != null && caption.getVisibility() == VISIBLE
                && x >= caption.getLeft() && x < caption.getRight() && y >= caption.getTop() && y < caption.getBottom();
    }

    private String stateKey() {
        // Any change in the values array or in interactivity gives a different string, which is
        // how a press detects that the screen changed beneath it.
        return module.host.values() + ":" + isInteractive();
    }

    /**
     * Rounds to the nearest pixel; at density 3, dp(1.2f) is 4 px and dp(2.5f) is 8 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Clamps both sides to at least 1 px, so a layout narrower than its margins never asks for a
     * zero or negative size.
     */
    private void measureExact(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    /**
     * Measures wrapped text height at a fixed width plus 2 dp of slack; it overwrites the view's
     * measured size, so the final measureExact for that view must come afterwards.
     */
    public final int measureTextHeight(TextView view, int width) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight() + dp(2);
    }

    private void placeView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    /**
     * Redraws the shape whose index is in values slot 0 through drawShape; refresh invalidates it
     * after each state change.
     */
    public final class BoardView extends View {
        public BoardView(Context context) {
            super(context);
        }

        @Override public void onDraw(Canvas canvas) {
            drawShape(canvas, new RectF(0, 0, getWidth(), getHeight()), module.host.values().optInt(0), true);
        }
    }

    /**
     * Button icon showing one shape at its puzzle angle; the board's rotation does not affect it.
     */
    public final class ShapeIcon extends Drawable {
        public final int index;

        public ShapeIcon(int index) {
            this.index = index;
        }

        @Override public void draw(Canvas canvas) {
            drawShape(canvas, new RectF(getBounds()), index, false);
        }

        /**
         * Alpha and colour filters are ignored, so the icon always draws at full strength.
         */
        @Override public void setAlpha(int alpha) {
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Icon for rule button type 0 to 3: type 1 draws a corner with a small square inside it, and
     * every other type draws a square outline that types 2 and 3 add marks to.
     */
    public final class RuleIcon extends Drawable {
        public final int type;

        public RuleIcon(int type) {
            this.type = type;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.centerX(), bounds.centerY());
            float radius = Math.min(bounds.width(), bounds.height()) * 0.27f;
            paint.setColor(0xff43836c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            if (type == 1) {
                canvas.drawLine(-radius, -radius, -radius, radius, paint);
                canvas.drawLine(-radius, radius, radius, radius, paint);
                canvas.drawRect(-radius, radius - radius * 0.65f, -radius + radius * 0.65f, radius, paint);
            } else {
                canvas.drawRect(-radius, -radius, radius, radius, paint);
                if (type == 2)
                    for (int i = 0; i < 4; i++) {
                        // One short slanted tick across the top edge; rotating 90 degrees four
                        // times puts a tick on each side and brings the canvas back to its
                        // starting angle.
                        canvas.drawLine(-radius * 0.15f, -radius - radius * 0.2f, radius * 0.15f, -radius + radius * 0.2f, paint);
                        canvas.rotate(90);
                    }
                if (type == 3) {
                    // Type 3 adds a level line below the square and a short vertical stroke above
                    // it.
                    canvas.drawLine(-radius * 1.3f, radius * 1.4f, radius * 1.3f, radius * 1.4f, paint);
                    canvas.drawLine(0, -radius * 1.5f, 0, -radius * 0.7f, paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) {
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Bin icon: the basket image with a round badge on top, green with a tick for the matching bin
     * and grey with a dash for the other.
     */
    public final class BasketIcon extends Drawable {
        public final boolean matching;
        public final Drawable basket;

        public BasketIcon(boolean matching) {
            // The basket drawable is made once per icon and resized to the icon's bounds on each
            // draw.
            basket = new ResourceDrawable(getContext(), "v359:basket");
            this.matching = matching;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            basket.setBounds(bounds);
            basket.draw(canvas);
            float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(matching ? 0xff3c8061 : 0xff82765f);
            canvas.drawCircle(cx, cy, dp(9), paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(dp(2));
            paint.setStyle(Paint.Style.STROKE);
            if (matching) {
                canvas.drawLine(cx - dp(5), cy, cx - dp(1), cy + dp(4), paint);
                canvas.drawLine(cx - dp(1), cy + dp(4), cx + dp(5), cy - dp(4), paint);
            } else {
                canvas.drawLine(cx - dp(5), cy, cx + dp(5), cy, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Alpha and colour filters pass through to the basket image only; the badge keeps its own
         * colours.
         */
        @Override public void setAlpha(int alpha) {
            basket.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            basket.setColorFilter(colorFilter);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
