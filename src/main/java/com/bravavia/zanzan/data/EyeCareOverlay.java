/*
 * Puts a tinted, see-through view over an Activity's content to reflect three stored switches: eye
 * mode, blue-light adjustment and night dimming. The switches are read and written through
 * SuperDataMan, and initDefaults writes false for any switch not yet stored. applyOverlay asks
 * overlayColor for one ARGB colour, then adds, recolours or removes the tagged view found by
 * findOverlay. The colour blends a warm tint with black, and dimming is stronger from 19:00 to
 * 07:00.
 */
package com.bravavia.zanzan.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tormevex.stat.util.SharedPreferencesHelper;
import com.tormevex.base.http.SuperDataMan;

import java.util.Calendar;

/**
 * 护眼滤镜：根据护眼相关开关（护眼模式 / 蓝光调整 / 夜间变暗），
 * 在 Activity 的 content 顶层叠加一层半透明滤镜。
 */
public final class EyeCareOverlay {

    /** 护眼功能总开关。 */
    public static final boolean ENABLED = false;

    /** 护眼相关三个开关的偏好键名。 */
    public static final String KEY_EYE_MODE = "gdn_set_eye_mode";
    public static final String KEY_BLUE_LIGHT = "gdn_set_bluelight";
    public static final String KEY_NIGHT_DARK = "gdn_set_night_dark";

    /** 护眼时长设置键（分钟），默认 20。 */
    public static final String KEY_REST_MINUTES = "gdn_set_rest_min";

    /**
     * 护眼开关枚举，每个枚举值持有对应的偏好键名；未写过的开关视为关闭。
     */
    public enum EyeCareMode {
        EYE(KEY_EYE_MODE),
        BLUE_LIGHT(KEY_BLUE_LIGHT),
        NIGHT_DARK(KEY_NIGHT_DARK);

        private final String key;

        EyeCareMode(String key) { this.key = key; }

        /** 所有护眼枚举，按声明顺序。 */
        public static EyeCareMode[] allModes() {
            // Same order as values(), built as a new array on each call.
            return new EyeCareMode[]{EYE, BLUE_LIGHT, NIGHT_DARK};
        }

        /** 该枚举对应 SP 键名。 */
        public static String keyOf(EyeCareMode mode) {
            return mode.key;
        }
    }

    /** 护眼模式滤镜强度（≈9%）。 */
    private static final float EYE_FRAC = 0.09F;
    /** 蓝光调整滤镜强度（≈20%）及其暖色 RGB。 */
    private static final float BLUE_FRAC = 0.2F;
    private static final int BLUE_R = 255;
    private static final int BLUE_G = 168;
    private static final int BLUE_B = 86;
    /** 夜间变暗：夜间时段 ≈45%，其余时段 ≈30%。 */
    private static final float NIGHT_DARK_FRAC = 0.45F;
    private static final float DAY_DARK_FRAC = 0.3F;

    /** 给滤镜层赋的 tag，用于在 content 中找到自己以便替换。 */
    public static final Object OVERLAY_TAG = "gdn_eyecare_overlay";

    /**
     * 为尚未写过的护眼开关写入默认值 false。
     */
    public static void initDefaults(Context context) {
        if (context == null) return;
        SharedPreferences sp = SharedPreferencesHelper.getSharedPreferences(context.getApplicationContext());
        // The editor is created lazily, so nothing is written when every key already exists.
        SharedPreferences.Editor editor = null;
        for (EyeCareMode mode : EyeCareMode.values()) {
            if (!sp.contains(EyeCareMode.keyOf(mode))) {
                if (editor == null) editor = sp.edit();
                editor.putBoolean(EyeCareMode.keyOf(mode), false);
            }
        }
        if (editor != null) editor.apply();
    }

    /** 指定护眼开关是否开启（默认关闭）。 */
    public static boolean isModeOn(EyeCareMode mode) {
        // A null mode counts as off rather than throwing.
        return mode != null && SuperDataMan.getPref(EyeCareMode.keyOf(mode), false);
    }

