/*
 * Mutable category record with a key, display name, image URL, icon and sort order, set and read
 * through plain accessors with no validation; the strings start null and the sort starts at zero
 * until set.
 */
package com.bravavia.zanzan.data;

public class CategoryItem {
    private String catKey;
    private String name;
    private String imgUrl;
    private String icon;
    private int sort;

    public String getCatKey() {
        return catKey;
    }

    public String getName() {
        return name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getIcon() {
        return icon;
    }

    public int getSort() {
        return sort;
    }

    public void setCatKey(String catKey) {
        this.catKey = catKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
