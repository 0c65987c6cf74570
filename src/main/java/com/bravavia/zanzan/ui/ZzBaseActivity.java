/*
 * Base for the app's sub-pages. onCreate lets content draw under the status and navigation bars,
 * and subclasses then pad the views that must clear them. Every padding helper calls
 * applyInsetPadding, which stores each view's original padding in a weak map and installs one
 * insets listener per view, so repeated or mixed top and bottom calls stay consistent.
 * getStatusBarHeight prefers live window insets and falls back to the platform dimension.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bravavia.zanzan.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 子页面基类：内容铺到状态栏和导航栏下，由各页把系统栏高度加到需要避让的视图上。
 */
public class ZzBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on content sits under the system bars, so any view that must stay clear of
        // them needs applyStatusBarPadding or applyBottomInsetPadding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }

    /** 状态栏高度：窗口已有 insets 时取其值，否则取系统尺寸。 */
    public int getStatusBarHeight() {
        View decor = getWindow().getDecorView();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
        // Insets are null before the decor view is attached, and the top can still read 0 early
        // on; both cases fall through to the resource lookup, which yields 0 if the dimension is
        // missing.
        if (insets != null) {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            if (top > 0) return top;
        }
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
    }

    public int statusBarHeight() {
        return getStatusBarHeight();
    }

    public int getTopInset() {
        return getStatusBarHeight();
    }

    /** 在视图原有上内边距之上加状态栏高度，重复调用不叠加。 */
    public void applyStatusBarPadding(View view) {
        applyInsetPadding(view, true);
    }

    public void applyTopInset(View view) {
        applyInsetPadding(view, true);
    }

    /** 在视图原有下内边距之上加导航栏高度，重复调用不叠加。 */
    public void applyBottomInsetPadding(View view) {
        applyInsetPadding(view, false);
    }

    public void applyNavigationBarPadding(View view) {
        applyInsetPadding(view, false);
    }

    /** 每个视图记下原始内边距和要避让的边（上/下），同一视图两边都要时由一个监听器一起处理。 */
    private final Map<View, int[]> insetTargets = new WeakHashMap<>();

    private void applyInsetPadding(View view, boolean top) {
        if (view == null) return;
        // The array holds the original top padding, the original bottom padding, a top flag and a
        // bottom flag. It is captured only on the first call, so the bar height is always added to
        // the original value: a top padding of 8px with a 60px bar gives 68px on every call, not
        // 128px.
        int[] target = insetTargets.get(view);
        if (target == null) {
            target = new int[]{view.getPaddingTop(), view.getPaddingBottom(), 0, 0};
            insetTargets.put(view, target);
        }
        target[top ? 2 : 3] = 1;
        final int[] state = target;
        // Setting a listener replaces any earlier one on this view, so this single listener reads
        // the shared array and pads both flagged edges; unflagged edges keep their current
        // padding.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            int statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            int navigationBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            v.setPadding(v.getPaddingLeft(), state[2] == 1 ? state[0] + statusTop : v.getPaddingTop(),
                    v.getPaddingRight(), state[3] == 1 ? state[1] + navigationBottom : v.getPaddingBottom());
            return insets;
        });
        // Requests a fresh insets pass so the padding applies even if insets were already
        // dispatched.
        ViewCompat.requestApplyInsets(view);
    }

    /** 打开目标页并关闭当前页。 */
    public void launchAndFinish(Intent intent) {
        startActivity(intent);
        finish();
    }

    public final CustomDialog showVipRequired() {
        return new CustomDialog.Builder(this).setTitle(R.string.zz_world_vip)
                .setMessage(R.string.zz_album_vip_required)
                .setPositiveButton(R.string.zz_album_open_vip,
                        (d, which) -> startActivity(new Intent(this, ZzVipCenterActivity.class)))
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
