/*
 * Runs a three-question quiz screen and reports the user's chosen next step back to the caller.
 * onCreate binds views, styles them, builds the fixed question list and shows the first question.
 * Each option tap goes through selectOption, which marks a wrong pick, or on the right one locks
 * the options, scores, and schedules nextQuestion after a delay. nextQuestion shows the following
 * question or, after the last, the result panel with score, coins and stars. The fields
 * currentIndex, correctCount, coinCount, answered and locked carry quiz state between these calls,
 * which all run on the main thread.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class ZzPlayerChallengeActivity extends ZzBaseActivity {

    /**
     * Intent extra read in onCreate that decides whether the continue button is shown and acts.
     */
    public static final String EXTRA_HAS_NEXT_EPISODE = "com.bravavia.zanzan.extra.HAS_NEXT_EPISODE";
    /**
     * Result extra that carries ACTION_CONTINUE_NEXT or ACTION_GO_HOME back to the caller.
     */
    public static final String EXTRA_CHALLENGE_RESULT_ACTION = "com.bravavia.zanzan.extra.CHALLENGE_RESULT_ACTION";
    public static final String ACTION_CONTINUE_NEXT = "continue_next";
    public static final String ACTION_GO_HOME = "go_home";

    /**
     * Sizes the option, step and star view arrays and wrongChoices. showQuestion reads this many
     * entries from each question's optionRes.
     */
    public static final int OPTION_COUNT = 3;
    /**
     * Pause after a correct answer before advanceRunnable moves on, so the revealed marks stay on
     * screen that long.
     */
    public static final long ADVANCE_DELAY_MS = 1100L;

    /**
     * Main-looper handler that runs advanceRunnable. Its pending callback is removed whenever a
     * panel is shown and in onDestroy.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final List<Question> questions = new ArrayList<>();
    /**
     * Per-option flags for wrong picks on the current question. A flagged option ignores further
     * taps and keeps its wrong mark when the answer is revealed.
     */
    public final boolean[] wrongChoices = new boolean[OPTION_COUNT];
    public final View[] optionViews = new View[OPTION_COUNT];
    public final TextView[] letterViews = new TextView[OPTION_COUNT];
    public final TextView[] labelViews = new TextView[OPTION_COUNT];
    public final ImageView[] iconViews = new ImageView[OPTION_COUNT];
    public final ImageView[] stepViews = new ImageView[OPTION_COUNT];
    public final ImageView[] starViews = new ImageView[OPTION_COUNT];
    public final Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            nextQuestion();
        }
    };

    public boolean hasNextEpisode;

    public View questionPanel;

    public View resultPanel;
    public View connector1Fill;
    public View connector2Fill;
    public TextView questionText;
    public ImageView mascot;
    public TextView rewardText;
    public TextView scoreText;
    public TextView coinText;
    public TextView continueButton;

    /**
     * Zero-based index into questions; it also drives which steps and connectors are filled.
     */
    public int currentIndex;
    public int correctCount;
    public int coinCount;
    /**
     * answered means a wrong option was tapped on this question, which forfeits its point and
     * coins. locked means the correct option was tapped, so all taps are ignored until the next
     * question.
     */
    public boolean answered;
    public boolean locked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_player_challenge);
        // Defaults to true when the extra is missing, so the continue button shows.
        hasNextEpisode = getIntent().getBooleanExtra(EXTRA_HAS_NEXT_EPISODE, true);
        // Views must be bound before styling, listeners and showQuestion use these fields.
        // Questions must be filled before showQuestion indexes into them.
        bindViews();
        setupViewStyles();
        questions.addAll(buildQuestions());
        bindListeners();
        showQuestion();
    }

    private void bindViews() {
        // Applies the base font to the whole tree first; setupViewStyles then overrides specific
        // views.
        ViewStyler.applyFontTree(findViewById(R.id.challenge_root));
        questionPanel = findViewById(R.id.challenge_question_panel);
        resultPanel = findViewById(R.id.challenge_result_panel);
        connector1Fill = findViewById(R.id.challenge_connector_1_fill);
        connector2Fill = findViewById(R.id.challenge_connector_2_fill);
        questionText = findViewById(R.id.challenge_question);
        mascot = findViewById(R.id.challenge_mascot);
        rewardText = findViewById(R.id.challenge_reward_balance);
        scoreText = findViewById(R.id.challenge_score);
        coinText = findViewById(R.id.challenge_coin);
        continueButton = findViewById(R.id.challenge_continue);

        optionViews[0] = findViewById(R.id.challenge_option_a);
        optionViews[1] = findViewById(R.id.challenge_option_b);
        optionViews[2] = findViewById(R.id.challenge_option_c);
        letterViews[0] = findViewById(R.id.challenge_letter_a);
        letterViews[1] = findViewById(R.id.challenge_letter_b);
        letterViews[2] = findViewById(R.id.challenge_letter_c);
        labelViews[0] = findViewById(R.id.challenge_label_a);
        labelViews[1] = findViewById(R.id.challenge_label_b);
        labelViews[2] = findViewById(R.id.challenge_label_c);
        iconViews[0] = findViewById(R.id.challenge_icon_a);
        iconViews[1] = findViewById(R.id.challenge_icon_b);
        iconViews[2] = findViewById(R.id.challenge_icon_c);
        stepViews[0] = findViewById(R.id.challenge_step_1);
        stepViews[1] = findViewById(R.id.challenge_step_2);
        stepViews[2] = findViewById(R.id.challenge_step_3);
        starViews[0] = findViewById(R.id.challenge_result_star_1);
        starViews[1] = findViewById(R.id.challenge_result_star_2);
        starViews[2] = findViewById(R.id.challenge_result_star_3);
    }

    public final void setupViewStyles() {
        ViewStyler.setBold(questionText);
        ViewStyler.setNunitoBlack(rewardText);
        for (int i = 0; i < letterViews.length; i++) {
            ViewStyler.setBold(letterViews[i]);
            ViewStyler.setBold(labelViews[i]);
        }
        TextView completeTitle = findViewById(R.id.challenge_complete_title);
        TextView completeSubtitle = findViewById(R.id.challenge_complete_subtitle);
        TextView scoreLabel = findViewById(R.id.challenge_score_label);
        TextView coinLabel = findViewById(R.id.challenge_coin_label);
        TextView homeButton = findViewById(R.id.challenge_home);
        ViewStyler.setDemibold(completeTitle);
        ViewStyler.setRegular(completeSubtitle);
        ViewStyler.setNunitoBlack(scoreText);
        ViewStyler.setNunitoBlack(coinText);
        ViewStyler.setRegular(scoreLabel);
        ViewStyler.setRegular(coinLabel);
        ViewStyler.setDemibold(continueButton);
        ViewStyler.setDemibold(homeButton);
    }

    public final void bindListeners() {
        // Back closes without setting a result, so the caller receives the platform's default
        // canceled result.
        findViewById(R.id.challenge_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        for (int i = 0; i < optionViews.length; i++) {
            // Copied to a final local so each listener captures its own option number.
            final int option = i;
            optionViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectOption(option);
                }
            });
        }
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when there is no next episode; showResult also hides the button in
                // that case.
                if (hasNextEpisode) {
                    finishWithAction(ACTION_CONTINUE_NEXT);
                }
            }
        });
        findViewById(R.id.challenge_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAction(ACTION_GO_HOME);
            }
        });
    }

    public final void showQuestion() {
        // Drops any pending advance so it cannot skip the question just shown.
        handler.removeCallbacks(advanceRunnable);
        questionPanel.setVisibility(View.VISIBLE);
        resultPanel.setVisibility(View.GONE);
        // The same views are reused for every question, so per-question state and all option
        // styling are reset here.
        answered = false;
        locked = false;
        for (int i = 0; i < wrongChoices.length; i++) {
            wrongChoices[i] = false;
        }
        Question question = questions.get(currentIndex);
        questionText.setText(question.questionRes);
        mascot.setImageResource(question.iconRes);
        for (int i = 0; i < optionViews.length; i++) {
            labelViews[i].setText(question.optionRes[i]);
            markIdle(i);
        }
        updateReward();
        updateSteps(false);
        // Progress is one-based: the second of three questions reports 2 and 3.
        questionPanel.setContentDescription(
                getString(R.string.player_challenge_progress_desc, currentIndex + 1, questions.size()));
    }

    public final void selectOption(int option) {
        // Taps are ignored once the right answer is locked in, and on any option already marked
        // wrong.
        if (locked || wrongChoices[option]) {
            return;
        }
        Question question = questions.get(currentIndex);
        // A wrong pick flags the option and sets answered, so a later correct pick on this
        // question earns nothing. The user can keep trying the remaining options.
        if (option != question.answerIndex) {
            wrongChoices[option] = true;
            answered = true;
            markWrong(option);
            return;
        }

        locked = true;
        // Only a first-try correct answer scores. For example, if A is correct, tapping B then A
        // adds nothing, while tapping A directly adds 1 to correctCount and the question's reward
        // of 2 to coinCount.
        if (!answered) {
            correctCount++;
            coinCount += question.reward;
        }
        // Reveals the outcome: the answer gets the check, earlier wrong picks keep their mark, and
        // untouched options are greyed out and disabled.
        for (int i = 0; i < optionViews.length; i++) {
            if (i == question.answerIndex) {
                markCorrect(i);
            } else if (wrongChoices[i]) {
                markWrong(i);
            } else {
                markDisabled(i);
            }
        }
        updateReward();
        updateSteps(true);
        // nextQuestion runs after ADVANCE_DELAY_MS unless showQuestion, showResult or onDestroy
        // removes the callback first.
        handler.postDelayed(advanceRunnable, ADVANCE_DELAY_MS);
    }

    public final void nextQuestion() {
        // After the last question (index 2 of 3) this shows the result panel instead of advancing.
        if (currentIndex + 1 < questions.size()) {
            currentIndex++;
            showQuestion();
        } else {
            showResult();
        }
    }

    private void showResult() {
        handler.removeCallbacks(advanceRunnable);
        questionPanel.setVisibility(View.GONE);
        resultPanel.setVisibility(View.VISIBLE);
        scoreText.setText(getString(R.string.player_challenge_score_format, correctCount, questions.size()));
        coinText.setText(getString(R.string.player_challenge_coin_format, coinCount));
        // Fills one star per correct answer, in order. With 2 correct, stars 1 and 2 are full and
        // star 3 is empty.
        for (int i = 0; i < starViews.length; i++) {
            starViews[i].setImageResource(i < correctCount
                    ? R.drawable.zz_player_challenge_result_star_full
                    : R.drawable.zz_player_challenge_result_star_empty);
        }
        continueButton.setVisibility(hasNextEpisode ? View.VISIBLE : View.GONE);
    }

    public final void finishWithAction(String action) {
        // The result intent carries the chosen action under EXTRA_CHALLENGE_RESULT_ACTION.
        setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_CHALLENGE_RESULT_ACTION, action));
        finish();
    }

    public final void markCorrect(int index) {
        View option = optionViews[index];
        // Disabling the view stops taps at the view level, on top of the locked and wrongChoices
        // checks in selectOption.
        option.setEnabled(false);
        option.setClickable(false);
        option.setBackgroundResource(R.drawable.zz_bg_player_challenge_option_correct);
        letterViews[index].setBackgroundResource(R.drawable.zz_bg_player_challenge_letter_green);
        letterViews[index].setTextColor(ContextCompat.getColor(this, R.color.zz_player_white));
        labelViews[index].setTextColor(ContextCompat.getColor(this, R.color.player_challenge_question));
        // The check and wrong icons use different dimensions, so the size is set before each image
        // change.
        setIconSize(iconViews[index], R.dimen.player_challenge_check_icon);
        iconViews[index].setImageResource(R.drawable.zz_player_challenge_check);
        iconViews[index].setVisibility(View.VISIBLE);
    }

    public final void markWrong(int index) {
        View option = optionViews[index];
        option.setEnabled(false);
        option.setClickable(false);
        option.setBackgroundResource(R.drawable.zz_bg_player_challenge_option_wrong);
        letterViews[index].setBackgroundResource(R.drawable.zz_bg_player_challenge_letter_orange);
        letterViews[index].setTextColor(ContextCompat.getColor(this, R.color.zz_player_white));
        labelViews[index].setTextColor(ContextCompat.getColor(this, R.color.player_challenge_wrong));
        setIconSize(iconViews[index], R.dimen.player_challenge_wrong_icon);
        iconViews[index].setImageResource(R.drawable.zz_player_challenge_wrong);
        iconViews[index].setVisibility(View.VISIBLE);
    }

    public final void markDisabled(int index) {
        View option = optionViews[index];
        option.setEnabled(false);
        option.setClickable(false);
        option.setBackgroundResource(R.drawable.zz_selector_player_challenge_option_idle);
        letterViews[index].setBackgroundResource(R.drawable.zz_bg_player_challenge_letter_disabled);
        letterViews[index].setTextColor(ContextCompat.getColor(this, R.color.zz_player_white));
        labelViews[index].setTextColor(ContextCompat.getColor(this, R.color.player_challenge_option_disabled_text));
        iconViews[index].setVisibility(View.GONE);
    }

    /**
     * Restores the default look and re-enables the option. It is applied to every option at the
     * start of each question.
     */
    public final void markIdle(int index) {
        View option = optionViews[index];
        option.setEnabled(true);
        option.setClickable(true);
        option.setBackgroundResource(R.drawable.zz_selector_player_challenge_option_idle);
        letterViews[index].setBackgroundResource(R.drawable.zz_bg_player_challenge_letter_green);
        letterViews[index].setTextColor(ContextCompat.getColor(this, R.color.zz_player_white));
        labelViews[index].setTextColor(ContextCompat.getColor(this, R.color.player_challenge_question));
        iconViews[index].setVisibility(View.GONE);
    }

    public final void updateReward() {
        // The shown balance is coinCount plus a fixed 3. For example, after two first-try answers
        // worth 2 each, coinCount is 4 and 7 is shown.
        int selectedReward = 3;
        int balance = coinCount + selectedReward;
        rewardText.setText(getString(R.string.player_challenge_reward_balance_format, balance));
        rewardText.setContentDescription(getString(R.string.player_challenge_reward_desc, balance));
    }

    public final void updateSteps(boolean correctAnswer) {
        for (int i = 0; i < stepViews.length; i++) {
            // Steps up to and including the current question are active. At index 1, steps 1 and 2
            // are active and step 3 is inactive.
            stepViews[i].setImageResource(i <= currentIndex
                    ? R.drawable.zz_player_challenge_step_active
                    : R.drawable.zz_player_challenge_step_inactive);
        }
        // Connector 1 follows step 0 and connector 2 follows step 1, as sized by connectorWidth.
        setViewWidth(connector1Fill, connectorWidth(0, correctAnswer));
        setViewWidth(connector2Fill, connectorWidth(1, correctAnswer));
    }

    /**
     * Returns the fill width of the connector after the given step. It is full once the quiz is
     * past that step, a partial fill while on it (the correct-fill dimension after a correct
     * answer, otherwise the initial one), and zero before it. For example, at index 1 after a
     * correct answer, connector 1 is full and connector 2 uses the correct fill.
     */
    public final int connectorWidth(int step, boolean correctAnswer) {
        if (currentIndex > step) {
            return getResources().getDimensionPixelSize(R.dimen.player_challenge_connector_w);
        }
        if (currentIndex == step) {
            int res = correctAnswer
                    ? R.dimen.player_challenge_connector_correct_fill
                    : R.dimen.player_challenge_connector_initial_fill;
            return getResources().getDimensionPixelSize(res);
        }
        return 0;
    }

    public final void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Layout params are only reassigned when the width differs, so repeated calls with the
        // same width leave the view untouched.
        if (lp.width != width) {
            lp.width = width;
            view.setLayoutParams(lp);
        }
    }

    public final void setIconSize(ImageView view, int dimenRes) {
        int size = getResources().getDimensionPixelSize(dimenRes);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = size;
        lp.height = size;
        view.setLayoutParams(lp);
    }

    /**
     * Each entry gives the question text, mascot image, three option strings, the zero-based
     * correct option and a reward of 2 coins.
     */
    public final List<Question> buildQuestions() {
        List<Question> list = new ArrayList<>();
        list.add(new Question(R.string.player_challenge_question_toothbrush,
                R.drawable.zz_player_challenge_clock,
                new int[]{
                        R.string.player_challenge_option_three_seconds,
                        R.string.player_challenge_option_three_minutes,
                        R.string.player_challenge_option_three_hours
                }, 0, 2));
        list.add(new Question(R.string.player_challenge_question_twice,
                R.drawable.zz_player_challenge_clock,
                new int[]{
                        R.string.player_challenge_option_once,
                        R.string.player_challenge_option_twice,
                        R.string.player_challenge_option_ten_times
                }, 1, 2));
        list.add(new Question(R.string.player_challenge_question_clean,
                R.drawable.zz_player_challenge_clock,
                new int[]{
                        R.string.player_challenge_option_cleaner,
                        R.string.player_challenge_option_dirtier,
                        R.string.player_challenge_option_disappear
                }, 0, 2));
        return list;
    }

    @Override
    public void onDestroy() {
        // Stops a pending advance from running after the activity is destroyed.
        handler.removeCallbacks(advanceRunnable);
        super.onDestroy();
    }

    /**
     * The hasNextEpisode flag is stored under EXTRA_HAS_NEXT_EPISODE and controls the continue
     * button.
     */
    public static Intent createIntent(Context context, boolean hasNextEpisode) {
        return new Intent(context, ZzPlayerChallengeActivity.class)
                .putExtra(EXTRA_HAS_NEXT_EPISODE, hasNextEpisode);
    }

    /**
     * Holds one question as resource ids. answerIndex indexes into optionRes, and reward is added
     * to coinCount only on a first-try correct answer.
     */
    public static final class Question {
        public final int questionRes;
        public final int iconRes;
        public final int[] optionRes;
        public final int answerIndex;
        public final int reward;

        public Question(int questionRes, int iconRes, int[] optionRes, int answerIndex, int reward) {
            this.questionRes = questionRes;
            this.iconRes = iconRes;
            this.optionRes = optionRes;
            this.answerIndex = answerIndex;
            this.reward = reward;
        }
    }
}
