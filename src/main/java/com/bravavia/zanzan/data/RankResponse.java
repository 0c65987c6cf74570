/*
 * Holds a ranking reply whose datas pairs an optional currently playing item with the ranked list.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

/**
 * 排行榜响应
 */
public class RankResponse implements Serializable {
    public int code;
    public RankData datas;

    public RankData getDatas() { return datas; }
    public int getCode() { return code; }

    /**
     * playing is a single RankItem kept apart from the rank list, in the same shape.
     */
    public static class RankData implements Serializable {
        public RankItem playing;
        public List<RankItem> rank;
    }

    public static class RankItem implements Serializable {
        public String albumId;
        public String title;
        public String coverUrl;
        public String intro;
        public String cat;
        public double rating;
        public int totalChapter;
        public String ageTier;
    }
}
