/*
 * Shows a list of growth-experience entries in a RecyclerView, one row per entry with label,
 * reward points, icon and tinted icon plate. parseItems() turns raw maps into ExperienceItem
 * values on an all-or-nothing basis, and picks each icon and colour from the entry's action key.
 * The adapter keeps its own item list, filled by the constructor or replaceItems(), and binds rows
 * from it.
 */
package com.bravavia.zanzan.ui;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.DrawableRes;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

public final class GrowthExperienceAdapter extends RecyclerView.Adapter<GrowthExperienceAdapter.ExperienceViewHolder> {
    /**
     * Owned copy of the rows; the caller's lists are copied in, never held.
     */
    public final List<ExperienceItem> items = new ArrayList<>();

    public GrowthExperienceAdapter(List<ExperienceItem> initialItems) {
        if (initialItems != null) {
            items.addAll(initialItems);
        }
    }

    /** Parses raw maps into items; returns null if any entry is malformed. */
    public static java.util.List<ExperienceItem> parseItems(List<?> rawItems) {
        // Parsing is all-or-nothing: any bad entry makes the whole result null rather than a
        // partial list.
        List<ExperienceItem> parsed = new ArrayList<>();
        if (rawItems == null) {
            return null;
        }
        for (Object raw : rawItems) {
            if (!(raw instanceof java.util.Map)) {
                return null;
            }
            java.util.Map<?, ?> map = (java.util.Map<?, ?>) raw;
            Object actionKeyValue = map.get("actionKey");
            Object labelValue = map.get("label");
            Object expValue = map.get("exp");
            // A missing key or a wrong value type, e.g. exp given as a string, rejects the input.
            if (!(actionKeyValue instanceof String) || !(labelValue instanceof String) || !(expValue instanceof Number)) {
                return null;
            }
            String actionKey = ((String) actionKeyValue).trim();
            String label = ((String) labelValue).trim();
            long expReward;
            try {
                // The exact conversion accepts 5 or 5.0 as 5. Values such as 5.5, or numbers
                // outside the long range, throw and reject the input, as do NaN or infinite
                // values.
                java.math.BigDecimal exact = new java.math.BigDecimal(expValue.toString());
                expReward = exact.longValueExact();
            } catch (RuntimeException ignored) {
                return null;
            }
            // Keys and labels that are blank after trimming, and negative rewards, are rejected.
            if (actionKey.isEmpty() || label.isEmpty() || expReward < 0L) {
                return null;
            }
            // Unrecognised action keys still parse and get the default icon and plate colour.
            parsed.add(new ExperienceItem(label, expReward, iconForKey(actionKey), plateColorForKey(actionKey)));
        }
        return parsed;
    }

    @DrawableRes
    public static int iconForKey(String actionKey) {
        if ("story".equals(actionKey)) {
            return R.drawable.zz_gc_story;
        }
        if ("answer".equals(actionKey)) {
            return R.drawable.zz_gc_question;
        }
        if ("watch".equals(actionKey)) {
            return R.drawable.zz_gc_video;
        }
        return R.drawable.zz_gc_level_1;
    }

    @ColorRes
    public static int plateColorForKey(String actionKey) {
        if ("story".equals(actionKey)) {
            return R.color.zz_ways_plate_story;
        }
        if ("answer".equals(actionKey)) {
            return R.color.zz_ways_plate_answer;
        }
        if ("watch".equals(actionKey)) {
            return R.color.zz_ways_plate_video;
        }
        return R.color.zz_ways_plate_study;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ExperienceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zz_item_growth_experience, parent, false);
        return new ExperienceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ExperienceViewHolder holder, int position) {
        ExperienceItem item = items.get(position);
        holder.nameView.setText(item.label);
        // Points are formatted into the reward string resource.
        holder.valueView.setText(holder.itemView.getContext().getString(R.string.growth_ways_reward_value, item.points));
        holder.icon.setImageResource(item.iconRes);
        // Resolves the colour resource and tints the plate background with it.
        ViewCompat.setBackgroundTintList(holder.iconPlate, ColorStateList.valueOf(ContextCompat.getColor(holder.itemView.getContext(), item.plateColorRes)));
        // Joins name and value with a full-width comma, so accessibility services read the row as
        // one phrase.
        holder.itemView.setContentDescription(holder.nameView.getText() + "，" + holder.valueView.getText());
    }

    public void replaceItems(List<ExperienceItem> nextItems) {
        items.clear();
        if (nextItems != null) {
            items.addAll(nextItems);
        }
        // Every replacement rebinds all rows; there is no per-item diffing.
        notifyDataSetChanged();
    }

    public static final class ExperienceItem {
        public final String label;
        public final long points;
        @DrawableRes
        public final int iconRes;
        @ColorRes
        public final int plateColorRes;

        public ExperienceItem(String label, long points, @DrawableRes int iconRes, @ColorRes int plateColorRes) {
            this.label = label;
            this.points = points;
            this.iconRes = iconRes;
            this.plateColorRes = plateColorRes;
        }
    }

    public static final class ExperienceViewHolder extends RecyclerView.ViewHolder {
        public final View iconPlate;
        public final ImageView icon;
        public final TextView nameView;
        public final TextView valueView;

        public ExperienceViewHolder(@NonNull View itemView) {
            super(itemView);
            iconPlate = itemView.findViewById(R.id.growth_experience_icon_plate);
            icon = itemView.findViewById(R.id.growth_experience_icon);
            nameView = itemView.findViewById(R.id.growth_experience_name);
            valueView = itemView.findViewById(R.id.growth_experience_value);
        }
    }
}
