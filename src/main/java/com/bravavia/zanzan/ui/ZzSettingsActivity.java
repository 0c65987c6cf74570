/*
 * Builds the settings screen by tying each switch and row to stored preferences, the eye-care
 * overlay, retention reminders or another screen. Each switch takes its starting state from
 * storage, and its listener writes every change straight back, so the switch and the stored value
 * stay in step. Turning notifications on may start a runtime permission request; the answer
 * arrives in onRequestPermissionsResult, which can turn the switch back off. The rest-reminder and
 * cache rows are relabelled by refresh methods that run at creation and again after each action on
 * them, using static helpers that walk the cache directories.
 */
package com.bravavia.zanzan.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.data.EyeCareOverlay;


import java.io.File;
import java.util.Locale;

public class ZzSettingsActivity extends ZzBaseActivity {

    /** 设置项偏好键 */
    public static final String KEY_AUTOPLAY = "gdn_set_autoplay";
    /**
     * Read and written through SuperDataMan; the three playback keys bound in onCreate default to
     * true when nothing is stored yet.
     */
    public static final String KEY_SUBTITLE = "gdn_set_subtitle";
    public static final String KEY_FLOAT_AUDIO = "gdn_set_float_audio";
    public static final String KEY_BGM = "gdn_set_bgm";
    public static final String KEY_SOUND_FX = "gdn_set_sound_fx";

