/*
 * A text-less button that draws a back icon, centred at a fixed dimension size, over a room-button
 * background. It never calls the superclass onDraw, so no text is drawn. The icon is tinted with
 * the current text colour on each draw, so text colour changes recolour it.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

public final class ZzNavigationButton extends AppCompatTextView {
    public Drawable icon;

    public ZzNavigationButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Mutated so the tint set in onDraw stays on this copy of the drawable.
        icon = context.getDrawable(R.drawable.zz_ic_back).mutate();
        setText("");
        setBackgroundResource(R.drawable.zz_room_button);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (icon == null) {
            return;
        }
        int size = getResources().getDimensionPixelSize(R.dimen.zz_scene_icon_size);
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        icon.setTint(getCurrentTextColor());
        icon.setBounds(left, top, left + size, top + size);
        icon.draw(canvas);
    }
}
