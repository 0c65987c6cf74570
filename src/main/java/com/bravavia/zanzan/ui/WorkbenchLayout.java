/*
 * Lays out a workbench view inside a horizontally scrolling rail, places one label view over each
 * tile the workbench reports, and stacks an optional footer under the rail. onMeasure writes the
 * scroll content's width into ScrollContent.contentWidth before measuring the rail, because
 * ScrollContent.onMeasure reads that field. ScrollContent then asks the workbench, cast to
 * TileBoundsProvider, for each label's tile rectangle in both measure and layout, so the label at
 * list index i sits over tile i.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * 工作区布局：可横向滚动的目的地栏包含工作区视图及其上的标签，下方可放置底部信息。
 */
public final class WorkbenchLayout extends ViewGroup {

    public final View workbench;
    public final DragScrollView rail;
    public final ScrollContent content;
    public final ArrayList<TextView> labels = new ArrayList<>();
    public TextView footer;

    /**
     * The workbench must implement this whenever labels exist, since ScrollContent casts it; the
     * rectangle is in the coordinates of a board of the given width.
     */
    public interface TileBoundsProvider {
        RectF getTileBounds(int index, int boardWidth);
    }

    public WorkbenchLayout(Context context, View workbenchView,
            Predicate<DragController.DragPayload> canDropAt) {
        super(context);
        workbench = workbenchView;
        setTag("wl-workbench");
        rail = new DragScrollView(context, canDropAt);
        rail.setTag("wl-destination-rail");
        rail.setHorizontalScrollBarEnabled(true);
        rail.setFillViewport(true);
        rail.setOverScrollMode(View.OVER_SCROLL_NEVER);
        content = new ScrollContent(context);
        content.addView(workbenchView);
        rail.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(rail);
    }

    /**
     * A view that already has a parent cannot be added again, so it is detached first; any
     * previous footer is removed so only one is attached.
     */
    public void setFooter(TextView footerView) {
        if (footerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) footerView.getParent()).removeView(footerView);
        }
        if (footer != null) removeView(footer);
        footer = footerView;
        addView(footer);
    }

    public void addLabel(TextView label) {
        if (label.getParent() instanceof ViewGroup) {
            ((ViewGroup) label.getParent()).removeView(label);
        }
        // Background and padding are dropped so the text fills the exact tile rectangle it is
        // measured to.
        label.setBackground(null);
        label.setPadding(0, 0, 0, 0);
        labels.add(label);
        content.addView(label);
    }

    public void clearLabels() {
        for (TextView label : labels) {
            // Moving the text into the content description keeps it for accessibility while the
            // tile shows blank; the length check stops a second call from overwriting it with an
            // empty string.
            if (label.length() > 0) label.setContentDescription(label.getText());
            label.setText("");
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // At least one destination, so content is never narrower than one target width. With width
        // 360, five labels and target 96, contentWidth is 480 and the rail scrolls 120px; with no
        // labels it is max(360, 96).
        int destinations = Math.max(1, labels.size());
        float fontScale = getResources().getConfiguration().fontScale;
        // Font scales above 1.4 use the larger per-destination width.
        int targetDp = fontScale > 1.4f ? R.dimen.zz_word_destination_large : R.dimen.zz_word_destination;
        int targetWidth = getResources().getDimensionPixelSize(targetDp);
        content.contentWidth = Math.max(width, destinations * targetWidth);
        rail.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int footerHeight = 0;
        if (footer != null) {
            footer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            footerHeight = footer.getMeasuredHeight();
        }
        setMeasuredDimension(width, rail.getMeasuredHeight() + footerHeight);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        rail.layout(0, 0, getWidth(), rail.getMeasuredHeight());
        // The footer takes whatever height remains below the rail.
        if (footer != null) footer.layout(0, rail.getMeasuredHeight(), getWidth(), getHeight());
    }

    public final class ScrollContent extends ViewGroup {

        /**
         * Written by the outer onMeasure before each rail measurement and used as this view's
         * measured width.
         */
        public int contentWidth;

        public ScrollContent(Context context) {
            super(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = contentWidth;
            workbench.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(width, workbench.getMeasuredHeight());
            for (int i = 0; i < labels.size(); i++) {
                RectF bounds = ((TileBoundsProvider) workbench).getTileBounds(i, width);
                // Labels are measured exactly to the tile size, rounded to whole pixels.
                labels.get(i).measure(
                        MeasureSpec.makeMeasureSpec(Math.round(bounds.width()), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.round(bounds.height()), MeasureSpec.EXACTLY));
            }
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            workbench.layout(0, 0, getWidth(), getHeight());
            for (int i = 0; i < labels.size(); i++) {
                TextView label = labels.get(i);
                // Uses the laid-out width, so the rectangles match those from the measure pass
                // when this view is laid out at its measured width.
                RectF bounds = ((TileBoundsProvider) workbench).getTileBounds(i, getWidth());
                int left = Math.round(bounds.left);
                int top = Math.round(bounds.top);
                label.layout(left, top, left + label.getMeasuredWidth(), top + label.getMeasuredHeight());
            }
        }
    }
}
