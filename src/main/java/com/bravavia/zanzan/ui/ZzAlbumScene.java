/*
 * Lays out a scene of three children (banner, world image, character) whose height follows the
 * width, with every child's size and offset scaled from a reference height of 220 units. onMeasure
 * computes and stores sceneHeight and measures each child exactly, and onLayout then reads that
 * stored height, so layout relies on measure having run first.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bravavia.zanzan.R;

/** 专辑场景：横幅、世界图与角色图按场景高度等比布局。 */
public final class ZzAlbumScene extends FrameLayout {

    /**
     * Set by onMeasure and read by onLayout, so both passes use the same scale factor.
     */
    public int sceneHeight;

    public ZzAlbumScene(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int computeSceneHeight(int widthPx, float density) {
        float widthDp = widthPx / density;
        // 按 390:220 随宽度缩放，上限 280dp（宽度 ≥ 600dp 时为 300dp）
        float layoutHeight = widthDp >= 600f ? 300f : 280f;
        // Example: 1080 px at density 3 is 360 dp, so the cap is 840 px; 1080*220/390 = 609.2,
        // which gives 609 px.
        return Math.round(Math.min(widthPx * 220f / 390f, layoutHeight * density));
    }

    /**
     * Forces the child with this id to exactly the given size; a view with that id must exist in
     * the hierarchy.
     */
    public final void measureChildById(int id, int width, int height) {
        View child = findViewById(id);
        child.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public final void layoutChildById(int id, int left, int top) {
        View child = findViewById(id);
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        float scale = sceneHeight / 220f;
        layoutChildById(R.id.zz_album_banner, 0, 0);
        layoutChildById(R.id.zz_world_image, Math.round(24f * scale), Math.round(6f * scale));
        View character = findViewById(R.id.zz_album_character);
        // The character is right-aligned: its left edge is the row width minus the scaled 24-unit
        // margin minus its measured width.
        layoutChildById(R.id.zz_album_character,
                r - l - Math.round(24f * scale) - character.getMeasuredWidth(),
                Math.round(24f * scale));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        sceneHeight = computeSceneHeight(width, getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, sceneHeight);
        float scale = sceneHeight / 220f;
        measureChildById(R.id.zz_album_banner, width, sceneHeight);
        // With sceneHeight 609 the scale is about 2.768, which gives a 365 by 548 world image and
        // a 432 by 498 character.
        measureChildById(R.id.zz_world_image, Math.round(132f * scale), Math.round(198f * scale));
        measureChildById(R.id.zz_album_character, Math.round(156f * scale), Math.round(180f * scale));
    }
}
