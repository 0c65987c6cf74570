/*
 * Serializable chapter record whose public fields hold its album, chapter number, audio and lyric
 * links, duration and flags.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

/**
 * 音频章节
 */
public class AudioChapter implements Serializable {

    public long id;
    public String albumId;
    public String title;
    public int chapterNo;
    public String audioUrl;
    public String lrcUrl;
    public int duration;
    public int isFree;
    public int status;
    public long createTime;
}
