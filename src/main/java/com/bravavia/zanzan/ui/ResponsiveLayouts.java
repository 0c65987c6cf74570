/*
 * Rearranges an already inflated match screen in place to suit the current configuration. Intent
 * cards are moved into a grid of 2 or 4 columns, and the suggestions row is made horizontal or
 * vertical. At a large font scale the choose and next buttons are stacked full width. Each call
 * recomputes positions from the cards currently in the grid and keeps their order.
 */
package com.bravavia.zanzan.ui;

import android.content.res.Configuration;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Reflows the match screen: a wide layout for windows of at least 600dp at a
 * font scale up to 130%, and stacked action buttons above that font scale.
 */
public final class ResponsiveLayouts {
    public static void applyResponsiveLayout(View root) {
        Configuration config = root.getResources().getConfiguration();
        // A fontScale of exactly 1.3 still counts as wide.
        boolean wide = config.screenWidthDp >= 600 && !(config.fontScale > 1.3f);
        GridLayout intents = root.findViewById(R.id.zz_match_intents);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < intents.getChildCount(); i++) {
            cards.add(intents.getChildAt(i));
        }
        // Cards are detached before the column count changes and then re-added with fresh specs,
        // so no card keeps a cell position from the previous column count.
        intents.removeAllViews();
        int columns = wide ? 4 : 2;
        intents.setColumnCount(columns);
        for (View card : cards) {
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) card.getLayoutParams();
            // The index is taken from the grid's child count, so cards fill row by row. With 2
            // columns, the fifth card (index 4) goes to column 0, row 2.
            int index = intents.getChildCount();
            // A column weight of 1 shares spare width evenly across the columns.
            params.columnSpec = GridLayout.spec(index % columns, 1f);
            params.rowSpec = GridLayout.spec(index / columns);
            // Height grows with font scale but never drops below the base dimension. Example:
            // fontScale 1.5 gives 1.5× the base height, while 0.85 keeps 1×.
            params.height = Math.round(root.getResources().getDimension(R.dimen.zz_match_intent_h)
                    * Math.max(1f, config.fontScale));
            card.setLayoutParams(params);
            intents.addView(card);
        }
        ((LinearLayout) root.findViewById(R.id.zz_match_suggestions))
                .setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        int[] suggestions = {R.id.zz_match_suggestion_0, R.id.zz_match_suggestion_1};
        for (int id : suggestions) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                    root.findViewById(id).getLayoutParams();
            // When wide, width 0 with weight 1 splits the row evenly between the two suggestions.
            // When narrow, each takes the full width in the vertical stack.
            params.width = wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT;
            params.weight = wide ? 1f : 0f;
            root.findViewById(id).setLayoutParams(params);
        }
        // Above 130%, each action button takes the full width with no start margin and a small top
        // margin to separate the stacked buttons.
        if (config.fontScale > 1.3f) {
            ((LinearLayout) root.findViewById(R.id.zz_match_actions))
                    .setOrientation(LinearLayout.VERTICAL);
            int[] buttons = {R.id.zz_match_choose, R.id.zz_match_next};
            for (int id : buttons) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        root.findViewById(id).getLayoutParams();
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.weight = 0f;
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.setMarginStart(0);
                params.topMargin = root.getResources().getDimensionPixelSize(R.dimen.zz_match_small);
                root.findViewById(id).setLayoutParams(params);
            }
        }
    }
}
