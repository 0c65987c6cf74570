/*
 * Serializable response shape for one topic: a status code and a detail holding the topic's header
 * fields and its numbered entries.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

/**
 * 话题详情接口返回结构：datas 含 topic 与 items。
 */
public class TopicResponse implements Serializable {
    public int code;
    public TopicDetail datas;

    public TopicDetail getDatas() { return datas; }
    public int getCode() { return code; }

    public static class TopicDetail implements Serializable {
        public TopicInfo topic;
        public List<TopicItem> items;
    }

    public static class TopicInfo implements Serializable {
        public String topicId;
        public String name;
        public String enName;
        public String coverUrl;
        public String subtitle;
        public int total;
    }

    public static class TopicItem implements Serializable {
        /**
         * An ordinal carried with each entry; nothing here keeps items sorted by it.
         */
        public int no;
        public String contentId;
        /**
         * Plain text sent alongside contentId, with no fixed set of values defined here.
         */
        public String contentType;
        public String sub;
        public String title;
        public String coverUrl;
    }
}
