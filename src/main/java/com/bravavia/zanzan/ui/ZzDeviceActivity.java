/*
 * Lists the devices logged in to the session user's account and lets the user sign other devices
 * out. On creation it binds its views and registers this device; however that call ends, it
 * fetches the list, which DeviceListCallback turns into rows or an error state. The row whose id
 * matches the session's device id is marked current. Other rows open a confirmation dialog that
 * kicks that device and reloads on success.
 */
package com.bravavia.zanzan.ui;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.LoginDevice;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.List;


public class ZzDeviceActivity extends ZzBaseActivity {

    /**
     * DeviceListCallback reads these too, so they must be set before any request starts.
     */
    public LinearLayout deviceList;
    public TextView subtitleView;
    public TextView emptyView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_device);
        ToolbarHelper.showHeader(this, R.string.zz_ui_activity_device_label, R.string.zz_pp_device_sub);
        applyBottomInsetPadding(findViewById(R.id.zz_pp_scroll));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        deviceList = findViewById(R.id.device_box);
        subtitleView = findViewById(R.id.tv_sub);
        emptyView = findViewById(R.id.device_empty);
        // Tapping retries, but bindDevices disables this view and showErrorState enables it, so
        // only the error message acts as a retry button.
        emptyView.setOnClickListener(v -> loadDevices());
        // Runs after the view lookups because its callbacks lead to loadDevices and bindDevices,
        // which use those fields.
        registerCurrentDevice();
    }

    private void loadDevices() {
        // View changes are posted to the UI thread, so network callbacks can call this directly.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            findViewById(R.id.zz_pp_device_loader).setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        });
        ZanzanApiClient.getInstance()
                .fetchDeviceList(SessionManager.getUserId(), new DeviceListCallback(this));
    }

    /**
     * Rebuilds every row from scratch; a null or empty list shows the disabled empty message
     * instead.
     */
    void bindDevices(final List<LoginDevice> devices) {
        findViewById(R.id.zz_pp_device_loader).setVisibility(View.GONE);
        emptyView.setText(R.string.zz_ui_activity_device_device_empty);
        emptyView.setEnabled(false);
        deviceList.removeAllViews();
        if (devices == null || devices.isEmpty()) {
            deviceList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        deviceList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        final String currentDeviceId = SessionManager.getDeviceId();
        // Only the first device matching the session's device id is current; with no stored id or
        // no match this stays -1 and every row can be signed out.
        int currentIndex = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (currentDeviceId != null && currentDeviceId.equals(devices.get(i).deviceId)) {
                currentIndex = i;
                break;
            }
        }
        for (int i = 0; i < devices.size(); i++) {
            deviceList.addView(buildDeviceItem(devices.get(i), i == currentIndex));
        }
    }

    /**
     * The current device shows the online label and a non-clickable chip; other rows show the
     * last-login time and an action that opens the confirmation.
     */
    public final View buildDeviceItem(final LoginDevice device, final boolean current) {
        final View item = getLayoutInflater().inflate(R.layout.zz_pp_device_item, deviceList, false);
        ((TextView) item.findViewById(R.id.zz_pp_device_name)).setText(TextUtils.isEmpty(device.deviceName)
                ? getString(R.string.zz_pp_device_unknown) : device.deviceName);
        ((TextView) item.findViewById(R.id.zz_pp_device_meta)).setText(current
                ? getString(R.string.zz_pp_device_online) : formatTimeAgo(device.lastLogin));
        final TextView action = item.findViewById(R.id.zz_pp_device_action);
        action.setText(current ? R.string.zz_pp_device_current : R.string.zz_pp_device_kick);
        action.setClickable(!current);
        action.setFocusable(!current);
        if (current) {
            action.setBackgroundResource(R.drawable.zz_profile_sub_chip);
        } else {
            action.setOnClickListener(v -> showOfflineConfirm(device));
        }
        return item;
    }

    /**
     * Uses truncating division, so 90 minutes gives 1 hour and 45 days gives 1 month. Zero or
     * negative input gives a dash, and a future time clamps to zero and counts as just now.
     */
    public final String formatTimeAgo(final long millis) {
        if (millis <= 0) return "—";
        final long diff = Math.max(0, System.currentTimeMillis() - millis);
        final long minutes = diff / 60000L;
        if (minutes < 1) return "刚刚";
        if (minutes < 60) return minutes + " 分钟前";
        final long hours = minutes / 60L;
        if (hours < 24) return hours + " 小时前";
        final long days = hours / 24L;
        return days < 30 ? days + " 天前" : days / 30 + " 个月前";
    }

    /**
     * Enables the empty view so a tap reloads through the listener set in onCreate.
     */
    public final void showErrorState() {
        findViewById(R.id.zz_pp_device_loader).setVisibility(View.GONE);
        deviceList.setVisibility(View.GONE);
        emptyView.setText(R.string.zz_pp_device_error);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setEnabled(true);
    }

    public final void registerCurrentDevice() {
        final String model = Build.MODEL;
        final String deviceModel = model == null || model.length() == 0 ? "Android 设备" : model;
        ZanzanApiClient.getInstance().registerDevice(
                SessionManager.getUserId(), SessionManager.getDeviceId(), deviceModel, "Android",
                new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(final Object requestParams, final Object response) {
                        // Success and failure both reload, so the list still appears when
                        // registration fails.
                        if (!isFinishing()) {
                            loadDevices();
                        }
                    }

                    @Override
                    public void onFail(final Object requestParams, final String error) {
                        if (!isFinishing()) {
                            loadDevices();
                        }
                    }
                });
    }

    public final void showOfflineConfirm(final LoginDevice device) {
        final String name = TextUtils.isEmpty(device.deviceName)
                ? "该设备"
                : device.deviceName;
        new CustomDialog.Builder(this)
                .setMessage("下线「" + name + "」？该设备将需要重新登录。")
                .setNegativeButton("取消", null)
                .setPositiveButton("下线", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        offlineDevice(device);
                    }
                })
                .show();
    }

    public final void offlineDevice(final LoginDevice device) {
        // Success shows a toast and refetches so the kicked device disappears; failure only shows
        // a toast and leaves the rows unchanged.
        ZanzanApiClient.getInstance()
                .kickDevice(SessionManager.getUserId(), device.deviceId, new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(final Object requestParams, final Object response) {
                        if (isFinishing()) return;
                        Toast.makeText(ZzDeviceActivity.this, "已下线", Toast.LENGTH_SHORT).show();
                        loadDevices();
                    }

                    @Override
                    public void onFail(final Object requestParams, final String error) {
                        if (isFinishing()) return;
                        Toast.makeText(ZzDeviceActivity.this, "下线失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public final boolean isTabletOrDesktop(final LoginDevice device) {
        // Matches substrings of the lower-cased name and platform, so a null name with platform
        // iPad matches pad.
        final String text = ((device.deviceName == null ? "" : device.deviceName) + " "
                + (device.platform == null ? "" : device.platform)).toLowerCase();
        return text.contains("pad") || text.contains("tablet") || text.contains("pc")
                || text.contains("mac") || text.contains("win");
    }

    private int dpToPx(final int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

}
