/*
 * Describes one item in a mixed content list, where a type string selects the kind (book, radio,
 * baike, read, listen, listenmenu or menu) and drives the is* tests, the view-count text and the
 * type label. Fields are mapped by Gson through explicit @SerializedName keys. target holds a
 * source object: ReadArticle.toTataActicle stores the ReadArticle there, while toTypeStr expects a
 * Map for baike items. Type tests ignore case, and a null type matches none of them.
 */
package com.tormevex.ebase.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tormevex.base.util.ReflectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TataActicle implements Serializable {
    @Expose
    @SerializedName("bigImgUrl")
    private String bigImgUrl;
    @Expose
    @SerializedName("channel")
    private String channel;
    @Expose
    @SerializedName("createTime")
    private long createTime;
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("imgUrl")
    private String imgUrl;
    @Expose
    @SerializedName("levelStr")
    private String levelStr;
    @Expose
    @SerializedName("mp3Url")
    private String mp3Url;
    @SerializedName("localBookImgId")
    private int localBookImgId = 0;
    @Expose
    @SerializedName("subtitle")
    private String subtitle;
    /**
     * Declared as Object, so Gson fills it with whatever JSON shape arrives, such as a map for a
     * JSON object; toTypeStr casts it to Map for baike items.
     */
    @Expose
    @SerializedName("target")
    private Object target;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("typeName")
    private String typeName;
    /**
     * viewTimes, num and itemCount are boxed Integers, so a missing key leaves null rather than 0;
     * toViewTimesStr checks for that.
     */
    @Expose
    @SerializedName("viewTimes")
    private Integer viewTimes;
    @Expose
    @SerializedName("wordNum")
    private int wordNum;
    @Expose
    @SerializedName("num")
    private Integer num;
    @Expose
    @SerializedName("itemCount")
    private Integer itemCount;

    @Expose
    @SerializedName("featuredStatus")
    private boolean featuredStatus;
    @Expose
    @SerializedName("featuredData")
    private String featuredData;

    @Expose
    @SerializedName("real_visit_num")
    private int realVisitNum;

    public String getBigImgUrl() {
        return bigImgUrl;
    }

    public String getChannel() {
        return channel;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Uses the same normalisation as getMp3Url: null or empty becomes "".
     */
    public String getFeaturedData() {
        if (TextUtils.isEmpty(featuredData)) {
            return "";
        }
        return featuredData;
    }

    public Long getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLevelStr() {
        return levelStr;
    }

    public String getMp3Url() {
        if (TextUtils.isEmpty(mp3Url)) {
            return "";
        }
        return mp3Url;
    }

    public Integer getNum() {
        return num;
    }

    public int getRealVisitNum() {
        return realVisitNum;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Object getTarget() {
        return target;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public Integer getViewTimes() {
        return viewTimes;
    }

    public int getWordNum() {
        return wordNum;
    }

    public boolean isFeaturedStatus() {
        return featuredStatus;
    }

    public void setBigImgUrl(String bigImgUrl) {
        this.bigImgUrl = bigImgUrl;
    }

    public void setChannel(String channel) {
        this.channel = channel;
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

    public void setId(long id) {
        this.id = id;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setLevelStr(String levelStr) {
        this.levelStr = levelStr;
    }

    public void setMp3Url(String mp3Url) {
        this.mp3Url = mp3Url;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public void setRealVisitNum(int realVisitNum) {
        this.realVisitNum = realVisitNum;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setViewTimes(Integer viewTimes) {
        this.viewTimes = viewTimes;
    }

    public void setWordNum(int wordNum) {
        this.wordNum = wordNum;
    }

    public static final String TYPE_BOOK = "book";
    public static final String TYPE_RADIO = "radio";
    public static final String TYPE_BAIKE = "baike";
    public static final String TYPE_READ = "read";
    public static final String TYPE_LISTEN = "listen";
    public static final String TYPE_LISTEN_MENU = "listenmenu";
    public static final String TYPE_MENU = "menu";

    public String viewType;

    public boolean isTataMenu() {
        return TYPE_MENU.equalsIgnoreCase(type);
    }

    public boolean isBook() {
        return TYPE_BOOK.equalsIgnoreCase(type);
    }

    public boolean isRadio() {
        return TYPE_RADIO.equalsIgnoreCase(type);
    }

    /**
     * This is the only test that accepts two values: listen or audio, in any case, both count as
     * listen, so toViewTimesStr and toTypeStr treat audio items the same way.
     */
    public boolean isListen() {
        return TYPE_LISTEN.equalsIgnoreCase(type) || "audio".equalsIgnoreCase(type);
    }

    public boolean isBike() {
        return TYPE_BAIKE.equalsIgnoreCase(type);
    }

    public boolean isRead() {
        return TYPE_READ.equalsIgnoreCase(type);
    }

    public boolean isListenMenu() {
        return TYPE_LISTEN_MENU.equalsIgnoreCase(type);
    }

    public TataActicle right;

    /**
     * Starts as an empty list so items built in code can be added at once; setActicles may replace
     * it, including with null.
     */
    public List<TataActicle> acticles = new ArrayList<>();

    public List<TataActicle> getActicles() {
        return acticles;
    }

    public void setActicles(List<TataActicle> acticles) {
        this.acticles = acticles;
    }

    @Override
    public String toString() {
        // Prints right and acticles through their own toString, so nested items are printed in
        // full and the output grows with the depth of nesting.
        return "TataActicle{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", createTime=" + createTime +
                ", typeName='" + typeName + '\'' +
                ", type='" + type + '\'' +
                ", target=" + target +
                ", viewTimes=" + viewTimes +
                ", bigImgUrl='" + bigImgUrl + '\'' +
                ", num=" + num +
                ", right=" + right +
                ", acticles=" + acticles +
                ", viewType='" + viewType + '\'' +
                ", ttAd=" + ttAd +
                '}';
    }

    public Object ttAd;

    public int getLocalBookImgId() {
        return localBookImgId;
    }

    public void setLocalBookImgId(int localBookImgId) {
        this.localBookImgId = localBookImgId;
    }

    /**
     * Builds the count text from viewTimes plus a suffix picked by type. listen and listenmenu
     * share one suffix, and radio has its own. read, book, baike and every other or null type end
     * with the reading suffix. A null viewTimes returns the bare "0" with no suffix, while 0 gives
     * "0" plus a suffix. For example, a radio item with viewTimes 12 gives "12" followed by the
     * radio suffix.
     */
    public String toViewTimesStr() {
        if (viewTimes == null) {
            return "0";
        }
        String viewStr = String.valueOf(viewTimes) ;
        if (isListen()) {
            return viewStr + "次下载";
        } else if (isListenMenu()) {
            return viewStr + "次下载";
        } else if (isRead()) {
            return viewStr + "次阅读";
        } else if (isRadio()) {
            return viewStr + "次收听";
        } else if (isBook()) {
            return viewStr + "次阅读";
        } else if (isBike()) {
            return viewStr + "次阅读";
        }
        return viewStr + "次阅读";
    }

    public Integer getItemCount() {
        return itemCount;
    }

    public void setItemCount(Integer itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * Picks a display label by type, testing in the order listen, radio, read, baike, book, menu,
     * listenmenu. Menu items return their own typeName. Any other type, null included, also falls
     * back to getTypeName, which may be null.
     */
    public String toTypeStr() {
        if (isListen()) {
            return "音频";
        } else if (isRadio()) {
            return "电台";
        } else if (isRead()) {
            return "阅读";
        } else if (isBike()) {
            // For baike items, ReflectionUtil builds a BaikeActicle from the target map, and when
            // its isVideoType is true the video label wins. Any exception, such as a
            // ClassCastException when target is not a Map, is swallowed and the baike label is
            // used.
            try {
                BaikeActicle baikeActicle = ReflectionUtil.fillObjectByReflect(BaikeActicle.class, (Map) target);
                if (baikeActicle.isVideoType()) {
                    return "视频";
                }
            } catch (Exception e) {
                // target is not a usable map; fall back to the generic label
            }

            return "百科";
        } else if (isBook()) {
            return "图书";
        } else if (isTataMenu()) {
            return typeName;
        } else if (isListenMenu()) {
            return "专辑";
        }
        return getTypeName();
    }
}
