/*
 * Builds a vertical panel of rows from one snapshot of the controller's state array: a shelf of
 * book covers, an inspect panel for the current book with tag buttons, then either query results
 * or move choices, and a revise button. The array is read by fixed slots: 0 current book, 1
 * heard-book bitmask, 2 recommended flag, 3 query bitmask, 4 revise flag, 5 selected query, then
 * one tag mask per book from slot 6, then one move choice per book. Every tap passes through
 * bindClick, and changes go back through host.commit or controller callbacks.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

public final class GuideLibraryView extends LinearLayout {
  public final LibraryLabModule controller;
  /**
   * Read once here; layout and drawing use this array, while hintFor and the click gate read
   * host.values() instead.
   */
  public final JSONArray progress;
  public final JSONArray books;
  public final int currentBook;
  public final boolean recommended;
  public final boolean advancedMode;
  /**
   * The state's string form at build time; bindClick compares it with the live host values, so
   * taps on a view built for older state do nothing.
   */
  public final String stateKey;
  /**
   * Bumped on detach and on focus loss; a press begun under one count cannot complete under
   * another.
   */
  public int staleCount;
  /**
   * While false, taps are dropped and new presses start unpressed.
   */
  public boolean focused = true;

  public GuideLibraryView(LibraryLabModule controller) {
    super(controller.getContext());
    this.controller = controller;
    progress = controller.copyState();
    books = controller.config.optJSONArray("books");
    // optInt gives 0 for a missing slot, so an empty state selects book 0, counts nothing as heard
    // and leaves recommended off.
    currentBook = progress.optInt(0);
    recommended = progress.optInt(2) == 1;
    advancedMode = controller.isMigrateMode();
    stateKey = progress.toString();
    setOrientation(VERTICAL);
    LinearLayout shelf = newRow();
    for (int index = 0; index < books.length(); index++) {
      final int bookIndex = index;
      BookCoverView cover = new BookCoverView(index, false);
      cover.setTag("library-book:" + index);
      bindClick(cover, () -> onBookPicked(bookIndex));
      LayoutParams params = new LayoutParams(0, toPixels(84), 1f);
      params.setMargins(toPixels(3), toPixels(2), toPixels(3), toPixels(2));
      shelf.addView(cover, params);
    }
    // The inspect panel shows in migrate mode or when slot 5 is negative; a missing slot 5 reads
    // as 0, counts as query 0 and hides the panel in basic mode.
    if (advancedMode || progress.optInt(5) < 0) {
      LinearLayout row = newRow();
      BookCoverView cover = new BookCoverView(currentBook, true);
      cover.setTag("library-inspect");
      bindClick(cover, controller::readDetail);
      row.addView(cover, new LayoutParams(toPixels(94), toPixels(106)));
      LinearLayout textColumn = new LinearLayout(getContext());
      textColumn.setOrientation(VERTICAL);
      textColumn.setGravity(Gravity.CENTER_VERTICAL);
      row.addView(textColumn, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      textColumn.addView(newText(books.optJSONObject(currentBook).optString("title"), 16, true));
      // Bit currentBook of slot 1 marks the book as heard; until it is set, a prompt replaces the
      // clue and the tag buttons are disabled and dimmed.
      boolean read = (progress.optInt(1) & (1 << currentBook)) != 0;
      // With migrate mode and recommendation on, the clue comes from the shelf fields: newShelf 1
      // and oldShelf 0 give 每天看 · 原 B 架; otherwise clue346 is shown.
      String detailClue = advancedMode && recommended
          ? (books.optJSONObject(currentBook).optInt("newShelf") == 1 ? "每天看" : "偶尔看")
              + " · 原 " + (books.optJSONObject(currentBook).optInt("oldShelf") == 1 ? "A" : "B") + " 架"
          : books.optJSONObject(currentBook).optString("clue346");
      textColumn.addView(newText(read ? detailClue : "点封面，听听书里讲什么", 14, false));
      cover.setContentDescription(books.optJSONObject(currentBook).optString("title") + "，点击收听内容");
      LinearLayout tagRow = newRow();
      // Migrate mode offers two labels and basic mode three; the label index is also the tag bit
      // and the icon kind.
      String[] tagLabels = advancedMode
          ? (recommended ? new String[] {"A 每天看", "B 偶尔看"} : new String[] {"A 科学", "B 童话"})
          : new String[] {"科学", "童话", "绘画"};
      for (int index = 0; index < tagLabels.length; index++) {
        final int tagIndex = index;
        // Selected when bit index is set in slot currentBook + 6; for example, mask 5 selects tags
        // 0 and 2.
        TextView tagButton = addOptionButton(tagLabels[index], "library-tag:" + index, tagRow,
            () -> controller.selectTag(tagIndex),
            (progress.optInt(currentBook + 6) & (1 << index)) != 0);
        tagButton.setCompoundDrawablesWithIntrinsicBounds(null, new ActionIconDrawable(index, advancedMode && recommended), null, null);
        tagButton.setEnabled(read && controller.host.isEnabled());
        tagButton.setAlpha(read ? 1f : 0.45f);
      }
    }
    // The query section shows only outside migrate mode and once isAllBooksSelected accepts the
    // state; otherwise migrate mode with recommendation shows the move choices.
    boolean twoDimensional = !advancedMode && LibraryLabModule.isAllBooksSelected(controller.config, progress);
    if (twoDimensional) {
      // Counts the set bits of slot 3 against three queries: 0b101 shows 2 / 3.
      addHeader("查一查 · " + Integer.bitCount(progress.optInt(3)) + " / 3", 14);
      LinearLayout queryRow = newRow();
      String[] queryLabels = new String[] {"科学", "童话", "绘画"};
      for (int index = 0; index < queryLabels.length; index++) {
        final int queryIndex = index;
        TextView queryButton = addOptionButton("找" + queryLabels[index], "library-query:" + index, queryRow,
            () -> controller.selectQuery(queryIndex), progress.optInt(5) == index);
        queryButton.setEnabled(LibraryLabModule.isAllBooksSelected(controller.config, progress) && controller.host.isEnabled());
      }
      int query = progress.optInt(5);
      if (query >= 0) {
        int found = 0;
        int missed = 0;
        int extra = 0;
        // Each book's configured tags bit is compared with the same bit of its slot mask. With
        // query 1, a book with tags 2 and mask 0 goes to missed; one with tags 0 and mask 2 goes
        // to both found and extra, because found takes every book whose mask has the bit.
        for (int index = 0; index < books.length(); index++) {
          boolean shouldBind = (books.optJSONObject(index).optInt("tags") & (1 << query)) != 0;
          boolean boundHere = (progress.optInt(index + 6) & (1 << query)) != 0;
          if (boundHere) {
            found |= 1 << index;
          }
          if (shouldBind && !boundHere) {
            missed |= 1 << index;
          }
          if (!shouldBind && boundHere) {
            extra |= 1 << index;
          }
        }
        // The found row always shows, with placeholder text when empty; missed and extra show only
        // when non-empty.
        addResults("找到", found, 0);
        if (missed != 0) {
          addResults("漏掉", missed, 1);
        }
        if (extra != 0) {
          addResults("多了", extra, 2);
        }
      }
    } else if (advancedMode && recommended) {
      // The choice equal to slot books.length() + 6 + currentBook is marked selected; with four
      // books and current book 1, that is slot 11.
      LinearLayout choiceRow = newRow();
      for (int choice = 0; choice < 2; choice++) {
        final int selected = choice;
        addOptionButton(choice == 0 ? "留在原架" : "移到另一架", "library-move:" + choice, choiceRow,
            () -> controller.selectMove(selected), progress.optInt(books.length() + 6 + currentBook) == choice);
      }
    }
    // Shown only with recommendation off, and then only once every book sits on its old shelf in
    // migrate mode, or slot 4 is 1 otherwise.
    boolean canReviseDone = !recommended && (advancedMode ? isAllOnOldShelf() : progress.optInt(4) == 1);
    if (canReviseDone) {
      TextView revise = addOptionButton(advancedMode ? "换成借阅频率分类" : "试试多标签", "library-revise", newRow(), controller::onRevise, false);
      boolean enabled = advancedMode ? isAllOnOldShelf() : progress.optInt(4) == 1;
      revise.setEnabled(enabled && controller.host.isEnabled());
      revise.setAlpha(enabled ? 1f : 0.4f);
    }
  }

  /**
   * Reads the live host values and returns the first match in this order: solved, current book
   * unheard, active query outside migrate mode, migrate mode, tagging. A solved state wins even
   * when the current book is unheard.
   */
  public static String hintFor(LibraryLabModule controller) {
    JSONArray state = controller.host.values();
    boolean recommended = state.optInt(2) == 1;
    if (LibraryLabModule.isSolved(controller.config, state)) {
      return "整理好啦，点完成";
    }
    if (((state.optInt(1) & (1 << state.optInt(0))) == 0)) {
      return "先听这本书的内容";
    }
    if (!controller.isMigrateMode() && state.optInt(5) >= 0) {
      return "点绘本修改标签";
    }
    if (controller.isMigrateMode()) {
      return recommended ? "按多久看一次，重新上架" : "按内容，放到 A、B 架";
    }
    return recommended ? "贴上所有合适的标签" : "每本先贴一个标签";
  }

  /**
   * Adds a row holding one small cover for each set bit of mask, bit i being book i; kind becomes
   * the cover's highlight, so 1 and 2 get an orange outline. A mask of 0 shows placeholder text.
   */
  public void addResults(String label, int mask, int kind) {
    LinearLayout row = newRow();
    row.addView(newText(label, 14, true), new LayoutParams(toPixels(78), ViewGroup.LayoutParams.WRAP_CONTENT));
    if (mask == 0) {
      row.addView(newText("还没找到", 14, false));
      return;
    }
    for (int index = 0; index < books.length(); index++) {
      if ((mask & (1 << index)) == 0) {
        continue;
      }
      final int bookIndex = index;
      BookCoverView cover = new BookCoverView(index, false);
      cover.highlight = kind;
      bindClick(cover, () -> onBookPicked(bookIndex));
      cover.setTag("library-result:" + kind + ":" + index);
      cover.setContentDescription(label + books.optJSONObject(index).optString("title"));
      row.addView(cover, new LayoutParams(toPixels(52), toPixels(60)));
    }
  }

  /**
   * Each slot 6 + i must equal that book's oldShelf value exactly, and only after
   * isAllBooksSelected has accepted the state.
   */
  public boolean isAllOnOldShelf() {
    if (!LibraryLabModule.isAllBooksSelected(controller.config, progress)) {
      return false;
    }
    for (int index = 0; index < books.length(); index++) {
      if (progress.optInt(index + 6) != books.optJSONObject(index).optInt("oldShelf")) {
        return false;
      }
    }
    return true;
  }

  public void bindClick(View view, Runnable action) {
    view.setFocusable(true);
    view.setClickable(true);
    // Enabled state is fixed at build time; the touch listener swallows every event on a disabled
    // view.
    view.setEnabled(controller.host.isEnabled());
    view.setOnClickListener(ignored -> {
      if (!focused) {
        return;
      }
      // The action runs only while this view is still the controller's visualView, the host is
      // enabled and the host values print the same as stateKey; any state change since
      // construction turns the tap into a no-op.
      if (controller.visualView == this && controller.host.isEnabled() && stateKey.equals(controller.host.values().toString())) {
        action.run();
      }
    });
    // A tap only counts when it starts and ends within the same attach/focus period.
    view.setOnTouchListener(new View.OnTouchListener() {
      public boolean pressed;
      public int downStale;
      public float downX;
      public float downY;

      @Override
      public boolean onTouch(View touched, MotionEvent event) {
        // Every event returns true, so the gesture stays here and the only click is the
        // performClick on up.
        if (!touched.isEnabled()) {
          return true;
        }
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            // A press starts only while the window has focus, and it records staleCount so that
            // detaching or losing focus mid-gesture voids it.
            pressed = focused;
            downStale = staleCount;
            downX = event.getX();
            downY = event.getY();
            touched.setPressed(pressed);
            return true;
          case MotionEvent.ACTION_MOVE:
            // Once the finger passes the touch slop, the press is dropped for the rest of the
            // gesture, even if the finger comes back.
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
              pressed = false;
            }
            touched.setPressed(pressed);
            return true;
          case MotionEvent.ACTION_UP:
            // The up event must land inside the view's bounds; an x equal to the width counts as
            // outside.
            boolean insideView = event.getX() >= 0f && event.getX() < touched.getWidth()
                && event.getY() >= 0f && event.getY() < touched.getHeight();
            boolean activate = pressed && downStale == staleCount && insideView;
            pressed = false;
            touched.setPressed(false);
            if (activate) {
              touched.performClick();
            }
            return true;
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_POINTER_DOWN:
            pressed = false;
            touched.setPressed(false);
            return true;
        }
        return true;
      }
    });
  }

  public TextView addOptionButton(String text, String tag, LinearLayout row, Runnable action, boolean selected) {
    TextView button = newText(text, 14, true);
    button.setTag(tag);
    button.setMinHeight(toPixels(48));
    button.setSelected(selected);
    button.setBackground(new ButtonBackground(button, false, false));
    bindClick(button, action);
    LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    params.setMargins(toPixels(3), toPixels(3), toPixels(3), toPixels(3));
    row.addView(button, params);
    return button;
  }

  /**
   * Does nothing while the host is disabled; otherwise it commits slot 0 as the book and slot 5 as
   * -1, which clears the query and brings the inspect panel back.
   */
  public void onBookPicked(int index) {
    if (!controller.host.isEnabled()) {
      return;
    }
    JSONArray updated = controller.copyState();
    LibraryLabModule.putInt(updated, 0, index);
    LibraryLabModule.putInt(updated, 5, -1);
    controller.host.commit(updated);
  }

  /**
   * Each row is added to this view at once, so rows stack in creation order; that is why the
   * constructor's build order sets the layout.
   */
  public LinearLayout newRow() {
    LinearLayout row = new LinearLayout(getContext());
    row.setGravity(Gravity.CENTER);
    row.setBaselineAligned(false);
    addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return row;
  }

  public void addHeader(String text, int size) {
    addView(newText(text, size, false), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  public TextView newText(String value, int size, boolean strong) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setBackgroundColor(Color.TRANSPARENT);
    view.setTextSize(size);
    view.setTextColor(colorOf(R.color.zz_guided_ink));
    view.setGravity(Gravity.CENTER);
    view.setPadding(toPixels(4), toPixels(3), toPixels(4), toPixels(3));
    if (strong) {
      view.setTypeface(null, android.graphics.Typeface.BOLD);
    }
    return view;
  }

  public int colorOf(int resourceId) {
    return getContext().getColor(resourceId);
  }

  /**
   * Rounds dp to pixels: 84 at density 2.75 gives 231.
   */
  public int toPixels(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override public void onDetachedFromWindow() {
    staleCount++;
    super.onDetachedFromWindow();
  }

  /**
   * Losing focus both blocks new presses and voids the current one; regaining focus leaves
   * staleCount alone.
   */
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    focused = hasFocus;
    if (!hasFocus) {
      staleCount++;
    }
  }

  public final class BookCoverView extends View {
    public final int index;
    public final boolean inspect;
    public final ResourceDrawable cover;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Set only by addResults; 1 and 2 add an orange outline.
     */
    public int highlight;

    public BookCoverView(int bookIndex, boolean inspectMode) {
      super(GuideLibraryView.this.getContext());
      index = bookIndex;
      inspect = inspectMode;
      cover = new ResourceDrawable(getContext(), books.optJSONObject(index).optString("art346"));
      setContentDescription(books.optJSONObject(index).optString("title"));
    }

    @Override public void onDraw(Canvas canvas) {
      int outerPadding = toPixels(5);
      // In inspect mode the bottom inset is larger, which leaves room for the bigger label.
      int innerPadding = toPixels(inspect ? 23 : 16);
      paint.setColor(colorOf(R.color.zz_guided_paper));
      canvas.drawRoundRect(outerPadding, outerPadding, getWidth() - outerPadding, getHeight() - outerPadding,
          toPixels(9), toPixels(9), paint);
      // This reads as (current shelf cover and not inspect) or pressed, so the inspect cover is
      // outlined only while pressed.
      if (index == currentBook && !inspect || isPressed()) {
        paint.setColor(colorOf(R.color.zz_guided_green));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(toPixels(2));
        canvas.drawRoundRect(outerPadding, outerPadding, getWidth() - outerPadding, getHeight() - outerPadding,
            toPixels(9), toPixels(9), paint);
        paint.setStyle(Paint.Style.FILL);
      }
      cover.setBounds(outerPadding * 2, outerPadding * 2, getWidth() - outerPadding * 2, getHeight() - innerPadding);
      cover.draw(canvas);
      paint.setColor(colorOf(R.color.zz_guided_ink));
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(toPixels(inspect ? 13 : 12));
      // A shelf cover shows a check when its bit in slot 1 is set, and a dot otherwise.
      String label = inspect ? "▶ 听这本"
          : ((progress.optInt(1) & (1 << index)) != 0 ? "✓" : "·");
      canvas.drawText(label, getWidth() / 2f, getHeight() - toPixels(6), paint);
      if (highlight == 1 || highlight == 2) {
        paint.setColor(0xffc37640);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(toPixels(2));
        canvas.drawRoundRect(outerPadding, outerPadding, getWidth() - outerPadding, getHeight() - outerPadding,
            toPixels(9), toPixels(9), paint);
        paint.setStyle(Paint.Style.FILL);
      }
    }
  }

  public final class ActionIconDrawable extends Drawable {
    public final int kind;
    public final boolean boxed;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ActionIconDrawable(int actionKind, boolean drawBox) {
      kind = actionKind;
      boxed = drawBox;
      setBounds(0, 0, toPixels(26), toPixels(26));
    }

    @Override public void draw(Canvas canvas) {
      canvas.save();
      canvas.translate(getBounds().left, getBounds().top);
      // Scaling by bounds over 26 keeps every coordinate below in a 26-unit space; the default
      // bounds are 26 dp square.
      canvas.scale(getBounds().width() / 26f, getBounds().height() / 26f);
      paint.setColor(colorOf(R.color.zz_guided_green));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      if (boxed) {
        canvas.drawRoundRect(3f, 3f, 23f, 23f, 3f, 3f, paint);
        canvas.drawLine(3f, 8f, 23f, 8f, paint);
        paint.setStyle(Paint.Style.FILL);
        // Kind 0 draws six dots in a three-column grid, at x 7, 13, 19 and y 13, 19, so dot 4 sits
        // at (13, 19); other kinds draw only the first dot.
        for (int dot = 0; dot < (kind == 0 ? 6 : 1); dot++) {
          canvas.drawCircle(7 + dot % 3 * 6, 13 + dot / 3 * 6, 1.5f, paint);
        }
      } else if (kind == 0) {
        canvas.drawCircle(11f, 11f, 7f, paint);
        canvas.drawLine(16f, 16f, 23f, 23f, paint);
      } else if (kind == 1) {
        Path path = new Path();
        path.moveTo(17f, 3f);
        path.cubicTo(2f, 0f, 0f, 26f, 19f, 23f);
        path.cubicTo(8f, 19f, 8f, 9f, 17f, 3f);
        canvas.drawPath(path, paint);
      } else {
        canvas.drawLine(6f, 21f, 21f, 5f, paint);
        canvas.drawLine(6f, 21f, 12f, 20f, paint);
        canvas.drawLine(6f, 21f, 7f, 15f, paint);
      }
      canvas.restore();
    }
    @Override public int getIntrinsicWidth() { return toPixels(26); }
    @Override public int getIntrinsicHeight() { return toPixels(26); }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
