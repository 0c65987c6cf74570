/*
 * Binds a daily three-step flow (story, practice, reflect) from a state model onto an inflated
 * view. It picks the featured title, cover and main action for the current step, fills two side
 * suggestion cards and a five-day tick row, then re-runs the row/column layout. Clicks inside
 * bindDailyDesign are never set directly: each clickable view goes through the caller's
 * ClickBinder with a Runnable that may be null. setupWorldHeader separately restyles a world
 * screen and attaches its AppBar scroll listener only once, guarded by the app bar's tag.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.RecommendCard;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

/**
 * Static helpers only; all per-screen data arrives through DailyDesignState, so one binder serves
 * any number of views.
 */
public final class DailyDesignBinder {
    /**
     * Receives a null action for hidden suggestion cards and for any action field the caller left
     * unset, and is called again on every rebind.
     */
    public interface ClickBinder { void bind(View v, Runnable action); }
    /**
     * Called only when a visible suggestion card is clicked, so suggestionListener is read at
     * click time, not at bind time.
     */
    public interface SuggestionListener { void onSelect(RecommendCard item); }

    /** 每日设计卡片的显示模型；各点击动作由调用方注入。 */
    public static final class DailyDesignState {
        /**
         * Must be non-null. When ready is true, ageBand is used as an index into
         * AgeGroups.ageKeys.
         */
        public DailySummary.Summary state;
        /**
         * Index 0 is the featured story and indexes 1 and 2 fill the two side cards; later items
         * are never shown, but the list size still drives the refresh label, gap and empty hint.
         */
        public final List<RecommendCard> suggestions = new ArrayList<>();
        public SuggestionListener suggestionListener;
        /**
         * Shows the queue-view button and keeps the add-to-queue button visible even when there is
         * no featured suggestion.
         */
        public boolean queueVisible;
        public Runnable storyAction;
        public Runnable practiceAction;
        public Runnable reflectAction;
        public Runnable profileAction;
        public Runnable reportAction;
        public Runnable refreshAction;
        public Runnable queueViewAction;
        public Runnable queueAction;
    }

