/*
 * Shows store products in a RecyclerView and forwards redeem taps to a listener, ignoring them
 * while the adapter is busy. The adapter keeps its own list of items. setItems and setBusy choose
 * between a full rebind and an "action" payload that refreshes only the redeem button. The payload
 * overload of onBindViewHolder routes between these two paths.
 */
package com.bravavia.zanzan.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.StoreItem;

import java.util.ArrayList;
import java.util.List;

public final class StoreProductAdapter extends RecyclerView.Adapter<StoreProductAdapter.ProductViewHolder> {
  public interface OnRedeemListener {
    void onRedeem(StoreItem item, TextView button);
  }

  public static final class ProductViewHolder extends RecyclerView.ViewHolder {
    public final ImageView image;
    public final TextView name;
    public final TextView validity;
    public final TextView price;
    public final TextView redeemButton;

    public ProductViewHolder(View itemView) {
      super(itemView);
      image = itemView.findViewById(R.id.store_product_image);
      name = itemView.findViewById(R.id.store_product_name);
      validity = itemView.findViewById(R.id.store_product_validity);
      price = itemView.findViewById(R.id.store_product_price);
      redeemButton = itemView.findViewById(R.id.store_product_redeem);
    }
  }

  public final List<StoreItem> items = new ArrayList<>();
  public final OnRedeemListener listener;
  /**
   * While true, every bound redeem button is disabled and its clicks are ignored.
   */
  public boolean busy;

  public StoreProductAdapter(OnRedeemListener listener) {
    this.listener = listener;
  }

  public void setBusy(boolean busy) {
    if (this.busy == busy) return;
    this.busy = busy;
    notifyItemRangeChanged(0, items.size(), "action");
  }

  public void setItems(List<StoreItem> next) {
    // Positions count as unchanged only when each item's key matches in order; only the buttons
    // are rebound then. Otherwise the whole list refreshes, for example when the same three
    // products come back with one new cost. A null list clears the adapter.
    boolean samePositions = next != null && items.size() == next.size();
    if (samePositions) {
      for (int index = 0; index < items.size(); index++) {
        if (!itemKey(items.get(index)).equals(itemKey(next.get(index)))) {
          samePositions = false;
          break;
        }
      }
    }
    items.clear();
    if (next != null) items.addAll(next);
    if (samePositions) {
      notifyItemRangeChanged(0, items.size(), "action");
    } else {
      notifyDataSetChanged();
    }
  }

  /**
   * The key joins each field that is shown or that affects the image with newlines, so a change in
   * any of them forces a full rebind.
   */
  public static String itemKey(StoreItem item) {
    return item.itemId
        + "\n"
        + item.itemName
        + "\n"
        + item.itemType
        + "\n"
        + item.cost
        + "\n"
        + item.durationDays
        + "\n"
        + item.previewUrl
        + "\n"
        + item.previewResId
        + "\n"
        + item.assetVersion;
  }

  @NonNull
  @Override
  public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.zz_item_store_product, parent, false);
    return new ProductViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
    StoreItem item = items.get(position);
    // Cancels any load still bound to this recycled holder so that an earlier product's image
    // cannot land on it.
    Glide.with(holder.image).clear(holder.image);
    if (TextUtils.isEmpty(item.previewUrl)) {
      holder.image.setImageResource(item.previewResId);
    } else {
      Glide.with(holder.image)
          .load(item.previewUrl)
          .signature(new ObjectKey(item.itemId + ":" + item.assetVersion))
          .diskCacheStrategy(DiskCacheStrategy.ALL)
          .placeholder(item.previewResId)
          .error(item.previewResId)
          .into(holder.image);
    }
    holder.name.setText(item.itemName);
    holder.validity.setText(
        holder.itemView.getContext().getString(R.string.store_valid_days, item.durationDays));
    holder.price.setText(
        holder.itemView.getContext().getString(R.string.store_price_number, item.cost));
    bindRedeemButton(holder, item);
  }

  @Override
  public void onBindViewHolder(
      @NonNull ProductViewHolder holder, int position, @NonNull List<Object> payloads) {
    // An empty payload list means a full bind; any payload rebinds only the button.
    if (payloads.isEmpty()) {
      onBindViewHolder(holder, position);
    } else {
      bindRedeemButton(holder, items.get(position));
    }
  }

  public final void bindRedeemButton(ProductViewHolder holder, StoreItem item) {
    holder.redeemButton.setEnabled(!busy);
    holder.redeemButton.setText(R.string.store_redeem);
    holder.redeemButton.setOnClickListener(
        ignored -> {
          // busy and enabled are checked again at click time, because busy may have changed since
          // this listener was bound.
          if (!busy && holder.redeemButton.isEnabled()) {
            listener.onRedeem(item, holder.redeemButton);
          }
        });
  }

  @Override
  public int getItemCount() {
    return items.size();
  }
}
