/*
 * Builds and drives a board on which point pieces, one per entry of the config's "weights" array,
 * are sorted into bins. Row 0 is the unassigned area and rows 1..bins are the bins; the host's
 * values() array gives each piece's bin, with -1 meaning unassigned, and moveToBin performs a
 * move. A piece can be dragged onto a row, or selected by a tap and then sent by tapping a row.
 * When the width limit set through accepts() is narrow and there are more than six pieces, each
 * row's pieces move into a horizontal strip that this panel scrolls from touch input. Every
 * gesture keeps a string snapshot of values() and is dropped when that snapshot changes, and
 * refreshUi re-labels the rows and requests a new layout.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SplitPanelView extends ViewGroup implements IndexCheck {
    /**
     * canInteract gates every tap, drag and move. values() is read on each layout and touch as an
     * array indexed by piece, holding a bin number or -1. A true result from moveToBin clears the
     * current selection.
     */
    public interface SplitHost {
        boolean canInteract();
        JSONArray values();
        boolean moveToBin(int piece, int bin);
    }

    public final JSONObject config;
    public final SplitHost host;
    public final View[] binViews;
    public final TextView[] countLabels;
    public final ImageView[] binIcons;
    public final ImageButton[] pieceButtons;
    /**
     * Row heights worked out in onMeasure or measureCompact and reused by the layout pass, so both
     * passes must agree on them.
     */
    public final int[] binHeights;
    public final Drawable dragIcon;
    public final TextView statusLabel;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Width limit passed in through accepts(); Integer.MAX_VALUE means no limit, and any value
     * under dp(500) makes the layout compact.
     */
    public int maxBins = Integer.MAX_VALUE;
    public int columns;
    public int binSize;
    public boolean compact;
    public boolean expanded;
    public HorizontalScrollView[] strips;
    public LinearLayout[] rows;
    /**
     * Holds the index of the selected piece, not of a bin; -1 means nothing is selected.
     */
    public int selectedBin = -1;
    public int pressedPiece = -1;
    /**
     * -2 is the value binAt returns when no row is hit; -1 cannot serve as "none" because it
     * stands for the unassigned row.
     */
    public int pressedBin = -2;
    public boolean dragging;
    public float touchX;
    public float touchY;
    /**
     * String form of host.values() taken at ACTION_DOWN; a mismatch later in the gesture, here or
     * in refreshUi, cancels it, and it is null while idle.
     */
    public String stateToken;
    public float downX;
    public float downY;
    /**
     * Last x used for strip scrolling, so each move scrolls by the distance since the previous
     * event rather than since the press.
     */
    public float startX;
    public boolean scrolling;
    public int stripIndex = -1;
    /**
     * Set by reset() so that the rest of a cancelled gesture is swallowed until the next
     * ACTION_DOWN.
     */
    public boolean ignoring;
    /**
     * values() string used the last time pieces were put into the strips; an empty value forces
     * setStripMode to fill them again.
     */
    public String valuesKey = "";

    public SplitPanelView(Context context, JSONObject config, SplitHost host) {
        super(context);
        this.config = config;
        this.host = host;
        setWillNotDraw(false);
        setTag("split340-panel");
        // Every per-row array gets bins + 1 slots because slot 0 is the unassigned row; a missing
        // "bins" key yields 0 and leaves only that row.
        int bins = config.optInt("bins");
        binViews = new View[bins + 1];
        countLabels = new TextView[bins + 1];
        binIcons = new ImageView[bins + 1];
        binHeights = new int[bins + 1];
        dragIcon = new ResourceDrawable(context, "v339:toy:2");

        statusLabel = new TextView(context);
        statusLabel.setGravity(Gravity.CENTER);
        statusLabel.setTextSize(17);
        statusLabel.setTextColor(context.getColor(R.color.zz_guided_ink));
        statusLabel.setPadding(dp(4), dp(6), dp(4), dp(6));
        statusLabel.setBackgroundColor(Color.TRANSPARENT);
        statusLabel.setTag("split340-status");
        addView(statusLabel);

        for (int bin = 0; bin <= bins; ++bin) {
            // Slot index minus one gives the bin value this row stands for, so slot 0 maps to -1
            // (unassigned) and slot 2 maps to bin 1.
            int targetBin = bin - 1;
            View view = new View(context);
            view.setTag("pl-bin:" + (targetBin));
            view.setFocusable(true);
            // dispatchTouchEvent consumes every touch itself, so this listener and the piece
            // listener below run only on clicks from other sources, such as accessibility actions.
            view.setOnClickListener(unused -> {
                if (this.host.canInteract() && this.selectedBin >= 0) {
                    this.commitMove(this.selectedBin, targetBin);
                }
            });
            addView(view);
            binViews[bin] = view;

            ImageView icon = new ImageView(context);
            icon.setImageDrawable(new ResourceDrawable(context, "v339:toy:5"));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            binIcons[bin] = icon;
            addView(icon);

            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(15);
            label.setTextColor(context.getColor(R.color.zz_guided_ink));
            label.setIncludeFontPadding(false);
            label.setBackgroundColor(Color.TRANSPARENT);
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            countLabels[bin] = label;
            addView(label);
        }

        // The piece count is the length of "weights"; piece i is the i-th entry of host.values().
        int pieceCount = config.optJSONArray("weights").length();
        pieceButtons = new ImageButton[pieceCount];
        for (int piece = 0; piece < pieceCount; ++piece) {
            ImageButton button = new ImageButton(context);
            button.setTag("pl-piece:" + (piece));
            button.setImageDrawable(new ResourceDrawable(context, "v339:toy:2"));
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setPadding(dp(3), dp(3), dp(3), dp(3));
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setFocusable(true);
            final int pieceIndex = piece;
            button.setOnClickListener(unused -> {
                if (this.host.canInteract()) {
                    this.selectedBin = pieceIndex;
                    this.refreshUi();
                }
            });
            pieceButtons[piece] = button;
            addView(button);
        }
        // Runs last because refreshUi reads every array and view created above.
        refreshUi();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Compact mode follows only the width limit from accepts(), not the measured width.
        compact = maxBins < dp(500);
        // Must run before any measuring because it creates the strips on first use and may switch
        // expanded, which picks the measuring path below.
        setStripMode(compact && pieceButtons.length > 6);
        if (expanded) {
            measureCompact(width);
            return;
        }
        // Left gutter for each row's number, icon and count label; piece buttons start at this x
        // in onLayout.
        int side = dp(compact ? 48 : 76);
        statusLabel.setTextSize(compact ? 13 : 17);
        statusLabel.setPadding(dp(4), dp(compact ? 2 : 6), dp(4), dp(compact ? 2 : 6));
        // Columns are the width left after the gutter and margin, divided by the cell width and
        // clamped to 1..6. Example at density 1, width 400, not compact: (400 - 76 - 12) / 50 = 6.
        columns = Math.max(1, Math.min(6, (width - side - dp(compact ? 8 : 12))
                / dp(compact ? 48 : 50)));
        // Cell size is the space per column clamped between dp(48) and dp(64), or fixed at dp(48)
        // when compact. Example: 312 / 6 = 52.
        binSize = Math.max(dp(48), Math.min(dp(compact ? 48 : 64),
                (width - side - dp(compact ? 8 : 12)) / columns));

        statusLabel.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int[] counts = countPerBin();
        int consumed = statusLabel.getMeasuredHeight() + dp(4);
        for (int bin = 0; bin < binViews.length; ++bin) {
            countLabels[bin].setTextSize(compact ? 12 : 15);
            countLabels[bin].measure(
                    MeasureSpec.makeMeasureSpec(dp(compact ? 44 : 68), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Compact rows reserve room for every piece, so row heights do not change as pieces
            // move; otherwise each row grows with its current count.
            int usedPieces = compact ? pieceButtons.length : counts[bin];
            // Ceiling division: 7 pieces in 5 columns need 2 grid rows, and an empty row still
            // gets 1.
            int rows = Math.max(1, (usedPieces + columns - 1) / columns);
            // The row is tall enough for both its piece grid and its label area. Example: 2 grid
            // rows at cell 48 give 2 * 52 + 12 = 116; row 0 uses a smaller label offset because it
            // shows no bin number.
            binHeights[bin] = Math.max(rows * (binSize + dp(4)) + dp(12),
                    dp(bin == 0 ? 12 : (compact ? 32 : 50))
                            + countLabels[bin].getMeasuredHeight() + dp(12));
            measureExactly(binViews[bin], width - dp(8), binHeights[bin]);
            measureExactly(binIcons[bin], dp(compact ? 40 : 62), dp(compact ? 30 : 46));
            // Same step as the cursor in onLayout (row height + dp(8)), so the measured height
            // covers every row.
            consumed += binHeights[bin] + dp(8);
        }
        for (ImageButton button : pieceButtons) {
            measureExactly(button, binSize, binSize);
        }
        setMeasuredDimension(width, consumed);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (expanded) {
            layoutCompact();
            return;
        }
        // Must equal the gutter used in onMeasure, or pieces would overlap the labels or overflow
        // the columns.
        int side = dp(compact ? 48 : 76);
        int cursor = 0;
        layoutChild(statusLabel, 0, cursor);
        cursor += statusLabel.getMeasuredHeight() + dp(4);
        for (int bin = 0; bin < binViews.length; ++bin) {
            layoutChild(binViews[bin], dp(4), cursor);
            layoutChild(binIcons[bin], dp(7), cursor + dp(5));
            // Row 0 centers its count label vertically; bin rows place it below the bin number and
            // icon.
            layoutChild(countLabels[bin], dp(6), cursor
                    + (bin == 0 ? (binHeights[bin] - countLabels[bin].getMeasuredHeight()) / 2
                    : dp(compact ? 33 : 51)));
            cursor += binHeights[bin] + dp(8);
        }
        // Per-row counter of pieces placed so far, which gives each piece its cell in that row's
        // grid.
        int[] slots = new int[binViews.length];
        for (int piece = 0; piece < pieceButtons.length; ++piece) {
            // Relies on the bin views having just been laid out above, since the piece's y comes
            // from its row's getTop().
            int targetBin = host.values().optInt(piece) + 1;
            // The counter value is a cell number: with 5 columns, cell 7 goes to column 2 of grid
            // row 1.
            int index = slots[targetBin]++;
            layoutChild(pieceButtons[piece],
                    side + (index % columns) * (binSize + dp(compact ? 0 : 2)),
                    binViews[targetBin].getTop() + dp(6)
                            + (index / columns) * (binSize + dp(4)));
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the drop highlight and the dragged icon appear on top of
        // them.
        super.dispatchDraw(canvas);
        if (!dragging || pressedPiece < 0) {
            return;
        }
        int bin = binAt(touchX, touchY);
        if (bin >= -1) {
            // binAt returns the bin value, so adding one gives the row slot; -1 highlights the
            // unassigned row.
            View target = binViews[bin + 1];
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(0xFF4C7D43);
            canvas.drawRoundRect(target.getLeft(), target.getTop(), target.getRight(),
                    target.getBottom(), dp(12), dp(12), paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // The drag icon is a cell-sized square centered on the finger.
        dragIcon.setBounds(Math.round(touchX - binSize / 2F),
                Math.round(touchY - binSize / 2F),
                Math.round(touchX + binSize / 2F),
                Math.round(touchY + binSize / 2F));
        dragIcon.draw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(0xFFFFF7E5);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(16), dp(16), paint);
        for (int bin = 0; bin < binViews.length; ++bin) {
            View view = binViews[bin];
            // Row 0 has its own color and bin rows alternate between two colors.
            paint.setColor(bin == 0 ? 0xFFEFE5D1 : (bin % 2 == 0 ? 0xFFE0EAD1 : 0xFFF4E0B4));
            canvas.drawRoundRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom(),
                    dp(12), dp(12), paint);
            if (bin > 0) {
                paint.setColor(0xFF765332);
                paint.setTextSize(dp(12));
                // Bins are numbered from 1, matching the value + 1 shown in the piece descriptions
                // in refreshUi.
                canvas.drawText(Integer.toString(bin), dp(9), view.getTop() + dp(17), paint);
            }
        }
        // The selection outline is hidden while dragging; in strip mode it is skipped when the
        // piece is scrolled fully out of its strip.
        if (selectedBin >= 0 && !dragging) {
            ImageButton button = pieceButtons[selectedBin];
            Rect r = visibleRect(button);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xFF4C7D43);
            if (isVisibleInStrip(button)) {
                // The save/restore pair confines the strip clip to this outline so later drawing
                // is not clipped.
                int save = canvas.save();
                Rect clip = clipRect(button);
                if (clip != null) {
                    canvas.clipRect(clip);
                }
                canvas.drawRoundRect(r.left, r.top, r.right, r.bottom,
                        dp(9), dp(9), paint);
                canvas.restoreToCount(save);
            }
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // reset() sets ignoring, which is cleared only when interaction is allowed with a
            // single pointer, so any other press makes the whole gesture do nothing.
            reset();
            if (!host.canInteract() || event.getPointerCount() != 1) {
                return true;
            }
            ignoring = false;
            stateToken = host.values().toString();
            downX = touchX = event.getX();
            downY = touchY = event.getY();
            startX = touchX;
            if (expanded) {
                // Remembers which strip the press landed in so a horizontal move can scroll it.
                for (int strip = 0; strip < strips.length; ++strip) {
                    if (hitTest(strips[strip], touchX, touchY)) {
                        stripIndex = strip;
                    }
                }
            }
            // 找出按下的点数牌
            for (int piece = pieceButtons.length - 1; piece >= 0; --piece) {
                // Scans from the last button, which is drawn on top, so the visible one wins if
                // bounds overlap.
                if (hitTest(pieceButtons[piece], touchX, touchY)) {
                    pressedPiece = piece;
                    pieceButtons[piece].setPressed(true);
                    break;
                }
            }
            // 如果用户没有按中点数牌
            if (pressedPiece < 0) {
                // Recorded only when no piece was hit, so a row tap counts only if it starts and
                // ends in the same row.
                pressedBin = binAt(touchX, touchY);
            }
            // Keeps a scrolling parent from taking over a piece drag or a strip swipe.
            if ((pressedPiece >= 0 || stripIndex >= 0) && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        if (ignoring) {
            return true;
        }
        // Drops the gesture when interaction is turned off, when values changed since the press
        // (for example after a move), on cancel, or when a second finger arrives.
        if (!host.canInteract() || !host.values().toString().equals(stateToken)
                || action == MotionEvent.ACTION_CANCEL || action
                == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1) {
            reset();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // A strip scroll starts once horizontal travel passes touch slop and exceeds vertical
            // travel, then continues without further checks; it is tested before dragging, so a
            // sideways swipe on a piece scrolls instead of dragging.
            if (expanded && stripIndex >= 0 && !dragging
                    && (scrolling || (Math.abs(event.getX() - downX)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(event.getX() - downX)
                    > Math.abs(event.getY() - downY)))) {
                scrolling = true;
                if (pressedPiece >= 0) {
                    pieceButtons[pressedPiece].setPressed(false);
                }
                // A finger moving left scrolls the content right: with startX 200 and x 180 the
                // strip scrolls by 20.
                strips[stripIndex].scrollBy(Math.round(startX - event.getX()), 0);
                startX = event.getX();
                invalidate();
                return true;
            }
            // Travel past slop turns a piece press into a drag with a faded source button; without
            // a piece it cancels, so a row tap must not move.
            if (Math.hypot(event.getX() - downX, event.getY() - downY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                if (pressedPiece >= 0) {
                    dragging = true;
                    touchX = event.getX();
                    touchY = event.getY();
                    pieceButtons[pressedPiece].setAlpha(0.25f);
                    invalidate();
                } else {
                    reset();
                }
            }
            return true;
        }
        if (action != MotionEvent.ACTION_UP) {
            return true;
        }
        if (scrolling) {
            reset();
            return true;
        }
        // These values are read before reset() clears them.
        int piece = pressedPiece;
        int bin = binAt(event.getX(), event.getY());
        int startBin = pressedBin;
        boolean wasDragging = dragging;
        // A plain tap selects a piece only if the finger is released still over that button.
        boolean pressedPieceStillDown = piece >= 0
                && hitTest(pieceButtons[piece], event.getX(), event.getY());
        reset();
        // 点击或放手是点数牌
        if (piece >= 0) {
            if (wasDragging) {
                // A drop outside every row (-2) does nothing; a drop on the row the piece already
                // sits in is still passed to the host.
                if (bin >= -1) {
                    commitMove(piece, bin);
                }
            } else if (pressedPieceStillDown) {
                selectedBin = piece;
                refreshUi();
            }
        } else if (bin >= -1 && bin == startBin) {
            // 点击的是篮子
            if (selectedBin >= 0) {
                commitMove(selectedBin, bin);
            }
        }
        return true;
    }

    @Override
    public boolean accepts(int maxWidth) {
        // A non-positive width means no limit. An unchanged limit returns false with no layout
        // work; otherwise the new value is stored so the next onMeasure re-evaluates compact and
        // strip mode.
        int next = maxWidth <= 0 ? Integer.MAX_VALUE : maxWidth;
        if (next == maxBins) {
            return false;
        }
        maxBins = next;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Clears all gesture state and restores the buttons' pressed state and alpha, but keeps the
     * selection. Setting ignoring makes the rest of the current gesture a no-op, and parent
     * interception is handed back.
     */
    public void reset() {
        for (ImageButton button : pieceButtons) {
            button.setPressed(false);
            button.setAlpha(1f);
        }
        pressedPiece = -1;
        pressedBin = -2;
        dragging = false;
        scrolling = false;
        stripIndex = -1;
        ignoring = true;
        stateToken = null;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        // Clearing state here keeps a half-finished drag from leaving a faded button or a blocked
        // parent after detach or focus loss.
        reset();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            reset();
        }
    }

    /**
     * Returns the bin value of the row under the point: -1 for the unassigned row, 0.. for bins,
     * -2 when no row is hit.
     */
    private int binAt(float x, float y) {
        for (int bin = 0; bin < binViews.length; ++bin) {
            if (hitTest(binViews[bin], x, y)) {
                return bin - 1;
            }
        }
        return -2;
    }

    /**
     * The selection clears only when the host accepts the move, so a rejected move keeps the piece
     * selected; the UI is refreshed either way.
     */
    private void commitMove(int piece, int bin) {
        if (host.canInteract() && piece >= 0 && piece < pieceButtons.length
                && host.moveToBin(piece, bin)) {
            selectedBin = -1;
        }
        refreshUi();
    }

    /**
     * Tallies pieces per row slot; with two bins, values [-1, 0, 0] give counts [1, 2, 0].
     */
    public final int[] countPerBin() {
        int[] counts = new int[binViews.length];
        for (int piece = 0; piece < pieceButtons.length; ++piece) {
            ++counts[host.values().optInt(piece) + 1];
        }
        return counts;
    }

    /**
     * Strip-mode measuring: the pieces live inside the strips, so row height is fixed (dp(48) with
     * more than four rows, else dp(56)) and does not depend on piece count.
     */
    public void measureCompact(int width) {
        binSize = dp(48);
        statusLabel.setTextSize(13);
        statusLabel.setPadding(dp(4), dp(2), dp(4), dp(2));
        statusLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = statusLabel.getMeasuredHeight() + dp(4);
        for (int bin = 0; bin < binViews.length; ++bin) {
            binHeights[bin] = dp(binViews.length > 4 ? 48 : 56);
            countLabels[bin].setTextSize(12);
            countLabels[bin].measure(
                    MeasureSpec.makeMeasureSpec(dp(44), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            measureExactly(binViews[bin], width - dp(8), binHeights[bin]);
            measureExactly(binIcons[bin], dp(30), dp(22));
            // Each strip fills the row after a dp(52) gutter, leaving dp(6) on the right, matching
            // its position in layoutCompact.
            measureExactly(strips[bin], width - dp(58), binHeights[bin]);
            height += binHeights[bin] + dp(4);
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Uses the same dp(4) row step as measureCompact, not the dp(8) of the grid layout.
     */
    public void layoutCompact() {
        layoutChild(statusLabel, 0, 0);
        int y = statusLabel.getMeasuredHeight() + dp(4);
        for (int bin = 0; bin < binViews.length; ++bin) {
            layoutChild(binViews[bin], dp(4), y);
            layoutChild(binIcons[bin], dp(12), y + dp(2));
            layoutChild(countLabels[bin], dp(6), y + (bin == 0
                    ? (binHeights[bin] - countLabels[bin].getMeasuredHeight()) / 2 : dp(25)));
            layoutChild(strips[bin], dp(52), y);
            y += binHeights[bin] + dp(4);
        }
    }

    public void setStripMode(boolean enabled) {
        // On the first call (from the first onMeasure) it builds one hidden strip, each holding a
        // horizontal LinearLayout, for every row.
        if (strips == null) {
            strips = new HorizontalScrollView[binViews.length];
            rows = new LinearLayout[binViews.length];
            for (int index = 0; index < strips.length; ++index) {
                strips[index] = new HorizontalScrollView(getContext());
                strips[index].setTag("split340-strip:" + (index));
                strips[index].setContentDescription(
                        index == 0 ? "待分点数牌，左右滑动查看" : "第" + index
                                + "篮点数牌，左右滑动查看");
                strips[index].setHorizontalScrollBarEnabled(true);
                // 点数牌容器不强制撑满可视宽度
                strips[index].setFillViewport(false);
                rows[index] = new LinearLayout(getContext());
                rows[index].setGravity(Gravity.CENTER_VERTICAL);
                rows[index].setPadding(0, dp(binViews.length > 4 ? 0 : 4), 0,
                        dp(binViews.length > 4 ? 0 : 4));
                strips[index].addView(rows[index], new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                addView(strips[index]);
                strips[index].setVisibility(GONE);
            }
        }
        // On a mode change it clears touch state, which refers to the old layout, and empties
        // valuesKey so the strips are refilled below.
        if (expanded != enabled) {
            reset();
            expanded = enabled;
            valuesKey = "";
            for (HorizontalScrollView strip : strips) {
                strip.setVisibility(enabled ? VISIBLE : GONE);
            }
            // When strips are turned off, each button is put back as a direct child of the panel
            // so onLayout can place it in the grid.
            if (!enabled) {
                for (View button : pieceButtons) {
                    if (button.getParent() instanceof ViewGroup) {
                        ((ViewGroup) button.getParent()).removeView(button);
                    }
                    addView(button);
                }
            }
            refreshUi();
        }
        // 数值变化后把点数牌重新放进所在篮子的横条
        if (enabled && !valuesKey.equals(host.values().toString())) {
            valuesKey = host.values().toString();
            for (View button : pieceButtons) {
                if (button.getParent() instanceof ViewGroup) {
                    ((ViewGroup) button.getParent()).removeView(button);
                }
            }
            // Within each strip, pieces appear in increasing piece order as fixed dp(48) squares.
            for (int piece = 0; piece < pieceButtons.length; ++piece) {
                rows[host.values().optInt(piece) + 1].addView(pieceButtons[piece],
                        new LinearLayout.LayoutParams(dp(48), dp(48)));
            }
        }
    }

    public void refreshUi() {
        if (host.canInteract()) {
            // A gesture is cancelled when values changed since its press or when interaction is
            // turned off.
            if (stateToken != null && !stateToken.equals(host.values().toString())) {
                reset();
            }
        } else {
            reset();
        }
        int[] counts = countPerBin();
        statusLabel.setText(selectedBin < 0
                ? expanded ? "滑动找牌，点牌再点篮子" : "把点数牌分进篮子"
                : "选个篮子，也能搬过去");
        for (int bin = 0; bin < binViews.length; ++bin) {
            boolean unassigned = bin == 0;
            // Bin labels show the count alone for a free partition, otherwise count/target from
            // "targets": 2 pieces with target 3 gives "2/3".
            countLabels[bin].setText(unassigned ? "待分\n" + counts[bin]
                    : (config.optBoolean("freePartition")
                    ? Integer.toString(counts[bin])
                    : counts[bin] + "/"
                    + config.optJSONArray("targets").optInt(bin - 1)));
            binViews[bin].setEnabled(host.canInteract());
            binViews[bin].setContentDescription(unassigned
                    ? "待分区，" + counts[bin] + "个点数牌，点此放回"
                    : "第" + bin + "篮，已有" + counts[bin] + "个点"
                    + (config.optBoolean("freePartition") ? ""
                    : "，需要" + config.optJSONArray("targets").optInt(bin - 1) + "个")
                    + "，点此放入选中的点数牌");
            // INVISIBLE hides the icon in the unassigned row while keeping the space it was
            // measured for.
            binIcons[bin].setVisibility(unassigned ? INVISIBLE : VISIBLE);
        }
        for (int piece = 0; piece < pieceButtons.length; ++piece) {
            int bin = host.values().optInt(piece);
            pieceButtons[piece].setEnabled(host.canInteract());
            pieceButtons[piece].setContentDescription("点数牌" + (piece + 1)
                    + "，一个点，在" + (bin < 0 ? "待分区" : "第" + (bin + 1) + "篮"));
        }
        // A relayout is requested because row heights and piece positions depend on the counts
        // just changed.
        requestLayout();
        invalidate();
    }

    private boolean hitTest(View view, float x, float y) {
        Rect visible = visibleRect(view);
        Rect clip = clipRect(view);
        // The point must lie inside the view, inside its strip's visible area when it has one, and
        // the view must count as visible; coordinates are truncated to int.
        return visible.contains((int) x, (int) y)
                && (clip == null || clip.contains((int) x, (int) y))
                && isVisibleInStrip(view);
    }

    public Rect visibleRect(View view) {
        Rect rect = new Rect();
        // getDrawingRect includes the view's scroll, and the offset call maps through every
        // ancestor's position and scroll, so a button in a scrolled strip gets its on-screen
        // position in panel coordinates.
        view.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    public Rect clipRect(View view) {
        ViewParent parent = view.getParent();
        // A clip is returned only for a button inside a strip row while strip mode is on; it is
        // the strip's visible rectangle.
        if (expanded && parent instanceof View && parent.getParent()
                instanceof HorizontalScrollView) {
            return visibleRect((View) parent.getParent());
        }
        return null;
    }

    public boolean isVisibleInStrip(View view) {
        // Direct children use their visibility flag; buttons inside a strip count as visible when
        // they overlap the strip's visible area.
        if (!expanded || view.getParent() == this) {
            return view.getVisibility() == View.VISIBLE;
        }
        Rect bounds = visibleRect(view);
        ViewParent parent = view.getParent();
        return !(parent instanceof View && parent.getParent()
                instanceof HorizontalScrollView)
                || Rect.intersects(bounds, visibleRect((View) parent.getParent()));
    }

    private void layoutChild(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    private void measureExactly(View view, int width, int height) {
        // Sizes are raised to at least 1 pixel, so a width left negative by a narrow panel still
        // gives a valid exact spec.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    private int dp(float value) {
        // Scales by screen density and rounds: at density 2.5, dp(3) gives 7.5, which rounds to 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
