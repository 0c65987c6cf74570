/*
 * Response shape for a category list: a numeric code plus a list of items, each with a key, name,
 * icon link and subtitle.
 */
package com.bravavia.zanzan.data;

import java.util.List;

public class CategoryResponse {
    public int code;
    public List<CategoryItem> datas;

    public int getCode() { return code; }

    public static class CategoryItem {
        public String key;
        public String name;
        public String iconUrl;
        public String subtitle;
    }
}
