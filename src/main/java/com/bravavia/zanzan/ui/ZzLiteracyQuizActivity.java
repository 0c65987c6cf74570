/*
 * Runs a five-question character quiz in which each question shows a pinyin reading and a source
 * line, and the player picks one of four characters. onCreate binds the views and wires the
 * listeners, then shows the first question. checkAnswer scores a tap, locks the options and, after
 * a delay, either advances to the next question or shows the result panel. questionIndex,
 * correctCount and answered are shared by all these steps, and restartQuiz resets them and
 * switches back from the result panel to the play panel.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavia.zanzan.R;

public class ZzLiteracyQuizActivity extends ZzBaseActivity {

    public TextView levelText, pinyinText, fromText, feedbackText, scoreText, starText;
    public TextView[] optionViews;
    public View progressBg, playView, resultView;

    /**
     * Indexes the rows of QUESTIONS. It stays in 0..QUESTION_COUNT-1, which matches the five rows.
     */
    public int questionIndex = 0;
    public int correctCount = 0;
    /**
     * Blocks a second tap from being scored during the 1.2 s wait before the next question.
     */
    public boolean answered = false;
    /**
     * Bound to the main looper so the delayed advance runs on the UI thread. onDestroy clears it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public static final int QUESTION_COUNT = 5;

    /** 每题：拼音, 来源, 四个选项(逗号分隔), 正确答案 */
    public final String[][] QUESTIONS = {
        {"fēn",   "来自《小兔分享记》", "路,刷,分,勇",  "分"},   // "分" 是正确答案
        {"lù",    "来自《红绿灯历险记》", "勇,全,灯,路",   "路"},
        {"gǎn",   "看剧学到的字",        "敢,理,光,早",   "敢"},
        {"zhěng", "看剧学到的字",        "路,理,敢,整",   "整"},
        {"lǐ",    "看剧学到的字",        "理,勇,全,整",   "理"},
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_literacy_quiz);
        applyStatusBarPadding(findViewById(R.id.header));

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        levelText    = findViewById(R.id.quiz_level);
        pinyinText   = findViewById(R.id.quiz_pinyin);
        fromText     = findViewById(R.id.quiz_from);
        feedbackText = findViewById(R.id.quiz_feedback);
        starText     = findViewById(R.id.quiz_star);
        progressBg   = findViewById(R.id.quiz_prog_bg);
        playView     = findViewById(R.id.quiz_play);
        resultView   = findViewById(R.id.quiz_result);
        scoreText    = findViewById(R.id.result_score);

        optionViews = new TextView[]{
            findViewById(R.id.opt_0), findViewById(R.id.opt_1),
            findViewById(R.id.opt_2), findViewById(R.id.opt_3)
        };

        for (int i = 0; i < optionViews.length; i++) {
            // A per-iteration copy, because the lambda can only capture an effectively final
            // value.
            final int idx = i;
            optionViews[i].setOnClickListener(v -> checkAnswer(idx));
        }

        findViewById(R.id.result_again).setOnClickListener(v -> restartQuiz());
        findViewById(R.id.result_back).setOnClickListener(v -> finish());

        showQuestion();
    }

    public final void showQuestion() {
        answered = false;
        String[] q = QUESTIONS[questionIndex];

        levelText.setText("第 " + (questionIndex + 1) + " / " + QUESTION_COUNT + " 关");
        pinyinText.setText(q[0]);
        fromText.setText(q[1]);
        feedbackText.setText("");

        // Options map to the four views by position, so every row needs at least four
        // comma-separated entries.
        String[] opts = q[2].split(",");
        for (int i = 0; i < optionViews.length; i++) {
            optionViews[i].setText(opts[i]);
            optionViews[i].setBackgroundResource(R.drawable.zz_quiz_opt);
            optionViews[i].setTextColor(getColor(R.color.zz_text));
            optionViews[i].setEnabled(true);
        }
    }

    public final void checkAnswer(int selectedIdx) {
        if (answered) return;
        answered = true;

        String[] q = QUESTIONS[questionIndex];
        // Correctness is judged by the displayed text against q[3], not by index, so the right
        // answer may sit in any slot.
        String selected = optionViews[selectedIdx].getText().toString();
        String correct  = q[3];

        if (selected.equals(correct)) {
            correctCount++;
            optionViews[selectedIdx].setBackgroundResource(R.drawable.zz_quiz_opt_right);
            feedbackText.setTextColor(Color.parseColor("#405BA0"));
            feedbackText.setText("✅ 答对啦！「" + correct + "」读作 " + q[0]);
            Toast.makeText(this, "✅ 答对！", Toast.LENGTH_SHORT).show();
        } else {
            optionViews[selectedIdx].setBackgroundResource(R.drawable.zz_quiz_opt_wrong);
            // 高亮正确选项
            for (TextView tv : optionViews) {
                // Every view whose text equals the answer is highlighted, so the correct choice
                // shows even after a wrong tap.
                if (tv.getText().toString().equals(correct)) {
                    tv.setBackgroundResource(R.drawable.zz_quiz_opt_right);
                }
            }
            feedbackText.setTextColor(Color.parseColor("#A33768"));
            feedbackText.setText("正确答案是「" + correct + "」哦~");
            Toast.makeText(this, "已操作：" + selected, Toast.LENGTH_SHORT).show();
        }

        // 禁用全部选项
        for (TextView tv : optionViews) tv.setEnabled(false);

        // 1.2s后下一题
        handler.postDelayed(() -> {
            // Example: after question index 3 the index becomes 4 and that question shows. After
            // index 4, which equals QUESTION_COUNT-1, the result panel appears instead.
            if (questionIndex < QUESTION_COUNT - 1) {
                questionIndex++;
                showQuestion();
            } else {
                showResult();
            }
        }, 1200);
    }

    public final void restartQuiz() {
        // Reset before showQuestion, which reads QUESTIONS[questionIndex], so play restarts at row
        // 0 with a zero score.
        questionIndex = 0;
        correctCount = 0;
        progressBg.setBackgroundResource(R.drawable.zz_quiz_prog_off);
        resultView.setVisibility(View.GONE);
        playView.setVisibility(View.VISIBLE);
        showQuestion();
    }

    public final void showResult() {
        playView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        // Pinned to the last level, because questionIndex is not advanced after the final answer.
        levelText.setText("第 " + QUESTION_COUNT + " / " + QUESTION_COUNT + " 关");
        progressBg.setBackgroundResource(R.drawable.zz_quiz_prog_on);

        // Example: 3 correct gives 2 stars and 3*2=6 bubbles, while 2 correct gives 1 star and 4
        // bubbles.
        int stars = correctCount >= 3 ? 2 : 1;
        int bubbles = correctCount * 2;
        scoreText.setText("答对 " + correctCount + " / " + QUESTION_COUNT
                + " · 获得 ⭐ " + stars + " + 🪙 " + bubbles);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending advance so it cannot touch views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
