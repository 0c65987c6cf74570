/*
 * Serializable topic record with its ids, title, intro, cover link, item count, sort value, status
 * and creation time.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class TopicInfo implements Serializable {
    public long id;
    public String topicId;
    public String title;
    public String intro;
    public String coverUrl;
    public int itemCnt;
    public int sort;
    public int status;
    public long createTime;
}
