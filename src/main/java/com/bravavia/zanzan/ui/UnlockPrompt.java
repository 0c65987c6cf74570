/*
 * Builds and shows a membership prompt dialog and records click events around it. showUnlockPrompt
 * builds the title and message from the content title, the remaining count and the unit, then logs
 * a show event. It wires the buy and skip buttons to log their own events under the same source
 * tag, and the buy button also starts ZzBuyMemberActivity. logClick writes each event through the
 * BehaviorLogDatabase instance, using IDs from SessionManager.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.Intent;

import com.bravavia.zanzan.data.BehaviorLogDatabase;
import com.bravavia.zanzan.data.SessionManager;

/**
 * 会员解锁弹窗 + 行为记录工具类。
 */
public final class UnlockPrompt {

    // ==================== 行为记录 ====================

    public static void logClick(Activity activity, String pageName, String elementName) {
        // Any logging failure is swallowed, so a click never fails because its record could not be
        // written.
        try {
            BehaviorLogDatabase db = BehaviorLogDatabase.getInstance(activity);
            db.insertLogWithDetails(
                    SessionManager.getUserId(),
                    "CLICK",
                    pageName,
                    elementName,
                    SessionManager.getBabyId()
            );
        } catch (Exception ignored) {
        }
    }

    // ==================== 解锁弹窗 ====================

    /**
     * 根据剩余内容数量展示引导开通弹窗。
     *
     * @param activity    页面 Activity
     * @param title       当前内容标题（可空）
     * @param remaining   剩余精彩内容数量
     * @param unitLabel   单位（章/集）
     * @param allowFree   是否为免费内容看完后弹出
     * @param onDismiss   弹窗关闭后回调（可空）
     */
    public static void showUnlockPrompt(Activity activity, String title, int remaining,
                                         String unitLabel, boolean allowFree, Runnable onDismiss) {
        // Returns without building a dialog for a missing or finishing Activity.
        if (activity == null || activity.isFinishing()) return;
        // A null or blank title falls back to a generic phrase.
        String displayTitle = (title != null && !title.trim().isEmpty())
                ? "《" + title.trim() + "》" : "这部作品";
        String dialogTitle = allowFree
                ? "免费" + unitLabel + ("章".equals(unitLabel) ? "听完啦" : "看完啦")
                : "这是赞赞会员内容";
        String dialogMessage;
        // The count is shown only when it is positive; zero or a negative count uses the wording
        // without a number.
        if (remaining > 0) {
            dialogMessage = displayTitle + "还有 " + remaining + " " + unitLabel + "精彩内容，";
        } else {
            dialogMessage = displayTitle + "的后续内容，";
        }
        dialogMessage += "开通赞赞会员即可解锁全部短剧、音频故事和成长森林，支持离线缓存。";

        // The show, buy and skip events all log this same source tag, so they can be matched to
        // one prompt.
        String clickSource = allowFree ? "after_free" : "locked_click";
        logClick(activity, "unlock_prompt_show", clickSource);

        new CustomDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton("开通会员", (d, w) -> {
                    logClick(activity, "unlock_prompt_buy", clickSource);
                    activity.startActivity(new Intent(activity, ZzBuyMemberActivity.class));
                })
                .setNegativeButton(allowFree ? "先看看别的" : "暂不开通", (d, w) ->
                        logClick(activity, "unlock_prompt_skip", clickSource))
                .setOnDismissListener(dialogInterface -> {
                    // Null-checked because the callback is optional.
                    if (onDismiss != null) onDismiss.run();
                })
                .show();
    }
}
