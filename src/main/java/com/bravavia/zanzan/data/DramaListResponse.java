package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

/**
 * 短剧列表 API 返回实体类
 *
 * JSON 结构：
 * {
 *   "code",
 *   "datas": {
 *     "hero": { "no", "dramaId", "title", "totalEp", "coverUrl", "intro", "rating", "cat", "ageTier" },
 *     "all": [ { "no", "dramaId", "title", "totalEp", "coverUrl", "intro", "rating", "cat", "ageTier" }, ... ],
 *     "rank": [ { "no", "dramaId", "title", "totalEp", "coverUrl", "intro", "rating", "cat", "ageTier" }, ... ],
 *     "tabs": [ { "name", "rank": [...] }, ... ]
 *   }
 * }
 */
public class DramaListResponse implements Serializable {

    /**
     * Compared by callers; no success value is checked in this class.
     */
    public int code;
    /**
     * Null unless the parser sets it, like each list inside it.
     */
    public DramaListData datas;

    public int getCode() { return code; }
    public DramaListData getDatas() { return datas; }

    public static class DramaListData implements Serializable {
        public DramaItem hero;
        public List<DramaItem> all;
        public List<DramaItem> rank;
        public List<RankTab> tabs;
    }

    public static class DramaItem implements Serializable {
        /**
         * Kept as sent; nothing in this class orders items by it.
         */
        public int no;               // 编号
        public String dramaId;        // 短剧 ID
        public String title;           // 标题
        public int totalEp;            // 总集数
        public String coverUrl;        // 封面图
        public String intro;           // 简介
        public double rating;          // 评分
        public String cat;             // 分类
        public String ageTier;         // 适龄段
    }

    public static class RankTab implements Serializable {
        public String name;            // Tab 名称
        /**
         * Same item shape as all and rank, nested once per tab.
         */
        public List<DramaItem> rank;   // 排行列表
    }
}
