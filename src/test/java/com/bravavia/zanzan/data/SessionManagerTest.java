/*
 * Tests SessionManager's static session state: the listener calls on user and baby changes, the
 * reload of persisted values after the in-memory fields are blanked, the remembered baby for each
 * user, and the expiry of the recommendation token. clearSession wipes all of these.
 */
package com.bravavia.zanzan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bravavia.zanzan.BackendTestBase;
import org.junit.Test;

/** The current user and baby, kept across restarts and per user, and the recommendation token's life. */
public class SessionManagerTest extends BackendTestBase {

  @Test
  public void keepsCurrentBabyPerUserAcrossRestartUntilClearSession() {
    // A one-element array lets the lambda count listener calls.
    int[] changes = {0};
    SessionManager.SessionListener listener = () -> changes[0]++;
    SessionManager.addListener(listener);
    try {
      SessionManager.setUserAndBaby("11", "b1");
      SessionManager.setUserAndBaby("22", "b2");
      int seen = changes[0];
      // Setting the same user and baby again must not notify listeners.
      SessionManager.setUserAndBaby("22", "b2");
      assertEquals(seen, changes[0]);
      // Blanking the in-memory fields simulates a restart; the getters must then return the
      // persisted values.
      SessionManager.userId = "";
      SessionManager.babyId = "";
      assertEquals("22", SessionManager.getUserId());
      assertEquals("b2", SessionManager.getBabyId());
      assertEquals("b1", SessionManager.getBabyIdForUser("11"));
      SessionManager.clearSession();
      assertEquals("", SessionManager.getUserId());
      assertEquals("", SessionManager.getBabyId());
    } finally {
      // Removing the listener keeps it from counting changes made by other tests.
      SessionManager.removeListener(listener);
    }
  }

  @Test
  public void recommendationTokenFromLoginHoldsUntilExpiryOrClearSession() throws Exception {
    String userId = login("13800138000");
    String token = SessionManager.getRecommendationToken();
    assertFalse(token.isEmpty());
    // An expiry time in the past makes the token read back as empty.
    SessionManager.saveRecommendationToken(userId, token, System.currentTimeMillis() - 1);
    assertEquals("", SessionManager.getRecommendationToken());
    SessionManager.saveRecommendationToken(userId, token, System.currentTimeMillis() + 60_000);
    assertEquals(token, SessionManager.getRecommendationToken());
    SessionManager.clearSession();
    // Selecting the same user again after clearSession does not bring the token back.
    SessionManager.setUserAndBaby(userId, "");
    assertEquals("", SessionManager.getRecommendationToken());
  }
}
