/*
 * Push message handler that keeps the injected Application and overrides nothing, so display stays
 * with the SDK.
 */
package app.push;

import android.app.Application;

import com.umeng.message.UmengMessageHandler;

import javax.inject.Inject;

/**
 * 友盟推送的消息处理：通知栏消息按 SDK 默认方式展示.
 */
public class AppMessageHandler extends UmengMessageHandler {
    public final Application application;

    @Inject
    public AppMessageHandler(Application application) {
        this.application = application;
    }
}
