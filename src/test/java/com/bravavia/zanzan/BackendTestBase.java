package com.bravavia.zanzan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.tormevex.base.http.ApiHost;
import com.tormevex.base.http.HttpModuleHandleListener;
import java.util.function.BooleanSupplier;
import login.LoginManager;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.ZanzanStubServer;

/** Shared test base: the backend stand-in on a free port with the app pointed at it, and a wait for callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
  protected int port;

  @Before
  public void startBackend() throws Exception {
    freshLocalState();
    org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1_000, 0));   // every clip plays a second
    ((android.media.AudioManager) androidx.test.core.app.ApplicationProvider.getApplicationContext().getSystemService(android.content.Context.AUDIO_SERVICE))
        .setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 7, 0);   // the device's volume is up, as a child's tablet is
    port = ZanzanStubServer.start(0);
    System.setProperty(ApiHost.PROPERTY, "http://127.0.0.1:" + port);
    LoginManager.getInstance().logout();
    com.bravavia.zanzan.data.SessionManager.clearSession();
    login.UserProfileMan.getInstance().saveUserInfo(null);
  }

  @After
  public void stopBackend() throws InterruptedException {
    finishSyncs();   // every test: a sync it left waiting would hold the one sync thread for 30 s per request in later tests
    ZanzanStubServer.stop();
    System.clearProperty(ApiHost.PROPERTY);
    com.tormevex.base.http.SuperDataMan.savePref("isShowAgreement", true);   // prefs outlive a test (SecureStorage caches them)
  }

  /**
   * Each test gets a new application and data directory, but the app's stores, its player and SecureStorage's preference
   * cache are process singletons that keep what the test that opened them saved (and every test's stand-in issues the same
   * user and baby ids, so history rows and a parent password carry over): they are dropped once their queued work is done,
   * so this test starts as a fresh install does. FileProvider likewise keeps the roots of the first context it saw.
   * The push SDK that an earlier test's consent started keeps binding its own services from its threads, and Robolectric
   * answers such a bind, in whatever test runs then, with a null component the SDK dereferences: those services aren't in
   * the manifest, so their binds fail here as on a device.
   */
  static void freshLocalState() throws Exception {
    if (app.audio.AudioPlayer.instance != null) app.audio.AudioPlayer.instance.releaseAll();
    app.audio.AudioPlayer.instance = null;
    com.bravavia.zanzan.player.ZzAudioService.instance = null;
    if (com.bravavia.zanzan.data.ProfileStore.instance != null) {
      com.bravavia.zanzan.data.ProfileStore.instance.executor.submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
    }
    com.bravavia.zanzan.data.ProfileStore.instance = null;
    com.bravavia.zanzan.data.PlayHistoryDatabase.instance = null;
    com.bravavia.zanzan.data.CacheDatabase.instance = null;
    com.bravavia.zanzan.data.BehaviorLogDatabase.instance = null;
    com.bravavia.zanzan.data.UsageDurationStore.instance = null;
    com.bravavia.zanzan.ui.SyncManager.syncingKeys.clear();   // a forest sync whose answer the last test's looper dropped
    com.bravavia.zanzan.ui.SyncManager.pendingRunnables.clear();
    com.bravavia.zanzan.ui.SyncManager.retryCounts.clear();
    clearStaticMap(com.tormevex.base.storage.SecureStorage.class, "PREFERENCES", "PREFERENCE_CACHE_LOCK");
    clearStaticMap(androidx.core.content.FileProvider.class, "sCache", "sCache");
    android.app.Application application = androidx.test.core.app.ApplicationProvider.getApplicationContext();
    org.robolectric.shadows.ShadowApplication shadowApp = shadowOf(application);
    for (String action : "COMMAND CONNECTINFO ELECTION RECEIVE SEND SERVICE START_FROM_AGOO START_SERVICE".split(" ")) {
      shadowApp.declareActionUnbindable("com.taobao.accs.intent.action." + action);
    }
    for (String action : "PING_V RECEIVE REPORT".split(" ")) shadowApp.declareActionUnbindable("org.agoo.android.intent.action." + action);
    for (String service : "com.taobao.accs.ChannelService com.taobao.accs.data.MsgDistributeService org.android.agoo.accs.AgooService".split(" ")) {
      shadowApp.declareComponentUnbindable(new android.content.ComponentName(application, service));
    }
  }

  /** Empties a library's private static cache under the lock its own code takes. */
  private static void clearStaticMap(Class<?> owner, String name, String lockName) throws ReflectiveOperationException {
    java.lang.reflect.Field field = owner.getDeclaredField(name), lock = owner.getDeclaredField(lockName);
    field.setAccessible(true);
    lock.setAccessible(true);
    synchronized (lock.get(null)) { ((java.util.Map<?, ?>) field.get(null)).clear(); }
  }

  /** Keeps the one callback a request gets, and whether it came on the main thread. */
  public static final class Reply implements HttpModuleHandleListener {
    public Object data;
    public String error;
    public boolean onMain;
    public volatile boolean done;

    @Override public void onComplete(Object request, Object datas) { data = datas; finish(); }
    @Override public void onFail(Object request, String errMsg) { error = errMsg; finish(); }
    private void finish() { onMain = Looper.myLooper() == Looper.getMainLooper(); done = true; }
  }

  /** Runs the main looper until the condition holds, for at most 10 s. */
  public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue("no callback within 10 s", condition.getAsBoolean());
  }

  public static Reply await(Reply reply) throws InterruptedException {
    idleUntil(() -> reply.done);
    return reply;
  }

  /** Lets the record syncs a test started end against its backend and main looper (a later test's sync would wait behind them); for an @After. */
  protected static void finishSyncs() throws InterruptedException {
    java.util.concurrent.atomic.AtomicBoolean synced = new java.util.concurrent.atomic.AtomicBoolean();
    com.bravavia.zanzan.data.DataSyncManager.getInstance().executor.execute(() -> synced.set(true));
    for (int i = 0; i < 1000 && !synced.get(); i++) {   // at most 10 s: a sync an earlier test left waiting may hold the queue
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** Asks for an SMS code and logs in with it through LoginManager, as the login screen does; returns the user id. */
  protected static String login(String phone) throws InterruptedException {
    Reply sent = new Reply();
    LoginManager.getInstance().sendValidCode(phone, sent);
    assertEquals("ok", await(sent).data);
    Reply in = new Reply();
    LoginManager.getInstance().loginByValidCode(phone, ZanzanStubServer.smsCode(phone), in);
    assertEquals("ok", await(in).data);
    return LoginManager.getInstance().getUserIdString();
  }

  /** Consent as the splash's "agree" gives it: the flag, then the app's SDK set-up. */
  protected static void acceptConsent() {
    com.tormevex.base.http.SuperDataMan.savePref("isShowAgreement", false);
    com.bravavia.zanzan.ZzApplication.getInstance().initSdks();
  }

  /** Consent as the splash's "agree" gives it, login, and a first baby saved and made current as onboarding does; returns the baby id. */
  protected static String loginWithBaby(String phone) throws InterruptedException {
    acceptConsent();
    String userId = login(phone);
    Reply saved = new Reply();
    com.bravavia.zanzan.data.ZanzanApiClient.getInstance().saveBaby("", userId, "豆豆", 0, "2021-06-01", "4-6", "", saved);
    String babyId = ((com.bravavia.zanzan.data.ApiResponse) await(saved).data).babyId;
    com.bravavia.zanzan.data.SessionManager.setUserAndBaby(userId, babyId);
    return babyId;
  }
}
