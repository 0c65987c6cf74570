/*
 * Home screen reply wrapper: a code and msg around one HomeData, which groups the content lists
 * for each home section, plus RecentWatchItem rows for the recentWatch list. All members are
 * private fields behind plain getters and setters with no checks or copying, so a list passed to a
 * setter is the same list its getter returns.
 */
package com.bravavia.zanzan.data;

import java.util.List;

public class HomeResponse {
    private int code;
    private String msg;
    private HomeData datas;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }

    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }

    public HomeData getDatas() { return datas; }
    public void setDatas(HomeData datas) { this.datas = datas; }

    /**
     * No list is initialized, so any section never set reads as null rather than empty; callers
     * must check before iterating. banner reuses ContentItem rather than
     * BannerResponse.BannerItem.
     */
    public static class HomeData {
        private List<ContentItem> todayPicks;
        private List<ContentItem> hotTopics;
        private List<CategoryItem> categories;
        private List<ContentItem> videoDramas;

        // Banner
        private List<ContentItem> banner;

        // 音频故事
        private List<AudioStory> audioStories;

        // 继续学习
        private List<RecentWatchItem> recentWatch;

        public List<ContentItem> getTodayPicks() { return todayPicks; }
        public void setTodayPicks(List<ContentItem> todayPicks) { this.todayPicks = todayPicks; }

        public List<ContentItem> getHotTopics() { return hotTopics; }
        public void setHotTopics(List<ContentItem> hotTopics) { this.hotTopics = hotTopics; }

        public List<CategoryItem> getCategories() { return categories; }
        public void setCategories(List<CategoryItem> categories) { this.categories = categories; }

        public List<ContentItem> getVideoDramas() { return videoDramas; }
        public void setVideoDramas(List<ContentItem> videoDramas) { this.videoDramas = videoDramas; }

        public List<ContentItem> getBanner() { return banner; }
        public void setBanner(List<ContentItem> banner) { this.banner = banner; }

        /**
         * audioStories uses the AudioStory model, unlike the ContentItem-based sections.
         */
        public List<AudioStory> getAudioStories() { return audioStories; }
        public void setAudioStories(List<AudioStory> audioStories) { this.audioStories = audioStories; }

        public List<RecentWatchItem> getRecentWatch() { return recentWatch; }
        public void setRecentWatch(List<RecentWatchItem> recentWatch) { this.recentWatch = recentWatch; }
    }

    /**
     * One recentWatch entry; lastNo, progress and finished are plain ints with no range checks
     * here, and contentId stays a string.
     */
    public static class RecentWatchItem {
        private String contentId;
        private String contentType;
        private String title;
        private String coverUrl;
        private int lastNo;
        private int progress;
        private int finished;

        public String getContentId() { return contentId; }
        public void setContentId(String contentId) { this.contentId = contentId; }

        public String getContentType() { return contentType; }
        public void setContentType(String contentType) { this.contentType = contentType; }

        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }

        public String getCoverUrl() { return coverUrl; }
        public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }

        public int getLastNo() { return lastNo; }
        public void setLastNo(int lastNo) { this.lastNo = lastNo; }

        public int getProgress() { return progress; }
        public void setProgress(int progress) { this.progress = progress; }

        public int getFinished() { return finished; }
        public void setFinished(int finished) { this.finished = finished; }
    }
}