    /** 连续观看休息提醒分钟数；0 = 关闭 */
    public static final String KEY_REST_MIN = "gdn_set_rest_min";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.bravavia.zanzan.R.layout.zz_activity_settings);
        // 头部：标题 + 副标题
        ToolbarHelper.showHeader(this,
                com.bravavia.zanzan.R.string.zz_ui_activity_settings_label,
                com.bravavia.zanzan.R.string.zz_ps_settings_subtitle);
        // Each row below is looked up by id, and the helpers skip any id missing from the layout,
        // so a layout without a row still opens.
        applyBottomInsetPadding(findViewById(com.bravavia.zanzan.R.id.zz_ps_scroll));

        // 设置分组卡片布局
        GridLayout settingsGroups = findViewById(com.bravavia.zanzan.R.id.zz_ps_settings_groups);
        GridColumnLayouts.bindColumns(settingsGroups);

        findViewById(com.bravavia.zanzan.R.id.btn_back).setOnClickListener(v -> finish());
        // 外观模式：刷新副标题，点击弹出模式选择
        ThemeHelper.refreshModeSummary(this);
        findViewById(com.bravavia.zanzan.R.id.zz_appearance).setOnClickListener(v -> ThemeHelper.showModeDialog(this));
        // ===== 外观（画面滤镜）=====
        bindEffectSwitch(com.bravavia.zanzan.R.id.sw_eye_mode, EyeCareOverlay.EyeCareMode.EYE);
        bindEffectSwitch(com.bravavia.zanzan.R.id.sw_bluelight, EyeCareOverlay.EyeCareMode.BLUE_LIGHT);
        bindEffectSwitch(com.bravavia.zanzan.R.id.sw_night_dark, EyeCareOverlay.EyeCareMode.NIGHT_DARK);
        // ===== 播放 =====
        bindPrefSwitch(com.bravavia.zanzan.R.id.sw_autoplay, KEY_AUTOPLAY, true);
        bindPrefSwitch(com.bravavia.zanzan.R.id.sw_subtitle, KEY_SUBTITLE, true);
        bindPrefSwitch(com.bravavia.zanzan.R.id.sw_audio, KEY_FLOAT_AUDIO, true);

        // ===== 通知 =====
        bindPushSwitch();

        // ===== 观看健康 =====
        bindClickRow(com.bravavia.zanzan.R.id.row_rest_remind, this::showRestRemindDialog);
        // Called here once so the subtitle shows the stored or default value before the user opens
        // the dialog.
        refreshRestRemind();

        // ===== 通用 =====
        // 清除缓存：清空缓存目录，刷新副标题为当前占用
        bindClickRow(com.bravavia.zanzan.R.id.row_clear_cache, this::clearCache);
        refreshCacheSize();
        // 关于应用：独立页
        bindClickRow(com.bravavia.zanzan.R.id.row_about, () ->
                startActivity(new Intent(this, ZzAboutActivity.class)));
        // 版本号从包信息取
        TextView tvVersion = findViewById(com.bravavia.zanzan.R.id.tv_version);
        if (tvVersion != null) {
            // A missing version name falls back to 1.0, giving "v1.0 ›".
            tvVersion.setText("v" + getAppVersion() + " ›");
        }
        // 协议与隐私相关网页；「撤回隐私协议同意」见 showRevokePrivacyDialog
        bindClickRow(com.bravavia.zanzan.R.id.row_agreement, () -> openWebPage(
                "用户协议",
                "https://api.app.example/gdnserver/user-agreement.html"));
        bindClickRow(com.bravavia.zanzan.R.id.row_privacy, () -> openWebPage(
                "隐私政策",
                "https://api.app.example/gdnserver/privacy-policy.html"));
        bindClickRow(com.bravavia.zanzan.R.id.row_child_privacy, () -> openWebPage(
                "儿童隐私保护政策",
                "https://api.app.example/gdnserver/children-privacy.html"));
        bindClickRow(com.bravavia.zanzan.R.id.row_third_party, () -> openWebPage(
                "第三方信息共享清单",
                "https://api.app.example/gdnserver/third-party-sharing-list.html"));
        bindClickRow(com.bravavia.zanzan.R.id.row_personal_info, () -> openWebPage(
                "个人信息与权限清单",
                "https://api.app.example/gdnserver/personal-information-collection-list.html"));
        bindClickRow(com.bravavia.zanzan.R.id.row_revoke_privacy_consent, this::showRevokePrivacyDialog);
    }

    /**
     * 效果开关：开=启用该模式，关=停用；随后刷新叠加层。
     */
    public final void bindEffectSwitch(int switchResId, final EyeCareOverlay.EyeCareMode mode) {
        Switch sw = findViewById(switchResId);
        // The overlay's own stored mode state is the source of truth, so the switch only mirrors
        // it and then re-applies the overlay after every change.
        if (sw == null) return;
        sw.setChecked(EyeCareOverlay.isModeOn(mode));
        sw.setOnCheckedChangeListener((b, isChecked) -> {
            EyeCareOverlay.setMode(mode, isChecked);
            EyeCareOverlay.applyOverlay(this);
        });
    }

    private void bindPrefSwitch(int switchResId, final String prefKey, boolean def) {
        Switch sw = findViewById(switchResId);
        if (sw == null) return;
        // When no preference is stored yet, def sets the initial state; after the first toggle the
        // saved value wins.
        sw.setChecked(SuperDataMan.getPref(prefKey, def));
        sw.setOnCheckedChangeListener((b, isChecked) -> SuperDataMan.savePref(prefKey, isChecked));
    }

    /**
     * 推送总开关：
     *  - 开 → 校验/申请通知权限，并注册留存提醒；拒绝则回退开关并 toast 提示
     *  - 关 → 取消提醒
     */
    public final void bindPushSwitch() {
        Switch sw = findViewById(com.bravavia.zanzan.R.id.sw_push);
        if (sw == null) return;
        // The push preference defaults to on, so a fresh install shows the switch enabled without
        // asking for permission until it is toggled.
        sw.setChecked(SuperDataMan.getPref("gdn_set_push", true));
        sw.setOnCheckedChangeListener((b, isChecked) -> {
            // The choice is saved before the permission check, so it stays on unless
            // onRequestPermissionsResult later reverses it.
            SuperDataMan.savePref("gdn_set_push", isChecked);
            if (!isChecked) {
                ZzRetentionReminder.cancelReminders(this);
                return;
            }
            // 开启：校验权限，未授予则 runtime 申请（结果见 onRequestPermissionsResult）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request code here matches REQ_NOTIF_PERM, which is how the result is routed
                // to the grant or denial handling below.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        7303);
            }
            // The alarm is scheduled at once even while a permission request is pending; a later
            // grant schedules it again.
            ZzRetentionReminder.scheduleDailyAlarm(this);
        });
    }

    private static final int REQ_NOTIF_PERM = 7303;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_NOTIF_PERM) return;
        // An empty result array, as when the request is interrupted, counts as a denial.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            // 权限已通过，注册提醒
            ZzRetentionReminder.scheduleDailyAlarm(this);
        } else {
            // 拒绝：回退开关，避免开关显示开但实际无法推送
            SuperDataMan.savePref("gdn_set_push", false);
            Switch sw = findViewById(com.bravavia.zanzan.R.id.sw_push);
            // setChecked(false) also fires the switch listener, which saves false again and
            // cancels the reminders, so the denial leaves nothing scheduled.
            if (sw != null) sw.setChecked(false);
            Toast.makeText(this,
                    "通知权限未开启，可稍后在系统设置中允许", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The Runnable is run only on click, so row actions such as openWebPage or dialogs stay lazy.
     */
    private void bindClickRow(int rowResId, final Runnable action) {
        View row = findViewById(rowResId);
        if (row != null) row.setOnClickListener(v -> action.run());
    }

    /** 清空内部与外部缓存目录（保留目录本身），并刷新副标题 */
    public final void clearCache() {
        try {
            // Only the contents are removed; deleteRecursively keeps the top directories
            // themselves.
            deleteRecursively(getCacheDir());
            deleteRecursively(getExternalCacheDir());
        } catch (Exception ignored) { }
        // The size is recounted even after a failure, so the subtitle shows whatever survived a
        // partial delete.
        refreshCacheSize();
        Toast.makeText(this, "缓存已清理", Toast.LENGTH_SHORT).show();
    }

    /** 弹窗选择连续观看休息提醒阈值；选定后持久化并刷新副标题 */
    public final void showRestRemindDialog() {
        // mins and opts are parallel arrays: the tapped index picks the minutes, e.g. which = 3
        // stores 30 and refreshRestRemind then shows "每 30 分钟 ›".
        final int[] mins = {0, 15, 20, 30, 45};
        CharSequence[] opts = {"关闭", "每 15 分钟", "每 20 分钟", "每 30 分钟", "每 45 分钟"};
        new CustomDialog.Builder(this)
                .setTitle("连续观看休息提醒")
                .setItems(opts, (d, which) -> {
                    SuperDataMan.savePref(KEY_REST_MIN, mins[which]);
                    refreshRestRemind();
                })
                .show();
    }

    public final void refreshRestRemind() {
        TextView tv = findViewById(com.bravavia.zanzan.R.id.tv_rest_remind);
        if (tv == null) return;
        // With no stored value the default is 20 minutes; zero or less is shown as off.
        int m = SuperDataMan.getPref(KEY_REST_MIN, 20);
        tv.setText(m <= 0 ? "关闭 ›" : "每 " + m + " 分钟 ›");
    }

    /** 应用版本号，取不到时为 1.0 */
    private String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }

    /** 打开 H5 协议页 */
    private void openWebPage(String title, String url) {
        // The title and url travel as extras under the keys "title" and "url".
        Intent intent = new Intent(this, ZzWebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * 撤回隐私协议同意：确认后标记需重新确认隐私协议，并回到启动页。
     */
    public final void showRevokePrivacyDialog() {
        new CustomDialog.Builder(this)
                .setTitle(com.bravavia.zanzan.R.string.settings_revoke_privacy_title)
                .setMessage(com.bravavia.zanzan.R.string.settings_revoke_privacy_message)
                .setPositiveButton(com.bravavia.zanzan.R.string.settings_revoke_privacy_confirm,
                        (dialog, which) -> {
                            // 标记为「需重新确认隐私协议」
                            SuperDataMan.savePref("isShowAgreement", true);
                            Toast.makeText(this, com.bravavia.zanzan.R.string.settings_revoke_privacy_success, Toast.LENGTH_SHORT).show();
                            LogoutNavigator.logoutToSplash(this);
                        })
                .setNegativeButton(com.bravavia.zanzan.R.string.settings_revoke_privacy_cancel, null)
                .show();
    }

    /** 清缓存副标题：统计 cache + externalCache 总占用，显示为"87 MB ›"样式 */
    public final void refreshCacheSize() {
        TextView tv = findViewById(com.bravavia.zanzan.R.id.tv_cache_size);
        if (tv == null) return;
        // getExternalCacheDir can return null when external storage is not available, and
        // getDirSize counts that as 0.
        long total = getDirSize(getCacheDir()) + getDirSize(getExternalCacheDir());
        tv.setText(formatSize(total) + " ›");
    }

    /** 递归删除目录内全部内容（不删目录本身，目录不存在/为 null 则忽略） */
    public static void deleteRecursively(File dir) {
        // A null or non-directory argument is ignored, so the method is safe to call on either
        // cache location.
        if (dir == null || !dir.isDirectory()) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            // Children are emptied before their own delete call, because File.delete fails on a
            // non-empty directory.
            if (k.isDirectory()) deleteRecursively(k);
            //noinspection ResultOfMethodCallIgnored
            k.delete();
        }
    }

    /** 递归累加目录体积（字节）；目录不存在/null 返回 0 */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) return 0L;
        // A plain file is measured directly, so the method works on a file as well as on a
        // directory.
        if (dir.isFile()) return dir.length();
        File[] kids = dir.listFiles();
        if (kids == null) return 0L;
        long size = 0L;
        // Recursion adds nested directories' contents; entries that listFiles cannot read add
        // nothing.
        for (File k : kids) size += k.isDirectory() ? getDirSize(k) : k.length();
        return size;
    }

    /**
     * Converts using 1024 steps: 91,226,112 bytes is 89,088 KB, which is at least 1024, so it
     * becomes 87.0 MB and the subtitle reads "87.0 MB ›".
     */
    private static String formatSize(long bytes) {
        if (bytes <= 0) return "0 KB";
        double kb = bytes / 1024.0;
        // Sizes under 512 bytes round to 0 and also read "0 KB"; values just under 1 MB can show
        // as "1024 KB".
        if (kb < 1024) return Math.round(kb) + " KB";
        double mb = kb / 1024.0;
        // The fixed Chinese locale keeps a dot as the decimal separator whatever the device
        // language.
        if (mb < 1024) return String.format(Locale.CHINA, "%.1f MB", mb);
        double gb = mb / 1024.0;
        return String.format(Locale.CHINA, "%.2f GB", gb);
    }
}
