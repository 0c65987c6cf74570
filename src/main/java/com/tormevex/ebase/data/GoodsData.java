/*
 * Holds one purchasable goods record: id, texts, a status code, sale and total counts, an expiry
 * value and two prices, filled by Gson through @Expose fields or by the setters. It has no
 * behaviour beyond accessors. Unlike several neighbouring beans, it does not implement
 * Serializable, so it cannot travel through Java serialization.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;

public class GoodsData {
    @Expose
    private int id;
    @Expose
    private String title;
    @Expose
    private String detail;
    /**
     * status and expireTime are plain ints whose meaning and unit are not defined here; both read
     * 0 when the JSON omits them.
     */
    @Expose
    private int status;
    @Expose
    private int expireTime;
    @Expose
    private String category;
    @Expose
    private int saleCount;
    @Expose
    private String goodsImg;
    /**
     * Both prices are binary doubles, so decimal amounts such as 0.1 are not held exactly. Sums or
     * equality checks on them can be off in the last digits; rounding belongs at the point of
     * display or comparison.
     */
    @Expose
    private double originPrice;
    @Expose
    private double infactPrice;
    /**
     * totalCount and saleCount are independent fields; nothing here keeps saleCount at or below
     * totalCount.
     */
    @Expose
    private int totalCount;
    @Expose
    private String activityName;

    public String getActivityName() {
        return activityName;
    }

    public String getCategory() {
        return category;
    }

    public String getDetail() {
        return detail;
    }

    public int getExpireTime() {
        return expireTime;
    }

    public String getGoodsImg() {
        return goodsImg;
    }

    public int getId() {
        return id;
    }

    public double getInfactPrice() {
        return infactPrice;
    }

    public double getOriginPrice() {
        return originPrice;
    }

    public int getSaleCount() {
        return saleCount;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setExpireTime(int expireTime) {
        this.expireTime = expireTime;
    }

    public void setGoodsImg(String goodsImg) {
        this.goodsImg = goodsImg;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInfactPrice(double infactPrice) {
        this.infactPrice = infactPrice;
    }

    public void setOriginPrice(double originPrice) {
        this.originPrice = originPrice;
    }

    public void setSaleCount(int saleCount) {
        this.saleCount = saleCount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
