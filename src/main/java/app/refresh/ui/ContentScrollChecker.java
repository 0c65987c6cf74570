package app.refresh.ui;

import android.graphics.PointF;
import android.view.View;

import app.player.events.j_2;

import xg.c_2;

/**
 * When delegate is set, both checks go to it alone, and point and strict are ignored.
 */
public class ContentScrollChecker implements j_2 {
    /**
     * 严格模式
     */
    public boolean strict = true;
    public PointF point;
    public j_2 delegate;

    @Override
    public boolean a(View target) {
        if (delegate != null) {
            return delegate.a(target);
        }
        return c_2.b(target, point);
    }

    @Override
    public boolean b(View target) {
        if (delegate != null) {
            return delegate.b(target);
        }
        return c_2.a(target, point, strict);
    }

}
