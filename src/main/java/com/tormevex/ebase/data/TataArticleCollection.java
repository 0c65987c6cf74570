/*
 * Describes a collection of articles as a Gson-mapped, Serializable bean of counters, cover,
 * title, timestamps and status, optionally holding its own article list and nested child
 * collections. @Keep asks the Android code shrinker to leave the class and its members in place,
 * so reflective mapping still finds the field names. Nothing here derives or checks values; the
 * class only stores what it is given.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class TataArticleCollection implements Serializable {
    @Expose
    private int clicks;
    @Expose
    private String cover;
    @Expose
    private long createTime;
    @Expose
    private int id;
    /**
     * Kept as one string as received; nothing in this class splits or parses it into ids.
     */
    @Expose
    private String readArticleIds;
    @Expose
    private String subTitle;
    @Expose
    private String title;
    @Expose
    private int totalNum;
    @Expose
    private long updateTime;
    @Expose
    private int status;
    private List<TataActicle> articles;
    private List<TataArticleCollection> collections;
    private String type;

    public List<TataActicle> getArticles() {
        return articles;
    }

    public int getClicks() {
        return clicks;
    }

    public List<TataArticleCollection> getCollections() {
        return collections;
    }

    public String getCover() {
        return cover;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getId() {
        return id;
    }

    public String getReadArticleIds() {
        return readArticleIds;
    }

    public int getStatus() {
        return status;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public String getType() {
        return type;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setArticles(List<TataActicle> articles) {
        this.articles = articles;
    }

    public void setClicks(int clicks) {
        this.clicks = clicks;
    }

    public void setCollections(List<TataArticleCollection> collections) {
        this.collections = collections;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setReadArticleIds(String readArticleIds) {
        this.readArticleIds = readArticleIds;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
