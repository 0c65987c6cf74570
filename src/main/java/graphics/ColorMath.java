package graphics;

import androidx.core.graphics.ColorUtils;

/** Colour arithmetic of the drawing code, on AndroidX ColorUtils. */
public final class ColorMath {
    private ColorMath() {
    }

    /** Mixes two ARGB colours; ratio 0 gives from, 1 gives to. */
    public static int blend(int from, int to, float ratio) {
        return ColorUtils.blendARGB(from, to, ratio);
    }

    /** The colour with its alpha replaced (0-255). */
    public static int withAlpha(int color, int alpha) {
        return ColorUtils.setAlphaComponent(color, Math.max(0, Math.min(255, alpha)));
    }
}
