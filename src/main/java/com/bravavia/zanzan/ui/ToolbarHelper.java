/*
 * Static helpers for the header and action area shared by sub-pages. bindHeader writes the title,
 * navigation title and subtitle and wires the back button on every call. On the first call for a
 * header view it also attaches a width-change listener and a window-insets listener that both post
 * one relayout runnable, which sizes the header and collapses it while the keyboard is visible.
 * createSubButton adds a styled text button to the action frame, and isHeaderRoute lists the
 * activity types that use this header.
 */
package com.bravavia.zanzan.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bravavia.zanzan.R;

/**
 * 子页头部与操作区的共享绑定。
 */
public final class ToolbarHelper {

    /**
     * 在子页操作区加入一个次要样式的文字按钮。
     */
    public static TextView createSubButton(ZzBaseActivity activity, int id, CharSequence text) {
        // Each call adds one more wrap-content child to the same FrameLayout, placed at its
        // default position.
        FrameLayout actions = activity.findViewById(R.id.profile_sub_actions);
        // The style is passed as defStyleRes, and colour and background are then set explicitly on
        // top of it.
        TextView button = new TextView(activity, null, 0, R.style.ZzProfileSubButton);
        button.setId(id);
        button.setText(text);
        button.setTextColor(activity.getColor(R.color.zz_profile_ink));
        button.setBackgroundResource(R.drawable.zz_profile_sub_secondary);
        actions.addView(button, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Resolves both string resources and delegates to bindHeader.
     */
    public static void showHeader(ZzBaseActivity activity, int titleRes, int subtitleRes) {
        bindHeader(activity, activity.getString(titleRes), activity.getString(subtitleRes));
    }

    /**
     * 写入标题和副标题；首次绑定时按头部宽度和窗口 insets 调整头部高度。
     */
    public static void bindHeader(ZzBaseActivity activity, CharSequence title, CharSequence subtitle) {
        View header = activity.findViewById(R.id.header);
        // Returns with no effect when the layout has no header or no title view.
        if (header == null || header.findViewById(R.id.profile_sub_title) == null) return;
        ((TextView) header.findViewById(R.id.profile_sub_title)).setText(title);
        ((TextView) header.findViewById(R.id.profile_sub_nav_title)).setText(title);
        ((TextView) header.findViewById(R.id.profile_sub_subtitle)).setText(subtitle);
        // The back listener is set again on every call; only the code after the tag check runs
        // once.
        header.findViewById(R.id.btn_back).setOnClickListener(view -> activity.finish());
        // The tag marks a header that is already bound, so the listeners and runnable are attached
        // once per header view.
        if (header.getTag(R.id.profile_sub_bound) != null) return;

        header.setTag(R.id.profile_sub_bound, Boolean.TRUE);
        View navigation = header.findViewById(R.id.profile_sub_navigation);
        activity.applyStatusBarPadding(navigation);
        // A one-element array lets both lambdas read and change the same collapsed flag.
        final boolean[] collapsed = new boolean[]{false};
        Runnable relayout = () -> {
            int headerWidth = header.getWidth();
            // Skipped before the header is measured; the layout listener posts it again once the
            // width changes.
            if (headerWidth == 0) return;
            View copy = header.findViewById(R.id.profile_sub_copy);
            ViewGroup.LayoutParams copyParams = copy.getLayoutParams();
            // Caption width is min(66% of header width, caption max), e.g. a 1000 px header with a
            // 600 px maximum gives min(660, 600) = 600.
            copyParams.width = Math.min(
                    Math.round(headerWidth * 0.66f),
                    activity.getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_caption_max));
            copy.setLayoutParams(copyParams);
            // Measuring with an unspecified height yields the wrapped height of the copy at the
            // new width.
            copy.measure(
                    View.MeasureSpec.makeMeasureSpec(copyParams.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int hero = activity.getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_hero);
            // Landscape replaces the hero dimension with 200dp.
            if (activity.getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                hero = Math.round(200 * activity.getResources().getDisplayMetrics().density);
            }
            int caption = activity.getResources()
                    .getDimensionPixelSize(R.dimen.zz_profile_sub_caption_bottom);
            // Expanded height is navigation plus copy plus caption spacing; the target is
            // max(hero, expanded), or just the navigation height while collapsed.
            int expanded = navigation.getMeasuredHeight() + copy.getMeasuredHeight() + caption;
            int targetHeight = collapsed[0]
                    ? navigation.getMeasuredHeight() : Math.max(hero, expanded);
            copy.setVisibility(collapsed[0] ? View.GONE : View.VISIBLE);
            header.findViewById(R.id.profile_sub_art).setVisibility(
                    collapsed[0] ? View.GONE : View.VISIBLE);
            ViewGroup.LayoutParams headerParams = header.getLayoutParams();
            // Layout params are set only when the height changes, so a relayout does not trigger
            // another layout for nothing.
            if (headerParams.height != targetHeight) {
                headerParams.height = targetHeight;
                header.setLayoutParams(headerParams);
            }
        };
        header.addOnLayoutChangeListener((view, left, top, right, bottom,
                                           oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only width changes post a relayout; height changes made by relayout itself do not.
            if (right - left != oldRight - oldLeft) header.post(relayout);
        });
        ViewCompat.setOnApplyWindowInsetsListener(header, (view, insets) -> {
            // The header collapses while the IME is visible; the insets are returned unconsumed so
            // other listeners still see them.
            boolean nowCollapsed = insets.isVisible(WindowInsetsCompat.Type.ime());
            if (collapsed[0] != nowCollapsed) {
                collapsed[0] = nowCollapsed;
                header.post(relayout);
            }
            return insets;
        });
        // The first relayout is posted directly, and requestApplyInsets gets the first insets
        // callback to set the collapsed flag.
        header.post(relayout);
        ViewCompat.requestApplyInsets(header);
    }

    public static boolean isHeaderRoute(ZzBaseActivity activity) {
        // && binds tighter than ||, so the route extra is checked only for ZzWorldActivity, which
        // counts only when the extra equals "queue"; every other listed type counts on type alone.
        return activity instanceof ZzFavoritesActivity
                || activity instanceof ZzHistoryActivity
                || activity instanceof ZzDownloadActivity
                || activity instanceof ZzReportActivity
                || activity instanceof ZzBabyProfileActivity
                || activity instanceof ZzBabyManageActivity
                || activity instanceof ZzAvatarCropActivity
                || activity instanceof ZzChangeBindPhoneActivity
                || activity instanceof ZzParentCenterActivity
                || activity instanceof ZzParentPasswordActivity
                || activity instanceof ZzParentPwdInputActivity
                || activity instanceof ZzParentForgotPwdActivity
                || activity instanceof ZzCancelAccountActivity
                || activity instanceof ZzDeviceActivity
                || activity instanceof ZzSettingsActivity
                || activity instanceof ZzHelpActivity
                || activity instanceof ZzNotifyActivity
                || activity instanceof ZzVipCenterActivity
                || activity instanceof ZzBuyMemberActivity
                || activity instanceof ZzAboutActivity
                || activity instanceof ZzWorldActivity
                && "queue".equals(activity.getIntent().getStringExtra("route"));
    }
}
