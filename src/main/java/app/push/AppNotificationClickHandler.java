/*
 * On a custom-action notification click, reads the message's extras, gets the action type from
 * PushMessageParser and passes both to the injected dispatcher.
 */
package app.push;

import android.app.Application;
import android.content.Context;

import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import javax.inject.Inject;

/**
 * 友盟推送的通知点击：自定义动作按 extra 解析后交给 PushMessageDispatcher.
 */
public class AppNotificationClickHandler extends UmengNotificationClickHandler {
    public final Application application;
    public final PushMessageDispatcher dispatcher;

    @Inject
    public AppNotificationClickHandler(Application application, PushMessageDispatcher dispatcher) {
        this.application = application;
        this.dispatcher = dispatcher;
    }

    @Override
    public void dealWithCustomAction(Context context, UMessage msg) {
        Map<String, String> extra = msg.extra;
        // Messages without extras are ignored, so the dispatcher never receives null.
        if (extra == null) return;
        dispatcher.dispatchAction(PushMessageParser.INSTANCE.parseActionType(extra), extra);
    }
}
