/*
 * Serializable audio story record with public fields for listing and detail data; Gson fills the
 * cover link from either the coverUrl or the cover_url key.
 */
package com.bravavia.zanzan.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 音频故事数据模型
 */
public class AudioStory implements Serializable {

    public long id;
    public String title;
    @SerializedName(value = "coverUrl", alternate = {"cover_url"})
    public String coverUrl;
    public String narrator;
    public String cat;
    public String ageTier;
    public String lang;
    public String albumId;
    public String intro;
    public double rating;
    public int totalChapter;
    public long playCount;
    public int status;
    public int sort;
    public long createTime;
    public long updateTime;
}
