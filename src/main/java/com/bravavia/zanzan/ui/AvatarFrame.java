/*
 * Wraps one content view in a frame that caps the view's width and, on a fixed set of activity
 * types, paints a forest footer over it. The constructor decides once whether to decorate. If it
 * does, it pads the child's bottom, tints the navigation bar and creates the footer renderer, and
 * in every case it sets the background and adds the child. dispatchDraw paints the footer after
 * the children, and onMeasure rewrites the child's layout width before each measure pass. The
 * world screen's album route gets neither the decoration nor the width cap.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravavia.zanzan.R;

public final class AvatarFrame extends FrameLayout
{
    /**
     * Width cap in pixels that onMeasure applies to the child, except on the world screen's album
     * route.
     */
    public final int maxWidth;
    /**
     * Footer painter, or null when the host is not decorated; dispatchDraw checks for null before
     * drawing.
     */
    public final ForestFooterRenderer decorator;

    public AvatarFrame(Context context, View child, int contentWidth)
    {
        super(context);
        maxWidth = contentWidth;
        boolean world = context instanceof ZzWorldActivity;
        boolean course = context instanceof ZzAudioPlayerActivity
                || context instanceof ZzFavoritesActivity
                || context instanceof ZzCacheActivity
                || context instanceof ZzTopicDetailActivity
                || context instanceof ZzCourseCenterActivity
                || context instanceof ZzCourseDetailActivity
                || context instanceof ZzLessonDetailActivity
                || context instanceof ZzSearchActivity
                || context instanceof ZzHistoryActivity
                || context instanceof ZzNotifyActivity
                || context instanceof ZzReadingActivity
                || context instanceof ZzWordbookActivity
                || context instanceof ZzCategoryActivity
                || context instanceof ZzHomeMoreActivity
                || context instanceof ZzDownloadActivity;
        // The album route of the world screen is never decorated.
        boolean decorated = (world || course)
                && !(world && "album".equals(((Activity)context).getIntent().getStringExtra("route")));
        // The renderer exists only when decorated, so the null check in dispatchDraw is what turns
        // the footer off.
        decorator = decorated ? new ForestFooterRenderer(context) : null;
        // The color is set in a posted task that runs later on the view's message queue, not
        // during construction; dark mode picks the paper color and light mode the light wood
        // color.
        if (decorated && context instanceof Activity)
            post(() -> ((Activity)context).getWindow().setNavigationBarColor(context.getColor(ThemeHelper.isDarkNow(context) ? R.color.zz_cottage_paper : R.color.zz_forest_wood_light)));
        // Adds the footer space below the child's existing bottom padding, so its content ends
        // above the area the footer is drawn over.
        if (decorated)
            child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), child.getPaddingBottom() + getResources().getDimensionPixelSize(R.dimen.zz_forest_footer_space));
        setBackgroundResource(R.drawable.zz_finish_page);
        // Horizontal centering gives equal side margins when onMeasure makes the child narrower
        // than the frame.
        addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        // Children draw first, so the footer lands on top of them.
        super.dispatchDraw(canvas);
        if (decorator != null)
            decorator.draw(canvas, this, getChildAt(0));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int available = MeasureSpec.getSize(widthMeasureSpec);
        // Example: with 1200 px available and maxWidth 720, the child gets 720; on the album route
        // the limit equals the available width, so the child spans all 1200.
        int limit = getContext() instanceof ZzWorldActivity && "album".equals(((Activity)getContext()).getIntent().getStringExtra("route")) ? available : maxWidth;
        ((FrameLayout.LayoutParams)getChildAt(0).getLayoutParams()).width = Math.min(available, limit);
        // The child's width must be written before super.onMeasure, which reads the layout params
        // when it measures the child.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
