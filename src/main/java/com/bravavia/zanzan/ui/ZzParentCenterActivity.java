/*
 * A parent settings screen that shows and edits a child's daily viewing limit, along with the
 * logged-in device count, a one-day report summary and three locally stored toggles. onCreate
 * wires the views only after a parent session is confirmed. onResume then refreshes the baby label
 * and the password hint, and calls refreshAll, which starts three independent network loads. Every
 * async callback re-checks that the activity is still alive and that the user or baby id has not
 * changed before it touches views. A duration tap highlights the choice at once, then
 * saveDailyLimit posts it; the `saving` flag and the disabled presets hold off further taps until
 * the reply, and a failure restores the previous index and custom minutes.
 */
package com.bravavia.zanzan.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ApiResponse;
import com.bravavia.zanzan.data.BehaviorLogDatabase;
import com.bravavia.zanzan.data.ControlResponse;
import com.bravavia.zanzan.data.ParentControl;
import com.bravavia.zanzan.data.ParentPassword;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.List;
import java.util.Map;

public class ZzParentCenterActivity extends ZzParentAccountActivity {

    /**
     * Minutes for indices 0 to 2. Index 3 is the custom slot; its 0 is never sent, because
     * saveDailyLimit uses customMinutes whenever the index is 3.
     */
    public static final int[] PRESET_MINUTES = {15, 30, 45, 0};
    public ParentControl control;
    /**
     * selectedIndex starts at 1 (30 minutes), the same fallback applyDailyLimitPreset uses for a
     * non-positive limit. customMinutes 0 means no custom value yet, so the dialog only prefills
     * when it is positive.
     */
    public int selectedIndex = 1, customMinutes = 0;
    public TextView deviceSummaryView, statusView, babyView;
    /**
     * showBlockedThemes does nothing while this is null.
     */
    public TextView blockedThemesView;
    /**
     * Same order as PRESET_MINUTES: 15, 30, 45, then the custom entry at index 3.
     */
    public TextView[] durationViews;
    /**
     * Set while a save is in flight so preset taps are ignored; cleared on every completion.
     */
    public boolean saving;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView when there is no parent session, so none of the view
        // lookups below run.
        if (!ensureParentSession()) {
            return;
        }
        setContentView(R.layout.zz_activity_parent_center);
        ContextUtil.setupProfileScreen(this);
        ToolbarHelper.showHeader(this, R.string.zz_pp_title, R.string.zz_pp_sub);
        applyBottomInsetPadding(findViewById(R.id.zz_pp_scroll));

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        deviceSummaryView = findViewById(R.id.tv_device_summary);
        statusView = findViewById(R.id.parent_status);
        babyView = findViewById(R.id.parent_baby);
        babyView.setOnClickListener(v -> startActivity(new Intent(this, ZzBabyManageActivity.class)));
        // The status view is only made clickable after a load or save failure, so tapping it acts
        // as a retry of every load.
        statusView.setOnClickListener(v -> refreshAll());

        durationViews = new TextView[]{
                findViewById(R.id.dur_15),
                findViewById(R.id.dur_30),
                findViewById(R.id.dur_45),
                findViewById(R.id.dur_custom)
        };

        for (int i = 0; i < durationViews.length; i++) {
            final int index = i;
            durationViews[i].setOnClickListener(v -> {
                // The custom slot opens the dialog instead of selecting at once; the selection
                // only moves to 3 after a positive number is confirmed.
                if (index == 3) {
                    showCustomDurationDialog();
                } else {
                    onDurationClicked(index, true);
                }
            });
        }
        // Highlights the default before the server value arrives; loadParentControl may change it
        // later.
        selectDurationIndex(selectedIndex);

        findViewById(R.id.row_pwd_setting).setOnClickListener(v -> {
            // Checked again at tap time, because the session may have lapsed since onCreate.
            if (!ensureParentSession()) {
                return;
            }
            startActivity(ZzParentAccountActivity.putParentSession(
                    new Intent(this, ZzParentPasswordActivity.class)));
        });
        findViewById(R.id.row_device).setOnClickListener(v ->
                startActivity(new Intent(this, ZzDeviceActivity.class)));
        findViewById(R.id.btn_full_report).setOnClickListener(v ->
                startActivity(new Intent(this, ZzReportActivity.class)));

