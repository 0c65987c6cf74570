/*
 * Runs a five-step onboarding questionnaire for a child profile: age tier, goals, interests,
 * viewing scene with content format, then English level and daily viewing time. Each step is
 * rebuilt from scratch into the container by renderStep, reading the answer fields, and the chip
 * builders write clicks back into those same fields. On the last step submitTrip turns the answers
 * into the strings and minutes passed to saveBaby, and the observed save state locks input while
 * saving, toasts on failure and opens a completion dialog when done. Step, answers and owner go
 * into the saved-instance bundle, so a recreated activity resumes on the same step.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.LoopMetricsReporter;
import com.bravavia.zanzan.data.SessionManager;

import login.LoginManager;
import login.UserProfileMan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ZzOnboardActivity extends ZzBaseActivity {

    /**
     * Intent extra holding the baby id; the id is later written to SessionManager when the
     * completion dialog opens.
     */
    public static final String EXTRA_BABY_ID = "babyId";
    /**
     * When true, leaving or finishing only closes this screen; otherwise the home screen is
     * started first.
     */
    public static final String EXTRA_FROM_PROFILE = "fromProfile";
    public TextView tvTitle, tvHint, btnNext;
    public LinearLayout container;
    /**
     * Current step, 1 to 5; renderStep indexes titles and hints with step - 1, so it must stay in
     * that range.
     */
    public int step = 1;
    public TripViewModel vm;
    public String babyId;
    /**
     * Account the questionnaire belongs to: the login id, replaced by the saved bundle value and
     * then by vm.babyCode when that is non-null.
     */
    public String owner;
    public boolean fromProfile;
    /**
     * Tracked in onResume and onPause so the completion dialog is only built while the activity is
     * in the foreground.
     */
    public boolean resumed;
    /**
     * Set on the first tap of the dialog's start button so repeated taps do not mark the profile
     * done or report the metric twice.
     */
    public boolean completed;
    public CustomDialog dialog;

    // 数据收集
    public String age = "";
    /**
     * Hold indexes into GOALS and INTERESTS; the linked set keeps click order, which later decides
     * the order of the saved list and the summary text.
     */
    public final Set<Integer> goals = new LinkedHashSet<>();
    public final Set<Integer> interests = new LinkedHashSet<>();
    /**
     * Indexes into SCENES, FORMATS, ENGLISH_LEVELS, ENGLISH_COMFORT and LEARNING_TIME; ltime
     * starts at 1, which submitTrip maps to 30 minutes.
     */
    public int scene = 0, contentFormat = 0, english = 0, eng2 = 0, ltime = 1;

    // 进度条圆点的 view id
    public final int[] progIds = new int[5];

    // ===== 年龄段数据 =====
    public final String[][] AGE = {
            {"🍼", "#FCEBF1", "2–3 岁", "启蒙 · 儿歌 / 习惯 / 安全", "2-3岁"},
            {"🧸", "#FCEFD9", "4–6 岁", "成长 · 情商 / 国学 / 英语启蒙", "4-6岁"},
            {"🎒", "#E8F2FB", "7–9 岁", "探索 · 科普 / 名著 / 英语进阶", "7-9岁"},
            {"🚀", "#F0EEFB", "10–12 岁", "进阶 · 经典文学 / 历史 / 思维", "10-12岁"},
    };

    public final String[] GOALS = {"习惯养成", "安全自护", "情商社交", "情绪管理", "专注力", "语言表达",
            "国学启蒙", "英语能力", "科学探索", "数学思维", "阅读名著", "艺术审美", "想象创造", "品格教育", "自理能力",
            "财商启蒙"};
    public final String[] INTERESTS = {"🐰 小动物", "👑 童话公主", "🦕 恐龙探险", "🚗 车辆工程", "🦸 超级英雄",
            "🚀 太空宇宙", "🌊 海洋世界", "🤖 机器人", "🏠 日常生活", "🔬 科普知识", "🐉 神话传说", "📖 经典名著",
            "🏛️ 历史人文", "🎵 音乐舞蹈", "⚽ 运动竞技", "🧙 魔法冒险"};
    public final String[] SCENES = {"☀️ 日常陪看", "🌙 睡前哄睡", "🚗 出行路上", "🍚 吃饭佐餐", "⏰ 起床唤醒", "🧸 独处自看", "👨‍👩‍👧 亲子共看"};
    public final String[] FORMATS = {"全部", "📺 视频短剧", "🎧 音频故事"};
    public final String[] ENGLISH_LEVELS = {"零基础", "有一点", "已有基础"};
    public final String[] ENGLISH_COMFORT = {"启蒙", "能听简单词", "能读句子", "能简单交流"};
    public final String[] LEARNING_TIME = {"15 分钟", "30 分钟", "45 分钟", "家长把控"};

    /** 去掉各选项的 emoji 前缀后用顿号连接。 */
    public static String joinDisplayNames(List<String> items) {
        // Example: ["🐰 小动物", "🦕 恐龙探险"] becomes "小动物、恐龙探险".
        List<String> names = new ArrayList<>();
        for (String item : items) {
            names.add(stripEmojiPrefix(item));
        }
        return TextUtils.join("、", names);
    }

    /** 跳过开头不是字母或数字的字符（emoji 前缀）。 */
    public static String stripEmojiPrefix(String item) {
        // Walks by code point, not char, so a surrogate-pair emoji, a joiner sequence or a
        // variation selector is skipped as a whole; the space after it is skipped too.
        int start = 0;
        while (start < item.length()) {
            int codePoint = item.codePointAt(start);
            if (Character.isLetterOrDigit(codePoint)) {
                break;
            }
            start += Character.charCount(codePoint);
        }
        // If no letter or digit is found, start equals the length and the result is empty; an
        // empty input also gives an empty string.
        return item.substring(start);
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.zz_activity_onboard);
        findViewById(R.id.zz_trip_step).setBackground(new GamePieceDrawable(this, 1));
        if (ThemeHelper.isDarkNow(this)) {
            ((ImageView) findViewById(R.id.zz_trip_backdrop))
                    .setColorFilter(getColor(R.color.zz_trip_night_tint), PorterDuff.Mode.MULTIPLY);
        }
        findViewById(R.id.zz_trip_sign).setBackground(new GamePieceDrawable(this, 1));
        ActionButtonStyler.applyIcon((ImageView) findViewById(R.id.zz_onboard_back),
                ForestActionIcon.ForestAction.PREVIOUS);
        findViewById(R.id.zz_onboard_back).setPadding(0, 0, 0, 0);
        findViewById(R.id.zz_trip_paper).setBackground(new GamePieceDrawable(this, 0));
        findViewById(R.id.zz_trip_footer).setBackground(new GamePieceDrawable(this, 0));
        findViewById(R.id.btn_next).setBackground(new GamePieceDrawable(this, 2));
        // Read before restoreState, so a bundle value for the baby id can replace the intent
        // value.
        babyId = getIntent().getStringExtra(EXTRA_BABY_ID);
        fromProfile = getIntent().getBooleanExtra(EXTRA_FROM_PROFILE, false);
        tvTitle = findViewById(R.id.tv_title);
        tvHint = findViewById(R.id.tv_hint);
        btnNext = findViewById(R.id.btn_next);
        container = findViewById(R.id.container);

        applyStatusBarPadding(findViewById(R.id.header));

        // The dots must be known before renderStep, which colours them by the current step.
        progIds[0] = R.id.p1; progIds[1] = R.id.p2; progIds[2] = R.id.p3;
        progIds[3] = R.id.p4; progIds[4] = R.id.p5;

        btnNext.setOnClickListener(v -> onNextClicked());
        findViewById(R.id.zz_onboard_back).setOnClickListener(v -> onBackPressed());

        applyBottomInsetPadding(findViewById(R.id.zz_trip_footer));

        // Restoring before the first renderStep lets the rebuilt step show the saved step and
        // selections.
        if (b != null) {
            restoreState(b);
        }
        renderStep();
        // 容器宽度变化时按新宽度重排当前步骤，高度变化不处理。
        container.addOnLayoutChangeListener((v, l, t, r, bo, ol, ot, or, ob) -> {
            // Only a real width change triggers a rebuild, since chip rows wrap by width; a zero
            // width or an unchanged width returns early.
            int w = r - l;
            if (w <= 0 || w == (or - ol)) return;
            // Posted so the children are removed and re-added after the current layout pass rather
            // than during it; vm may still be null here, and a rebuild is skipped while saving so
            // the disabled state is not lost.
            container.post(() -> {
                if (!isFinishing() && (vm == null || !vm.isSaving())) renderStep();
            });
        });

        owner = LoginManager.getInstance().getUserIdString();
        if (b != null) {
            // Keeps the owner from before recreation, so a later check can tell whether the
            // logged-in account changed meanwhile.
            owner = b.getString("tripOwner", owner);
        }
        vm = new ViewModelProvider(this).get(TripViewModel.class);
        if (b != null && b.getBoolean("tripDone")) {
            // A new ViewModel after the process is recreated would not know the save finished;
            // restoring DONE makes onResume show the completion dialog again.
            vm.saveState.setValue(TripViewModel.TripState.DONE);
        }
        if (vm.babyCode != null) {
            owner = vm.babyCode;
        }
        // Runs on each state change: input is locked while saving, the button text is picked by
        // saving state and step, FAILED shows a retry toast and DONE opens the dialog only when
        // resumed.
        vm.saveState.observe(this, state -> {
            if (vm.babyName != null) {
                // A name reported by the ViewModel replaces the baby id, so the dialog and
                // SessionManager use it.
                babyId = vm.babyName;
            }
            setTreeEnabled(container, !vm.isSaving());
            btnNext.setEnabled(!vm.isSaving());
            btnNext.setText(vm.isSaving() ? R.string.zz_trip_saving : step >= 5 ? R.string.zz_trip_start : R.string.zz_trip_next);
            findViewById(R.id.zz_onboard_back).setEnabled(!vm.isSaving());
            if (state == TripViewModel.TripState.FAILED) {
                showToast(getString(R.string.zz_trip_retry));
            }
            if (state == TripViewModel.TripState.DONE && resumed) {
                showDoneDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Covers a save that reached DONE while paused, when the observer skipped the dialog
        // because resumed was false.
        if (vm != null && vm.saveState.getValue() == TripViewModel.TripState.DONE) {
            showDoneDialog();
        }
    }

    @Override
    public void onPause() {
        // Cleared before super so nothing started during pausing sees the activity as resumed.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog window does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onBackPressed() {
        // Order matters: once saved, back only reopens the dialog; while saving, it is blocked;
        // otherwise it steps back before leaving.
        if (vm != null && vm.saveState.getValue() == TripViewModel.TripState.DONE) {
            showDoneDialog();
            return;
        }
        if (vm != null && vm.isSaving()) {
            showToast(getString(R.string.zz_trip_saving));
            return;
        }
        if (step > 1) {
            step--;
            renderStep();
            ((ScrollView) findViewById(R.id.zz_trip_scroll)).fullScroll(View.FOCUS_UP);
            return;
        }
        // From step 1, a user who did not come from the profile is sent to the existing home
        // screen, reusing it through the clear-top and single-top flags; finish runs in both
        // cases.
        if (!fromProfile) {
            startActivity(new Intent(this, ZzHomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tripOwner", owner);
        // Keys here must match those read in restoreState and in onCreate for tripOwner and
        // tripDone.
        outState.putBoolean("tripDone", vm != null && vm.saveState.getValue() == TripViewModel.TripState.DONE);
        outState.putInt("tripStep", step);
        outState.putString("tripAge", age);
        outState.putString("tripBaby", babyId);
        outState.putIntegerArrayList("tripGoals", new ArrayList<>(goals));
        outState.putIntegerArrayList("tripInterests", new ArrayList<>(interests));
        // Order is fixed: scene, format, English level, English comfort, time; restoreState reads
        // it back by position.
        outState.putIntArray("tripChoices", new int[]{scene, contentFormat, english, eng2, ltime});
    }

    public final void restoreState(Bundle b) {
        // Defaults keep step 1 and an empty age, which blocks the first Next tap until a tier is
        // picked.
        step = b.getInt("tripStep", 1);
        age = b.getString("tripAge", "");
        babyId = b.getString("tripBaby", babyId);
        ArrayList<Integer> savedGoals = b.getIntegerArrayList("tripGoals");
        ArrayList<Integer> savedInterests = b.getIntegerArrayList("tripInterests");
        if (savedGoals != null) {
            // Added into the fresh empty sets of the new instance; indexes out of range are
            // dropped later by selectedOptions.
            goals.addAll(savedGoals);
        }
        if (savedInterests != null) {
            interests.addAll(savedInterests);
        }
        int[] saved = b.getIntArray("tripChoices");
        // Any other length leaves the field defaults in place.
        if (saved != null && saved.length == 5) {
            scene = saved[0];
            contentFormat = saved[1];
            english = saved[2];
            eng2 = saved[3];
            ltime = saved[4];
        }
    }

    /**
     * Converts dp to pixels with the screen density, e.g. dp(6) is 18 px at density 3; the cast
     * truncates.
     */
    private int dp(int d) { return (int) (d * getResources().getDisplayMetrics().density); }
    private void showToast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    public final int availableWidth() {
        // Before the first layout the container width is 0, so an estimate of the content width
        // minus 40dp is used instead.
        return container.getWidth() > 0 ? container.getWidth() : contentWidth() - dp(40);
    }

    /** 内容区宽度，不超过可读列的最大宽度。 */
    public final int contentWidth() {
        View root = findViewById(android.R.id.content);
        // Falls back to the screen width when the root view has not been laid out yet.
        int base = root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.min(base, getResources().getDimensionPixelSize(R.dimen.zz_content_reading_max));
    }

    /** 递归设置整棵视图树的 enabled。 */
    public final void setTreeEnabled(View v, boolean enabled) {
        // Recurses into every child, so chips nested in row layouts are disabled too.
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                setTreeEnabled(((ViewGroup) v).getChildAt(i), enabled);
            }
        }
    }

    public final LinearLayout createRow() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 6dp bottom margin spaces the wrapped chip rows and the age card rows.
        lp.bottomMargin = dp(6);
        row.setLayoutParams(lp);
        return row;
    }

    public final void onNextClicked() {
        TripViewModel current = vm;
        // After a finished save, Next only reopens the completion dialog.
        if (current != null && current.saveState.getValue() == TripViewModel.TripState.DONE) {
            showDoneDialog();
            return;
        }
        // Steps 1 to 3 require a choice; steps 4 and 5 always have one, since their fields have
        // defaults.
        if (step == 1 && age.isEmpty()) {
            showToast("请选择年龄段");
            return;
        }
        if (step == 2 && goals.isEmpty()) {
            showToast("至少选一项");
            return;
        }
        if (step == 3 && interests.isEmpty()) {
            showToast("至少选一项");
            return;
        }
        // Steps 1 to 4 advance and scroll back to the top; on step 5 the button submits.
        if (step < 5) {
            step++;
            renderStep();
            ((ScrollView) findViewById(R.id.zz_trip_scroll)).fullScroll(View.FOCUS_UP);
        } else {
            submitTrip();
        }
    }

    private void renderStep() {
        // 进度条
        for (int i = 0; i < 5; i++) {
            // Dots before the current step and the current one are lit, e.g. step 3 lights dots 1
            // to 3.
            View dot = findViewById(progIds[i]);
            dot.setBackgroundResource(i < step ? R.drawable.zz_trip_progress_on
                    : R.drawable.zz_trip_progress_off);
        }

        // Every call rebuilds the whole step, which is how the selection clicks on age cards
        // refresh their look.
        container.removeAllViews();
        btnNext.setText(step >= 5 ? R.string.zz_trip_start : R.string.zz_trip_next);
        ((TextView) findViewById(R.id.zz_trip_step)).setText(step + " / 5");
        String[] titles = getResources().getStringArray(R.array.zz_trip_titles);
        String[] hints = getResources().getStringArray(R.array.zz_trip_hints);
        tvTitle.setText(titles[step - 1]);
        tvHint.setText(hints[step - 1]);

        switch (step) {
            case 1: renderAgeStep(); break;
            case 2: renderMultiChoice(GOALS, goals, true); break;
            case 3: renderMultiChoice(INTERESTS, interests, true); break;
            case 4: renderSceneStep(); break;
            case 5: renderPreferenceStep(); break;
        }
    }

    // ===== 第1步：年龄段 =====
    public final void renderAgeStep() {
        // The four icons line up with the four AGE rows by index.
        int[] icons = {R.drawable.zz_topic_habits, R.drawable.zz_topic_nature,
                R.drawable.zz_topic_science, R.drawable.zz_topic_classics};
        String[] hints = getResources().getStringArray(R.array.zz_trip_age_hints);
        // Builds a 2 by 2 grid; idx = row * 2 + col gives 0 to 3, e.g. row 1, col 0 is idx 2, the
        // 7–9 tier.
        for (int row = 0; row < 2; row++) {
            LinearLayout r = createRow();
            container.addView(r);
            for (int col = 0; col < 2; col++) {
                int idx = row * 2 + col;
                View card = getLayoutInflater().inflate(R.layout.zz_trip_age, r, false);
                // Width 0 with weight 1 splits each row equally between the two cards; only the
                // left card gets the 10dp gap.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                if (col == 0) lp.rightMargin = dp(10);
                card.setLayoutParams(lp);
                // The selected card is matched by the stored value in index 4, not by the label.
                boolean sel = AGE[idx][4].equals(age);
                card.setBackgroundResource(sel ? R.drawable.zz_trip_age_selected : R.drawable.zz_opt_card);
                ((ImageView) card.findViewById(R.id.zz_age_art)).setImageResource(icons[idx]);
                ((TextView) card.findViewById(R.id.zz_age_title)).setText((sel ? "✓  " : "") + AGE[idx][2]);
                ((TextView) card.findViewById(R.id.zz_age_hint)).setText(hints[idx]);
                card.setSelected(sel);

                card.setOnClickListener(v -> {
                    // Stores the tier and rebuilds the step so the old card loses its check and
                    // the new one gains it.
                    age = AGE[idx][4];
                    renderStep();
                });
                r.addView(card);
            }
        }
    }

    // ===== 第2/3步：多选 chip =====
    public final void renderMultiChoice(String[] options, Set<Integer> selected, boolean multi) {
        LinearLayout row = createRow();
        container.addView(row);
        // Chips are packed left to right and a new row starts when the next one would pass the
        // width; the width check counts earlier chips with their 6dp margin but the new chip
        // without it.
        int containerW = availableWidth();
        int currentRowW = 0;
        for (int i = 0; i < options.length; i++) {
            TextView chip = createChip(options[i], selected.contains(i));
            chip.setMaxWidth(containerW - dp(6));
            // A chip is never wider than the row minus its margin, so a long label still fits a
            // row alone.
            int lp_width = Math.min(chipWidth(options[i]), containerW - dp(6));
            // Example at density 3 with a 1000 px container: each chip is at least (1000 - 36) / 3
            // = 321, so totals run 339, 678, then 678 + 321 = 999 fits, and the fourth chip starts
            // a new row.
            if (currentRowW > 0 && currentRowW + lp_width > containerW) {
                row = createRow();
                container.addView(row);
                currentRowW = 0;
            }
            // Copied into an effectively final local for the click lambda.
            int idx = i;
            chip.getLayoutParams().width = lp_width;
            row.addView(chip);
            currentRowW += lp_width + dp(6);
            chip.setOnClickListener(v -> {
                if (multi) {
                    // idx is boxed here, since a set of integers removes by object, so the index
                    // itself is removed; only this chip is restyled.
                    if (selected.contains(idx)) selected.remove(idx); else selected.add(idx);
                } else { selected.clear(); selected.add(idx); }
                styleChip(chip, selected.contains(idx));
            });
        }
    }

    // ===== 创建胶囊 chip =====
    public final TextView createChip(String text, boolean checked) {
        TextView chip = new TextView(this);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 6dp right margin is the gap that the row packing adds after each chip.
        lp.rightMargin = dp(6);
        chip.setLayoutParams(lp);

        // Only the text after the emoji prefix is shown, matching what chipWidth measures.
        chip.setText(stripEmojiPrefix(text));
        chip.setTextSize(14.5f);
        chip.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.zz_misans_medium));
        // Horizontal padding is 6dp on each side, which is the 12dp chipWidth adds to the text
        // width.
        chip.setPadding(dp(6), dp(11), dp(6), dp(11));
        styleChip(chip, checked);
        // Min height from the touch dimension keeps the chip tall enough to tap even with short
        // text.
        chip.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_touch));
        chip.setGravity(Gravity.CENTER);
        chip.setFocusable(true);

        return chip;
    }

    /** 选中用白字，未选中用墨色。 */
    public final void styleChip(TextView chip, boolean checked) {
        chip.setSelected(checked);
        // Drawable variant 2 marks the selected chip, variant 1 an unselected one.
        chip.setBackground(new GamePieceDrawable(this, checked ? 2 : 1));
        chip.setTextColor(checked ? 0xFFFFFFFF : getColor(R.color.zz_quest_ink));
    }

    /** 按选中下标取出对应选项，越界的下标忽略。 */
    public final List<String> selectedOptions(String[] options, Set<Integer> selected) {
        List<String> out = new ArrayList<>();
        // Follows the set's insertion order, so the output lists options in the order they were
        // clicked.
        for (int i : selected) if (i >= 0 && i < options.length) out.add(options[i]);
        return out;
    }

    // ===== 第4步：场景偏好 =====
    public final void renderSceneStep() {
        // The lambda stores the clicked index in scene; the chip row only handles restyling.
        renderSingleChoiceRow(SCENES, scene, c -> scene = c);
        // 内容形态
        TextView sub = new TextView(this);
        sub.setText("更想要哪种内容形态？");
        sub.setTextColor(getColor(R.color.zz_quest_ink));
        sub.setTextSize(13);
        sub.setPadding(0, dp(18), 0, dp(8));
        container.addView(sub);
        renderSingleChoice(FORMATS, contentFormat, f -> contentFormat = f);
    }

    // 单选（放不下时换行）
    public final void renderSingleChoiceRow(String[] options, int current, OnChoiceListener listener) {
        // Chips of this group are kept so a click can restyle them all, leaving exactly one shown
        // as selected.
        List<TextView> chips = new ArrayList<>();
        LinearLayout row = createRow();
        container.addView(row);
        int containerW = availableWidth();
        int currentRowW = 0;
        for (int i = 0; i < options.length; i++) {
            int index = i;
            TextView chip = createChip(options[i], i == current);
            chip.setMaxWidth(containerW - dp(6));
            int lp_width = Math.min(chipWidth(options[i]), containerW - dp(6));
            if (currentRowW > 0 && currentRowW + lp_width > containerW) {
                row = createRow();
                container.addView(row);
                currentRowW = 0;
            }
            chip.getLayoutParams().width = lp_width;
            row.addView(chip);
            chips.add(chip);
            currentRowW += lp_width + dp(6);
            chip.setOnClickListener(v -> {
                listener.onChoiceSelected(index);
                // Restyles every chip of the group, so the previous choice loses its selected
                // look.
                for (int j = 0; j < chips.size(); j++) styleChip(chips.get(j), j == index);
            });
        }
    }

    // ===== 第5步：语言与学习偏好 =====
    public final void renderPreferenceStep() {
        // Three groups are stacked: English level, comfort level under its title, then daily time
        // under its title; each writes its own field.
        renderSingleChoice(ENGLISH_LEVELS, english, e -> english = e);

        addSectionTitle("英语水平？");
        renderSingleChoice(ENGLISH_COMFORT, eng2, e -> eng2 = e);

        addSectionTitle("期望每日观看时长？");
        renderSingleChoice(LEARNING_TIME, ltime, e -> ltime = e);
    }

    public final void renderSingleChoice(String[] options, int current, OnChoiceListener listener) {
        List<TextView> chips = new ArrayList<>();
        LinearLayout row = createRow();
        container.addView(row);
        int containerW = availableWidth();
        int currentRowW = 0;
        for (int i = 0; i < options.length; i++) {
            int index = i;
            // The initially selected chip is the one whose index equals the current field value.
            TextView chip = createChip(options[i], i == current);
            chip.setMaxWidth(containerW - dp(6));
            int lp_width = Math.min(chipWidth(options[i]), containerW - dp(6));
            if (currentRowW > 0 && currentRowW + lp_width > containerW) {
                row = createRow();
                container.addView(row);
                currentRowW = 0;
            }
            chip.getLayoutParams().width = lp_width;
            row.addView(chip);
            chips.add(chip);
            currentRowW += lp_width + dp(6);
            chip.setOnClickListener(v -> {
                // Field first, then looks, so the stored choice and the shown one agree.
                listener.onChoiceSelected(index);
                for (int j = 0; j < chips.size(); j++) styleChip(chips.get(j), j == index);
            });
        }
    }

    public final void addSectionTitle(String title) {
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextColor(getColor(R.color.zz_quest_ink));
        tv.setTextSize(13);
        tv.setPadding(0, dp(18), 0, dp(8));
        container.addView(tv);
    }

    public final int chipWidth(String text) {
        Paint p = new Paint();
        // Text size 14.5 is converted with scaledDensity because createChip sets the same size in
        // sp; the measured width then matches the rendered chip.
        p.setTextSize(14.5f * getResources().getDisplayMetrics().scaledDensity);
        p.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.zz_misans_medium));
        // Result is text width plus 12dp padding, but at least a third of the row minus 12dp, so
        // chips keep an even size; e.g. a 200 px label at density 3 gives max(236, 321) = 321 in a
        // 1000 px row.
        return Math.max((int) Math.ceil(p.measureText(stripEmojiPrefix(text))) + dp(12),
                (availableWidth() - dp(12)) / 3);
    }

    public final void submitTrip() {
        // Skips a second submit while a save is running.
        if (vm.isSaving()) return;
        Gson gson = new Gson();
        // Goals and interests are sent as JSON arrays of the full option strings, emoji included,
        // in click order.
        String goalsJson = gson.toJson(selectedOptions(GOALS, goals));
        String interestsJson = gson.toJson(selectedOptions(INTERESTS, interests));
        String scenesJson = SCENES[scene];
        // The first option is sent as "both"; the others go as their full text.
        String format = FORMATS[contentFormat].equals("全部") ? "both" : FORMATS[contentFormat];
        String englishLevel = ENGLISH_LEVELS[english];
        // Comfort index 0 to 3 becomes "L1" to "L4"; the min caps anything higher at L4.
        String englishComfort = "L" + Math.min(eng2 + 1, 4);
        // Index 0, 1, 2 give 15, 30, 45 minutes; index 3 and any other value give 0.
        int dailyLearningMinutes = ltime == 0 ? 15 : ltime == 1 ? 30 : ltime == 2 ? 45 : 0;
        vm.saveBaby(babyId, owner, age, goalsJson, interestsJson, scenesJson, format,
                englishLevel, englishComfort, dailyLearningMinutes);
    }

    /**
     * Receives the index of the chip just tapped within its group.
     */
    public interface OnChoiceListener { void onChoiceSelected(int choice); }

    public final void showDoneDialog() {
        // Called from the observer, onResume, Next and Back, so it returns early when not resumed,
        // finishing or destroyed, or when a dialog is already up.
        if (!resumed || isFinishing() || isDestroyed()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // If the logged-in account differs from the one the questionnaire was started for, the
        // screen closes without storing anything in SessionManager.
        if (!Objects.equals(owner, LoginManager.getInstance().getUserIdString())) {
            finish();
            return;
        }
        // The baby id and age tier are stored in SessionManager before the dialog is shown.
        SessionManager.setBabyId(babyId);
        SessionManager.saveAgeTier(babyId, age);
        final CustomDialog alertDialog =
                new CustomDialog.Builder(this).create();
        dialog = alertDialog;
        View v = getLayoutInflater().inflate(R.layout.zz_dialog_onboard_done, null);
        v.setBackground(new GamePieceDrawable(this, 0));
        v.findViewById(R.id.done_start).setBackground(new GamePieceDrawable(this, 2));
        v.findViewById(R.id.done_age).setBackground(new GamePieceDrawable(this, 1));
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.addView(v);

        alertDialog.useCustomView(sv);
        // Not cancellable by back or outside taps, so the start button is the only way out.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        ((TextView) v.findViewById(R.id.done_age)).setText(age);
        List<String> selectedGoals = selectedOptions(GOALS, goals);
        // The goals and interests lines are only overwritten when there is a selection; otherwise
        // the layout's own text stays.
        if (!selectedGoals.isEmpty()) {
            ((TextView) v.findViewById(R.id.done_goal)).setText(
                    getString(R.string.zz_trip_summary_goals, joinDisplayNames(selectedGoals)));
        }
        List<String> selectedInterests = selectedOptions(INTERESTS, interests);
        if (!selectedInterests.isEmpty()) {
            ((TextView) v.findViewById(R.id.done_interest)).setText(
                    getString(R.string.zz_trip_summary_interests, joinDisplayNames(selectedInterests)));
        }
        ((TextView) v.findViewById(R.id.done_scene)).setText(
                getString(R.string.zz_trip_summary_scene, stripEmojiPrefix(SCENES[scene])));

        // completed and disabling the button both guard against a second tap finishing twice or
        // reporting twice.
        v.findViewById(R.id.done_start).setOnClickListener(btn -> {
            if (completed) {
                return;
            }
            completed = true;
            btn.setEnabled(false);
            alertDialog.dismiss();
            UserProfileMan.getInstance().markProfileDone();
            LoopMetricsReporter.reportClickOnce(ZzOnboardActivity.this, "onboarding_completed");
            // From the profile the screen only closes; otherwise the existing home screen is
            // brought forward first.
            if (fromProfile) {
                finish();
            } else {
                startActivity(new Intent(ZzOnboardActivity.this, ZzHomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        });

        alertDialog.show();
        // Posted so the view has been measured; a dialog taller than 80% of the screen is capped,
        // e.g. 1920 px on a 2400 px screen, and the scroll view handles the rest.
        v.post(() -> {
            if (alertDialog.isShowing() && alertDialog.getWindow() != null) {
                int max = (int) (getResources().getDisplayMetrics().heightPixels * 0.8f);
                if (v.getHeight() > max) {
                    alertDialog.getWindow().setLayout(
                            alertDialog.getWindow().getAttributes().width, max);
                }
            }
        });
    }

}
