/*
 * Holds one article entry as plain data filled by Gson through @Expose fields or by the setters;
 * there is no logic beyond get/set pairs. Unlike the other beans here, id is a String. The int and
 * long fields fall back to 0 when their JSON keys are missing.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class FindChosenActicle implements Serializable {
    @Expose
    private String id;
    @Expose
    private String title;
    @Expose
    private String subtitle;
    @Expose
    private String difficulty;
    @Expose
    private String typeLabel;
    @Expose
    private String smallImgUrl;
    @Expose
    private String bigImgUrl;
    /**
     * wordNum and readTime are primitives, so a missing value reads as 0 and cannot be told apart
     * from a real 0.
     */
    @Expose
    private int wordNum;
    @Expose
    private int readTime;
    /**
     * With Gson's default naming, the JSON keys must be exactly gmtCreate and gmtModified. A
     * missing key leaves 0 here, not null.
     */
    @Expose
    private long gmtCreate;
    @Expose
    private long gmtModified;

    public String getBigImgUrl() {
        return bigImgUrl;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public long getGmtCreate() {
        return gmtCreate;
    }

    public long getGmtModified() {
        return gmtModified;
    }

    public String getId() {
        return id;
    }

    public int getReadTime() {
        return readTime;
    }

    public String getSmallImgUrl() {
        return smallImgUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public int getWordNum() {
        return wordNum;
    }

    public void setBigImgUrl(String bigImgUrl) {
        this.bigImgUrl = bigImgUrl;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public void setGmtCreate(long gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public void setGmtModified(long gmtModified) {
        this.gmtModified = gmtModified;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setReadTime(int readTime) {
        this.readTime = readTime;
    }

    public void setSmallImgUrl(String smallImgUrl) {
        this.smallImgUrl = smallImgUrl;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTypeLabel(String typeLabel) {
        this.typeLabel = typeLabel;
    }

    public void setWordNum(int wordNum) {
        this.wordNum = wordNum;
    }
}
