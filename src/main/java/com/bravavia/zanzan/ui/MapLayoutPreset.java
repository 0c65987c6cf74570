/*
 * Holds four fixed layout presets and picks one by screen aspect ratio. Each preset pairs a
 * base-map drawable with fraction arrays for the world cards and other map elements. Width-based
 * resolution is delegated to WorldThemes together with the preset's drawable.
 */
package com.bravavia.zanzan.ui;

import com.bravavia.zanzan.R;

/**
 * 按画面宽高比选用的地图布局预设:底图资源、底图宽高比,以及各区域与元素在底图上的相对坐标。
 */
public final class MapLayoutPreset {

    /** 世界卡片的 View ID,顺序与 regions 一一对应。 */
    public static final int[] worldIds = {
            R.id.zz_world_invite, R.id.zz_world_theatre, R.id.zz_world_story,
            R.id.zz_world_english, R.id.zz_world_match, R.id.zz_world_topics
    };

    // —— 宽屏（约 1.6:1） ——
    public static final MapLayoutPreset WIDE = new MapLayoutPreset(
            R.drawable.zz_map_pad_wide, 1.5987903f,
            new float[][]{
                    { 0.150f, 0.170f, 0.400f, 0.285f },
                    { 0.090f, 0.300f, 0.400f, 0.610f },
                    { 0.430f, 0.200f, 0.585f, 0.425f },
                    { 0.615f, 0.225f, 0.910f, 0.710f },
                    { 0.245f, 0.775f, 0.365f, 0.900f },
                    { 0.635f, 0.780f, 0.800f, 0.920f }
            },
            new float[]{ 0.100f, 0.190f, 0.880f, 0.180f },
            new float[]{ 0.536f, 0.238f },
            new float[]{ 0.944f, 0.330f },
            new float[]{ 0.100f, 0.750f },
            new float[]{ 0.880f, 0.820f },
            new float[]{ 0.240f, 0.500f, 0.505f, 0.327f, 0.765f, 0.480f },
            new float[]{ 0.490f, 0.920f, 0.160f }
    );

    // —— 横向（约 4:3） ——
    public static final MapLayoutPreset LANDSCAPE = new MapLayoutPreset(
            R.drawable.zz_map_pad_land, 4f / 3f,
            new float[][]{
                    { 0.160f, 0.200f, 0.405f, 0.300f },
                    { 0.100f, 0.345f, 0.395f, 0.610f },
                    { 0.440f, 0.245f, 0.590f, 0.435f },
                    { 0.605f, 0.275f, 0.910f, 0.700f },
                    { 0.240f, 0.765f, 0.370f, 0.875f },
                    { 0.640f, 0.785f, 0.815f, 0.910f }
            },
            new float[]{ 0.120f, 0.190f, 0.880f, 0.180f },
            new float[]{ 0.536f, 0.280f },
            new float[]{ 0.949f, 0.385f },
            new float[]{ 0.100f, 0.745f },
            new float[]{ 0.870f, 0.820f },
            new float[]{ 0.250f, 0.510f, 0.510f, 0.350f, 0.760f, 0.510f },
            new float[]{ 0.490f, 0.920f, 0.190f }
    );

    // —— 竖向（约 3:4） ——
    public static final MapLayoutPreset PORTRAIT = new MapLayoutPreset(
            R.drawable.zz_map_pad_portrait, 9f / 12f,
            new float[][]{
                    { 0.135f, 0.160f, 0.540f, 0.255f },
                    { 0.060f, 0.285f, 0.530f, 0.500f },
                    { 0.585f, 0.185f, 0.820f, 0.350f },
                    { 0.500f, 0.395f, 0.985f, 0.755f },
                    { 0.040f, 0.810f, 0.255f, 0.930f },
                    { 0.690f, 0.870f, 0.970f, 0.960f }
            },
            new float[]{ 0.110f, 0.160f, 0.870f, 0.166f },
            new float[]{ 0.752f, 0.219f },
            new float[]{ 0.940f, 0.320f },
            new float[]{ 0.080f, 0.675f },
            new float[]{ 0.880f, 0.840f },
            new float[]{ 0.290f, 0.425f, 0.700f, 0.285f, 0.740f, 0.600f },
            new float[]{ 0.440f, 0.930f, 0.240f }
    );

