/*
 * Receives the result of the phone-binding request and forwards it to the bind activity on the
 * main thread. A completed call goes to onBindResultFrom, which does its own liveness check. A
 * failed call is handled here, only while the activity is still alive, by restoring the submit
 * button and showing the generic bind-failure toast.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;

/**
 * 微信登录绑定手机号回调处理，完成结果交给
 * {@link ZzWechatBindPhoneActivity#onBindResult} 处理。
 */
public class BindListener implements HttpModuleHandleListener {
    public final ZzWechatBindPhoneActivity activity;
    /**
     * Phone number the request was sent for, passed on so a successful bind can save it.
     */
    public final String phone;

    public BindListener(ZzWechatBindPhoneActivity activity, String phone) {
        this.activity = activity;
        this.phone = phone;
    }

    @Override
    public void onComplete(Object object, Object result) {
        activity.runOnUiThread(() -> ZzWechatBindPhoneActivity.onBindResultFrom(activity, phone, result));
    }

    @Override
    public void onFail(Object object, String message) {
        activity.runOnUiThread(() -> {
            if (!ZzWechatBindPhoneActivity.isAlive(activity)) {
                return;
            }
            ZzWechatBindPhoneActivity.resetSubmitStateFrom(activity);
            ZzWechatBindPhoneActivity.showToastFrom(activity, activity.getString(R.string.wechat_bind_failed));
        });
    }
}
