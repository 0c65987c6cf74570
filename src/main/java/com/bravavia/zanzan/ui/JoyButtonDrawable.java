/*
 * Draws a raised push button entirely with rounded rectangles, sized in dp from the display
 * density. A dark base is drawn first, then a lighter face raised above it so the base shows below
 * as depth, then an outline and a small bar near the face's bottom. Pressing lowers the face into
 * the base, and selection switches the face and accents to the selection colours. In a disabled
 * state every colour is drawn at half alpha.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class JoyButtonDrawable extends Drawable {
    public final Context context;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density;
    public int alpha = 0xff;

    public JoyButtonDrawable(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * setColor overwrites alpha, so alpha is applied again after it. When the enabled state is
     * absent it is halved, for example 255 becomes 127.
     */
    public final void setPaintColor(int colorRes) {
        paint.setColor(context.getColor(colorRes));
        paint.setAlpha(hasState(android.R.attr.state_enabled) ? alpha : alpha / 2);
    }

    public final boolean hasState(int state) {
        for (int value : getState()) {
            if (value == state) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF frame = new RectF(getBounds());
        // Insets by 1 dp so the outer edge is not clipped by the bounds.
        frame.inset(density, density);
        boolean pressed = hasState(android.R.attr.state_pressed);
        boolean selected = hasState(android.R.attr.state_selected);

        paint.setAlpha(hasState(android.R.attr.state_enabled) ? alpha : alpha / 2);
        setPaintColor(R.color.zz_joy_edge);
        canvas.drawRoundRect(frame, 8f * density, 8f * density, paint);

        // Unpressed, the face ends 5 dp above the base bottom, showing a thick lower edge.
        // Pressed, that gap drops to 1 dp and the top moves down 3 dp, so the face seems pushed
        // in.
        float depth = pressed ? 1f : 5f;
        frame.bottom -= depth * density;
        if (pressed) {
            frame.top += 3f * density;
        }
        setPaintColor(selected ? R.color.zz_joy_selected : R.color.zz_joy_light);
        canvas.drawRoundRect(frame, 7f * density, 7f * density, paint);

        // The outline uses a 2 dp stroke when selected and 1 dp otherwise.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((selected ? 2f : 1f) * density);
        setPaintColor(selected ? R.color.zz_fg_green : R.color.zz_joy_edge);
        canvas.drawRoundRect(frame, 7f * density, 7f * density, paint);

        paint.setStyle(Paint.Style.FILL);
        setPaintColor(selected ? R.color.zz_fg_green : R.color.zz_joy_edge);
        // A bar across the middle 30% of the face width, 3 dp tall, sitting between 10 dp and 7 dp
        // above the face bottom.
        canvas.drawRoundRect(
                frame.left + frame.width() * 0.35f,
                frame.bottom - 10f * density,
                frame.right - frame.width() * 0.35f,
                frame.bottom - 7f * density,
                2f * density,
                2f * density,
                paint);
    }

    @Override
    public void setAlpha(int value) {
        alpha = value;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean onStateChange(int[] states) {
        // Any state change can alter the enabled, pressed or selected look, so the drawable always
        // redraws.
        invalidateSelf();
        return true;
    }
}