        // The three toggles are kept only in local preferences, default on, and are not part of
        // the parent-control save.
        bindSwitch(R.id.sw_night, "pc_sw_night", true);
        bindSwitch(R.id.sw_lock, "pc_sw_lock", true);
        bindSwitch(R.id.sw_guard, "pc_sw_guard", true);
    }

    @Override public void onResume() {
        super.onResume();
        // Same guard as onCreate; without a session nothing below runs.
        if (!ensureParentSession()) {
            return;
        }
        updateBabyLabel();
        TextView pwdSummary = findViewById(R.id.tv_pwd_summary);
        if (pwdSummary != null) {
            pwdSummary.setText(ParentPassword.hasPassword(this)
                    ? "已设置 · 防止孩子误触家长设置区域"
                    : "未设置 · 防止孩子误触家长设置区域");
        }
        // Device info is reported on every resume, before the page data reloads.
        SessionManager.reportDeviceInfo();
        refreshAll();
        BehaviorLogDatabase.getInstance(this).insertLogWithDetails(
                SessionManager.getUserId(), "PAGE_VIEW", "parent_center", SessionManager.getBabyId(), null);
    }

    /**
     * Clears any earlier status first so a stale error disappears. The three loads run
     * independently, and any one of them failing shows the same load-failed message.
     */
    public final void refreshAll() {
        showStatus(null, false);
        loadParentControl();
        loadDeviceCount();
        loadReport();
    }

    public final void loadParentControl() {
        String babyId = SessionManager.getBabyId();
        // With no baby chosen no request is sent, and the duration selection keeps whatever it
        // showed before.
        if (babyId.isEmpty()) return;
        ZanzanApiClient.getInstance().fetchParentControl(babyId, new HttpModuleHandleListener() {
            @Override public void onComplete(Object o, Object result) {
                runOnUiThread(() -> {
                    // Compares the babyId captured at request time with the current one, so a
                    // reply for a baby that was switched away from is dropped.
                    if (!isSessionValid(babyId)) return;
                    if (result instanceof ControlResponse cr) {
                        control = cr.control;
                        // A null control leaves the current highlight untouched, but the
                        // blocked-theme text is still updated.
                        if (control != null) applyDailyLimitPreset(control.dailyLimit);
                        showBlockedThemes(cr.blockThemes);
                    }
                });
            }
            @Override public void onFail(Object o, String msg) {
                // This handler does not post to the UI thread itself; showStatus does that.
                if (isSessionValid(babyId)) {
                    showStatus(getString(R.string.zz_parent_load_failed), true);
                }
            }
        });
    }

    public final void showBlockedThemes(List<String> blockThemes) {
        if (blockedThemesView == null) return;
        // For example, ["A","B"] shows "已屏蔽：A、B", while three or more themes show only their
        // count.
        if (blockThemes == null || blockThemes.isEmpty()) {
            blockedThemesView.setText("未屏蔽题材");
        } else if (blockThemes.size() <= 2) {
            blockedThemesView.setText("已屏蔽：" + joinWithSeparator(blockThemes, "、"));
        } else {
            blockedThemesView.setText("已屏蔽 " + blockThemes.size() + " 个题材");
        }
    }

    /**
     * Puts the separator only between items: ["A","B","C"] with "、" gives "A、B、C", and an empty
     * list gives "".
     */
    public final String joinWithSeparator(List<String> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(separator);
            sb.append(values.get(i));
        }
        return sb.toString();
    }

    public final void loadDeviceCount() {
        String userId = SessionManager.getUserId();
        if (userId.isEmpty()) return;
        ZanzanApiClient.getInstance().fetchDeviceList(SessionManager.getUserId(), new HttpModuleHandleListener() {
            @Override public void onComplete(Object o, Object result) {
                runOnUiThread(() -> {
                    // A reply is discarded if the account changed while it was in flight, or if
                    // the screen is closing.
                    if (isFinishing() || isDestroyed() || !userId.equals(SessionManager.getUserId())
                            || deviceSummaryView == null) return;
                    if (result instanceof com.bravavia.zanzan.data.DeviceListResponse resp) {
                        // A null device list counts as zero devices.
                        int count = resp.datas == null ? 0 : resp.datas.size();
                        deviceSummaryView.setText("当前 " + count + " 台设备登录");
                    }
                });
            }
            @Override public void onFail(Object o, String msg) {
                if (!isFinishing() && userId.equals(SessionManager.getUserId())) {
                    showStatus(getString(R.string.zz_parent_load_failed), true);
                }
            }
        });
    }

    public final void loadReport() {
        String babyId = SessionManager.getBabyId();
        if (babyId.isEmpty()) return;
        ZanzanApiClient.getInstance().fetchGrowthReport(babyId, "day", "", new HttpModuleHandleListener() {
            @SuppressWarnings("unchecked")
            @Override public void onComplete(Object o, Object result) {
                runOnUiThread(() -> {
                    if (!isSessionValid(babyId)) return;
                    // Expects a map with a "report" map holding watchMin, finishEp and themes; a
                    // missing number reads as 0 through toInt, and missing themes show a dash.
                    if (result instanceof Map<?, ?> map) {
                        Object r = map.get("report");
                        if (r instanceof Map<?, ?> rm) {
                            setTextById(R.id.td_watch, toInt(rm.get("watchMin")) + "min");
                            setTextById(R.id.td_finish, toInt(rm.get("finishEp")) + "集");
                            setTextById(R.id.td_theme, formatThemeNames(rm.get("themes")));
                        }
                    }
                });
            }
            @Override public void onFail(Object o, String msg) {
                if (isSessionValid(babyId)) {
                    showStatus(getString(R.string.zz_parent_load_failed), true);
                }
            }
        });
    }

    public final void showCustomDurationDialog() {
        Dialog dialog = new Dialog(this);
        View dv = getLayoutInflater().inflate(R.layout.zz_dialog_minutes, null);
        dialog.setContentView(dv);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the dialog layout's own shape show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            int maxDialogWidth = getResources().getDimensionPixelSize(R.dimen.zz_content_form_max);
            // Width is 82% of the screen, capped by the form maximum; on a 1080 px screen that is
            // 885 px (885.6 truncated), unless the cap is smaller.
            int dialogWidth = Math.min(
                    maxDialogWidth,
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.82f));
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        EditText etMin = dv.findViewById(R.id.et_minutes);
        // Prefills the last custom value so reopening the dialog shows the current custom limit.
        if (customMinutes > 0) etMin.setText(String.valueOf(customMinutes));
        dv.findViewById(R.id.btn_cancel).setOnClickListener(x -> dialog.dismiss());
        dv.findViewById(R.id.btn_ok).setOnClickListener(x -> {
            int val = 0;
            // Empty, non-numeric or out-of-range text fails to parse and leaves val at 0, which is
            // rejected below.
            try { val = Integer.parseInt(etMin.getText().toString().trim()); } catch (Exception ignored) {}
            if (val <= 0) { etMin.setError("请输入分钟数"); return; }
            // Captured before customMinutes is overwritten so a failed save can restore both.
            int previousIndex = selectedIndex;
            int previousMinutes = customMinutes;
            customMinutes = val;
            selectDurationIndex(3);
            saveDailyLimit(previousIndex, previousMinutes);
            // The dialog closes right away; the save result is reported through the status line
            // and a toast.
            dialog.dismiss();
        });
        dialog.show();
    }

    public final void onDurationClicked(int index, boolean triggered) {
        // Ignores taps while a save is pending, on top of the presets being disabled.
        if (saving) return;
        int previousIndex = selectedIndex;
        int previousMinutes = customMinutes;
        selectDurationIndex(index);
        // With triggered false only the highlight changes and nothing is sent.
        if (triggered) {
            saveDailyLimit(previousIndex, previousMinutes);
        }
    }

    public final void saveDailyLimit(int previousIndex, int previousMinutes) {
        String babyId = SessionManager.getBabyId();
        if (babyId.isEmpty()) {
            // No baby chosen yet: roll back the selection and let the parent pick one
            selectDurationIndex(previousIndex);
            customMinutes = previousMinutes;
            startActivity(new Intent(this, ZzBabyManageActivity.class));
            return;
        }

        // The index is captured now so a successful reply re-applies exactly what was sent.
        int savedIndex = selectedIndex;
        // For example, index 2 sends 45, and index 3 with customMinutes 90 sends 90.
        int limit = savedIndex == 3 ? customMinutes : PRESET_MINUTES[savedIndex];
        // The other fields reuse the last loaded control so this save keeps them as they are; if
        // nothing has loaded yet, zeros and empty strings are sent.
        int singleLimit = control != null ? control.singleLimit : 0;
        int restRemind = control != null ? control.restRemind : 0;
        String sleepStart = control != null ? control.sleepStart : "";
        String sleepEnd = control != null ? control.sleepEnd : "";

        // Locks the presets before the request; every callback path below clears the flag and
        // re-enables them.
        saving = true;
        setPresetsEnabled(false);
        showStatus(getString(R.string.zz_parent_saving), false);
        ZanzanApiClient.getInstance().saveParentControl(babyId, limit, singleLimit,
                restRemind, sleepStart, sleepEnd, new HttpModuleHandleListener() {
            @Override public void onComplete(Object o, Object result) {
                runOnUiThread(() -> {
                    // If the session or baby changed, this only unlocks the presets, with no
                    // rollback and no message.
                    if (!isSessionValid(babyId)) {
                        saving = false;
                        setPresetsEnabled(true);
                        return;
                    }
                    // Only an ApiResponse with code 200 counts as success; any other result,
                    // including null, takes the failure branch.
                    if (result instanceof ApiResponse r && r.code == 200) {
                        saving = false;
                        setPresetsEnabled(true);
                        // Keeps the cached control in step with the server after the save.
                        if (control != null) control.dailyLimit = limit;
                        selectDurationIndex(savedIndex);
                        showStatus(getString(R.string.zz_parent_saved), false);
                        Toast.makeText(ZzParentCenterActivity.this, R.string.zz_parent_saved,
                                Toast.LENGTH_SHORT).show();
                        // Logs the saved limit as the detail value, with the baby id passed last.
                        BehaviorLogDatabase.getInstance(ZzParentCenterActivity.this)
                                .insertLogWithDetails(SessionManager.getUserId(), "CLICK",
                                        "parent_daily_limit", String.valueOf(limit), babyId);
                    } else {
                        // Restores the index and minutes captured before the tap, so the highlight
                        // goes back to the last value that was saved or loaded.
                        saving = false;
                        customMinutes = previousMinutes;
                        selectDurationIndex(previousIndex);
                        setPresetsEnabled(true);
                        showStatus(getString(R.string.zz_parent_save_failed), true);
                        Toast.makeText(ZzParentCenterActivity.this, R.string.zz_parent_save_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override public void onFail(Object o, String msg) {
                // Unlike the load failures, this posts itself because it also changes the
                // selection and the presets.
                runOnUiThread(() -> {
                    if (!isSessionValid(babyId)) {
                        saving = false;
                        setPresetsEnabled(true);
                        return;
                    }
                    saving = false;
                    customMinutes = previousMinutes;
                    selectDurationIndex(previousIndex);
                    setPresetsEnabled(true);
                    showStatus(getString(R.string.zz_parent_save_failed), true);
                    Toast.makeText(ZzParentCenterActivity.this, R.string.zz_parent_save_failed,
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Maps the server value to a slot: 30 selects index 1, 60 sets customMinutes to 60 and selects
     * 3, and 0 or a negative value falls back to index 1. customMinutes only changes for a
     * positive non-preset value.
     */
    public final void applyDailyLimitPreset(int dailyLimit) {
        if (dailyLimit == 15) selectDurationIndex(0);
        else if (dailyLimit == 30) selectDurationIndex(1);
        else if (dailyLimit == 45) selectDurationIndex(2);
        else if (dailyLimit > 0) {
            customMinutes = dailyLimit;
            selectDurationIndex(3);
        } else {
            selectDurationIndex(1);
        }
    }

    /**
     * Only moves the highlight and selectedIndex; customMinutes and the custom slot's text are
     * left as they are.
     */
    public final void selectDurationIndex(int index) {
        selectedIndex = index;
        for (int i = 0; i < durationViews.length; i++) {
            boolean active = i == index;
            durationViews[i].setSelected(active);
            // The selected entry gets white text and the rest use the ink color.
            int color = active ? 0xFFFFFFFF : getColor(R.color.zz_profile_ink);
            durationViews[i].setTextColor(color);
        }
    }

    public final void setPresetsEnabled(boolean enabled) {
        for (TextView view : durationViews) {
            view.setEnabled(enabled);
            // Dimming shows the presets are locked while a save is pending.
            view.setAlpha(enabled ? 1f : 0.55f);
        }
    }

    /**
     * All four must hold: an active parent session from the parent class, a live activity, and an
     * unchanged baby id.
     */
    public final boolean isSessionValid(String babyId) {
        return parentSession != null && parentSession.isCurrent()
                && !isFinishing() && !isDestroyed()
                && babyId.equals(SessionManager.getBabyId());
    }

    /**
     * Posts to the UI thread, so the onFail handlers can call it directly. A null or empty message
     * hides the status line.
     */
    public final void showStatus(String message, boolean clickable) {
        runOnUiThread(() -> {
            if (message == null || message.length() == 0) {
                statusView.setVisibility(android.view.View.GONE);
                return;
            }
            statusView.setVisibility(android.view.View.VISIBLE);
            statusView.setText(message);
            // Error messages get the accent color and become tappable for a retry; progress and
            // saved messages stay muted and are not tappable.
            statusView.setTextColor(getColor(clickable ? R.color.zz_ui_color_9a6a12 : R.color.zz_profile_muted));
            statusView.setClickable(clickable);
        });
    }

    public final void updateBabyLabel() {
        String babyId = SessionManager.getBabyId();
        String babyName = SessionManager.getBabyName();
        String ageTier = SessionManager.getCurrentAgeTier();
        if (babyId.isEmpty()) {
            babyView.setText(R.string.zz_parent_choose_baby);
        } else {
            // Falls back to a default title for a nameless baby and to "未设置" for an empty age
            // tier.
            String name = babyName.isEmpty() ? getString(R.string.zz_baby_garden_title) : babyName;
            String tier = ageTier.isEmpty() ? "未设置" : ageTier;
            babyView.setText(getString(R.string.zz_parent_active_baby, name, tier));
        }
    }

    @SuppressWarnings("unchecked")
    public final String formatThemeNames(Object themes) {
        // Only the first theme's "name" is shown; an empty list, a non-map entry or a blank name
        // gives "—".
        if (themes instanceof List<?> list && !list.isEmpty()) {
            Object first = list.get(0);
            if (first instanceof Map<?, ?> tm) {
                Object name = ((Map<Object, Object>) tm).get("name");
                if (name != null && String.valueOf(name).length() > 0) return String.valueOf(name);
            }
        }
        return "—";
    }

    /**
     * A Number is truncated, so 12.7 gives 12; the string "12.7" also gives 12; null becomes
     * "null", fails to parse and returns 0.
     */
    private int toInt(Object v) {
        if (v instanceof Number n) return n.intValue();
        try { return (int) Double.parseDouble(String.valueOf(v)); } catch (Exception e) { return 0; }
    }

    public final void setTextById(int id, String text) {
        TextView view = (TextView)findViewById(id);
        if (view != null) view.setText(text);
    }

    public final void bindSwitch(int id, String prefKey, boolean defaultValue) {
        Switch sw = (Switch)findViewById(id);
        if (sw == null) return;
        sw.setChecked(loadSwitchState(prefKey, defaultValue));
        // Each change is written at once, so the stored state always follows the switch.
        sw.setOnCheckedChangeListener((button, checked) -> savePreference(prefKey, checked));
    }

    public final boolean loadSwitchState(String prefKey, boolean defaultValue) {
        // Values are stored as "1" or "0"; any other stored string reads as false.
        return "1".equals(SuperDataMan.getPref(prefKey, defaultValue ? "1" : "0"));
    }

    public final void savePreference(String prefKey, boolean value) {
        SuperDataMan.savePref(prefKey, value ? "1" : "0");
    }
}
