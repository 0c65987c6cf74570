/*
 * Feeds a RecyclerView from a list of mutable ItemData records, each tagged with one of fourteen
 * integer view types that pick both the inflated layout and the branch of onBindViewHolder that
 * fills it. Adapter-wide flags for landscape, night, cottage, catalog-landscape and poster modes
 * change which layout is inflated and how cards are coloured and sized, while getSpanSize feeds
 * full-span decisions for staggered grids. Every tappable view goes through bindClickAction, so
 * one shared timestamp and the inputLocked flag gate all taps together. Because holders are
 * recycled, each branch resets sizes, tints, Glide requests and visibilities it may have changed
 * on an earlier bind.
 */
package com.bravavia.zanzan.ui;

import android.graphics.ColorMatrixColorFilter;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.CategoryResponse;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Binding dispatches on ItemData.viewType; the branches return early, so the shared world-card
 * styling below the album branches only runs for the world, room-state and heading types.
 */
public final class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.CardHolder> {
    /**
     * Each view type value is also the index into the layouts array in onCreateViewHolder, so
     * values must stay contiguous from zero and in the same order as that array.
     */
    public static final int VIEW_TYPE_WORLD_CARD = 0;
    public static final int VIEW_TYPE_WORLD_HERO = 1;
    public static final int VIEW_TYPE_WORLD_ROW = 2;
    public static final int VIEW_TYPE_WORLD_HEADING = 3;
    public static final int VIEW_TYPE_WORLD_TOPIC = 4;
    public static final int VIEW_TYPE_WORLD_TILE = 5;
    public static final int VIEW_TYPE_ROOM_STATE = 6;
    public static final int VIEW_TYPE_ALBUM_ACTION = 7;
    public static final int VIEW_TYPE_ALBUM_INTRO = 8;
    public static final int VIEW_TYPE_ALBUM_EPISODE = 9;
    public static final int VIEW_TYPE_ALBUM_HERO = 10;
    public static final int VIEW_TYPE_ENGLISH_ENTRIES = 11;
    public static final int VIEW_TYPE_ALBUM_HEADING = 12;
    public static final int VIEW_TYPE_DAILY_CONTENT = 13;

    /**
     * Holds every field any view type might read; each branch of onBindViewHolder reads only its
     * own subset, and the instance itself is used as the identity for refreshItem and for the
     * stale-bind checks in the intro toggle.
     */
    public static final class ItemData {
        public int viewType;
        /**
         * Used only by the world types when neither night mode nor landscape (nor the room-state
         * type) picks a room card background; also decides dark text for the blue and night
         * backgrounds.
         */
        public int backgroundRes = R.drawable.zz_world_card;
        public String title;
        public String subtitle;
        public int iconRes;
        public String coverUrl;
        public String avatarUrl;
        public boolean isBaby;
        public boolean isLoading;
        public String bannerUrl;
        public String logoUrl;
        public boolean hasBanner;
        public Runnable primaryAction;
        public Runnable secondaryAction;
        public View.OnClickListener onClickAction;
        public String secondaryText;
        public boolean isSelected;
        public String metaText;
        public String subject;
        public boolean isVideo;
        public boolean isLocked;
        public boolean isChecked;
        public boolean isHighlighted;
        public int progress;
        public boolean isExpanded;
        /**
         * Matched to the four fixed entry slots by position: element 0 fills the first slot, and
         * so on; elements past the fourth are ignored.
         */
        public List<CategoryResponse.CategoryItem> entryLinks;
        public boolean isStory;
        public boolean isTheatre;
        public DailyDesignBinder.DailyDesignState cover;
        public int extraCount;
        public int extraValue;

        public ItemData(int viewType, String title, String subtitle, Runnable primaryAction) {
            this.viewType = viewType;
            this.title = title;
            this.subtitle = subtitle;
            this.primaryAction = primaryAction;
        }
    }

    /**
     * Exposed and mutated in place; callers that change it directly must notify the adapter
     * themselves, while setItems does so for them.
     */
    public final List<ItemData> items = new ArrayList<>();
    /**
     * When true, every click wrapper installed by bindClickAction returns without running its
     * action.
     */
    public boolean inputLocked;
    public boolean isLandscape;
    public boolean isNightMode;
    public boolean isCottageMode;
    public boolean isCatalogLandscape;
    public boolean isPosterMode;
    /**
     * Starts at -1000 so the first tap passes the 450 ms check even right after boot, when
     * elapsedRealtime is near zero: 0 - (-1000) = 1000 >= 450.
     */
    public long lastClickTime = -1000;

