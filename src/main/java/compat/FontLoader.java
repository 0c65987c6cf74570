package compat;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/** Typefaces from font resources (res/font), cached by ResourcesCompat. */
public final class FontLoader {
    private FontLoader() {
    }

    public static Typeface getFont(Context context, int fontRes) {
        return ResourcesCompat.getFont(context, fontRes);
    }

    public static Typeface loadFont(Context context, int fontRes) {
        return getFont(context, fontRes);
    }

    public static Typeface load(Context context, int fontRes) {
        return getFont(context, fontRes);
    }
}
