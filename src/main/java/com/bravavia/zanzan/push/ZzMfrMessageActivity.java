/*
 * Receives clicks on push notifications that arrive through a vendor channel of the Umeng message
 * SDK. The base class passes the launch intent to onMessage(Intent), which parses the message body
 * into a UMessage. onMessage(UMessage) stores it in the static pendingMessage, starts
 * ZzHomeActivity with a push marker plus the message's id and type, and then finishes. When
 * parsing fails, the error is logged and no home screen is started.
 */
package com.bravavia.zanzan.push;

import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.JvmField;

import com.umeng.message.UmengNotifyClickActivity;
import com.umeng.message.entity.UMessage;
import com.bravavia.zanzan.ui.ZzHomeActivity;

import java.util.Map;

import org.android.agoo.common.AgooConstants;
import org.json.JSONObject;

/**
 * 厂商通道通知点击入口：记录推送消息，带上其中的 id 与 type 跳转到首页。
 */
public final class ZzMfrMessageActivity extends UmengNotifyClickActivity {

    public static final String TAG = "tttt ZzMfrMessageActivity";

    public static final Companion Companion = new Companion();

    @JvmField
    public static UMessage pendingMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class reads the launch intent and hands it to onMessage(Intent).
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        try {
            // A malformed body throws while the JSONObject is built; the catch below logs it.
            onMessage(new UMessage(new JSONObject(intent.getStringExtra(AgooConstants.MESSAGE_BODY))));
        } catch (Exception e) {
            android.util.Log.e(TAG, "onMessage", e);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Covers clicks that arrive while this activity is already running; the base class hands
        // the intent to onMessage(Intent).
        super.onNewIntent(intent);
    }

    public void onMessage(UMessage msg) {
        ZzMfrMessageActivity.pendingMessage = msg;
        Intent intent = new Intent(ZzMfrMessageActivity.this, ZzHomeActivity.class);
        // This flag tells the home screen that it was opened from a push message.
        intent.putExtra("extra_is_handle_push_msg", true);
        Map<String, String> extra = msg.extra;
        // Only the id and type entries of extra are forwarded, and each only when present.
        if (extra != null) {
            String id = extra.get("id");
            if (id != null) {
                intent.putExtra("id", id);
            }

            String type = extra.get("type");
            if (type != null) {
                intent.putExtra("type", type);
            }
        }

        ZzMfrMessageActivity.this.startActivity(intent);
        // Finishing right away keeps this entry activity out of the back stack.
        ZzMfrMessageActivity.this.finish();
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
