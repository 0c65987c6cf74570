package com.tormevex.base;

/**
 * App-wide settings, filled in by the application at start, and the logged-in user that
 * SuperDataMan sends with every request.
 */
public class UserConfig {
    public static String product = "";
    public static String verCode = "";
    public static String CHANNEL = "";
    public static int GROUP_ID = 1;
    public static boolean VIP_FLAG = false;
    public static int VIP_EXPIRE_DAY = 0;
    public static boolean DEBUG_FLAG = false;
    public static boolean DEBUG_HOST = false;
    public static boolean TATA_MENU_FAVOR_SUPPORT = false;
    public static boolean TATA_SUPPORT_TATA_SHARE = false;
    public static String WX_APP_ID = "";
    public static String WX_SECRET_KEY = "";
    public static String WX_MINI_PROGRAM_ID = "";
    public static String APP_NAME = "";
    public static String APP_LOGO_TEXT = "";
    public static int APP_LOGO_RES;
    public static String APP_UPDATE_HANDLER = "";
    public static String WEIBO_APPKEY = "";
    public static String WEIBO_CALLBACK = "";
    public static String COMPANY_NAME = "";

    public static String openId;
    public static String loginType;
    public static String userName;

    /** All null when nobody is logged in. */
    public static void setLoginUser(String openId, String loginType, String name) {
        UserConfig.openId = openId;
        UserConfig.loginType = loginType;
        UserConfig.userName = name;
    }
}
