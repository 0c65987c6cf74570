/*
 * Runs push and share flows the way the app meets them, against the stub backend. fireReminder
 * fakes a backgrounded process with notification permission and sends the reminder broadcast.
 * Other tests hand the home screen a parsed vendor message, call the push SDK's registration
 * callback directly, or drive a WeChat share through WXShareUtil's relay activity and
 * ShareToWXActivity. Steps that belong to the SDKs or to WeChat are played by the test, and the
 * assertions check the notification, the started intents, the token saved on the stub server, and
 * the AuthResult.
 */
package com.bravavia.zanzan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;
import app.share.ShareSender;
import app.wechat.auth.AuthResult;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.ui.ZzHomeActivity;
import com.bravavia.zanzan.ui.ZzRetentionReminder;
import com.bravavia.zanzan.ui.ZzWorldActivity;
import com.bravavia.zanzan.ui.activity.pushmessagedetail.ZzPushMessageDetailActivity;
import com.privolia.equguo.wxapi.WXEntryActivityTest;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.wxsdk.ui.activity.ShareToWXActivity;
import com.tormevex.wxsdk.util.ActivityForResultUtilActivity;
import com.umeng.message.PushAgent;
import image.glide.WXShareUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import login.LoginManager;
import org.android.agoo.common.AgooConstants;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import server.ZanzanStubServer;

/** Retention reminder, vendor notification click, push registration, WeChat share, from the app's start. */
public class PushShareJobTest extends BackendTestBase {

