/*
 * Models the response to an order-status query: an int code, a message, and a list of order
 * records, all filled by Gson through @Expose fields. Each DatasBean is one order, with its id,
 * payment channel and mark, an int status, buyer and channel ids, the goods id and title, product
 * text, total price, buy count and two timestamps. Neither class has logic beyond accessors, and
 * neither implements Serializable.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;

import java.util.List;

public class OrderStatusBean {

    /**
     * A primitive int, so a missing code reads as 0.
     */
    @Expose
    private int code;
    @Expose
    private String msg;
    /**
     * Null when the JSON lacks datas and possibly empty when no orders match. getDatas returns
     * this same list, so edits by callers change this object.
     */
    @Expose
    private List<DatasBean> datas;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<DatasBean> getDatas() {
        return datas;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDatas(List<DatasBean> datas) {
        this.datas = datas;
    }

    public static class DatasBean {
        @Expose
        private String id;
        @Expose
        private String payChannel;
        @Expose
        private String payMark;
        /**
         * A plain int whose values are not defined here; a missing status reads as 0.
         */
        @Expose
        private int status;
        @Expose
        private String openId;
        @Expose
        private String channelId;
        @Expose
        private int goodsId;
        @Expose
        private String goodsTitle;
        @Expose
        private String product;
        /**
         * A binary double, so decimal totals may not be exact; round before display or comparison.
         */
        @Expose
        private double totalPrice;
        @Expose
        private int buyCount;
        /**
         * Primitive longs, so absent timestamps read as 0 rather than null.
         */
        @Expose
        private long gmtCreate;
        @Expose
        private long gmtModified;

        public String getId() {
            return id;
        }

        public String getPayChannel() {
            return payChannel;
        }

        public String getPayMark() {
            return payMark;
        }

        public int getStatus() {
            return status;
        }

        public String getOpenId() {
            return openId;
        }

        public String getChannelId() {
            return channelId;
        }

        public int getGoodsId() {
            return goodsId;
        }

        public String getGoodsTitle() {
            return goodsTitle;
        }

        public String getProduct() {
            return product;
        }

        public double getTotalPrice() {
            return totalPrice;
        }

        public int getBuyCount() {
            return buyCount;
        }

        public long getGmtCreate() {
            return gmtCreate;
        }

        public long getGmtModified() {
            return gmtModified;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setPayChannel(String payChannel) {
            this.payChannel = payChannel;
        }

        public void setPayMark(String payMark) {
            this.payMark = payMark;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setOpenId(String openId) {
            this.openId = openId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public void setGoodsId(int goodsId) {
            this.goodsId = goodsId;
        }

        public void setGoodsTitle(String goodsTitle) {
            this.goodsTitle = goodsTitle;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public void setTotalPrice(double totalPrice) {
            this.totalPrice = totalPrice;
        }

        public void setBuyCount(int buyCount) {
            this.buyCount = buyCount;
        }

        public void setGmtCreate(long gmtCreate) {
            this.gmtCreate = gmtCreate;
        }

        public void setGmtModified(long gmtModified) {
            this.gmtModified = gmtModified;
        }
    }
}
