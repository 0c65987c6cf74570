/*
 * Shows a list of date-and-amount rows in a RecyclerView. setItems replaces the backing list and
 * rebinds every row, and onBindViewHolder fills both texts. Each holder then chooses whether the
 * two texts sit side by side or stack, based on their measured width and the system font scale.
 * The check runs through a posted runnable, requested after each bind and whenever the container's
 * width changes, so it always works on laid-out sizes.
 */
package com.bravavia.zanzan.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.List;

public final class CoinRecordAdapter extends RecyclerView.Adapter<CoinRecordAdapter.CoinRecordViewHolder> {

    /**
     * Backing list read by getItemCount and onBindViewHolder; setItems clears it and copies the
     * given elements in, so later changes to the caller's list are not shown.
     */
    public final List<CoinRecordItem> items = new ArrayList<>();

    public static final class CoinRecordItem {
        public final String dateLabel;
        public final long amount;

        public CoinRecordItem(String d, long a) {
            dateLabel = d;
            amount = a;
        }
    }

    @NonNull
    @Override
    public CoinRecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.zz_gc_coin_record, parent, false);
        return new CoinRecordViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CoinRecordViewHolder h, int position) {
        CoinRecordItem item = items.get(position);
        h.dateView.setText(item.dateLabel);
        // The amount goes through ZzCoinReportActivity.formatAmount before it is inserted into the
        // string resource.
        h.amountView.setText(h.itemView.getContext().getString(
                R.string.zz_gc_coin_record_amount, ZzCoinReportActivity.formatAmount(item.amount)));
        // New text changes the widths that updateLayout measures, so the orientation is checked
        // again after this bind.
        h.requestUpdate();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * An empty list leaves no rows; notifyDataSetChanged rebinds every visible holder.
     */
    public void setItems(List<CoinRecordItem> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public static final class CoinRecordViewHolder extends RecyclerView.ViewHolder {
        public final TextView dateView;
        public final TextView amountView;
        public final LinearLayout textContainer;
        /**
         * One shared Runnable instance, so removeCallbacks in requestUpdate can find and drop a
         * copy that is already queued.
         */
        public final Runnable updateRunnable = this::updateLayout;
        /**
         * -1 matches neither HORIZONTAL nor VERTICAL, so the first successful updateLayout always
         * applies layout params.
         */
        public int orientation = -1;

        public CoinRecordViewHolder(View v) {
            super(v);
            dateView = v.findViewById(R.id.gc_coin_record_date);
            amountView = v.findViewById(R.id.gc_coin_record_amount);
            textContainer = v.findViewById(R.id.gc_coin_record_text);
            textContainer.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                      oldLeft, oldTop, oldRight, oldBottom) -> {
                // Only width changes trigger a check, so height changes caused by switching
                // orientation do not loop back here.
                if (right - left != oldRight - oldLeft) requestUpdate();
            });
        }

        public final void updateLayout() {
            int width = textContainer.getWidth() - textContainer.getPaddingLeft()
                    - textContainer.getPaddingRight();
            // Before the first layout the width is 0; returning here is fine because the
            // layout-change listener requests another update once the width is set.
            if (width <= 0) return;

            int gap = textContainer.getResources().getDimensionPixelSize(R.dimen.zz_gc_coin_day_gap);
            // Needed width is both text widths plus their compound paddings plus the gap, e.g. 120
            // + 80 + 16 = 216 px against a 200 px container, which stacks.
            float required = dateView.getPaint().measureText(dateView.getText().toString())
                    + dateView.getCompoundPaddingLeft() + dateView.getCompoundPaddingRight()
                    + amountView.getPaint().measureText(amountView.getText().toString())
                    + amountView.getCompoundPaddingLeft() + amountView.getCompoundPaddingRight()
                    + gap;
            // A font scale above 1.25 forces stacking even when the texts would fit.
            boolean stacked = textContainer.getResources().getConfiguration().fontScale > 1.25f
                    || required > width;
            int nextOrientation = stacked
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
            // Skipping an unchanged orientation avoids setLayoutParams and the extra layout pass
            // it triggers.
            if (orientation == nextOrientation) return;

            orientation = nextOrientation;
            textContainer.setOrientation(nextOrientation);
            LinearLayout.LayoutParams dateParams =
                    (LinearLayout.LayoutParams) dateView.getLayoutParams();
            // Side by side, the date takes width 0 with weight 1 and fills the space left of the
            // wrap-content amount; stacked, both span the full width and the gap moves from the
            // amount's start margin to its top margin.
            dateParams.width = stacked ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
            dateParams.weight = stacked ? 0f : 1f;
            dateView.setLayoutParams(dateParams);
            LinearLayout.LayoutParams amountParams =
                    (LinearLayout.LayoutParams) amountView.getLayoutParams();
            amountParams.width = stacked
                    ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            amountParams.setMarginStart(stacked ? 0 : gap);
            amountParams.topMargin = stacked ? gap : 0;
            amountView.setLayoutParams(amountParams);
        }

        /**
         * Remove-then-post collapses several requests in one frame into a single run after the
         * pending layout.
         */
        public void requestUpdate() {
            textContainer.removeCallbacks(updateRunnable);
            textContainer.post(updateRunnable);
        }
    }
}
