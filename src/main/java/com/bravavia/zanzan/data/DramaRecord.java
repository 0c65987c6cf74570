/*
 * Serializable record of one drama's stored fields: identifiers, display text and images,
 * classification, play count, sort order, new and status flags, creation and update timestamps and
 * a finish rate. It has public fields only and no behavior.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class DramaRecord implements Serializable {

    public long id;
    public String dramaId;
    public String title;
    public String coverUrl;
    public String bannerUrl;
    public int totalEp;
    public String intro;
    public double rating;
    public String cat;
    public String theme;
    public String ageTier;
    public int isEnglish;
    public String lang;
    public long playCount;
    public int sort;
    public int isNew;
    public int status;
    public long createTime;
    public long updateTime;
    public int finishRate;  // 完读率
}
