/*
 * Serializable record of one book's catalogue data: language, title, intro, level, page count,
 * cover and audio links, rating, status, sort order and ids.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class BookInfo implements Serializable {
    public String bookId;
    public String lang;
    public String title;
    public String intro;
    public String level;
    public int pageCnt;
    public String coverUrl;
    public String audioUrl;
    public double rating;
    public int status;
    public int sort;
    public long id;
    public long createTime;
}
