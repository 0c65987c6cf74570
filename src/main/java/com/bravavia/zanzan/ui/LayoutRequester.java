package com.bravavia.zanzan.ui;

import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * Utility to force layout passes on views.
 */
public final class LayoutRequester {

    /**
     * Force layout on a view and its ancestors up to the nearest ScrollView.
     */
    public static void forceLayoutUpTree(View view) {
        view.forceLayout();
        ViewParent parent = view.getParent();
        // Walks up the tree until a non-View parent ends the chain, or stops right after marking
        // the nearest ScrollView.
        while (parent instanceof View) {
            ((View) parent).forceLayout();
            if (parent instanceof ScrollView) break;
            parent = parent.getParent();
        }
    }
}
