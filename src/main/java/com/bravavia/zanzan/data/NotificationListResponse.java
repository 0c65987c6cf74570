/*
 * Reply holding a result code, message, a list of notifications and an unread count; unlike its
 * sibling replies it is not Serializable.
 */
package com.bravavia.zanzan.data;

import java.util.List;

// ═══════════════════════════════════════════════════════════
// Response wrapper classes
// ═══════════════════════════════════════════════════════════

public class NotificationListResponse {
    public int code;
    public String msg;

    public int getCode() {return code;}

    public List<NotificationItem> datas;
    public int unread;
}
