/*
 * Extracts notification options from the JSON object at data.extra: a required se string, plus an
 * optional no object holding a notify id and key. fromJson never throws. Empty input returns
 * defaults, and a parse error returns whatever was set before the failure.
 */
package push.message;

import android.text.TextUtils;

import org.json.JSONObject;

public class NotificationCoreData {

    public static final String TAG = "NotificationCoreData";

    public static final String KEY_DATA = "data";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_NO = "no";
    public static final String KEY_NI = "ni";
    public static final String KEY_NK = "nk";
    public static final String KEY_SE = "se";
    public static final int DEFAULT_NOTIFY_ID = 0;
    /**
     * Stays 0 when there is no no object, when no lacks ni, or when parsing fails.
     */
    public int notifyId = DEFAULT_NOTIFY_ID;
    public String notifyKey;
    public String securityEncryption;

    public static NotificationCoreData fromJson(String str) {
        NotificationCoreData option = new NotificationCoreData();
        try {
            if (TextUtils.isEmpty(str)) {
                return option;
            }
            JSONObject data = new JSONObject(str);
            JSONObject jsonExtra = data.getJSONObject(KEY_DATA).getJSONObject(KEY_EXTRA);

            // se is required and is read first. If it is missing, the exception is caught and the
            // no block is skipped, so notifyId stays 0 and notifyKey stays null.
            option.securityEncryption = jsonExtra.getString(KEY_SE);
            if (jsonExtra.has(KEY_NO)) {
                JSONObject noObject = jsonExtra.getJSONObject(KEY_NO);
                // optInt and optString default to 0 and "". For example,
                // {"data":{"extra":{"se":"s","no":{"ni":7}}}} gives notifyId 7, notifyKey "" and
                // securityEncryption "s".
                option.notifyId = noObject.optInt(KEY_NI);
                option.notifyKey = noObject.optString(KEY_NK);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "create error " + e.getMessage());
        }
        AppLogger.info(TAG, "current notify option is " + option);

        return option;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public String getNotifyKey() {
        return notifyKey;
    }

    public String getSecurityEncryption() {
        return securityEncryption;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public void setNotifyKey(String notifyKey) {
        this.notifyKey = notifyKey;
    }

    public void setSecurityEncryption(String securityEncryption) {
        this.securityEncryption = securityEncryption;
    }

    @Override
    public String toString() {
        return "NotificationCoreData{" +
                "notifyId=" + notifyId +
                ", notifyKey=" + notifyKey +
                ", securityEncryption=" + securityEncryption +
                '}';
    }
}
