/*
 * Shows a placement puzzle as one ViewGroup: a row of rule cards at the top, a 3×3 board whose
 * centre cell holds a fixed star, and a tray of objects below it. Where each object sits is never
 * stored here; it is read from host.values() each time (one entry per object, a cell index or a
 * negative tray value), and host.canPlace is asked to change it. A move is made by dragging an
 * ObjectView or by tapping an object and then a cell, and both paths end in tryPlace followed by
 * refreshItems. The same selection state also feeds the coach-hint interfaces, which point at the
 * next object or cell and pick the guidance message. One Paint and a static sprite sheet are
 * shared by the board and its inner views.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scene JSON holds "objects" (sprite numbers) and "rules" (triples of object, partner and
 * direction). Rule cards, the nine cell views and the object views are added as children in that
 * order.
 */
public final class PlaceBoardView extends ViewGroup implements ViewCoachHint.HintTarget, IndexCheck, ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * Game state owned outside the view. values() is indexed by object and is re-read on every
     * layout, draw and touch, so the host can change it at any time as long as refreshItems
     * follows.
     */
    public interface Callbacks {
        JSONArray values();
        boolean canInteract();
        boolean canPlace(int object, int cell);
        boolean isLocked();
        void onRuleTapped(int rule);
    }

    private final JSONObject sceneData;
    private final Callbacks host;
    private final float density;
    private final String[] objectNames;
    private final String[] positionNames;
    private final int inkColor;
    private final int paperColor;
    private final int lineColor;
    private final int accentColor;
    private final RuleView[] ruleViews;
    private final View[] cellViews;
    private final ObjectView[] objectViews;
    private final RectF boardRect = new RectF();
    private final RectF trayRect = new RectF();
    /**
     * Decoded once and shared by every instance, because the null check in the constructor keeps
     * later instances from decoding it again.
     */
    private static Bitmap sprites;
    private int clueHeight;
    /**
     * Index of the object chosen for tap-to-place, or -1. While it is set, the cells are enabled
     * and the hint moves from the objects to the cells.
     */
    private int selectedItem = -1;
    /**
     * Object being pressed or dragged, or -1. dragX and dragY are in this view's coordinates, not
     * in the child's.
     */
    private int dragIndex = -1;
    private float dragX;
    private float dragY;
    private int hoverCell = -1;
    private boolean dragging;
    /**
     * Object whose pop animation runs from selectTime. It is set only when a placement really
     * changes the host value.
     */
    private int focusedItem = -1;
    private long selectTime;
    /**
     * Height last reported through accepts(int). Zero means no limit, and onMeasure then keeps the
     * full sizes.
     */
    private int availableHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public PlaceBoardView(Context context, JSONObject sceneData, Callbacks host) {
        super(context);
        this.sceneData = sceneData;
        this.host = host;
        density = getResources().getDisplayMetrics().density;
        objectNames = getResources().getStringArray(R.array.zz_sc_objects);
        positionNames = getResources().getStringArray(R.array.zz_place_positions);
        inkColor = context.getColor(R.color.zz_feeling_ink);
        paperColor = context.getColor(R.color.zz_feeling_paper);
        lineColor = context.getColor(R.color.zz_feeling_line);
        accentColor = context.getColor(R.color.zz_feeling_accent);
        // The sheet is decoded only when no earlier instance has already loaded it.
        if (sprites == null) sprites = BitmapFactory.decodeResource(getResources(), R.drawable.zz_place_objects_v36);
        setTag("place-scene");
        setWillNotDraw(false);
        setClipChildren(false);
        // One card per rule. Each card's click clears any press before it hands the rule index to
        // the host.
        ruleViews = new RuleView[sceneData.optJSONArray("rules").length()];
        for (int index = 0; index < ruleViews.length; index += 1) {
            ruleViews[index] = new RuleView(context, index);
            ruleViews[index].setTag("place-rule:" + index);
            ruleViews[index].setContentDescription(describeRule(context, sceneData, index));
            ruleViews[index].setFocusable(true);
            final int rule = index;
            ruleViews[index].setOnClickListener(view -> {
                clearPress();
                host.onRuleTapped(rule);
            });
            addView(ruleViews[index]);
        }
        // Cells are numbered row by row, so 4 is the centre. That cell shows the star, cannot take
        // focus and never accepts an object.
        cellViews = new View[9];
        for (int index = 0; index < 9; index += 1) {
            View view = new View(context);
            final int cell = index;
            view.setTag("place-cell:" + index);
            view.setContentDescription(index == 4
                    ? context.getString(R.string.zz_place_fixed_star)
                    : context.getString(R.string.zz_place_cell, positionNames[index]));
            view.setFocusable(index != 4);
            view.setOnClickListener(item -> {
                // A cell tap is the second half of tap-to-place. It only does something when the
                // host allows interaction, an object is selected and the cell is not the centre.
                if (host.canInteract() && selectedItem >= 0 && cell != 4) {
                    tryPlace(selectedItem, cell);
                }
            });
            cellViews[index] = view;
            addView(view);
        }
        // Object views are placed in layout, either in a tray slot or on their cell, depending on
        // host.values().
        objectViews = new ObjectView[sceneData.optJSONArray("objects").length()];
        for (int index = 0; index < objectViews.length; index += 1) {
            objectViews[index] = new ObjectView(context, index);
            objectViews[index].setTag("place-item:" + index);
            objectViews[index].setFocusable(true);
            objectViews[index].setClickable(true);
            ViewCoachHint.setGesture(objectViews[index], "drag");
            addView(objectViews[index]);
        }
        // Sets the first enabled states and content descriptions from the host's current values.
        refreshItems();
    }

    /**
     * Package-level accessors and wrappers that let the inner ObjectView and RuleView read and
     * change the drag state and reuse the shared drawing helpers.
     */
    Paint getPaint() { return paint; }
    JSONObject getSceneData() { return sceneData; }
    Callbacks getHost() { return host; }
    boolean isDragging() { return dragging; }
    int getDragIndex() { return dragIndex; }
    float getDragX() { return dragX; }
    float getDragY() { return dragY; }
    int getSelectedItem() { return selectedItem; }
    int getFocusedItem() { return focusedItem; }
    long getSelectTime() { return selectTime; }
    RectF getTrayRect() { return trayRect; }
    int getInkColor() { return inkColor; }
    int getPaperColor() { return paperColor; }
    int getLineColor() { return lineColor; }
    int getAccentColor() { return accentColor; }

    void setSelectedItem(int value) { selectedItem = value; }
    void setDragIndex(int value) { dragIndex = value; }
    void setHoverCell(int value) { hoverCell = value; }
    void setDragging(boolean value) { dragging = value; }
    void setDragX(float value) { dragX = value; }
    void setDragY(float value) { dragY = value; }
    void placeObject(int object, int cell) { tryPlace(object, cell); }

    int toPixelsOf(float value) { return toPixels(value); }
    void fillRoundRectFor(android.graphics.Canvas canvas, RectF rect, int color, float radius) { fillRoundRect(canvas, rect, color, radius); }
    void strokeRoundRectFor(android.graphics.Canvas canvas, RectF rect, int color, float stroke, float radius) { strokeRoundRect(canvas, rect, color, stroke, radius); }
    void drawObjectImageFor(android.graphics.Canvas canvas, int object, RectF rect, int alpha) { drawObjectImage(canvas, object, rect, alpha); }

    int cellAtPointFor(float px, float py) { return cellIndexAt(px, py); }


    /**
     * Converts dp to whole pixels. At density 2, 76 becomes 152.
     */
    private int toPixels(float value) { return Math.round(value * density); }

    /**
     * Joins every rule's spoken text with the '。' mark. That mark is placed only between rules,
     * never before the first one.
     */
    public static String describeRules(Context context, JSONObject sceneData) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < sceneData.optJSONArray("rules").length(); index += 1) {
            if (index > 0) builder.append('。');
            builder.append(describeRule(context, sceneData, index));
        }
        return builder.toString();
    }

    /**
     * A rule is [object index, partner index, direction]. A partner below zero stands for the
     * fixed star, and the object indexes go through "objects" to reach the name array.
     */
    public static String describeRule(Context context, JSONObject sceneData, int index) {
        JSONArray rule = sceneData.optJSONArray("rules").optJSONArray(index);
        JSONArray objects = sceneData.optJSONArray("objects");
        String[] names = context.getResources().getStringArray(R.array.zz_sc_objects);
        String[] directions = context.getResources().getStringArray(R.array.zz_place_directions);
        String partner = rule.optInt(1) < 0
                ? context.getString(R.string.zz_place_star_name)
                : names[objects.optInt(rule.optInt(1))];
        return context.getString(R.string.zz_place_relation, names[objects.optInt(rule.optInt(0))],
                partner, directions[rule.optInt(2)]);
    }

    /**
     * Checks that the scene has the shape the rest of the class indexes blindly. Kind must be
     * "place", there must be 1–3 objects with sprites 0..6, and 1–3 rules. Each rule needs three
     * ints: an object index, a partner that is -1 or an object index, and a direction from 0 to 3.
     */
    public static boolean isValidScene(JSONObject sceneData) {
        if (sceneData == null || !"place".equals(sceneData.optString("kind"))) return false;
        JSONArray objects = sceneData.optJSONArray("objects");
        JSONArray rules = sceneData.optJSONArray("rules");
        if (objects == null || objects.length() < 1 || objects.length() > 3 || rules == null || rules.length() < 1 || rules.length() > 3) return false;
        // Object sprites stay in 0..6, while sprite 7 is the one drawn for the star.
        for (int index = 0; index < objects.length(); index += 1) if (objects.optInt(index, -1) < 0 || objects.optInt(index) > 6) return false;
        for (int index = 0; index < rules.length(); index += 1) {
            JSONArray rule = rules.optJSONArray(index);
            if (rule == null || rule.length() != 3 || rule.optInt(0, -1) < 0
                    || rule.optInt(0) >= objects.length() || rule.optInt(1, -2) < -1
                    || rule.optInt(1) >= objects.length() || rule.optInt(2, -1) < 0
                    || rule.optInt(2) > 3) return false;
        }
        return true;
    }

    // Returns -2 outside the board and for the fixed centre cell.
    private int cellIndexAt(float x, float y) {
        // Example: a 300 px board with left edge 10 and top edge 100. x=210 gives column
        // (200/300·3)=2, and y=250 gives row 1, so the index is 5. A point in the middle cell
        // gives 4, which is turned into -2.
        if (!boardRect.contains(x, y)) return -2;
        int column = (int) ((x - boardRect.left) / boardRect.width() * 3);
        int row = (int) ((y - boardRect.top) / boardRect.height() * 3);
        int index = row * 3 + column;
        return index == 4 ? -2 : index;
    }

    /**
     * Builds a new rect on each call, so callers may inset it freely. Columns come from index % 3
     * and rows from index / 3.
     */
    public final RectF cellRect(int index) {
        float cellWidth = boardRect.width() / 3f;
        float cellHeight = boardRect.height() / 3f;
        int column = index % 3;
        int row = index / 3;
        return new RectF(boardRect.left + column * cellWidth, boardRect.top + row * cellHeight,
                boardRect.left + (column + 1) * cellWidth, boardRect.top + (row + 1) * cellHeight);
    }

    public PointF cellCenter(int index) {
        RectF rect = cellRect(index);
        return new PointF(rect.centerX(), rect.centerY());
    }

    /**
     * Slots are square and as wide as the smaller of 76dp and an equal share of the tray, and they
     * are centred as a group. With 3 objects, a 300-wide tray centred at 150, and 76 px slots:
     * slot 0 starts at 150 − 1.5·76 = 36, and slot 2 ends at 264.
     */
    public final RectF trayItemRect(int index) {
        float width = Math.min(toPixels(76), trayRect.width() / objectViews.length);
        float left = trayRect.centerX() + (index - objectViews.length / 2f) * width;
        return new RectF(left, trayRect.centerY() - width / 2f, left + width, trayRect.centerY() + width / 2f);
    }

    public PointF trayItemCenter(int index) {
        RectF rect = trayItemRect(index);
        return new PointF(rect.centerX(), rect.centerY());
    }

    /**
     * Returns the first object whose host value equals the argument, or -1. onDraw passes a cell
     * index to learn whether any object sits in that cell.
     */
    public final int trayIndexOf(int object) {
        JSONArray values = host.values();
        for (int rule = 0; rule < objectViews.length; rule += 1) {
            if (values.optInt(rule, -1) == object) return rule;
        }
        return -1;
    }

    /**
     * The value is taken before and after canPlace. Only a call that returns true and actually
     * changes the object's value starts the pop animation and the selected event, so a drop on the
     * same cell stays silent. refreshItems runs either way, so descriptions and layout follow the
     * host.
     */
    public final void tryPlace(int object, int cell) {
        int before = host.values().optInt(object, -1);
        if (host.canPlace(object, cell) && before != host.values().optInt(object, -1)) {
            focusedItem = object;
            selectTime = SystemClock.uptimeMillis();
            // Sending an accessibility event needs an attached window, which is why the event is
            // skipped otherwise.
            if (isAttachedToWindow()) objectViews[object].sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        }
        refreshItems();
    }

    /**
     * Brings every child up to date with the host state. Objects are enabled only while the host
     * allows interaction, cells only while an object is selected (never the centre), and rule
     * cards whenever the host is not locked. When interaction stops, any drag in progress is
     * dropped.
     */
    public void refreshItems() {
        boolean interactive = host.canInteract();
        if (!interactive) clearPress();
        for (int index = 0; index < objectViews.length; index += 1) {
            int cell = host.values().optInt(index, -1);
            objectViews[index].setEnabled(interactive);
            objectViews[index].setSelected(index == selectedItem);
            objectViews[index].setContentDescription(getContext().getString(R.string.zz_place_item,
                    objectNames[sceneData.optJSONArray("objects").optInt(index)],
                    cell < 0 ? getContext().getString(R.string.zz_place_tray) : positionNames[cell]));
        }
        for (int index = 0; index < cellViews.length; index += 1) cellViews[index].setEnabled(interactive && selectedItem >= 0 && index != 4);
        for (View rule : ruleViews) rule.setEnabled(!host.isLocked());
        requestLayout();
        invalidate();
    }

    /**
     * The confirm step is reached once the current values solve the scene. Hints and messages
     * switch to "ready" at that point.
     */
    @Override public boolean isConfirmStep() { return WorkshopGameView.isSolved(sceneData, host.values()); }

    /**
     * Ends any press or drag and hands touch interception back to the parent. It tolerates
     * objectViews not being assigned yet. It does not clear selectedItem, so tap-to-place survives
     * a cancelled drag.
     */
    public void clearPress() {
        dragIndex = -1;
        hoverCell = -1;
        dragging = false;
        for (ObjectView view : objectViews == null ? new ObjectView[0] : objectViews) view.setPressed(false);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    /**
     * Stacks the clue band, the board, the tray and a 12dp margin. The board is 82% of the width,
     * kept between 180dp and 302dp. Example at density 1 and 360 px wide, with 14 px clue text:
     * clue = max(92, 78+19) = 97, board = 295, total = 97+295+86+12 = 490. If only 400 is
     * available, the tray drops to 64 and the board to max(144, 400−97−64−12) = 227.
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        clueHeight = Math.max(toPixels(92), toPixels(78)
                + (int) Math.ceil(getResources().getDimension(R.dimen.zz_place_clue_text) * 1.30f));
        int boardSize = Math.max(toPixels(180), Math.min(toPixels(302), Math.round(width * .82f)));
        int trayHeight = toPixels(86);
        int minimumTrayHeight = toPixels(64);
        if (availableHeight > 0 && clueHeight + boardSize + trayHeight + toPixels(12) > availableHeight) {
            trayHeight = minimumTrayHeight;
            // The board never goes below 144dp, so the total can still exceed availableHeight.
            // resolveSize then settles the final height.
            boardSize = Math.max(toPixels(144), Math.min(boardSize, availableHeight - clueHeight - trayHeight - toPixels(12)));
        }
        setMeasuredDimension(width, View.resolveSize(clueHeight + boardSize + trayHeight + toPixels(12), heightMeasureSpec));
        // boardRect and trayRect are fixed here during measure. onLayout, onDraw and hit testing
        // all rely on measure having run first.
        boardRect.set((width - boardSize) / 2f, clueHeight, (width + boardSize) / 2f, clueHeight + boardSize);
        trayRect.set(toPixels(6), boardRect.bottom + toPixels(6), width - toPixels(6), boardRect.bottom + toPixels(6) + trayHeight);
        for (RuleView rule : ruleViews) {
            // Rule cards share the width equally, each capped at 170dp, and take the full clue
            // height.
            int ruleWidth = Math.min(toPixels(170), width / ruleViews.length);
            rule.measure(View.MeasureSpec.makeMeasureSpec(ruleWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(clueHeight, View.MeasureSpec.EXACTLY));
        }
        for (int index = 0; index < cellViews.length; index += 1) {
            RectF rect = cellRect(index);
            cellViews[index].measure(View.MeasureSpec.makeMeasureSpec(Math.round(rect.width()), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.round(rect.height()), View.MeasureSpec.EXACTLY));
        }
        // Objects are sized to fit both a cell and the tray. With the 227 board and 64 tray from
        // above: target = round(75.7·0.88) = 67, and the item size is max(48, min(78, 56, 67)) =
        // 56.
        int targetSize = Math.round(Math.min(boardRect.width() / 3f, boardRect.height() / 3f) * .88f);
        int itemSize = Math.max(toPixels(48), Math.min(Math.min(toPixels(78), trayHeight - toPixels(8)), targetSize));
        for (ObjectView view : objectViews) view.measure(View.MeasureSpec.makeMeasureSpec(itemSize, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(itemSize, View.MeasureSpec.EXACTLY));
    }

    /**
     * Decides which children the coach hint may point at. When an object is selected, that is only
     * the non-centre cells; otherwise it is only the objects.
     */
    @Override public boolean accepts(View view) {
        if (selectedItem >= 0) {
            for (int index = 0; index < cellViews.length; index += 1) if (view == cellViews[index]) return index != 4;
            return false;
        }
        for (View item : objectViews) if (view == item) return true;
        return false;
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The width of the first card is used for all of them, so at least one rule card is
        // needed. The row is centred horizontally.
        int ruleWidth = ruleViews[0].getMeasuredWidth();
        int startX = (getWidth() - ruleViews.length * ruleWidth) / 2;
        for (int index = 0; index < ruleViews.length; index += 1) {
            ruleViews[index].layout(startX + index * ruleWidth, 0,
                    startX + (index + 1) * ruleWidth, clueHeight);
        }
        for (int index = 0; index < cellViews.length; index += 1) {
            RectF rect = cellRect(index);
            cellViews[index].layout(Math.round(rect.left), Math.round(rect.top),
                    Math.round(rect.right), Math.round(rect.bottom));
        }
        // An object with a negative value goes to its own tray slot. Any other object is centred
        // on the cell its value names.
        for (int index = 0; index < objectViews.length; index += 1) {
            RectF rect;
            if (host.values().optInt(index, -1) < 0) {
                    rect = trayItemRect(index);
            } else {
                rect = cellRect(host.values().optInt(index));
            }
            int size = objectViews[index].getMeasuredWidth();
            int x = Math.round(rect.centerX() - size / 2f);
            int y = Math.round(rect.centerY() - size / 2f);
            objectViews[index].layout(x, y, x + size, y + size);
        }
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws the board, then nine inset cells whose corners are rounded to 38% of their shorter
        // side. The cell under a drag gets the accent colour and a 3dp stroke.
        fillRoundRect(canvas, boardRect, 0xffeaf2d5, toPixels(20));
        strokeRoundRect(canvas, boardRect, 0xffa6b87c, toPixels(1), toPixels(20));
        for (int index = 0; index < 9; index += 1) {
            RectF rect = cellRect(index);
            rect.inset(toPixels(7), toPixels(8));
            float cellRadius = Math.min(rect.width(), rect.height()) * .38f;
            fillRoundRect(canvas, rect, index == 4 ? 0xffe9c982 : 0xfffff6dc, cellRadius);
            strokeRoundRect(canvas, rect, index == hoverCell ? accentColor : 0xffd6cba5,
                    toPixels(index == hoverCell ? 3 : 1), cellRadius);
            if (index == 4) {
                rect.inset(toPixels(2), toPixels(2));
                drawObjectImage(canvas, 7, rect, 255);
            } else if (trayIndexOf(index) < 0) {
                paint.setColor(0xffd6cba5);
                canvas.drawCircle(rect.centerX(), rect.centerY(), toPixels(3), paint);
            }
        }
        fillRoundRect(canvas, trayRect, 0xfff3e6c8, toPixels(18));
        for (int index = 0; index < objectViews.length; index += 1) {
            RectF rect = trayItemRect(index);
            rect.inset(toPixels(5), toPixels(7));
            // A tray slot whose object is on the board is drawn as an outline with a dot, marking
            // where that object returns to.
            if (host.values().optInt(index, -1) >= 0) {
                strokeRoundRect(canvas, rect, 0xffcdbf9d, toPixels(1), toPixels(12));
                paint.setColor(0xffb6a888);
                canvas.drawCircle(rect.centerX(), rect.centerY(), toPixels(3), paint);
            }
        }
        // When the host is locked, a star is drawn 24dp up and to the right of each object's cell
        // centre.
        if (host.isLocked()) for (int index = 0; index < objectViews.length; index += 1) {
            PointF center = cellCenter(host.values().optInt(index));
            drawStar(canvas, center.x + toPixels(24), center.y - toPixels(24));
        }
    }

    /**
     * The dragged copy is drawn after the children so it floats above them. It is 12% larger than
     * the object view and centred on the finger, while the object view itself fades to alpha 55.
     */
    @Override public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && dragIndex >= 0) {
            float draggedSize = objectViews[dragIndex].getWidth() * 1.12f;
            drawObjectImage(canvas, sceneData.optJSONArray("objects").optInt(dragIndex),
                    new RectF(dragX - draggedSize / 2f, dragY - draggedSize / 2f,
                            dragX + draggedSize / 2f, dragY + draggedSize / 2f), 255);
        }
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus in the middle of a gesture would leave a stale drag, so the press is
        // cleared.
        if (!hasWindowFocus) clearPress();
    }

    @Override
    public void onDetachedFromWindow() {
        // Clears the press before detaching so the parent no longer keeps its intercept blocked.
        clearPress();
        super.onDetachedFromWindow();
    }

    @Override public PointF getLeadPoint() { return null; }

    @Override public boolean isReady() {
        return BoardUtils.hasFlag(this);
    }

    @Override public boolean isAnimated() {
        return true;
    }

    @Override public boolean isActive() {
        return true;
    }

    @Override public TextView getLabel() {
        return BoardUtils.createLabel(this);
    }

    @Override public PointF getOffset() {
        return TouchUtils.getStartPoint(this);
    }

    @Override public PointF getTrailPoint(float progress) {
        return TouchUtils.getOffset(this, progress);
    }

    @Override public void perform() {
        TouchUtils.clearGesture(this);
    }

    /**
     * The hint target is the first object still in the tray, or object 0 when every object is
     * placed. It is null when the host blocks interaction, when an object is already selected (the
     * cells are targeted then), or when the puzzle is solved.
     */
    @Override public View getView() {
        if (host.canInteract() && selectedItem < 0 && !isConfirmStep()) {
            for (int index = 0; index < objectViews.length; index += 1) {
                if (host.values().optInt(index, -1) < 0) return objectViews[index];
            }
            return objectViews[0];
        }
        return null;
    }

    @Override public PointF getPointAt(float progress) {
        View view = getView();
        return view == null ? null : PointHelper.arcPoint(view, progress);
    }

    /**
     * The message follows the same order: solved first, then "pick" when nothing is selected,
     * otherwise "drop".
     */
    @Override public String getMessage() {
        return getContext().getString(isConfirmStep() ? R.string.zz_guidance_ready
                : selectedItem < 0 ? R.string.zz_guidance_place_pick : R.string.zz_guidance_place_drop);
    }

    // Stores the height offered by the host and relayouts when it changes.
    @Override public boolean accepts(int reportedHeight) {
        // A negative height is treated as 0, meaning no limit. Returning false for an unchanged
        // height keeps repeated reports from forcing relayout over and over.
        if (reportedHeight <= 0) reportedHeight = 0;
        if (reportedHeight == availableHeight) return false;
        availableHeight = reportedHeight;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    public final void fillRoundRect(Canvas canvas, RectF rect, int color, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    /**
     * Sets the style back to FILL afterwards, because the shared paint is then used for circles
     * and bitmaps that assume fill.
     */
    public final void strokeRoundRect(Canvas canvas, RectF rect, int color, float width, float radius) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws five dots 72° apart on a 5dp ring around (x, y), with a lighter dot in the middle.
     */
    public final void
    drawStar(Canvas canvas, float x, float y) {
        paint.setColor(0xffffc95b);
        for (int point = 0; point < 5; point += 1) {
            double angle = point * Math.PI * 2.0 / 5.0;
            canvas.drawCircle(x + (float) Math.cos(angle) * toPixels(5),
                    y + (float) Math.sin(angle) * toPixels(5), toPixels(4), paint);
        }
        paint.setColor(0xfffff7d3);
        canvas.drawCircle(x, y, toPixels(3), paint);
    }

    // The sprite sheet holds 4 columns by 2 rows of object images.
    public final void drawObjectImage(Canvas canvas, int object, RectF rect, int alpha) {
        // Cells are picked by column object % 4 and row object / 4. Sprite 7, for example, is
        // column 3 of row 1.
        if (sprites == null) return;
        int cellWidth = sprites.getWidth() / 4;
        int cellHeight = sprites.getHeight() / 2;
        // The sprite is drawn as a square, centred and fitted to the shorter side of the rect, so
        // tall or wide rects do not stretch it.
        float size = Math.min(rect.width(), rect.height());
        RectF destination = new RectF(rect.centerX() - size / 2f, rect.centerY() - size / 2f,
                rect.centerX() + size / 2f, rect.centerY() + size / 2f);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(sprites, new Rect((object % 4) * cellWidth, (object / 4) * cellHeight,
                (object % 4 + 1) * cellWidth, (object / 4 + 1) * cellHeight), destination, paint);
        // Alpha is set back to 255 because the paint is shared with every other drawing call.
        paint.setAlpha(255);
    }

    /**
     * One draggable object. It keeps the press and drag bookkeeping in the outer view, so that
     * view can draw the floating copy and highlight the hovered cell.
     */
    public final class ObjectView extends View {
        private final int index;
        private float downX;
        private float downY;
        /**
         * The pointer that started the drag. Its samples are looked up by id, because pointer
         * indexes shift as other fingers come and go.
         */
        private int pointerId = -1;

        public ObjectView(Context context, int index) {
            super(context);
            this.index = index;
        }

        @Override public void onDraw(Canvas canvas) {
            RectF itemRect = new RectF(toPixelsOf(2), toPixelsOf(2),
                    getWidth() - toPixelsOf(2), getHeight() - toPixelsOf(2));
            // A pressed or selected object gets a tinted card, with a 3dp accent stroke while
            // pressed and 2dp while only selected.
            if (isPressed() || index == getSelectedItem()) {
                fillRoundRectFor(canvas, itemRect, 0x66fff4b3, toPixelsOf(15));
                strokeRoundRectFor(canvas, itemRect, getAccentColor(),
                        toPixelsOf(isPressed() ? 3 : 2), toPixelsOf(15));
            }
            float scale = 1f;
            if (index == getFocusedItem() && PanelHelper.areAnimationsEnabled()) {
                // The pop lasts 220 ms. The scale follows 1 + 0.1·sin(π·progress), peaking at 1.1
                // after 110 ms. Frames are requested only until progress reaches 1.
                float progress = (SystemClock.uptimeMillis() - getSelectTime()) / 220f;
                if (progress < 1f) {
                    scale = 1f + (float) Math.sin(progress * Math.PI) * .1f;
                    postInvalidateOnAnimation();
                }
            }
            int save = canvas.save();
            canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
            drawObjectImageFor(canvas, getSceneData().optJSONArray("objects").optInt(index),
                    itemRect, isDragging() && getDragIndex() == index ? 55 : 255);
            canvas.restoreToCount(save);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // On a press the object is selected and marked as the drag source. The position is
            // moved into the parent's coordinates by adding the view's left and top, so it matches
            // boardRect and trayRect. The parent is told not to steal the gesture.
            if (action == MotionEvent.ACTION_DOWN) {
                if (!getHost().canInteract()) return false;
                clearPress();
                setSelectedItem(index);
                setDragIndex(index);
                pointerId = event.getPointerId(0);
                downX = event.getX() + getLeft();
                downY = event.getY() + getTop();
                setDragX(downX);
                setDragY(downY);
                setPressed(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                refreshItems();
                return true;
            }
            // Later events matter only while this object is still the drag source. Once clearPress
            // has run, the rest of the gesture is ignored.
            if (getDragIndex() != index) return false;
            int pointer = event.findPointerIndex(pointerId);
            // A missing pointer or a cancel ends the drag without moving anything.
            if (action == MotionEvent.ACTION_CANCEL || pointer < 0) { clearPress(); return true; }
            // A second finger going down or up also ends the drag. The drag therefore stays a
            // single-finger gesture.
            if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) { clearPress(); return true; }
            setDragX(event.getX(pointer) + getLeft());
            setDragY(event.getY(pointer) + getTop());
            if (action == MotionEvent.ACTION_MOVE) {
                // A drag starts only after the finger moves more than the system touch slop.
                // Before that, hover stays -1 so no cell lights up.
                if (Math.hypot(getDragX() - downX, getDragY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) setDragging(true);
                setHoverCell(isDragging() ? cellAtPointFor(getDragX(), getDragY()) : -1);
                invalidate();
                PlaceBoardView.this.invalidate();
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                // The drop target and the drag flag are read before clearPress resets the drag
                // flag. A drag onto a free cell places the object, and a drag onto the tray
                // returns it with -1. A drop anywhere else, including the centre, changes nothing.
                boolean moved = isDragging();
                int cell = cellAtPointFor(getDragX(), getDragY());
                boolean inTray = getTrayRect().contains(getDragX(), getDragY());
                clearPress();
                if (moved) {
                    if (cell >= 0) placeObject(index, cell);
                    else if (inTray) placeObject(index, -1);
                } else performClick();
                return true;
            }
            return true;
        }

        /**
         * A tap only selects the object. The placement happens when a cell is tapped next.
         */
        @Override public boolean performClick() {
            super.performClick();
            if (getHost().canInteract()) {
                setSelectedItem(index);
                refreshItems();
            }
            return true;
        }
    }

    /**
     * Draws one rule as a card showing the object's sprite and its partner's sprite. The partner
     * is the star sprite when its index is negative, and the two sprites are arranged according to
     * the direction.
     */
    public final class RuleView extends View {
        private final int index;

        public RuleView(Context context, int index) {
            super(context);
            this.index = index;
        }

        @Override public void onDraw(Canvas canvas) {
            JSONArray rule = getSceneData().optJSONArray("rules").optJSONArray(index);
            JSONArray objects = getSceneData().optJSONArray("objects");
            // Both icons start at the card's centre column, 36dp down, and move 18dp in opposite
            // directions. Direction 0 puts the object above its partner, 1 below it, 2 to its left
            // and 3 to its right.
            int direction = rule.optInt(2);
            float iconSize = Math.min(toPixelsOf(32), getWidth() * .36f);
            float centerX = getWidth() / 2f;
            float first = toPixelsOf(36);
            float second = toPixelsOf(18);
            PointF firstPoint = new PointF(centerX, first);
            PointF secondPoint = new PointF(centerX, first);
            if (direction < 2) {
                firstPoint.y += direction == 0 ? -second : second;
                secondPoint.y += direction == 0 ? second : -second;
            } else {
                firstPoint.x += direction == 2 ? -second : second;
                secondPoint.x += direction == 2 ? second : -second;
            }
            RectF card = new RectF(toPixelsOf(3), toPixelsOf(2),
                    getWidth() - toPixelsOf(3), getHeight() - toPixelsOf(6));
            fillRoundRectFor(canvas, card, getPaperColor(), toPixelsOf(12));
            strokeRoundRectFor(canvas, card, isPressed() ? getAccentColor() : getLineColor(), toPixelsOf(1), toPixelsOf(12));
            drawObjectImageFor(canvas, objects.optInt(rule.optInt(0)),
                    new RectF(firstPoint.x - iconSize / 2f, firstPoint.y - iconSize / 2f,
                            firstPoint.x + iconSize / 2f, firstPoint.y + iconSize / 2f), 255);
            int partner = rule.optInt(1) < 0 ? 7 : objects.optInt(rule.optInt(1));
            drawObjectImageFor(canvas, partner,
                    new RectF(secondPoint.x - iconSize / 2f, secondPoint.y - iconSize / 2f,
                            secondPoint.x + iconSize / 2f, secondPoint.y + iconSize / 2f), 255);
            String label = getResources().getStringArray(R.array.zz_place_directions)[direction];
            getPaint().setColor(getInkColor());
            getPaint().setTextAlign(Paint.Align.CENTER);
            getPaint().setTextSize(getResources().getDimension(R.dimen.zz_place_clue_text));
            Paint.FontMetrics metrics = getPaint().getFontMetrics();
            // The direction label sits on a baseline 10dp above the bottom, with the font descent
            // subtracted so the descenders stay inside the card.
            canvas.drawText(label, centerX, getHeight() - toPixelsOf(10) - metrics.descent, getPaint());
        }
    }
}
