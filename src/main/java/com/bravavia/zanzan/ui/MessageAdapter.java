/*
 * Shows inbox messages in a RecyclerView, with one inflated row per message holding a title, an
 * optional body, the publish time, an unread dot and an optional banner loaded with Glide.
 * setMessages replaces the held entries and rebinds every row. onBindViewHolder fills a row from
 * the message at its position and routes taps to the listener given at construction. Glide
 * requests are cleared on bind and again on recycle, so a reused row does not keep an earlier
 * message's picture.
 */
package com.bravavia.zanzan.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.MessageResponse;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    public interface OnMessageClickListener {
        void onMessageClick(MessageResponse.Message2 message);
    }

    public final List<MessageResponse.Message2> messages = new ArrayList<>();
    public final OnMessageClickListener listener;

    public MessageAdapter(OnMessageClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zz_ps_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        MessageResponse.Message2 message = messages.get(position);
        holder.titleView.setText(message.title != null ? message.title : "");
        holder.bodyView.setText(message.content != null ? message.content : "");
        // The body row is hidden for null content as well as empty content, which matches the
        // empty text set just above.
        holder.bodyView.setVisibility(TextUtils.isEmpty(message.content) ? View.GONE : View.VISIBLE);
        holder.timeView.setText(formatPublishTime(message.publishTime));
        // Only isRead equal to 0 counts as unread; any other value hides the dot.
        holder.unreadDot.setVisibility(message.isRead == 0 ? View.VISIBLE : View.GONE);
        holder.bannerBox.setVisibility(message.hasImage() ? View.VISIBLE : View.GONE);
        // Cancels any pending or shown load on this reused view first, so a row without an image
        // does not keep the picture of the message it last showed.
        com.bumptech.glide.Glide.with(holder.bannerImage).clear(holder.bannerImage);
        if(message.hasImage()) {
            com.bumptech.glide.Glide.with(holder.bannerImage)
                    .load(message.imageUrl)
                    .centerCrop()
                    .placeholder(R.drawable.zz_profile_message)
                    .error(R.drawable.zz_profile_message)
                    .into(holder.bannerImage);
        }
        // The lambda captures this message object, so a tap reports the message bound here even if
        // the list changes later.
        holder.itemView.setOnClickListener(click -> listener.onMessageClick(message));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onViewRecycled(@NonNull MessageViewHolder holder) {
        com.bumptech.glide.Glide.with(holder.bannerImage).clear(holder.bannerImage);
        super.onViewRecycled(holder);
    }

    /**
     * Null is treated as an empty list. The entries are copied into the adapter's own list, and
     * every row is rebound because no item-level change is reported.
     */
    public void setMessages(List<MessageResponse.Message2> list) {
        messages.clear();
        if(list != null) {
            messages.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns an empty string for zero or negative timestamps. Dates in the current year show
     * month, day and time, and dates in other years show year, month and day without a time. Both
     * the year comparison and the formatter use the device's default time zone.
     */
    public static String formatPublishTime(long value) {
        if(value <= 0) return "";
        Calendar now = Calendar.getInstance();
        Calendar message = Calendar.getInstance();
        message.setTimeInMillis(value);
        String pattern = now.get(Calendar.YEAR) == message.get(Calendar.YEAR)
                ? "M月d日 HH:mm"
                : "yyyy年M月d日";
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(value));
    }

    public static final class MessageViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView bodyView;
        public final TextView timeView;
        public final View unreadDot;
        public final View bannerBox;
        public final ImageView bannerImage;

        public MessageViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.zz_ps_message_title);
            bodyView = view.findViewById(R.id.zz_ps_message_body);
            timeView = view.findViewById(R.id.zz_ps_message_time);
            unreadDot = view.findViewById(R.id.zz_ps_message_unread);
            bannerBox = view.findViewById(R.id.zz_ps_message_banner_box);
            bannerImage = view.findViewById(R.id.zz_ps_message_banner);
        }
    }
}
