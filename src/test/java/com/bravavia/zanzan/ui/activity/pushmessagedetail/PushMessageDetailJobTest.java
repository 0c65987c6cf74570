/*
 * Drives the app's notification click handler with a push message whose extra JSON names an
 * action, then checks which screen, if any, was asked to start. click builds the message, hands it
 * to a new handler and returns the next started intent. The detail test then builds the detail
 * screen from that intent and reads its bound views, so the whole path from push extra to visible
 * text is covered.
 */
package com.bravavia.zanzan.ui.activity.pushmessagedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import androidx.test.core.app.ApplicationProvider;
import app.push.AppNotificationClickHandler;
import app.push.CombinedProvider;
import app.push.PushDispatcherFactory;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.ui.ZzVipCenterActivity;
import com.bravavia.zanzan.ui.ZzWebViewActivity;
import com.tormevex.base.http.SuperDataMan;
import com.umeng.message.entity.UMessage;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A push message's custom action, handed over by the push SDK (the host's part), opens its screen from the current one. */
public class PushMessageDetailJobTest extends BackendTestBase {

  /** The screen in front and the click handler the app's Dagger factories build; the message's extra carries the action. */
  static Intent click(String extraJson) throws Exception {
    // A false flag marks the agreement as accepted, which start-up code checks before setting up
    // SDKs (see the crash-handler test), so it is set before any activity is built.
    SuperDataMan.savePref("isShowAgreement", false);
    Application app = ApplicationProvider.getApplicationContext();
    Activity front = Robolectric.buildActivity(Activity.class).setup().get();
    // Each click builds its own handler from the factories' newInstance methods.
    AppNotificationClickHandler handler = CombinedProvider.newInstance(app, PushDispatcherFactory.newInstance());
    // Only the extra part differs between calls, so the action type inside it alone decides which
    // screen opens.
    handler.dealWithCustomAction(app, new UMessage(new JSONObject(
        "{\"msg_id\":\"m1\",\"display_type\":\"notification\",\"body\":{\"title\":\"赞赞\"},\"extra\":" + extraJson + "}")));
    // Null when the handler started nothing, which the last two assertions of the second test rely
    // on.
    return shadowOf(front).getNextStartedActivity();
  }

  @Test
  public void messageDetailShowsTitleAndContentAndBackCloses() throws Exception {
    Intent started = click("{\"type\":\"SIMPLE_MESSAGE_DETAIL\",\"title\":\"新故事上线\",\"content\":\"今晚的睡前故事已经准备好了\"}");
    // The detail screen is built from the very intent the click produced, so title and content can
    // reach its views only through that intent.
    ZzPushMessageDetailActivity detail = Robolectric.buildActivity(ZzPushMessageDetailActivity.class, started).setup().get();
    assertEquals("新故事上线", detail.binding.titleView.getText().toString());
    assertEquals("今晚的睡前故事已经准备好了", detail.binding.contentView.getText().toString());
    // Tapping back must call finish(), after which isFinishing is true.
    detail.binding.backButton.performClick();
    assertTrue(detail.isFinishing());
  }

  @Test
  public void h5OpensWebPageVipOpensVipCentreOtherTypesOpenNothing() throws Exception {
    Intent page = click("{\"type\":\"H5\",\"url\":\"https://api.example/gdnserver/event.html\",\"title\":\"活动\"}");
    // An H5 action targets the web view screen, carrying url and title as string extras.
    assertEquals(ZzWebViewActivity.class.getName(), page.getComponent().getClassName());
    assertEquals("https://api.example/gdnserver/event.html", page.getStringExtra("url"));
    assertEquals("活动", page.getStringExtra("title"));
    assertEquals(ZzVipCenterActivity.class.getName(), click("{\"type\":\"TO_VIP\"}").getComponent().getClassName());
    // Neither a JOIN_GROUP action nor an unrecognised type starts a screen, so the next started
    // intent is null.
    assertNull(click("{\"type\":\"JOIN_GROUP\"}"));
    assertNull(click("{\"type\":\"no-such-type\"}"));
  }
}
