/*
 * Sets up the poster-style catalog screen: it styles the hero banner for the light or dark theme,
 * binds poster cards and four category entry buttons, and loads covers with Glide. Each cover load
 * tries a primary URL, then a fallback URL, then a bundled default drawable. The other helpers
 * derive labels and flags from RecommendCard data and from the launching Intent.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.AudioStory;
import com.bravavia.zanzan.data.CategoryResponse.CategoryItem;
import com.bravavia.zanzan.data.DramaRecord;
import com.bravavia.zanzan.data.RecommendCard;

import java.util.List;
import java.util.function.Consumer;

public final class CoverLoader {

    public static boolean setupTheatreRoom(Activity activity) {
        boolean dark = ThemeHelper.isDarkNow(activity);
        activity.findViewById(R.id.zz_world_root)
                .setBackgroundColor(activity.getColor(R.color.zz_poster_paper));
        activity.findViewById(R.id.zz_catalog_appbar)
                .setBackgroundColor(activity.getColor(R.color.zz_poster_paper));
        ImageView art = activity.findViewById(R.id.zz_room_art);
        art.setImageResource(R.drawable.zz_poster_hero);
        // The dark filter below scales each channel with no offset, so white (255, 255, 255)
        // becomes about (153, 163, 204) and alpha is unchanged.
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // In dark mode the hero artwork is dimmed with a slightly blue-shifted matrix.
        art.setColorFilter(dark
                ? new ColorMatrixColorFilter(new float[] {
                        0.60f, 0f, 0f, 0f, 0f,
                        0f, 0.64f, 0f, 0f, 0f,
                        0f, 0f, 0.80f, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f
                }) : null);
        TextView caption = activity.findViewById(R.id.zz_room_caption);
        TextView hint = activity.findViewById(R.id.zz_room_hint);
        caption.setText(R.string.zz_room_theatre_head);
        hint.setText(R.string.zz_poster_hint);
        // getDimension already returns pixels, so the sizes are set in PX units to avoid scaling
        // them a second time.
        caption.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.zz_poster_hero_title));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.zz_poster_hero_sub));
        View captions = activity.findViewById(R.id.zz_scene_captions);
        // The caption block takes 65% of the banner width once the banner is laid out.
        captions.post(() -> {
            // For example, a 1000 px banner gives the captions 650 px; reading the width inside
            // the posted runnable avoids the zero width that an unmeasured view reports.
            int width = activity.findViewById(R.id.zz_room_banner).getWidth();
            captions.getLayoutParams().width = (int) (width * 0.65f);
            captions.requestLayout();
        });
        WorldHeaderController.install(activity, false, true);
        // Returns the dark-mode flag it computed so the caller can reuse it.
        return dark;
    }

    public static void bindPosterCard(View card, AlbumAdapter.ItemData item) {
        TextView title = card.findViewById(R.id.zz_world_name);
        TextView sub = card.findViewById(R.id.zz_world_sub);
        TextView metric = card.findViewById(R.id.zz_poster_episode_count);
        title.setText(HtmlUtil.cleanTitle(item.title));
        sub.setText(item.subtitle);
        metric.setText(item.metaText);
        // A null or empty metaText hides the episode count so it takes no space.
        metric.setVisibility(isBlank(item.metaText) ? View.GONE : View.VISIBLE);
        card.setContentDescription(item.title + "，" + item.subtitle);
        loadPoster(card.findViewById(R.id.zz_world_image), item.coverUrl, item.subject);
    }

    public static void bindEntryButtons(Activity activity, List<CategoryItem> filters,
            Consumer<CategoryItem> onFilterTap) {
        // keys and ids are parallel arrays: the button at ids[i] binds to the filter whose key
        // equals keys[i], and when keys are duplicated the last match wins.
        String[] keys = {"pig", "course", "song", "story"};
        int[] ids = {R.id.zz_poster_entry_pig, R.id.zz_poster_entry_course,
                R.id.zz_poster_entry_song, R.id.zz_poster_entry_story};
        for (int i = 0; i < ids.length; i++) {
            View button = activity.findViewById(ids[i]);
            CategoryItem match = null;
            for (CategoryItem filter : filters) {
                if (keys[i].equals(filter.key)) {
                    match = filter;
                }
            }
            // The final copy is needed because match is reassigned and so cannot be captured by
            // the lambda.
            CategoryItem item = match;
            if (item != null) {
                ((TextView) ((ViewGroup) button).getChildAt(1)).setText(item.name);
            }
            // Entries without a matching category are dimmed and disabled.
            button.setEnabled(item != null);
            button.setAlpha(item != null ? 1f : 0.5f);
            // A null listener replaces any listener left from an earlier bind when the category is
            // absent.
            button.setOnClickListener(item != null ? v -> onFilterTap.accept(item) : null);
        }
    }

    public static void loadCardCover(ImageView target, RecommendCard card) {
        // Audio cards get no fallback URL, so a failed cover leaves only the default drawable.
        loadPoster(target, coverUrlOf(card), card.isAudio() ? null : card.imgUrl);
    }

    public static void loadPoster(ImageView target, String primaryUrl, String fallbackUrl) {
        // Clearing first drops any request and image left from an earlier bind of a reused view.
        Glide.with(target).clear(target);
        target.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(target).load(primaryUrl)
                .placeholder(R.drawable.zz_cover_default_video)
                .centerCrop()
                .error(Glide.with(target).load(fallbackUrl).centerCrop()
                        .error(R.drawable.zz_cover_default_video))
                .into(target);
    }

    public static String coverUrlOf(RecommendCard card) {
        return card.getCoverUrl();
    }

    public static boolean isBlank(String value) {
        // Whitespace does not count as blank here: " " returns false.
        return value == null || value.isEmpty();
    }

    public static String posterCountLabel(Context c, RecommendCard card) {
        // Video cards report episodes and audio cards report chapters; a missing record, a count
        // of 0 or any other card type gives an empty string.
        if (card.isVideo()) {
            DramaRecord d = card.getTopic();
            return d != null && d.totalEp > 0
                    ? c.getString(R.string.zz_poster_count, d.totalEp) : "";
        }
        if (card.isAudio()) {
            AudioStory a = card.getAudio();
            return a != null && a.totalChapter > 0
                    ? c.getString(R.string.zz_poster_chapters, a.totalChapter) : "";
        }
        return "";
    }

    public static boolean isTheatreIntent(Activity activity) {
        // Calling equals on the constant keeps a missing route extra from throwing; a theatre
        // route that has a non-empty englishSection or topic extra is not treated as the theatre
        // room.
        return "theatre".equals(activity.getIntent().getStringExtra("route"))
                && isBlank(activity.getIntent()
                        .getStringExtra("englishSection"))
                && isBlank(activity.getIntent()
                        .getStringExtra("topic"));
    }

    public static int toPixels(int displayWidth, float widthPercent) {
        return HtmlUtil.columnCount(displayWidth, widthPercent);
    }

}
