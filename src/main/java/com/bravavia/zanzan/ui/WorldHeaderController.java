/*
 * Drives a collapsing scene header from an AppBarLayout's scroll offset. install keeps a single
 * controller per app bar in its tag, registers it as an offset listener and calls layoutHeader.
 * After layout, that method sizes the banner and header from the status bar, toolbar height,
 * banner width and screen height. applyOffset then turns the offset into progress values that fade
 * art, title, captions and scrim, move the two header buttons, and switch the status bar icon
 * colour. verticalOffset holds the latest offset so that re-layouts and syncOffset can apply it
 * again.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.bravavia.zanzan.R;

import androidx.core.graphics.ColorUtils;

public final class WorldHeaderController implements AppBarLayout.OnOffsetChangedListener {
    public final Activity activity;
    public final View banner;
    public final View header;
    public final ImageView artView;
    public final View panelCap;
    public final TextView titleView;
    public final boolean hasArt;
    public final boolean collapsible;
    /**
     * A single drawable is reused as the header background; applyOffset sets its colour and alpha
     * on each update.
     */
    public final ColorDrawable paperDrawable = new ColorDrawable();
    public int collapsedHeight;
    public int expandedHeight;
    public int verticalOffset;
    /**
     * Caches of the last applied button resources and tint, so repeated offset updates skip
     * redundant calls; -1 matches no resource id, so the first update always sets images and
     * backgrounds.
     */
    public int lastButtonBackground = -1;
    public int lastButtonTint = 0;

    public WorldHeaderController(Activity activity, boolean hasArt, boolean collapsible) {
        this.activity = activity;
        this.hasArt = hasArt;
        this.collapsible = collapsible;
        banner = activity.findViewById(R.id.zz_room_banner);
        header = activity.findViewById(R.id.zz_world_header);
        artView = activity.findViewById(R.id.zz_room_art);
        titleView = activity.findViewById(R.id.zz_world_title);
        panelCap = activity.findViewById(R.id.zz_scene_panel_cap);
    }

    public static void install(Activity activity, boolean hasArt, boolean collapsible) {
        AppBarLayout appBar = activity.findViewById(R.id.zz_catalog_appbar);
        // Later installs on the same app bar only re-lay out, without adding a second listener,
        // and their hasArt and collapsible arguments are ignored.
        if (appBar.getTag() instanceof WorldHeaderController) {
            ((WorldHeaderController) appBar.getTag()).layoutHeader();
            return;
        }
        WorldHeaderController controller = new WorldHeaderController(activity, hasArt, collapsible);
        appBar.setTag(controller);
        appBar.addOnOffsetChangedListener(controller);
        controller.layoutHeader();
    }

    public static void syncOffset(Activity activity) {
        AppBarLayout appBar = activity.findViewById(R.id.zz_catalog_appbar);
        if (appBar != null && appBar.getTag() instanceof WorldHeaderController) {
            WorldHeaderController controller = (WorldHeaderController) appBar.getTag();
            controller.applyOffset(controller.verticalOffset);
        }
    }

    public final void layoutHeader() {
        // Posting defers the work until the banner has been measured, so getWidth is real; the
        // destroyed check stops the work on an activity that has already been torn down.
        banner.post(() -> {
            if (activity.isDestroyed()) {
                return;
            }
            int statusHeight = 0;
            // If the platform has no such dimen the id is 0 and the status bar inset stays 0.
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id != 0) {
                statusHeight = activity.getResources().getDimensionPixelSize(id);
            }
            float scale = Math.max(1f, activity.getResources().getConfiguration().fontScale);
            collapsedHeight = statusHeight + Math.round(activity.getResources().getDimension(R.dimen.zz_scene_toolbar_height) * scale);
            int width = banner.getWidth();
            // For example, with a width of 1080 and art, 1080 × 2/3 = 720, and a screen height of
            // 2400 gives a cap of 1008, so 720 is used unless collapsed + touch is larger; a
            // non-collapsible header gets no scroll range.
            expandedHeight = collapsible
                    ? Math.max(collapsedHeight + activity.getResources().getDimensionPixelSize(R.dimen.zz_touch),
                    Math.min(Math.round(width * (hasArt ? 2f / 3f : .66f)),
                            Math.round(activity.getResources().getDisplayMetrics().heightPixels * .42f)))
                    : collapsedHeight;
            // Theatre intents override this with a shorter ratio of the width and a floor taken
            // from the poster's minimum content height.
            if (CoverLoader.isTheatreIntent(activity)) {
                expandedHeight = Math.max(collapsedHeight + Math.round(activity.getResources().getDimension(R.dimen.zz_poster_hero_min_content)
                                * Math.max(1f, activity.getResources().getConfiguration().fontScale)),
                        Math.min(Math.round(width * .365f),
                                Math.round(activity.getResources().getDisplayMetrics().heightPixels * .42f)));
            }
            // Each size, padding and background is written only when it differs, so repeat
            // installs do not trigger needless relayouts.
            if (banner.getMinimumHeight() != collapsedHeight) {
                banner.setMinimumHeight(collapsedHeight);
            }
            if (banner.getLayoutParams().height != expandedHeight) {
                banner.getLayoutParams().height = expandedHeight;
                banner.requestLayout();
            }
            if (header.getLayoutParams().height != collapsedHeight) {
                header.getLayoutParams().height = collapsedHeight;
                header.requestLayout();
            }
            int gap = activity.getResources().getDimensionPixelSize(R.dimen.zz_gap);
            if (header.getPaddingLeft() != gap
                    || header.getPaddingTop() != statusHeight
                    || header.getPaddingRight() != gap
                    || header.getPaddingBottom() != 0) {
                header.setPadding(gap, statusHeight, gap, 0);
            }
            if (header.getBackground() != paperDrawable) {
                header.setBackground(paperDrawable);
            }
            if (hasArt) {
                artView.setScaleType(ImageView.ScaleType.FIT_XY);
                artView.setImageDrawable(new CottageDrawable(activity.getResources(), expandedHeight, 0f, ThemeHelper.isDarkNow(activity)));
            }
            // A second post lets the requested layout finish first, so the button positions read
            // in applyOffset are current.
            header.post(() -> applyOffset(verticalOffset));
        });
    }

    public final void applyOffset(int offset) {
        // Zero means layoutHeader has not yet run, so there is no range to map the offset onto.
        if (expandedHeight == 0) {
            return;
        }
        // The offset is 0 when expanded and negative when scrolled; expanded 720, collapsed 200
        // and offset -260 give raw 0.5. Max(1, …) guards against a zero range.
        float raw = collapsible
                ? Math.min(1f, Math.max(0f, -offset / (float) Math.max(1, expandedHeight - collapsedHeight)))
                : 1f;
        float progress = smoothstep(raw);
        // Content fading starts at raw 0.2 and ends at 0.85; raw 0.5 maps to 0.46, which
        // smoothstep turns into about 0.44.
        float contentProgress = smoothstep(Math.max(0f, Math.min(1f, (raw - .2f) / .65f)));
        artView.setTranslationY(-offset * .15f);
        artView.setAlpha(collapsible ? 1f - contentProgress : 0f);
        // The header cancels the app bar's scroll so it stays pinned, while the art moves by 15 %
        // of the offset for a parallax effect.
        header.setTranslationY(-offset);
        paperDrawable.setColor(activity.getColor(R.color.zz_cottage_paper));
        paperDrawable.setAlpha(collapsible ? 0 : 255);
        titleView.setTextColor(collapsible && !hasArt
                ? ColorUtils.blendARGB(activity.getColor(R.color.zz_room_white), activity.getColor(R.color.zz_cottage_content_ink), contentProgress)
                : activity.getColor(R.color.zz_cottage_content_ink));
        // With art, the title stays invisible until contentProgress reaches 0.6 and becomes fully
        // opaque at 1.
        titleView.setAlpha(hasArt ? Math.max(0f, (contentProgress - .6f) / .4f) : 1f);
        panelCap.setAlpha(1f);
        View caption = activity.findViewById(R.id.zz_scene_captions);
        if (caption != null) {
            caption.setAlpha(1f - progress);
        }
        View scrim = activity.findViewById(R.id.zz_scene_scrim);
        if (scrim != null) {
            scrim.setAlpha(1f - progress);
        }
        int buttonBackground = hasArt && raw < .55f ? android.R.color.transparent : R.drawable.zz_room_button;
        int buttonTint = hasArt ? ColorUtils.blendARGB(
                activity.getColor(R.color.zz_room_white),
                activity.getColor(R.color.zz_cottage_content_ink),
                contentProgress) : activity.getColor(R.color.zz_cottage_content_ink);
        for (int id : new int[]{R.id.zz_world_back, R.id.zz_world_map}) {
            ImageButton button = activity.findViewById(id);
            // Target centres sit at 7.8 % and 92.2 % of the banner width and at 18.5 % of the
            // expanded height; scaling by 1 − progress moves the buttons there when expanded and
            // back to their layout spots when collapsed.
            float target = banner.getWidth() * (id == R.id.zz_world_back ? .078f : .922f);
            button.setTranslationX(hasArt ? (1f - progress) * (target - button.getLeft() - button.getWidth() / 2f) : 0f);
            button.setTranslationY(hasArt ? (1f - progress) * (expandedHeight * .185f - button.getTop() - button.getHeight() / 2f) : 0f);
            if (lastButtonBackground != buttonBackground) {
                button.setImageResource(id == R.id.zz_world_back
                        ? R.drawable.zz_ic_back
                        : hasArt ? R.drawable.zz_scene_filter : R.drawable.zz_cottage_home);
                button.setBackgroundResource(buttonBackground);
            }
            if (lastButtonTint != buttonTint) {
                button.setImageTintList(ColorStateList.valueOf(buttonTint));
            }
        }
        // The caches are updated only after the loop, so both buttons get the same change in one
        // pass.
        lastButtonBackground = buttonBackground;
        lastButtonTint = buttonTint;
        View root = activity.getWindow().getDecorView();
        int flags = root.getSystemUiVisibility();
        // Dark status bar icons are used only in a light theme once raw passes 0.65; both the
        // legacy flag and WindowCompat are set to that same rule.
        root.setSystemUiVisibility(ThemeHelper.isDarkNow(activity) || raw <= .65f
                ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        WindowCompat.getInsetsController(activity.getWindow(), root)
                .setAppearanceLightStatusBars(!ThemeHelper.isDarkNow(activity) && raw > .65f);
    }

    private float smoothstep(float value) {
        // Computes 3v² − 2v³, which maps 0 to 0, 0.5 to 0.5 and 1 to 1 with flat ends; callers
        // pass values already clamped to the range 0 to 1.
        return value * value * (3f - 2f * value);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        verticalOffset = offset;
        applyOffset(offset);
    }
}
