/*
 * Sizes and rearranges the profile screen's views from the measured content width and height and
 * the font scale. A compact mode, chosen for narrow widths or large fonts, switches rows to
 * columns, halves the shelf grid and reworks the identity constraints. Most heights follow a fixed
 * width ratio but never fall below a resource dimension scaled up by fonts larger than 1. It must
 * run after the content is measured and can run again after size or configuration changes.
 */
package com.bravavia.zanzan.ui;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bravavia.zanzan.R;

public final class ProfileLayout {
    public static void applyProfileLayout(View content) {
        Resources resources = content.getResources();
        int contentWidth = content.getWidth();
        int contentHeight = content.getHeight();
        // A zero width means the content has not been laid out yet; nothing is changed, so the
        // call must be repeated once measured.
        if (contentWidth == 0) {
            return;
        }
        float fontScale = resources.getConfiguration().fontScale;
        // Width is compared in dp: 1080 px at density 2.625 is about 411 dp, which is compact.
        boolean compact = contentWidth / resources.getDisplayMetrics().density < 600f
                || fontScale > 1.3f;
        int side = resources.getDimensionPixelSize(R.dimen.zz_profile_side);
        int gap = resources.getDimensionPixelSize(R.dimen.zz_profile_gap);
        int available = contentWidth - side * 2;

        // Hero keeps a 400:992 ratio, so a 992 px width gives 400 px, with the banner dimension as
        // a floor.
        int heroHeight = Math.max(resources.getDimensionPixelSize(R.dimen.zz_profile_banner_height),
                Math.round(contentWidth * 400f / 992f));
        // In landscape the hero is capped at 45% of the height, but still not below the banner
        // floor.
        if (contentWidth > contentHeight && contentHeight > 0) {
            heroHeight = Math.max(resources.getDimensionPixelSize(R.dimen.zz_profile_banner_height),
                    Math.min(heroHeight, Math.round(contentHeight * 0.45f)));
        }
        if (fontScale > 1.3f) {
            // For example, a font scale of 1.5 grows the hero by 1.5 / 1.3, about 15%.
            heroHeight = Math.round(heroHeight * fontScale / 1.3f);
        }
        setViewSize(content.findViewById(R.id.profile_hero), ViewGroup.LayoutParams.MATCH_PARENT,
                heroHeight);
        setViewSize(content.findViewById(R.id.profile_hero_copy),
                Math.round(contentWidth * (compact ? 0.66f : 0.63f)), ViewGroup.LayoutParams.WRAP_CONTENT);

        ConstraintLayout identity = content.findViewById(R.id.profile_identity);
        // The first call stores the untouched constraints in the tag; later calls clone from it so
        // compact edits never stack and a wide pass restores the original.
        ConstraintSet baseIdentityLayout = (ConstraintSet) identity.getTag();
        if (baseIdentityLayout == null) {
            baseIdentityLayout = new ConstraintSet();
            baseIdentityLayout.clone(identity);
            identity.setTag(baseIdentityLayout);
        }
        ConstraintSet identityLayout = new ConstraintSet();
        identityLayout.clone(baseIdentityLayout);
        if (compact) {
            // Sides: 3 top, 4 bottom, 6 start, 7 end; 0 is the parent.
            identityLayout.clear(R.id.profile_avatar, 4);
            identityLayout.connect(R.id.profile_name, 7, 0, 7, gap);
            identityLayout.clear(R.id.profile_edit, 4);
            identityLayout.connect(R.id.profile_edit, 6, 0, 6, gap);
            identityLayout.connect(R.id.profile_age, 7, 0, 7, gap);
            // Width 0 is ConstraintSet's match-constraints size, so the age view stretches between
            // its start and end anchors.
            identityLayout.constrainWidth(R.id.profile_age, 0);
            identityLayout.connect(R.id.profile_edit, 3, R.id.profile_identity_bottom, 4, gap);
            identityLayout.connect(R.id.profile_edit, 4, 0, 4, gap);
            // Tying both vertical sides of the switch to those of the edit button aligns it
            // vertically with that button.
            identityLayout.connect(R.id.profile_switch, 3, R.id.profile_edit, 3);
            identityLayout.connect(R.id.profile_switch, 4, R.id.profile_edit, 4);
        }
        identityLayout.applyTo(identity);

        // Growth height keeps 224:932 of the available width; Math.max(1f, fontScale) means small
        // fonts never shrink the floor.
        int growthHeight = Math.max(Math.round(available * 224f / 932f),
                Math.round(resources.getDimensionPixelSize(R.dimen.zz_profile_growth_height)
                        * Math.max(1f, fontScale)));
        setViewSize(content.findViewById(R.id.profile_growth), ViewGroup.LayoutParams.MATCH_PARENT,
                growthHeight);
        setViewSize(content.findViewById(R.id.profile_growth_copy),
                Math.round(available * (compact ? 0.94f : 0.55f)),
                ViewGroup.LayoutParams.MATCH_PARENT);
        View metrics = content.findViewById(R.id.profile_metrics);
        ViewGroup.MarginLayoutParams metricParams = (ViewGroup.MarginLayoutParams) metrics.getLayoutParams();
        metricParams.setMarginStart(compact ? 0 : resources.getDimensionPixelSize(R.dimen.zz_profile_metric_inset));
        metrics.setLayoutParams(metricParams);

        ImageView growthArt = content.findViewById(R.id.profile_growth_art);
        growthArt.setScaleType(compact ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
        growthArt.setAlpha(compact ? 0.2f : 1f);

        GridLayout shelf = content.findViewById(R.id.profile_shelf);
        int columns = compact ? 2 : 4;
        // Integer division drops any remainder: available 1000, gap 16 and 4 columns give (1000 -
        // 48) / 4 = 238.
        int tileWidth = (available - gap * (columns - 1)) / columns;
        int shelfChildCount = shelf.getChildCount();
        // Children are saved before removeAllViews detaches them, then re-added in the same order
        // with new grid positions.
        View[] shelfChildren = new View[shelfChildCount];
        for (int i = 0; i < shelfChildCount; i++) {
            shelfChildren[i] = shelf.getChildAt(i);
        }
        shelf.removeAllViews();
        shelf.setColumnCount(columns);
        int shelfChildHeight = Math.max(Math.round(tileWidth * 210f / 228f),
                Math.round(resources.getDimensionPixelSize(R.dimen.zz_profile_tile_height)
                        * Math.max(1f, fontScale)));
        for (int i = 0; i < shelfChildCount; i++) {
            // Tile i goes to row i / columns and column i % columns; with 2 columns, tile 4 sits
            // at row 2, column 0.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(i / columns),
                    GridLayout.spec(i % columns));
            params.width = tileWidth;
            params.height = shelfChildHeight;
            // Only inner columns get an end gap and only rows after the first get a top gap, so no
            // gap pads the outer edges.
            params.setMarginEnd(i % columns == columns - 1 ? 0 : gap);
            params.topMargin = i >= columns ? gap : 0;
            shelf.addView(shelfChildren[i], params);
        }

        LinearLayout services = content.findViewById(R.id.profile_services);
        services.setOrientation(compact ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // The wide width uses integer division before becoming a float, so an odd remainder is
        // lost.
        float serviceWidth = compact ? available : (available - gap) / 2;
        int serviceHeight = Math.max(Math.round(serviceWidth * 190f / 462f),
                Math.round(resources.getDimensionPixelSize(R.dimen.zz_profile_service_height)
                        * Math.max(1f, fontScale)));
        int[] serviceIds = new int[]{R.id.profile_parent, R.id.profile_vip};
        for (int serviceId : serviceIds) {
            View service = content.findViewById(serviceId);
            // Compact stacks each card at full width; wide mode uses width 0 with weight 1 so the
            // two cards share the row equally.
            service.setLayoutParams(new LinearLayout.LayoutParams(
                    compact ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                    serviceHeight,
                    compact ? 0f : 1f));
            setViewSize(service.findViewById(R.id.profile_service_copy), Math.round(serviceWidth * 0.54f),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        LinearLayout tools = content.findViewById(R.id.profile_tools);
        tools.setOrientation(compact ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < tools.getChildCount(); i++) {
            tools.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(
                    compact ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                    Math.round(resources.getDimensionPixelSize(R.dimen.zz_profile_tool_height)
                            * Math.max(1f, fontScale)),
                    compact ? 0f : 1f));
        }

        // Footer art keeps 76:992 of the content width, and the footer is at least that tall.
        int footerHeight = Math.round(contentWidth * 76f / 992f);
        setViewSize(content.findViewById(R.id.profile_footer_art), ViewGroup.LayoutParams.MATCH_PARENT,
                footerHeight);
        setViewSize(content.findViewById(R.id.profile_footer), ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(footerHeight, Math.round(resources.getDimensionPixelSize(R.dimen.zz_profile_footer_height)
                        * Math.max(1f, fontScale))));
    }

    public static void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Skipping unchanged sizes avoids setLayoutParams, which would request another layout
        // pass.
        if (params.width == width && params.height == height) {
            return;
        }
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
}
