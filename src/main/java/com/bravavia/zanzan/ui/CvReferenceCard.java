/*
 * Builds a vertical card from a lesson JSON object: a reference heading, a date line joined from
 * dateLabel and date with a full-width colon, a book heading, then a grid with one character of
 * book per cell. isValid gates the constructor, so a rejected lesson leaves only the tagged,
 * paper-coloured empty card. createTextView gives every text the same ink colour, text size and
 * padding.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONObject;

public final class CvReferenceCard extends LinearLayout {
    public CvReferenceCard(Context context, JSONObject lesson) {
        super(context);
        setOrientation(VERTICAL);
        setTag("cv-reference-card");
        setBackgroundColor(context.getColor(R.color.zz_game_paper));
        // isValid also bounds the grid: a capacity of at most 12 gives at most three rows of four.
        if (!isValid(lesson)) {
            return;
        }

        addView(createTextView(context, context.getString(R.string.zz_ne75_reference)));
        TextView date = createTextView(context,
                lesson.optString("dateLabel") + "：" + lesson.optString("date"));
        date.setTag("cv-reference-date");
        addView(date);

        addView(createTextView(context, context.getString(R.string.zz_pt74_book)));
        String book = lesson.optString("book");
        LinearLayout row = null;
        for (int index = 0; index < lesson.optInt("capacity"); index++) {
            // Index 0 always opens a row, so row is set before its first use; every fourth cell
            // starts a new one.
            if (index % 4 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Cells past the end of book show a "·" filler, so book "ABCDE" with capacity 6 gives
            // the rows A B C D and E ·.
            TextView cell = createTextView(
                    context, index < book.length() ? book.substring(index, index + 1) : "·");
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(new SelectionCardDrawable(cell, false));
            // Zero width with weight 1 shares each row's width evenly among the cells in that row.
            row.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // The spoken description carries the raw book text, not the filler cells.
        setContentDescription(context.getString(R.string.zz_ne75_reference)
                + "，" + date.getText() + "，" + book);
    }

    public static TextView createTextView(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(context.getColor(R.color.zz_game_ink));
        view.setTextSize(
                android.util.TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.zz_pt74_text));
        int padding = context.getResources().getDimensionPixelSize(R.dimen.zz_game_gap);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    public static boolean isValid(JSONObject lesson) {
        // optInt yields 0 when capacity is absent, which fails the capacity check for any
        // non-empty book.
        return lesson != null
                && !lesson.optString("dateLabel").isEmpty()
                && !lesson.optString("book").isEmpty()
                && lesson.optInt("capacity") >= lesson.optString("book").length()
                && lesson.optInt("capacity") <= 12;
    }
}
