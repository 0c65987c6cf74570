package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

/**
 * 短剧详情 API 返回实体类
 * 
 * JSON 结构：
 * {
 *   "code",
 *   "drama": { "dramaId", "title", "coverUrl", "totalEp", "intro", "rating", "cat", "theme", "ageTier", "isEnglish", "lang" },
 *   "episodes": [
 *     { "epNo", "title", "coverUrl", "isFree", "duration", "subtitleUrl", "videoUrl" },
 *     ...
 *   ]
 * }
 */
public class DramaDetailResponse implements Serializable {

    /**
     * Compared by callers; no success value is checked in this class.
     */
    public int code;
    public Drama drama;
    /**
     * Null unless the parser sets it; there is no empty-list default.
     */
    public List<Episode> episodes;

    public int getCode() { return code; }
    public Drama getDrama() { return drama; }
    public List<Episode> getEpisodes() { return episodes; }

    /** 短剧基本信息 */
    public static class Drama implements Serializable {
        public String dramaId;
        public String title;
        public String coverUrl;    // 封面图
        public int totalEp;        // 总集数
        public String intro;       // 简介
        public double rating;      // 评分
        public String cat;         // 分类
        public String theme;       // 主题
        public String ageTier;     // 适龄段
        /**
         * An int flag, not a boolean, so it binds as a number.
         */
        public int isEnglish;      // 是否英语
        public String lang;        // 语言
    }

    /** 分集信息 */
    public static class Episode implements Serializable {
        public int epNo;           // 集号
        public String title;       // 标题
        public String coverUrl;    // 封面图
        /**
         * An int flag like isEnglish; no meaning is applied to its value here.
         */
        public int isFree;         // 是否免费
        public int duration;       // 时长
        public String subtitleUrl; // 字幕文件地址
        /**
         * MediaCache treats it as HLS only when the path, without its query, ends in .m3u8.
         */
        public String videoUrl;    // 视频地址（可能是 m3u8）
    }
}
