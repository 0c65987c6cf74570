/*
 * Handles the send-code reply for the bind activity by updating its sending flag, send button and
 * countdown through the activity's static helpers. Each callback clears isSending first so a later
 * tap is no longer blocked, and returns early if the activity is finishing or destroyed.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;

/**
 * 发送验证码回调处理。
 * - onComplete 返回字符串 "ok"      → 发码成功，启动 60 秒倒计时；
 * - onComplete 返回非 "ok"          → toast 透传返回内容；
 * - onFail                            → 统一按发码失败处理。
 * UI 刷新都回到主线程，防止 listener 线程直接操作 View。
 */
public class SendCodeListener implements HttpModuleHandleListener {
    public final ZzWechatBindPhoneActivity activity;

    public SendCodeListener(ZzWechatBindPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Object object, Object result) {
        activity.runOnUiThread(() -> {
            if (!ZzWechatBindPhoneActivity.isAlive(activity)) {
                return;
            }
            ZzWechatBindPhoneActivity.setSending(activity, false);
            // String.valueOf turns a null result into "null", so null never counts as success; the
            // match ignores case, so "OK" also succeeds.
            if ("ok".equalsIgnoreCase(String.valueOf(result))) {
                ZzWechatBindPhoneActivity.showToastFrom(activity, activity.getString(R.string.account_code_sent));
                // The button stays disabled here; the countdown keeps it disabled and re-enables
                // it when it finishes.
                ZzWechatBindPhoneActivity.startCountdownFrom(activity);
            } else {
                // Re-enabled because onSendCodeClicked disabled it before sending the request.
                ZzWechatBindPhoneActivity.getSendCodeButton(activity).setEnabled(true);
                ZzWechatBindPhoneActivity.showToastFrom(activity,
                        result == null ? activity.getString(R.string.account_code_send_failed) : String.valueOf(result));
            }
        });
    }

    @Override
    public void onFail(Object object, String message) {
        activity.runOnUiThread(() -> {
            if (!ZzWechatBindPhoneActivity.isAlive(activity)) {
                return;
            }
            ZzWechatBindPhoneActivity.setSending(activity, false);
            ZzWechatBindPhoneActivity.getSendCodeButton(activity).setEnabled(true);
            ZzWechatBindPhoneActivity.showToastFrom(activity, activity.getString(R.string.account_code_send_failed));
        });
    }
}
