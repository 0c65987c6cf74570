/*
 * Shows a square board, a tray of puzzle pieces, a remove button and a status line, and sends
 * every placement to a PuzzleGame that owns the placement values. Each refresh reads
 * game.values(), which holds one entry per piece: a cell index, or a negative value for the tray.
 * It then updates enabled states and spoken descriptions and requests layout. onMeasure and
 * onLayout use those same values to put each piece at its board cell or in an equal tray slot. All
 * touch input goes through dispatchTouchEvent, where a down press is followed by either a drag
 * drawn in dispatchDraw or a tap, and a string key taken at the down press drops the touch if
 * values or selection change mid-gesture.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PuzzlePanel extends ViewGroup implements IndexCheck, ViewCoachHint.HintTarget {
  /**
   * placePiece receives a board cell index, or -1 to return the piece to the tray; its boolean
   * result is not read by this panel. values() is read with optInt, so a missing entry reads as 0,
   * which is a placement at cell 0.
   */
  public interface PuzzleGame {
    boolean placePiece(int piece, int cell);
    JSONArray values();
    boolean isInputEnabled();
    boolean isPlaying();
  }

  public final JSONObject puzzle;
  public final PuzzleGame game;
  public final int size;
  public final WoodFrameRenderer renderer;
  public final Drawable beaverDrawable;
  public final Drawable frameDrawable;
  public final ImageButton[] cellButtons;
  public final PieceView[] pieceViews;
  public final ImageButton removeButton;
  public final TextView statusText;
  /**
   * Integer.MAX_VALUE means no limit; accepts() sets it. onMeasure spends it against the stacked
   * heights of frame, tray and status, not against horizontal sizes.
   */
  public int maxWidth = Integer.MAX_VALUE;
  public final Rect boardRect = new Rect();
  public final Rect trayRect = new Rect();
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  public int boardLeft;
  public int boardWidth;
  public int cellSize;
  public int selectedPiece = -1;
  /**
   * Multiplier folded into every dpToPx result; onMeasure recomputes it on each pass, always
   * within 1 to 1.45.
   */
  public float scale = 1f;
  public int dragPiece = -1;
  public float touchX;
  public float touchY;
  /**
   * Grab point in cell units from the dragged piece's drawn origin, e.g. a press 1.5 cells right
   * and 0.5 cells down gives (1.5, 0.5); cellForPoint and dispatchDraw subtract it so the piece
   * keeps the same spot under the finger.
   */
  public float grabOffsetX;
  public float grabOffsetY;
  public float downX;
  public float downY;
  public int downCell = -1;
  public View pressedView;
  public boolean dragging;
  /**
   * -1 whenever no gesture is being tracked; later events of an untracked gesture are swallowed.
   */
  public int pointerId = -1;
  /**
   * stateKey() snapshot taken at the down press, used to abort the gesture once placements or
   * selection change.
   */
  public String startKey;

  public PuzzlePanel(Context context, JSONObject puzzle, PuzzleGame game) {
    super(context);
    this.puzzle = puzzle;
    this.game = game;
    this.size = puzzle.optInt("size");
    setTag("puzzle361-panel");
    // ViewGroup skips onDraw by default; without this the board, frame and tray backgrounds would
    // not paint.
    setWillNotDraw(false);
    this.renderer = new WoodFrameRenderer(context);
    this.beaverDrawable = new ResourceDrawable(context, "v361:beaver");
    this.frameDrawable = new ResourceDrawable(context, "v361:frame");
    cellButtons = new ImageButton[size * size];
    // Despite its name, row runs over every cell index in row-major order, 0 to size*size-1.
    for (int row = 0; row < size * size; row++) {
      ImageButton button = new ImageButton(context);
      button.setTag("pl-cell:" + row);
      button.setPadding(0, 0, 0, 0);
      button.setBackgroundColor(Color.TRANSPARENT);
      final int cell = row;
      button.setOnClickListener(v -> onCellClicked(cell));
      cellButtons[row] = button;
      addView(button);
    }
    JSONArray pieces = puzzle.optJSONArray("pieces");
    pieceViews = new PieceView[pieces.length()];
    for (int piece = 0; piece < pieceViews.length; piece++) {
      PieceView view = new PieceView(context, piece);
      view.setTag("pl-piece:" + piece);
      view.setFocusable(true);
      final int pieceIndex = piece;
      // Children never receive touches from this panel, so this listener runs only when
      // performClick is invoked on the piece view directly.
      view.setOnClickListener(v -> {
        if (game.isInputEnabled() && !isLocked(pieceIndex)) {
          selectedPiece = pieceIndex;
          refresh();
        }
      });
      pieceViews[piece] = view;
      addView(view);
    }
    removeButton = new ImageButton(context);
    removeButton.setTag("pl-remove");
    removeButton.setImageDrawable(new ForestActionIcon(context, ForestActionIcon.ForestAction.REMOVE));
    removeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    removeButton.setPadding(0, 0, 0, 0);
    removeButton.setBackgroundColor(Color.TRANSPARENT);
    removeButton.setContentDescription("把选中的拼片放回托盘");
    removeButton.setOnClickListener(v -> {
      // -1 sends the selected piece back to the tray.
      if (game.isInputEnabled() && selectedPiece >= 0 && !isLocked(selectedPiece)) {
        tryPlace(selectedPiece, -1);
      }
    });
    addView(removeButton);
    statusText = new TextView(context);
    statusText.setTag("puzzle361-status");
    statusText.setGravity(Gravity.CENTER);
    statusText.setTextSize(11);
    statusText.setTextColor(0xFF315B4C);
    statusText.setIncludeFontPadding(false);
    statusText.setBackgroundColor(Color.TRANSPARENT);
    addView(statusText);
    refresh();
  }

  public void refresh() {
    // Drops an in-progress gesture if input was disabled or the game state moved on since the down
    // press.
    if (pointerId >= 0 && (!game.isInputEnabled() || !stateKey().equals(startKey))) resetTouch();
    int[] occupancy = PuzzleTiles.buildOccupancy(puzzle, game.values());
    for (int i = 0; i < cellButtons.length; i++) {
      cellButtons[i].setEnabled(game.isInputEnabled());
      // Row and column are 1-based, e.g. cell 7 on a size-3 board reads row 3, column 2, followed
      // by empty or the occupying piece number.
      cellButtons[i].setContentDescription("第" + (i / size + 1) + "行，第"
          + (i % size + 1) + "格，" + (occupancy[i] < 0 ? "空位" : "拼片" + (occupancy[i] + 1)));
    }
    for (int i = 0; i < pieceViews.length; i++) {
      pieceViews[i].setEnabled(game.isInputEnabled() && !isLocked(i));
      pieceViews[i].setSelected(selectedPiece == i);
      pieceViews[i].setContentDescription("拼片" + (i + 1) + "，"
          + puzzle.optJSONArray("pieces").optJSONArray(i).length() + "格"
          + (game.values().optInt(i) < 0 ? "，在托盘" : "，已放入轮廓")
          + (isLocked(i) ? "，固定不动" : ""));
      pieceViews[i].invalidate();
    }
    // Enabled only for a selected, unlocked piece that currently sits on the board, since
    // returning a tray piece to the tray has no effect.
    removeButton.setEnabled(game.isInputEnabled() && selectedPiece >= 0 && !isLocked(selectedPiece)
        && game.values().optInt(selectedPiece) >= 0);
    removeButton.setAlpha(removeButton.isEnabled() ? 1f : 0.3f);
    // Empty while the game reports playing; otherwise the solved message wins over the two
    // selection hints.
    statusText.setText(game.isPlaying() ? "" : PlayLabWorkshopView.isRoundSolved(puzzle, game.values()) ? "拼满了，检查一下"
        : selectedPiece < 0 ? "拿起拼片，填满方框" : "拖进去，或点一个空位");
    // Piece sizes and positions depend on values, so any change needs a fresh measure and layout.
    requestLayout();
    invalidate();
  }

  // Returns -1 over the tray and -2 outside the board.
  public int cellForPoint(float x, float y) {
    if (trayRect.contains((int) x, (int) y)) return -1;
    if (!boardRect.contains((int) x, (int) y)) return -2;
    // Rounds to the nearest cell after removing the grab offset, e.g. cellSize 100, grabOffsetX
    // 1.4, x 250 past the board left gives 2.5 − 1.4 = 1.1, so column 1.
    int col = Math.round((x - boardRect.left) / (float) cellSize - grabOffsetX);
    int row = Math.round((y - boardRect.top) / (float) cellSize - grabOffsetY);
    return col < 0 || row < 0 || col >= size || row >= size ? -2 : row * size + col;
  }

  @Override public PointF getOffset() { return TouchUtils.getStartPoint(this); }
  /**
   * Points the hint at the first unlocked piece still in the tray, otherwise at the selected
   * unlocked piece; null when input is disabled or neither exists.
   */
  @Override public View getView() {
    if (!game.isInputEnabled()) return null;
    for (int i = 0; i < pieceViews.length; i++) {
      if (!isLocked(i) && game.values().optInt(i) < 0) return pieceViews[i];
    }
    return selectedPiece >= 0 && selectedPiece < pieceViews.length && !isLocked(selectedPiece) ? pieceViews[selectedPiece] : null;
  }
  @Override public PointF getLeadPoint() { return null; }
  @Override public boolean isAnimated() { return true; }
  @Override public PointF getTrailPoint(float t) { return TouchUtils.getOffset(this, t); }
  @Override public PointF getPointAt(float t) {
    View target = getView();
    return target == null ? null : PointHelper.arcPoint(target, t);
  }
  @Override public boolean isActive() { return true; }
  @Override public void perform() { TouchUtils.clearGesture(this); }

  @Override public void onMeasure(int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec);
    float density = getResources().getDisplayMetrics().density;
    boolean compact = maxWidth < Math.round(360f * density);
    // Fits a 320dp design to the width, e.g. 928px at density 2 gives 928/640 = 1.45, the upper
    // clamp.
    scale = Math.max(1f, Math.min(1.45f, width / (density * 320f)));
    if (compact) {
      float status = Math.max(26f, getResources().getConfiguration().fontScale *
          11f * 1.5f + 6f);
      // E.g. size 4 at font scale 1: status is max(26, 22.5) = 26, so 192·1.22 + 24 + 48 + 26 + 20
      // ≈ 352.24, and scale may not exceed maxWidth/(density·352.24), though never below 1.
      float neededHeight = Math.max(150, size * 48) * 1.22f + 16f * 1.5f + 32f * 1.5f + status + 20f;
      scale = Math.max(1f, Math.min(scale, maxWidth / (density * neededHeight)));
    }
    // Set before font spacing is read at the next step, so the status height follows the new
    // scale.
    statusText.setTextSize(11f * scale);
    boardWidth = Math.min(width, dpToPx(320f));
    boardLeft = (width - boardWidth) / 2;
    int statusHeight = Math.max(dpToPx(26f),
        Math.round(statusText.getPaint().getFontSpacing() + dpToPx(6f)));
    int frameTop = dpToPx(compact ? 24f : 36f);
    int trayHeight = dpToPx(compact ? 48f : 64f);
    // Caps the frame at 150dp and keeps 100dp of the board width free; with the 36dp right margin
    // this leaves room on the left for the beaver drawing and remove button.
    int frameWidth = Math.min(dpToPx(150f), boardWidth - dpToPx(100f));
    if (maxWidth != Integer.MAX_VALUE) {
      // Divided by 1.22 because the tray begins 0.22 frame heights below the board; the floor of
      // size·48dp keeps cells at least 48dp even when the budget is smaller.
      int boardMax = Math.round((maxWidth - frameTop - trayHeight - statusHeight - dpToPx(24f)) / 1.22f);
      frameWidth = Math.min(frameWidth, Math.max(size * dpToPx(48f), boardMax));
    }
    // Integer division makes the board an exact grid, e.g. frameWidth 301 with size 4 gives 75px
    // cells and a 300px board.
    cellSize = frameWidth / size;
    int frameHeight = cellSize * size;
    // Square board aligned 36dp in from the right edge of the content area.
    boardRect.set(boardLeft + boardWidth - dpToPx(36f) - frameHeight, frameTop,
        boardLeft + boardWidth - dpToPx(36f), frameTop + frameHeight);
    int trayTop = boardRect.bottom + Math.round(frameHeight * 0.22f) + dpToPx(8f);
    trayRect.set(boardLeft + dpToPx(8f), trayTop, boardLeft + boardWidth - dpToPx(8f),
        trayTop + trayHeight);
    setMeasuredDimension(width, trayRect.bottom + statusHeight + dpToPx(8f));
    for (ImageButton cellButton : cellButtons) measureExactly(cellButton, cellSize, cellSize);
    for (PieceView piece : pieceViews) {
      int cell = game.values().optInt(piece.index);
      // Placed pieces take their bounding box in board cells; tray pieces get an equal share of
      // the tray width less 8dp and the full tray height.
      measureExactly(piece, cell >= 0 ? piece.cols * cellSize
          : trayRect.width() / pieceViews.length - dpToPx(8f),
          cell >= 0 ? piece.rows * cellSize : trayRect.height());
    }
    measureExactly(removeButton, dpToPx(48f), dpToPx(48f));
    measureExactly(statusText, boardWidth - dpToPx(16f), statusHeight);
  }

  @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < cellButtons.length; i++) {
      layoutAt(cellButtons[i], boardRect.left + (i % size) * cellSize,
          boardRect.top + (i / size) * cellSize);
    }
    for (PieceView piece : pieceViews) {
      int cell = game.values().optInt(piece.index);
      // The 4dp offset centres the 8dp-narrower piece in its tray slot, leaving 4dp on each side.
      int x = cell >= 0 ? boardRect.left + (cell % size) * cellSize
          : trayRect.left + piece.index * trayRect.width() / pieceViews.length + dpToPx(4f);
      int y = cell >= 0 ? boardRect.top + (cell / size) * cellSize : trayRect.top;
      layoutAt(piece, x, y);
    }
    // Aims 101dp below the board top, pulled up so the 48dp button ends within the board; on a
    // board shorter than 48dp the outer max keeps it at the board top.
    layoutAt(removeButton, boardLeft + dpToPx(12f),
        Math.max(boardRect.top, Math.min(boardRect.bottom - dpToPx(48f),
        boardRect.top + dpToPx(101f))));
    layoutAt(statusText, boardLeft + dpToPx(8f), trayRect.bottom + dpToPx(4f));
  }

  @Override public void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (!dragging || dragPiece < 0) return;
    // The floating copy is drawn at 180/255 opacity above all children, positioned so the grab
    // point stays under the finger.
    int saveCount = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 180);
    pieceViews[dragPiece].drawPiece(canvas, touchX - grabOffsetX * cellSize,
        touchY - grabOffsetY * cellSize, cellSize, true);
    canvas.restoreToCount(saveCount);
    int target = cellForPoint(touchX, touchY);
    // Highlights only over a board cell; over the tray or outside nothing is marked.
    if (target < 0) return;
    // A result of 0 from checkPlacement counts as a legal drop and paints green; anything else
    // paints red with a cross in each cell.
    boolean valid = PuzzleTiles.checkPlacement(puzzle, game.values(), dragPiece, target) == 0;
    paint.setColor(valid ? 0x88448766 : 0x99C85845);
    for (int cell : PuzzleTiles.getPieceCells(puzzle, dragPiece, target)) {
      float x = boardRect.left + cell % size * cellSize;
      float y = boardRect.top + cell / size * cellSize;
      canvas.drawRect(x, y, x + cellSize, y + cellSize, paint);
      if (!valid) {
        paint.setColor(0xFFA73931);
        paint.setStrokeWidth(dpToPx(2f));
        canvas.drawLine(x + dpToPx(8f), y + dpToPx(8f), x + cellSize - dpToPx(8f),
            y + cellSize - dpToPx(8f), paint);
        canvas.drawLine(x + dpToPx(8f), y + cellSize - dpToPx(8f),
            x + cellSize - dpToPx(8f), y + dpToPx(8f), paint);
        // Restores the fill colour that the cross overwrote, for the next cell's square.
        paint.setColor(0x99C85845);
      }
    }
  }

  /**
   * Never calls super, so children get no touch events; every event is consumed here.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // Clears anything a previous gesture left pressed, dimmed or tracked.
      resetTouch();
      if (!game.isInputEnabled()) return true;
      touchX = downX = event.getX(); touchY = downY = event.getY(); pointerId = event.getPointerId(0);
      startKey = stateKey();
      if (removeButton.isEnabled() && isPointInView(removeButton, downX, downY)) {
        pressedView = removeButton; removeButton.setPressed(true); removeButton.setAlpha(0.6f);
      } else {
        // Scans from the last piece because later children draw on top, so the visible piece wins.
        for (int i = pieceViews.length - 1; i >= 0; i--) {
          if (isLocked(i) || !pieceViews[i].hitTest(downX, downY)) continue;
          dragPiece = i; PieceView piece = pieceViews[i];
          // Uses the piece's own cell size, which for tray pieces is the smaller fitted size, so
          // the offset stays in cell units whether the piece lies in the tray or on the board.
          grabOffsetX = (downX - piece.getLeft() - piece.offsetX()) / piece.cellSize();
          grabOffsetY = (downY - piece.getTop() - piece.offsetY()) / piece.cellSize();
          piece.setPressed(true); break;
        }
        if (dragPiece < 0) downCell = cellAt(downX, downY);
      }
      // Stops an enclosing scroller from stealing a piece drag; taps on cells leave interception
      // allowed.
      if (dragPiece >= 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
      return true;
    }
    if (pointerId < 0) return true;
    // Any second finger, pointer change, cancel or state change abandons the whole gesture.
    if (!game.isInputEnabled() || !stateKey().equals(startKey) ||
        event.getPointerCount() > 1 || event.getPointerId(0) != pointerId ||
        action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
      resetTouch();
    } else if (action == MotionEvent.ACTION_MOVE) {
      double distance = Math.hypot(event.getX() - downX, event.getY() - downY);
      // Within the touch slop the press stays a tap; beyond it a piece press becomes a drag, while
      // a cell or button press is cancelled.
      if (distance > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
        if (dragPiece >= 0) {
          dragging = true; touchX = event.getX(); touchY = event.getY();
          // The real view is dimmed while dispatchDraw paints the floating copy.
          pieceViews[dragPiece].setAlpha(0.25f); invalidate();
        } else resetTouch();
      }
    } else if (action == MotionEvent.ACTION_UP) {
      // Copied first because resetTouch clears all gesture fields.
      int piece = dragPiece, cell = downCell;
      int targetCell = piece >= 0 ? cellForPoint(event.getX(), event.getY()) : -2;
      View released = pressedView; boolean wasDragging = dragging;
      boolean selectable = piece >= 0 && pieceViews[piece].hitTest(event.getX(), event.getY());
      resetTouch();
      // The same check as in onCellClicked and tryPlace, repeated here so the selection is not
      // changed when input is disabled.
      if (!game.isInputEnabled()) return true;
      if (released != null && isPointInView(released, event.getX(), event.getY())) released.performClick();
      else if (piece >= 0) {
        // A drag dropped on a cell or the tray (≥ -1) places; one released outside the board (-2)
        // is just cancelled. A tap selects only if released still on the piece.
        if (wasDragging && targetCell >= -1) { selectedPiece = piece; tryPlace(piece, targetCell); }
        else if (!wasDragging && selectable) { selectedPiece = piece; refresh(); }
      } else if (cell >= 0 && cellAt(event.getX(), event.getY()) == cell) onCellClicked(cell);
    }
    return true;
  }


  @Override public boolean accepts(int width) {
    // Zero or negative means unlimited; returning false on an unchanged value avoids a needless
    // layout pass.
    int next = width > 0 ? width : Integer.MAX_VALUE;
    if (next == maxWidth) return false;
    maxWidth = next;
    LayoutRequester.forceLayoutUpTree(this);
    return true;
  }

  /**
   * Keeps a piece from staying pressed or dimmed after the gesture can no longer finish.
   */
  @Override public void onDetachedFromWindow() { resetTouch(); super.onDetachedFromWindow(); }

  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (!focused) resetTouch();
  }

  @Override public void onDraw(Canvas canvas) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFFFFAE9);
    canvas.drawRoundRect(boardLeft, 0, boardLeft + boardWidth, getHeight(),
        dpToPx(18f), dpToPx(18f), paint);
    drawScaled(canvas, beaverDrawable, boardLeft + dpToPx(3f), boardRect.top,
        dpToPx(66f), dpToPx(90f));
    float logical = boardRect.width();
    canvas.save();
    // Maps art coordinates so point (108, 94) lands on the board's top-left and 522 by 492 art
    // units span the board, placing the 730 by 693 frame art around it.
    canvas.translate(boardRect.left - 108f * logical / 522f,
        boardRect.top - 94f * logical / 492f);
    canvas.scale(logical / 522f, logical / 492f);
    frameDrawable.setBounds(0, 0, 730, 693); frameDrawable.draw(canvas);
    canvas.restore();
    paint.setColor(0xFFEADAB8); canvas.drawRect(boardRect, paint);
    paint.setColor(0xFFC4B68D); paint.setStrokeWidth(dpToPx(1f));
    // Draws only interior grid lines, i from 1 to size−1; the board edges are left to the frame.
    for (int i = 1; i < size; i++) {
      canvas.drawLine(boardRect.left + i * cellSize, boardRect.top,
          boardRect.left + i * cellSize, boardRect.bottom, paint);
      canvas.drawLine(boardRect.left, boardRect.top + i * cellSize,
          boardRect.right, boardRect.top + i * cellSize, paint);
    }
    paint.setColor(0xFFF0E4C8);
    canvas.drawRoundRect(trayRect.left, trayRect.top, trayRect.right, trayRect.bottom,
        dpToPx(12f), dpToPx(12f), paint);
  }

  public final void drawScaled(Canvas canvas, Drawable drawable, float x, float y, float width, float height) {
    drawable.setBounds(Math.round(x), Math.round(y), Math.round(x + width), Math.round(y + height));
    drawable.draw(canvas);
  }

  private void tryPlace(int piece, int cell) {
    if (!game.isInputEnabled() || isLocked(piece)) return;
    // The panel refreshes whether or not the game accepted the move, so the views always mirror
    // values().
    game.placePiece(piece, cell);
    refresh();
  }
  private void onCellClicked(int cell) {
    if (!game.isInputEnabled()) return;
    if (selectedPiece >= 0) tryPlace(selectedPiece, cell);
    else {
      int[] occupancy = PuzzleTiles.buildOccupancy(puzzle, game.values());
      int piece = occupancy[cell];
      // With no selection, tapping an unlocked piece's cell selects it; tapping a locked piece
      // does nothing.
      if (piece >= 0 && !isLocked(piece)) { selectedPiece = piece; refresh(); }
      else if (piece < 0) PanelHelper.stopPanelAbove(this);
    }
  }
  private int cellAt(float x, float y) {
    // Truncates instead of rounding and ignores the grab offset, unlike cellForPoint; returns -1
    // anywhere outside the board.
    if (boardRect.contains((int) x, (int) y)) return (int) ((y - boardRect.top) / cellSize) * size +
        (int) ((x - boardRect.left) / cellSize);
    return -1;
  }
  private boolean isPointInView(View view, float x, float y) {
    return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() &&
        y < view.getBottom();
  }
  private boolean isLocked(int piece) {
    // A missing lockedPieces array means no piece is locked; the list is scanned on every call.
    JSONArray locked = puzzle.optJSONArray("lockedPieces");
    for (int i = 0; locked != null && i < locked.length(); i++)
      if (locked.optInt(i) == piece) return true;
    return false;
  }
  private int dpToPx(float dp) {
    // Includes scale, so every layout dimension grows with the fitted scale.
    return Math.round(dp * getResources().getDisplayMetrics().density * scale);
  }
  /**
   * E.g. values [3,-1,0] with piece 1 selected gives "[3,-1,0]/1"; any placement or selection
   * change alters it.
   */
  private String stateKey() { return game.values().toString() + "/" + selectedPiece; }
  public void resetTouch() {
    for (View view : pieceViews) { view.setPressed(false); view.setAlpha(1f); }
    if (pressedView != null) pressedView.setPressed(false);
    // Recomputed because a pressed remove button was set to 0.6 alpha at the down press.
    removeButton.setAlpha(removeButton.isEnabled() ? 1f : 0.3f);
    dragPiece = downCell = pointerId = -1; pressedView = null; dragging = false;
    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    invalidate();
  }
  public final void layoutAt(View view, int x, int y) {
    view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
  }
  private void measureExactly(View view, int width, int height) {
    // Clamps to at least 1px so a zero or negative computed size still yields a valid exact spec.
    view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
  }

  public final class PieceView extends View {
    public final int index;
    public final JSONArray cells;
    /**
     * Board-sized grid with 0 on the piece's own cells and -1 elsewhere, used for edge masks and
     * hit testing; each [col, row] pair must fall within the board or the index overruns it.
     */
    public final int[] occupied;
    public final int cols;
    public final int rows;

    public PieceView(Context context, int index) {
      super(context);
      this.index = index;
      cells = puzzle.optJSONArray("pieces").optJSONArray(index);
      occupied = new int[size * size];
      Arrays.fill(occupied, -1);
      // Starting at 1 keeps the bounding box at least one cell even for an empty cell list.
      int maxCol = 1, maxRow = 1;
      for (int i = 0; i < cells.length(); i++) {
        JSONArray cell = cells.optJSONArray(i);
        maxCol = Math.max(maxCol, cell.optInt(0) + 1);
        maxRow = Math.max(maxRow, cell.optInt(1) + 1);
        occupied[cell.optInt(1) * size + cell.optInt(0)] = 0;
      }
      cols = maxCol; rows = maxRow;
    }

    @Override public void onDraw(Canvas canvas) {
      drawPiece(canvas, offsetX(), offsetY(), cellSize(), isSelected() || isPressed());
    }

    public void drawPiece(Canvas canvas, float originX, float originY, float drawCellSize,
        boolean selected) {
      for (int i = 0; i < cells.length(); i++) {
        JSONArray cell = cells.optJSONArray(i);
        int col = cell.optInt(0), row = cell.optInt(1);
        // Each cell is drawn with an edge mask from the piece's own shape, so shared edges inside
        // the piece can be treated differently from outer edges.
        renderer.draw(canvas, originX + col * drawCellSize, originY + row * drawCellSize,
            originX + (col + 1) * drawCellSize, originY + (row + 1) * drawCellSize,
            PuzzleTiles.edgeMask(occupied, size, row * size + col), PlayLabWorkshopView.binColor(getContext(), index),
            selected);
      }
      paint.setColor(PlayLabWorkshopView.binTextColor(getContext(), index));
      // The marker dot is at least 2dp scaled, or 5.5% of a cell on larger cells, and is placed
      // near the top-left corner of the piece's origin cell.
      float radius = Math.max(scaledDp(PuzzlePanel.this, 2f), drawCellSize * 0.055f);
      canvas.drawCircle(originX + drawCellSize * 0.22f, originY + drawCellSize * 0.22f,
          radius, paint);
    }

    public float cellSize() {
      if (game.values().optInt(index) >= 0) return PuzzlePanel.this.cellSize;
      // Tray pieces fit their bounding box inside the view less 12dp, e.g. a 100×96px view, 24px
      // inset, 3 columns by 2 rows gives min(76/3, 72/2) ≈ 25.3px.
      return Math.min((float) (getWidth() - scaledDp(PuzzlePanel.this, 12f)) / cols,
          (float) (getHeight() - scaledDp(PuzzlePanel.this, 12f)) / rows);
    }

    public float offsetX() { return (getWidth() - cols * cellSize()) / 2f; }
    public float offsetY() { return (getHeight() - rows * cellSize()) / 2f; }

    public boolean hitTest(float x, float y) {
      // Coordinates are in panel space. A tray piece is hit anywhere in its view; a placed piece
      // only on its own cells, so touches in the gaps of a non-rectangular shape reach pieces
      // below or the cell.
      if (game.values().optInt(index) < 0) return isPointInView(PuzzlePanel.this, this, x, y);
      float column = (x - getLeft() - offsetX()) / cellSize();
      float row = (y - getTop() - offsetY()) / cellSize();
      int col = (int) Math.floor(column), r = (int) Math.floor(row);
      return column >= 0 && row >= 0 && col < cols && r < rows &&
          occupied[r * size + col] >= 0;
    }
  }

  public static int scaledDp(PuzzlePanel panel, float dp) {
    // Gives the inner view access to the panel's private scaled dp conversion.
    return panel.dpToPx(dp);
  }

  public static boolean isPointInView(PuzzlePanel panel, View view, float x, float y) {
    return panel.isPointInView(view, x, y);
  }
}
