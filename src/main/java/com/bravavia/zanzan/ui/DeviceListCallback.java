/*
 * Applies the result of a device-list request to ZzDeviceActivity on the UI thread. A
 * DeviceListResponse sets the subtitle count and goes to bindDevices; a failure or any other
 * response type shows the error state.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.DeviceListResponse;

/** Shows the fetched device list, or the error state, on the UI thread. */
public class DeviceListCallback implements HttpModuleHandleListener {
    private final ZzDeviceActivity activity;

    public DeviceListCallback(final ZzDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(final Object requestParams, final Object response) {
        activity.runOnUiThread(() -> {
            // The response can arrive after the screen has closed, and its views are then left
            // alone.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (!(response instanceof DeviceListResponse)) {
                activity.showErrorState();
                return;
            }
            final DeviceListResponse r = (DeviceListResponse) response;
            // A non-positive max falls back to 3, so max 0 shows 3 and max 5 shows 5.
            int max = r.max > 0 ? r.max : 3;
            activity.subtitleView.setText(activity.getString(R.string.zz_pp_device_count, max));
            activity.bindDevices(r.datas);
        });
    }

    @Override
    public void onFail(final Object requestParams, final String error) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            activity.showErrorState();
        });
    }

}
