/*
 * Lays out a question's options as tappable picture cards, two to a row, with each row 132 dp
 * tall. Each card holds a picture drawn by StepPictureDrawable for its index and a caption of up
 * to two lines, and only the card itself is exposed to accessibility. A tap reports the option's
 * label to the listener, but only if the card is enabled and the listener allows that index. reset
 * clears the pressed looks left over after a touch.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picture cards for one converted scene question (visualSelf338), two to a row. Each card shows
 * its pictures193 picture over its labels338 label; a tap goes through the listener.
 */
public final class SceneChoiceBoard extends LinearLayout {
    public final float density;

    public SceneChoiceBoard(Context context, JSONObject round, JSONObject question, JSONArray boards,
                            ChoiceGridLayout.ChoiceListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setTag("sf-choices");
        density = getResources().getDisplayMetrics().density;
        JSONArray labels = question.optJSONArray("labels338");
        JSONArray options = question.optJSONArray("options");
        LinearLayout row = null;
        for (int i = 0; i < options.length(); i++) {
            // Every even index starts a new row, so index 1 shares row 0 and index 2 starts row 1.
            if (i % 2 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(132)));
            }
            final int index = i;
            // When labels338 is absent, the option text itself is both shown and reported to the
            // listener.
            final String label = labels != null ? labels.optString(i) : options.optString(i);
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setTag("sf-choice:" + i);
            card.setContentDescription(label);
            card.setFocusable(true);
            card.setClickable(true);
            card.setPadding(dp(6), dp(6), dp(6), dp(6));
            // The card background is a ButtonBackground built for this card.
            card.setBackground(new ButtonBackground(card, false));
            ImageView art = new ImageView(context);
            // The picture and the text are hidden from accessibility because the card's content
            // description already speaks the label.
            art.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            art.setImageDrawable(new StepPictureDrawable(context, round, question, i, boards, 0));
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            card.addView(art, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            TextView text = new TextView(context);
            text.setText(label);
            text.setTextSize(14);
            text.setTextColor(context.getColor(R.color.zz_guided_ink));
            text.setGravity(Gravity.CENTER);
            text.setMaxLines(2);
            text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // The index and label are captured per card, so each tap reports its own option.
            card.setOnClickListener(v -> { if (v.isEnabled() && listener.isChoiceEnabled(index)) listener.onChoiceSelected(label); });
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(card, params);
        }
        // An odd last card keeps its half width.
        if (row != null && row.getChildCount() == 1) row.addView(new android.view.View(context), new LayoutParams(0, 0, 1f));
    }

    public final int dp(float value) { return Math.round(value * density); }

    /** Drops every card's pressed look and lets the parent intercept touches again. */
    public void reset() {
        for (int r = 0; r < getChildCount(); r++) {
            LinearLayout row = (LinearLayout) getChildAt(r);
            // Cards sit one level down inside row layouts, so each row's children are cleared.
            for (int c = 0; c < row.getChildCount(); c++) row.getChildAt(c).setPressed(false);
        }
        // Gives back touch interception to the parent, for example a scroll view, after a press on
        // a card.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }
}
