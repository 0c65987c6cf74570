/*
 * Places a point at the view's horizontal center that rises on a sine arch as clamped progress
 * goes 0 to 1, peaking at 0.5 by the smaller of 42% of height or 26 dp.
 */
package com.bravavia.zanzan.ui;

import android.graphics.PointF;
import android.view.View;

public final class PointHelper {
    public static PointF arcPoint(View hill, float progress) {
        if (hill == null) return null;
        float safe = Math.max(0, Math.min(1, progress));
        float amplitude = Math.min(hill.getHeight() * .42f, 26
                * hill.getResources().getDisplayMetrics().density);
        float x = hill.getWidth() / 2f;
        float y = hill.getHeight() / 2f
                - amplitude * (float) Math.sin(safe * Math.PI);
        return new PointF(x, y);
    }
}
