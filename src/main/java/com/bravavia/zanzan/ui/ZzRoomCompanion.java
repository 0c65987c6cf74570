/*
 * A view that draws a fixed mascot pose, scaled to its own size on every draw. The mood strings
 * are loaded once from resources and passed to the renderer along with the pose.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.bravavia.zanzan.R;

/** 固定渲染一只小猪。 */
public final class ZzRoomCompanion extends View {
    public final MascotAnimator renderer = new MascotAnimator();
    public final String[] moods;

    public ZzRoomCompanion(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer.setResources(context.getResources());
        moods = context.getResources().getStringArray(R.array.zz_pig_moods);
        renderer.setPoseImmediate(7);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The mascot is anchored at the horizontal centre, 97% of the way down the view, and sized
        // to 72% of the view width, so it scales with the view.
        renderer.draw(canvas, getWidth() * 0.5f, getHeight() * 0.97f, getWidth() * 0.72f,
                false, moods, false);
    }
}
