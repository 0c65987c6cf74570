/*
 * Holds one listening item decoded by Gson: ids, title, image, text content, an audio path with
 * its duration, and menu and type names. getId turns a null id into 0, and followRead turns the
 * int flag into a boolean. toTataActicle adapts the item into a TataActicle for shared list
 * display. The subtitle is the duration formatted by TimeUtil.getTimestr, the type name comes from
 * the menu name, and the type is fixed to "listen".
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;
import com.tormevex.base.util.TimeUtil;

import java.io.Serializable;

public class ListenActicle implements Serializable {

    @Expose
    private Long id;
    @Expose
    private String title;
    @Expose
    private Long menuId;
    @Expose
    private String imgUrl;
    @Expose
    private String content;
    @Expose
    private Long createTime;
    @Expose
    private Integer downloadCount;
    @Expose
    private String mp3path;
    /**
     * Boxed Integer, so an item without a duration keeps null here, and that null is what
     * toTataActicle passes on to TimeUtil.getTimestr.
     */
    @Expose
    private Integer mp3TimeComsume;
    @Expose
    private String menuName;
    @Expose
    private String typeName;
    @Expose
    private int followread;
    /**
     * Gson matches this field by its own name, so the JSON key is wordNumber even though the
     * accessors are named getWordNum and setWordNum. The initializer gives 0 when the key is
     * absent.
     */
    @Expose
    private int wordNumber = 0;
    /**
     * Any nonzero flag counts as true, including negative values; only exactly 0 gives false.
     */
    public boolean followRead() {
        return followread == 0 ? false : true;
    }
    public String getContent() {
        return content;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public Integer getDownloadCount() {
        return downloadCount;
    }
    public int getFollowread() {
        return followread;
    }

    public Long getId() {
        // The getter has a side effect: it writes 0L back into the field, so after the first call
        // the stored id is 0 rather than null. toString reads the field directly, so it prints
        // id=null before that first call and id=0 after it.
        if (id == null) {
            id=0l;
        }
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public Long getMenuId() {
        return menuId;
    }

    public String getMenuName() {
        return menuName;
    }

    public Integer getMp3TimeComsume() {
        return mp3TimeComsume;
    }

    public String getMp3path() {
        return mp3path;
    }

    public String getTitle() {
        return title;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getWordNum() {
        return wordNumber;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public void setDownloadCount(Integer downloadCount) {
        this.downloadCount = downloadCount;
    }

    public void setFollowread(int followread) {
        this.followread = followread;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setMenuId(Long menuId) {
        this.menuId = menuId;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public void setMp3TimeComsume(Integer mp3TimeComsume) {
        this.mp3TimeComsume = mp3TimeComsume;
    }

    public void setMp3path(String mp3path) {
        this.mp3path = mp3path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
    public void setWordNum(int wordNum) {
        this.wordNumber = wordNum;
    }

    @Override
    public String toString() {
        // Reads fields directly instead of through getters, so it reports the raw stored values.
        return "ListenActicle{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", menuId=" + menuId +
                ", imgUrl='" + imgUrl + '\'' +
                ", content='" + content + '\'' +
                ", createTime=" + createTime +
                ", downloadCount=" + downloadCount +
                ", mp3path='" + mp3path + '\'' +
                ", mp3TimeComsume=" + mp3TimeComsume +
                ", menuName='" + menuName + '\'' +
                ", typeName='" + typeName + '\'' +
                ", followread=" + followread +
                '}';
    }
    public TataActicle toTataActicle(){
        TataActicle data=new TataActicle();
        data.setTitle(this.getTitle());
        // Goes through getId, so the copy gets 0 rather than null for an item without an id, and
        // this item's own id becomes 0 as a result.
        data.setId(this.getId());
        data.setImgUrl(this.getImgUrl());
        // Passes this instance itself, not a copy, as the target.
        data.setTarget(this);
        data.setSubtitle(TimeUtil.getTimestr(this.getMp3TimeComsume()));
        // The TataActicle type name is taken from menuName, not from this item's typeName field.
        data.setTypeName(this.getMenuName());
        data.setType("listen");
        return data;
    }
}