    /** 夜间时段：19:00–次日07:00。 */
    public static boolean isNightHour() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 19 to 23 and 0 to 6 count as night; 7:00 through 18:59 count as day.
        return h >= 19 || h < 7;
    }

    /** 护眼时长（分钟），默认 20。 */
    public static int getRestMinutes() {
        return SuperDataMan.getPref(KEY_REST_MINUTES, 20);
    }

    /** 设置指定护眼开关。 */
    public static void setMode(EyeCareMode mode, boolean enabled) {
        if (mode == null) return;
        SuperDataMan.savePref(EyeCareMode.keyOf(mode), enabled);
    }

    /**
     * 按当前护眼开关刷新透明滤镜层。
     * 所有开关都关则移除滤镜，否则按组合生成半透明覆盖层。
     */
    public static void applyOverlay(Activity activity) {
        if (activity == null) return;
        // The overlay goes into the android.R.id.content frame, so it covers the app's content
        // view.
        ViewGroup decor = (ViewGroup) activity.findViewById(android.R.id.content);
        if (decor == null) return;

        int overlayColor = overlayColor();
        View overlay = findOverlay(decor);

        if (overlayColor != 0) {
            if (overlay == null) {
                overlay = new View(activity);
                overlay.setTag(OVERLAY_TAG);
                // Neither clickable nor focusable, so touches and focus reach the views
                // underneath.
                overlay.setClickable(false);
                overlay.setFocusable(false);
                overlay.setFocusableInTouchMode(false);
                // FrameLayout params make the overlay fill the whole content area.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                decor.addView(overlay, lp);
            }
            // 每次刷新都把滤镜顶到最上层
            overlay.bringToFront();
            // Recoloured on every call, so a switch change or a move between day and night hours
            // shows on the next refresh.
            overlay.setBackgroundColor(overlayColor);
        } else if (overlay != null) {
            // A colour of 0 means every switch is off, so the view is removed rather than left
            // transparent.
            decor.removeView(overlay);
        }
    }

    /**
     * 按三个开关计算滤镜颜色：
     * - 护眼模式 / 蓝光调整 → 暖色（蓝光调整优先、更浓）。
     * - 夜间变暗 → 叠黑，夜间时段更深。
     * 返回 0 表示保持原样（全关闭，不叠加）。
     */
    public static int overlayColor() {
        boolean eye = isModeOn(EyeCareMode.EYE);
        boolean blue = isModeOn(EyeCareMode.BLUE_LIGHT);
        boolean dark = isModeOn(EyeCareMode.NIGHT_DARK);
        // 暖色强度：蓝光调整优先于护眼模式；叠黑时按剩余比例缩小。
        float blueFrac = blue ? BLUE_FRAC : (eye ? EYE_FRAC : 0f);
        // 夜间变暗：夜间时段更深。
        float darkFrac = dark ? (isNightHour() ? NIGHT_DARK_FRAC : DAY_DARK_FRAC) : 0f;
        float blackRemaining = 1f - darkFrac;
        // Blue light with night dimming at night gives darkFrac 0.45, blackRemaining 0.55 and
        // blackFrac 0.2 × 0.55 + 0.45 = 0.56, so alpha is round(255 × 0.56) = 143.
        float blackFrac = blueFrac * blackRemaining + darkFrac;
        // Only when all three switches are off does this return 0, the value applyOverlay uses to
        // remove the view.
        if (blackFrac <= 0f) return 0;
        // 白色成分为 0，颜色只由黑+暖色决定。
        float whiteFrac = 0f;
        // Each channel is the tint's share of the total: in that example red is 255 × 0.11 / 0.56
        // ≈ 50, green ≈ 33 and blue ≈ 17; with dimming alone all three are 0, giving translucent
        // black.
        float r = ((0 * blackFrac)
                + (BLUE_R * blueFrac * blackRemaining)
                + (255 * whiteFrac)) / blackFrac;
        float g = ((0 * blackFrac)
                + (BLUE_G * blueFrac * blackRemaining)
                + (255 * whiteFrac)) / blackFrac;
        float b = ((0 * blackFrac)
                + (BLUE_B * blueFrac * blackRemaining)
                + (255 * whiteFrac)) / blackFrac;
        return Color.argb(Math.round(255 * blackFrac),
                Math.round(r), Math.round(g), Math.round(b));
    }

    /**
     * Scans direct children from last to first, so the topmost tagged view is returned, or null
     * when none carries the tag.
     */
    public static View findOverlay(ViewGroup decor) {
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            View child = decor.getChildAt(i);
            if (OVERLAY_TAG.equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }
}
