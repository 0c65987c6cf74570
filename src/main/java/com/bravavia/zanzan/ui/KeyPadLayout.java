/*
 * Arranges clickable key views in rows of equal-size keys, with each row centered horizontally.
 * addKey builds each key as a TextView whose label is drawn transparent, keeping the text only for
 * accessibility and width measurement, with a KeyDrawable background for its state. onMeasure
 * computes columns, keyWidth, keyHeight and keyGap, and onLayout places children only from those
 * fields, so layout relies on a prior measure pass.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

// Lays out key views in centered rows of equal-size keys.
public final class KeyPadLayout extends ViewGroup {
    /**
     * columns starts at 1 so that onLayout never divides by zero if it runs before any measure.
     */
    public int keyWidth, keyHeight, keyGap, columns = 1;
    public KeyPadLayout(Context c) { super(c); setClipToPadding(false); }
    /**
     * Sound effects are turned off on the key, and a click only runs the supplied Runnable.
     */
    public TextView addKey(String label, int state, Runnable click) {
        TextView v = new TextView(getContext()); v.setText(label); v.setContentDescription(label);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_echo_key_label));
        v.setTextColor(Color.TRANSPARENT); v.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(getContext(), R.font.zz_misans_demibold));
        v.setIncludeFontPadding(false); v.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        v.setPadding(dimenSize(R.dimen.zz_echo_key_side), 0, dimenSize(R.dimen.zz_echo_key_side), dimenSize(R.dimen.zz_echo_key_bottom));
        v.setBackground(new KeyDrawable(getContext(), state)); v.setFocusable(true); v.setSoundEffectsEnabled(false);
        v.setOnClickListener(y -> click.run()); addView(v); return v;
    }
    public final int dimenSize(int r) { return getResources().getDimensionPixelSize(r); }
    @Override public LayoutParams generateDefaultLayoutParams() { return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); }
    @Override public void onLayout(boolean c, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // The last row may hold fewer keys; with 5 keys and 3 columns, row 1 gets min(3, 5-3)
            // = 2 items.
            int row = i / columns, col = i % columns, items = Math.min(columns, getChildCount()-row*columns);
            // Centers each row. For width 1000, 2 items, keyWidth 300 and gap 20, the inset is
            // (1000-600-20)/2 = 190.
            int leftInset = (getWidth()-items*keyWidth - Math.max(0, items-1)*keyGap) / 2;
            int x = leftInset + col * (keyWidth + keyGap), y = row * (keyHeight + keyGap);
            getChildAt(i).layout(x, y, x+keyWidth, y+keyHeight);
        }
    }
    @Override public void onMeasure(int ws, int hs) {
        // The minimum key size is scaled up by the font scale, but never down below 1x.
        int count = getChildCount(), desired = Math.round(dimenSize(R.dimen.zz_echo_key_min) * Math.max(1f, getResources().getConfiguration().fontScale));
        keyGap = dimenSize(R.dimen.zz_echo_key_gap);
        // Widens the key to fit the widest label plus its side padding, even though the text
        // itself is transparent.
        for (int i = 0; i < count; i++) { TextView v = (TextView) getChildAt(i); desired = Math.max(desired, (int) Math.ceil(v.getPaint().measureText(v.getText().toString())) + v.getPaddingLeft() + v.getPaddingRight()); }
        // Requests room for every key in a single row; resolveSize then limits this to what the
        // parent allows.
        int width = View.resolveSize(desired * count + Math.max(0, count-1) * keyGap, ws);
        // Counts how many keys fit, where n keys need n-1 gaps; adding one gap to the width evens
        // this out. For width 1000, desired 300 and gap 20: 1020/320 = 3.
        columns = Math.max(1, (width + keyGap) / (desired + keyGap));
        // Rebalance columns so every row holds about the same number of keys.
        int rows = count == 0 ? 0 : (count + columns - 1) / columns; columns = rows == 0 ? 1 : (count + rows - 1) / rows;
        // A key grows toward the maximum dimension when the label is narrower, but is capped at
        // the width share of its column.
        keyWidth = Math.min(Math.max(desired, dimenSize(R.dimen.zz_echo_key_max)), Math.max(0, (width - Math.max(0, columns-1)*keyGap) / columns));
        // Height follows a fixed 536:379 aspect ratio of the width.
        keyHeight = Math.round(keyWidth * 536f / 379f);
        for (int i = 0; i < count; i++) getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(keyWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(keyHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, View.resolveSize(rows*keyHeight + Math.max(0, rows-1)*keyGap, hs));
    }
}
