/*
 * Reads the logged-in user's details from the LoginManager singleton on every call and holds no
 * state of its own. The string getters return "" whenever the manager, the user or the field is
 * null, so they never return null. isVip reads the static UserConfig.VIP_FLAG at call time. The
 * @Inject constructor lets Dagger build it.
 */
package com.bravavia.zanzan.data;

import com.tormevex.base.UserConfig;
import login.UserInfo;
import login.LoginManager;

import org.jetbrains.annotations.NotNull;
import javax.inject.Inject;

public final class UserProfile {

    @Inject
    public UserProfile() {
    }

    @NotNull
    public final String getLoginType() {
        LoginManager userManager = LoginManager.getInstance();
        UserInfo loginUser = userManager != null ? userManager.getLoginUser() : null;
        String loginType = loginUser != null ? loginUser.getLoginType() : null;
        return loginType != null ? loginType : "";
    }

    @NotNull
    public final String getToken() {
        LoginManager userManager = LoginManager.getInstance();
        String openId = userManager != null ? userManager.getOpenId() : null;
        return openId != null ? openId : "";
    }

    @NotNull
    public final String getAvatarUrl() {
        LoginManager userManager = LoginManager.getInstance();
        UserInfo loginUser = userManager != null ? userManager.getLoginUser() : null;
        String headImgUrl = loginUser != null ? loginUser.getHeadImgUrl() : null;
        return headImgUrl != null ? headImgUrl : "";
    }

    @NotNull
    public final String getNickname() {
        LoginManager userManager = LoginManager.getInstance();
        UserInfo loginUser = userManager != null ? userManager.getLoginUser() : null;
        String nickname = loginUser != null ? loginUser.getNickname() : null;
        return nickname != null ? nickname : "";
    }

    public final boolean isLoggedIn() {
        // LoginManager.getInstance() is used here without a null check, unlike the getters above.
        return LoginManager.getInstance().isLoggedIn();
    }

    /**
     * The value is read on each call, so changes to the flag show up at once.
     */
    public final boolean isVip() {
        return UserConfig.VIP_FLAG;
    }
}
