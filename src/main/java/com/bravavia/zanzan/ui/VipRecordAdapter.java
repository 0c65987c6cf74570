/*
 * Lists recharge records in a RecyclerView. submitList replaces the backing list, and
 * onBindViewHolder fills each row's title, time and channel subtitle, amount and status from one
 * record. The static helpers do the formatting and fall back to string resources when a record
 * field is null or blank.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import recharge.RechargeRecord;

public final class VipRecordAdapter extends RecyclerView.Adapter<VipRecordAdapter.RecordViewHolder> {
    public final List<RechargeRecord> records = new ArrayList<>();

    /**
     * Copies the items into the adapter's own list, and null empties it. notifyDataSetChanged then
     * rebinds every visible row.
     */
    public void submitList(List<RechargeRecord> items) {
        records.clear();
        if (items != null) records.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.zz_item_vip_recharge_record, parent, false);
        return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        RechargeRecord record = records.get(position);
        holder.titleView.setText(memberTitle(context, record));
        holder.subtitleView.setText(context.getString(
                R.string.vip_center_record_subtitle_format,
                formatTime(context, recordTime(record)),
                channelLabel(context, record.getChannel())));
        // A null amount is shown as 0.
        double amount = record.getAmount() == null ? 0d : record.getAmount().doubleValue();
        holder.amountView.setText(formatAmount(context, amount));
        holder.statusView.setText(paymentStatusText(record.getPayStatus()));
    }

    @Override
    public int getItemCount() { return records.size(); }

    public static final class RecordViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;
        public final TextView amountView;
        public final TextView statusView;
        public RecordViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.vip_record_title);
            subtitleView = itemView.findViewById(R.id.vip_record_subtitle);
            amountView = itemView.findViewById(R.id.vip_record_amount);
            statusView = itemView.findViewById(R.id.vip_record_status);
        }
    }

    /**
     * Uses the title, then the product name when the title is null or blank, then the default
     * title resource; the chosen text is trimmed.
     */
    public static String memberTitle(Context context, RechargeRecord record) {
        String title = record == null ? null : record.getTitle();
        if (title == null || title.trim().isEmpty()) title = record == null ? null : record.getProductName();
        return title == null || title.trim().isEmpty()
                ? context.getString(R.string.vip_center_member_default_title)
                : title.trim();
    }

    /**
     * stripTrailingZeros lets whole amounts show without decimals. 12.0 gives "12", and 100.0
     * (stripped to 1E+2, scale -2) gives "100" through toPlainString. 12.5 gives "12.50", and
     * 12.345 rounds HALF_UP to "12.35".
     */
    public static String formatAmount(Context context, double amount) {
        BigDecimal value = BigDecimal.valueOf(amount).stripTrailingZeros();
        String number = value.scale() <= 0
                ? value.setScale(0).toPlainString()
                : value.setScale(2, RoundingMode.HALF_UP).toPlainString();
        return context.getString(R.string.vip_center_amount_format, number);
    }

    public static String formatTime(Context context, long time) {
        // A zero or negative time returns the vip_center_channel_unknown string instead of a date.
        // Otherwise the fixed pattern is applied in the device's default time zone.
        if (time <= 0L) return context.getString(R.string.vip_center_channel_unknown);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        return format.format(new Date(time));
    }

    /**
     * Pay time takes precedence over create time. The result is 0 when the record or both times
     * are null, which formatTime shows as the unknown label.
     */
    public static long recordTime(RechargeRecord record) {
        if (record == null) return 0L;
        if (record.getPayTime() != null) return record.getPayTime().longValue();
        return record.getCreateTime() == null ? 0L : record.getCreateTime().longValue();
    }

    /**
     * Case-insensitive substring tests run in the order WeChat, Alipay, Apple, so a channel
     * containing both "wx" and "ali" shows as WeChat. Unmatched channels are returned as given,
     * without lowercasing or trimming.
     */
    public static String channelLabel(Context context, String channel) {
        if (channel == null || channel.trim().isEmpty()) {
            return context.getString(R.string.vip_center_channel_unknown);
        }
        String normalized = channel.toLowerCase(Locale.ROOT);
        if (normalized.contains("wx") || normalized.contains("wechat")
                || normalized.contains("weixin")) {
            return context.getString(R.string.vip_center_channel_wechat);
        }
        if (normalized.contains("ali") || normalized.contains("zfb")) {
            return context.getString(R.string.vip_center_channel_alipay);
        }
        if (normalized.contains("apple") || normalized.contains("ios")
                || normalized.contains("appstore")) {
            return context.getString(R.string.vip_center_channel_apple);
        }
        return channel;
    }

    /**
     * Returns a string resource id for setText(int): 2 maps to success, 5 to refunded and 1 to
     * pending, while null or any other code maps to unknown.
     */
    public static int paymentStatusText(Integer payStatus) {
        if (payStatus != null && payStatus == 2) return R.string.vip_center_payment_success;
        if (payStatus != null && payStatus == 5) return R.string.vip_center_payment_refunded;
        if (payStatus != null && payStatus == 1) return R.string.vip_center_payment_pending;
        return R.string.vip_center_payment_unknown;
    }
}
