/*
 * Shows a list of member plans in a RecyclerView, each row bound from an immutable MemberPlan with
 * a title, a price, an optional struck-through origin price and an optional badge. The adapter
 * owns the plans list and a single selected index, and onBindViewHolder styles the matching row as
 * selected. A row click reports the row's current position through PlanClickListener but does not
 * change the selection itself. Callers replace the data with setPlans, which clamps the selection,
 * and move the highlight with selectPosition, which rebinds only the old and new rows.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/** List of selectable member plans. */
public final class MemberPlanAdapter extends RecyclerView.Adapter<MemberPlanAdapter.PlanViewHolder> {
  /** Display model for one plan. */
  public static final class MemberPlan {
    public final String title;
    public final String price;
    public final String origin;
    public final String badge;

    public MemberPlan(String title, String price, String origin, String badge) {
      this.title = title;
      this.price = price;
      this.origin = origin;
      this.badge = badge;
    }
  }

  /** Receives the clicked plan position. */
  public interface PlanClickListener {
    void onSelect(int position);
  }

  public static final class PlanViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final TextView price;
    public final TextView origin;
    public final TextView badge;
    public final TextView caption;

    public PlanViewHolder(@NonNull View view) {
      super(view);
      title = view.findViewById(R.id.buy_member_plan_title);
      price = view.findViewById(R.id.buy_member_plan_price);
      origin = view.findViewById(R.id.buy_member_plan_origin);
      badge = view.findViewById(R.id.buy_member_plan_badge);
      /* The first child of the price's parent. */
      caption = (TextView) ((ViewGroup) price.getParent()).getChildAt(0);
      // Set once per holder, since the paint flag persists across rebinds.
      origin.setPaintFlags(origin.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
  }

  public final List<MemberPlan> plans = new ArrayList<>();
  public final PlanClickListener listener;
  public int selected = RecyclerView.NO_POSITION;

  public MemberPlanAdapter(PlanClickListener listener) {
    this.listener = listener;
  }

  @NonNull @Override public PlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
      int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(
        R.layout.zz_item_buy_member_plan, parent, false);
    return new PlanViewHolder(view);
  }

  @Override public void onBindViewHolder(@NonNull PlanViewHolder holder, int position) {
    MemberPlan plan = plans.get(position);
    boolean active = position == selected;
    holder.itemView.setSelected(active);
    holder.title.setSelected(active);
    holder.price.setSelected(active);
    holder.caption.setSelected(active);
    holder.origin.setSelected(active);
    holder.title.setText(plan.title);
    holder.price.setText(plan.price);

    if (plan.origin == null || plan.origin.isEmpty()) {
      /* INVISIBLE keeps the slot's space. */
      holder.origin.setVisibility(View.INVISIBLE);
      holder.origin.setText(null);
    } else {
      holder.origin.setVisibility(View.VISIBLE);
      holder.origin.setText(plan.origin);
    }

    boolean priority = plan.badge != null && !plan.badge.isEmpty();
    // Unlike the origin, a missing badge uses GONE, so the row closes up where the badge would be.
    holder.badge.setVisibility(priority ? View.VISIBLE : View.GONE);
    if (priority) {
      holder.badge.setText(plan.badge);
    }
    holder.itemView.setOnClickListener(view -> {
      // Reads the position at click time rather than capturing the bound position, so a row that
      // moved after binding reports where it is now. NO_POSITION, as during a removal, is ignored.
      int position0 = holder.getBindingAdapterPosition();
      if (position0 != RecyclerView.NO_POSITION) {
        listener.onSelect(position0);
      }
    });
  }

  @Override public int getItemCount() {
    return plans.size();
  }

  public void setPlans(List<MemberPlan> newPlans, int requestedSelection) {
    plans.clear();
    if (newPlans != null) {
      plans.addAll(newPlans);
    }
    // A requested index outside the new list clears the selection: with 3 plans, both 3 and -2
    // become NO_POSITION.
    selected = requestedSelection < 0 || requestedSelection >= plans.size() ? RecyclerView.NO_POSITION
        : requestedSelection;
    notifyDataSetChanged();
  }

  public void selectPosition(int nextSelection) {
    // NO_POSITION itself passes this check, so selectPosition(-1) clears the highlight. Values
    // below -1, at or past the end, or equal to the current selection are ignored.
    if (nextSelection == selected || nextSelection < RecyclerView.NO_POSITION
        || nextSelection >= plans.size()) {
      return;
    }
    int previous = selected;
    selected = nextSelection;
    // Only the previously and newly selected rows are rebound, not the whole list.
    if (previous != RecyclerView.NO_POSITION) {
      notifyItemChanged(previous);
    }
    if (selected != RecyclerView.NO_POSITION) {
      notifyItemChanged(selected);
    }
  }
}
