package com.bravavia.zanzan.ui.activity.pushmessagedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.tormevex.base.http.SuperDataMan;
import org.junit.Test;
import org.robolectric.Robolectric;

/** G3: a push message's detail, opened with the title and content the push action carries. */
public class PushMessageDetailJobTest extends BackendTestBase {

  @Test
  public void showsTitleAndContentAndBackCloses() {
    SuperDataMan.savePref("isShowAgreement", false);
    Application app = ApplicationProvider.getApplicationContext();
    ZzPushMessageDetailActivity.Companion.start(app, "新故事上线", "今晚的睡前故事已经准备好了");
    Intent started = shadowOf(app).getNextStartedActivity();
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    ZzPushMessageDetailActivity detail = Robolectric.buildActivity(ZzPushMessageDetailActivity.class, started).setup().get();
    assertEquals("新故事上线", detail.binding.titleView.getText().toString());
    assertEquals("今晚的睡前故事已经准备好了", detail.binding.contentView.getText().toString());
    detail.binding.backButton.performClick();
    assertTrue(detail.isFinishing());
  }
}
