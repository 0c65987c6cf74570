/*
 * Drives the home screen's daily card. refresh builds a DailySummary and picks one of five states
 * (empty, input, practice, reflection, complete) to fill the title, subtitle, progress and content
 * description. onCardClick tests the same fields in the same order, logs a CLICK event and opens
 * the matching screen or the reflection dialog. Confirming the reflection marks today completed,
 * refreshes the card and schedules a reward check. It offers the report dialog only when the mark
 * reports a fresh completion.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.BehaviorLogDatabase;
import com.bravavia.zanzan.data.SessionManager;

public final class DailyCard {

    /**
     * This is the hosting Fragment; its context, its activity and its isAdded state back every
     * action.
     */
    public final Fragment activity;
    public final View card;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView progressView;
    /**
     * Null until a refresh runs while the fragment is added; shared by display and click routing.
     */
    public DailySummary.Summary dailyState;

    public DailyCard(Fragment activity, View root) {
        this.activity = activity;
        card = root.findViewById(R.id.zz_home_daily_card);
        titleView = root.findViewById(R.id.zz_home_daily_title);
        subtitleView = root.findViewById(R.id.zz_home_daily_subtitle);
        progressView = root.findViewById(R.id.zz_home_daily_progress);

        card.setOnClickListener(v -> onCardClick());
    }

    public final void onCardClick() {
        if (dailyState == null) {
            // Loads state if the card is clicked before any refresh. If the fragment is not added,
            // refresh returns early, dailyState stays null and the click goes to the profile
            // screen.
            refresh();
        }
        card.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);

        // An empty baby id is treated like a not-ready summary, matching the empty state that
        // refresh shows.
        if (dailyState == null || !dailyState.ready || SessionManager.getBabyId().isEmpty()) {
            // 空状态/未就绪：跳转新建维护
            activity.startActivity(new Intent(activity.requireContext(), ZzBabyManageActivity.class));
            return;
        }
        if (!dailyState.hasFeedback) {
            // 引导条目：记录点击事件，跳转世界提示
            logEvent("daily_home_input");
            activity.startActivity(ZzWorldActivity.routeIntent(activity.requireContext(), "daily"));
            return;
        }
        if (!dailyState.hasCompleted) {
            // 继续练习：记录点击事件
            logEvent("daily_home_practice");
            // Passes the summary's forest index so the map opens at that position.
            activity.startActivity(ZzForestMiMapActivity.routeIntent(activity.requireContext(), dailyState.forestIndex));
            return;
        }
        if (!dailyState.reflected) {
            // 打卡确认：先记录点击事件
            logEvent("daily_home_reflection");
            showReflectionDialog();
            return;
        }
        // 查看结果：记录点击事件，跳转世界
        logEvent("daily_home_result");
        activity.startActivity(ZzWorldActivity.routeIntent(activity.requireContext(), "daily"));
    }

    /**
     * Records the event against the current user id and baby id, with null details.
     */
    public final void logEvent(String eventName) {
        BehaviorLogDatabase.getInstance(activity.requireContext()).insertLogWithDetails(
                SessionManager.getUserId(), "CLICK", eventName, SessionManager.getBabyId(), null
        );
    }

    public void refresh() {
        if (!activity.isAdded()) {
            return;
        }
        dailyState = DailySummary.buildSummary(activity.requireContext());

        // Made visible on every refresh, including the empty state.
        card.setVisibility(View.VISIBLE);
        if (!dailyState.ready || SessionManager.getBabyId().isEmpty()) {
            // ② 空态
            titleView.setText(R.string.zz_home_daily_profile_title);
            subtitleView.setText(R.string.zz_home_daily_profile_subtitle);
            progressView.setText(R.string.zz_home_daily_empty_progress);
            card.setContentDescription(titleView.getText() + "，" + subtitleView.getText());
            return;
        }

        // Reached only when ready with a baby id; the empty branch above sets a fixed progress
        // string instead.
        progressView.setText(activity.getString(R.string.zz_home_daily_progress, dailyState.activeCount));

        if (!dailyState.hasFeedback) {
            // ① 引导条目
            titleView.setText(R.string.zz_home_daily_input_title);
            subtitleView.setText(activity.getString(R.string.zz_home_daily_input_subtitle, dailyState.minutes));
        } else if (!dailyState.hasCompleted) {
            // ① 继续练习
            titleView.setText(R.string.zz_home_daily_practice_title);
            // sessionIndex is zero-based, so index 0 is shown as session 1.
            subtitleView.setText(activity.getString(R.string.zz_home_daily_practice_subtitle,
                    dailyState.worldName, dailyState.sessionIndex + 1, dailyState.title));
        } else if (!dailyState.reflected) {
            // ① 打卡确认
            titleView.setText(R.string.zz_home_daily_reflection_title);
            subtitleView.setText(R.string.zz_home_daily_reflection_subtitle);
        } else {
            // ① 查看结果
            titleView.setText(R.string.zz_home_daily_complete_title);
            // Caps the reminder count against a fixed total of 5: a reminder of 7 shows as 5 of 5,
            // and 3 shows as 3 of 5.
            subtitleView.setText(activity.getString(R.string.zz_home_daily_complete_subtitle,
                    Math.min(dailyState.reminder, 5), 5));
        }
        card.setContentDescription(titleView.getText() + "，"
                + subtitleView.getText() + "，" + progressView.getText());
    }

    public final void showReflectionDialog() {
        new CustomDialog.Builder(activity.requireContext())
                .setTitle(R.string.zz_daily_reflection_dialog_title)
                .setMessage(R.string.zz_daily_reflection_dialog_message)
                .setNegativeButton(R.string.zz_daily_reflection_later, null)
                .setPositiveButton(R.string.zz_daily_reflection_confirm, (dialog, which) -> {
                    // Marks first so that refresh already shows the complete state before the
                    // announcement. The result dialog opens only when markCompletedToday returns
                    // true.
                    boolean justCompleted = DailyLoopTracker.markCompletedToday(activity.requireContext());
                    refresh();
                    RewardFeedbackManager.scheduleRewardCheck(activity.requireActivity());
                    card.announceForAccessibility(activity.getString(R.string.zz_home_daily_complete_announcement));
                    if (justCompleted) {
                        showResultDialog();
                    }
                }).show();
    }

    public final void showResultDialog() {
        new CustomDialog.Builder(activity.requireContext())
                .setTitle(R.string.zz_daily_complete_dialog_title)
                .setMessage(R.string.zz_daily_complete_dialog_message)
                .setNegativeButton(R.string.zz_daily_complete_stay, null)
                .setPositiveButton(R.string.zz_daily_complete_report, (dialog, which) -> {
                    logEvent("daily_result_open");
                    activity.startActivity(new Intent(activity.requireContext(), ZzReportActivity.class));
                })
                .show();
    }
}
