/*
 * Builds a vertical paged panel: a navigation row with previous and next buttons around a position
 * label, above a container of material pages and their optional captions. Pages are added with
 * addPage, and selectPage then clamps an index, shows only that page and its caption, and
 * refreshes the button states and the label. The buttons never change the page themselves; they
 * pass the neighbouring index to the supplied callback, so the page changes only when selectPage
 * is called with it. relayout switches to a grid that shows every page at once and hides the
 * navigation row.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class MaterialPanel extends LinearLayout {
    /**
     * Index-aligned with captions: entry i of each list belongs to the same page.
     */
    public final ArrayList<View> pages = new ArrayList<>();

    /**
     * Holds null where a page has no caption, so that indices still line up with pages.
     */
    public final ArrayList<View> captions = new ArrayList<>();

    /** Previous-page button. */
    public final TextView previousButton;

    /** Next-page button. */
    public final TextView nextButton;

    /** Page-position label. */
    public final TextView positionLabel;

    /** Container for the material pages. */
    public final LinearLayout pageContainer;

    /** Current page index. */
    public int currentIndex;

    /** When true, all pages are shown at once in a grid. */
    public boolean expanded;

    /**
     * The tag prefix namespaces the view tags ("deck", "previous", "position", "next"), and target
     * receives the index a navigation button asks for.
     */
    public MaterialPanel(Context context, String tagPrefix, IntConsumer target) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setTag(tagPrefix + "deck");

        LinearLayout navigation = new LinearLayout(context);
        navigation.setGravity(Gravity.CENTER);
        navigation.setBaselineAligned(false);
        addView(navigation, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        previousButton = createNavButton(context, R.string.zz_ww_previous, R.string.zz_ww_previous_access,
                tagPrefix + "previous");
        navigation.addView(previousButton, new LayoutParams(dimensionPx(R.dimen.zz_guided_touch),
                dimensionPx(R.dimen.zz_guided_touch)));

        positionLabel = createLabel(context);
        positionLabel.setTag(tagPrefix + "position");
        positionLabel.setGravity(Gravity.CENTER);
        positionLabel.setBackground(new ButtonBackground(positionLabel, false));
        int gap = dimensionPx(R.dimen.zz_ww_material_gap);
        positionLabel.setPadding(gap, gap, gap, gap);
        navigation.addView(positionLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        nextButton = createNavButton(context, R.string.zz_ww_next, R.string.zz_ww_next_access,
                tagPrefix + "next");
        navigation.addView(nextButton, new LayoutParams(dimensionPx(R.dimen.zz_guided_touch),
                dimensionPx(R.dimen.zz_guided_touch)));

        // Previous is only enabled while currentIndex is above 0, so a forwarded index is never
        // below 0; next likewise never asks past the last page.
        previousButton.setOnClickListener(view -> {
            if (previousButton.isEnabled()) target.accept(currentIndex - 1);
        });
        nextButton.setOnClickListener(view -> {
            if (nextButton.isEnabled()) target.accept(currentIndex + 1);
        });

        // Added after the navigation row, so the row stays child 0, which relayout hides through
        // getChildAt(0).
        pageContainer = new LinearLayout(context);
        pageContainer.setOrientation(LinearLayout.VERTICAL);
        addView(pageContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static TextView createLabel(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(context.getColor(R.color.zz_guided_ink));
        view.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(context, R.font.zz_misans_demibold));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.zz_guided_label));
        return view;
    }

    /**
     * Android refuses to add a view that already has a parent, so views are removed from any
     * current parent before being re-added; null is ignored.
     */
    public static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Bounds are set by hand because setCompoundDrawables draws a drawable at its own bounds; the
     * icon sits at the start of the text, and the given drawable's bounds are changed.
     */
    public static void styleIconButton(TextView view, Drawable icon) {
        Context context = view.getContext();
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.zz_ww_material_icon);
        int pad = context.getResources().getDimensionPixelSize(R.dimen.zz_ww_paper_edge);
        int gap = context.getResources().getDimensionPixelSize(R.dimen.zz_ww_material_gap);
        icon.setBounds(0, 0, iconSize, iconSize);
        view.setCompoundDrawables(icon, null, null, null);
        view.setCompoundDrawablePadding(gap);
        view.setPadding(pad, gap, pad, gap);
        view.setTextColor(context.getColor(R.color.zz_guided_ink));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.zz_guided_label));
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setBackground(new GridBackground(context, GridBackground.MODE_GRID_SMALL));
    }

    /**
     * The caption may be null; it is still stored so the lists stay aligned, but only a non-null
     * caption goes into the container, directly below its page.
     */
    public void addPage(TextView page, View caption) {
        detach(page);
        detach(caption);
        pages.add(page);
        captions.add(caption);
        pageContainer.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        if (caption != null) {
            pageContainer.addView(caption, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The title resource only picks the icon: the previous string gives the PREVIOUS icon and any
     * other value gives NEXT. The button shows no text, so its content description carries its
     * meaning.
     */
    public final TextView createNavButton(Context context, int titleResId, int accessibilityResId, String tag) {
        TextView view = createLabel(context);
        view.setText("");
        view.setContentDescription(context.getString(accessibilityResId));
        view.setTag(tag);
        view.setGravity(Gravity.CENTER);
        view.setBackground(new ForestActionIcon(context, titleResId == R.string.zz_ww_previous
                ? ForestActionIcon.ForestAction.PREVIOUS : ForestActionIcon.ForestAction.NEXT));
        view.setFocusable(true);
        view.setSoundEffectsEnabled(false);
        return view;
    }

    public final int dimensionPx(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    /**
     * Example: with 3 pages and index 5, currentIndex becomes 2, next is disabled because 3 < 3
     * fails, previous is enabled only if available is true, and the label receives the material
     * string with 3 and 3. Once relayout has set expanded, every page stays visible whatever the
     * index.
     */
    public void selectPage(int index, boolean available) {
        if (pages.isEmpty()) return;
        currentIndex = Math.max(0, Math.min(pages.size() - 1, index));
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(expanded || i == currentIndex ? View.VISIBLE : View.GONE);
            if (captions.get(i) != null) {
                captions.get(i).setVisibility(expanded || i == currentIndex ? View.VISIBLE : View.GONE);
            }
        }
        previousButton.setEnabled(available && currentIndex > 0);
        nextButton.setEnabled(available && currentIndex + 1 < pages.size());
        positionLabel.setText(getContext().getString(
                R.string.zz_ww_position, getContext().getString(R.string.zz_ww_material),
                currentIndex + 1, pages.size()));
    }

    /**
     * Uses one column when the font scale is above 1.4 and two otherwise. Example: 5 pages in 2
     * columns give rows starting at 0, 2 and 4, and the last row's single weighted cell takes the
     * full width.
     */
    public void relayout() {
        int columns = getResources().getConfiguration().fontScale > 1.4f ? 1 : 2;
        expanded = true;
        getChildAt(0).setVisibility(GONE);
        // This drops the old rows, but pages can still sit inside cells from an earlier call,
        // which is why each page and caption is detached before reuse.
        pageContainer.removeAllViews();
        for (int start = 0; start < pages.size(); start += columns) {
            LinearLayout row = new LinearLayout(getContext());
            row.setBaselineAligned(false);
            pageContainer.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            for (int i = start; i < Math.min(pages.size(), start + columns); i++) {
                View page = pages.get(i);
                View caption = captions.get(i);
                detach(page);
                detach(caption);
                LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                // Each cell gets half the gap on every side, so two neighbouring cells are one
                // full gap apart.
                int margin = dimensionPx(R.dimen.zz_ww_material_gap) / 2;
                params.setMargins(margin, margin, margin, margin);
                if (caption == null) {
                    row.addView(page, params);
                } else {
                    // A page with a caption shares one grid cell with it, caption below.
                    LinearLayout cell = new LinearLayout(getContext());
                    cell.setOrientation(LinearLayout.VERTICAL);
                    cell.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT));
                    cell.addView(caption, new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT));
                    row.addView(cell, params);
                    // Caption and page are made visible here because an earlier selectPage may
                    // have set them to GONE.
                    caption.setVisibility(VISIBLE);
                }
                page.setVisibility(VISIBLE);
            }
        }
    }
}
