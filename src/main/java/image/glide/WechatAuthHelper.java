/*
 * Starts a WeChat authorization and registers a handler under the activity that turns the matching
 * response into a LoginResult for the callback. If sendReq reports failure, the handler is removed
 * and a Failed result is delivered at once.
 */
package image.glide;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tormevex.wxsdk.ui.activity.WXAuthorizeLoginActivity.LoginResult;
import com.tormevex.wxsdk.ui.base.activity.BaseWXEntryActivity;

import java.util.UUID;

import wechat.WxApiManager;

/**
 * 微信授权登录：发出 SendAuth 请求，WXEntryActivity 收到回调后把授权 code 交回调用方.
 */
public final class WechatAuthHelper {
    public interface WechatAuthCallback {
        void onResult(LoginResult result);
    }

    private WechatAuthHelper() {
    }

    public static void authorize(final Activity activity, final WechatAuthCallback callback) {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // Random state ties the response to this request; the handler ignores responses with any
        // other state.
        req.state = UUID.randomUUID().toString();
        BaseWXEntryActivity.getActivityHandlers().put(activity, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {
            }

            @Override
            public void onResp(BaseResp resp) {
                // Left registered: the entry activity is iterating the handlers now and clears them when it closes.
                if (!(resp instanceof SendAuth.Resp) || !req.state.equals(((SendAuth.Resp) resp).state)) return;
                // ERR_OK gives Success with the code, ERR_USER_CANCEL the shared Cancel, any other
                // code Failed with the response's code and text.
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    callback.onResult(new LoginResult.Success(((SendAuth.Resp) resp).code));
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    callback.onResult(LoginResult.Cancel.INSTANCE);
                } else {
                    callback.onResult(new LoginResult.Failed(resp.errCode, resp.errStr));
                }
            }
        });
        // false means the request was not sent, so the handler is unregistered and the callback
        // gets ERR_SENT_FAILED with a message.
        if (!WxApiManager.getInstance().api.sendReq(req)) {
            BaseWXEntryActivity.getActivityHandlers().remove(activity);
            callback.onResult(new LoginResult.Failed(BaseResp.ErrCode.ERR_SENT_FAILED, "微信未安装或版本过低"));
        }
    }
}
