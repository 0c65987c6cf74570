/*
 * Hands an order the server already created to the WeChat or Alipay SDK. getInstance makes a new
 * launcher each time, holding the activity. For WeChat only a failure to send is reported here.
 * For Alipay the SDK's result is mapped on the main thread to a PayCallbackManager notification.
 */
package pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;

import wechat.WxApiManager;

/**
 * 把服务端下好的订单交给微信或支付宝 SDK；结果经 PayCallbackManager 回到页面，会员状态仍以服务端为准.
 */
public final class PayLauncher {
    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PayLauncher(Activity activity) {
        this.activity = activity;
    }

    public static PayLauncher getInstance(Activity activity) {
        return new PayLauncher(activity);
    }

    public void payByWechat(String appId, String partnerId, String prepayId, String sign, String nonceStr,
                            String timeStamp, String signType, String packageValue) {
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.sign = sign;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.signType = signType;
        req.packageValue = packageValue;
        // sendReq returns false when the request could not be handed to WeChat, and that case is
        // reported to the pages as an error.
        if (!WxApiManager.getInstance().api.sendReq(req)) {
            PayCallbackManager.getInstance(activity).notifyError("微信支付启动失败");
        }
    }

    public void payByAlipay(final String orderInfo) {
        // payV2 blocks until the user is done, so it runs on its own thread, and the result is
        // posted to the main looper before any callback runs.
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
            String status = result == null ? null : result.get("resultStatus");
            String memo = result == null ? null : result.get("memo");
            mainHandler.post(() -> {
                PayCallbackManager manager = PayCallbackManager.getInstance(activity);
                // "9000" maps to success and "6001" to cancel. Any other status, including a null
                // result, becomes an error that carries the memo, or null when the memo is empty.
                if ("9000".equals(status)) manager.notifySuccess();
                else if ("6001".equals(status)) manager.notifyCancel();
                else manager.notifyError(TextUtils.isEmpty(memo) ? null : memo);
            });
        }).start();
    }
}
