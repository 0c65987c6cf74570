package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.RecommendCard;
import com.google.gson.Gson;
import org.junit.Test;
import org.robolectric.Robolectric;

/** B12 the match recommender, opened as the home map's match marker opens it. */
public class MatchJobTest extends BackendTestBase {

  static ZzMatchActivity openLoaded() throws InterruptedException {
    Intent intent = ZzWorldActivity.routeIntent(ApplicationProvider.getApplicationContext(), "match");
    ZzMatchActivity match = Robolectric.buildActivity(ZzMatchActivity.class, intent).setup().get();
    idleUntil(() -> !match.loading);
    return match;
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test
  public void nextItemThenChooseOpensAlbum() throws Exception {
    loginWithBaby("13800138201");
    ZzMatchActivity match = openLoaded();
    assertEquals("晚安小月亮", text(match.rootView, R.id.zz_match_content_title));
    assertEquals(View.VISIBLE, match.findViewById(R.id.zz_match_suggestion_0).getVisibility());

    match.findViewById(R.id.zz_match_next).performClick();
    assertEquals("恐龙大冒险", text(match.rootView, R.id.zz_match_content_title));
    match.findViewById(R.id.zz_match_choose).performClick();

    Intent started = shadowOf(match).getNextStartedActivity();
    assertEquals("album", started.getStringExtra("route"));
    assertEquals("a1002", new Gson().fromJson(started.getStringExtra("item"), RecommendCard.class).id);
  }
}
