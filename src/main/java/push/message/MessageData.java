/*
 * Parses push message JSON text into a mutable holder whose public fields also have plain getters
 * and setters. fromString copies each known key only when it is present and not JSON null, so
 * absent keys keep the field defaults. A JSONException anywhere discards the partly built object
 * and yields null. The nested parameters object becomes a string map, and the notification_message
 * text is parsed a second time by NotificationCoreData.
 */
package push.message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageData {
    public static final String TAG = "MessageData";
    public String taskId;             // 任务ID
    public String seqId;              // 消息序列ID
    public String title;              // 标题
    public String content;            // 文本内容
    public String uploadPackageName;  // 回传消息的包名
    public int clickType;             // 点击类型
    public String activity;           // Activity
    public String webUrl;             // 网页地址
    public String clickPackageName;   // 点击拉起的包名
    public String pushTimestamp;      // 消息下发时间戳
    /**
     * Starts as an empty map, so getParamsMap returns non-null unless setParamsMap(null) is
     * called. fromString replaces the map only when parameters is present.
     */
    public Map<String, String> paramsMap = new HashMap<>();       // 自带参数，Key和value为String类型
    public String throughMessage;     // 透传消息内容
    public String notificationMessage;// 通知消息内容
    /**
     * Set only together with notificationMessage, so it stays null when that key is absent.
     */
    public NotificationCoreData notificationCoreData; // 通知核心数据
    /**
     * Stays 0 when the message carries no delayed_report_millis.
     */
    public long delayedReportMillis; //延迟上报时间

    public MessageData() {
    }

    public String getTaskId() {
        return taskId;
    }

    public String getSeqId() {
        return seqId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUploadPackageName() {
        return uploadPackageName;
    }

    public int getClickType() {
        return clickType;
    }

    public String getActivity() {
        return activity;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getClickPackageName() {
        return clickPackageName;
    }

    public String getPushTimestamp() {
        return pushTimestamp;
    }

    public Map<String, String> getParamsMap() {
        return paramsMap;
    }

    public String getThroughMessage() {
        return throughMessage;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public NotificationCoreData getNotificationCoreData() {
        return notificationCoreData;
    }

    public long getDelayedReportMillis() {
        return delayedReportMillis;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setSeqId(String seqId) {
        this.seqId = seqId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUploadPackageName(String uploadPackageName) {
        this.uploadPackageName = uploadPackageName;
    }

    public void setClickType(int clickType) {
        this.clickType = clickType;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public void setClickPackageName(String clickPackageName) {
        this.clickPackageName = clickPackageName;
    }

    public void setPushTimestamp(String pushTimestamp) {
        this.pushTimestamp = pushTimestamp;
    }

    public void setParamsMap(Map<String, String> paramsMap) {
        this.paramsMap = paramsMap;
    }

    public void setThroughMessage(String throughMessage) {
        this.throughMessage = throughMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public void setNotificationCoreData(NotificationCoreData notificationCoreData) {
        this.notificationCoreData = notificationCoreData;
    }

    public void setDelayedReportMillis(long delayedReportMillis) {
        this.delayedReportMillis = delayedReportMillis;
    }

    /**
     * json字符串转为MessageData对象，解析失败返回null
     */
    public static MessageData fromString(String messageText) {
        // The whole raw text is logged before parsing, including content and parameters.
        AppLogger.info(TAG,"stringToMessageData start, messageText=" + messageText);
        try {
            MessageData messageData = new MessageData();
            // Text that is not a JSON object throws JSONException here, and the method returns
            // null.
            JSONObject messageNode = new JSONObject(messageText);

            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves the field unset; every block below uses the same guard.
            if (!messageNode.isNull("task_id")) {
                String taskId = messageNode.getString("task_id");
                messageData.setTaskId(taskId);
            }

            if (!messageNode.isNull("seq_id")) {
                String seqId = messageNode.getString("seq_id");
                messageData.setSeqId(seqId);
            }

            if (!messageNode.isNull("title")) {
                String title = messageNode.getString("title");
                messageData.setTitle(title);
            }

            if (!messageNode.isNull("content")) {
                String content = messageNode.getString("content");
                messageData.setContent(content);
            }

            if (!messageNode.isNull("upload_data_package_name")) {
                String packageName = messageNode.getString("upload_data_package_name");
                messageData.setUploadPackageName(packageName);
            }

            // Unlike most keys, this one is camel case. getInt throws JSONException when the value
            // cannot be read as a number, which makes the whole result null.
            if (!messageNode.isNull("clickType")) {
                int clickType = messageNode.getInt("clickType");
                messageData.setClickType(clickType);
            }

            if (!messageNode.isNull("activity")) {
                String activity = messageNode.getString("activity");
                messageData.setActivity(activity);
            }

            // The JSON keys url and pk fill webUrl and clickPackageName; the field names do not
            // match the keys.
            if (!messageNode.isNull("url")) {
                String webUrl = messageNode.getString("url");
                messageData.setWebUrl(webUrl);
            }

            if (!messageNode.isNull("pk")) {
                String clickPackageName = messageNode.getString("pk");
                messageData.setClickPackageName(clickPackageName);
            }

            if (!messageNode.isNull("push_timestamp")) {
                String pushTimestamp = messageNode.getString("push_timestamp");
                messageData.setPushTimestamp(pushTimestamp);
            }

            // getJSONObject throws when parameters is present but is not an object, for example a
            // string, and the whole parse then returns null.
            if (!messageNode.isNull("parameters")) {
                JSONObject parametersNode = messageNode.getJSONObject("parameters");

                // Sized to the key count up front; this fresh map replaces the default empty one
                // rather than adding to it.
                Map<String,String> paramsMap = new HashMap<>(parametersNode.length());

                Iterator<String> keys = parametersNode.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = parametersNode.getString(key);
                    paramsMap.put(key, value);
                }

                messageData.setParamsMap(paramsMap);
            }

            if (!messageNode.isNull("through_message")) {
                String throughMessage = messageNode.getString("through_message");
                messageData.setThroughMessage(throughMessage);
            }

            if (!messageNode.isNull("notification_message")) {
                String notificationMessage = messageNode.getString("notification_message");
                messageData.setNotificationMessage(notificationMessage);

                // fromJson catches its own errors and always returns an object. A malformed
                // notification_message therefore still sets notificationCoreData with defaults and
                // does not make fromString return null.
                NotificationCoreData notificationCoreData = NotificationCoreData.fromJson(notificationMessage);
                messageData.setNotificationCoreData(notificationCoreData);
            }

            if (!messageNode.isNull("delayed_report_millis")) {
                // The value is read through getInt and then widened, so it passes through an int
                // first; for example, 1500 is stored as 1500L.
                long delayedReportMillis = messageNode.getInt("delayed_report_millis");
                messageData.setDelayedReportMillis(delayedReportMillis);
            }

            AppLogger.info(TAG,"stringToMessageData success, messageData=" + messageData);
            return messageData;
        } catch (JSONException e) {
            AppLogger.error(TAG,"stringToMessageData error， " + e.getMessage());
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public String toString() {
        // The pairs are concatenated without separators, for example taskId=t1seqId=s2, and the
        // empty "" pieces add nothing.
        return "MessageData{" +
                "taskId=" + taskId + "" +
                "seqId=" + seqId + "" +
                "title=" + title + "" +
                "content=" + content + "" +
                "packageName=" + uploadPackageName + "" +
                "clickType=" + clickType + "" +
                "activity=" + activity + "" +
                "webUrl=" + webUrl + "" +
                "clickPackageName=" + clickPackageName + "" +
                "pushTimestamp=" + pushTimestamp + "" +
                "paramsMap=" + paramsMap + "" +
                "throughMessage=" + throughMessage + "" +
                "notificationMessage=" + notificationMessage + "" +
                "notificationCoreData=" + notificationCoreData + "" +
                "delayedReportMillis=" + delayedReportMillis + "" +
                '}';
    }
}
