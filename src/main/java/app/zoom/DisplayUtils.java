package app.zoom;

import android.content.res.Resources;

/**
 * dp to pixel conversion with the system display density.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
