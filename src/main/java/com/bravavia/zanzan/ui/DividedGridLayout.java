/*
 * Lays out children in a fixed number of columns, no wider than that many zz_learning_bench_cell
 * widths, and draws a full-width divider under each row.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.GridLayout;

import com.bravavia.zanzan.R;

@SuppressLint("ViewConstructor")
public final class DividedGridLayout extends GridLayout {
  public final int columns;
  public final float density;
  public final ZanIconViews.WorkbenchDrawable divider;

  public DividedGridLayout(Context context, int columns) {
    super(context);
    this.columns = columns;
    density = context.getResources().getDisplayMetrics().density;
    setColumnCount(columns);
    // GridLayout skips onDraw by default; clearing this flag lets the row dividers be painted.
    setWillNotDraw(false);
    divider = new ZanIconViews.WorkbenchDrawable(context);
  }

  @Override
  public void onMeasure(int widthSpec, int heightSpec) {
    // Cap the width at the total width of the columns' cells.
    int width = Math.min(MeasureSpec.getSize(widthSpec),
        columns * getResources().getDimensionPixelSize(R.dimen.zz_learning_bench_cell));
    super.onMeasure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The first child of each row marks that row's bottom. The divider spans from 18 dp above it
    // to 2 dp below, for example 36 and 4 pixels at density 2.
    for (int index = 0; index < getChildCount(); index += columns) {
      int bottom = getChildAt(index).getBottom();
      divider.setBounds(0, bottom - Math.round(18 * density),
          getWidth(), bottom + Math.round(2 * density));
      divider.draw(canvas);
    }
  }


}
