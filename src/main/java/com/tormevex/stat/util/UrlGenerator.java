/*
 * Base for request builders that gather device, carrier, network, location and app details as
 * named parameters through addParam from BaseUrlGenerator. The with methods only store values in
 * fields and return this for chaining, leaving subclasses to read them in generateUrlMap. The set
 * methods add parameters at once. Several values come from the ad-share preference store rather
 * than from the system, and setWifi also writes back to that store.
 */
package com.tormevex.stat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Map;

public abstract class UrlGenerator extends BaseUrlGenerator {
    protected Location mLocation;
    protected TelephonyManager mTelephonyManager;
    protected WifiManager mWifiManager;
    protected Context mContext;
    protected String appKey;
    protected String mKeywords;

    public UrlGenerator(Context context) {
        this.mContext = context;
        this.mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static final String MCC_CMCC = "00";
    public static final String MCC_CTCC = "03";
    public static final String MCC_CUCC = "01";

    private void addParam(String key, ClientMetadata.YouDaoNetworkType networkType) {
        // Network types are sent as their toString form.
        addParam(key, networkType.toString());
    }

    private int mncPortionLength(String networkOperator) {
        // Caps the split point at 3. For "46000", mcc becomes "460" and mnc "00"; for "46", mcc is
        // "46" and mnc is empty.
        return Math.min(3,networkOperator.length());
    }

    public abstract Map<String,String> generateUrlMap();

    public UrlGenerator withAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public UrlGenerator withKeywords(String keywords) {
        this.mKeywords = keywords;
        return this;
    }

    public String getNetworkOperator() {
        String networkOperator = mTelephonyManager.getNetworkOperator();
        // 2 and 5 match PHONE_TYPE_CDMA and SIM_STATE_READY; on such phones the SIM operator
        // replaces the network operator.
        if (mTelephonyManager.getPhoneType() == 2 &&
                mTelephonyManager.getSimState() == 5) {
            networkOperator = mTelephonyManager.getSimOperator();
        }
        return networkOperator;
    }

    public UrlGenerator withLocation(Location location) {
        this.mLocation = location;
        return this;
    }

    @Deprecated
    public UrlGenerator withFacebookSupported(boolean enabled) {
        // Stores nothing and has no effect beyond returning this.
        return this;
    }

    public enum TwitterAppInstalledStatus {
        UNKNOWN,
        NOT_INSTALLED,
        INSTALLED
    }

    public void setAppKey(String appKey) {
        addParam("appKey", appKey);
    }

    public void setCarrierName(String carrierName) {
        addParam("cn", carrierName);
    }

    public void setDensity(float density) {
        addParam("sc_a", String.valueOf(density));
    }

    public void setDetailNetworkType(int networkType) {
        addParam("dct", String.valueOf(networkType));
    }

    public void setImei(String imei) {
        try {
            // Reads oaid and aaid from the ad-share store, defaulting to empty, and adds each one
            // only when it is non-empty. Any exception while reading is swallowed, so this call
            // never fails.
            String oaid = SharedPreferencesHelper.getSharedAdSdkPreferences(mContext).getString("ttsdk_oaid", "");
            String aaid = SharedPreferencesHelper.getSharedAdSdkPreferences(mContext).getString("ttsdk_aaid", "");
            if (!TextUtils.isEmpty(oaid)) {
                addParam("oaid", oaid);
            }
            if (!TextUtils.isEmpty(aaid)) {
                addParam("aaid", aaid);
            }
        } catch (Exception e) {
        }
    }

    public void setIsoCountryCode(String isoCountryCode) {
        addParam("iso", isoCountryCode);
    }

    public void setKeywords(String keywords) {
        addParam("q", keywords);
    }

    public void setLocation(Location location) {
        if (location != null) {
            addParam("ll", String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()));
            // Accuracy is truncated toward zero, so 12.7 becomes "12". With a null location,
            // neither ll nor lla is added.
            addParam("lla", String.valueOf((int) location.getAccuracy()));
        }
    }

    public void setMccCode(String mcc) {
        // A null code is sent as an empty string rather than being skipped.
        addParam("mcc", mcc == null ? "" : mcc.substring(0, mncPortionLength(mcc)));
    }

    public void setMncCode(String mnc) {
        addParam("mnc", mnc == null ? "" : mnc.substring(mncPortionLength(mnc)));
    }

    public void setMraidFlag(boolean isMraid) {
        // false adds nothing, so mr is either "1" or absent.
        if (isMraid) {
            addParam("mr", "1");
        }
    }

    public void setNetworkType(ClientMetadata.YouDaoNetworkType networkType) {
        addParam("ct", networkType);
    }

    public void setOrientation(String orientation) {
        addParam("o", orientation);
    }

    public void setPackage(String pkgName) {
        addParam("pkn", pkgName);
    }

    public void setSdkVersion(String sdkVersion) {
        addParam("nv", sdkVersion);
    }

    public void setTimezone(String timezone) {
        addParam("z", timezone);
    }

    public void setWifi() {
        String ssid = null;
        if (this.mWifiManager != null) {
            SharedPreferences sharedAdSdkPreferences = SharedPreferencesHelper.getSharedAdSdkPreferences(mContext);
            // A cached SSID wins over the live connection, so after the first successful read,
            // later calls keep sending it even if the network changes.
            ssid = sharedAdSdkPreferences.getString("app_ssid", null);

            StringBuilder wifiParams = new StringBuilder(",");
            if (ssid == null) {
                WifiInfo wifiInfo = null;
                try {
                    wifiInfo = this.mWifiManager.getConnectionInfo();
                } catch (Exception e) {
                    YouDaoLog.d("Unable to fectch connection wifi info", e);
                }
                if (wifiInfo == null) {
                    // If there is no connection info, whether null or from a caught exception, no
                    // wifi parameter is added and nothing is cached.
                    return;
                }
                ssid = wifiInfo.getSSID();
                SharedPreferencesHelper.getSharedAdSdkPreferences(mContext).edit().putString("app_ssid", ssid).commit();
            }
            // The value always starts with a comma, so an SSID of Home gives ",Home".
            wifiParams.append(ssid == null ? "" : ssid);
            addParam("wifi", wifiParams.toString());
        }
    }
}
