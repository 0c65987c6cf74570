/*
 * Supplies a RecyclerView with the six privilege cards defined in PRIVILEGES, each a picture and a
 * name. With a positive width, each created card is forced to that width and positions are mapped
 * through DISPLAY_ORDER; otherwise each position indexes PRIVILEGES directly.
 */
package com.bravavia.zanzan.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;

/**
 * 会员权益卡片列表适配器，每项显示一张配图和权益名。
 */
public final class VipPrivilegeAdapter extends RecyclerView.Adapter<VipPrivilegeAdapter.PrivilegeViewHolder> {

    /**
     * Holds the two child views found once at creation, so binding does no lookups.
     */
    public static final class PrivilegeViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;

        public PrivilegeViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.privilege_icon);
            title = itemView.findViewById(R.id.privilege_title);
        }
    }

    /**
     * Each row is {drawable, string}. getItemCount uses its length, so DISPLAY_ORDER must have the
     * same length.
     */
    public static final int[][] PRIVILEGES = {
            {R.drawable.zz_vip_center_equity_watch, R.string.vip_center_privilege_watch},
            {R.drawable.zz_vip_center_equity_report, R.string.vip_center_privilege_report},
            {R.drawable.zz_vip_center_equity_cache, R.string.vip_center_privilege_cache},
            {R.drawable.zz_vip_center_equity_priority, R.string.vip_center_privilege_priority},
            {R.drawable.zz_vip_center_equity_family, R.string.vip_center_privilege_family},
            {R.drawable.zz_vip_center_equity_match, R.string.vip_center_privilege_match}
    };

    /** 指定卡片宽度时使用的展示顺序（PRIVILEGES 的下标）。 */
    public static final int[] DISPLAY_ORDER = {0, 2, 1, 3, 4, 5};
    /**
     * 0 keeps the layout width and the natural order.
     */
    public final int itemWidth;

    public VipPrivilegeAdapter() {
        this(0);
    }

    /** widthPx 大于 0 时卡片宽度设为该值，并按 DISPLAY_ORDER 排列。 */
    public VipPrivilegeAdapter(int widthPx) {
        itemWidth = widthPx;
    }

    @NonNull
    @Override
    public PrivilegeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.zz_item_vip_privilege, parent, false);
        if (itemWidth > 0) {
            // Inflating against the parent without attaching gives the view layout params to edit.
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = itemWidth;
            v.setLayoutParams(lp);
        }
        return new PrivilegeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PrivilegeViewHolder holder, int position) {
        // With a width set, position 1 shows PRIVILEGES[2] and position 2 shows PRIVILEGES[1]; the
        // others keep their index.
        int p = itemWidth > 0 ? DISPLAY_ORDER[position] : position;
        holder.icon.setImageResource(PRIVILEGES[p][0]);
        holder.title.setText(PRIVILEGES[p][1]);
    }

    @Override
    public int getItemCount() {
        return PRIVILEGES.length;
    }
}
