/*
 * Lists days with their coin amounts in a RecyclerView. The host fills it through setItems,
 * receives clicks through the listener, and moves the highlight with updateSelection, which
 * refreshes only the rows involved. selectedId holds the highlighted dayKey and is compared
 * against each row's key during binding. Item ids come from dayKey so rows keep their identity
 * across full refreshes.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class CoinDayAdapter extends RecyclerView.Adapter<CoinDayAdapter.CoinDayViewHolder> {

    public interface OnDayClickListener {

        void onDayClick(CoinDay day);
    }

    public static final class CoinDay {

        public final String dayKey;

        public final String dateLabel;

        public final String note;

        public final long coinAmount;

        public final boolean today;

        public CoinDay(String dayKey, String dateLabel, String note, long coinAmount, boolean today) {
            this.dayKey = dayKey;
            this.dateLabel = dateLabel;
            this.note = note;
            this.coinAmount = coinAmount;
            this.today = today;
        }
    }

    public static final class CoinDayViewHolder extends RecyclerView.ViewHolder {

        public final TextView dateView;

        public final TextView todayView;

        public final TextView amountView;

        public final ImageView iconView;

        public CoinDayViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.gc_coin_day_date);
            todayView = itemView.findViewById(R.id.gc_coin_day_today);
            amountView = itemView.findViewById(R.id.gc_coin_day_amount);
            iconView = itemView.findViewById(R.id.gc_coin_day_icon);
        }
    }

    public final List<CoinDay> items = new ArrayList<>();

    public final OnDayClickListener listener;

    public String selectedId = "";

    public CoinDayAdapter(OnDayClickListener listener) {
        this.listener = listener;
        // Stable ids let RecyclerView match rows across notifyDataSetChanged; this depends on
        // getItemId giving each day a distinct number.
        setHasStableIds(true);
    }

    public void clearItems() {
        items.clear();
        // Reset so a later updateSelection has no stale key to refresh.
        selectedId = "";
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Strips dashes and parses the rest, for example "12-34" → 1234. A dayKey with any other
        // non-digit throws, and keys that differ only in dash placement get the same id.
        return Long.parseLong(items.get(position).dayKey.replace("-", ""));
    }

    @Override
    public void onBindViewHolder(@NonNull CoinDayViewHolder holder, int position) {
        CoinDay day = items.get(position);
        Context context = holder.itemView.getContext();
        holder.dateView.setText(day.dateLabel);
        holder.todayView.setVisibility(day.today ? View.VISIBLE : View.GONE);
        // Zero or negative amounts hide the icon and show the dash text in the muted colour.
        holder.iconView.setVisibility(day.coinAmount > 0 ? View.VISIBLE : View.GONE);
        holder.amountView.setText(day.coinAmount > 0
                ? context.getString(R.string.zz_gc_coin_plus,
                        ZzCoinReportActivity.formatAmount(day.coinAmount))
                : context.getString(R.string.zz_gc_coin_dash));
        holder.amountView.setTextColor(context.getColor(day.coinAmount > 0
                ? R.color.zz_gc_ink : R.color.zz_gc_muted));
        holder.itemView.setSelected(day.dayKey.equals(selectedId));
        // When the day is today, the today text and a full-width comma go in front of the note.
        holder.itemView.setContentDescription(context.getString(R.string.zz_gc_coin_day_accessibility,
                (day.today ? context.getString(R.string.zz_gc_coin_today_a11y) + "，" : "") + day.note,
                ZzCoinReportActivity.formatAmount(day.coinAmount)));
        // The lambda captures this bind's day; a later rebind of the holder replaces it.
        holder.itemView.setOnClickListener(view -> listener.onDayClick(day));
    }

    @NonNull
    @Override
    public CoinDayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CoinDayViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.zz_gc_coin_day, parent, false));
    }

    public void setItems(List<CoinDay> nextItems, String selectedDayKey) {
        items.clear();
        items.addAll(nextItems);
        // No check is made that selectedDayKey is present in nextItems; a key that matches no row
        // highlights nothing.
        selectedId = selectedDayKey;
        notifyDataSetChanged();
    }

    // Rebinds only the previously and newly selected rows.
    public void updateSelection(String dayKey) {
        String previous = selectedId;
        selectedId = dayKey;
        for (int index = 0; index < items.size(); index++) {
            // A row matching either key is notified once. When previous equals dayKey, the same
            // rows refresh without any visible change.
            if (items.get(index).dayKey.equals(previous) || items.get(index).dayKey.equals(dayKey)) {
                notifyItemChanged(index);
            }
        }
    }
}
