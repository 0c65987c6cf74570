/*
 * Shows owned avatar frames as store-style cards, with the price row hidden and an expiry or
 * validity line plus a use button on each card. setItems replaces the list and uses a JSON
 * snapshot of old and new items to choose between a full refresh and a payload rebind. setBusy and
 * updateTime also send payload rebinds, and these only rerun bindActions, leaving images and names
 * untouched. Every validity and expiry decision compares against the shared nowMillis, so callers
 * must supply a current clock through setItems or updateTime. The listener receives the tapped
 * item and its button.
 */
package com.bravavia.zanzan.ui;

import com.bumptech.glide.signature.ObjectKey;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Glide;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.StoreCatalog;
import com.bravavia.zanzan.data.AvatarFrame;
import com.bravavia.zanzan.data.StoreItem;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class BackpackAdapter extends RecyclerView.Adapter<BackpackAdapter.ProductViewHolder> {

    public interface OnUseListener {
        void onUseItem(AvatarFrame item, TextView action);
    }

    public final List<AvatarFrame> items = new ArrayList<>();
    public final OnUseListener listener;
    public long nowMillis;
    public boolean busy;

    public BackpackAdapter(OnUseListener listener) {
        this.listener = listener;
    }

    public static int toDays(long durationSeconds) {
        // Seconds are rounded up to whole days with a minimum of 1. For example, 90000 s gives
        // (90000+86399)/86400 = 2 days. A zero or negative duration falls back to 30.
        return durationSeconds > 0 ? (int) Math.max(1, (durationSeconds + 86_399) / 86_400) : 30;
    }

    // Timestamps below 1e11 are taken as seconds and converted to milliseconds.
    public static long toMillis(long timestamp) {
        // For example, 1_700_000_000 becomes 1_700_000_000_000. Zero, negative and
        // already-millisecond values pass through unchanged.
        return timestamp > 0 && timestamp < 100_000_000_000L ? timestamp * 1_000L : timestamp;
    }

    /**
     * Each item becomes a positional array of nine fields. The string only serves as an equality
     * fingerprint, and a null list yields "[]".
     */
    public static String toJson(List<AvatarFrame> items) {
        org.json.JSONArray root = new org.json.JSONArray();
        if (items != null) {
            for (AvatarFrame item : items) {
                org.json.JSONArray row = new org.json.JSONArray();
                row.put(item.getInventoryKey()).put(item.itemId).put(item.itemType).put(item.itemName)
                        .put(item.previewUrl).put(item.assetVersion).put(item.durationSeconds)
                        .put(item.expiresAt).put(item.equipped);
                root.put(row);
            }
        }
        return root.toString();
    }

    @NonNull @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.zz_item_store_product, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        bindItem(holder, items.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position,
            @NonNull List<Object> payloads) {
        // Any payload ("time" or "state") refreshes only the validity text and button, which
        // avoids restarting the image load.
        if (payloads.isEmpty()) bindItem(holder, items.get(position));
        else bindActions(holder, items.get(position));
    }

    public final void bindItem(ProductViewHolder holder, AvatarFrame item) {
        int fallback = StoreCatalog.getPreviewResId(item);
        // Cancels any earlier request on a recycled holder, so a previous item's image cannot land
        // on this card.
        Glide.with(holder.image).clear(holder.image);
        if (TextUtils.isEmpty(item.previewUrl)) {
            holder.image.setImageResource(fallback);
        } else {
            Glide.with(holder.image).load(item.previewUrl)
                    .signature(new ObjectKey(item.itemId + ":" + item.assetVersion))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(fallback).error(fallback).into(holder.image);
        }
        holder.name.setText(item.itemName);
        bindActions(holder, item);
    }

    public final void bindActions(ProductViewHolder holder, AvatarFrame item) {
        // The old handler is cleared first, so the expired and in-use branches, which return
        // early, leave no clickable action behind.
        holder.redeemButton.setOnClickListener(null);
        long expiresAt = toMillis(item.expiresAt);
        // A timestamp of zero or below means no expiry. Expired items win over equipped ones
        // because this check runs first.
        if (expiresAt > 0 && expiresAt <= nowMillis) {
            holder.validity.setText(R.string.backpack_expired);
            holder.redeemButton.setText(R.string.backpack_expired);
            holder.redeemButton.setEnabled(false);
            return;
        }

        if (item.equipped) {
            holder.validity.setText(expiresAt > 0 ? remainingText(holder, expiresAt)
                    : holder.itemView.getContext().getString(R.string.backpack_using));
            holder.redeemButton.setText(R.string.backpack_using);
            holder.redeemButton.setEnabled(false);
            return;
        }

        if (expiresAt > 0) holder.validity.setText(remainingText(holder, expiresAt));
        else {
            StoreItem shopItem = StoreCatalog.findItem(item.itemId, item.itemName);
            // The catalog's duration takes precedence over the item's own seconds, and the
            // displayed day count is clamped to at least 1.
            int days = shopItem != null ? shopItem.durationDays : toDays(item.durationSeconds);
            holder.validity.setText(holder.itemView.getContext()
                    .getString(R.string.store_valid_days, Math.max(1, days)));
        }
        holder.redeemButton.setText(R.string.backpack_use_now);
        holder.redeemButton.setEnabled(!busy);
        holder.redeemButton.setOnClickListener(v -> {
            // Rechecks the current busy flag at tap time, because busy can change before the
            // payload rebind from setBusy reaches this holder.
            if (!busy && holder.redeemButton.isEnabled())
                listener.onUseItem(item, holder.redeemButton);
        });
    }

    public final CharSequence remainingText(ProductViewHolder holder, long expiresAt) {
        // Remaining milliseconds are rounded up to whole hours, with a minimum of 1. At 24 hours
        // or more the count is shown in days, rounded up. For example, 25 h gives (25+23)/24 = 2
        // days, and 90 minutes gives 2 hours.
        long remainingHours = Math.max(1, (Math.max(0, expiresAt - nowMillis) + 3_599_999) / 3_600_000);
        if (remainingHours >= 24) {
            long days = (remainingHours + 23) / 24;
            return holder.itemView.getContext()
                    .getString(R.string.backpack_remaining_days, days);
        }
        return holder.itemView.getContext()
                .getString(R.string.backpack_remaining_hours, remainingHours);
    }

    public void setItems(List<AvatarFrame> next, long nowMillis) {
        // The old snapshot must be taken before items is cleared, because the list is mutated in
        // place.
        String oldJson = BackpackAdapter.toJson(items);
        String newJson = BackpackAdapter.toJson(next);
        items.clear();
        if (next != null) items.addAll(next);
        this.nowMillis = nowMillis;
        if (oldJson.equals(newJson)) {
            notifyItemRangeChanged(0, items.size(), "time");
            return;
        }
        notifyDataSetChanged();
    }

    public void setBusy(boolean busy) {
        // Returning early when the flag is unchanged avoids rebinding every row for nothing.
        if (this.busy == busy) return;
        this.busy = busy;
        notifyItemRangeChanged(0, items.size(), "state");
    }

    public void updateTime(long nowMillis) {
        this.nowMillis = nowMillis;
        notifyItemRangeChanged(0, items.size(), "time");
    }

    @Override public int getItemCount() {
        return items.size();
    }

    public static final class ProductViewHolder extends RecyclerView.ViewHolder {

        public final TextView name;
        public final TextView validity;
        public final TextView redeemButton;
        public final ImageView image;

        public ProductViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.store_product_image);
            name = itemView.findViewById(R.id.store_product_name);
            validity = itemView.findViewById(R.id.store_product_validity);
            redeemButton = itemView.findViewById(R.id.store_product_redeem);
            // The layout is shared with the store, so the price group is hidden here.
            itemView.findViewById(R.id.store_product_price_group).setVisibility(View.GONE);
        }
    }
}
