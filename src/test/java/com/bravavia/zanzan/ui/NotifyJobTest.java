/*
 * Tests the notification list screen. openLoaded opens it and waits for its loaded flag. unread()
 * asks the backend for the user's messages and counts those whose isRead is 0. The tests check
 * that a row click starts the screen for its message type and marks that message read on the
 * server, that read-all clears every unread message and disables its button, and that a signed-out
 * user sees the account state with a login action.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.FavoritesHistoryJobTest.row;
import static com.bravavia.zanzan.ui.FavoritesHistoryJobTest.stateTitle;
import static com.bravavia.zanzan.ui.StoreJobTest.backend;
import static com.bravavia.zanzan.ui.StoreJobTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.MessageResponse;
import com.bravavia.zanzan.data.ZanzanApiClient;
import org.junit.Test;

/** Notifications: list, read one, read all, open by type, from the "mine" hub against the backend stand-in. */
public class NotifyJobTest extends BackendTestBase {

  static ZzNotifyActivity openLoaded() throws InterruptedException {
    ZzNotifyActivity screen = open(ZzNotifyActivity.class);
    idleUntil(() -> screen.loaded);
    return screen;
  }

  static int unread(String userId) throws InterruptedException {
    // backend() takes the fetch call and a cast for the reply data, and returns the message list
    // for this user.
    MessageResponse list = backend(r -> ZanzanApiClient.getInstance().fetchMessages(userId, r), d -> (MessageResponse) d);
    // Only isRead equal to 0 counts as unread; any other value counts as read.
    return (int) list.list.stream().filter(m -> m.isRead == 0).count();
  }

  @Test
  public void albumNoticeOpensPlayerAndIsMarkedRead() throws Exception {
    loginWithBaby("13800138221");
    String userId = com.bravavia.zanzan.data.SessionManager.getUserId();
    ZzNotifyActivity screen = openLoaded();
    assertEquals(4, screen.adapter.getItemCount());
    assertTrue(screen.findViewById(R.id.btn_read_all).isEnabled());

    // Row 3 is an album notice that must open the audio player with its album id. The read mark is
    // polled because it lands after the click, leaving 3 unread messages.
    row(screen.notifyList, 3).performClick();
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals(ZzAudioPlayerActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("a1001", started.getStringExtra("albumId"));
    idleUntil(() -> {
      // The checked exception is wrapped because the polling lambda cannot throw it.
      try { return unread(userId) == 3; } catch (InterruptedException e) { throw new RuntimeException(e); }
    });
  }

  @Test
  public void eachTypeOpensItsScreen() throws Exception {
    loginWithBaby("13800138222");
    ZzNotifyActivity screen = openLoaded();
    // Rows 0 to 2 map in order to the player, member purchase and report screens.
    Class<?>[] targets = {ZzPlayerActivity.class, ZzBuyMemberActivity.class, ZzReportActivity.class};
    for (int i = 0; i < targets.length; i++) {
      row(screen.notifyList, i).performClick();
      assertEquals(targets[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test
  public void readAllClearsUnreadAndDisablesButton() throws Exception {
    loginWithBaby("13800138223");
    String userId = com.bravavia.zanzan.data.SessionManager.getUserId();
    ZzNotifyActivity screen = openLoaded();
    // requestId is noted before the click. Waiting for it to grow and for loaded to be set ensures
    // the checks see the list fetched after read-all, not the first load.
    int loads = screen.requestId;
    screen.findViewById(R.id.btn_read_all).performClick();
    idleUntil(() -> screen.requestId > loads && screen.loaded);
    assertFalse(screen.findViewById(R.id.btn_read_all).isEnabled());
    assertEquals(0, unread(userId));
  }

  @Test
  public void signedOutUserIsSentToLogin() throws Exception {
    // With no login the screen never reaches loaded and shows the account state, whose action must
    // start the login screen.
    ZzNotifyActivity screen = open(ZzNotifyActivity.class);
    assertFalse(screen.loaded);
    assertEquals(screen.getString(R.string.zz_state_account_title), stateTitle(screen, R.id.notify_empty));
    screen.findViewById(R.id.zz_state_action).performClick();
    assertEquals(ZzLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }
}
