/*
 * Provides the app's typefaces: each loader resolves one font resource once, falls back to a
 * platform typeface when the load returns null, and keeps the result in a static field. The set
 * methods put those cached faces on a TextView, and applyFontTree walks a whole view hierarchy,
 * giving each TextView either the demibold or the regular face.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ViewStyler {
    public static void applyFontTree(@Nullable View root) {
        if (root == null) {
            return;
        }
        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            Typeface typeface = textView.getTypeface();
            // Only a style of exactly BOLD counts; bold italic, italic, normal or a null typeface
            // all get the regular face, and the new face replaces the old one, so italic is not
            // kept.
            boolean bold = typeface != null && typeface.getStyle() == Typeface.BOLD;
            if (bold) {
                setDemibold(textView);
            } else {
                setRegular(textView);
            }
        }
        // Checked apart from the TextView test, so a view that is both gets styled and then
        // descended into.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                applyFontTree(group.getChildAt(index));
            }
        }
    }

    public static Typeface loadFont(Context context, int fontResId, Typeface fallback) {
        Typeface typeface = androidx.core.content.res.ResourcesCompat.getFont(context, fontResId);
        // A null from ResourcesCompat.getFont becomes the fallback.
        return typeface == null ? fallback : typeface;
    }

    /**
     * These caches are static and shared by every context: the first context to call a loader
     * decides what is loaded, and a stored fallback is never retried.
     */
    public static Typeface regularTypeface;
    public static Typeface mediumTypeface;
    public static Typeface demiboldTypeface;
    public static Typeface nunitoMediumTypeface;
    public static Typeface nunitoBlackTypeface;

    public static Typeface loadRegular(Context context) {
        if (regularTypeface == null) {
            regularTypeface = loadFont(context, R.font.zz_misans_regular, Typeface.SANS_SERIF);
        }
        return regularTypeface;
    }

    public static Typeface loadMedium(Context context) {
        if (mediumTypeface == null) {
            mediumTypeface = loadFont(context, R.font.zz_misans_medium, Typeface.DEFAULT_BOLD);
        }
        return mediumTypeface;
    }

    public static Typeface loadDemibold(Context context) {
        if (demiboldTypeface == null) {
            demiboldTypeface = loadFont(context, R.font.zz_misans_demibold, Typeface.DEFAULT_BOLD);
        }
        return demiboldTypeface;
    }

    public static Typeface loadNunitoMedium(Context context) {
        if (nunitoMediumTypeface == null) {
            nunitoMediumTypeface = loadFont(context, R.font.zz_nunito_medium, Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        return nunitoMediumTypeface;
    }

    public static Typeface loadNunitoBlack(Context context) {
        if (nunitoBlackTypeface == null) {
            nunitoBlackTypeface = loadFont(context, R.font.zz_nunito_black, Typeface.create("sans-serif-black", Typeface.NORMAL));
        }
        return nunitoBlackTypeface;
    }

    public static void setRegular(@NonNull TextView textView) {
        textView.setTypeface(loadRegular(textView.getContext()));
    }

    public static void setMedium(@NonNull TextView textView) {
        textView.setTypeface(loadMedium(textView.getContext()));
    }

    public static void setDemibold(@NonNull TextView textView) {
        textView.setTypeface(loadDemibold(textView.getContext()));
    }

    public static void setBold(@NonNull TextView textView) {
        // Requests BOLD on top of the cached demibold face; the result is not cached, so each call
        // runs Typeface.create again.
        textView.setTypeface(Typeface.create(loadDemibold(textView.getContext()), Typeface.BOLD));
    }

    public static void setNunitoMedium(@NonNull TextView textView) {
        textView.setTypeface(loadNunitoMedium(textView.getContext()));
    }

    public static void setNunitoBlack(@NonNull TextView textView) {
        textView.setTypeface(loadNunitoBlack(textView.getContext()));
    }
}
