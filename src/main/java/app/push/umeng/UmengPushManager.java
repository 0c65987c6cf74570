/*
 * Registers the device for push: gets the PushAgent for the message handler's Application,
 * installs both handlers, then registers with the callback.
 */
package app.push.umeng;

import android.util.Log;

import com.umeng.message.PushAgent;

import app.push.AppMessageHandler;
import app.push.AppNotificationClickHandler;

/**
 * 友盟推送注册：装上消息与点击处理，再向推送服务注册设备.
 */
public final class UmengPushManager {
    private UmengPushManager() {
    }

    public static void init(String channel, AppMessageHandler messageHandler,
                            AppNotificationClickHandler clickHandler, RegisterCallback callback) {
        PushAgent agent = PushAgent.getInstance(messageHandler.application);
        agent.setMessageHandler(messageHandler);
        agent.setNotificationClickHandler(clickHandler);
        // The channel is only written to the log here.
        Log.d("UmengPushManager", "register, channel=" + channel);
        agent.register(callback);
    }
}
