/*
 * Holds one helper for drag visuals; as written it always returns null.
 */
package com.bravavia.zanzan.ui;

import android.graphics.PointF;

public final class AnchorUtil {
    public static PointF resolvePoint(DragController.DragVisual choice) { return null; }
}
