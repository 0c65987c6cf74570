/*
 * Serializable response model: a status code plus a list of sections, each with a title, subtitle
 * and items carrying id, type, title, cover URL, count and rating. The fields are public, so the
 * getters just return them.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

public class ContentResponse implements Serializable {
    public int code;
    public List<ContentSection> datas;

    public int getCode() {
        return code;
    }

    public static class ContentItem implements Serializable {
        public String contentId;
        public String contentType;
        public String title;
        public String coverUrl;
        public int count;
        public double rating;
    }

    public static class ContentSection implements Serializable {
        public List<ContentItem> items;
        public String title;
        public String subtitle;
    }

    public List<ContentSection> getDatas() {
        return datas;
    }
}
