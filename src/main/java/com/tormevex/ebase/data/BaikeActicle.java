/*
 * Holds one Gson-mapped content item whose landpage suffix tells which kind of target it carries.
 * The listen, radio, read, book and baike checks test that suffix case-sensitively, and since none
 * of those words ends another, at most one is true for any landpage. Each matching *Value method
 * casts the untyped target to a Map and fills a new typed object by reflection, returning null on
 * a mismatch or on any exception. The type field, compared with the ACTICLE_TYPE constants,
 * separately marks image, video and sentence items, and sentence items pack an id and a type into
 * landpage as id#type.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;
import com.tormevex.base.util.ReflectionUtil;

import java.io.Serializable;
import java.util.Map;

public class BaikeActicle implements Serializable {

    public BaikeActicle() {

    }

    @Expose
    private Long id;
    @Expose
    private String title;
    @Expose
    private Integer type;
    @Expose
    private String digest;
    @Expose
    private String imgUrl;
    @Expose
    private String photoUrl;
    @Expose
    private String targetType;
    @Expose
    private String targetId;
    @Expose
    private String sourceSite;
    @Expose
    private String userName;
    /**
     * Holds whatever the JSON parser produced for the nested object; its shape is only checked
     * when a *Value method reads it.
     */
    @Expose
    private Object target;
    /**
     * Primitive, so a missing JSON value leaves 0 instead of null; the same holds for followread,
     * where followRead() treats any non-zero value as true.
     */
    @Expose
    private int own;
    @Expose
    private Integer viewNum;
    @Expose
    private Integer commentNum;
    @Expose
    private Integer userId;
    @Expose
    private Long updateTime;
    @Expose
    private String category;
    @Expose
    private String categoryLabel;
    @Expose
    private String content;
    @Expose
    private String rawUrl;
    @Expose
    private Integer speakTime;
    @Expose
    private String landpage;
    @Expose
    private int followread;

    private Long localId;

    /**
     * Matches only at the end: "12#listen" is true, "listen/12" is false, and a null landpage is
     * false.
     */
    public boolean listen() {
        if (landpage != null && landpage.endsWith("listen")) return true;
        return false;
    }

    public Radio radioValue() {
        if (radio()) {
            try {
                // A target that is not a Map makes the cast throw ClassCastException inside the
                // try, so the method returns null instead of propagating it.
                return ReflectionUtil.fillObjectByReflect(Radio.class, (Map) target);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public ListenActicle listenValue() {
        if (listen()) {
            try {
                return ReflectionUtil.fillObjectByReflect(ListenActicle.class, (Map) target);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public boolean radio() {
        if (landpage != null && landpage.endsWith("radio")) return true;
        else return false;
    }

    public boolean read() {
        if (landpage != null && landpage.endsWith("read")) return true;
        else return false;
    }

    public boolean book() {
        if (landpage != null && landpage.endsWith("book")) return true;
        else return false;
    }

    public boolean baike() {
        if (landpage != null && landpage.endsWith("baike")) return true;
        else return false;
    }

    public BaikeActicle baikeValue() {
        if (baike()) {
            try {
                // Reuses this class for the nested map, so the returned item has its own target
                // and landpage to inspect.
                return ReflectionUtil.fillObjectByReflect(BaikeActicle.class, (Map) target);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public Book bookValue() {
        if (book()) {
            try {
                return ReflectionUtil.fillObjectByReflect(Book.class, (Map) target);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public ReadArticle readValue() {
        if (read()) {
            try {
                return ReflectionUtil.fillObjectByReflect(ReadArticle.class, (Map) target);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public int getOwn() {
        return own;
    }


    public void setOwn(int ownArg) {
        own = ownArg;
    }


    public int getFollowread() {
        return followread;
    }


    public void setFollowread(int followreadArg) {
        followread = followreadArg;
    }


    public String getLandpage() {
        return landpage;
    }


    public void setLandpage(String landpageArg) {
        landpage = landpageArg;
    }


    public Integer getSpeakTime() {
        return speakTime;
    }


    public void setSpeakTime(Integer speakTimeArg) {
        speakTime = speakTimeArg;
    }


    public String getRawUrl() {
        return rawUrl;
    }


    public void setRawUrl(String rawUrlArg) {
        rawUrl = rawUrlArg;
    }


    public String getContent() {
        return content;
    }


    public void setContent(String contentArg) {
        content = contentArg;
    }


    public String getCategory() {
        return category;
    }


    public void setCategory(String categoryArg) {
        category = categoryArg;
    }


    public Long getUpdateTime() {
        return updateTime;
    }


    public void setUpdateTime(Long updateTimeArg) {
        updateTime = updateTimeArg;
    }


    public Integer getUserId() {
        return userId;
    }


    public void setUserId(Integer userIdArg) {
        userId = userIdArg;
    }


    public Integer getCommentNum() {
        return commentNum;
    }


    public void setCommentNum(Integer commentNumArg) {
        commentNum = commentNumArg;
    }


    public Integer getViewNum() {
        return viewNum;
    }


    public void setViewNum(Integer viewNumArg) {
        viewNum = viewNumArg;
    }


    public Object getTarget() {
        return target;
    }


    public void setTarget(Object targetArg) {
        target = targetArg;
    }


    public String getUserName() {
        return userName;
    }


    public void setUserName(String userNameArg) {
        userName = userNameArg;
    }


    public String getSourceSite() {
        return sourceSite;
    }


    public void setSourceSite(String sourceSiteArg) {
        sourceSite = sourceSiteArg;
    }


    public String getTargetId() {
        return targetId;
    }


    public void setTargetId(String targetIdArg) {
        targetId = targetIdArg;
    }


    public String getTargetType() {
        return targetType;
    }


    public void setTargetType(String targetTypeArg) {
        targetType = targetTypeArg;
    }


    public String getPhotoUrl() {
        return photoUrl;
    }


    public void setPhotoUrl(String photoUrlArg) {
        photoUrl = photoUrlArg;
    }


    public String getImgUrl() {
        return imgUrl;
    }


    public void setImgUrl(String imgUrlArg) {
        imgUrl = imgUrlArg;
    }


    public String getDigest() {
        return digest;
    }


    public void setDigest(String digestArg) {
        digest = digestArg;
    }


    public Integer getType() {
        return type;
    }

    public void setType(Integer typeArg) {
        this.type = typeArg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String titleArg) {
        this.title = titleArg;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Values matched against type: 1 by isImageType, 2 by isVideoType and isVideoListen, and 8 by
     * isLine.
     */
    public static final int ACTICLE_TYPE_TEXT = 0;         // 文本
    public static final int ACTICLE_TYPE_IMAGE = 1;        // 图片
    public static final int ACTICLE_TYPE_VIDEO = 2;        // 视频
    public static final int ACTICLE_TYPE_JUZI = 8;        // 句子
    public static final int ACTICLE_TYPE_VIDEO_SUBTITLE = 9; //视频字幕

    public boolean isImageType() {
        // The null check must come first: comparing a null Integer with an int unboxes it and
        // throws NullPointerException.
        if (type != null && type == ACTICLE_TYPE_IMAGE) return true;

        return false;
    }

    public boolean isVideoType() {
        if (type != null && type == ACTICLE_TYPE_VIDEO) return true;

        return false;
    }

    public boolean isVideoListen() {
        // The literal is the receiver, so a null targetType gives false rather than an exception.
        return isVideoType() && "listen".equalsIgnoreCase(this.targetType);
    }

    public boolean followRead() {
        return followread != 0;
    }

    public boolean isLine() {
        if (type != null && type == ACTICLE_TYPE_JUZI) return true;

        return false;
    }

    public String getCategoryLabel() {
        return categoryLabel;
    }

    public void setCategoryLabel(String categoryLabel) {
        this.categoryLabel = categoryLabel;
    }

    public String toCategoryLabel() {
        // Falls back to a fixed label only on null; an empty label is returned as is.
        if (categoryLabel == null) return "百科";
        return categoryLabel;
    }

    public String getTargetTitle() {
        // Sentence items reuse rawUrl as their title; every other type gets an empty string.
        if (isLine()) return rawUrl;
        return "";
    }

    public String getLineTargetId(){
        try {
            if (isLine()) {
                // Example: landpage "123#read" splits into ["123", "read"], so this returns "123";
                // without a '#', or for non-sentence types, the result is empty.
                if (landpage != null && landpage.contains("#")) {
                    String[] ids = landpage.split("#");
                    return ids[0];
                }
            }
        }catch (Exception e){

        }
        return "";
    }

    public String getLineTargetType(){
        try {
            if (isLine()) {
                // split drops trailing empty strings, so "123#" gives a one-element array; ids[1]
                // then throws, the catch swallows it, and the method returns an empty string.
                if (landpage != null && landpage.contains("#")) {
                    String[] ids = landpage.split("#");
                    return ids[1];
                }
            }
        }catch (Exception e){

        }
        return "";
    }
}
