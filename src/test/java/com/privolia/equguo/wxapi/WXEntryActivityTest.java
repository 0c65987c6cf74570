/*
 * Builds intents shaped like WeChat's reply to the app and checks that the entry activity delivers
 * the rebuilt answer to every handler in BaseWXEntryActivity's static map of caller activity to
 * handler, empties that map and finishes. wechatAnswer makes the intent, authAnswer the payload,
 * and wechatAnswers launches it and expects the entry already destroyed. Because the map is
 * static, each test registers its callers before sending the answer and relies on the entry to
 * clear it afterwards.
 */
package com.privolia.equguo.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.lifecycle.Lifecycle;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tormevex.base.UserConfig;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.wxsdk.ui.base.activity.BaseWXEntryActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The WeChat entry activity hands WeChat's answers to the handlers registered for them, then closes. */
public class WXEntryActivityTest extends BackendTestBase {

  /**
   * The intent WeChat answers an app with: the answer's extras and the host's part, checksum made by the SDK, sent to
   * {@code <application id>.wxapi.WXEntryActivity}.
   */
  public static Intent wechatAnswer(BaseResp resp) {
    Bundle extras = new Bundle();
    // toBundle writes the response's fields, such as code and state for an auth response, into the
    // extras so the entry can rebuild the response on its side.
    resp.toBundle(extras);
    String content = "weixin://sendresp?appid=" + UserConfig.WX_APP_ID;
    // The same version value goes into its own extra and into the checksum call below, so the two
    // must change together.
    int sdkVersion = 0x28000000;
    String app = ApplicationProvider.getApplicationContext().getPackageName();
    // ActivityScenario.launch resolves this explicit component to WXEntryActivity in the test's
    // own package, as the system would for WeChat's intent.
    return new Intent().setClassName(app, app + ".wxapi.WXEntryActivity").putExtras(extras)
        .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        .putExtra("_mmessage_content", content)
        .putExtra("_mmessage_sdkVersion", sdkVersion)
        .putExtra("_mmessage_appPackage", "com.tencent.mm")
        .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
  }

  /** WeChat's answer to an authorization request: the code for the request's state. */
  public static SendAuth.Resp authAnswer(String code, String state) {
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.code = code;
    resp.state = state;
    return resp;
  }

  /** WeChat starts the app with its answer, as the system resolves the intent; the entry closes itself. */
  public static void wechatAnswers(BaseResp resp) {
    // DESTROYED means the entry finished during launch; an entry that stayed open would fail here.
    assertEquals(Lifecycle.State.DESTROYED, ActivityScenario.launch(wechatAnswer(resp)).getState());
  }

  /**
   * Records every answer in arrival order; requests are ignored because these tests send only
   * responses.
   */
  static final class Recorder implements IWXAPIEventHandler {
    final List<BaseResp> answers = new ArrayList<>();
    @Override public void onReq(BaseReq req) { }
    @Override public void onResp(BaseResp resp) { answers.add(resp); }
  }

  static Activity caller() {
    SuperDataMan.savePref("isShowAgreement", false);
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  @Test
  public void forwardsAnswerToEveryRegisteredHandlerThenFinishes() {
    // Two distinct callers are used as keys; registering both handlers under one caller would
    // overwrite the first in the map.
    Recorder login = new Recorder(), share = new Recorder();
    BaseWXEntryActivity.getActivityHandlers().put(caller(), login);
    BaseWXEntryActivity.getActivityHandlers().put(caller(), share);
    wechatAnswers(authAnswer("auth-code", "s1"));
    // Both handlers got the same answer: one is checked for its code, the other for its state.
    assertEquals("auth-code", ((SendAuth.Resp) login.answers.get(0)).code);
    assertEquals("s1", ((SendAuth.Resp) share.answers.get(0)).state);
    // The entry clears the map after forwarding, so a later answer reaches no stale handler.
    assertTrue(BaseWXEntryActivity.getActivityHandlers().isEmpty());
  }

  @Test
  public void runningEntryForwardsNewIntentAndIgnoresIntentsNotFromWechat() {
    Recorder login = new Recorder();
    BaseWXEntryActivity.getActivityHandlers().put(caller(), login);
    // Same payload but a different token key, which the entry must reject before handing anything
    // on.
    Intent forged = wechatAnswer(authAnswer("forged", "s2")).putExtra("wx_token_key", "other");
    ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, forged).setup();
    // setup has run onCreate with the forged intent, yet no handler was called.
    assertTrue(login.answers.isEmpty());
    // newIntent delivers a second, genuine answer to the entry that is still running.
    entry.newIntent(wechatAnswer(authAnswer("second", "s2")));
    assertEquals("second", ((SendAuth.Resp) login.answers.get(0)).code);
    assertTrue(entry.get().isFinishing());
    // Destroyed explicitly because setup left the entry in the resumed state.
    entry.destroy();
  }
}
