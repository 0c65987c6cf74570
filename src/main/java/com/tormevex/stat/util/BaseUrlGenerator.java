/*
 * Collects named string parameters in a map for subclasses to use. Each setter stores its value
 * under a fixed short key, and a later call with the same key replaces the earlier value.
 */
package com.tormevex.stat.util;

import com.tormevex.base.util.Strings;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseUrlGenerator
{
    Map<String, String> parameters;

    public BaseUrlGenerator() {
        this.parameters = new HashMap<String, String>();
    }

    public void addParam(final String key, final String value) {
        // Null or empty values are skipped, so the key stays absent and any earlier value for it
        // is kept.
        if (value != null && !Strings.isEmpty(value)) {
            this.parameters.put(key, value);
        }
    }

    public void setAUid(final String s) {
        this.addParam("auid", s);
    }

    public void setApiVersion(final String s) {
        this.addParam("version", s);
    }

    public void setAppVersion(final String s) {
        this.addParam("av", s);
    }

    /**
     * Joins the parts with commas, e.g. ("a","b","c") gives "a,b,c"; a null or empty array adds
     * nothing.
     */
    public void setDeviceInfo(final String... array) {
        final StringBuilder sb = new StringBuilder();
        if (array != null && array.length >= 1) {
            for (int i = 0; i < array.length - 1; ++i) {
                sb.append(array[i]);
                sb.append(",");
            }
            this.addParam("dn", sb.append(array[array.length - 1]).toString());
        }
    }

    public void setDoNotTrack(final boolean b) {
        // False adds nothing, unlike the storage permission, which always sends "1" or "0".
        if (b) {
            this.addParam("dnt", "1");
        }
    }

    public void setExternalStoragePermission(final boolean b) {
        this.addParam("android_perms_ext_storage", b ? "1" : "0");
    }

    public void setOSVR(final String s) {
        this.addParam("osv", s);
    }

    public void setOSVS(final String s) {
        this.addParam("osvs", s);
    }

    public void setUdid(final String s) {
        this.addParam("udid", s);
    }
}
