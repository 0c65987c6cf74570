/*
 * Sets up responsive layouts for identity screens by reacting to layout changes rather than
 * reading sizes up front. setupGridLayout starts a grid at one column, spaces items with a
 * decoration that reads the live span count, and lets a layout listener switch between one and two
 * columns as width or font scale change. bindIdentityFormWidth keeps a form frame as wide as the
 * body frame, up to a maximum dimension.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

/** Adaptive RecyclerView columns and form widths. */
public final class IdentityScreenLayouts {

    /** Uses one column, or two on windows at least 560dp wide without large font scales. */
    public static void setupGridLayout(RecyclerView view) {
        // Starts with one column; the layout listener below picks the real count once the width is
        // known.
        GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), 1);
        view.setLayoutManager(layoutManager);
        int gap = view.getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_gap);
        view.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(
                    Rect outRect,
                    View child,
                    RecyclerView parent,
                    RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(child);
                int spans = layoutManager.getSpanCount();
                // Every item gets the gap below it in either mode.
                outRect.bottom = gap;
                if (spans == 2) {
                    // Splits the gap between neighbours: with a 16px gap the left item gets 8 on
                    // its right and the right item 8 on its left, 16 in total and nothing at the
                    // outer edges.
                    int column = position % 2;
                    outRect.left = column == 0 ? 0 : gap / 2;
                    outRect.right = column == 0 ? gap / 2 : 0;
                }
            }
        });
        view.addOnLayoutChangeListener(
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Converts the new pixel width to dp; 1200px at density 2 is 600dp, which gives
                // two columns unless the font scale exceeds 1.3.
                float widthDp = (right - left) / view.getResources().getDisplayMetrics().density;
                // Large font scales keep a single column; wide windows use two columns.
                int spans = widthDp >= 560f 
                    && view.getResources().getConfiguration().fontScale <= 1.3f ? 2 : 1;
                // Changing the span count triggers another layout and so another call here; this
                // check makes that second call do nothing.
                if (layoutManager.getSpanCount() != spans) {
                    layoutManager.setSpanCount(spans);
                    // Item offsets depend on the span count, so the stored decorations have to be
                    // recomputed.
                    view.invalidateItemDecorations();
                }
            });
    }

    /** Sizes the given form view to the identity body frame's width, capped at zz_identity_form_max. */
    public static void bindIdentityFormWidth(Activity activity, int frameId) {
        View anchor = activity.findViewById(R.id.identity_body_frame);
        View frame = activity.findViewById(frameId);
        // Does nothing if either view is absent from the activity.
        if (anchor == null || frame == null) return;
        anchor.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            int max = activity.getResources().getDimensionPixelSize(R.dimen.zz_identity_form_max);
            // Caps the width at the maximum; a 900px body with a 600px cap yields 600.
            int width = Math.min(r - l, max);
            // Skips zero widths and rewrites the params only on a real change, since
            // setLayoutParams requests another layout.
            if (width > 0 && frame.getLayoutParams().width != width) {
                ViewGroup.LayoutParams params = frame.getLayoutParams();
                params.width = width;
                frame.setLayoutParams(params);
            }
        });
    }
}
