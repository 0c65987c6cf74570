/*
 * Covers process start: the manifest's init providers, the splash with its agreement dialog and
 * routing, and the intro carousel. The tests check that no SDK, channel or crash handler is set up
 * before consent, and that agreeing sets all of them up and moves on to login. They also check
 * that refusing closes the splash and keeps the question open for the next launch. For a launch
 * with consent given, routing depends on the login and profile state, and forward extras pass
 * through to home. Every test ends with finishSyncs, so background syncs do not spill into the
 * next test.
 */
package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.ZzApplication;
import com.tormevex.base.UserConfig;
import com.tormevex.base.http.CrashHandler;
import com.tormevex.base.http.SuperDataMan;
import com.umeng.commonsdk.UMConfigure;
import java.time.Duration;
import login.LoginManager;
import login.UserProfileMan;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Process start, splash with consent and routing, the intro carousel, from the app's start. */
public class StartupJobTest extends BackendTestBase {
  @After
  public void endSyncs() throws InterruptedException { finishSyncs(); }

  /**
   * Cast to ZzApplication so the tests can read appInitialized and call initSdks.
   */
  static ZzApplication app() { return (ZzApplication) ApplicationProvider.getApplicationContext(); }

  /** Launches the splash as the launcher does and waits out the entrance delay of the agreement dialog. */
  static ZzSplashActivity launch(Intent extras) {
    // Builds the same MAIN/LAUNCHER intent the launcher sends, so the splash goes down its normal
    // start path.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), ZzSplashActivity.class);
    if (extras != null) launcher.putExtras(extras);
    ZzSplashActivity splash = Robolectric.buildActivity(ZzSplashActivity.class, launcher).setup().get();
    // Waits out the splash delay with a 100 ms margin.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ZzSplashActivity.SPLASH_DELAY_MS + 100));
    return splash;
  }

  static String next(android.app.Activity from) {
    Intent next = shadowOf(from).getNextStartedActivity();
    // Unlike the Settings helper, this version expects an explicit intent whenever one was
    // started.
    return next == null ? null : next.getComponent().getClassName();
  }

  /** Creates the manifest's init providers as the process start does: attached to the Application (Robolectric creates none). */
  static void startInitProviders() throws Exception {
    for (ProviderInfo info : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
      // Attaching a ContentProvider runs its onCreate, which is where these providers store the
      // Application reference.
      if (info.name.endsWith(".InitProvider")) ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(app(), info);
    }
  }

  @Test
  public void noSdkBeforeConsentAndAllOnAgreeThenLogin() throws Exception {
    // Resets global state that an earlier test could have left set, so the "nothing before
    // consent" checks are meaningful.
    UMConfigure.isInit = false;
    Thread.setDefaultUncaughtExceptionHandler(null);
    UserConfig.CHANNEL = null;
    startInitProviders();
    // Each init provider leaves the Application with its own library.
    assertSame(app(), com.tormevex.base.ApplicationKt.getApplication());
    assertSame(app(), app.analytics.AppContext.getApplication());
    assertSame(app(), com.tormevex.wxsdk.WxSdkInitializer.getContext());

    ZzSplashActivity splash = launch(null);
    assertTrue(splash.agreementDialog.isShowing());
    // Before the user answers the dialog, neither the app's own initialisation nor UMConfigure has
    // run.
    assertFalse(app().appInitialized || UMConfigure.isInit);
    assertNull(UserConfig.CHANNEL);
    assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

    splash.agreementDialog.findViewById(R.id.agreement_positive).performClick();
    assertFalse(SuperDataMan.getPref("isShowAgreement", true));
    // Agreeing runs everything at once: the app init, UMConfigure, the channel and the crash
    // handler.
    assertTrue(app().appInitialized && UMConfigure.isInit);
    assertEquals("official", UserConfig.CHANNEL);
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    assertEquals(ZzLoginActivity.class.getName(), next(splash));
    assertTrue(splash.isFinishing());
  }

  @Test
  public void disagreeClosesTheTaskAndKeepsAsking() {
    ZzSplashActivity splash = launch(null);
    splash.agreementDialog.findViewById(R.id.agreement_negative).performClick();
    assertTrue(splash.isFinishing());
    assertNull(next(splash));
    assertTrue(SuperDataMan.getPref("isShowAgreement", true));
    // Calling initSdks directly while consent is still missing leaves the app uninitialised.
    app().initSdks();
    assertFalse(app().appInitialized);
  }

  @Test
  public void laterLaunchRoutesByLoginAndProfileAndPassesForwardToHome() throws Exception {
    loginWithBaby("13700137001");
    // A saved profile that is not yet marked done sends the launch to onboarding.
    UserProfileMan.getInstance().saveUserInfo(LoginManager.getInstance().getLoginUser());
    UserProfileMan.getInstance().clearProfileDone();
    ZzSplashActivity first = launch(null);
    // A null agreementDialog shows the splash skipped the consent dialog on this launch.
    assertNull(first.agreementDialog);
    assertEquals(ZzOnboardActivity.class.getName(), next(first));

    UserProfileMan.getInstance().markProfileDone();
    Intent forward = new Intent().putExtra("zz_forward_type", "album").putExtra("zz_forward_id", "42");
    // The forward extras given to the launch intent must reach the home intent unchanged.
    ZzSplashActivity second = launch(forward);
    Intent home = shadowOf(second).getNextStartedActivity();
    assertEquals(ZzHomeActivity.class.getName(), home.getComponent().getClassName());
    assertEquals("album", home.getStringExtra("zz_forward_type"));
    assertEquals("42", home.getStringExtra("zz_forward_id"));
  }

  @Test
  public void guideEntersLoginAndMarksFirstUser() {
    // Stores an empty first-user value before the guide opens, so the assertion after the enter
    // tap shows that tap marking the first user.
    SuperDataMan.savePref(UserProfileMan.FIRST_USER_KEY, "");
    ZzGuideActivity guide = Robolectric.buildActivity(ZzGuideActivity.class, new Intent(app(), ZzGuideActivity.class)).setup().get();
    // The carousel has one page per intro title.
    assertEquals(app().getResources().getStringArray(R.array.zz_intro_titles).length, guide.pager.getAdapter().getItemCount());
    guide.findViewById(R.id.btn_enter).performClick();
    assertTrue(UserProfileMan.getInstance().isFirstUser());
    assertEquals(ZzLoginActivity.class.getName(), next(guide));
    assertTrue(guide.isFinishing());
  }
}
