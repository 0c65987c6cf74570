/*
 * Gathers device, network, locale and app details from ClientMetadata into an ordered string map
 * for stats requests. addParam is overridden to store into keyValues, and generateUrlMap runs
 * generateParams before returning that live map, so a second call refreshes values in place rather
 * than building a new map.
 */
package com.tormevex.base.http;

import android.content.Context;
import android.text.TextUtils;

import com.tormevex.base.UserConfig;
import com.tormevex.stat.util.ClientMetadata;
import com.tormevex.stat.util.UrlGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The device and app parameters that go with each behaviour log. */
public class SwUrlGenerator extends UrlGenerator {
    /**
     * LinkedHashMap keeps first-insertion order, and putting an existing key again replaces its
     * value without moving it.
     */
    private final Map<String, String> keyValues = new LinkedHashMap<>();

    public SwUrlGenerator(Context context) {
        super(context);
    }

    @Override
    public void addParam(String key, String value) {
        // TextUtils.isEmpty is true for both null and "", so a missing value leaves any earlier
        // entry for that key unchanged.
        if (!TextUtils.isEmpty(value)) {
            keyValues.put(key, value);
        }
    }

    public void generateParams() {
        ClientMetadata cm = ClientMetadata.getInstance(mContext);
        setAppKey(UserConfig.product);
        setAUid(cm.getAuid());
        setAppVersion(cm.getAppVersion());
        setDeviceInfo(cm.getDeviceManufacturer(), cm.getDeviceModel(), cm.getDeviceProduct());
        setOSVR(cm.getmOSVersionRelease());
        setOSVS(cm.getmOSVersionSdk());
        setUdid(cm.getUdid());
        setNetworkType(cm.getActiveNetworkType());
        setDetailNetworkType(cm.getActiveDetailNetworkType());
        setMccCode(cm.getNetworkOperator());
        setMncCode(cm.getNetworkOperator());
        setCarrierName(cm.getNetworkOperatorName());
        setIsoCountryCode(cm.getIsoCountryCode());
        setPackage(cm.getPackageName());
        setSdkVersion(cm.getSdkVersion());
        setDensity(cm.getDensity());
        setOrientation(cm.getOrientationString());
        // Pattern Z gives the current offset of the default time zone in RFC 822 form, such as
        // +0800 or -0500.
        setTimezone(new SimpleDateFormat("Z", Locale.US).format(new Date()));
        setImei(cm.getImei());
        setWifi();
    }

    public Map<String, String> getKeyValues() {
        return keyValues;
    }

    @Override
    public Map<String, String> generateUrlMap() {
        generateParams();
        return keyValues;
    }
}
