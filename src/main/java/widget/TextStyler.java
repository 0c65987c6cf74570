package widget;

import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

/** Text sizing of TextViews through AndroidX TextViewCompat. */
public final class TextStyler {
    private TextStyler() {
    }

    public static int getAutoSizeType(TextView view) {
        return TextViewCompat.getAutoSizeTextType(view);
    }

    public static void setAutoSizeType(TextView view, int type) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(view, type);
    }

    public static void applyAutoSize(TextView view, int minSize, int maxSize, int step, int unit) {
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, minSize, maxSize, step, unit);
    }

    /** Sets the line height in pixels. */
    public static void apply(TextView view, int lineHeightPx) {
        TextViewCompat.setLineHeight(view, lineHeightPx);
    }
}
