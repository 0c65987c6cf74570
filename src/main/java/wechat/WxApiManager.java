/*
 * Creates one WeChat API object for the app on the first getInstance call and registers the app id
 * with it at once, so callers of api get it already registered.
 */
package wechat;

import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tormevex.base.ETApplication;
import com.tormevex.base.UserConfig;

/**
 * 微信 OpenSDK 的 IWXAPI：按 UserConfig.WX_APP_ID 创建并注册，供登录、分享、支付与回调使用.
 */
public final class WxApiManager {
    private static WxApiManager instance;

    public final IWXAPI api;

    private WxApiManager() {
        api = WXAPIFactory.createWXAPI(ETApplication.getInstance(), UserConfig.WX_APP_ID, true);
        api.registerApp(UserConfig.WX_APP_ID);
    }

    public static synchronized WxApiManager getInstance() {
        if (instance == null) instance = new WxApiManager();
        return instance;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // A null intent returns false without reaching the SDK.
        return intent != null && api.handleIntent(intent, handler);
    }
}
