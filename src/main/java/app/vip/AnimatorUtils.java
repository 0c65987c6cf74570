/*
 * Reports whether the system lets animators run, so callers can skip straight to a resting frame.
 * From API 26 it asks ValueAnimator directly; before that it reads the global animator duration
 * scale, where zero means off.
 */
package app.vip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

public final class AnimatorUtils {

    public static boolean isAnimationEnabled(View view) {
        Context context = view.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ValueAnimator.areAnimatorsEnabled();
        }
        try {
            return Settings.Global.getFloat(
                    context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f
            ) > 0f;
        } catch (RuntimeException ignored) {
            return true;
        }
    }
}
