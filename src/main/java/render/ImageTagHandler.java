package render;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

/**
 * Supplies the images of rendered markdown: each drawable from the given getter is sized to its
 * own bounds or, failing that, to its intrinsic size scaled down to the text view's width.
 */
public class ImageTagHandler implements Html.ImageGetter {
    public final TextView textView;
    public final Html.ImageGetter imageGetter;

    public ImageTagHandler(TextView textView, Html.ImageGetter imageGetter) {
        this.textView = textView;
        this.imageGetter = imageGetter;
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable drawable = imageGetter == null ? null : imageGetter.getDrawable(source);
        if (drawable == null || !drawable.getBounds().isEmpty()) return drawable;
        int width = Math.max(0, drawable.getIntrinsicWidth());
        int height = Math.max(0, drawable.getIntrinsicHeight());
        int max = textView == null ? 0 : textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        if (max > 0 && width > max) {
            height = height * max / width;
            width = max;
        }
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }
}
