/*
 * Tests the favourites and history screens against the test backend. Favourites added through
 * ZanzanApiClient appear on their tab and open the matching player. Empty, logged-out and
 * baby-less states each point to their own next screen. History merges a server record with a
 * local ProfileStore record, and clearing empties both; clearing an empty history ends in a toast.
 * backend and open come from StoreJobTest, and row forces a RecyclerView layout so that a view
 * holder exists to inspect.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.StoreJobTest.backend;
import static com.bravavia.zanzan.ui.StoreJobTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.ZanzanApiClient;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourites and watch history with clear, opened from the "mine" hub against the backend stand-in. */
public class FavoritesHistoryJobTest extends BackendTestBase {

  /**
   * Reads the title of the shared state view nested under stateId; the same layout serves the
   * empty, account and baby states.
   */
  static String stateTitle(android.app.Activity screen, int stateId) {
    return ((TextView) screen.findViewById(stateId).findViewById(R.id.zz_state_title)).getText().toString();
  }

  /**
   * An unmeasured RecyclerView binds no holders, so findViewHolderForAdapterPosition would return
   * null. A fixed 1080x1920 layout forces the rows to be bound first.
   */
  static View row(RecyclerView list, int position) {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  @Test
  public void favouritesListedByTabAndOpenPlayer() throws Exception {
    String babyId = loginWithBaby("13800138211");
    // Seeds one audio and one drama favourite; the identity lambda passes the reply data through
    // unchanged.
    backend(r -> ZanzanApiClient.getInstance().setFavorite(babyId, "audio", "a1002", true, r), d -> d);
    backend(r -> ZanzanApiClient.getInstance().setFavorite(babyId, "drama", "d2001", true, r), d -> d);
    ZzFavoritesActivity screen = open(ZzFavoritesActivity.class);
    idleUntil(() -> !screen.loading);
    // Only the drama favourite lands in dramaItems.
    assertEquals(1, screen.dramaItems.size());

    screen.tabAudio.performClick();
    View item = row(screen.recyclerView, 0);
    assertEquals("恐龙大冒险", ((TextView) item.findViewById(R.id.favorite_title)).getText().toString());
    // Tapping the row must start the audio player with the album id and a true favorited extra.
    item.performClick();

    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals(ZzAudioPlayerActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("a1002", started.getStringExtra("albumId"));
    assertTrue(started.getBooleanExtra("favorited", false));
  }

  @Test
  public void emptyFavouritesLeadToLibraryAndMissingIdentityToLoginOrBaby() throws Exception {
    loginWithBaby("13800138212");
    // A logged-in user with a baby but no favourites sees the drama empty state, whose action
    // starts an activity routed to the library.
    ZzFavoritesActivity screen = open(ZzFavoritesActivity.class);
    idleUntil(() -> !screen.loading);
    assertEquals(screen.getString(R.string.favorites_empty_drama), stateTitle(screen, R.id.favorites_empty));
    screen.findViewById(R.id.zz_state_action).performClick();
    assertEquals("library", shadowOf(screen).getNextStartedActivity().getStringExtra("route"));

    // Both logout and clearSession run so that no identity is left; the same screen then shows the
    // account state, whose action leads to login.
    login.LoginManager.getInstance().logout();
    com.bravavia.zanzan.data.SessionManager.clearSession();
    ZzFavoritesActivity guest = open(ZzFavoritesActivity.class);
    assertEquals(guest.getString(R.string.zz_state_account_title), stateTitle(guest, R.id.favorites_empty));
    guest.findViewById(R.id.zz_state_action).performClick();
    assertEquals(ZzLoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

    // A login without a baby profile yields the baby state, whose action opens the baby profile
    // screen.
    login("13800138215");
    ZzFavoritesActivity noBaby = open(ZzFavoritesActivity.class);
    assertEquals(noBaby.getString(R.string.zz_state_baby_title), stateTitle(noBaby, R.id.favorites_empty));
    noBaby.findViewById(R.id.zz_state_action).performClick();
    assertEquals(ZzBabyProfileActivity.class.getName(), shadowOf(noBaby).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void historyMergesLocalAndRemoteThenClearsBoth() throws Exception {
    String babyId = loginWithBaby("13800138213");
    // One remote audio record for a1002 and one local drama record for d2001 are distinct entries,
    // so the merged list has size 2.
    backend(r -> ZanzanApiClient.getInstance().saveHistory(babyId, "audio", "a1002", 2, 30, 0, r), d -> d);
    ProfileStore.getInstance(androidx.test.core.app.ApplicationProvider.getApplicationContext())
        .saveRecord(ProfileStore.currentSession(), "drama", "d2001", "小猪赞赞的一天", "", 1, 40, 300, false);
    ZzHistoryActivity screen = open(ZzHistoryActivity.class);
    LinearLayout rows = screen.listContainer;
    // Loading is asynchronous, so the wait requires both the merged records and a visible list.
    idleUntil(() -> screen.records.size() == 2 && rows.getVisibility() == View.VISIBLE);

    screen.findViewById(R.id.btn_clear).performClick();
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    // clearing stays true until both the server and the local store have been cleared.
    idleUntil(() -> !screen.clearing);

    assertEquals(View.VISIBLE, screen.emptyState.getVisibility());
    assertEquals(screen.getString(R.string.zz_state_history_title), stateTitle(screen, R.id.hist_empty));
    // The server history, fetched with a limit of 100, must be empty after clearing.
    assertEquals(List.of(), backend(r -> ZanzanApiClient.getInstance().fetchHistory(babyId, 100, r), d -> d));
    // The current session's local records are gone as well.
    assertTrue(ProfileStore.getInstance(screen).listRecords(ProfileStore.currentSession(), 10).isEmpty());
  }

  @Test
  public void clearWithNothingToClearSaysSo() throws Exception {
    loginWithBaby("13800138214");
    ZzHistoryActivity screen = open(ZzHistoryActivity.class);
    // Waits for the empty state to load, so the clear tap meets an empty history rather than one
    // still loading.
    idleUntil(() -> stateTitle(screen, R.id.hist_empty).equals(screen.getString(R.string.zz_state_history_title)));
    screen.findViewById(R.id.btn_clear).performClick();
    // With nothing to clear, the tap ends in a toast.
    assertEquals("暂无观看记录", ShadowToast.getTextOfLatestToast());
  }
}
