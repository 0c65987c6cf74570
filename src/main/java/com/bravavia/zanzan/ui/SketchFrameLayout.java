/*
 * Lays out a drawing screen by hand. onMeasure finds its parts by view tags, moves the tools
 * button into the clear row and hides the instructions. It then sizes the board, color, stop and
 * clear rows and any other visible child, and gives the canvas a height derived from the width and
 * an optional cap. The sizes it stores in fields are what onLayout reads, so onLayout relies on a
 * preceding onMeasure; it stacks the parts top to bottom and centers them horizontally.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SketchFrameLayout extends LinearLayout implements IndexCheck {
   public View boardRow;
   public int boardHeight;
   public View canvasView;
   public int canvasHeight;
   public View instructionsView;
   /**
    * Content width: the spec width capped at 560dp; onLayout uses this rather than the view's own
    * width.
    */
   public int measuredWidth;
   /**
    * Height cap set by accepts; Integer.MAX_VALUE, the initial value, means uncapped.
    */
   public int maxHeight;
   public View colorRow;
   public int rowHeight;
   public View stopRow;
   public View clearRow;
   public int buttonRowHeight;
   public int leftColumnWidth;
   public View extraView;
   public int extraHeight;

   public SketchFrameLayout(Context context) {
      super(context);
      this.maxHeight = Integer.MAX_VALUE;
      this.setOrientation(VERTICAL);
   }

   /**
    * Converts dp to pixels by screen density, rounded; at density 2.0, dp(48) gives 96.
    */
   public final int dp(int value) {
      return Math.round((float)value * this.getResources().getDisplayMetrics().density);
   }

   private static void measureExactly(View child, int width, int height) {
      // The width is at least 1px and the height never negative.
      child.measure(android.view.View.MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
   }

   /**
    * Zero width with weight 1 splits availableWidth equally among the children; margins and
    * padding are cleared so the split is exact, and the row is then measured at exactly that width
    * and height.
    */
   public final void equalizeRow(LinearLayout row, int availableWidth, int height) {
      for(int i = 0; i < row.getChildCount(); ++i) {
         View child = row.getChildAt(i);
         LayoutParams params = (LayoutParams)child.getLayoutParams();
         params.width = 0;
         params.weight = 1.0F;
         params.height = height;
         params.setMargins(0, 0, 0, 0);
         child.setPadding(0, 0, 0, 0);
         if (child instanceof TextView) {
            TextView text = (TextView)child;
            text.setMinHeight(height);
            text.setMinimumHeight(height);
         }
      }

      measureExactly(row, availableWidth, height);
   }

   @Override
   public boolean accepts(int maxHeight) {
      if (maxHeight <= 0) {
         maxHeight = Integer.MAX_VALUE;
      }

      if (maxHeight == this.maxHeight) {
         return false;
      } else {
         this.maxHeight = maxHeight;
         LayoutRequester.forceLayoutUpTree(this);
         return true;
      }
   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int available = Math.min(width, this.dp(560));
      int gap = this.dp(4);
      this.measuredWidth = available;
      // Every tagged view must be present, or findViewWithTag returns null and this throws; the
      // row fields are the parents of tagged children.
      this.stopRow = (View)this.findViewWithTag("sf-stop").getParent();
      this.boardRow = (View)this.findViewWithTag("sf-board:0").getParent();
      this.canvasView = this.findViewWithTag("sf-canvas");
      this.instructionsView = this.findViewWithTag("sf-instructions");
      this.colorRow = (View)this.findViewWithTag("sf-color:0").getParent();
      this.clearRow = (View)this.findViewWithTag("sf-clear").getParent();
      View toolButton = this.findViewWithTag("sf-buttons");
      // The move happens once: on later passes the button's parent is already clearRow.
      if (toolButton.getParent() != this.clearRow) {
         ((ViewGroup)toolButton.getParent()).removeView(toolButton);
         LinearLayout.LayoutParams toolParams = new android.widget.LinearLayout.LayoutParams(0, this.dp(48), 1.0F);
         ((LinearLayout)this.clearRow).addView(toolButton, toolParams);
      }

      // The instanceof check keeps one ForestActionIcon across repeated measure passes.
      if (!(toolButton.getBackground() instanceof ForestActionIcon)) {
         toolButton.setBackground(new ForestActionIcon(this.getContext(), ForestActionIcon.ForestAction.TOOLS));
      }

      if (toolButton instanceof TextView) {
         TextView tool = (TextView)toolButton;
         // Only non-empty text is copied, so a later pass over the already cleared button keeps
         // the earlier content description.
         if (tool.length() > 0) {
            tool.setContentDescription(tool.getText());
         }

         tool.setText("");
      }

      this.instructionsView.setVisibility(View.GONE);

      int me = MeasureSpec.EXACTLY;
      int unspecified = MeasureSpec.UNSPECIFIED;

      // The board row is shown only when it has two or more children.
      this.boardRow.setVisibility(((LinearLayout)this.boardRow).getChildCount() > 1 ? View.VISIBLE : View.GONE);
      this.boardHeight = 0;
      if (this.boardRow.getVisibility() != View.GONE) {
         LinearLayout board = (LinearLayout)this.boardRow;

         for(int i = 0; i < board.getChildCount(); ++i) {
            TextView target = (TextView)board.getChildAt(i);
            target.setTextSize(14.0F);
            target.setMinHeight(this.dp(48));
            target.setMinimumHeight(this.dp(48));
            target.setPadding(this.dp(4), this.dp(2), this.dp(4), this.dp(2));
            ((LayoutParams)target.getLayoutParams()).setMargins(0, 0, 0, 0);
         }

         // Measured first with an unspecified height to get its natural height, then fixed at no
         // less than 48dp.
         this.boardRow.measure(MeasureSpec.makeMeasureSpec(available, me), MeasureSpec.makeMeasureSpec(0, unspecified));
         this.boardHeight = Math.max(this.dp(48), this.boardRow.getMeasuredHeight());
         measureExactly(this.boardRow, available, this.boardHeight);
      }

      this.rowHeight = this.dp(48);
      this.equalizeRow((LinearLayout)this.colorRow, available, this.rowHeight);
      int stopChildren = 0;
      int clearChildren = 0;
      int i;
      for(i = 0; i < ((LinearLayout)this.stopRow).getChildCount(); ++i) {
         if (((LinearLayout)this.stopRow).getChildAt(i).getVisibility() != View.GONE) {
            ++stopChildren;
         }
      }

      for(i = 0; i < ((LinearLayout)this.clearRow).getChildCount(); ++i) {
         if (((LinearLayout)this.clearRow).getChildAt(i).getVisibility() != View.GONE) {
            ++clearChildren;
         }
      }

      // 宽度放不下所有按钮时,停止行与清除行上下叠放
      boolean stacked = available < this.dp(48) * (stopChildren + clearChildren);
      // Example at density 2: with available 1000, two stop and three clear buttons need 480, so
      // the rows are not stacked; stop gets 1000*2/5 = 400 and clear 600. Math.max(1, ...) keeps
      // the division defined when both rows are empty.
      this.leftColumnWidth = stacked ? available : available * stopChildren / Math.max(1, stopChildren + clearChildren);
      this.equalizeRow((LinearLayout)this.stopRow, this.leftColumnWidth, this.dp(48));
      this.equalizeRow((LinearLayout)this.clearRow, stacked ? available : available - this.leftColumnWidth, this.dp(48));
      // Stacked rows take two 48dp rows, which onLayout detects by this height being over 48dp.
      this.buttonRowHeight = stacked ? this.dp(96) : this.dp(48);
      this.extraView = null;
      this.extraHeight = 0;

      View view;
      for(i = 0; i < this.getChildCount(); ++i) {
         view = this.getChildAt(i);
         if (view != this.stopRow && view != this.boardRow && view != this.canvasView && view != this.instructionsView && view != this.colorRow && view != this.clearRow && view.getVisibility() != View.GONE) {
            // extraView ends as the last such child, while extraHeight sums the heights of all of
            // them.
            this.extraView = view;
            view.measure(MeasureSpec.makeMeasureSpec(available, me), MeasureSpec.makeMeasureSpec(0, unspecified));
            this.extraHeight += view.getMeasuredHeight();
         }
      }

      // The two gaps follow the canvas and the color row. Example at density 2 with no board, not
      // stacked: 0 + 96 + 96 + 16 = 208.
      int fixedHeight = this.boardHeight + (this.boardHeight > 0 ? gap : 0) + this.rowHeight + this.buttonRowHeight + gap * 2;
      // 65% of the width, clamped to 180–340dp: available 1000 at density 2 gives 650, inside
      // 360–680.
      int canvasHeight = Math.min(this.dp(340), Math.max(this.dp(180), Math.round((float)available * 0.65F)));
      if (this.maxHeight != Integer.MAX_VALUE) {
         // With a 700px cap the canvas becomes min(650, 700 - 208) = 492. It never drops below
         // 144dp, so the total can exceed the cap.
         canvasHeight = Math.max(this.dp(144), Math.min(canvasHeight, this.maxHeight - fixedHeight));
      }

      this.canvasHeight = canvasHeight;
      measureExactly(this.canvasView, available, this.canvasHeight);
      // Reports the full spec width rather than available; onLayout centers the narrower content.
      this.setMeasuredDimension(width, fixedHeight + this.canvasHeight + this.extraHeight);
   }

   @Override
   public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      int width = this.measuredWidth;
      int gap = this.dp(4);
      int y = 0;
      if (this.boardHeight > 0) {
         this.boardRow.layout(0, 0, width, this.boardHeight);
         y = this.boardHeight + gap;
      }

      this.canvasView.layout(0, y, width, y + this.canvasHeight);
      y += this.canvasHeight + gap;
      this.colorRow.layout(0, y, width, y + this.rowHeight);
      y += this.rowHeight + gap;
      this.stopRow.layout(0, y, this.leftColumnWidth, y + this.dp(48));
      // In the stacked case the clear row sits full width under the stop row.
      if (this.buttonRowHeight > this.dp(48)) {
         this.clearRow.layout(0, y + this.dp(48), width, y + this.buttonRowHeight);
      } else {
         this.clearRow.layout(this.leftColumnWidth, y, width, y + this.dp(48));
      }

      y += this.buttonRowHeight;
      if (this.extraView != null && this.extraView.getVisibility() != View.GONE) {
         this.extraView.layout(0, y, width, y + this.extraHeight);
      }

      // For example, a 1200px-wide view with 1000px of content shifts each visible child right by
      // 100.
      int centerShift = (right - left - width) / 2;

      for(int i = 0; i < this.getChildCount(); ++i) {
         if (this.getChildAt(i).getVisibility() != View.GONE) {
            this.getChildAt(i).offsetLeftAndRight(centerShift);
         }
      }

   }
}
