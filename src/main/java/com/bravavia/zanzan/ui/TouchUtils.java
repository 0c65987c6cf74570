/*
 * Static gesture queries for a hint target; each one ignores its arguments and returns null or
 * false, or does nothing.
 */
package com.bravavia.zanzan.ui;

import android.graphics.PointF;

public final class TouchUtils {
    public static PointF getPoint(ViewCoachHint.HintTarget target, float progress) {
        return null;
    }

    public static PointF getOffset(ViewCoachHint.HintTarget target, float progress) {
        return null;
    }

    public static boolean isPressed(ViewCoachHint.HintTarget target) {
        return false;
    }

    public static boolean isLongPress(ViewCoachHint.HintTarget target) {
        return false;
    }

    public static PointF getStartPoint(ViewCoachHint.HintTarget target) {
        return null;
    }

    public static void clearGesture(ViewCoachHint.HintTarget target) {
    }
}
