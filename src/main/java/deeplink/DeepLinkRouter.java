/*
 * Turns a push notification that opened the home screen into one dispatched action. It runs only
 * when the intent carries the EXTRA_HANDLE_PUSH flag, then merges the pending UMessage extras with
 * the intent's id and type and passes the map to PushMessageParser and PushMessageDispatcher.
 */
package deeplink;

import android.app.Activity;
import android.content.Intent;

import com.bravavia.zanzan.push.ZzMfrMessageActivity;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.Map;

import app.push.PushMessageDispatcher;
import app.push.PushMessageParser;

/**
 * 处理厂商通道通知点击带到首页的推送消息：每个消息只分发一次.
 */
public final class DeepLinkRouter {
    public static final String EXTRA_HANDLE_PUSH = "extra_is_handle_push_msg";

    private DeepLinkRouter() {
    }

    public static void dispatch(Activity activity, Intent intent) {
        if (activity == null || intent == null || !intent.getBooleanExtra(EXTRA_HANDLE_PUSH, false)) return;
        // Cleared first so a later onResume with the same intent does not dispatch again.
        intent.removeExtra(EXTRA_HANDLE_PUSH);
        // Read and cleared together so the pending message is consumed by this dispatch only.
        UMessage message = ZzMfrMessageActivity.pendingMessage;
        ZzMfrMessageActivity.pendingMessage = null;
        Map<String, String> extra = new HashMap<>();
        if (message != null && message.extra != null) extra.putAll(message.extra);
        // Intent values replace message extras under id or type.
        if (intent.getStringExtra("id") != null) extra.put("id", intent.getStringExtra("id"));
        if (intent.getStringExtra("type") != null) extra.put("type", intent.getStringExtra("type"));
        new PushMessageDispatcher().dispatchAction(PushMessageParser.INSTANCE.parseActionType(extra), extra);
    }
}