    /**
     * A null action removes the listener and also turns off clickability, focusability and the
     * ripple foreground, which is how rows without an action are made inert.
     */
    public final void bindClickAction(View view, Runnable action) {
        // Ignores clicks while input is locked and debounces repeated taps within 450 ms
        view.setOnClickListener(action == null ? null : v -> {
            // lastClickTime is one field for the whole adapter, so a tap on any view within 450 ms
            // of an accepted tap on another view is dropped too; e.g. taps at 10,000 and 10,300 ms
            // run only the first.
            long now = SystemClock.elapsedRealtime();
            if (inputLocked || now - lastClickTime < 450) return;
            lastClickTime = now;
            action.run();
        });
        view.setClickable(action != null);
        view.setFocusable(action != null);
        // The theme's selectableItemBackground gives the touch ripple; if the theme does not
        // define it, resourceId is 0 and no foreground is set.
        TypedValue v = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, v, true);
        view.setForeground(action != null && v.resourceId != 0 ? view.getContext().getDrawable(v.resourceId) : null);
    }

    /**
     * Can be called repeatedly on the same holder; each call resets the text clamp from
     * item.isExpanded and schedules one fresh measurement of whether the toggle is needed.
     */
    public final void bindIntroToggle(CardHolder holder, ItemData item, TextView toggle) {
        // Single-line and horizontal scrolling are turned off so the two-line clamp with an end
        // ellipsis can take effect on a view whose layout may set them.
        holder.subtitleView.setSingleLine(false);
        holder.subtitleView.setHorizontallyScrolling(false);
        holder.subtitleView.setMaxLines(item.isExpanded ? Integer.MAX_VALUE : 2);
        holder.subtitleView.setEllipsize(item.isExpanded ? null : android.text.TextUtils.TruncateAt.END);
        holder.subtitleView.setText(item.subtitle);
        toggle.setText(item.isExpanded ? R.string.zz_album_collapse : R.string.zz_album_expand);
        // Shows the toggle only when the full intro text needs more than two lines
        holder.subtitleView.getViewTreeObserver().addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on its first pass, so it measures once per bind
                // rather than on every frame.
                if (holder.subtitleView.getViewTreeObserver().isAlive()) holder.subtitleView.getViewTreeObserver().removeOnPreDrawListener(this);
                int adapterPos = holder.getBindingAdapterPosition();
                // The holder may have been recycled to another item, or detached, before this
                // frame; then the measurement would belong to the wrong text, so it is skipped.
                if (adapterPos == RecyclerView.NO_POSITION || items.get(adapterPos) != item) return true;
                int availableWidth = holder.subtitleView.getWidth() - holder.subtitleView.getCompoundPaddingLeft() - holder.subtitleView.getCompoundPaddingRight();
                // A zero or negative width means the view has not been laid out yet, so no line
                // count can be computed on this pass.
                if (availableWidth <= 0) return true;
                // The count is taken from the full unclamped text laid out at the view's width and
                // paint, so it stays the same whether the view is currently collapsed or expanded.
                CharSequence text = item.subtitle == null ? "" : item.subtitle;
                android.text.StaticLayout layout = android.text.StaticLayout.Builder
                        .obtain(text, 0, text.length(), holder.subtitleView.getPaint(), availableWidth)
                        .setIncludePad(holder.subtitleView.getIncludeFontPadding())
                        .setLineSpacing(holder.subtitleView.getLineSpacingExtra(), holder.subtitleView.getLineSpacingMultiplier())
                        .build();
                // INVISIBLE rather than GONE keeps the toggle's space, so the row height does not
                // jump; e.g. a subtitle that lays out to 5 lines shows the toggle, one that fits
                // in 2 hides it.
                int visibility = layout.getLineCount() > 2 ? View.VISIBLE : View.INVISIBLE;
                if (toggle.getVisibility() != visibility) {
                    toggle.setVisibility(visibility);
                    // Returning false cancels this frame's draw so the next frame draws with the
                    // changed toggle visibility instead of one frame in the old state.
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * indexOf compares with equals, which ItemData does not override, so only the exact instance
     * held in items is found; the non-null payload lets the animator rebind the existing holder in
     * place, and since only the two-argument bind is overridden the whole item is rebound.
     */
    public void refreshItem(ItemData item) {
        int p = items.indexOf(item);
        if (p >= 0) notifyItemChanged(p, "album-state");
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        // In a staggered grid, any type whose span size is 2 is stretched across all columns, so
        // cards, topics and tiles share a row while every other type takes a full row.
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams())
                    .setFullSpan(getSpanSize(position) != 1);
        }
        ItemData item = items.get(position);
        // The daily content type is handed off entirely, with bindClickAction passed in so its
        // taps share the same debounce and input lock.
        if (item.viewType == VIEW_TYPE_DAILY_CONTENT) {
            DailyDesignBinder.bindDailyDesign(
                    holder.itemView,
                    item.cover,
                    (view, action) -> bindClickAction(view, action)
            );
            return;
        }
        // Poster mode only affects world cards, matching onCreateViewHolder, which inflates the
        // poster card layout for that same combination.
        if (isPosterMode && item.viewType == VIEW_TYPE_WORLD_CARD) {
            bindClickAction(holder.itemView, item.primaryAction);
            CoverLoader.bindPosterCard(holder.itemView, item);
            return;
        }
        WorldViewStyler.applyLineStyle(holder.itemView, item.viewType);
        // The heading text picks story over theatre over the default English wording, and the icon
        // choice below follows the same order because the story override is applied last.
        if (item.viewType == VIEW_TYPE_ENGLISH_ENTRIES) {
            ((TextView) holder.itemView.findViewById(R.id.zz_entry_heading)).setText(
                    item.isStory ? R.string.zz_story_entry_heading
                    : item.isTheatre ? R.string.zz_theatre_entry_heading
                    : R.string.zz_english_entry_heading);
            ((TextView) holder.itemView.findViewById(R.id.zz_entry_subheading)).setText(
                    item.isStory ? R.string.zz_story_entry_subheading
                    : item.isTheatre ? R.string.zz_theatre_entry_subheading
                    : R.string.zz_english_entry_subheading);
            // Slot order here must line up with entryLinks positions; the row visibility check
            // below also treats slots 0 and 1 as one row and slots 2 and 3 as another.
            int[] ids = new int[]{R.id.zz_english_entry_pig,
                    R.id.zz_english_entry_course, R.id.zz_english_entry_song,
                    R.id.zz_english_entry_story};
            for (int i = 0; i < 4; i++) {
                View entry = holder.itemView.findViewById(ids[i]);
                CategoryResponse.CategoryItem category = item.entryLinks != null && i < item.entryLinks.size()
                        ? item.entryLinks.get(i) : null;
                // A missing link hides its slot, so a list with fewer than four elements, or a
                // null list, shows only the filled slots.
                entry.setVisibility(category == null ? View.GONE : View.VISIBLE);
                if (category == null) continue;
                // Icon and background follow the category key, not the slot position, so a
                // category keyed "song" in slot 0 still gets the song art; any unknown key falls
                // to the story art.
                int defaultIcon = "pig".equals(category.key) ? R.drawable.zz_splash_system_pig
                        : "course".equals(category.key) ? R.drawable.zz_home_cat_english
                        : "song".equals(category.key) ? R.drawable.zz_english_study_clapper
                        : R.drawable.zz_growth_exp_story;
                if (item.isTheatre) {
                    defaultIcon = "pig".equals(category.key) ? R.drawable.zz_splash_system_pig
                            : "course".equals(category.key) ? R.drawable.zz_growth_exp_video
                            : "song".equals(category.key) ? R.drawable.zz_home_cat_science
                            : R.drawable.zz_growth_exp_story;
                }
                if (item.isStory) {
                    defaultIcon = "pig".equals(category.key) ? R.drawable.zz_topic_habits
                            : "course".equals(category.key) ? R.drawable.zz_room_story
                            : "song".equals(category.key) ? R.drawable.zz_topic_classics
                            : R.drawable.zz_topic_science;
                }
                int bg = "pig".equals(category.key) ? R.drawable.zz_english_entry_pig
                        : "course".equals(category.key) ? R.drawable.zz_english_entry_course
                        : "song".equals(category.key) ? R.drawable.zz_english_entry_song
                        : R.drawable.zz_english_entry_story;
                // The category is stored as the slot's tag and the slot view itself is passed to
                // onClickAction, so one shared listener can tell which entry was tapped by reading
                // the tag.
                entry.setTag(category);
                entry.setBackgroundResource(bg);
                bindClickAction(entry, item.onClickAction == null ? null
                        : () -> item.onClickAction.onClick(entry));
                entry.setContentDescription(category.name);
                // The slot is assumed to be a LinearLayout whose children are, in order, the icon,
                // the name and the subtitle.
                LinearLayout row = (LinearLayout) entry;
                ImageView iconView = (ImageView) row.getChildAt(0);
                // Clearing first cancels any Glide request left on this recycled ImageView, so a
                // late image for an earlier category cannot land in it.
                Glide.with(iconView).clear(iconView);
                if (item.isStory) {
                    float density = iconView.getResources().getDisplayMetrics().density;
                    // Corner radius is 8 dp converted to pixels; e.g. density 2.75 gives
                    // Math.round(22.0) = 22 px.
                    int corner = Math.round(8 * density);
                    // Glide applies center crop before rounding so the corners are cut from the
                    // cropped image; an empty or null icon URL loads the bundled default icon
                    // instead.
                    Glide.with(iconView)
                            .load(category.iconUrl != null && !category.iconUrl.isEmpty()
                                    ? category.iconUrl : defaultIcon)
                            .transform(
                                    new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                    new RoundedCorners(corner)
                            )
                            .error(defaultIcon)
                            .into(iconView);
                } else if (category.iconUrl != null && !category.iconUrl.isEmpty()) {
                    Glide.with(iconView)
                            .load(category.iconUrl)
                            .placeholder(defaultIcon)
                            .error(defaultIcon)
                            .fitCenter()
                            .into(iconView);
                } else {
                    iconView.setImageResource(defaultIcon);
                }
                ((TextView) row.getChildAt(1)).setText(category.name);
                ((TextView) row.getChildAt(2)).setText(category.subtitle);
            }
            // Each row is taken as the parent of its first slot; if the parent is not a View (no
            // row container) the row step is skipped.
            View topRow = holder.itemView.findViewById(ids[0]).getParent() instanceof View
                    ? (View) holder.itemView.findViewById(ids[0]).getParent() : null;
            View bottomRow = holder.itemView.findViewById(ids[2]).getParent() instanceof View
                    ? (View) holder.itemView.findViewById(ids[2]).getParent() : null;
            // A row is hidden only when both of its slots are gone; e.g. with three links, slot 3
            // is gone but slot 2 is visible, so the bottom row stays.
            if (topRow != null) topRow.setVisibility(
                    holder.itemView.findViewById(ids[0]).getVisibility() == View.GONE
                            && holder.itemView.findViewById(ids[1]).getVisibility() == View.GONE
                            ? View.GONE : View.VISIBLE);
            if (bottomRow != null) bottomRow.setVisibility(
                    holder.itemView.findViewById(ids[2]).getVisibility() == View.GONE
                            && holder.itemView.findViewById(ids[3]).getVisibility() == View.GONE
                            ? View.GONE : View.VISIBLE);
            return;
        }
        // Every layout that reaches this point is expected to have title and subtitle views; an
        // empty or null subtitle collapses its view.
        holder.titleView.setText(item.title);
        holder.subtitleView.setText(item.subtitle);
        holder.subtitleView.setVisibility(item.subtitle != null && !item.subtitle.isEmpty()
                ? View.VISIBLE : View.GONE);
        if (item.viewType == VIEW_TYPE_ALBUM_HERO) {
            ImageView banner = holder.itemView.findViewById(R.id.zz_album_banner);
            TextView kind = holder.itemView.findViewById(R.id.zz_album_kind);
            // The kind label and the fallback cover both follow isVideo, so a video album without
            // a cover shows the video default art.
            kind.setText(item.isVideo ? holder.itemView.getContext().getString(R.string.zz_album_video_kind)
                    : holder.itemView.getContext().getString(R.string.zz_album_audio_kind));
            int fallback = item.isVideo ? R.drawable.zz_cover_default_video : R.drawable.zz_cover_default_story;
            banner.setImageResource(R.drawable.zz_album_scene_art);
            banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // In night mode the fixed scene art is dimmed by scaling red, green and blue to 78, 72
            // and 64 percent, leaving alpha untouched; the filter is cleared in day mode because
            // the holder may be reused.
            banner.setColorFilter(isNightMode ? new ColorMatrixColorFilter(new float[]{
                    0.78f, 0, 0, 0, 0,
                    0, .72f, 0, 0, 0,
                    0, 0, .64f, 0, 0,
                    0, 0, 0, 1, 0
            }) : null);
            holder.coverView.setContentDescription(holder.itemView.getContext()
                    .getString(R.string.zz_album_cover_description, item.title));
            // With no URL the pending Glide request is cleared before setting the fallback, so an
            // earlier album's cover cannot overwrite it later.
            if (item.coverUrl == null || item.coverUrl.isEmpty()) {
                Glide.with(holder.coverView).clear(holder.coverView);
                holder.coverView.setImageResource(fallback);
            } else {
                Glide.with(holder.coverView).load(item.coverUrl)
                        .placeholder(fallback).error(fallback).centerCrop().into(holder.coverView);
            }
            View share = holder.itemView.findViewById(R.id.zz_album_share);
            if (share != null) share.setVisibility(View.GONE);
            holder.titleView.setContentDescription(item.title);
            // Long press on the cover runs the secondary action; the accessibility long-click
            // action below is relabelled with the share text and runs the same action, returning
            // false when there is none.
            holder.coverView.setOnLongClickListener(item.secondaryAction == null ? null : v -> {
                item.secondaryAction.run();
                return true;
            });
            ViewCompat.replaceAccessibilityAction(holder.coverView, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
                    holder.itemView.getContext().getString(R.string.zz_album_design_share),
                    (v, args) -> {
                        if (item.secondaryAction == null) return false;
                        item.secondaryAction.run();
                        return true;
                    });
            return;
        }
        if (item.viewType == VIEW_TYPE_ALBUM_ACTION) {
            // The secondary view acts as a favourite toggle: item.isSelected drives both its
            // selected state and whether the filled heart is shown.
            TextView favorite = holder.itemView.findViewById(R.id.zz_album_secondary);
            favorite.setText(item.secondaryText);
            bindClickAction(favorite, item.secondaryAction);
            favorite.setBackgroundResource(R.drawable.zz_album_favorite_circle);
            favorite.setSelected(item.isSelected);
            favorite.setTextColor(holder.itemView.getContext().getColor(R.color.zz_album_design_ink));
            favorite.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                    item.isSelected ? R.drawable.zz_album_heart_filled : R.drawable.zz_album_heart, 0, 0);
            favorite.setCompoundDrawableTintList(android.content.res.ColorStateList.valueOf(
                    holder.itemView.getContext().getColor(R.color.zz_album_design_accent)));
            View primary = holder.itemView.findViewById(R.id.zz_album_primary_action);
            bindClickAction(primary, item.primaryAction);
            // A missing primary action both disables the tap (bindClickAction with null) and fades
            // the view to half opacity.
            primary.setAlpha(item.primaryAction == null ? 0.5f : 1f);
            // The spoken description joins title and subtitle with a full-width comma; a null
            // subtitle becomes an empty string so "null" is not read out.
            primary.setContentDescription(item.title + "\uff0c" + (item.subtitle == null ? "" : item.subtitle));
            holder.titleView.setContentDescription(item.title);
            favorite.setContentDescription(item.secondaryText);
            return;
        }
        if (item.viewType == VIEW_TYPE_ALBUM_INTRO) {
            TextView meta = holder.itemView.findViewById(R.id.zz_album_meta);
            meta.setText(item.metaText);
            // Metadata that is null or only whitespace hides its line.
            meta.setVisibility(item.metaText == null || item.metaText.trim().isEmpty()
                    ? View.GONE : View.VISIBLE);
            TextView toggle = holder.itemView.findViewById(R.id.zz_album_intro_toggle);
            bindIntroToggle(holder, item, toggle);
            // The expanded state lives on the item, not the holder, so it survives scrolling away
            // and back; the stale-holder check keeps a tap on a recycled view from flipping some
            // other item.
            toggle.setOnClickListener(v -> {
                int adapterPos = holder.getBindingAdapterPosition();
                if (adapterPos == RecyclerView.NO_POSITION || items.get(adapterPos) != item) return;
                item.isExpanded = !item.isExpanded;
                // primaryAction runs after the flag flips, so a listener sees the new state; the
                // toggle is then rebound to apply the new line clamp and label.
                if (item.primaryAction != null) item.primaryAction.run();
                bindIntroToggle(holder, item, toggle);
            });
            return;
        }
        if (item.viewType == VIEW_TYPE_ALBUM_HEADING) {
            TextView order = holder.itemView.findViewById(R.id.zz_album_order);
            order.setText(item.secondaryText);
            // The order control appears only when there is an action to run, so a heading without
            // one shows just its title.
            order.setVisibility(item.secondaryAction == null ? View.GONE : View.VISIBLE);
            bindClickAction(order, item.secondaryAction);
            order.setContentDescription(holder.itemView.getContext()
                    .getString(R.string.zz_album_order_action) + "\uff0c" + item.secondaryText);
            return;
        }
        if (item.viewType == VIEW_TYPE_ALBUM_EPISODE) {
            // Background and alpha are set on every bind because the holder may come from another
            // episode row with a different highlight.
            holder.itemView.setBackgroundResource(item.isHighlighted
                    ? R.drawable.zz_album_design_selected : R.drawable.zz_album_design_card);
            holder.itemView.setAlpha(1f);
            int fallback = item.isVideo ? R.drawable.zz_cover_default_video : R.drawable.zz_cover_default_story;
            // A missing URL loads the fallback resource through Glide rather than directly, so the
            // same request replaces any earlier one; dontAnimate avoids a cross-fade when
            // refreshItem rebinds the same row.
            Glide.with(holder.coverView)
                    .load(item.coverUrl == null || item.coverUrl.isEmpty() ? fallback : item.coverUrl)
                    .placeholder(fallback)
                    .error(fallback)
                    .centerCrop()
                    .dontAnimate()
                    .into(holder.coverView);
            ImageView state = holder.itemView.findViewById(R.id.zz_album_episode_state);
            // The state icon checks lock first, then checked, then play, so a locked episode shows
            // the lock even if it is also checked.
            state.setImageResource(item.isLocked ? R.drawable.zz_world_icon_lock
                    : item.isChecked ? R.drawable.zz_album_design_check : R.drawable.zz_album_play);
            // The icon is white only on a highlighted, unlocked row, where it sits on the
            // primary-coloured circle; otherwise it takes the accent colour.
            state.setImageTintList(android.content.res.ColorStateList.valueOf(holder.itemView.getContext().getColor(
                    item.isHighlighted && !item.isLocked ? R.color.zz_world_white : R.color.zz_album_design_accent)));
            state.setBackgroundResource(item.isHighlighted ? R.drawable.zz_album_design_primary
                    : R.drawable.zz_album_favorite_circle);
            ProgressBar progress = holder.itemView.findViewById(R.id.zz_album_episode_progress);
            // A progress of 0 or below hides the bar; any positive value shows it with that value.
            progress.setVisibility(item.progress > 0 ? View.VISIBLE : View.GONE);
            progress.setProgress(item.progress);
            bindClickAction(holder.itemView, item.primaryAction);
            holder.itemView.setContentDescription(item.title + "\uff0c" + (item.subtitle == null ? "" : item.subtitle));
            return;
        }
        // Headings keep the background their layout defines; other types choose in priority order
        // night card, then room card for landscape or room-state items, then the item's own
        // background.
        if (item.viewType != VIEW_TYPE_WORLD_HEADING) {
            holder.itemView.setBackgroundResource(isNightMode
                    ? R.drawable.zz_room_card_night
                    : isLandscape || item.viewType == VIEW_TYPE_ROOM_STATE
                    ? R.drawable.zz_room_card : item.backgroundRes);
        }
        // Hero sizes are restored to the values captured when the holder was created, so a holder
        // last bound as a banner or landscape hero does not keep those sizes.
        if (item.viewType == VIEW_TYPE_WORLD_HERO) {
            holder.itemView.setMinimumHeight(holder.defaultMinHeight);
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTitleSize);
            holder.titleView.setMaxLines(holder.defaultTitleLines);
            holder.subtitleView.setMaxLines(holder.defaultSubtitleLines);
            if (holder.coverView != null) {
                holder.coverView.getLayoutParams().width = holder.defaultCoverWidth;
                holder.coverView.getLayoutParams().height = holder.defaultCoverHeight;
            }
        }
        if (item.viewType == VIEW_TYPE_WORLD_HERO && item.hasBanner
                && holder.coverView != null) {
            int bannerWidth = holder.itemView.getResources()
                    .getDimensionPixelSize(R.dimen.zz_album_poster_width);
            holder.coverView.getLayoutParams().width = bannerWidth;
            // Banner covers are 9:16 portrait, with integer division; e.g. a width of 180 px gives
            // 180 * 16 / 9 = 320 px.
            holder.coverView.getLayoutParams().height = bannerWidth * 16 / 9;
        }
        // The landscape compact hero only applies without a banner, so the banner sizing above is
        // never overwritten here.
        if (item.viewType == VIEW_TYPE_WORLD_HERO && isLandscape
                && !item.hasBanner) {
            holder.itemView.setMinimumHeight(0);
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    holder.itemView.getResources().getDimension(R.dimen.zz_room_feature_title));
            holder.titleView.setMaxLines(2);
            holder.subtitleView.setMaxLines(2);
            if (holder.coverView != null) {
                int imageSize = holder.itemView.getResources()
                        .getDimensionPixelSize(R.dimen.zz_room_feature_image);
                holder.coverView.getLayoutParams().width = imageSize;
                holder.coverView.getLayoutParams().height = imageSize;
            }
        }
        bindClickAction(holder.itemView, item.primaryAction);
        View chevron = holder.itemView.findViewById(R.id.zz_world_chevron);
        if (chevron != null) {
            chevron.setVisibility(item.primaryAction == null ? View.GONE : View.VISIBLE);
            ((ImageView) chevron).setImageTintList(android.content.res.ColorStateList.valueOf(holder.itemView.getContext()
                    .getColor(R.color.zz_form_link)));
        }
        // Operator precedence makes this isNightMode OR (portrait AND a blue or night background);
        // in landscape those backgrounds are replaced by the room card, so light-background text
        // colours are used.
        boolean dark = isNightMode || !isLandscape
                && (item.backgroundRes == R.drawable.zz_world_blue
                || item.backgroundRes == R.drawable.zz_world_night);
        holder.titleView.setTextColor(holder.itemView.getContext().getColor(
                dark ? R.color.zz_world_white : R.color.zz_text));
        holder.subtitleView.setTextColor(holder.itemView.getContext().getColor(
                isNightMode ? R.color.zz_room_night_muted
                : (dark ? R.color.zz_world_white : R.color.zz_muted)));
        // Cottage mode overrides the text colours chosen above regardless of night or background,
        // and gives world cards the book background.
        if (isCottageMode) {
            holder.titleView.setTextColor(holder.itemView.getContext().getColor(R.color.zz_cottage_content_ink));
            holder.subtitleView.setTextColor(holder.itemView.getContext().getColor(R.color.zz_cottage_content_muted));
            if (item.viewType == VIEW_TYPE_WORLD_CARD) {
                holder.itemView.setBackgroundResource(R.drawable.zz_cottage_book);
                ImageView soft = holder.itemView.findViewById(R.id.zz_cottage_cover_soft);
                if (soft != null) soft.setVisibility(View.INVISIBLE);
            }
        }
        View progress = holder.itemView.findViewById(R.id.zz_inline_loading);
        if (progress != null) progress.setVisibility(item.isLoading ? View.VISIBLE : View.GONE);
        // Room-state rows show either the progress spinner or the companion view, depending on
        // isLoading, and return before any cover handling.
        if (item.viewType == VIEW_TYPE_ROOM_STATE) {
            holder.itemView.findViewById(R.id.zz_room_progress)
                    .setVisibility(item.isLoading ? View.VISIBLE : View.GONE);
            View retry = holder.itemView.findViewById(R.id.zz_room_retry);
            retry.setVisibility(item.primaryAction == null ? View.GONE : View.VISIBLE);
            bindClickAction(retry, item.primaryAction);
            holder.itemView.findViewById(R.id.zz_room_companion)
                    .setVisibility(item.isLoading ? View.GONE : View.VISIBLE);
            return;
        }
        if (item.viewType == VIEW_TYPE_WORLD_HERO) {
            ImageView banner = holder.itemView.findViewById(R.id.zz_album_banner);
            banner.setVisibility(item.hasBanner ? View.VISIBLE : View.GONE);
            if (item.hasBanner) {
                // The previous request is cleared before either branch so an older banner cannot
                // replace the one chosen here; a missing URL shows the bundled story art.
                Glide.with(banner).clear(banner);
                if (item.bannerUrl == null || item.bannerUrl.isEmpty()) {
                    banner.setImageResource(R.drawable.zz_room_story);
                } else {
                    Glide.with(banner).load(item.bannerUrl)
                            .fitCenter()
                            .error(R.drawable.zz_room_story)
                            .into(banner);
                }
            }
        }
        if (holder.coverView != null) {
            // Tint, background and padding are reset because the baby and icon branches below
            // change them, and a recycled holder may carry them into a plain cover.
            Glide.with(holder.coverView).clear(holder.coverView);
            holder.coverView.setImageTintList(null);
            holder.coverView.setBackground(null);
            holder.coverView.setPadding(0, 0, 0, 0);
            if (item.isBaby) {
                // The 6 dp padding is rounded to the nearest pixel; e.g. density 2.625 gives 15.75
                // + 0.5 = 16.25, truncated to 16 px.
                int padding = (int) (6 * holder.coverView.getResources().getDisplayMetrics().density + 0.5f);
                holder.coverView.setVisibility(View.VISIBLE);
                holder.coverView.setBackgroundResource(R.drawable.zz_baby_avatar_bg);
                holder.coverView.setPadding(padding, padding, padding, padding);
                holder.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                MoodDrawable placeholder = new MoodDrawable(holder.coverView.getContext(), false);
                // A blank avatar URL shows the placeholder drawable without starting a Glide
                // request.
                if (item.avatarUrl == null || item.avatarUrl.trim().isEmpty()) {
                    holder.coverView.setImageDrawable(placeholder);
                } else {
                    Glide.with(holder.coverView).load(item.avatarUrl)
                            .placeholder(placeholder)
                            .error(placeholder)
                            .circleCrop()
                            .into(holder.coverView);
                }
                return;
            }
            if (item.iconRes != 0) {
                holder.coverView.setVisibility(View.VISIBLE);
                holder.coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.coverView.setImageResource(item.iconRes);
                // Only icons whose resource entry name starts with "zz_world_icon_" get the link
                // tint; other icon resources keep their own colours.
                if (holder.coverView.getResources().getResourceEntryName(item.iconRes)
                        .startsWith("zz_world_icon_")) {
                    holder.coverView.setImageTintList(android.content.res.ColorStateList.valueOf(
                            holder.coverView.getContext().getColor(R.color.zz_form_link)));
                }
                return;
            }
            // Rows and tiles with no baby or icon content show no image at all, and tiles also
            // drop their minimum height so they shrink to their text.
            if (item.viewType == VIEW_TYPE_WORLD_ROW || item.viewType == VIEW_TYPE_WORLD_TILE) {
                holder.coverView.setVisibility(View.GONE);
                if (item.viewType == VIEW_TYPE_WORLD_TILE) holder.itemView.setMinimumHeight(0);
                return;
            }
            if (isCottageMode && item.viewType == VIEW_TYPE_WORLD_CARD) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.coverView.setVisibility(View.VISIBLE);
                holder.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int fallbackCover = item.isVideo ? R.drawable.zz_cover_default_video
                        : R.drawable.zz_cover_default_story;
                // In catalog landscape the loader is given the soft cover view plus logo, banner
                // and cover URLs, matching the landscape card layout inflated for that mode.
                if (isCatalogLandscape) {
                    ArtworkLoader.loadArtwork(holder.coverView,
                            holder.itemView.findViewById(R.id.zz_cottage_cover_soft),
                            item.logoUrl, item.bannerUrl, item.coverUrl, fallbackCover);
                } else {
                    ImageLoader.loadImage(holder.coverView, null,
                            item.coverUrl, fallbackCover, 0);
                }
                return;
            }
            holder.coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Only a null cover URL hides a hero's image; an empty string still shows the view,
            // and Glide is left to supply the placeholder or error art.
            holder.coverView.setVisibility(item.viewType == VIEW_TYPE_WORLD_HERO
                    && item.coverUrl == null && !item.hasBanner
                    ? View.GONE : View.VISIBLE);
            Glide.with(holder.coverView).load(item.coverUrl)
                    .placeholder(item.isVideo ? R.drawable.zz_cover_default_video : R.drawable.zz_cover_default_story)
                    .error(item.isVideo ? R.drawable.zz_cover_default_video : R.drawable.zz_cover_default_story)
                    .fitCenter()
                    .into(holder.coverView);
        }
    }

    /**
     * The value is stored straight into inputLocked, so passing true makes every click wrapper
     * ignore taps.
     */
    public void setEnabled(boolean value) {
        inputLocked = value;
    }

    /**
     * Like the other mode setters this only stores the flag; nothing is rebound here, and layouts
     * already inflated by onCreateViewHolder are not replaced.
     */
    public void setCottageMode(boolean value) {
        isCottageMode = value;
    }

    public void setCatalogLandscape(boolean value) {
        isCatalogLandscape = value;
    }

    public void setPosterMode(boolean value) {
        isPosterMode = value;
    }

    /**
     * Rebinds everything only when either flag actually changes, so repeated calls with the same
     * values cost nothing.
     */
    public void setDisplayMode(boolean landscape, boolean night) {
        boolean changed = isLandscape != landscape || isNightMode != night;
        isLandscape = landscape;
        isNightMode = night;
        if (changed) notifyDataSetChanged();
    }

    /**
     * Returns 1 for world cards, topics and tiles, and 2 for every other type; onBindViewHolder
     * treats anything but 1 as full span.
     */
    public int getSpanSize(int position) {
        int type = items.get(position).viewType;
        return type == VIEW_TYPE_WORLD_CARD || type == VIEW_TYPE_WORLD_TOPIC
                || type == VIEW_TYPE_WORLD_TILE ? 1 : 2;
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int[] layouts = new int[]{
                R.layout.zz_world_card, R.layout.zz_world_hero, R.layout.zz_world_row,
                R.layout.zz_world_heading, R.layout.zz_world_topic, R.layout.zz_world_tile,
                R.layout.zz_room_state, R.layout.zz_album_action, R.layout.zz_album_intro,
                R.layout.zz_album_episode, R.layout.zz_album_hero, R.layout.zz_english_entries,
                R.layout.zz_album_heading, R.layout.zz_daily_design_content};
        // Mode flags are read only here, at inflation, with poster mode checked first, then
        // catalog landscape, then cottage; any other combination falls back to the layout indexed
        // by viewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                isPosterMode && viewType == VIEW_TYPE_WORLD_CARD ? R.layout.zz_poster_card
                        : isCatalogLandscape && viewType == VIEW_TYPE_WORLD_CARD
                        ? R.layout.zz_catalog_landscape_card
                        : isCottageMode && viewType == VIEW_TYPE_WORLD_CARD ? R.layout.zz_cottage_card
                        : isCottageMode && viewType == VIEW_TYPE_WORLD_HEADING ? R.layout.zz_cottage_heading
                        : layouts[viewType], parent, false);
        return new CardHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    /**
     * The given list's elements are copied into the adapter's own list, so later changes to the
     * caller's list are not seen; the whole list is then rebound.
     */
    public void setItems(List<ItemData> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Caches the three shared views and the original sizes from the freshly inflated layout,
     * before any bind can alter them, so hero binding can restore them.
     */
    public static final class CardHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;
        public final ImageView coverView;
        private final float defaultTitleSize;
        private final int defaultTitleLines;
        private final int defaultSubtitleLines;
        private final int defaultMinHeight;
        private final int defaultCoverWidth;
        private final int defaultCoverHeight;

        public CardHolder(View itemView) {
            super(itemView);
            // Layouts that lack one of these ids leave the field null, which is why the defaults
            // below fall back to 0 and the binder checks coverView for null.
            titleView = itemView.findViewById(R.id.zz_world_name);
            subtitleView = itemView.findViewById(R.id.zz_world_sub);
            coverView = itemView.findViewById(R.id.zz_world_image);
            defaultTitleSize = titleView == null ? 0 : titleView.getTextSize();
            defaultTitleLines = titleView == null ? 0 : titleView.getMaxLines();
            defaultSubtitleLines = subtitleView == null ? 0 : subtitleView.getMaxLines();
            defaultMinHeight = itemView.getMinimumHeight();
            // The captured width and height may be the special match-parent or wrap-content
            // values, which are restored as they were.
            defaultCoverWidth = coverView == null || coverView.getLayoutParams() == null
                    ? 0 : coverView.getLayoutParams().width;
            defaultCoverHeight = coverView == null || coverView.getLayoutParams() == null
                    ? 0 : coverView.getLayoutParams().height;
        }
    }
}
