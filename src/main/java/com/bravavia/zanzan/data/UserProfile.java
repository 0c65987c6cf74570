package com.bravavia.zanzan.data;

import com.tormevex.base.UserConfig;
import account.LoginUser;
import account.UserManager;

import uq.NotNull;
import yk.Inject;

/**
 * Every string getter returns "" instead of null when there is no user manager, no login user or
 * no value.
 */
public final class UserProfile {

    @Inject
    public UserProfile() {
    }

    @NotNull
    public final String getLoginType() {
        UserManager userManager = UserManager.getInstance();
        LoginUser loginUser = userManager != null ? userManager.getLoginUser() : null;
        String loginType = loginUser != null ? loginUser.getLoginType() : null;
        return loginType != null ? loginType : "";
    }

    @NotNull
    public final String getToken() {
        UserManager userManager = UserManager.getInstance();
        String openId = userManager != null ? userManager.getOpenId() : null;
        return openId != null ? openId : "";
    }

    @NotNull
    public final String getAvatarUrl() {
        UserManager userManager = UserManager.getInstance();
        LoginUser loginUser = userManager != null ? userManager.getLoginUser() : null;
        String headImgUrl = loginUser != null ? loginUser.getHeadImgUrl() : null;
        return headImgUrl != null ? headImgUrl : "";
    }

    @NotNull
    public final String getNickname() {
        UserManager userManager = UserManager.getInstance();
        LoginUser loginUser = userManager != null ? userManager.getLoginUser() : null;
        String nickname = loginUser != null ? loginUser.getNickname() : null;
        return nickname != null ? nickname : "";
    }

    public final boolean isLoggedIn() {
        // UserManager.getInstance() is used here without a null check, unlike the getters above.
        return UserManager.getInstance().isLoggedIn();
    }

    /**
     * Reads a static flag, not the login user.
     */
    public final boolean isVip() {
        return UserConfig.VIP_FLAG;
    }
}
