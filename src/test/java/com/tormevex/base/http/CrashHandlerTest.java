/*
 * Checks that ZzApplication.initSdks installs CrashHandler as the default uncaught-exception
 * handler only when the agreement flag is false, and that the installed handler finishes open
 * activities and forwards the error to the default it replaced. Each test sets a recording default
 * first; restoreHandler puts back the one present when the test object was made.
 */
package com.tormevex.base.http;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.ZzApplication;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** H6: after the agreement the crash handler closes the app's screens and passes the crash on to the handler it replaced. */
public class CrashHandlerTest extends BackendTestBase {
  /**
   * Captured at construction, before any test replaces it, so the process default can be restored
   * afterwards.
   */
  final Thread.UncaughtExceptionHandler hostDefault = Thread.getDefaultUncaughtExceptionHandler();
  final Throwable[] passedOn = new Throwable[1];

  @After
  public void restoreHandler() {
    Thread.setDefaultUncaughtExceptionHandler(hostDefault);
  }

  @Test
  public void afterAgreementCrashClosesScreensAndReachesPreviousHandler() {
    // Set before initSdks so that CrashHandler takes this recorder as the handler it forwards
    // crashes to.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn[0] = error);
    SuperDataMan.savePref("isShowAgreement", false);
    ZzApplication.getInstance().initSdks();
    Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    RuntimeException crash = new RuntimeException("boom");
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    assertTrue(screen.isFinishing());
    assertSame(crash, passedOn[0]);
  }

  @Test
  public void notInstalledBeforeAgreement() {
    Thread.UncaughtExceptionHandler previous = (thread, error) -> passedOn[0] = error;
    Thread.setDefaultUncaughtExceptionHandler(previous);
    ZzApplication.getInstance().initSdks();
    // Without the flag set to false, initSdks leaves the existing default untouched.
    assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
  }
}
