/*
 * Pull-to-refresh starts only when no view anywhere inside the layout can still scroll up. The
 * overridden canChildScrollUp hands off to a depth-first walk of the whole view tree, which stops
 * at the first view that can scroll.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ZzRefreshLayout extends SwipeRefreshLayout {
    /** 只有所有子视图都滚动到顶部时才允许下拉刷新。 */
    @Override
    public boolean canChildScrollUp() {
        return canScrollUpInTree(this);
    }

    public final boolean canScrollUpInTree(View view) {
        // The layout itself is skipped so that its own scroll state never blocks refresh. Any
        // other view that can scroll toward the top (direction -1) ends the search with true at
        // once.
        if (view != this && view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUpInTree(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public ZzRefreshLayout(Context context) {
        super(context);
        initColors();
    }

    public ZzRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    /**
     * Both constructors call this after super, so every instance gets the same spinner colour and
     * a white progress background.
     */
    private void initColors() {
        setColorSchemeColors(0xff5570e5);
        setProgressBackgroundColorSchemeColor(0xffffffff);
    }
}
