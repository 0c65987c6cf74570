/*
 * Draws a fixed welcome scene on a Canvas: sky, clouds, hills, a tree, a house, the sun, a mascot
 * drawn by a MascotAnimator, and flowers. onDraw paints the shapes back to front, so later shapes
 * cover earlier ones. Each position is a fraction of the view's width or height, so the scene
 * stretches with the view. The single paint is given a new color from a resource before each group
 * of shapes.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bravavia.zanzan.R;

/**
 * 启动欢迎页的静态插画 View。
 * 天空、云、山丘、树、小屋、太阳、小花与卡通小猪全部以纯 Canvas 绘制，不依赖位图。
 */
public final class ZzWelcomeArt extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final MascotAnimator renderer = new MascotAnimator();
    /**
     * Mood strings loaded once from resources and passed to the renderer on every draw.
     */
    public final String[] moods;

    public ZzWelcomeArt(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer.setResources(getResources());
        moods = getResources().getStringArray(R.array.zz_pig_moods);
        renderer.reset();
        // Hidden from accessibility services, since the view only draws a picture.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public final void setPaintColor(int specId) {
        paint.setColor(getContext().getColor(specId));
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth();
        float h = getHeight();

        setPaintColor(R.color.zz_form_sky);
        c.drawRect(0, 0, w, h, paint);

        setPaintColor(R.color.zz_form_cloud);
        c.drawOval(w * 0.6f, h * 0.1f, w * 0.92f, h * 0.37f, paint);
        c.drawOval(w * 0.73f, h * 0.04f, w * 0.88f, h * 0.3f, paint);

        setPaintColor(R.color.zz_form_hill_back);
        // These ovals run past the view's edges, so only their upper arcs show, forming the
        // hilltops.
        c.drawOval(-w * 0.25f, h * 0.76f, w * 0.8f, h * 1.5f, paint);
        c.drawOval(w * 0.48f, h * 0.54f, w * 1.3f, h * 1.45f, paint);

        setPaintColor(R.color.zz_form_hill);
        c.drawOval(-w * 0.1f, h * 0.91f, w * 1.4f, h * 1.7f, paint);

        setPaintColor(R.color.zz_form_trunk);
        c.drawRoundRect(w * 0.88f, h * 0.44f, w * 0.91f, h * 0.91f, h * 0.025f, h * 0.025f, paint);

        setPaintColor(R.color.zz_form_leaf);
        c.drawOval(w * 0.79f, h * 0.21f, w * 0.98f, h * 0.64f, paint);
        c.drawOval(w * 0.87f, h * 0.3f, w * 1.07f, h * 0.69f, paint);

        setPaintColor(R.color.zz_form_cloud);
        c.drawRoundRect(w * 0.63f, h * 0.43f, w * 0.83f, h * 0.94f, h * 0.1f, h * 0.1f, paint);
        setPaintColor(R.color.zz_form_door);
        c.drawRoundRect(w * 0.67f, h * 0.52f, w * 0.79f, h * 0.94f, h * 0.07f, h * 0.07f, paint);

        setPaintColor(R.color.zz_form_sun);
        c.drawCircle(w * 0.785f, h * 0.2f, h * 0.052f, paint);

        // 宽高比小于 1.6 时小猪更靠左、尺寸更大
        boolean narrow = w < h * 1.6f;
        renderer.draw(c, (narrow ? 0.53f : 0.74f) * w, h * 0.985f,
                Math.min(w * (narrow ? 0.7f : 0.3f), h * (narrow ? 0.8f : 0.62f)), false, moods, false);

        setPaintColor(R.color.zz_form_flower);
        for (int i = 0; i < 4; i++) {
            // Four flowers sit at 0.53, 0.64, 0.75 and 0.86 of the width, alternating between 0.9
            // and 0.945 of the height; the radius is based on height so that they stay round.
            c.drawCircle(w * (i * 0.11f + 0.53f), h * (i % 2 * 0.045f + 0.9f), h * 0.013f, paint);
        }
    }

}
