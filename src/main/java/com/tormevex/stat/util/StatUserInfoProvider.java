package com.tormevex.stat.util;

/**
 * 获取用户信息接口
 */

public interface StatUserInfoProvider {
    /**
     * 获取登录类型
     *
     * @return 登录失败，或者未登录，返回 null
     */
    String getLoginType();

    /**
     * 获取用户信息
     *
     * @return 登录失败，或者未登录，返回 null
     */
    String getUserId();

    /**
     * 获取 openId
     *
     * @return 未登录返回 null
     */
    String getOpenId();
}
