/*
 * Provides two static helpers that ignore their panel argument: createLabel returns null and
 * hasFlag returns false.
 */
package com.bravavia.zanzan.ui;

import android.widget.TextView;

public final class BoardUtils {

    public static TextView createLabel(ViewCoachHint.GuidePanel guidePanel) {
        return null;
    }

    public static boolean hasFlag(ViewCoachHint.GuidePanel panel) {
        return false;
    }
}
