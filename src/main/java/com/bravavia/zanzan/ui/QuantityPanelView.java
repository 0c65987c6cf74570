/*
 * Shows a panel where apple pieces are shared between a tray and two baskets, moved either by
 * dragging a piece or by selecting it and then tapping a destination. The host owns the placement
 * state: values() gives one entry per piece (-1 tray, 0 left basket, 1 right basket), and
 * movePiece changes it. After each move, refresh rewrites labels, accessibility text and enabled
 * state and requests a layout, and onLayout re-places every piece from the host values. onMeasure
 * sizes the play area from the width and the height cap set through accepts. onDraw and
 * dispatchDraw paint the backdrop, the compare-mode beam, the selection halo and the dragged
 * apple; dispatchTouchEvent resolves every gesture itself.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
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

public final class QuantityPanelView extends ViewGroup implements IndexCheck, ViewCoachHint.HintTarget {
    /**
     * Payload read for "kind", "weights", "targets" and "relation".
     */
    public final JSONObject data;
    public final PanelHost host;
    /**
     * True only when "kind" is "compare"; optString gives "" when the key is missing. It switches
     * the label text, the basket tilt, the beam drawing and the hint logic.
     */
    public final boolean compareMode;
    public final Drawable basketBackground;
    public final Drawable appleDrawable;
    public final ImageView basketImage;
    public final ImageButton[] basketButtons = new ImageButton[2];
    public final TextView[] labels = new TextView[2];
    /**
     * One button per entry of the "weights" array, so the piece count is fixed at construction.
     */
    public final ImageButton[] pieceButtons;
    public final ImageButton returnButton;
    public final TextView statusText;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public int pieceSize;
    /**
     * Height of the play area above the status text, recomputed on each measure and shared by
     * layout, drawing and the return button's placement.
     */
    public int topHeight;
    /**
     * Height cap from accepts; Integer.MAX_VALUE means no cap.
     */
    public int maxHeight = Integer.MAX_VALUE;
    public int selectedPiece = -1;
    /**
     * Piece under the finger at ACTION_DOWN, or -1.
     */
    public int pressedPiece = -1;
    /**
     * Uses the hitTestButton codes: -2 nothing, -1 tray, 0 or 1 a basket. It is only set when the
     * press did not start on a piece.
     */
    public int pressedTarget = -2;
    /**
     * Down point, used to measure travel against the touch slop; touchX/touchY track the finger
     * while dragging.
     */
    public float downX;
    public float downY;
    public float touchX;
    public float touchY;
    public boolean dragging;
    /**
     * Set by clearPressState and cleared only on an interactive ACTION_DOWN, so once a gesture is
     * aborted its remaining events are swallowed.
     */
    public boolean touchIgnored;

    public interface PanelHost {
        boolean isInteractive();

        JSONArray values();

        /**
         * target is -1 for the tray or a basket index; callers here ignore the returned boolean
         * and refresh either way.
         */
        boolean movePiece(int piece, int target);
    }

    /**
     * Children are added in drawing order: basket image, baskets and labels, tray button, pieces,
     * status. Pieces therefore paint above the baskets and the tray, and the last-created piece
     * paints on top.
     */
    public QuantityPanelView(Context context, JSONObject payload, PanelHost host) {
        super(context);
        data = payload;
        this.host = host;
        compareMode = payload.optString("kind").equals("compare");
        setWillNotDraw(false);
        setTag("quantity205-panel");
        basketBackground = new ResourceDrawable(context, "v203:stage:0");
        appleDrawable = new ResourceDrawable(context, "v205:props:1");
        basketImage = new ImageView(context);
        basketImage.setImageDrawable(new ResourceDrawable(context, "v205:props:2"));
        basketImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        basketImage.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(basketImage);
        for (int side = 0; side < 2; side += 1) {
            // Copy of the loop variable so the lambda can capture an effectively final value.
            int stableSide = side;
            basketButtons[side] = createButton(
                    "pl-bin:" + side,
                    "v205:basket:1",
                    () -> dropPieceOn(stableSide)
            );
            labels[side] = createLabel("");
        }
        returnButton = createButton("pl-bin:-1", "v205:props:3", () -> dropPieceOn(-1));
        returnButton.setContentDescription("放回托盘");
        pieceButtons = new ImageButton[payload.optJSONArray("weights").length()];
        for (int piece = 0; piece < pieceButtons.length; piece += 1) {
            int stablePiece = piece;
            pieceButtons[piece] = createButton(
                    "pl-piece:" + piece,
                    "v205:props:1",
                    () -> {
                        // The click only selects; the piece moves when a basket or the tray is
                        // clicked next.
                        if (host.isInteractive()) {
                            selectedPiece = stablePiece;
                            refresh();
                        }
                    }
            );
        }
        statusText = createLabel("");
        statusText.setTag("quantity205-status");
        statusText.setMaxLines(2);
        // Runs last because it touches every child and reads host.values().
        refresh();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Piece size is 12% of the width clamped to [48dp, 52dp]. Example at density 1 and width
        // 400: 48 falls inside the range, so the size is 48; at width 1000 it clamps to 52.
        pieceSize = Math.max(
                dp(48),
                Math.min(dp(52), Math.round(width * 0.12f))
        );
        statusText.measure(
                MeasureSpec.makeMeasureSpec(width - dp(20), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        // The preferred top height is 105% of the width, clamped to [320dp, 500dp]. It is then
        // limited by the cap minus the status height, never below 200dp. Example at density 1,
        // width 400 and cap 500 with a 40 px status: compactTop 420, limit 460, so topHeight is
        // 420.
        int compactTop = Math.max(dp(320), Math.min(dp(500), Math.round(width * 1.05f)));
        int wantedLimit = Math.max(dp(200), maxHeight - statusText.getMeasuredHeight());
        topHeight = Math.min(compactTop, wantedLimit);

        for (ImageButton piece : pieceButtons) {
            measureExactly(piece, pieceSize, pieceSize);
        }
        measureExactly(
                basketImage,
                Math.round(width * 0.20f),
                Math.round(topHeight * 0.19f)
        );
        for (int side = 0; side < 2; side += 1) {
            measureExactly(
                    basketButtons[side],
                    Math.round(width * 0.44f),
                    Math.max(dp(70), Math.round(topHeight * 0.31f))
            );
            labels[side].measure(
                    MeasureSpec.makeMeasureSpec(Math.round(width * 0.42f), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
        }
        // Ceiling of pieces/5, matching the five-column tray grid in onLayout; for example 7
        // pieces give (7+4)/5 = 2 rows.
        int returnRows = (pieceButtons.length + 4) / 5;
        measureExactly(
                returnButton,
                Math.round(width * 0.90f),
                Math.max(
                        pieceSize * returnRows + dp(12),
                        Math.round(topHeight * 0.25f)
                )
        );
        // Grows the top area so the stacked children fit, even if that exceeds the cap from
        // accepts.
        topHeight = Math.max(
                topHeight,
                dp(12)
                        + basketImage.getMeasuredHeight()
                        + labels[0].getMeasuredHeight()
                        + basketButtons[0].getMeasuredHeight()
                        + returnButton.getMeasuredHeight()
        );
        // Width is taken from the spec size whatever its mode; height is the play area plus the
        // status text.
        setMeasuredDimension(
                width,
                topHeight + statusText.getMeasuredHeight()
        );
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        placeView(basketImage, (width - basketImage.getMeasuredWidth()) / 2, 0);
        int[] counts = PlayLabWorkshopView.countPieces(data, host.values());
        // Tilt is the count difference over 3, clamped to [-1, 1]. Example: 5 left and 2 right
        // give 1; 1 left and 2 right give -1/3. Outside compare mode it stays 0.
        float tilt = compareMode
                ? Math.max(-1f, Math.min(1f, (counts[0] - counts[1]) / 3f))
                : 0f;
        for (int side = 0; side < 2; side += 1) {
            float baseX = side == 0 ? width * 0.25f : width * 0.75f;
            int buttonX = Math.round(baseX) - basketButtons[side].getMeasuredWidth() / 2;
            // With positive tilt the left basket moves down and the right one up by
            // topHeight*0.02*tilt, because y grows downward; the heavier side sits lower.
            int buttonY = basketImage.getMeasuredHeight()
                    + labels[side].getMeasuredHeight()
                    + dp(4)
                    + Math.round((side == 0 ? 1 : -1) * tilt * topHeight * 0.02f);
            placeView(basketButtons[side], buttonX, buttonY);
            int labelX = Math.round(baseX) - labels[side].getMeasuredWidth() / 2;
            placeView(labels[side], labelX, basketImage.getMeasuredHeight());
        }
        // The tray button is bottom-aligned to the play area, where onMeasure reserved room for
        // it.
        placeView(
                returnButton,
                (width - returnButton.getMeasuredWidth()) / 2,
                topHeight - returnButton.getMeasuredHeight()
        );
        placeView(statusText, dp(10), topHeight);

        // Buckets: index 0 is the tray (-1), then the left and right baskets.
        int[] seen = new int[3];
        int[] total = new int[3];
        // First pass counts pieces per bucket so the second pass can center each bucket's grid.
        // optInt yields 0 for a missing entry, which places that piece in the left basket.
        for (int index = 0; index < pieceButtons.length; index += 1) {
            total[host.values().optInt(index) + 1] += 1;
        }
        for (int index = 0; index < pieceButtons.length; index += 1) {
            int bucket = host.values().optInt(index);
            // slot is the piece's position among the pieces in the same bucket, in index order.
            int slot = seen[bucket + 1];
            seen[bucket + 1] = slot + 1;
            int totalInBucket = total[bucket + 1];
            if (bucket < 0) {
                // Tray grid: up to 5 columns, centered as a whole, with a 3% gap per column.
                // totalInBucket is at least 1 here, so the division is safe. Example with 7 tray
                // pieces: slot 6 lands at row 1, column 1, and the 2 rows are centered vertically
                // inside the tray button.
                int columns = Math.min(5, totalInBucket);
                int rowIndex = slot / columns;
                int columnIndex = slot % columns;
                int pieceLeft = width / 2
                        - Math.round(pieceSize * columns * 1.03f / 2f)
                        + Math.round(columnIndex * pieceSize * 1.03f);
                int pieceTop = returnButton.getTop()
                        + (returnButton.getHeight()
                        - ((totalInBucket + columns - 1) / columns) * pieceSize) / 2
                        + rowIndex * pieceSize;
                placeView(pieceButtons[index], pieceLeft, pieceTop);
                continue;
            }

            // Basket grid: up to 3 columns with no gap, and each row is centered by its own piece
            // count. Example with 4 pieces: slot 3 is row 1, column 0, and columnsInRow = min(3,
            // 4-3) = 1, so that piece sits alone in the middle.
            int columns = Math.min(3, totalInBucket);
            int rowIndex = slot / columns;
            int columnIndex = slot % columns;
            int rowsInBucket = (totalInBucket + columns - 1) / columns;
            int columnsInRow = Math.min(columns, totalInBucket - rowIndex * columns);
            // bucket is 0 or 1 at this point, so it indexes the basket buttons directly.
            View basket = basketButtons[bucket];
            int pieceLeft = basket.getLeft()
                    + basket.getWidth() / 2
                    - Math.round(columnsInRow * pieceSize / 2f)
                    + columnIndex * pieceSize;
            int pieceTop = basket.getTop()
                    + (basket.getHeight() - rowsInBucket * pieceSize) / 2
                    + rowIndex * pieceSize;
            placeView(pieceButtons[index], pieceLeft, pieceTop);
        }
    }

    @Override
    public boolean accepts(int maxHeight) {
        // A non-positive height means no cap. It returns false without relayout when the cap is
        // unchanged; otherwise it stores the cap, calls LayoutRequester.forceLayoutUpTree and
        // returns true.
        int safeHeight = maxHeight > 0 ? maxHeight : Integer.MAX_VALUE;
        if (safeHeight == this.maxHeight) {
            return false;
        }
        this.maxHeight = safeHeight;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The backdrop is stretched to the play area and clipped so it never spills into the
        // status strip.
        basketBackground.setBounds(0, 0, getWidth(), topHeight);
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), topHeight);
        basketBackground.draw(canvas);
        canvas.restore();
        // The shared paint is in FILL style here because dispatchDraw resets it after stroking.
        paint.setColor(0xFFFFFAE9);
        canvas.drawRect(0, topHeight, getWidth(), getHeight(), paint);
        if (compareMode) {
            float centerX = getWidth() / 2f;
            float pivotY = topHeight * 0.29f;
            // Beam ends follow the basket tops, which already include the tilt offset, so the beam
            // slopes with the count difference.
            float leftBeamY = basketButtons[0].getTop() + basketButtons[0].getHeight() * 0.70f;
            float rightBeamY = basketButtons[1].getTop() + basketButtons[1].getHeight() * 0.70f;
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(dp(9));
            paint.setColor(0xFF815432);
            canvas.drawLine(centerX, pivotY, centerX, topHeight * 0.68f, paint);
            canvas.drawLine(
                    centerX - getWidth() * 0.12f,
                    topHeight * 0.68f,
                    centerX + getWidth() * 0.12f,
                    topHeight * 0.68f,
                    paint
            );
            canvas.drawLine(
                    getWidth() * 0.25f,
                    leftBeamY,
                    getWidth() * 0.75f,
                    rightBeamY,
                    paint
            );
            paint.setColor(0xFFE6BC68);
            // The knob sits at the beam midpoint, which moves when the two ends differ.
            canvas.drawCircle(centerX, (leftBeamY + rightBeamY) / 2f, dp(9), paint);
        }
        // Label plates are drawn before the children, so the label text appears on top of them.
        for (int side = 0; side < 2; side += 1) {
            View label = labels[side];
            paint.setColor(0xEAFFF7DA);
            canvas.drawRoundRect(
                    label.getLeft(),
                    label.getTop(),
                    label.getRight(),
                    label.getBottom(),
                    dp(12),
                    dp(12),
                    paint
            );
        }
        // The halo is hidden while dragging because the dragged apple is drawn at the finger
        // instead.
        if (selectedPiece >= 0 && selectedPiece < pieceButtons.length && !dragging) {
            View selected = pieceButtons[selectedPiece];
            paint.setColor(0xBBFFE898);
            canvas.drawOval(
                    selected.getLeft() - dp(3),
                    selected.getTop() - dp(3),
                    selected.getRight() + dp(3),
                    selected.getBottom() + dp(3),
                    paint
            );
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Runs after the children so the target outline and the dragged apple appear above every
        // piece and basket.
        super.dispatchDraw(canvas);
        if (dragging && pressedPiece >= 0) {
            // Outlines the basket or tray currently under the finger; -2 gives no outline.
            int target = hitTestButton(touchX, touchY);
            View highlighted = target == -1
                    ? returnButton
                    : target >= 0 ? basketButtons[target] : null;
            if (highlighted != null) {
                // Switches to stroke for the outline, then back to FILL, because onDraw fills with
                // the same paint.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(3));
                paint.setColor(0xFFE9BD52);
                canvas.drawRoundRect(
                        highlighted.getLeft(),
                        highlighted.getTop(),
                        highlighted.getRight(),
                        highlighted.getBottom(),
                        dp(14),
                        dp(14),
                        paint
                );
                paint.setStyle(Paint.Style.FILL);
            }
            // The apple is centered on the finger at piece size.
            appleDrawable.setBounds(
                    Math.round(touchX - pieceSize / 2f),
                    Math.round(touchY - pieceSize / 2f),
                    Math.round(touchX + pieceSize / 2f),
                    Math.round(touchY + pieceSize / 2f)
            );
            appleDrawable.draw(canvas);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // super is never called, so children never get touch events. The buttons' click listeners
        // run only through other routes such as accessibility or key clicks; taps are resolved
        // here instead.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Resets the previous gesture and sets touchIgnored; if the host is not interactive it
            // stays set and the whole gesture is swallowed.
            clearPressState();
            if (!host.isInteractive()) {
                return true;
            }
            touchIgnored = false;
            downX = event.getX();
            downY = event.getY();
            touchX = downX;
            touchY = downY;
            // Searched from the highest index because later pieces are drawn on top, so the
            // visible piece wins an overlap.
            for (int index = pieceButtons.length - 1; index >= 0; index -= 1) {
                if (containsPoint(pieceButtons[index], downX, downY)) {
                    pressedPiece = index;
                    pieceButtons[index].setPressed(true);
                    break;
                }
            }
            if (pressedPiece < 0) {
                pressedTarget = hitTestButton(downX, downY);
            }
            // Stops ancestors from intercepting once a piece is held, so a drag is not taken over
            // by a scrolling parent.
            if (pressedPiece >= 0 && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        if (touchIgnored) {
            return true;
        }
        // Cancel, a second pointer, or the host turning non-interactive mid-gesture aborts it, and
        // touchIgnored then drops the rest.
        if (!host.isInteractive()
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() > 1) {
            clearPressState();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Travel is measured from the down point. Once dragging starts it keeps updating
            // regardless of slop; a press on a basket or the tray that moves past slop is dropped
            // as a tap.
            float travel = (float) Math.hypot(event.getX() - downX, event.getY() - downY);
            if (pressedPiece >= 0
                    && (dragging || travel > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                dragging = true;
                touchX = event.getX();
                touchY = event.getY();
                pieceButtons[pressedPiece].setAlpha(0.25f);
                invalidate();
            } else if (pressedPiece < 0
                    && travel > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                clearPressState();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // State is copied first because clearPressState below resets these fields.
            int piece = pressedPiece;
            int target = hitTestButton(event.getX(), event.getY());
            int startTarget = pressedTarget;
            boolean wasDragging = dragging;
            boolean releasedOnPiece = piece >= 0
                    && containsPoint(pieceButtons[piece], event.getX(), event.getY());
            clearPressState();
            if (piece >= 0) {
                if (wasDragging) {
                    // The drop counts only over a basket or the tray (target >= -1); anywhere else
                    // the piece stays where it was and the selection is unchanged.
                    if (target >= -1) {
                        selectedPiece = piece;
                        host.movePiece(piece, target);
                        refresh();
                    }
                } else if (releasedOnPiece) {
                    selectedPiece = piece;
                    refresh();
                }
            } else if (startTarget >= -1 && target == startTarget) {
                dropPieceOn(target);
            }
        }
        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        // Restores piece alpha and releases the parent's intercept lock if a drag was in progress.
        clearPressState();
        super.onDetachedFromWindow();
    }

    public String getHintText() {
        // Any piece still in the tray gives the tray hint first.
        for (int index = 0; index < host.values().length(); index += 1) {
            if (host.values().optInt(index) < 0) {
                return "托盘还有苹果，把它们也分好。";
            }
        }
        int[] counts = PlayLabWorkshopView.countPieces(data, host.values());
        if (!compareMode) {
            for (int side = 0; side < 2; side += 1) {
                // Outside compare mode it reports the first basket whose count differs from its
                // target. A positive difference asks to add, a negative one to take back, using
                // the absolute value; for example a target of 4 with 6 present gives -2.
                int difference = data.optJSONArray("targets").optInt(side) - counts[side];
                if (difference != 0) {
                    return (side == 0 ? "左篮" : "右篮")
                            + (difference > 0 ? "再放" : "取回")
                            + Math.abs(difference)
                            + "个苹果。";
                }
            }
        }
        // Reached in compare mode, or when both baskets match their targets; any relation other
        // than "eq" or "gt" uses the last message.
        if (data.optString("relation").equals("eq")) {
            return "两边还不一样多，再搬一个试试。";
        }
        if (data.optString("relation").equals("gt")) {
            return "左边还不够多，再搬一个试试。";
        }
        return "右边还不够多，再搬一个试试。";
    }

    @Override
    public PointF getOffset() {
        return TouchUtils.getStartPoint(this);
    }

    @Override
    public View getView() {
        // The coach hint points at the first piece still in the tray, else at piece 0. It gets
        // nothing when the host is not interactive or there are no pieces.
        if (!host.isInteractive()) {
            return null;
        }
        for (int index = 0; index < pieceButtons.length; index += 1) {
            if (host.values().optInt(index) < 0) {
                return pieceButtons[index];
            }
        }
        return pieceButtons.length == 0 ? null : pieceButtons[0];
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public PointF getLeadPoint() {
        return null;
    }

    @Override
    public PointF getPointAt(float progress) {
        // Follows whatever getView returns at the time of the call, so the arc moves as pieces
        // leave the tray.
        return PointHelper.arcPoint(getView(), progress);
    }

    @Override
    public boolean isAnimated() {
        return true;
    }

    @Override
    public void perform() {
        // Aborts any press or drag in progress.
        clearPressState();
    }

    @Override
    public PointF getTrailPoint(float progress) {
        return TouchUtils.getOffset(this, progress);
    }

    public void clearPressState() {
        for (ImageButton piece : pieceButtons) {
            piece.setPressed(false);
            piece.setAlpha(1f);
        }
        pressedPiece = -1;
        pressedTarget = -2;
        dragging = false;
        // Marks the rest of the current gesture as ignored until the next ACTION_DOWN; this is how
        // both aborts and normal releases end a gesture.
        touchIgnored = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
    }

    public void refresh() {
        // A non-interactive host also cancels any press or drag in progress.
        if (!host.isInteractive()) {
            clearPressState();
        }
        int[] counts = PlayLabWorkshopView.countPieces(data, host.values());
        for (int side = 0; side < 2; side += 1) {
            basketButtons[side].setEnabled(host.isInteractive());
            basketButtons[side].setContentDescription(
                    (side == 0 ? "左篮" : "右篮")
                            + "，已有"
                            + counts[side]
                            + "个苹果"
                            + (compareMode ? "" : "，需要" + data.optJSONArray("targets").optInt(side) + "个")
            );
            // Compare mode shows the side name and its current count; otherwise it shows that
            // basket's target.
            labels[side].setText((compareMode ? (side == 0 ? "左边" : "右边") + " " + counts[side] : "要 " + data.optJSONArray("targets").optInt(side)) + " 个");
        }
        returnButton.setEnabled(host.isInteractive());
        for (int index = 0; index < pieceButtons.length; index += 1) {
            pieceButtons[index].setEnabled(host.isInteractive());
            pieceButtons[index].setSelected(index == selectedPiece);
            int bucket = host.values().optInt(index);
            pieceButtons[index].setContentDescription(
                    "苹果" + (index + 1) + "，在" + (bucket < 0 ? "托盘" : bucket == 0 ? "左篮" : "右篮")
            );
        }
        // The prompt changes once a piece is selected, since a basket tap then also moves it.
        statusText.setText(
                selectedPiece < 0
                        ? "把苹果拖进篮子。"
                        : "点一个篮子，也能搬过去。"
        );
        // Layout is requested because piece positions and basket tilt depend on the host values
        // just changed.
        requestLayout();
        invalidate();
    }

    public final void dropPieceOn(int bucket) {
        // bucket is -1 for the tray or 0/1 for a basket; the selection is kept after the move, so
        // further taps keep moving the same piece.
        if (host.isInteractive() && selectedPiece >= 0) {
            host.movePiece(selectedPiece, bucket);
            refresh();
        }
    }

    // Returns the basket index under the point, -1 for the tray, -2 for nothing.
    private int hitTestButton(float x, float y) {
        // Baskets are tested before the tray, so where they overlap the basket wins.
        for (int side = 0; side < 2; side += 1) {
            if (containsPoint(basketButtons[side], x, y)) {
                return side;
            }
        }
        if (containsPoint(returnButton, x, y)) {
            return -1;
        }
        return -2;
    }

    private boolean containsPoint(View view, float x, float y) {
        // Half-open bounds in this view's coordinates, which match touch coordinates because the
        // children are laid out directly in this view.
        return x >= view.getLeft()
                && x < view.getRight()
                && y >= view.getTop()
                && y < view.getBottom();
    }

    private ImageButton createButton(String tag, String spriteId, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag);
        // FIT_XY stretches the image to the exact size given by measureExactly.
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundColor(Color.TRANSPARENT);
        // Basket and tray sprites are wrapped in ScaledDrawable with their design sizes; every
        // other sprite is drawn as a plain ResourceDrawable.
        Drawable drawable = spriteId.equals("v205:basket:1")
                ? new ScaledDrawable(spriteId, 1540, 800)
                : spriteId.equals("v205:props:3")
                ? new ScaledDrawable(spriteId, 530, 400)
                : new ResourceDrawable(getContext(), spriteId);
        button.setImageDrawable(drawable);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        addView(button);
        return button;
    }

    private TextView createLabel(String value) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(17f);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setIncludeFontPadding(false);
        view.setMaxLines(2);
        addView(view);
        return view;
    }

    private void measureExactly(View view, int width, int height) {
        // Both sizes are clamped to at least 1 px, so tiny widths never produce a zero-size child.
        view.measure(
                MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY)
        );
    }

    private void placeView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    private int dp(float value) {
        // Rounds to the nearest pixel for the current display density.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Draws the sprite at a fixed design size, scaled to fill the bounds.
    public final class ScaledDrawable extends Drawable {
        public final Drawable drawable;
        public final int designWidth;
        public final int designHeight;

        public ScaledDrawable(String spriteId, int designWidth, int designHeight) {
            drawable = new ResourceDrawable(getContext(), spriteId);
            this.designWidth = designWidth;
            this.designHeight = designHeight;
        }

        @Override
        public void draw(Canvas canvas) {
            // The sprite is laid out at its design size and the canvas is scaled to fit the
            // bounds, with independent x and y factors. Example: bounds 440x248 with design
            // 1540x800 give scales of about 0.286 and 0.31.
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(
                    bounds.width() / (float) designWidth,
                    bounds.height() / (float) designHeight
            );
            drawable.setBounds(0, 0, designWidth, designHeight);
            drawable.draw(canvas);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and color filter are forwarded to the wrapped drawable, which does the actual
            // drawing.
            drawable.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            drawable.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Always reported as translucent, whatever the wrapped sprite contains.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
