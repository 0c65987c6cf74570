/*
 * Serializable record of one user's reading of an item, with its text, score, audio link, video
 * digest, read count, status, the user's nickname and avatar, and timestamps.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class ReadingRecord implements Serializable {
    public long id;
    public String userId;
    public long itemId;
    public String enText;
    public int score;
    public String audioUrl;
    public String videoDigest;
    public int readCount;
    public int status;
    public String nickname;
    public String avatarUrl;
    public long createTime;
    public long updateTime;
}
