/*
 * Represents one recommendation card whose loosely typed data payload is converted on demand into
 * AudioStory, ContentItem or TopicInfo. Which getter to use follows type. The image getters layer
 * fallbacks: getCoverUrl and getBannerUrl read those parsed payloads, and getCardImageUrl falls
 * back to getBannerUrl.
 */
package com.bravavia.zanzan.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RecommendCard implements Serializable {
    public String id;
    public String type;             // "audio" | "topic" | "video"
    public String title;
    public String sub;
    public String imgUrl;
    public String cardImageUrl;     // 卡片图
    public String posterImageUrl;   // 内容海报
    @SerializedName(value = "bannerUrl", alternate = {"banner_url"})
    public String bannerUrl;        // topic 顶部图 URL（兼容下划线字段 "banner_url"）
    public String cat;
    public double rating;
    public String artworkStatus;
    public String recommendationReason;
    public int listPosition;

    /**
     * Holds whatever the JSON layer produced; parseData converts it again on every call, since
     * nothing is cached.
     */
    public Object data;            // 按 type 解析的内容

    /** 解析 data 为 AudioStory（type="audio" 时使用）. */
    public AudioStory getAudio() {
        return parseData(AudioStory.class);
    }

    /** 解析 data 为 ContentItem（type="topic" 时使用）. */
    public ContentItem getTopic() {
        return parseData(ContentItem.class);
    }

    /** 解析 data 为 TopicInfo（type="video" 时使用）. */
    public TopicInfo getVideo() {
        return parseData(TopicInfo.class);
    }

    public String getCardImageUrl() {
        // A blank card image falls back to the banner, which may itself be the empty string.
        return cardImageUrl != null && !cardImageUrl.trim().isEmpty()
                ? cardImageUrl : getBannerUrl();
    }

    /**
     * Round-trips data through a Gson tree into clazz; null data or any conversion error gives
     * null instead of an exception.
     */
    public final <T> T parseData(Class<T> clazz) {
        if (data == null) return null;
        try {
            Gson gson = new Gson();
            com.google.gson.JsonElement el = gson.toJsonTree(data);
            return gson.fromJson(el, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isAudio() {
        return "audio".equals(type);
    }

    public boolean isTopic() {
        return "topic".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    /** 列表封面：audio 优先用专辑封面，其次海报，最后 imgUrl。 */
    public String getCoverUrl() {
        // For audio, the album cover from the payload wins, then imgUrl; if neither is set, audio
        // falls through to the poster like the other types.
        if (isAudio()) {
            AudioStory a = getAudio();
            if (a != null && isNotBlank(a.coverUrl)) return a.coverUrl.trim();
            if (isNotBlank(imgUrl)) return imgUrl.trim();
        }
        if (isNotBlank(posterImageUrl)) return posterImageUrl.trim();
        if (isNotBlank(imgUrl)) return imgUrl.trim();
        // Returns the empty string, never null, when no source is set.
        return "";
    }

    public String getBannerUrl() {
        if (bannerUrl != null && !bannerUrl.trim().isEmpty()) return bannerUrl.trim();
        // Falls back to the topic payload's bannerUrl, which is parsed even when type is not
        // topic.
        ContentItem topic = getTopic();
        return topic != null && topic.bannerUrl != null ? topic.bannerUrl.trim() : "";
    }

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
