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
    port = ZanzanStubServer.start(0);
    System.setProperty(ApiHost.PROPERTY, "http://127.0.0.1:" + port);
    LoginManager.getInstance().logout();
    com.bravavia.zanzan.data.SessionManager.clearSession();
  }

  @After
  public void stopBackend() {
    ZanzanStubServer.stop();
    System.clearProperty(ApiHost.PROPERTY);
    com.tormevex.base.http.SuperDataMan.savePref("isShowAgreement", true);   // prefs outlive a test (SecureStorage caches them)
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

  /** Consent as the splash's "agree" saves it (its initSdks is left out: Umeng's UMConfigure fails bytecode verification on this JVM), login, and a first baby saved and made current as onboarding does; returns the baby id. */
  protected static String loginWithBaby(String phone) throws InterruptedException {
    com.tormevex.base.http.SuperDataMan.savePref("isShowAgreement", false);
    String userId = login(phone);
    Reply saved = new Reply();
    com.bravavia.zanzan.data.ZanzanApiClient.getInstance().saveBaby("", userId, "豆豆", 0, "2021-06-01", "4-6", "", saved);
    String babyId = ((com.bravavia.zanzan.data.ApiResponse) await(saved).data).babyId;
    com.bravavia.zanzan.data.SessionManager.setUserAndBaby(userId, babyId);
    return babyId;
  }
}
