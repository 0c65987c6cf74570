/*
 * Compares view visibility codes. Only View.VISIBLE counts as on screen, so a change from
 * INVISIBLE to GONE is not a change.
 */
package com.tormevex.stat.util;

import android.view.View;

public class Visibility {
    public static boolean hasScreenVisibilityChanged(int oldVisibility, int visibility) {
        return isScreenVisible(oldVisibility) ^ isScreenVisible(visibility);
    }

    public static boolean isScreenVisible(int visibility) {
        return visibility == View.VISIBLE;
    }
}
