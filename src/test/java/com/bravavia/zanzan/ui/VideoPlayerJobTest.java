package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.AudioPlayerJobTest.runUntil;
import static com.bravavia.zanzan.ui.AudioPlayerJobTest.sleepWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.media3.common.Player;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.data.RecommendCard;
import com.bravavia.zanzan.data.ViewingGuard;
import com.bravavia.zanzan.data.ZanzanApiClient;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The drama player and the quiz after an episode, and the daily viewing limit, from the app's start against the backend stand-in. */
public class VideoPlayerJobTest extends BackendTestBase {

  @After
  public void releaseHold() {
    AudioPlayerJobTest.release();
  }

  /** The drama player as the album page opens it for one episode. */
  static ZzPlayerActivity openDrama(String dramaId, int episode) {
    RecommendCard card = new RecommendCard();
    card.id = dramaId;
    card.type = "video";
    Intent intent = ZzWorldActivity.playerIntent(ApplicationProvider.getApplicationContext(), card, episode, false);
    return Robolectric.buildActivity(ZzPlayerActivity.class, intent).setup().get();
  }

  static boolean backendFinished(String babyId, String dramaId, int epNo) {
    Reply history = new Reply();
    ZanzanApiClient.getInstance().fetchHistory(babyId, 20, history);
    try {
      for (Object row : (List<?>) await(history).data) {
        Map<?, ?> item = (Map<?, ?>) row;
        if (dramaId.equals(item.get("contentId"))) return ((Number) item.get("lastNo")).intValue() == epNo && ((Number) item.get("finished")).intValue() == 1;
      }
    } catch (InterruptedException e) {
      return false;
    }
    return false;
  }

  static Intent result(String action) {
    return new Intent().putExtra(ZzPlayerChallengeActivity.EXTRA_CHALLENGE_RESULT_ACTION, action);
  }

  /** A watched episode is saved as finished and opens the quiz; "continue" plays the next episode, "home" returns to the home screen. */
  @Test
  public void episodeEndLeadsToTheQuizAndItsResults() throws Exception {
    String babyId = loginWithBaby("13800138401");
    sleepWindow(babyId, false, 45);
    ZzPlayerActivity screen = openDrama("d2001", 1);
    runUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
    IntentForResult quiz = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(ZzPlayerChallengeActivity.class.getName(), quiz.intent.getComponent().getClassName());
    assertEquals(ZzPlayerActivity.REQUEST_CHALLENGE, quiz.requestCode);
    assertTrue(quiz.intent.getBooleanExtra(ZzPlayerChallengeActivity.EXTRA_HAS_NEXT_EPISODE, false));
    idleUntil(() -> backendFinished(babyId, "d2001", 1));

    shadowOf(screen).receiveResult(quiz.intent, Activity.RESULT_OK, result(ZzPlayerChallengeActivity.ACTION_CONTINUE_NEXT));
    assertEquals(1, screen.currentIndex);
    runUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
    IntentForResult second = shadowOf(screen).getNextStartedActivityForResult();
    idleUntil(() -> backendFinished(babyId, "d2001", 2));

    shadowOf(screen).receiveResult(second.intent, Activity.RESULT_OK, result(ZzPlayerChallengeActivity.ACTION_GO_HOME));
    assertEquals(ZzHomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }

  /** Minutes watched today count against the parent's daily limit: an episode that would go past it does not start. */
  @Test
  public void dailyLimitRefusesTheEpisode() throws Exception {
    String babyId = loginWithBaby("13800138402");
    sleepWindow(babyId, false, 6);
    ViewingGuard.addPlayedSeconds(ApplicationProvider.getApplicationContext(), 2 * 60);
    ZzPlayerActivity screen = openDrama("d2001", 1);
    idleUntil(() -> screen.episodes.size() == 3);
    assertEquals(-1, screen.currentIndex);
    assertEquals(Player.STATE_IDLE, screen.player.getPlaybackState());
    assertEquals(ViewingGuard.getGuardMessage(screen, 5), screen.messageView.getText().toString());
  }

  /** A VIP episode opened by a user who is not VIP does not play: the player offers membership instead. */
  @Test
  public void vipEpisodeIsRefusedToAUserWithoutVip() throws Exception {
    String babyId = loginWithBaby("13800138403");
    sleepWindow(babyId, false, 45);
    ZzPlayerActivity screen = openDrama("d2001", 3);
    idleUntil(() -> screen.episodes.size() == 3);
    assertEquals(-1, screen.currentIndex);
    assertEquals(Player.STATE_IDLE, screen.player.getPlaybackState());
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    assertEquals(ZzVipCenterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }
}
