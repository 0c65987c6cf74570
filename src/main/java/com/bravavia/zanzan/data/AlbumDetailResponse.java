/*
 * Holds a detail reply: a status code, the album as an AudioStory, and its AudioChapter list.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

/**
 * 分集详情响应.
 */
public class AlbumDetailResponse implements Serializable {
    public int code;
    public AudioStory album;
    public List<AudioChapter> chapters;

    public int getCode() {
        return code;
    }
}
