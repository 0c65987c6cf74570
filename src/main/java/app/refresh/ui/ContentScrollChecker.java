/*
 * Decides whether the refresh layout may pull to refresh or load more on a target view. When
 * delegate is set, both answers come from it alone. Otherwise SmartUtil decides, using the touch
 * point and, for load-more, the strict flag.
 */
package app.refresh.ui;

import android.graphics.PointF;
import android.view.View;

import com.scwang.smart.refresh.layout.listener.ScrollBoundaryDecider;

import com.scwang.smart.refresh.layout.util.SmartUtil;

public class ContentScrollChecker implements ScrollBoundaryDecider {
    /**
     * 严格模式
     */
    public boolean strict = true;
    public PointF point;
    public ScrollBoundaryDecider delegate;

    @Override
    public boolean canRefresh(View target) {
        if (delegate != null) {
            return delegate.canRefresh(target);
        }
        return SmartUtil.canRefresh(target, point);
    }

    @Override
    public boolean canLoadMore(View target) {
        if (delegate != null) {
            return delegate.canLoadMore(target);
        }
        return SmartUtil.canLoadMore(target, point, strict);
    }

}
