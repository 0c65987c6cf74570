/*
 * Draws a card behind a TextView, using a dp-scaled frame, a padded inner panel, and a row of
 * small tabs along the top and bottom edges. The panel is coloured by selected, activated or
 * pressed state. A gold outline is added for selected, activated or focused state, so pressed
 * alone changes only the fill. All sizes are multiplied by the display density captured at
 * construction, and every colour is resolved from resources on each draw.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class TimelineDrawable extends Drawable {
    public final TextView textView;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Multiplier converting dp to pixels. At density 2, the 2dp frame inset becomes 4px.
     */
    public final float density;

    public TimelineDrawable(TextView textView) {
        this.textView = textView;
        this.density = textView.getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF outer = new RectF(bounds);
        outer.inset(2f * density, 2f * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(resolveColor(R.color.zz_story_timeline_edge));
        canvas.drawRoundRect(outer, 12f * density, 12f * density, paint);

        RectF paper = new RectF(outer);
        paper.inset(4f * density, 5f * density);
        // The panel sits 3dp higher at the bottom than at the top, which leaves room for the lower
        // tab row.
        paper.bottom -= 3f * density;
        boolean selected = textView.isSelected() || textView.isActivated() || textView.isPressed();
        paint.setColor(resolveColor(selected ? R.color.zz_story_timeline_selected : R.color.zz_story_timeline_paper));
        canvas.drawRoundRect(paper, 8f * density, 8f * density, paint);

        paint.setColor(resolveColor(R.color.zz_story_timeline_paper));
        // Tabs 6dp wide start every 16dp, beginning 10dp from the left edge and stopping before
        // the last 8dp. On a 100dp-wide frame, tabs start at 10, 26, 42, 58, 74 and 90dp.
        for (float x = outer.left + 10f * density; x < outer.right - 8f * density; x += 16f * density) {
            canvas.drawRoundRect(x, outer.top + density, x + 6f * density, outer.top + 4f * density, density, density, paint);
            canvas.drawRoundRect(x, outer.bottom - 5f * density, x + 6f * density, outer.bottom - 2f * density, density, density, paint);
        }

        if (textView.isSelected() || textView.isActivated() || textView.isFocused()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f * density);
            paint.setColor(resolveColor(R.color.zz_guided_gold));
            // The outline traces the same rounded rectangle as the edge fill.
            canvas.drawRoundRect(outer, 12f * density, 12f * density, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Redrawing on any state change keeps the colours and outline in step with the TextView.
     */
    @Override
    public boolean onStateChange(int[] state) {
        invalidateSelf();
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public final int resolveColor(int id) {
        return textView.getContext().getColor(id);
    }
}