    /**
     * Column mode is chosen when the screen is under 600dp wide or the font scale is above 1.3.
     * For example, a 412dp phone at scale 1.0 gets columns, and so does an 800dp tablet at 1.4.
     */
    public static void applyResponsiveLayout(View view) {
        Configuration c = view.getResources().getConfiguration();
        boolean column = c.screenWidthDp < 600 || c.fontScale > 1.3f;
        LinearLayout overview = view.findViewById(R.id.zz_dd_overview);
        overview.setOrientation(column ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        View today = view.findViewById(R.id.zz_dd_today);
        View meta = view.findViewById(R.id.zz_dd_overview_meta);
        LinearLayout.LayoutParams todayParams =
                (LinearLayout.LayoutParams) today.getLayoutParams();
        LinearLayout.LayoutParams metaParams =
                (LinearLayout.LayoutParams) meta.getLayoutParams();
        // In row mode, today takes width 0 with weight 1 so it fills whatever the wrap-content
        // meta block leaves; in column mode both span the full width.
        todayParams.width = column ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
        todayParams.weight = column ? 0 : 1f;
        metaParams.width = column ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        today.setLayoutParams(todayParams);
        meta.setLayoutParams(metaParams);
        TextView progress = view.findViewById(R.id.zz_dd_progress);
        LinearLayout.LayoutParams progressParams =
                (LinearLayout.LayoutParams) progress.getLayoutParams();
        // Progress is weighted the opposite way (weight 1 in column mode, wrap in row mode), and
        // its end margin is applied in both modes.
        progressParams.width = column ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        progressParams.weight = column ? 1f : 0f;
        progressParams.setMarginEnd(view.getResources().getDimensionPixelSize(R.dimen.zz_dd_gap));
        progress.setLayoutParams(progressParams);
        overview.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout mission = view.findViewById(R.id.zz_dd_mission);
        mission.setOrientation(column ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        View cover = view.findViewById(R.id.zz_dd_cover);
        View text = view.findViewById(R.id.zz_dd_feature_text);
        LinearLayout.LayoutParams coverParams =
                (LinearLayout.LayoutParams) cover.getLayoutParams();
        LinearLayout.LayoutParams textParams =
                (LinearLayout.LayoutParams) text.getLayoutParams();
        coverParams.width = column ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
        // The row mode split is 0.44 to 0.56, so a 700px row gives roughly 308px of cover and
        // 392px of text before padding.
        coverParams.weight = column ? 0 : 0.44f;
        textParams.width = column ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
        textParams.weight = column ? 0 : 0.56f;
        cover.setLayoutParams(coverParams);
        text.setLayoutParams(textParams);
        int pad = view.getResources().getDimensionPixelSize(R.dimen.zz_dd_gap);
        // The gap goes on the side facing the cover: left padding when side by side, top padding
        // when stacked.
        text.setPadding(column ? 0 : pad, column ? pad : 0, 0, 0);

        LinearLayout suggestions = view.findViewById(R.id.zz_dd_suggestions);
        suggestions.setOrientation(column ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int[] ids = {R.id.zz_dd_suggestion_0, R.id.zz_dd_suggestion_1};
        for (int id : ids) {
            View suggestion = view.findViewById(id);
            LinearLayout.LayoutParams suggestionParams =
                    (LinearLayout.LayoutParams) suggestion.getLayoutParams();
            suggestionParams.width = column ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
            suggestionParams.weight = column ? 0 : 1f;
            suggestion.setLayoutParams(suggestionParams);
        }

        // Stage heights grow only when the font scale is above 1.3; for example, a 100px stage
        // height at scale 1.5 becomes 150px.
        if (c.fontScale > 1.3f) {
            int[] stages = {R.id.zz_dd_step_0, R.id.zz_dd_step_1, R.id.zz_dd_step_2};
            for (int id : stages) {
                View stage = view.findViewById(id);
                ViewGroup.LayoutParams params = stage.getLayoutParams();
                params.height = Math.round(view.getResources().getDimension(R.dimen.zz_dd_stage_height)
                        * c.fontScale);
                stage.setLayoutParams(params);
            }
        }
    }

    /** 按模型刷新每日设计视图；点击通过调用方提供的 ClickBinder 绑定。 */
    public static void bindDailyDesign(View view, DailyDesignState model, ClickBinder bind) {
        DailySummary.Summary state = model.state;
        Context ctx = view.getContext();
        // The step is computed once so the badges, featured block and step label all agree.
        int current = currentStep(state);
        // Before the profile is ready the progress count shows 0, whatever activeCount holds.
        setTextById(view, R.id.zz_dd_progress, ctx.getString(R.string.zz_dd_progress,
                state.ready ? state.activeCount : 0));
        setTextById(view, R.id.zz_dd_age, state.ready
                ? ctx.getString(R.string.zz_dd_age, AgeGroups.ageKeys[state.ageBand], state.minutes)
                : ctx.getString(R.string.zz_dd_profile));
        int[] stages = {R.id.zz_dd_step_0, R.id.zz_dd_step_1, R.id.zz_dd_step_2};
        int[] borders = {R.id.zz_dd_step_border_0, R.id.zz_dd_step_border_1,
                R.id.zz_dd_step_border_2};
        int[] labels = {R.id.zz_dd_step_state_0, R.id.zz_dd_step_state_1,
                R.id.zz_dd_step_state_2};
        int[] names = {R.string.zz_dd_story, R.string.zz_dd_practice, R.string.zz_dd_reflect};
        Runnable[] stageActions = {model.storyAction, model.practiceAction, model.reflectAction};
        boolean[] done = {state.hasFeedback, state.hasCompleted, state.reflected};
        for (int i = 0; i < stages.length; i++) {
            View stage = view.findViewById(stages[i]);
            // Done outranks now, and now outranks later. A later stage's badge is INVISIBLE rather
            // than GONE, so it keeps its space.
            String badge = ctx.getString(done[i] ? R.string.zz_dd_done
                    : current == i ? R.string.zz_dd_now : R.string.zz_dd_later);
            setTextById(view, labels[i], badge);
            TextView label = view.findViewById(labels[i]);
            label.setVisibility(done[i] || current == i ? View.VISIBLE : View.INVISIBLE);
            label.setBackgroundResource(current == i ? R.drawable.zz_dd_primary : R.drawable.zz_dd_card);
            label.setTextColor(ctx.getColor(current == i ? R.color.zz_dd_white : R.color.zz_dd_green));
            int hp = view.getResources().getDimensionPixelSize(R.dimen.zz_dd_small);
            label.setPadding(hp, 0, hp, 0);
            // Selected is set on both the border and the stage so state-list drawables on either
            // can highlight the current step.
            view.findViewById(borders[i]).setSelected(current == i);
            view.findViewById(stages[i]).setSelected(current == i);
            stage.setContentDescription(ctx.getString(R.string.zz_dd_step_access,
                    ctx.getString(names[i]), badge));
            // Each stage stays clickable with its own action, even when it is done or not yet
            // reached.
            bind.bind(stage, stageActions[i]);
        }

        // The first suggestion doubles as the featured story for step 0.
        RecommendCard primary = model.suggestions.isEmpty() ? null : model.suggestions.get(0);
        int cover = R.drawable.zz_daily_design_step_story;
        String title;
        String meta = "";
        String hint;
        String action;
        Runnable actionRun;
        // The not-ready branch wins over every step. The cover keeps its story default both here
        // and at step 0.
        if (!state.ready) {
            title = ctx.getString(R.string.zz_dd_profile);
            hint = ctx.getString(R.string.zz_dd_profile_hint);
            action = title;
            actionRun = model.profileAction;
        } else if (current == 0) {
            // At step 0 with no suggestions, the texts switch to an empty or browse wording, but
            // the button still runs storyAction.
            title = primary == null ? ctx.getString(R.string.zz_dd_empty)
                    : HtmlUtil.cleanTitle(primary.title);
            meta = primary == null ? "" : buildSeriesLine(ctx, primary);
            hint = ctx.getString(primary == null ? R.string.zz_dd_empty_hint : R.string.zz_dd_story_hint);
            action = ctx.getString(primary == null ? R.string.zz_dd_browse : R.string.zz_dd_start_story);
            actionRun = model.storyAction;
        } else if (current == 1) {
            title = state.title;
            meta = state.worldName;
            hint = ctx.getString(R.string.zz_dd_practice_hint);
            action = ctx.getString(R.string.zz_dd_start_practice);
            actionRun = model.practiceAction;
            cover = R.drawable.zz_daily_design_step_practice;
        } else if (current == 2) {
            title = ctx.getString(R.string.zz_dd_reflect);
            meta = state.headline;
            hint = ctx.getString(R.string.zz_dd_reflect_hint);
            action = ctx.getString(R.string.zz_dd_start_reflect);
            actionRun = model.reflectAction;
            cover = R.drawable.zz_daily_design_step_reflect;
        } else {
            title = ctx.getString(R.string.zz_dd_complete);
            hint = ctx.getString(R.string.zz_dd_complete_hint);
            action = ctx.getString(R.string.zz_dd_report);
            actionRun = model.reportAction;
            cover = R.drawable.zz_daily_design_parent;
        }
        // The guard keeps names, which has three entries, from being indexed at 3. For example,
        // current 1 gives step number 2 with the practice name.
        setTextById(view, R.id.zz_dd_step, current < 3
                ? ctx.getString(R.string.zz_dd_step, current + 1, ctx.getString(names[current]))
                : ctx.getString(R.string.zz_dd_done));
        setTextById(view, R.id.zz_dd_feature_title, title);
        setTextById(view, R.id.zz_dd_feature_meta, meta);
        setTextById(view, R.id.zz_dd_feature_hint, hint);
        setTextById(view, R.id.zz_dd_primary, action);
        bind.bind(view.findViewById(R.id.zz_dd_primary), actionRun);
        ImageView coverView = view.findViewById(R.id.zz_dd_cover);
        // A remote cover is loaded only for a ready step 0 with a suggestion. Otherwise Glide's
        // clear stops an earlier request from overwriting the local drawable, and FIT_CENTER
        // undoes the CENTER_CROP set by loadCover.
        if (state.ready && current == 0 && primary != null) loadCover(coverView, primary);
        else {
            Glide.with(coverView).clear(coverView);
            coverView.setImageResource(cover);
            coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        coverView.setContentDescription(title);
        // Tapping the cover does the same as the main button.
        bind.bind(coverView, actionRun);

        View queue = view.findViewById(R.id.zz_dd_queue);
        // The add button is hidden only when there is no featured item and queueVisible is false.
        queue.setVisibility(primary == null && !model.queueVisible ? View.GONE : View.VISIBLE);
        setTextById(view, R.id.zz_dd_queue, ctx.getString(R.string.zz_dd_add));
        bind.bind(queue, model.queueAction);
        view.findViewById(R.id.zz_dd_queue_view).setVisibility(model.queueVisible ? View.VISIBLE : View.GONE);
        bind.bind(view.findViewById(R.id.zz_dd_queue_view), model.queueViewAction);
        bind.bind(view.findViewById(R.id.zz_dd_refresh), model.refreshAction);
        // With fewer than three suggestions at least one side card is empty, so the button reads
        // as retry instead of refresh.
        setTextById(view, R.id.zz_dd_refresh, ctx.getString(
                model.suggestions.size() < 3 ? R.string.zz_dd_retry : R.string.zz_dd_refresh));

        int[] suggestionIds = {R.id.zz_dd_suggestion_0, R.id.zz_dd_suggestion_1};
        int[] coverIds = {R.id.zz_dd_suggestion_cover_0, R.id.zz_dd_suggestion_cover_1};
        int[] titleIds = {R.id.zz_dd_suggestion_title_0, R.id.zz_dd_suggestion_title_1};
        int[] metaIds = {R.id.zz_dd_suggestion_meta_0, R.id.zz_dd_suggestion_meta_1};
        for (int i = 0; i < suggestionIds.length; i++) {
            View card = view.findViewById(suggestionIds[i]);
            // Card i shows suggestion i + 1 because index 0 is featured. With two suggestions,
            // card 0 shows item 1 and card 1 is hidden.
            RecommendCard item = model.suggestions.size() > i + 1 ? model.suggestions.get(i + 1) : null;
            card.setVisibility(item == null ? View.GONE : View.VISIBLE);
            // Binding null clears a click left over from an earlier bind when this card had an
            // item.
            if (item == null) bind.bind(card, null);
            else {
                setTextById(view, titleIds[i], HtmlUtil.cleanTitle(item.title));
                setTextById(view, metaIds[i], CoverLoader.posterCountLabel(ctx, item));
                loadCover(view.findViewById(coverIds[i]), item);
                card.setContentDescription(item.title);
                bind.bind(card, () -> model.suggestionListener.onSelect(item));
            }
        }
        // The gap appears only when both side cards are shown (size above 2). The empty hint
        // appears when neither is shown (size below 2).
        view.findViewById(R.id.zz_dd_suggestion_gap).setVisibility(
                model.suggestions.size() > 2 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.zz_dd_empty).setVisibility(
                model.suggestions.size() < 2 ? View.VISIBLE : View.GONE);
        setTextById(view, R.id.zz_dd_empty, ctx.getString(R.string.zz_dd_empty_hint));
        bind.bind(view.findViewById(R.id.zz_dd_empty), model.storyAction);

        // Clamped to the five ticks: 7 becomes 5 and -1 becomes 0. With 3, ticks 1 to 3 show a
        // green check and ticks 4 and 5 show their muted numbers.
        int days = Math.max(0, Math.min(5, state.reminder));
        setTextById(view, R.id.zz_dd_days, ctx.getString(R.string.zz_dd_days, days));
        int[] ticks = {R.id.zz_dd_day_0, R.id.zz_dd_day_1, R.id.zz_dd_day_2, R.id.zz_dd_day_3,
                R.id.zz_dd_day_4};
        for (int i = 0; i < ticks.length; i++) {
            TextView tick = view.findViewById(ticks[i]);
            tick.setText(i < days ? "✓" : Integer.toString(i + 1));
            tick.setTextColor(ctx.getColor(i < days ? R.color.zz_dd_green : R.color.zz_dd_muted));
            tick.setContentDescription(ctx.getString(R.string.zz_dd_day_access, i + 1,
                    ctx.getString(i < days ? R.string.zz_dd_lit : R.string.zz_dd_unlit)));
        }
        bind.bind(view.findViewById(R.id.zz_dd_parent), model.reportAction);
        // Layout is reapplied after every bind, so the orientation and weights follow the current
        // configuration even when the view is reused.
        applyResponsiveLayout(view);
    }

    /**
     * The fallback depends on whether the item is a video, and it serves as direct source,
     * placeholder and error image. A null or empty URL loads the fallback resource straight away.
     * CenterCrop runs before RoundedCorners so the corners are cut on the cropped bitmap, and
     * dontAnimate skips the fade.
     */
    public static void loadCover(ImageView cover, RecommendCard item) {
        int fallback = item.isVideo() ? R.drawable.zz_cover_default_video
                : R.drawable.zz_cover_default_story;
        String url = CoverLoader.coverUrlOf(item);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int radius = cover.getResources().getDimensionPixelSize(R.dimen.zz_dd_radius);
        Glide.with(cover)
                .load(url == null || url.isEmpty() ? fallback : url)
                .placeholder(fallback)
                .error(fallback)
                .transform(new CenterCrop(), new RoundedCorners(radius))
                .dontAnimate()
                .into(cover);
    }

    /** 标题以系列标记开头时返回标记并补上数量说明，否则只返回数量说明。 */
    public static String buildSeriesLine(Context context, RecommendCard item) {
        String count = CoverLoader.posterCountLabel(context, item);
        String title = item.title == null ? "" : item.title;
        String marker = context.getString(R.string.zz_dd_series);
        // With a title that starts with the marker, the result is the marker plus " · " and the
        // count, or the marker alone if the count is empty. Any other title, including a null one,
        // yields just the count, which may be empty.
        return title.startsWith(marker)
                ? marker + (count.isEmpty() ? "" : " · " + count) : count;
    }

    /** 每日流程按三个步骤依次推进，全部完成时返回 3。 */
    public static int currentStep(DailySummary.Summary state) {
        // The checks run in order, so an earlier unfinished step wins even when later flags are
        // already set; for example, hasCompleted true with hasFeedback false still gives 0.
        if (!state.hasFeedback) return 0;
        if (!state.hasCompleted) return 1;
        if (!state.reflected) return 2;
        return 3;
    }

    /**
     * Assumes the id exists in the view and resolves to a TextView.
     */
    public static void setTextById(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    /**
     * 世界页切到纸面配色，并按 AppBar 的滚动偏移更新头部。
     *
     * @return 当前是否为深色模式。
     */
    public static boolean setupWorldHeader(Activity activity) {
        // Colors and button styling are reapplied on every call; only the listener setup below is
        // guarded.
        activity.findViewById(R.id.zz_world_root)
                .setBackgroundColor(activity.getColor(R.color.zz_dd_paper));
        activity.getWindow().setNavigationBarColor(activity.getColor(R.color.zz_dd_paper));
        View header = activity.findViewById(R.id.zz_world_header);
        TextView title = activity.findViewById(R.id.zz_world_title);
        // The title starts hidden and fades in only once the app bar is more than 85% collapsed.
        title.setAlpha(0f);
        // 按钮在运行时套用 room_button 背景与墨色 tint。
        for (int id : new int[]{R.id.zz_world_back, R.id.zz_world_map}) {
            ImageButton btn = activity.findViewById(id);
            btn.setBackgroundResource(R.drawable.zz_room_button);
            btn.setImageTintList(ColorStateList.valueOf(
                    activity.getColor(R.color.zz_dd_ink)));
        }
        View banner = activity.findViewById(R.id.zz_room_banner);
        AppBarLayout appBar = activity.findViewById(R.id.zz_catalog_appbar);
        // The tag marks the app bar as already wired, so repeated calls do not stack offset
        // listeners.
        if (appBar.getTag() == null) {
            appBar.setTag("daily-design");
            // Posting waits for layout so the header has a real height, and the destroyed check
            // avoids touching views of a finished activity.
            header.post(() -> {
                if (!activity.isDestroyed()) banner.setMinimumHeight(header.getHeight());
            });
            appBar.addOnOffsetChangedListener((bar, offset) -> {
                // AppBarLayout offsets are 0 when expanded and negative while collapsing;
                // translating by -offset holds the header in place as the bar scrolls.
                header.setTranslationY(-offset);
                // Progress runs from 0 to 1, and Math.max guards against a zero scroll range.
                // Offset -170 of 200 gives 0.85, which still counts as transparent; -180 gives
                // 0.9, which turns the header paper-colored, shows the title and fades the hero
                // words to 0.1.
                float progress = Math.min(1f, Math.abs(offset) / (float) Math.max(1,
                        appBar.getTotalScrollRange()));
                header.setBackgroundColor(progress > 0.85f
                        ? activity.getColor(R.color.zz_dd_paper) : 0);
                title.setTextColor(activity.getColor(R.color.zz_dd_ink));
                title.setAlpha(progress > 0.85f ? 1f : 0f);
                activity.findViewById(R.id.zz_dd_hero_words).setAlpha(1f - progress);
            });
        }
        // The return value reports the current dark mode and does not depend on the header setup
        // above.
        return ThemeHelper.isDarkNow(activity);
    }
}
