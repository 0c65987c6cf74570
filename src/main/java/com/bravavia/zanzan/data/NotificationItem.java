/*
 * Serializable notification entry with title, content, icon, category, link target, read flag and
 * creation time.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class NotificationItem implements Serializable {

    public long id;

    public String title;

    public String content;

    public String icon;

    public String category;

    public String linkType;

    public String linkId;

    public int isRead;

    public long createTime;
}
