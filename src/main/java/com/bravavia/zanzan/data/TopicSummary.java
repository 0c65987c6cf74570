/*
 * Serializable summary of one topic: its id, name, cover link and an item count.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class TopicSummary implements Serializable {
    public String topicId;
    public String name;
    public String coverUrl;
    public int count;
}
