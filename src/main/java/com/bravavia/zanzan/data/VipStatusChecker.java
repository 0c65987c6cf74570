/*
 * Reports a user's VIP state to a callback as one of four VipStatus values. The state comes either
 * from the local mock toggle or from the logged-in user and a remote query keyed by openId.
 */
package com.bravavia.zanzan.data;

import android.text.TextUtils;

import com.tormevex.base.http.HttpModuleHandleListener;

import login.UserInfo;
import login.LoginManager;

/**
 * VIP 状态检查器
 *
 * 用法：
 *   VipStatusChecker.checkVipStatus(status -> {
 *       if (status == VipStatus.ACTIVE) ...
 *   });
 */
public final class VipStatusChecker {

    public enum VipStatus {
        ACTIVE,           // 检查完成 → 会员有效
        INACTIVE,         // 检查完成 → 非会员
        LOGIN_REQUIRED,   // 未登录
        FAILED            // 检查失败
    }

    public interface VipStatusCallback {
        void onResult(VipStatus status);
    }

    /**
     * Every branch delivers one status: the mock, login and openId branches do so before
     * returning, and the remote branch does so when the listener reports back.
     */
    public static void checkVipStatus(VipStatusCallback callback) {
        // With the mock toggle on, LoginManager is never consulted. Login is judged only by an
        // empty SessionManager user id.
        if (MockVipManager.isMockToggleOn()) {
            callback.onResult(SessionManager.getUserId().isEmpty() ? VipStatus.LOGIN_REQUIRED
                    : MockVipManager.isActive() ? VipStatus.ACTIVE : VipStatus.INACTIVE);
            return;
        }

        UserInfo user = LoginManager.getInstance().getLoginUser();
        String openId = user == null ? "" : user.getOpenId();
        // A missing user or a non-positive user id means not logged in; openId is only used once
        // this check passes.
        if (user == null || user.getUserId() <= 0) {
            callback.onResult(VipStatus.LOGIN_REQUIRED);
            return;
        }

        // A logged-in user without an openId cannot be queried and is reported as FAILED, not
        // LOGIN_REQUIRED.
        if (TextUtils.isEmpty(openId)) {
            callback.onResult(VipStatus.FAILED);
            return;
        }

        LoginManager.getInstance().queryVipStatus(openId, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object requester, Object result) {
                // Only a Boolean result counts; null or any other type is FAILED.
                if (!(result instanceof Boolean)) {
                    callback.onResult(VipStatus.FAILED);
                    return;
                }
                callback.onResult(Boolean.TRUE.equals(result)
                        ? VipStatus.ACTIVE : VipStatus.INACTIVE);
            }

            @Override
            public void onFail(Object requester, String errorMsg) {
                callback.onResult(VipStatus.FAILED);
            }
        });
    }
}
