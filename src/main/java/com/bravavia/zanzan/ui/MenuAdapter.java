/*
 * Binds a list of MenuItem2 descriptions to rows inflated from zz_item_mine_menu_row.
 * MenuViewHolder looks up the row's child views once, and onBindViewHolder copies one item's
 * title, icon, icon background, optional trailing text, VIP badge and click listener onto them.
 * The adapter keeps the list it was given rather than a copy, so any change to that list must be
 * followed by the matching RecyclerView notify call before rows refresh.
 */
package com.bravavia.zanzan.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import java.util.List;

public final class MenuAdapter extends RecyclerView.Adapter
    <MenuAdapter.MenuViewHolder> {
  public final List<MenuItem2> items;

  public MenuAdapter(List<MenuItem2> items) {
    this.items = items;
  }

  @NonNull
  @Override
  public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.zz_item_mine_menu_row, parent, false);
    return new MenuViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
    MenuItem2 item = items.get(position);
    holder.title.setText(item.titleRes);
    holder.icon.setImageResource(item.iconRes);
    holder.iconBackground.setBackgroundResource(item.backgroundRes);
    holder.vipBadge.setVisibility(item.vipVisible ? View.VISIBLE : View.GONE);
    // Android never assigns resource id 0, so a trailingRes of 0 stands for no trailing text and
    // hides the view. The else branch must also make the view visible again, because a recycled
    // holder may have hidden it for an earlier item.
    if (item.trailingRes == 0) {
      holder.trailing.setVisibility(View.GONE);
    } else {
      holder.trailing.setText(item.trailingRes);
      holder.trailing.setVisibility(View.VISIBLE);
    }
    // Only the last row hides its divider: with three items, position 2 hides it and positions 0
    // and 1 show it.
    holder.divider.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
    holder.itemView.setOnClickListener(item.onClickListener);
    // Reading back from the TextView after setText gives the resolved string, so the whole row is
    // announced by its title.
    holder.itemView.setContentDescription(holder.title.getText());
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public static final class MenuViewHolder extends RecyclerView.ViewHolder {
    public final View iconBackground;
    public final ImageView icon;
    public final TextView title;
    public final TextView trailing;
    public final TextView vipBadge;
    public final View divider;

    public MenuViewHolder(@NonNull View itemView) {
      super(itemView);
      iconBackground = itemView.findViewById(R.id.menu_icon_bg);
      icon = itemView.findViewById(R.id.menu_icon);
      title = itemView.findViewById(R.id.menu_title);
      trailing = itemView.findViewById(R.id.menu_trailing);
      vipBadge = itemView.findViewById(R.id.menu_vip);
      divider = itemView.findViewById(R.id.menu_divider);
    }
  }

  /**
   * Immutable description of one row, read only by onBindViewHolder.
   */
  public static final class MenuItem2 {
    @StringRes public final int titleRes;
    @DrawableRes public final int iconRes;
    @DrawableRes public final int backgroundRes;
    @StringRes public final int trailingRes;
    public final boolean vipVisible;
    public final View.OnClickListener onClickListener;

    public MenuItem2(
        @StringRes int titleRes,
        @DrawableRes int iconRes,
        @DrawableRes int backgroundRes,
        @StringRes int trailingRes,
        boolean vipVisible,
        View.OnClickListener onClickListener) {
      this.titleRes = titleRes;
      this.iconRes = iconRes;
      this.backgroundRes = backgroundRes;
      this.trailingRes = trailingRes;
      this.vipVisible = vipVisible;
      this.onClickListener = onClickListener;
    }
  }
}
