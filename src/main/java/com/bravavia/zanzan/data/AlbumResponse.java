/*
 * Maps the album reply: a status code and an AlbumData that pairs the AlbumInfo header with its
 * ChapterInfo list.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

/**
 * Album metadata response.
 */
public class AlbumResponse implements Serializable {
    public AlbumData data;
    public int code;

    /**
     * May be null; AlbumLoader checks it and getAlbum before it reads title, cat and lang.
     */
    public AlbumData getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public static class AlbumData implements Serializable {
        public AlbumInfo album;
        public List<ChapterInfo> chapters;

        public AlbumInfo getAlbum() {
            return album;
        }

        public List<ChapterInfo> getChapters() {
            return chapters;
        }
    }

    /**
     * Header fields for one album; AlbumLoader reads only title, cat and lang from it.
     */
    public static class AlbumInfo implements Serializable {
        public String albumId;
        public String title;
        public String intro;
        public String lang;
        public String cat;
        public String host;
        public int totalChapter;
        public double rating;
        public String coverUrl;
        public String ageTier;
    }

    /**
     * One chapter entry with its audio and lyric links, duration and isFree value.
     */
    public static class ChapterInfo implements Serializable {
        public int no;
        public String title;
        public String audioUrl;
        public String lrcUrl;
        public int duration;
        public int isFree;

    }
}
