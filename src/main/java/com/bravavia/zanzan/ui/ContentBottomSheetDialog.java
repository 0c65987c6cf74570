/*
 * Shows a Material bottom sheet dialog whose window width is the smaller of a form-width dimension
 * and the current window width, at full height, with the sheet expanded at once and padded at the
 * bottom for the navigation bar. All of this runs in show() after super.show(), so it acts on the
 * window and sheet view that the base dialog has set up.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravavia.zanzan.R;

import androidx.core.graphics.Insets;

/**
 * Bottom sheet dialog capped at the content form width and shown fully expanded.
 */
public final class ContentBottomSheetDialog extends BottomSheetDialog {

    public ContentBottomSheetDialog(Context context, int layerId) {
        super(context, layerId);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window == null) return;
        Context context = getContext();
        int windowWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later, the current window bounds replace the display width, because in
            // multi-window mode the window can be narrower than the display.
            windowWidth = getWindow().getWindowManager().getCurrentWindowMetrics()
                    .getBounds().width();
        }
        // With a 600 px cap, a 1080 px window gives 600 and a 480 px window gives 480.
        int width = Math.min(context.getResources().getDimensionPixelSize(
                R.dimen.zz_content_form_max), windowWidth);
        window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View sheet = findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            sheet.setBackgroundResource(android.R.color.transparent);
            BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            // The padding is captured once, so each inset pass replaces only the bottom value and
            // repeated passes never add up.
            int left = sheet.getPaddingLeft();
            int top = sheet.getPaddingTop();
            int right = sheet.getPaddingRight();
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(sheet, (view, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                view.setPadding(left, top, right, bars.bottom);
                return insets;
            });
            // Requesting insets runs the listener now instead of waiting for the next inset
            // change.
            androidx.core.view.ViewCompat.requestApplyInsets(sheet);
        }
    }
}
