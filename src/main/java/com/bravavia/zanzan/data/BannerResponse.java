/*
 * Banner reply made of a status code and a list of BannerItem entries, each holding an image link,
 * titles, a content reference and a rating.
 */
package com.bravavia.zanzan.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Banner轮播数据
 */
public class BannerResponse implements Serializable {

    public int code;
    public List<BannerItem> datas;

    public List<BannerItem> getDatas() { return datas; }
    public int getCode() { return code; }

    /**
     * Either bannerUrl or banner_url in the payload fills the image link.
     */
    public static class BannerItem implements Serializable {
        @SerializedName(value = "bannerUrl", alternate = {"banner_url"})
        public String bannerUrl;
        public String sub;
        public String title;
        public String contentType;
        public String contentId;
        public double rating;
        public String coverUrl;
    }
}
