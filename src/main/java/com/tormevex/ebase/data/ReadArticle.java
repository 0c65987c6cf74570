/*
 * Holds one reading article as a Gson-mapped, Serializable bean, with a nested FollowCount pair of
 * id and count and a conversion into the generic TataActicle list item. Every field carries
 * @Expose, so it is read and written even when Gson is built to skip unannotated fields. State
 * lives only in the fields and nothing is validated, so callers may see null strings and zero
 * numbers for anything missing from the input. Only getMp3Url normalises its value, and
 * toTataActicle is the bridge from this type into TataActicle-based lists.
 */
package com.tormevex.ebase.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class ReadArticle implements Serializable {
    @Expose
    private String channel;
    @Expose
    private String channelLabel;
    @Expose
    private String content;
    @Expose
    private long createTime;
    @Expose
    private String imgUrl;
    @Expose
    private String source;
    @Expose
    private String subtitle;
    @Expose
    private String title;
    @Expose
    private long id;
    /**
     * List of id/count pairs with no default assigned, so it stays null when the input has no such
     * entry and callers must check before iterating.
     */
    @Expose
    private List<FollowCount> followCounts ;
    @Expose
    private int level;
    @Expose
    private String levelStr;
    @Expose
    private int viewType;
    @Expose
    private int wordNum;
    @Expose
    private String mp3Url;
    @Expose
    private boolean featuredStatus;
    @Expose
    private String featuredData;
    @Expose
    private String rawUrl;
    @Expose
    private String newLevelStr;

    public String getChannel() {
        return channel;
    }

    public String getChannelLabel() {
        return channelLabel;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getFeaturedData() {
        return featuredData;
    }

    public List<FollowCount> getFollowCounts() {
        return followCounts;
    }

    public long getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getLevel() {
        return level;
    }

    public String getLevelStr() {
        return levelStr;
    }

    /**
     * Maps both null and an empty mp3Url to an empty string, so callers never receive null here.
     * For example, a field left unset by parsing returns "" rather than null, while toString below
     * still prints the raw field and shows null.
     */
    public String getMp3Url() {
        if (TextUtils.isEmpty(mp3Url)) {
            return "";
        }
        return mp3Url;
    }

    public String getNewLevelStr() {
        return newLevelStr;
    }

    public String getRawUrl() {
        return rawUrl;
    }

    public String getSource() {
        return source;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public int getViewType() {
        return viewType;
    }

    public int getWordNum() {
        return wordNum;
    }

    public boolean isFeaturedStatus() {
        return featuredStatus;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setChannelLabel(String channelLabel) {
        this.channelLabel = channelLabel;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setFeaturedData(String featuredData) {
        this.featuredData = featuredData;
    }

    public void setFeaturedStatus(boolean featuredStatus) {
        this.featuredStatus = featuredStatus;
    }

    public void setFollowCounts(List<FollowCount> followCounts) {
        this.followCounts = followCounts;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLevelStr(String levelStr) {
        this.levelStr = levelStr;
    }

    public void setMp3Url(String mp3Url) {
        this.mp3Url = mp3Url;
    }

    public void setNewLevelStr(String newLevelStr) {
        this.newLevelStr = newLevelStr;
    }

    public void setRawUrl(String rawUrl) {
        this.rawUrl = rawUrl;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setWordNum(int wordNum) {
        this.wordNum = wordNum;
    }

    /**
     * The explicit no-argument constructor is needed because declaring the two-argument one below
     * would otherwise remove Java's default constructor. Gson uses a no-argument constructor when
     * one exists.
     */
    public static class FollowCount implements  Serializable {
        public FollowCount() {
        }

        @Expose
        private int id;
        @Expose
        private int count;

        public int getCount() {
            return count;
        }

        public int getId() {
            return id;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setId(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            // Prints one pair, e.g. id 3 and count 7 print as FollowCounts{id=3, count=7}.
            return "FollowCounts{" +
                    "id=" + id +
                    ", count=" + count +
                    '}';
        }

        public FollowCount(int id, int count) {
            this.id = id;
            this.count = count;
        }
    }

    @Override
    public String toString() {
        // Lists most fields for debugging but leaves out followCounts and newLevelStr; string
        // fields print null when unset.
        return "ReadArticle{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", content='" + content + '\'' +
                ", createTime=" + createTime +
                ", subtitle='" + subtitle + '\'' +
                ", source='" + source + '\'' +
                ", viewType=" + viewType +
                ", channel='" + channel + '\'' +
                ", rawUrl='" + rawUrl + '\'' +
                ", channelLabel='" + channelLabel + '\'' +
                ", level=" + level +
                ", levelStr='" + levelStr + '\'' +
                ", wordNum=" + wordNum +
                ", mp3Url='" + mp3Url + '\'' +
                ", featuredStatus=" + featuredStatus +
                ", featuredData='" + featuredData + '\'' +
                '}';
    }

    /**
     * Builds a TataActicle that wraps this article. Title, id, image URL and subtitle are copied,
     * channelLabel becomes typeName, the type is fixed to read, and the article itself is stored
     * as target so a consumer can get back to the full object. Other fields, such as createTime,
     * levelStr, mp3Url and wordNum, stay at their defaults. As a result, the returned item has a
     * null viewTimes, so its toViewTimesStr gives "0", and its getMp3Url gives "".
     */
    public TataActicle toTataActicle() {
        TataActicle tataActicle = new TataActicle();
        tataActicle.setTitle(getTitle());
        tataActicle.setId(getId());
        tataActicle.setImgUrl(getImgUrl());
        tataActicle.setTarget(this);
        tataActicle.setSubtitle(getSubtitle());
        tataActicle.setTypeName(getChannelLabel());
        // Fixing the type makes isRead true on the result, so its toTypeStr yields the reading
        // label whatever the channel is.
        tataActicle.setType(TataActicle.TYPE_READ);
        return tataActicle;
    }
}
