/*
 * Shows a drag-to-drop feeling picker: a rounded drop card across the top shows the current
 * selections, and below it sits a grid of choice tiles plus a full-width last tile that draws a
 * check-mark card. Each tile handles its own touches. When a tile is tapped, or dragged into the
 * card while not yet selected, it asks the listener whether its index is enabled and announces its
 * label. Selected indexes come back in through setSelections, which redraws the card and the
 * tiles. The tiles and the container share drag state (pressedIndex, dragging and the touch
 * position), and reset clears it. onMeasure must run before onLayout, because it sets the column
 * count and row heights that layout reads.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeelingChoiceView extends ViewGroup implements ViewCoachHint.HintTarget {
    /**
     * Exact option list, in this order, that a question may carry to count as a feeling question;
     * matchesOptions compares it string by string.
     */
    public static final String[] presetOptions = {
        "有点开心", "有点难过", "有点担心", "有点生气", "比较平静", "说不清，先不选具体感受", "现在不想说"
    };
    /**
     * Second accepted option list; a style matching it switches the view into after mode, with
     * after labels and multi-sprite artwork.
     */
    public static final String[] alternateOptions = {
        "和刚才差不多", "和刚才有些不同", "现在有不止一种感受", "暂时说不清", "现在不想说"
    };
    public final ChoiceGridLayout.ChoiceListener listener;
    public final Bitmap bearsBitmap;
    public final boolean afterMode;
    public final float density;
    public final float scaledDensity;
    public final int inkColor;
    public final int paperColor;
    public final int lineColor;
    public final int accentColor;
    public final int softColor;
    public final String[] labels;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF bounds = new RectF();
    /**
     * Selected choice indexes, in the order they are drawn in the drop card; replaced only through
     * setSelections.
     */
    public JSONArray selections = new JSONArray();
    /**
     * Index of the tile under the current gesture, or -1 when there is none; together with
     * dragging it decides which cell floats under the finger.
     */
    public int pressedIndex = -1;
    /**
     * Column count and row sizes are computed in onMeasure and read by onLayout and the drawing
     * code.
     */
    public int columns;
    public int rowHeight;
    public int gridHeight;
    /**
     * Finger position in this view's coordinates, converted from tile coordinates by adding the
     * tile's left and top.
     */
    public float touchX;
    public float touchY;
    /**
     * Becomes true once a move passes the touch slop, and stays true until reset.
     */
    public boolean dragging;

    public FeelingChoiceView(Context context, JSONObject style, ChoiceGridLayout.ChoiceListener listener) {
        super(context);
        this.listener = listener;
        // Order-sensitive exact match against alternateOptions; any other option list, including
        // the preset one, gives before mode.
        this.afterMode = matchesOptions(style, alternateOptions);
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        inkColor = context.getColor(R.color.zz_feeling_ink);
        paperColor = context.getColor(R.color.zz_feeling_paper);
        lineColor = context.getColor(R.color.zz_feeling_line);
        accentColor = context.getColor(R.color.zz_feeling_accent);
        softColor = context.getColor(R.color.zz_feeling_soft);
        labels = getResources().getStringArray(afterMode
                ? R.array.zz_feeling_after_labels
                : R.array.zz_feeling_before_labels);
        // May be null if decoding fails; drawSprite then draws nothing.
        bearsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zz_feeling_bears_v36);
        setTag("sf-choices");
        // ViewGroups skip onDraw by default; this enables drawing the drop card.
        setWillNotDraw(false);
        setClipChildren(false);
        JSONArray options = style.optJSONArray("options");
        // One tile is created per option, with the option text as its accessibility description;
        // the last tile becomes the full-width clear tile in measure and layout.
        for (int index = 0; index < options.length(); index++) {
            ChoiceItemView child = new ChoiceItemView(context, index);
            child.setTag("sf-choice:" + index);
            child.setContentDescription(options.optString(index));
            child.setClickable(true);
            child.setFocusable(true);
            ViewCoachHint.setGesture(child, "drag");
            addView(child);
        }
    }

    /**
     * Returns true only when options exists, has the same length, and every string equals the
     * value at the same index.
     */
    public static boolean matchesOptions(JSONObject style, String[] values) {
        JSONArray options = style.optJSONArray("options");
        if (options == null || options.length() != values.length) {
            return false;
        }
        for (int index = 0; index < values.length; index++) {
            if (!values[index].equals(options.optString(index))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isFeelingQuestion(JSONObject round, JSONObject question) {
        return round != null && question != null && "feeling".equals(round.optString("kind"))
                && (matchesOptions(question, presetOptions) || matchesOptions(question, alternateOptions));
    }

    /**
     * Rejects configs with either visualSelf flag set, with no rounds, or with any round whose
     * first before or after question fails isFeelingQuestion; an empty before array gives a null
     * first question, which also fails.
     */
    public static boolean isValidFeelingConfig(JSONObject config) {
        if (config.optBoolean("visualSelf193") || config.optBoolean("visualSelf338")) {
            return false;
        }
        JSONArray rounds = config.optJSONArray("rounds");
        if (rounds == null || rounds.length() == 0) {
            return false;
        }
        for (int index = 0; index < rounds.length(); index += 1) {
            JSONObject round = rounds.optJSONObject(index);
            if (round == null || round.optJSONArray("before") == null
                    || round.optJSONArray("after") == null
                    || !isFeelingQuestion(round, round.optJSONArray("before").optJSONObject(0))
                    || !isFeelingQuestion(round, round.optJSONArray("after").optJSONObject(0))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Disabling first cancels any gesture in progress. Every tile is then enabled or disabled
     * together, and marked selected when its index appears in the new selections.
     */
    public void setSelections(JSONArray value, boolean enabled) {
        selections = PlayLabWorkshopView.copyArray(value);
        if (!enabled) {
            reset();
        }
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            child.setEnabled(enabled);
            child.setSelected(TranslationValidator.containsInt(selections, index));
            child.invalidate();
        }
        invalidate();
    }

    /**
     * Clears the shared drag state and each tile's tracking, and lets the parent intercept touches
     * again after a drag blocked it.
     */
    public void reset() {
        pressedIndex = -1;
        dragging = false;
        for (int index = 0; index < getChildCount(); index++) {
            ((ChoiceItemView) getChildAt(index)).reset();
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
    }

    @Override
    public View getView() {
        return getChildAt(0);
    }

    /**
     * Returns the drop card's center relative to the first tile's top-left corner, so the hint
     * points from that tile into the card; e.g. card center (540, 219) with the tile at (24, 462)
     * gives (516, -243).
     */
    @Override
    public PointF getLeadPoint() {
        View view = getView();
        return new PointF(bounds.centerX() - view.getLeft(), bounds.centerY() - view.getTop());
    }

    /**
     * The remaining hint queries delegate to TouchUtils with this view.
     */
    @Override
    public PointF getOffset() {
        return TouchUtils.getStartPoint(this);
    }

    @Override
    public PointF getTrailPoint(float location) {
        return TouchUtils.getOffset(this, location);
    }

    @Override
    public PointF getPointAt(float location) {
        return TouchUtils.getPoint(this, location);
    }

    @Override
    public boolean isAnimated() {
        return TouchUtils.isLongPress(this);
    }

    @Override
    public boolean isActive() {
        return TouchUtils.isPressed(this);
    }

    @Override
    public void perform() {
        TouchUtils.clearGesture(this);
    }

    @Override
    public void onDetachedFromWindow() {
        // Clearing state here drops any half-finished drag before the view leaves the window.
        reset();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing window focus ends any gesture in progress.
        if (!hasFocus) {
            reset();
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int gap = dp(8);
        // The minimum tile width in dp grows with font scale only once fontScale times 0.65
        // exceeds 1, i.e. past about 1.54; at scale 2 it becomes 111.8dp.
        float minimum = Math.max(1f, getResources().getConfiguration().fontScale * 0.65f) * 86f;
        // Columns are clamped to 2 or 3; e.g. a width of 1080px at density 3 gives 1080 / 258 = 4,
        // which is clamped to 3.
        columns = Math.max(2, Math.min(3, width / Math.max(1, dp(minimum))));
        // Cell width splits what remains after columns-plus-one gaps; with 3 columns, 1080px and
        // 24px gaps this is (1080 - 96) / 3 = 328.
        int cellWidth = Math.max(1, (width - (columns + 1) * gap) / columns);
        // Row height is the sprite square, capped at 124dp, plus room for a label line and
        // padding; continuing the example, min(372, 328) + 66 + 24 = 418 at scaledDensity 3.
        rowHeight = Math.min(dp(124), cellWidth) + Math.round(22 * scaledDensity) + dp(8);
        gridHeight = dp(126) + Math.round(20 * scaledDensity);
        // The last child is the full-width clear tile, laid out on its own row after the grid.
        int clear = getChildCount() - 1;
        for (int index = 0; index < getChildCount(); index++) {
            boolean full = index == clear;
            int measuredWidth = full ? Math.max(1, width - gap * 2) : cellWidth;
            int measuredHeight = full ? dp(48) + Math.round(10 * scaledDensity) : rowHeight;
            getChildAt(index).measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        }
        // Rows needed for the other tiles, rounded up; 6 tiles in 3 columns give 2 rows, and 4
        // tiles also give 2.
        int fullRows = (clear + columns - 1) / columns;
        // Total height stacks the card area, the tile rows, the clear row and the gaps between
        // them.
        setMeasuredDimension(width,
                gridHeight + gap + fullRows * (rowHeight + gap) + getChildAt(clear).getMeasuredHeight() + gap);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int gap = dp(8);
        int clear = getChildCount() - 1;
        // Drop card inset by one gap on all sides; the touch code tests releases against it.
        bounds.set(gap, gap, getWidth() - gap, gridHeight - gap);
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            // Grid tiles are placed by index % columns, each step being a tile width plus a gap;
            // the clear tile starts at the left gap.
            int childLeft = index == clear ? gap : gap + index % columns * (child.getMeasuredWidth() + gap);
            // Rows start below the card area; the clear tile takes the row after the last grid
            // row, e.g. row 2 with 6 grid tiles in 3 columns.
            int childTop = gridHeight + gap + (index == clear ? (clear + columns - 1) / columns : index / columns) * (rowHeight + gap);
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The card border turns to the accent color while a drag is over it.
        drawCard(canvas, bounds, paperColor, dragging && bounds.contains(touchX, touchY)
                ? accentColor : lineColor, dp(20));
        // With nothing selected, a dashed empty ring and the drop prompt are drawn instead of
        // cells.
        if (selections.length() == 0) {
            float ring = dp(30);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(lineColor);
            paint.setStrokeWidth(dp(2));
            paint.setPathEffect(new DashPathEffect(new float[]{dp(5), dp(5)}, 0));
            canvas.drawCircle(bounds.centerX(), bounds.centerY() - dp(10), ring, paint);
            // The shared paint keeps its path effect, so it is cleared here; otherwise later
            // strokes would come out dashed.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            drawText(canvas, getContext().getString(R.string.zz_feeling_drop), bounds.centerX(),
                    bounds.bottom - dp(13), 14, inkColor);
            return;
        }
        int count = selections.length();
        // Cells shrink so all selections fit in one row, up to 94dp each; e.g. a 1032px-wide card
        // at density 3 with 4 selections gives min(282, 978 / 4 = 244.5).
        float size = Math.min(dp(94), (bounds.width() - dp(18)) / count);
        float start = bounds.centerX() - size * count / 2f;
        for (int index = 0; index < count; index++) {
            int choice = selections.optInt(index);
            float left = start + index * size;
            drawChoiceCell(canvas, choice, new RectF(left, bounds.top + dp(6), left + size, bounds.top + dp(6) + size));
        }
        // A single selection shows its own label and several show the mixed caption; the stored
        // value is used directly as an index into labels.
        drawText(canvas, count == 1 ? labels[selections.optInt(0)] : getContext().getString(R.string.zz_feeling_mixed),
                bounds.centerX(), bounds.bottom - dp(13), 16, inkColor);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the dragged copy floats above the grid, as a 90dp square
        // centered on the finger.
        super.dispatchDraw(canvas);
        if (dragging && pressedIndex >= 0) {
            float size = dp(45);
            drawChoiceCell(canvas, pressedIndex, new RectF(touchX - size, touchY - size,
                    touchX + size, touchY + size));
        }
    }

    public final void drawChoiceCell(Canvas canvas, int choice, RectF target) {
        // The clear tile's index draws the check-mark card in either mode.
        if (choice == getChildCount() - 1) {
            drawCheckMark(canvas, target);
            return;
        }
        // Before mode maps each choice to the sprite with the same index.
        if (!afterMode) {
            drawSprite(canvas, choice, target);
            return;
        }
        // In after mode, choice 3 uses sprite 5; choice 0 draws sprite 4 twice, choice 1 draws
        // sprite 4 then sprite 2, and choice 2 draws sprites 0, 1 and 2.
        if (choice == 3) {
            drawSprite(canvas, 5, target);
            return;
        }
        // In after mode some choices are drawn as a row of several sprites.
        int emotionCount = choice == 2 ? 3 : 2;
        // Sprite size fits the height and a share of the width, so the sprites overlap; e.g. a 100
        // by 100 target with two sprites gives a size of 62.5.
        float size = Math.min(target.height(), target.width() / (emotionCount == 3 ? 2f : 1.6f));
        for (int index = 0; index < emotionCount; index++) {
            // The first sprite sits flush left and the last flush right, with the rest spaced
            // evenly; in the example above the lefts are 0 and 37.5, overlapping by 25.
            float left = target.left + index * (target.width() - size) / (emotionCount - 1);
            int emotion = 4;
            if (choice == 1) {
                if (index != 0) {
                    emotion = 2;
                }
            } else if (choice != 0) {
                emotion = new int[]{0, 1, 2}[index];
            }
            drawSprite(canvas, emotion, new RectF(left, target.centerY() - size / 2f,
                    left + size, target.centerY() + size / 2f));
        }
    }

    public final void drawSprite(Canvas canvas, int choice, RectF target) {
        if (bearsBitmap == null) {
            return;
        }
        // The sprite sheet holds 3 columns and 2 rows.
        int cellWidth = bearsBitmap.getWidth() / 3;
        int cellHeight = bearsBitmap.getHeight() / 2;
        int column = choice % 3;
        int row = choice / 3;
        // Full alpha stops a translucent color left on the shared paint from fading the bitmap.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bearsBitmap, new Rect(column * cellWidth, row * cellHeight,
                (column + 1) * cellWidth, (row + 1) * cellHeight), target, paint);
    }

    public final void drawCheckMark(Canvas canvas, RectF target) {
        // The card's width is min(0.65 of the target width, 1.3 of the target height) and its
        // height is 0.65 of that; e.g. a 100 by 100 target gives 65 by 42.25.
        float size = Math.min(target.width() * 0.65f, target.height() * 1.3f);
        float width = size;
        float height = 0.65f * size;
        RectF card = new RectF(target.centerX() - width / 2f, target.centerY() - height / 2f,
                target.centerX() + width / 2f, target.centerY() + height / 2f);
        drawCard(canvas, card, paperColor, lineColor, dp(7));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(accentColor);
        paint.setStrokeWidth(dp(2));
        Path path = new Path();
        path.moveTo(card.left, card.top);
        path.lineTo(card.centerX(), card.centerY());
        path.lineTo(card.right, card.top);
        canvas.drawPath(path, paint);
        // The drawing helpers leave the shared paint in FILL style for the next call.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Fills, then outlines with the same radius; the outline is 1.5dp wide.
     */
    public final void drawCard(Canvas canvas, RectF value, int fill, int stroke, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawRoundRect(value, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(stroke);
        canvas.drawRoundRect(value, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    public final void drawText(Canvas canvas, String value, float x, float y, float size, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Size is given in sp and scaled by scaledDensity; y is the text baseline and x its
        // horizontal center.
        paint.setTextSize(size * scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        canvas.drawText(value, x, y, paint);
    }

    private int dp(float value) {
        return Math.round(value * density);
    }

    /**
     * One choice tile. View has no getChildCount, so that call, like dp, labels and the drag
     * fields, resolves to the enclosing view.
     */
    public final class ChoiceItemView extends View {
        public final int index;
        public int pointerId = MotionEvent.INVALID_POINTER_ID;
        public float downX;
        public float downY;
        /**
         * Set by reset so the rest of a cancelled gesture is ignored until the next DOWN.
         */
        public boolean ignoreMove;

        public ChoiceItemView(Context context, int index) {
            super(context);
            this.index = index;
        }

        public void reset() {
            pointerId = MotionEvent.INVALID_POINTER_ID;
            ignoreMove = true;
            setPressed(false);
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            boolean clear = index == getChildCount() - 1;
            RectF card = new RectF(dp(2), dp(2), getWidth() - dp(2), getHeight() - dp(2));
            // Selected or pressed tiles get the soft highlight card behind them.
            if (isSelected() || isPressed()) {
                drawCard(canvas, card, softColor, accentColor, dp(18));
            }
            // Disabled tiles are dimmed to 110, and the tile whose copy is being dragged drops to
            // 90.
            int alpha = !isEnabled() ? 110 : dragging && pressedIndex == index ? 90 : 255;
            // The layer applies the alpha to the sprite and the label together.
            int layer = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha);
            if (clear) {
                // The clear tile draws its check mark at the left edge and centers its label, with
                // the baseline 6sp below the middle.
                drawChoiceCell(canvas, index, new RectF(dp(10), dp(6), dp(55), getHeight() - dp(6)));
                drawText(canvas, labels[index], getWidth() / 2f,
                        getHeight() / 2f + 6 * scaledDensity, 16, inkColor);
            } else {
                // The sprite square fits the width and leaves room for the label line below it.
                float size = Math.min(getWidth() - dp(4), getHeight() - 25 * scaledDensity - dp(8));
                drawChoiceCell(canvas, index, new RectF((getWidth() - size) / 2f, dp(3),
                        (getWidth() + size) / 2f, dp(3) + size));
                drawText(canvas, labels[index], getWidth() / 2f, getHeight() - dp(8), 16, inkColor);
            }
            canvas.restoreToCount(layer);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A disabled tile cancels any shared drag and refuses the gesture.
            if (!isEnabled()) {
                FeelingChoiceView.this.reset();
                return false;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // The shared reset sets ignoreMove on every tile, so this tile re-arms itself
                // afterwards; the order of these two steps matters.
                FeelingChoiceView.this.reset();
                ignoreMove = false;
                pointerId = event.getPointerId(0);
                downX = event.getX();
                downY = event.getY();
                pressedIndex = index;
                // The touch position is converted to the container's coordinates for the card test
                // and the floating copy.
                touchX = getLeft() + downX;
                touchY = getTop() + downY;
                setPressed(true);
                // Keeps a scrolling parent from taking the drag; reset releases it again.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            // A second finger or a cancel aborts the gesture.
            if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
                FeelingChoiceView.this.reset();
                return true;
            }
            // Events after a reset, or without a tracked pointer, are consumed and ignored.
            if (ignoreMove || pointerId < 0) {
                return true;
            }
            int trackedIndex = event.findPointerIndex(pointerId);
            // The tracked pointer can be missing from this event; that also aborts the gesture.
            if (trackedIndex < 0) {
                FeelingChoiceView.this.reset();
                return true;
            }
            float x = event.getX(trackedIndex);
            float y = event.getY(trackedIndex);
            if (action == MotionEvent.ACTION_MOVE) {
                // Dragging starts once the finger moves farther than the system touch slop from
                // the down point.
                if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                }
                touchX = getLeft() + x;
                touchY = getTop() + y;
                if (dragging) {
                    setPressed(false);
                }
                invalidate();
                // Both invalidations are needed: this tile redraws its alpha, and the container
                // redraws its card border and the floating copy.
                FeelingChoiceView.this.invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                // State is captured before reset clears the drag flag.
                boolean wasDragging = dragging;
                boolean wasInsideContainer = bounds.contains(getLeft() + x, getTop() + y);
                boolean inside = !wasDragging && x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight();
                boolean wasSelected = isSelected();
                FeelingChoiceView.this.reset();
                // Clicks on a plain tap released within the tile, or on a drag released inside the
                // drop card from a tile that is not already selected; dropping an already selected
                // tile on the card does nothing.
                if (inside || wasDragging && wasInsideContainer && !wasSelected) {
                    performClick();
                }
            }
            return true;
        }

        @Override
        public boolean performClick() {
            // super.performClick runs any attached click listener before the checks below.
            super.performClick();
            if (!isEnabled()) {
                return false;
            }
            // The listener can veto a choice; only an accepted choice has its label announced.
            if (!listener.isChoiceEnabled(index)) {
                return false;
            }
            announceForAccessibility(labels[index]);
            return true;
        }
    }
}
