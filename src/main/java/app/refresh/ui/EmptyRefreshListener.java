/*
 * Gives a do-nothing body for each OnMultiListener callback: layout state changes, refresh and
 * load-more requests, and the moving, release, animation-start and finish events of headers and
 * footers. Since no body does anything, an override need not call super.
 */
package app.refresh.ui;

import androidx.annotation.NonNull;

import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.constant.RefreshState;

import com.scwang.smart.refresh.layout.listener.OnMultiListener;

/**
 * Empty implementation of every OnMultiListener callback. Subclass it and override only the callbacks you
 * need.
 */
public class EmptyRefreshListener implements OnMultiListener {
    @Override public void onStateChanged(@NonNull RefreshLayout layout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {}
    /**
     * Unless it is overridden, a refresh request starts no work here. The same holds for
     * onLoadMore below.
     */
    @Override public void onRefresh(@NonNull RefreshLayout layout) {}

    /**
     * Header motion callbacks receive the drag flag, percent, offset and heights, and none of them
     * is read here. The footer counterpart at the end behaves the same way.
     */
    @Override public void onHeaderMoving(RefreshHeader component, boolean isDragging, float percent, int offset, int height, int extendHeight) {}
    @Override public void onHeaderFinish(RefreshHeader component, boolean success) {}

    @Override public void onLoadMore(@NonNull RefreshLayout layout) {}

    @Override public void onHeaderReleased(RefreshHeader component, int height, int extendHeight) {}
    @Override public void onFooterReleased(RefreshFooter component, int height, int extendHeight) {}
    @Override public void onHeaderStartAnimator(RefreshHeader component, int height, int extendHeight) {}

    @Override public void onFooterStartAnimator(RefreshFooter component, int height, int extendHeight) {}

    /**
     * The success flag of a finished footer is ignored, as it is for the header.
     */
    @Override public void onFooterFinish(RefreshFooter component, boolean success) {}

    @Override
    public void onFooterMoving(RefreshFooter component, boolean isDragging, float percent, int offset, int height, int extendHeight) {

    }
}
