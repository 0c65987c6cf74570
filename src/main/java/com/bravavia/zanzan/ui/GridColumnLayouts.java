/*
 * Picks column counts from a view's width in dp and the font scale, on every layout change. A
 * GridLayout gets its children re-placed into one or two equal columns, and a RecyclerView's
 * GridLayoutManager gets one to three spans. The decoration splits spacing so columns stay equal
 * in width.
 */
package com.bravavia.zanzan.ui;

import android.view.Gravity;
import android.widget.GridLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

public final class GridColumnLayouts {

    public static void bindColumns(GridLayout grid) {
        grid.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> {
            int width = right - left;
            Object bound = grid.getTag(R.id.zz_ps_layout_columns);
            // Skips the pass when the width is unchanged and the tag shows columns were already
            // applied. The tag is set at the end of each full pass.
            if (width == oldRight - oldLeft && bound != null) return;
            int inner = width - grid.getPaddingLeft() - grid.getPaddingRight();
            if (inner <= 0) return;
            float dp = inner / grid.getResources().getDisplayMetrics().density;
            // Two columns need at least 580 dp of inner width and a font scale of at most 1.25.
            // Otherwise one column is used.
            int columns = dp >= 580 && grid.getResources().getConfiguration().fontScale <= 1.25f ? 2 : 1;
            int gap = grid.getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_gap);
            // The count is raised before the new specs are applied, since GridLayout rejects a
            // column spec beyond its count. It is set to the exact value afterward.
            if (grid.getColumnCount() < columns) grid.setColumnCount(columns);
            for (int i = 0; i < grid.getChildCount(); i++) {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                        GridLayout.spec(i / columns), GridLayout.spec(i % columns));
                // Splits the inner width after the gaps. For example, 1200 px with a 24 px gap
                // gives 588 px per column.
                params.width = (inner - gap * (columns - 1)) / columns;
                params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                params.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
                // Gaps go after every column but the last, and above every row after the first.
                params.setMarginEnd(i % columns < columns - 1 ? gap : 0);
                params.topMargin = i >= columns ? gap : 0;
                grid.getChildAt(i).setLayoutParams(params);
            }
            grid.setColumnCount(columns);
            grid.setTag(R.id.zz_ps_layout_columns, columns);
        });
    }

    public static void bindSpanCount(RecyclerView view) {
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> {
            if (!(view.getLayoutManager() instanceof GridLayoutManager)) return;
            float dp = (right - left) / view.getResources().getDisplayMetrics().density;
            float scale = view.getResources().getConfiguration().fontScale;
            // Three spans at 580 dp or more with a font scale of at most 1.25. One span below 360
            // dp or above a font scale of 1.45. Two spans otherwise. Decorations are invalidated
            // when the span count changes so their offsets are recomputed.
            int span = dp >= 580 && scale <= 1.25f ? 3
                    : dp < 360 || scale > 1.45f ? 1 : 2;
            GridLayoutManager manager = (GridLayoutManager) view.getLayoutManager();
            if (manager.getSpanCount() != span) {
                manager.setSpanCount(span);
                view.invalidateItemDecorations();
            }
        });
    }

    public static final class GridSpacingDecoration extends androidx.recyclerview.widget.RecyclerView.ItemDecoration {
        public final int spacing;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(android.graphics.Rect outRect, android.view.View view,
                                   androidx.recyclerview.widget.RecyclerView parent,
                                   androidx.recyclerview.widget.RecyclerView.State state) {
            int index = parent.getChildAdapterPosition(view);
            // A view with no adapter position gets no offset.
            if (index == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return;
            int span = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            int column = index % span;
            // Each column gives up the same total width while adjacent items stay exactly spacing
            // apart. With spacing 30 and three spans, the left/right offsets are 0/20, 10/10 and
            // 20/0.
            outRect.left = spacing * column / span;
            outRect.right = spacing - (spacing * (column + 1) / span);
            outRect.top = index < span ? 0 : spacing;
        }
    }
}
