/*
 * Builds and shows a bottom-sheet dialog for choosing course filters in four groups (age, level,
 * language, format), each a row of radio buttons inflated from resources. Clicks edit a working
 * copy of the given filter, and only Apply passes a result on: it dismisses the dialog and hands a
 * copy of the working filter to the listener. A shared render closure re-checks the buttons from
 * the working filter after each click or reset. The sheet is sized against the screen height and
 * padded above the navigation bar through window insets.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;

import com.bravavia.zanzan.ui.CourseCatalog.CatalogFilter;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravavia.zanzan.R;

public final class CourseFilterSheet {
    public interface ApplyListener { void onApply(CatalogFilter filter); }
    /**
     * Filter values indexed by [group][option], in the same order as groupIds and each label
     * array; the empty string at index 0 of every row is what reset writes, so the first button of
     * each group matches a cleared field.
     */
    public static final String[][] OPTIONS = {
            {"", "2-3", "4-6", "7-9", "10-12"}, {"", "L1", "L2", "L3", "L4"},
            {"", "en", "bi"}, {"", "audio", "video"}
    };

    public static BottomSheetDialog showCourseFilter(Context context, CatalogFilter initial, ApplyListener listener) {
        CatalogFilter working = initial.copy();
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.ZzCourseSheet);
        View root = LayoutInflater.from(dialog.getContext()).inflate(R.layout.zz_course_filter_sheet, null);
        // At font scales above 1.25 the art view is set to GONE, so it takes no space and the
        // option rows get that room.
        if (context.getResources().getConfiguration().fontScale > 1.25f) {
            root.findViewById(R.id.course_sheet_art).setVisibility(View.GONE);
        }

        int[] groupIds = {R.id.course_options_age, R.id.course_options_level, R.id.course_options_language, R.id.course_options_format};
        int[] itemArrays = {R.array.zz_course_ages, R.array.zz_course_levels, R.array.zz_course_languages, R.array.zz_course_formats};
        // A button is checked only when its OPTIONS value equals its group's working field, so at
        // most one per group ends up checked; this pass, not a RadioGroup, gives the exclusive
        // choice. The child index is used as the option index, which holds because buttons are
        // added in OPTIONS order.
        Runnable render = () -> {
            String[] values = {working.ageTier, working.level, working.language, working.type};
            for (int g = 0; g < groupIds.length; g += 1) {
                FlexboxLayout group = root.findViewById(groupIds[g]);
                for (int o = 0; o < group.getChildCount(); o += 1) {
                    ((RadioButton) group.getChildAt(o)).setChecked(OPTIONS[g][o].equals(values[g]));
                }
            }
        };
        for (int g = 0; g < groupIds.length; g += 1) {
            FlexboxLayout group = root.findViewById(groupIds[g]);
            String[] labels = context.getResources().getStringArray(itemArrays[g]);
            for (int o = 0; o < labels.length; o += 1) {
                // Copied into effectively final locals so each click lambda captures its own group
                // index and value.
                int groupIndex = g;
                String value = OPTIONS[g][o];
                RadioButton radio = (RadioButton) LayoutInflater.from(context)
                        .inflate(R.layout.zz_course_filter_choice, group, false);
                radio.setText(labels[o]);
                // The spoken description joins the group's title string and the option label with
                // a middle dot.
                radio.setContentDescription(context.getString(new int[]{R.string.zz_course_age,
                        R.string.zz_course_level, R.string.zz_course_language,
                        R.string.zz_course_format}[g]) + " · " + labels[o]);
                FlexboxLayout.LayoutParams p = (FlexboxLayout.LayoutParams) radio.getLayoutParams();
                // Grow 1 with shrink 0 lets buttons share spare row width but never become
                // narrower than their natural width.
                p.setFlexGrow(1);
                p.setFlexShrink(0);
                // Stores this button's value in its group's field, then re-renders so the group's
                // previous choice is unchecked.
                radio.setOnClickListener(v -> {
                    if (groupIndex == 0) working.ageTier = value;
                    else if (groupIndex == 1) working.level = value;
                    else if (groupIndex == 2) working.language = value;
                    else working.type = value;
                    render.run();
                });
                group.addView(radio);
            }
        }
        // First pass shows the selections of the incoming filter.
        render.run();
        root.findViewById(R.id.course_close).setOnClickListener(v -> dialog.dismiss());
        root.findViewById(R.id.course_reset).setOnClickListener(v -> {
            // Clears all four fields to the empty value that the first option in each group holds,
            // and re-renders; the dialog stays open.
            working.ageTier = working.level = working.language = working.type = ""; render.run();
        });
        root.findViewById(R.id.course_apply).setOnClickListener(v -> {
            // Disabling the button first stops a second tap from delivering another onApply while
            // the dismiss is under way.
            v.setEnabled(false);
            dialog.dismiss();
            listener.onApply(working.copy());
        });

        // Read once, so each insets pass sets the bottom padding to the layout's own padding plus
        // the navigation bar height instead of adding onto the previous result.
        int baseBottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                    baseBottom + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            return insets;
        });
        dialog.setContentView(root);
        // The Material container around the content is only looked up after setContentView; if it
        // is not found, the sizing and behavior setup is skipped.
        View sheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The activity's decor view height is 0 before layout, so the next line falls back to
            // the display height.
            int screenHeight = context instanceof Activity
                    ? ((Activity) context).getWindow().getDecorView().getHeight()
                    : dm.heightPixels;
            if (screenHeight <= 0) screenHeight = dm.heightPixels;
            ViewGroup.LayoutParams p = sheet.getLayoutParams();
            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Height is at least 552 × density or 70% of the screen, capped at 90%: screen 2000 px
            // at density 2.625 gives max(1449, 1400) = 1449, under the 1800 cap.
            p.height = Math.min(Math.round(screenHeight * .9f),
                    Math.max(Math.round(552 * dm.density), Math.round(screenHeight * .7f)));
            sheet.setBackgroundColor(Color.TRANSPARENT);
            sheet.setLayoutParams(p);
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
            // Skipping the collapsed state and starting expanded opens the sheet at its full
            // height, with no intermediate peek height.
            behavior.setMaxWidth(ViewGroup.LayoutParams.MATCH_PARENT); behavior.setFitToContents(true);
            behavior.setSkipCollapsed(true); behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        dialog.setCanceledOnTouchOutside(true);
        // Window changes wait for show, when the dialog window exists; requestApplyInsets then
        // runs the listener above so the bottom padding uses the real navigation bar height.
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setNavigationBarColor(context.getColor(R.color.zz_course_paper));
                WindowCompat.getInsetsController(dialog.getWindow(), dialog.getWindow().getDecorView())
                        .setAppearanceLightNavigationBars(true);
            }
            ViewCompat.requestApplyInsets(root);
        });
        dialog.show();
        return dialog;
    }
}
