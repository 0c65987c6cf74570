/*
 * Styles a world screen's header for a room mode and returns whether dark mode is on. applyRoom
 * first hands four cases to other stylers and returns their result. Otherwise it picks art and
 * text resources by mode and lets the intent's "topic" and "englishSection" extras override the
 * art. It then paints backgrounds and buttons, fills the banner and sets the status bar icon
 * style. indexOfTopic, topicIconAt and topicImages map a topic name to art, and pickArtForSection
 * maps a section to art per mode.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.ColorMatrixColorFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class RoomTheme {

    /**
     * The order of the early returns matters: "daily" and "album" win over a theatre intent, which
     * wins over the story case. "story" goes to MiniPlayerController only for a ZzWorldActivity
     * whose englishSection extra is null or empty; otherwise it falls through to the generic path.
     */
    public static boolean applyRoom(final Activity activity, final String mode) {
        if ("daily".equals(mode)) return DailyDesignBinder.setupWorldHeader(activity);
        if ("album".equals(mode)) return WorldViewStyler.styleWorldScreen(activity);
        if (CoverLoader.isTheatreIntent(activity)) return CoverLoader.setupTheatreRoom(activity);
        if ("story".equals(mode) && activity instanceof ZzWorldActivity
                && ((activity.getIntent().getStringExtra("englishSection") == null || activity.getIntent().getStringExtra("englishSection").isEmpty()))) {
            return MiniPlayerController.applyWorldChrome((ZzWorldActivity) activity);
        }
        final boolean dark = ThemeHelper.isDarkNow(activity);
        final int art;
        final int title;
        final int sub;
        // Unknown modes get 0 for all three ids. title and sub are read only when effectiveArt is
        // non-zero, which never happens for those modes: topic art applies only to "library", and
        // pickArtForSection returns the fallback for other modes.
        switch (mode) {
            case "english":
                art = R.drawable.zz_room_english;
                title = R.string.zz_room_english_head;
                sub = R.string.zz_room_english_sub;
                break;
            case "theatre":
                art = R.drawable.zz_room_theatre;
                title = R.string.zz_room_theatre_head;
                sub = R.string.zz_room_theatre_sub;
                break;
            case "topics":
                art = R.drawable.zz_room_topics;
                title = R.string.zz_room_topics_head;
                sub = R.string.zz_room_topics_sub;
                break;
            case "story":
                art = R.drawable.zz_room_story;
                title = R.string.zz_room_story_head;
                sub = R.string.zz_room_story_sub;
                break;
            case "library":
                art = R.drawable.zz_room_story;
                title = R.string.zz_catalog_forest_title;
                sub = R.string.zz_catalog_forest_hint;
                break;
            default:
                art = 0;
                title = 0;
                sub = 0;
                break;
        }

        final String topic = activity.getIntent().getStringExtra("topic");
        final String englishSection = activity.getIntent().getStringExtra("englishSection");
        final int topicIndex = indexOfTopic(activity, topic);
        // A topic found in R.array.zz_world_topics replaces the art only in "library" mode. Its
        // caption still becomes the hint in any mode that shows art.
        int effectiveArt = topicIndex >= 0 && "library".equals(mode) ? topicIconAt(topicIndex) : art;
        // A non-empty section overrides next. For example, mode "story" with section "song" yields
        // zz_topic_classics, while an unknown section keeps the art chosen so far.
        if (englishSection != null && !englishSection.isEmpty()) {
            effectiveArt = pickArtForSection(mode, englishSection, effectiveArt);
        }

        final int base = activity.getColor(R.color.zz_cottage_paper);
        activity.<View>findViewById(R.id.zz_world_root).setBackgroundColor(base);
        // The parent also gets the paper colour when it is a ContentFrameLayout.
        if (activity.<View>findViewById(R.id.zz_world_root).getParent() instanceof androidx.appcompat.widget.ContentFrameLayout) {
            ((View) activity.<View>findViewById(R.id.zz_world_root).getParent()).setBackgroundColor(base);
        }
        activity.<View>findViewById(R.id.zz_catalog_appbar).setBackgroundColor(base);
        ((TextView) activity.findViewById(R.id.zz_world_title)).setTextColor(activity.getColor(dark ? R.color.zz_room_white : R.color.zz_room_ink));
        // The back and map buttons get the same ink tint in light and dark mode; only the title
        // colour follows dark.
        for (int id : new int[]{R.id.zz_world_back, R.id.zz_world_map}) {
            ImageButton button = activity.findViewById(id);
            button.setBackgroundResource(R.drawable.zz_room_button);
            button.setImageTintList(ColorStateList.valueOf(activity.getColor(R.color.zz_room_ink)));
        }

        // The banner is always shown, but the art, caption, hint and sizes are set only when there
        // is art.
        activity.<View>findViewById(R.id.zz_room_banner).setVisibility(View.VISIBLE);
        if (effectiveArt != 0) {
            ImageView artView = activity.findViewById(R.id.zz_room_art);
            artView.setImageResource(effectiveArt);
            // In dark mode a colour matrix filter recolours the art. Passing null in light mode
            // clears any filter left from an earlier call.
            artView.setColorFilter(dark
                    ? new ColorMatrixColorFilter(new float[]{
                    0.6f, 0, 0, 0, 0,
                    0, 0.64f, 0, 0, 0,
                    0, 0, 0.83f, 0, 8,
                    0, 0, 0, 1, 0})
                    : null);
            ((TextView) activity.findViewById(R.id.zz_room_caption)).setText("library".equals(mode) && activity.getIntent().getStringExtra("topic") != null
                    ? activity.getIntent().getStringExtra("topic")
                    : activity.getString(title));
            ((TextView) activity.findViewById(R.id.zz_room_hint)).setText(topicIndex >= 0
                    ? activity.getResources().getStringArray(R.array.zz_topic_captions)[topicIndex]
                    : activity.getString(sub));
            final Configuration configuration = activity.getResources().getConfiguration();
            // Compact when the screen is shorter than 680dp or the font scale exceeds 1.2. For
            // example, fontScale 1.3 on a tall screen still uses the compact caption size and
            // hides the hint.
            final boolean compact = configuration.screenHeightDp < 680
                    || configuration.fontScale > 1.2f;
            ((TextView) activity.findViewById(R.id.zz_room_caption)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimension(compact ? R.dimen.zz_room_caption_compact : R.dimen.zz_room_title));
            activity.findViewById(R.id.zz_room_hint).setVisibility(compact ? View.GONE : View.VISIBLE);
        }

        WorldHeaderController.install(activity, false, effectiveArt != 0);
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Masking keeps the other system UI flags. Dark clears the light-status-bar flag so the
        // icons draw light; light mode sets it for dark icons.
        decor.setSystemUiVisibility(dark ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return dark;
    }

    /**
     * Three modes each map four known sections to art, and any other mode or section returns
     * fallback. section must be non-null, since a switch on a null String throws
     * NullPointerException.
     */
    public static int pickArtForSection(final String mode, final String section, final int fallback) {
        if ("english".equals(mode)) {
            switch (section) {
                case "pig": return R.drawable.zz_room_story;
                case "song": return R.drawable.zz_topic_english;
                case "course": return R.drawable.zz_biome_english;
                case "story": return R.drawable.zz_room_english;
                default: break;
            }
        } else if ("story".equals(mode)) {
            switch (section) {
                case "pig": return R.drawable.zz_topic_habits;
                case "song": return R.drawable.zz_topic_classics;
                case "course": return R.drawable.zz_room_story;
                case "story": return R.drawable.zz_topic_science;
                default: break;
            }
        } else if ("theatre".equals(mode)) {
            switch (section) {
                case "pig": return R.drawable.zz_room_story;
                case "song": return R.drawable.zz_topic_science;
                case "course": return R.drawable.zz_topic_animation;
                case "story": return R.drawable.zz_topic_imagination;
                default: break;
            }
        }
        return fallback;
    }

    /**
     * Returns true for every placeId, null included.
     */
    public static boolean isAvailable(final String placeId) {
        return true;
    }

    /**
     * Indexes topicImages directly, so index must lie within its 14 entries or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static int topicIconAt(final int index) {
        return topicImages[index];
    }

    /**
     * Linear search returning the first exact match. A null or unlisted topic gives -1, since
     * equals(null) is false.
     */
    public static int indexOfTopic(final Activity activity, final String topic) {
        final String[] topics = activity.getResources().getStringArray(R.array.zz_world_topics);
        for (int i = 0; i < topics.length; i += 1) {
            if (topics[i].equals(topic)) return i;
        }
        return -1;
    }

    /**
     * Indexed by position in R.array.zz_world_topics, alongside R.array.zz_topic_captions at the
     * same index, so its order must match those arrays.
     */
    public static final int[] topicImages = {
            R.drawable.zz_topic_physics,
            R.drawable.zz_topic_imagination,
            R.drawable.zz_topic_math,
            R.drawable.zz_topic_chemistry,
            R.drawable.zz_topic_animation,
            R.drawable.zz_topic_safety,
            R.drawable.zz_topic_nature,
            R.drawable.zz_topic_culture,
            R.drawable.zz_topic_words,
            R.drawable.zz_topic_english,
            R.drawable.zz_topic_classics,
            R.drawable.zz_topic_science,
            R.drawable.zz_topic_emotion,
            R.drawable.zz_topic_habits
    };
}
