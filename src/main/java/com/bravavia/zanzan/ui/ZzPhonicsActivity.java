/*
 * Shows a phonics screen with three tabs: letters, three-letter CVC words and letter combinations.
 * onCreate wires the tab views, and selectTab restyles them, shows or hides the tip, then rebuilds
 * the content area through refreshContent. Letter and combination cards are laid out in
 * fixed-column rows by addCards, while CVC words get one full-width card each. Tapping a card
 * opens a dialog through showLayoutDialog, which first stores the inflated layout in dialogView so
 * the caller can fill it.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

/**
 * 自然拼读页面：字母、CVC 拼读、字母组合三个标签，点击卡片弹窗查看发音。
 */
public class ZzPhonicsActivity extends ZzBaseActivity {

    /**
     * Converts dp to pixels by multiplying by screen density and truncating, e.g. density 2.75
     * gives dp(12) = 33.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d);
    }

    // ===== 内容数据 =====
    public final String[][] letterCards = {
        {"Aa", "/æ/", "🍎"}, {"Bb", "/b/", "⚽"}, {"Cc", "/k/", "🐱"}, {"Dd", "/d/", "🐶"},
        {"Ee", "/e/", "🥚"}, {"Ff", "/f/", "🐟"}, {"Gg", "/g/", "🍇"}, {"Hh", "/h/", "🎩"},
        {"Ii", "/ɪ/", "🐛"}, {"Jj", "/dʒ/", "🤡"}, {"Kk", "/k/", "🔑"}, {"Ll", "/l/", "🦁"},
        {"Mm", "/m/", "🍌"}, {"Nn", "/n/", "👃"}, {"Oo", "/ɒ/", "🐙"}, {"Pp", "/p/", "🐷"},
        {"Qq", "/kw/", "👑"}, {"Rr", "/r/", "🌈"}, {"Ss", "/s/", "☀️"}, {"Tt", "/t/", "🐯"},
        {"Uu", "/ʌ/", "☂️"}, {"Vv", "/v/", "🎻"}, {"Ww", "/w/", "🐳"}, {"Xx", "/ks/", "📦"},
        {"Yy", "/j/", "💛"}, {"Zz", "/z/", "🦓"},
    };
    /**
     * Each entry is emoji, comma-separated letters, word; showCvcDialog reads the first three
     * split letters, so every entry needs at least three commas-separated parts.
     */
    public final String[][] cvcWords = {
        {"🐱", "c,a,t", "cat"}, {"🐶", "d,o,g", "dog"}, {"🐷", "p,i,g", "pig"}, {"☀️", "s,u,n", "sun"},
        {"🎩", "h,a,t", "hat"}, {"🛏", "b,e,d", "bed"}, {"🥤", "c,u,p", "cup"}, {"🦊", "f,o,x", "fox"},
    };
    /**
     * Same three-field shape as letterCards (text, sound, emoji), so both go through addCards and
     * createCard.
     */
    public final String[][] digraphCards = {
        {"sh", "/ʃ/", "🚢"}, {"ch", "/tʃ/", "🪑"}, {"th", "/θ/", "👍"}, {"oo", "/uː/", "🌙"},
        {"ee", "/iː/", "🌳"}, {"ai", "/eɪ/", "🚂"}, {"ar", "/ɑːr/", "⭐"}, {"ow", "/aʊ/", "🐮"},
    };