  /** The system's alarm fires with the app in the background and notifications allowed; returns the notification manager. */
  private static NotificationManager fireReminder() {
    Application app = ApplicationProvider.getApplicationContext();
    // Grants POST_NOTIFICATIONS so that posting a notification is allowed.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    process.pid = Process.myPid();
    process.processName = app.getPackageName();
    // Reporting this process as the only one running, with cached importance, makes the app appear
    // to be in the background.
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    // setPackage limits the broadcast to this app's receivers.
    app.sendBroadcast(new Intent(ZzRetentionReminder.ACTION_RETENTION_REMINDER).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    return app.getSystemService(NotificationManager.class);
  }

  @Test
  public void retentionReminderPostsDailyNotificationOpeningDailyRoute() throws Exception {
    SessionManager.saveAgeTier(loginWithBaby("13800138301"), "4-6");
    NotificationManager posted = fireReminder();
    // The notification may be posted after background work completes, so the test waits for it.
    idleUntil(() -> shadowOf(posted).size() == 1);
    Notification notification = shadowOf(posted).getNotification(ZzRetentionReminder.NOTIFICATION_ID);
    assertEquals("zanzan_growth", notification.getChannelId());
    // The saved intent of the PendingIntent is the screen that a tap on the notification would
    // open.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(ZzWorldActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("daily", open.getStringExtra("route"));
  }

  @Test
  public void retentionReminderSkippedWithPushOff() throws Exception {
    SessionManager.saveAgeTier(loginWithBaby("13800138302"), "4-6");
    SuperDataMan.savePref(ZzRetentionReminder.PUSH_PREF_KEY, false);   // the Settings push switch turned off
    NotificationManager posted = fireReminder();
    // With the switch off, nothing should appear; the sleep and idle give any background work time
    // to post before the count is checked.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shadowOf(posted).size());
    // Turns the switch back on so that later tests start from the default.
    SuperDataMan.savePref(ZzRetentionReminder.PUSH_PREF_KEY, true);
  }

  @Test
  public void vendorClickOpensHomeWhichDispatchesTheMessage() throws Exception {
    SessionManager.saveAgeTier(loginWithBaby("13800138303"), "4-6");
    Application app = ApplicationProvider.getApplicationContext();
    ZzMfrMessageActivity entry = Robolectric.buildActivity(ZzMfrMessageActivity.class,
        new Intent(app, ZzMfrMessageActivity.class)).setup().get();
    // The push SDK's part: the vendor click parsed into the message body handed to onMessage(Intent).
    entry.onMessage(new Intent().putExtra(AgooConstants.MESSAGE_BODY, "{\"msg_id\":\"m7\",\"display_type\":\"notification\","
        + "\"body\":{\"title\":\"赞赞\"},\"extra\":{\"id\":\"42\",\"type\":\"SIMPLE_MESSAGE_DETAIL\",\"title\":\"新故事\",\"content\":\"睡前故事来了\"}}"));
    // getNextStartedActivity consumes the intent, so the next call returns the one after it.
    Intent home = shadowOf(app).getNextStartedActivity();
    assertEquals(ZzHomeActivity.class.getName(), home.getComponent().getClassName());
    assertTrue(home.getBooleanExtra("extra_is_handle_push_msg", false));
    assertEquals("42", home.getStringExtra("id"));
    assertEquals("SIMPLE_MESSAGE_DETAIL", home.getStringExtra("type"));
    // The entry screen closes once it has handed the message to the home screen.
    assertTrue(entry.isFinishing());
    // Starting the home screen with the forwarded intent is what makes it open the message detail.
    Robolectric.buildActivity(ZzHomeActivity.class, home).setup();
    shadowOf(Looper.getMainLooper()).idle();
    Intent detail = shadowOf(app).getNextStartedActivity();
    assertEquals(ZzPushMessageDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals("新故事", detail.getStringExtra("title"));
    assertEquals("睡前故事来了", detail.getStringExtra("content"));
  }

  /** The device token the backend stand-in's token handler saved for a user. */
  private static String savedToken(String openId) throws Exception {
    // Reads the stub server's private static user map by reflection. A user who is missing makes
    // this throw, which the caller's poll treats as not yet saved.
    java.lang.reflect.Field users = ZanzanStubServer.class.getDeclaredField("byOpenId");
    users.setAccessible(true);
    Object user = ((java.util.Map<?, ?>) users.get(null)).get(openId);
    java.lang.reflect.Field token = user.getClass().getDeclaredField("deviceToken");
    token.setAccessible(true);
    return (String) token.get(user);
  }

  @Test
  public void homeRegistersPushAndSendsTheDeviceTokenToTheBackend() throws Exception {
    SessionManager.saveAgeTier(loginWithBaby("13800138304"), "4-6");
    Application app = ApplicationProvider.getApplicationContext();
    Robolectric.buildActivity(ZzHomeActivity.class).setup();
    // The push SDK's part: registration succeeds and hands the device token to the callback the home screen registered.
    PushAgent.getInstance(app).getRegisterCallback().onSuccess("AuT0k3n-device-01");
    String openId = LoginManager.getInstance().getOpenId();
    // Polls until the home screen's callback has sent the token and the stub server has stored it
    // for this user.
    idleUntil(() -> { try { return "AuT0k3n-device-01".equals(savedToken(openId)); } catch (Exception e) { return false; } });
  }

  /** Shares a text through WXShareUtil from a screen; runs the relay and ShareToWXActivity it starts, then {@code wechat} acts on the share screen. */
  private static AuthResult shareText(java.util.function.Consumer<ActivityController<ShareToWXActivity>> wechat) {
    // Consent must be accepted before the share starts.
    acceptConsent();
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    AuthResult[] got = new AuthResult[1];
    WXShareUtil.INSTANCE.shareText(host, "宝贝本周的成长足迹", false, result -> got[0] = result);
    shadowOf(Looper.getMainLooper()).idle();
    ActivityController<ActivityForResultUtilActivity> relay =
        Robolectric.buildActivity(ActivityForResultUtilActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult launched = shadowOf(relay.get()).getNextStartedActivityForResult();
    assertEquals(ShareToWXActivity.class.getName(), launched.intent.getComponent().getClassName());
    ActivityController<ShareToWXActivity> share = Robolectric.buildActivity(ShareToWXActivity.class, launched.intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    wechat.accept(share);
    // The share screen must have finished, so its result code and intent are set.
    assertTrue(share.get().isFinishing());
    // Pausing, delivering the result and resuming reproduces how a result reaches an activity that
    // returns to the front. The idle call then lets the share callback fill got[0].
    relay.pause();
    shadowOf(relay.get()).receiveResult(launched.intent, shadowOf(share.get()).getResultCode(), shadowOf(share.get()).getResultIntent());
    relay.resume();
    shadowOf(Looper.getMainLooper()).idle();
    relay.destroy();
    return got[0];
  }

  @Test
  public void imageShareHandsWechatTheImage() throws Exception {
    Application app = ApplicationProvider.getApplicationContext();
    java.lang.reflect.Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
    signature.setAccessible(true);
    PackageInfo wechat = new PackageInfo();   // a WeChat app on the device, signed as the SDK checks
    wechat.packageName = "com.tencent.mm";
    wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
    shadowOf(app.getPackageManager()).installPackage(wechat);
    File image = new File(app.getCacheDir(), "growth.jpg");
    Files.write(image.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
    assertTrue(ShareSender.getInstance().sendImage(app, image.getPath(), "宝贝的画"));
    Intent toWechat = shadowOf(app).getNextStartedActivity();
    assertEquals("com.tencent.mm", toWechat.getComponent().getPackageName());
    // The image reaches WeChat as a FileProvider content URI under the cache path rather than as
    // the file path.
    assertEquals("content://com.bravavia.zanzan.fileprovider/cache/growth.jpg", toWechat.getStringExtra("_wximageobject_imagePath"));
  }

  @Test
  public void wechatShareAnsweredOkReportsSuccess() {
    AuthResult result = shareText(share -> {
      SendMessageToWX.Resp answer = new SendMessageToWX.Resp();   // WeChat's part: the share went through, and it answers the app
      answer.errCode = BaseResp.ErrCode.ERR_OK;
      WXEntryActivityTest.wechatAnswers(answer);
    });
    assertTrue(result instanceof AuthResult.Success);
  }

  @Test
  public void wechatShareWithoutWeChatIsCancelledWhenTheUserGoesBack() {
    AuthResult result = shareText(share -> {
      // With no WeChat installed, the share screen stays open until the user presses back, and
      // that yields a Cancel.
      assertFalse(share.get().isFinishing());   // no WeChat to hand the request to: nothing answers
      share.get().getOnBackPressedDispatcher().onBackPressed();
    });
    assertTrue(result instanceof AuthResult.Cancel);
  }
}