    // —— 竖向长屏（约 0.63） ——
    public static final MapLayoutPreset TALL = new MapLayoutPreset(
            R.drawable.zz_map_pad_tall, 0.6254729f,
            new float[][]{
                    { 0.100f, 0.145f, 0.540f, 0.240f },
                    { 0.040f, 0.295f, 0.540f, 0.500f },
                    { 0.560f, 0.175f, 0.820f, 0.330f },
                    { 0.480f, 0.385f, 0.985f, 0.730f },
                    { 0.020f, 0.810f, 0.240f, 0.920f },
                    { 0.690f, 0.855f, 0.970f, 0.955f }
            },
            new float[]{ 0.105f, 0.140f, 0.890f, 0.140f },
            new float[]{ 0.746f, 0.200f },
            new float[]{ 0.960f, 0.285f },
            new float[]{ 0.070f, 0.600f },
            new float[]{ 0.880f, 0.815f },
            new float[]{ 0.280f, 0.385f, 0.690f, 0.234f, 0.720f, 0.573f },
            new float[]{ 0.360f, 0.910f, 0.290f }
    );

    /**
     * Drawable of the base map; toPixels and toPixelsFlagged pass it on to WorldThemes.
     */
    public final int drawableRes;
    /** 底图宽高比。 */
    public final float aspectRatio;
    /**
     * One row of four fractions per world card, read in worldIds order; each of the four presets
     * has six rows, matching the six ids.
     */
    public final float[][] regions;
    /**
     * The arrays from here down have the same lengths in all four presets: title four values,
     * subtitle, board, button and footer two each, tag six and extra three.
     */
    public final float[] titleRegion;
    public final float[] subtitleRegion;
    public final float[] boardRegion;
    public final float[] buttonRegion;
    public final float[] footerRegion;
    public final float[] tagRegion;
    public final float[] extraRegion;

    /**
     * The arrays are kept by reference as passed, so anyone reading a static preset gets the very
     * instances built above.
     */
    public MapLayoutPreset(int drawableRes, float aspectRatio,
            float[][] regions, float[] titleRegion, float[] subtitleRegion,
            float[] boardRegion, float[] buttonRegion, float[] footerRegion,
            float[] tagRegion, float[] extraRegion) {
        this.drawableRes = drawableRes;
        // The presets pass WIDE 1.599, LANDSCAPE 4/3 = 1.333, PORTRAIT 9/12 = 0.75 and TALL 0.625,
        // and forAspectRatio's thresholds fall between these neighbours.
        this.aspectRatio = aspectRatio;
        this.regions = regions;
        this.titleRegion = titleRegion;
        this.subtitleRegion = subtitleRegion;
        this.boardRegion = boardRegion;
        this.buttonRegion = buttonRegion;
        this.footerRegion = footerRegion;
        this.tagRegion = tagRegion;
        this.extraRegion = extraRegion;
    }

    /**
     * 按宽高比分段挑选布局预设。
     */
    public static MapLayoutPreset forAspectRatio(float ratio) {
        // 1.45 lies between LANDSCAPE's 1.333 and WIDE's 1.599, so a 16:9 screen (1.78) or a 16:10
        // screen (1.6) gets WIDE.
        if (ratio >= 1.45f) return WIDE;
        // A 4:3 screen gets LANDSCAPE here, and so does a square one, since a ratio of exactly 1.0
        // passes this test.
        if (ratio >= 1.00f) return LANDSCAPE;
        // 3:4 = 0.75 gives PORTRAIT, while 9:16 = 0.5625 falls through to TALL.
        if (ratio >= 0.70f) return PORTRAIT;
        // NaN fails every comparison above and also lands here.
        return TALL;
    }

    /**
     * Returns whatever WorldThemes.resolvePadMap computes from the width and this preset's
     * drawable; nothing is cached here.
     */
    public int toPixels(int width) {
        return WorldThemes.resolvePadMap(width, drawableRes);
    }

    /**
     * Same as toPixels, but resolved through resolveNightPadMap with flag passed through
     * unchanged.
     */
    public int toPixelsFlagged(int width, boolean flag) {
        return WorldThemes.resolveNightPadMap(width, drawableRes, flag);
    }
}
