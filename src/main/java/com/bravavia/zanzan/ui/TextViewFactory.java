/*
 * Builds a TextView with the regular app font, font padding turned off and the standard text
 * colour, so every caller starts from the same base styling.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class TextViewFactory {
    public static TextView createStyledTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(context, R.font.zz_misans_regular));
        textView.setIncludeFontPadding(false);
        textView.setTextColor(context.getResources().getColor(R.color.zz_text));
        return textView;
    }
}
