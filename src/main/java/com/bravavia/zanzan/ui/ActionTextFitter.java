/*
 * Shortens action labels that would not fit. For each view, fitText records the full text,
 * measures it at the minimum readable size, and, when it is too wide, shows a compact label
 * instead. Two identity maps hold each view's full text and the label last shown. A later call can
 * then tell its own shortened label apart from text set elsewhere, which becomes the new full
 * text.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.IdentityHashMap;

public final class ActionTextFitter {
    public final String[] fullLabels, compactLabels;
    public final float minReadableSize;
    public final IdentityHashMap<TextView, String> fullTexts = new IdentityHashMap<>();
    public final IdentityHashMap<TextView, String> shownTexts = new IdentityHashMap<>();

    public ActionTextFitter(Context context) {
        fullLabels = context.getResources().getStringArray(R.array.zz_fs_action_full);
        compactLabels = context.getResources().getStringArray(R.array.zz_fs_action_compact);
        minReadableSize = context.getResources().getDimension(R.dimen.zz_fs_action_readable_min);
    }

    public void fitText(TextView view, Paint probe, float available) {
        if (LetteredActionArt.isBound(view)) return;
        String current = view.getText().toString();
        String full = fullTexts.get(view);
        boolean publicText = full == null || !current.equals(shownTexts.get(view));
        if (publicText) { fullTexts.put(view, current); full = current; }
        // Rescales the probe width to minReadableSize, for example 200 px at size 40 with a
        // minimum of 20 gives 100; max(1) avoids dividing by zero.
        float visualWidth = probe.measureText(full)
                * minReadableSize / Math.max(1f, probe.getTextSize());
        String label = full;
        // The compact label is taken at the same index as the matching full label, so both arrays
        // must line up. Labels matching the page pattern instead lose their first two characters.
        if (visualWidth > available) { for (int i = 0; i < fullLabels.length; i++) { if (full
                .equals(fullLabels[i])) { label = compactLabels[i]; break; } }
                if (full.matches("翻到第 [1-3] 页")) label = full.substring(2); }
        shownTexts.put(view, label);
        if (!current.equals(label)) view.setText(label);
        // The content description keeps the unshortened text.
        if (!full.contentEquals(view.getContentDescription() == null
                ? "" : view.getContentDescription())) view.setContentDescription(full);
    }

    public String getDisplayText(TextView view) {
        String current = view.getText().toString(), full = fullTexts.get(view);
        return full == null || !current.equals(shownTexts.get(view)) ? current : full;
    }
}
