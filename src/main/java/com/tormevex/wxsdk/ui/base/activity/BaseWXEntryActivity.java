/*
 * Receives the callbacks that the WeChat SDK delivers to an entry activity and passes them on to
 * every handler registered in a shared static map. Both onCreate and onNewIntent give the incoming
 * intent to WxApiManager along with this instance's WxEventHandler. That handler forwards each
 * request or response to all registered handlers and then finishes the activity. onDestroy drops
 * the handler and empties the map, so handlers must be registered again before the next callback
 * reaches them.
 */
package com.tormevex.wxsdk.ui.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.Iterator;
import java.util.WeakHashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import wechat.WxApiManager;

public class BaseWXEntryActivity extends Activity {

    @NotNull
    public static final BaseWXEntryCompanion companion = new BaseWXEntryCompanion(null);

    @NotNull
    public static final WeakHashMap<Activity, IWXAPIEventHandler> activityHandlers = new WeakHashMap<>();

    @Nullable
    public IWXAPIEventHandler handler = new WxEventHandler();

    public final IWXAPIEventHandler getHandler() {
        // Throws once onDestroy has set the field to null, so this must not be reached after
        // destruction.
        Intrinsics.checkNotNull(handler);
        return handler;
    }

    public static final WeakHashMap getActivityHandlers() {
        return activityHandlers;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxApiManager.getInstance().handleIntent(getIntent(), this.getHandler());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.handler = null;
        // Removes every registration in the shared map, not only the ones tied to this activity.
        activityHandlers.clear();
    }

    @Override
    public void onNewIntent(@Nullable Intent intent) {
        super.onNewIntent(intent);
        // Covers a running instance that receives a new callback intent; getIntent() still returns
        // the original intent, so the passed one is used.
        WxApiManager.getInstance().handleIntent(intent, this.getHandler());
    }

    // Forwards each WeChat callback to every registered handler, then closes this activity.
    public final class WxEventHandler implements IWXAPIEventHandler {

        @Override
        public void onReq(@NotNull BaseReq req) {
            Intrinsics.checkNotNullParameter(req, "req");
            Iterator<IWXAPIEventHandler> iterator = companion.getActivityHandlers().values().iterator();

            while(iterator.hasNext()) {
                IWXAPIEventHandler handler = iterator.next();
                handler.onReq(req);
            }

            finish();
        }

        @Override
        public void onResp(@NotNull BaseResp resp) {
            Intrinsics.checkNotNullParameter(resp, "resp");
            Iterator<IWXAPIEventHandler> iterator = companion.getActivityHandlers().values().iterator();

            while(iterator.hasNext()) {
                IWXAPIEventHandler handler = iterator.next();
                handler.onResp(resp);
            }

            finish();
        }
    }

    public static final class BaseWXEntryCompanion {
        /**
         * Ignores the marker and delegates to the no-argument constructor.
         */
        public BaseWXEntryCompanion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final WeakHashMap<Activity, IWXAPIEventHandler> getActivityHandlers() {
            return BaseWXEntryActivity.getActivityHandlers();
        }

        public BaseWXEntryCompanion() {
        }
    }
}