    /**
     * Set by showLayoutDialog to the view just inflated; each show*Dialog reads it immediately
     * after that call.
     */
    public View dialogView;
    public LinearLayout contentLayout;
    public TextView[] tabViews;
    public TextView tipView;
    /**
     * Index 0 to 2; must stay within tabViews and tabTips, and refreshContent switches on it.
     */
    public int currentTab = 0;
    /**
     * Indexed by tab; the empty first entry hides the tip on the letters tab.
     */
    public final String[] tabTips = {"", "点卡片，听小猪赞赞把三个音拼起来 🔊", "常见字母组合发音"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_phonics);
        // Pads the header by the status bar height.
        applyStatusBarPadding(findViewById(R.id.header));

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tipView = findViewById(R.id.ph_tip);
        contentLayout = findViewById(R.id.ph_content);
        tabViews = new TextView[]{
            findViewById(R.id.pt_0), findViewById(R.id.pt_1), findViewById(R.id.pt_2)
        };
        // Copies i into a final local so each click lambda keeps its own tab index.
        for (int i = 0; i < tabViews.length; i++) {
            final int ti = i;
            tabViews[i].setOnClickListener(v -> selectTab(ti));
        }
        // Runs last because selectTab needs tipView, contentLayout and tabViews already assigned.
        selectTab(0);
    }

    private void selectTab(int index) {
        currentTab = index;
        for (int i = 0; i < tabViews.length; i++) {
            boolean on = (i == index);
            tabViews[i].setBackgroundResource(on ? R.drawable.zz_ph_tab_on : R.drawable.zz_ph_tab_off);
            tabViews[i].setTextColor(on ? 0xFFFFFFFF : getColor(R.color.zz_text));
            tabViews[i].setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        // An empty tip uses GONE rather than empty text, so it takes no layout space.
        if (tabTips[index].isEmpty()) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(tabTips[index]);
        }
        refreshContent();
    }

    private void refreshContent() {
        // Clears the previous tab's cards; without it cards from each tab switch would pile up.
        contentLayout.removeAllViews();
        // An index other than 0 to 2 matches no case and leaves the area empty.
        switch (currentTab) {
            case 0: addLetterCards(); break;
            case 1: addCvcCards(); break;
            case 2: addDigraphCards(); break;
        }
    }

    /**
     * Builds rows of cols equal-weight cards; combo decides which dialog the cards open.
     */
    public final void addCards(String[][] data, int cols, boolean combo) {
        LinearLayout row = null;
        for (int i = 0; i < data.length; i++) {
            // A new row starts at each multiple of cols, so row is never null when a card is
            // added.
            if (i % cols == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Spaces rows apart; the first row has no top margin.
                if (i > 0) rp.topMargin = dp(12);
                row.setLayoutParams(rp);
                contentLayout.addView(row);
            }
            // Only the first card of a row skips the left gap.
            row.addView(createCard(data[i], i % cols != 0, combo));
        }
        // 补齐空位保持对齐
        int rem = data.length % cols;
        // Pads the last row with invisible weight-1 views so its cards keep the same width as full
        // rows, e.g. 26 letters in 4 columns leaves rem 2, so 2 spacers; 8 combinations in 3
        // columns leaves rem 2, so 1 spacer.
        if (rem != 0 && row != null) {
            for (int i = 0; i < cols - rem; i++) {
                View s = new View(this);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, 1, 1);
                // Spacers never start a row, so each takes the same left gap as a card.
                sp.leftMargin = dp(12);
                s.setLayoutParams(sp);
                row.addView(s);
            }
        }
    }

    /**
     * Stacks data[0] as a bold title, data[1] as the sound and data[2] as the emoji; the zero
     * width with weight 1 shares row width equally.
     */
    public final View createCard(String[] data, boolean addGap, boolean combo) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackgroundResource(R.drawable.zz_ph_card);
        card.setPadding(dp(8), dp(18), dp(8), dp(18));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (addGap) cp.leftMargin = dp(12);
        card.setLayoutParams(cp);

        TextView t1 = new TextView(this);
        t1.setText(data[0]);
        t1.setTextColor(Color.parseColor("#405BA0"));
        t1.setTextSize(20);
        t1.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(t1);

        TextView t2 = new TextView(this);
        t2.setText(data[1]);
        t2.setTextColor(Color.parseColor("#7D8CA7"));
        t2.setTextSize(11.5f);
        LinearLayout.LayoutParams t2p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        t2p.topMargin = dp(4);
        t2.setLayoutParams(t2p);
        card.addView(t2);

        TextView t3 = new TextView(this);
        t3.setText(data[2]);
        t3.setTextSize(20);
        LinearLayout.LayoutParams t3p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        t3p.topMargin = dp(8);
        t3.setLayoutParams(t3p);
        card.addView(t3);

        card.setOnClickListener(v -> {
            // Combination cards open the combo dialog and letter cards the letter dialog; both
            // show data[0] and data[1].
            if (combo) showComboDialog(data); else showLetterDialog(data);
        });
        return card;
    }

    /**
     * Adds one full-width card per word, stacked vertically with a bottom margin, rather than
     * using addCards.
     */
    public final void addCvcCards() {
        for (String[] data : cvcWords) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setBackgroundResource(R.drawable.zz_ph_cvc_card);
            card.setPadding(dp(16), dp(20), dp(16), dp(20));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(14);
            card.setLayoutParams(lp);

            TextView emo = new TextView(this);
            emo.setText(data[0]);
            emo.setTextSize(30);
            card.addView(emo);

            TextView letters = new TextView(this);
            // Shows "c,a,t" as "c • a • t".
            letters.setText(data[1].replace(",", " • "));
            letters.setTextColor(Color.parseColor("#405BA0"));
            letters.setTextSize(24);
            letters.setTypeface(null, android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.topMargin = dp(10);
            letters.setLayoutParams(lp2);
            card.addView(letters);

            TextView word = new TextView(this);
            word.setText("= " + data[2] + "  👆 点开拼读");
            word.setTextColor(Color.parseColor("#FF8A3D"));
            word.setTextSize(12.5f);
            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp3.topMargin = dp(8);
            word.setLayoutParams(lp3);
            card.addView(word);

            card.setOnClickListener(v -> showCvcDialog(data));
            contentLayout.addView(card);
        }
    }

    /**
     * Letters use 4 columns and combinations 3.
     */
    public final void addLetterCards() { addCards(letterCards, 4, false); }
    public final void addDigraphCards() { addCards(digraphCards, 3, true); }

    // ===== 弹窗 =====
    public final CustomDialog showLayoutDialog(int layoutRes) {
        // Creates, shows and returns the dialog; the inflated view is left in dialogView for the
        // caller.
        CustomDialog dialog = new CustomDialog.Builder(this).create();
        dialogView = getLayoutInflater().inflate(layoutRes, null);
        dialog.useCustomView(dialogView);
        // Clears the window background when a window exists, so only the inflated layout's own
        // drawing shows.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
        return dialog;
    }

    public final void showLetterDialog(String[] data) {
        CustomDialog dialog = showLayoutDialog(R.layout.zz_dialog_phonics_letter);
        ((TextView) dialogView.findViewById(R.id.pl_letter)).setText(data[0]);
        ((TextView) dialogView.findViewById(R.id.pl_sound)).setText("发音 " + data[1]);
        // The close button dismisses the dialog captured here, not whatever dialogView later
        // points to.
        dialogView.findViewById(R.id.pl_close).setOnClickListener(v -> dialog.dismiss());
    }

    public final void showComboDialog(String[] data) {
        CustomDialog dialog = showLayoutDialog(R.layout.zz_dialog_phonics_combo);
        ((TextView) dialogView.findViewById(R.id.pb_combo)).setText(data[0]);
        ((TextView) dialogView.findViewById(R.id.pb_sound)).setText("发音 " + data[1]);
        dialogView.findViewById(R.id.pb_close).setOnClickListener(v -> dialog.dismiss());
    }

    public final void showCvcDialog(String[] data) {
        CustomDialog dialog = showLayoutDialog(R.layout.zz_dialog_phonics_cvc);
        // "c,a,t" splits into ["c","a","t"], filling the three letter slots in order.
        String[] letters = data[1].split(",");
        ((TextView) dialogView.findViewById(R.id.pc_emoji)).setText(data[0]);
        ((TextView) dialogView.findViewById(R.id.pc_l1)).setText(letters[0]);
        ((TextView) dialogView.findViewById(R.id.pc_l2)).setText(letters[1]);
        ((TextView) dialogView.findViewById(R.id.pc_l3)).setText(letters[2]);
        ((TextView) dialogView.findViewById(R.id.pc_word)).setText("= " + data[2]);
        dialogView.findViewById(R.id.pc_close).setOnClickListener(v -> dialog.dismiss());
    }
}
