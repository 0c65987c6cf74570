/*
 * Shows a vertical route of growth levels, one row per level, each styled by whether the level is
 * completed, current or locked. Rows come from LevelItem records, built from string resources in
 * defaultLevels or from loosely typed maps in parseLevels, which coerces values with asInt and
 * asString and picks a badge from the level number. onBindViewHolder sizes the row, fills its
 * texts and colours, shows either the requirement card or the progress card, then calls
 * bindMilestoneArt and bindRouteLine. A completed row's route segment depends on the state of the
 * next row, so binding reads neighbouring entries of the shared items list. The span helpers bold
 * the numbers and tint the progress suffix.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import androidx.annotation.StringRes;
import androidx.annotation.NonNull;
import androidx.annotation.DrawableRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import androidx.core.content.ContextCompat;

public final class GrowthLevelAdapter extends RecyclerView.Adapter<GrowthLevelAdapter.LevelViewHolder> {
    /**
     * Both the row count and binding read this list. It is public, so changes made to it directly
     * are not reported to the RecyclerView unless the caller also calls a notify method.
     */
    public final List<LevelItem> items = new ArrayList<LevelItem>();

    /**
     * The state drives row height, text colours, which card is shown, art sizes and route fill.
     * parseLevels turns any state string it does not recognise into LOCKED.
     */
    public enum LevelState {
        COMPLETED,
        CURRENT,
        LOCKED
    }

    /**
     * Immutable row data. getLevelName and getLevelDescription use nameText and descText when they
     * are non-null, and otherwise look up nameRes and descRes.
     */
    public static final class LevelItem {
        public final int level;
        @StringRes public final int nameRes;
        @StringRes public final int descRes;
        
        /**
         * A non-null literal takes precedence over the matching resource id.
         */
        public final String nameText;
        public final String descText;
        
        /**
         * reqDays and reqExp are the targets shown in the requirement card. curDays and curExp are
         * shown only on a CURRENT row, as progress toward those targets.
         */
        public final int reqDays;
        public final int reqExp;
        public final int curDays;
        public final int curExp;
        @DrawableRes public final int badgeRes;
        public final LevelState state;

        /**
         * Constructor using string resource IDs.
         */
        public LevelItem(int level, @StringRes int nameRes, @StringRes int descRes, int reqDays, int reqExp, int curDays, int curExp, @DrawableRes int badgeRes, LevelState state) {
            // Null texts make the resource ids the source of the name and description.
            this(level, nameRes, descRes, null, null, reqDays, reqExp, curDays, curExp, badgeRes, state);
        }

        /**
         * Constructor using literal strings.
         */
        public LevelItem(int level, String nameText, String descText, int reqDays, int reqExp, int curDays, int curExp, @DrawableRes int badgeRes, LevelState state) {
            // The resource ids are set to 0, so these texts must be non-null; otherwise the name
            // and description lookups would ask for resource id 0.
            this(level, 0, 0, nameText, descText, reqDays, reqExp, curDays, curExp, badgeRes, state);
        }

        /**
         * Constructor taking both resource IDs and literal strings.
         */
        public LevelItem(int level, int nameRes, int descRes, String nameText, String descText, int reqDays, int reqExp, int curDays, int curExp, int badgeRes, LevelState state) {
            this.level = level;
            this.nameRes = nameRes;
            this.descRes = descRes;
            this.nameText = nameText;
            this.descText = descText;
            this.reqDays = reqDays;
            this.reqExp = reqExp;
            this.curDays = curDays;
            this.curExp = curExp;
            this.badgeRes = badgeRes;
            this.state = state;
        }
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list are
     * not seen. A null list makes addAll throw.
     */
    public GrowthLevelAdapter(List<LevelItem> initial) {
        items.addAll(initial);
    }

    /**
     * Rows may change in number and in state, so the whole list is replaced and fully rebound.
     */
    public void setLevels(@NonNull List<LevelItem> newLevels) {
        items.clear();
        items.addAll(newLevels);
        notifyDataSetChanged();
    }

    public void addLevel(@NonNull LevelItem item) {
        int oldSize = items.size();
        items.add(item);
        // The old last row must be rebound because bindRouteLine shortens the route line only on
        // the last row, and a completed row's active segment depends on whether a next row exists.
        // For example, with 3 rows, row 2 is rebound and the new row is inserted at index 3.
        if (oldSize > 0) {
            notifyItemChanged(oldSize - 1);
        }
        notifyItemInserted(oldSize);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    @NonNull
    public LevelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zz_item_growth_level, parent, false);
        return new LevelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LevelViewHolder holder, int position) {
        LevelItem item = items.get(position);
        Context context = holder.itemView.getContext();
        boolean isCurrent = item.state == LevelState.CURRENT;
        boolean isLocked = item.state == LevelState.LOCKED;

        // The height is set on every bind because a reused holder may last have shown a row in
        // another state. Only the current row gets the taller dimension.
        ViewGroup.LayoutParams layoutParams = holder.root.getLayoutParams();
        layoutParams.height = context.getResources().getDimensionPixelSize(isCurrent ? R.dimen.growth_route_current_item_height : R.dimen.growth_route_item_height);
        holder.root.setLayoutParams(layoutParams);

        bindMilestoneArt(holder, item);
        holder.numberText.setText(context.getString(R.string.growth_level_format, item.level));
        holder.nameText.setText(getLevelName(context, item));
        holder.descriptionText.setText(getLevelDescription(context, item));

        int primary = ContextCompat.getColor(context, R.color.growth_text_primary);
        int secondary = ContextCompat.getColor(context, R.color.growth_text_secondary);
        int disabled = ContextCompat.getColor(context, R.color.growth_text_disabled);
        // Locked rows use the disabled colour for every text. The current row uses secondary for
        // its number and name, and completed rows use primary. The description is secondary unless
        // the row is locked.
        holder.numberText.setTextColor(isLocked ? disabled : (isCurrent ? secondary : primary));
        holder.nameText.setTextColor(isLocked ? disabled : (isCurrent ? secondary : primary));
        holder.descriptionText.setTextColor(isLocked ? disabled : secondary);

        // Exactly one card shows: the progress card on the current row, the requirement card on
        // every other row.
        holder.requirementCard.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
        holder.currentCard.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        holder.requirementCard.setBackgroundResource(isLocked ? R.drawable.zz_bg_growth_requirement_locked : R.drawable.zz_bg_growth_requirement);
        holder.daysBullet.setBackgroundResource(isLocked ? R.drawable.zz_bg_growth_bullet_locked : R.drawable.zz_bg_growth_bullet_active);
        holder.scoreBullet.setBackgroundResource(isLocked ? R.drawable.zz_bg_growth_bullet_locked : R.drawable.zz_bg_growth_bullet_active);
        // Requirement texts are filled on every row, including the current row, where their card
        // is hidden.
        holder.daysRequirementText.setText(requirementText(context, R.string.growth_days_requirement, item.reqDays));
        holder.scoreRequirementText.setText(requirementText(context, R.string.growth_score_requirement, item.reqExp));
        holder.daysRequirementText.setTextColor(isLocked ? disabled : ContextCompat.getColor(context, R.color.growth_text_detail));
        holder.scoreRequirementText.setTextColor(isLocked ? disabled : ContextCompat.getColor(context, R.color.growth_text_detail));

        // Progress is bound only on the current row. On other rows the progress card is GONE, so
        // any values left from a reused holder are not visible.
        if (isCurrent) {
            holder.currentDaysText.setText(progressText(context, item.curDays, item.reqDays, R.string.growth_days_unit));
            holder.currentScoreText.setText(progressText(context, item.curExp, item.reqExp, R.string.growth_score_unit));
            // For example, 45 of 90 days gives 500 and 154 of 300 experience gives 513.
            holder.daysProgress.setProgress(progressPermille(item.curDays, item.reqDays));
            holder.scoreProgress.setProgress(progressPermille(item.curExp, item.reqExp));
        }

        // Current and locked rows are drawn at 0.7 alpha, and completed rows at full opacity.
        holder.content.setAlpha(isCurrent || isLocked ? 0.7f : 1.0f);
        bindRouteLine(holder, position);
        // Accessibility services read the level number, name and description as one string, with a
        // full-width comma between name and description.
        holder.itemView.setContentDescription(context.getString(R.string.growth_level_format, item.level)
                + " " + getLevelName(context, item) + "，" + getLevelDescription(context, item));
    }

    /**
     * Completed rows use their own width, height and offsets for the badge and the status icon.
     * Current and locked rows share the "locked" dimensions and the locked status icon.
     */
    public final void bindMilestoneArt(LevelViewHolder holder, LevelItem item) {
        Context context = holder.itemView.getContext();
        boolean completed = item.state == LevelState.COMPLETED;

        holder.badgeArt.setImageResource(item.badgeRes);
        // The cast requires the badge's parent to be a FrameLayout; any other parent layout makes
        // this throw ClassCastException.
        FrameLayout.LayoutParams artLayout = (FrameLayout.LayoutParams) holder.badgeArt.getLayoutParams();
        artLayout.width = dimensionPixels(context, completed ? R.dimen.growth_milestone_completed_art_width : R.dimen.growth_milestone_locked_art_size);
        artLayout.height = dimensionPixels(context, completed ? R.dimen.growth_milestone_completed_art_height : R.dimen.growth_milestone_locked_art_size);
        artLayout.leftMargin = dimensionPixels(context, completed ? R.dimen.growth_milestone_completed_art_start : R.dimen.growth_milestone_locked_art_start);
        artLayout.topMargin = dimensionPixels(context, R.dimen.growth_milestone_art_top);
        holder.badgeArt.setLayoutParams(artLayout);

        FrameLayout.LayoutParams stateLayout = (FrameLayout.LayoutParams) holder.stateIcon.getLayoutParams();
        stateLayout.width = dimensionPixels(context, completed ? R.dimen.growth_milestone_completed_status_export_size : R.dimen.growth_milestone_locked_status_export_size);
        // The status icon is kept square.
        stateLayout.height = stateLayout.width;
        stateLayout.leftMargin = dimensionPixels(context, completed ? R.dimen.growth_milestone_completed_status_start : R.dimen.growth_milestone_locked_status_start);
        stateLayout.topMargin = dimensionPixels(context, completed ? R.dimen.growth_milestone_completed_status_top : R.dimen.growth_milestone_locked_status_top);
        holder.stateIcon.setLayoutParams(stateLayout);
        holder.stateIcon.setImageResource(completed ? R.drawable.zz_growth_level_status_completed : R.drawable.zz_growth_level_status_locked);
    }

    /**
     * The base line fills the row except on the last row, where a fixed shorter height ends the
     * route at the final milestone. The active overlay appears only on completed rows.
     */
    public final void bindRouteLine(LevelViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        ViewGroup.LayoutParams mainLineParams = holder.routeBase.getLayoutParams();
        mainLineParams.height = position == items.size() - 1 ? context.getResources().getDimensionPixelSize(R.dimen.growth_route_last_line_height) : ViewGroup.LayoutParams.MATCH_PARENT;
        holder.routeBase.setLayoutParams(mainLineParams);

        LevelItem item = items.get(position);
        if (item.state == LevelState.COMPLETED) {
            holder.routeActive.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams activeParams = holder.routeActive.getLayoutParams();
            // A completed row runs its active segment through the full row only when the next row
            // is also completed, so the segments join. With defaultLevels, level 0 fills the row,
            // level 1 stops at the tail length because level 2 is current, and level 2 hides the
            // overlay.
            boolean nextCompleted = position + 1 < items.size() && items.get(position + 1).state == LevelState.COMPLETED;
            activeParams.height = nextCompleted ? ViewGroup.LayoutParams.MATCH_PARENT : context.getResources().getDimensionPixelSize(position + 1 < items.size() ? R.dimen.growth_route_active_tail : R.dimen.growth_route_last_line_height);
            holder.routeActive.setLayoutParams(activeParams);
        } else {
            holder.routeActive.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up each row's views once per inflated layout. If an id is missing from the layout,
     * findViewById returns null and binding that view throws.
     */
    public static final class LevelViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final View routeBase;
        public final View routeActive;
        public final View content;
        public final ImageView badgeArt;
        public final ImageView stateIcon;
        public final TextView numberText;
        public final TextView nameText;
        public final TextView descriptionText;
        public final View requirementCard;
        public final View currentCard;
        public final View daysBullet;
        public final View scoreBullet;
        public final TextView daysRequirementText;
        public final TextView scoreRequirementText;
        public final TextView currentDaysText;
        public final TextView currentScoreText;
        public final ProgressBar daysProgress;
        public final ProgressBar scoreProgress;

        public LevelViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.growth_level_root);
            routeBase = itemView.findViewById(R.id.route_line_base);
            routeActive = itemView.findViewById(R.id.route_line_active);
            content = itemView.findViewById(R.id.growth_level_content);
            badgeArt = itemView.findViewById(R.id.growth_level_badge_art);
            stateIcon = itemView.findViewById(R.id.growth_level_state_icon);
            numberText = itemView.findViewById(R.id.growth_level_number);
            nameText = itemView.findViewById(R.id.growth_level_name);
            descriptionText = itemView.findViewById(R.id.growth_level_description);
            requirementCard = itemView.findViewById(R.id.growth_requirement_card);
            currentCard = itemView.findViewById(R.id.growth_current_card);
            daysBullet = itemView.findViewById(R.id.growth_days_bullet);
            scoreBullet = itemView.findViewById(R.id.growth_score_bullet);
            daysRequirementText = itemView.findViewById(R.id.growth_days_requirement);
            scoreRequirementText = itemView.findViewById(R.id.growth_score_requirement);
            currentDaysText = itemView.findViewById(R.id.growth_current_days_value);
            currentScoreText = itemView.findViewById(R.id.growth_current_score_value);
            daysProgress = itemView.findViewById(R.id.growth_current_days_progress);
            scoreProgress = itemView.findViewById(R.id.growth_current_score_progress);
        }
    }

    /**
     * Any Number is truncated by intValue, so 2.9 becomes 2. Null and non-numbers, including
     * numeric strings such as "3", give 0.
     */
    public static int asInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return 0;
    }

    /**
     * Null becomes an empty string, so parsed items never have null texts and never fall back to
     * resource id 0.
     */
    public static String asString(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * Levels 0 to 5 each have their own drawable. Level 6 and any other number, including
     * negatives, get the level 6 drawable.
     */
    @DrawableRes
    public static int levelBadgeRes(int level) {
        switch (level) {
            case 0: return R.drawable.zz_growth_level_0;
            case 1: return R.drawable.zz_growth_level_1;
            case 2: return R.drawable.zz_growth_level_2;
            case 3: return R.drawable.zz_growth_level_3;
            case 4: return R.drawable.zz_growth_level_4;
            case 5: return R.drawable.zz_growth_level_5;
            default: return R.drawable.zz_growth_level_6;
        }
    }

    public static CharSequence getLevelDescription(Context context, LevelItem item) {
        return item.descText != null ? item.descText : context.getString(item.descRes);
    }

    /**
     * A fixed route of seven levels: levels 0 and 1 are completed, level 2 is current at 45/90
     * days and 154/300 experience, and levels 3 to 6 are locked.
     */
    public static List<LevelItem> defaultLevels() {
        return Arrays.asList(
                new LevelItem(0, R.string.growth_level_0_name, R.string.growth_level_0_desc, 1, 0, 1, 0,
                        R.drawable.zz_growth_level_0, LevelState.COMPLETED),
                new LevelItem(1, R.string.growth_level_1_name, R.string.growth_level_1_desc, 30, 100, 30, 100,
                        R.drawable.zz_growth_level_1, LevelState.COMPLETED),
                new LevelItem(2, R.string.growth_level_2_name, R.string.growth_level_2_desc, 90, 300, 45, 154,
                        R.drawable.zz_growth_level_2, LevelState.CURRENT),
                new LevelItem(3, R.string.growth_level_3_name, R.string.growth_level_3_desc, 180, 800, 0, 0,
                        R.drawable.zz_growth_level_3, LevelState.LOCKED),
                new LevelItem(4, R.string.growth_level_4_name, R.string.growth_level_4_desc, 365, 1500, 0, 0,
                        R.drawable.zz_growth_level_4, LevelState.LOCKED),
                new LevelItem(5, R.string.growth_level_5_name, R.string.growth_level_5_desc, 365, 3000, 0, 0,
                        R.drawable.zz_growth_level_5, LevelState.LOCKED),
                new LevelItem(6, R.string.growth_level_6_name, R.string.growth_level_6_desc, 365, 6000, 0, 0,
                        R.drawable.zz_growth_level_6, LevelState.LOCKED));
    }

    /**
     * Converts a dimension resource to whole pixels for the layout params in bindMilestoneArt.
     */
    public static int dimensionPixels(Context context, int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    // Bold text up to the slash, secondary colour from the slash onwards
    public static SpannableString progressText(Context context, int current, int target, @StringRes int unitRes) {
        String unit = context.getString(unitRes);
        // The format receives the current value, the target and the unit string, in that order.
        String raw = context.getString(R.string.growth_current_progress_format, current, target, unit);
        SpannableString out = new SpannableString(raw);
        // If the formatted text has no slash, the string is returned without any spans.
        int slash = raw.indexOf('/');
        if (slash >= 0) {
            int boldEnd = slash;
            // Spaces just before the slash are left out of the bold span. For "45 / 90 days", the
            // slash is at index 3, boldEnd steps back to 2, so "45" is bold and "/ 90 days" is
            // tinted.
            while (boldEnd > 0 && raw.charAt(boldEnd - 1) == ' ') {
                boldEnd--;
            }
            out.setSpan(new StyleSpan(Typeface.BOLD), 0, boldEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.growth_text_secondary)), slash, raw.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }

    /**
     * Bolds the first place where the value's plain decimal digits appear in the formatted string.
     * If the formatted text does not contain those digits as written, nothing is bolded.
     */
    public static SpannableString requirementText(Context context, int resId, int value) {
        String raw = context.getString(resId, value);
        SpannableString out = new SpannableString(raw);
        String number = String.valueOf(value);
        int index = raw.indexOf(number);
        if (index >= 0) {
            out.setSpan(new StyleSpan(Typeface.BOLD), index, index + number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }

    /**
     * A null list gives an empty result, and entries that are not Maps are skipped. Missing
     * numeric keys become 0. State matching is exact and case-sensitive. The badge comes from the
     * level number, not from the map.
     */
    public static List<LevelItem> parseLevels(List<?> raw) {
        List<LevelItem> result = new ArrayList<LevelItem>();
        if (raw != null) {
            for (Object entry : raw) {
                if (!(entry instanceof Map)) {
                    continue;
                }
                Map<?, ?> map = (Map<?, ?>) entry;
                int level = asInt(map.get("level"));
                String stateName = asString(map.get("state"));
                LevelState state = "COMPLETED".equals(stateName) ? LevelState.COMPLETED
                        : "CURRENT".equals(stateName) ? LevelState.CURRENT : LevelState.LOCKED;
                result.add(new LevelItem(level, asString(map.get("name")), asString(map.get("description")),
                        asInt(map.get("reqDays")), asInt(map.get("reqExp")), asInt(map.get("curDays")),
                        asInt(map.get("curExp")), levelBadgeRes(level), state));
            }
        }
        return result;
    }

    /**
     * Uses the same precedence rule as getLevelDescription: the literal text if set, otherwise the
     * string resource.
     */
    public static CharSequence getLevelName(Context context, LevelItem item) {
        return item.nameText != null ? item.nameText : context.getString(item.nameRes);
    }

    /**
     * Returns parts per thousand. A target of 0 or less gives 0, and progress past the target is
     * capped at 1000. For example, 154/300 is about 0.513, which rounds to 513.
     */
    public static int progressPermille(int current, int target) {
        if (target <= 0) {
            return 0;
        }
        return Math.round(Math.min(1f, (float) current / (float) target) * 1000f);
    }
}
