package com.bravavia.zanzan.ui;

import android.graphics.PointF;

/**
 * Every getter returns null or false, and clearGesture does nothing, so callers receive no point.
 */
public final class TouchUtils {
    public static PointF getPoint(HintTarget target, float progress) {
        return null;
    }

    public static PointF getOffset(HintTarget target, float progress) {
        return null;
    }

    public static boolean isPressed(HintTarget target) {
        return false;
    }

    public static boolean isLongPress(HintTarget target) {
        return false;
    }

    public static PointF getStartPoint(HintTarget target) {
        return null;
    }

    public static void clearGesture(HintTarget target) {
    }
}
