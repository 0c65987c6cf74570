/*
 * Exercises three learning screens through Robolectric clicks: the phonics card grid and its
 * detail dialogs, the five-question literacy quiz, and the post-episode challenge quiz started
 * with a hasNext flag. The helpers read dialog text, advance the main looper by a fixed time, tap
 * a literacy option by its shown character, and answer challenge options by index followed by the
 * activity's own advance delay. The challenge quiz hands its outcome back as a result intent,
 * whose action extra separates continue-to-next from go-home.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.StoreJobTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Phonics cards, the literacy quiz and the video player's post-episode quiz, from the app's start. */
public class LearningQuizJobTest extends BackendTestBase {

  /**
   * Reads the text of a view inside a dialog, which has to be looked up on the dialog rather than
   * on the activity.
   */
  static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /**
   * Moves the main looper's clock forward by ms, running every delayed task that falls due in that
   * span.
   */
  static void pass(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void phonicsCardsShowTheirPronunciation() throws Exception {
    loginWithBaby("13800138031");
    ZzPhonicsActivity screen = open(ZzPhonicsActivity.class);
    ViewGroup content = screen.findViewById(R.id.ph_content);

    ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
    assertEquals("Bb", text(ShadowDialog.getLatestDialog(), R.id.pl_letter));
    assertEquals("发音 /b/", text(ShadowDialog.getLatestDialog(), R.id.pl_sound));

    // Tab pt_1 replaces the content with 8 word cards. The first card's dialog spells its word
    // letter by letter in three views, plus the joined word.
    screen.findViewById(R.id.pt_1).performClick();
    assertEquals(8, content.getChildCount());
    content.getChildAt(0).performClick();
    Dialog cvc = ShadowDialog.getLatestDialog();
    assertEquals("c" + "a" + "t", text(cvc, R.id.pc_l1) + text(cvc, R.id.pc_l2) + text(cvc, R.id.pc_l3));
    assertEquals("= cat", text(cvc, R.id.pc_word));

    // pt_2 switches to letter combinations; here the first child of the first row holds the
    // combination checked below.
    screen.findViewById(R.id.pt_2).performClick();
    ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
    assertEquals("sh", text(ShadowDialog.getLatestDialog(), R.id.pb_combo));
  }

  /** Taps the option showing the given character. */
  static void pick(ZzLiteracyQuizActivity quiz, String character) {
    // Scans optionViews in order and clicks the first whose text equals the character. If none
    // matches it throws, so a test fails at once when the expected question is not on screen.
    for (TextView option : quiz.optionViews) {
      if (option.getText().toString().equals(character)) {
        option.performClick();
        return;
      }
    }
    throw new AssertionError(character + " not offered");
  }

  @Test
  public void literacyQuizScoresFiveQuestions() throws Exception {
    loginWithBaby("13800138032");
    ZzLiteracyQuizActivity quiz = open(ZzLiteracyQuizActivity.class);
    // These picks rely on the questions arriving in this fixed order; the 1200 ms pause after each
    // pick lets the quiz move to the next question.
    for (String answer : new String[] {"分", "路", "敢", "整", "理"}) {
      pick(quiz, answer);
      pass(1200);
    }
    assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_result).getVisibility());
    // Coins come to 2 per question right: five right gives 10 here, while the next test's 2 right
    // gives 4.
    assertEquals("答对 5 / 5 · 获得 ⭐ 2 + 🪙 10", ((TextView) quiz.findViewById(R.id.result_score)).getText().toString());
  }

  @Test
  public void wrongAnswerShowsTheRightOneScoresOnceAndRestartClears() throws Exception {
    loginWithBaby("13800138033");
    ZzLiteracyQuizActivity quiz = open(ZzLiteracyQuizActivity.class);
    // A wrong first pick must show the right answer in the feedback line. The right pick that
    // follows on this question adds nothing, which is part of why the total ends at 2 of 5.
    pick(quiz, "路");
    assertEquals("正确答案是「分」哦~", ((TextView) quiz.findViewById(R.id.quiz_feedback)).getText().toString());
    assertFalse(quiz.optionViews[2].isEnabled());
    pick(quiz, "分");
    pass(1200);
    // Of these four picks, only the second and third match the answers the first test used for
    // those questions, so just those two score.
    for (String answer : new String[] {"路", "敢", "理", "勇"}) {
      pick(quiz, answer);
      pass(1200);
    }
    assertEquals("答对 2 / 5 · 获得 ⭐ 1 + 🪙 4", ((TextView) quiz.findViewById(R.id.result_score)).getText().toString());

    // Restart must show the play view again at the first question, whose pinyin is checked, with
    // the correct counter back at zero.
    quiz.findViewById(R.id.result_again).performClick();
    assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_play).getVisibility());
    assertEquals("fēn", ((TextView) quiz.findViewById(R.id.quiz_pinyin)).getText().toString());
    assertEquals(0, quiz.correctCount);
  }

  static ZzPlayerChallengeActivity challenge(boolean hasNext) {
    // createIntent carries hasNext, which decides whether the continue button is offered once the
    // quiz ends.
    Intent intent = ZzPlayerChallengeActivity.createIntent(ApplicationProvider.getApplicationContext(), hasNext);
    return Robolectric.buildActivity(ZzPlayerChallengeActivity.class, intent).setup().get();
  }

  /**
   * Clicks each listed option in turn on the current question, then waits ADVANCE_DELAY_MS so the
   * quiz moves on. Indexes 0, 1 and 2 map to options a, b and c.
   */
  static void answer(ZzPlayerChallengeActivity quiz, int... options) {
    int[] ids = {R.id.challenge_option_a, R.id.challenge_option_b, R.id.challenge_option_c};
    for (int option : options) quiz.findViewById(ids[option]).performClick();
    pass(ZzPlayerChallengeActivity.ADVANCE_DELAY_MS);
  }

  @Test
  public void challengeQuizContinuesToNextEpisode() throws Exception {
    loginWithBaby("13800138034");
    ZzPlayerChallengeActivity quiz = challenge(true);
    // Three right first picks give a score of 3 of 3 and 6 coins, 2 per question.
    answer(quiz, 0);
    answer(quiz, 1);
    answer(quiz, 0);
    assertEquals(quiz.getString(R.string.player_challenge_score_format, 3, 3), quiz.scoreText.getText().toString());
    assertEquals(quiz.getString(R.string.player_challenge_coin_format, 6), quiz.coinText.getText().toString());

    // With hasNext true, continue must finish the activity with RESULT_OK and the continue action
    // in the result extra.
    quiz.findViewById(R.id.challenge_continue).performClick();
    assertTrue(quiz.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
    assertEquals(ZzPlayerChallengeActivity.ACTION_CONTINUE_NEXT,
        shadowOf(quiz).getResultIntent().getStringExtra(ZzPlayerChallengeActivity.EXTRA_CHALLENGE_RESULT_ACTION));
  }

  @Test
  public void wrongFirstPickForfeitsRewardAndLastEpisodeOnlyGoesHome() throws Exception {
    loginWithBaby("13800138035");
    ZzPlayerChallengeActivity quiz = challenge(false);
    // Two wrong picks come before the right one on the first question, so it earns nothing: the
    // score is 2 of 3 with 4 coins.
    answer(quiz, 1, 1, 0);
    answer(quiz, 1);
    answer(quiz, 0);
    assertEquals(quiz.getString(R.string.player_challenge_score_format, 2, 3), quiz.scoreText.getText().toString());
    assertEquals(quiz.getString(R.string.player_challenge_coin_format, 4), quiz.coinText.getText().toString());
    View next = quiz.findViewById(R.id.challenge_continue);
    // Without a next episode, continue is hidden, and clicking it anyway must not finish the
    // activity.
    assertEquals(View.GONE, next.getVisibility());
    next.performClick();
    assertFalse(quiz.isFinishing());

    // Home is the remaining exit; it must put the go-home action into the result intent.
    quiz.findViewById(R.id.challenge_home).performClick();
    assertEquals(ZzPlayerChallengeActivity.ACTION_GO_HOME,
        shadowOf(quiz).getResultIntent().getStringExtra(ZzPlayerChallengeActivity.EXTRA_CHALLENGE_RESULT_ACTION));
  }
}
