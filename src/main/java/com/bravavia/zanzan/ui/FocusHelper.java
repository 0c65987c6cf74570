/*
 * Gives a view a tinted, outlined rounded foreground while it is enabled and either pressed or
 * focused, and a transparent one otherwise. A touch listener marks the view pressed on touch-down
 * so the highlight appears at once.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.bravavia.zanzan.R;

public final class FocusHelper {
    public static void applyPressFeedback(View view) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, createPressDrawable(view));
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, createPressDrawable(view));
        // The empty state set matches every state, so it must come last for the pressed and
        // focused entries to take effect.
        drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        view.setForeground(drawable);

        // Every branch returns false, so the view's own touch handling, including clicks, still
        // runs.
        view.setOnTouchListener((targetView, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && targetView.isEnabled()) {
                targetView.setPressed(true);
                return false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                targetView.setPressed(false);
                return false;
            } else {
                return false;
            }
        });
    }

    public static GradientDrawable createPressDrawable(View view) {
        int accent = view.getContext().getColor(R.color.zz_guided_green);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(view.getResources().getDimension(R.dimen.zz_xp_radius));
        // Keeps the accent's RGB with alpha 0x22 (34 of 255), giving a faint fill under a
        // full-strength accent border.
        drawable.setColor((accent & 0x00ffffff) | 0x22000000);
        drawable.setStroke(view.getResources().getDimensionPixelSize(R.dimen.zz_table_stroke), accent);
        return drawable;
    }
}
