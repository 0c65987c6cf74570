/*
 * Spaces items in a two-column RecyclerView grid by splitting the gap between columns across the
 * two neighbours and putting a fixed margin under every item.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int bottomSpacing;

    public GridSpacingDecoration(int spacing, int bottomSpacing) {
        this.spacing = spacing;
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        // A view being removed reports -1, which the clamp maps to column 0; columns alternate by
        // adapter position.
        final int column = Math.max(0, position) % 2;
        // Spacing 9 gives the left column a right inset of 9 - 4 = 5 and the right column a left
        // inset of 4, so an odd spacing still adds up exactly.
        outRect.left = column == 0 ? 0 : spacing / 2;
        outRect.right = column == 0 ? spacing - spacing / 2 : 0;
        outRect.bottom = bottomSpacing;
    }
}
