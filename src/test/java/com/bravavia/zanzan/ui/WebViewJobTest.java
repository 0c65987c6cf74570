/*
 * Checks ZzWebViewActivity when reached two ways: from the splash consent dialog's user-agreement
 * link, and through ForwardHelper.toWebActivity via openPage. Each path captures the intent the
 * app started and builds the activity from it with Robolectric. The tests then inspect the title
 * view, the last loaded URL and the WebView settings through ShadowWebView. The second test calls
 * the installed WebViewClient directly and flips canGoBack to show that the back button walks
 * WebView history before it finishes the activity.
 */
package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.tormevex.base.ForwardHelper;
import com.tormevex.base.http.SuperDataMan;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web page viewer, opened from the splash's agreement links (before consent) and by the app's ForwardHelper. */
public class WebViewJobTest extends BackendTestBase {
  /**
   * The page the splash's agreement link must load, which the second test also uses as its
   * starting page.
   */
  static final String AGREEMENT = "https://api.example/gdnserver/user-agreement.html";

  /** Opens the page as the app's ForwardHelper does and builds the screen from the intent it started. */
  static ZzWebViewActivity openPage(String url, String title) {
    // Stores isShowAgreement as false before the page is started, in contrast to the splash path.
    SuperDataMan.savePref("isShowAgreement", false);
    Application app = ApplicationProvider.getApplicationContext();
    ForwardHelper.toWebActivity(app, url, title);
    return Robolectric.buildActivity(ZzWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
  }

  @Test
  public void splashAgreementLinkShowsTitleAndLoadsUrlWithScriptAndStorageOn() {
    ZzSplashActivity splash = Robolectric.buildActivity(ZzSplashActivity.class).setup().get();
    // A second of clock lets the splash show its agreement dialog, which holds the user-agreement
    // link.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    ShadowDialog.getLatestDialog().findViewById(R.id.agreement_user).performClick();
    ZzWebViewActivity page = Robolectric.buildActivity(ZzWebViewActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    assertEquals("用户协议", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
    assertEquals(AGREEMENT, shadowOf(page.webView).getLastLoadedUrl());
    assertTrue(page.webView.getSettings().getJavaScriptEnabled());
    assertTrue(page.webView.getSettings().getDomStorageEnabled());
  }

  @Test
  public void httpLinksStayInsideOtherSchemesDoNotAndBackWalksHistoryFirst() {
    ZzWebViewActivity page = openPage(AGREEMENT, null);
    // A null title leaves the title view empty.
    assertEquals("", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
    ShadowWebView web = shadowOf(page.webView);
    WebViewClient client = web.getWebViewClient();
    // Both the http link and the tel: link return false, and neither makes the client load
    // anything, so the last loaded URL stays the agreement page.
    assertFalse(client.shouldOverrideUrlLoading(page.webView, "http://api.example/gdnserver/privacy-policy.html"));
    assertEquals(AGREEMENT, web.getLastLoadedUrl());
    assertFalse(client.shouldOverrideUrlLoading(page.webView, "tel:10086"));
    assertEquals(AGREEMENT, web.getLastLoadedUrl());

    // With history available, back calls goBack once and keeps the page open. Without history,
    // back finishes the activity.
    web.setCanGoBack(true);
    page.findViewById(R.id.btn_back).performClick();
    assertEquals(1, web.getGoBackInvocations());
    assertFalse(page.isFinishing());
    web.setCanGoBack(false);
    page.findViewById(R.id.btn_back).performClick();
    assertTrue(page.isFinishing());
  }
}
