/*
 * Models the response to an order-creation request: an int code, a message, and a DatasBean
 * holding the order id, an "ali" string and a WxBean with the fields of a WeChat payment request.
 * All values are filled by Gson through @Expose fields, and the nested beans are reached as
 * getDatas() then getAli() or getWx(). None of the classes implement Serializable.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;

public class OrderBean {
    /**
     * A primitive int, so a response without a code reads as 0.
     */
    @Expose
    private int code;
    @Expose
    private String msg;
    /**
     * Null when the response has no datas object, so callers must check it before reaching getAli
     * or getWx through it.
     */
    @Expose
    private DatasBean datas;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DatasBean getDatas() {
        return datas;
    }

    public void setCode(String code) {
        this.msg = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setDatas(DatasBean datas) {
        this.datas = datas;
    }

    /**
     * The payload of a created order. Either payment branch can be null if the response carries
     * only the other one.
     */
    public static class DatasBean {
        @Expose
        private String orderId;
        @Expose
        private String ali;
        @Expose
        private WxBean wx;

        public String getOrderId() {
            return orderId;
        }

        public String getAli() {
            return ali;
        }

        public WxBean getWx() {
            return wx;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public void setAli(String ali) {
            this.ali = ali;
        }

        public void setWx(WxBean wx) {
            this.wx = wx;
        }

        /**
         * With Gson's default naming, each JSON key must match the field name exactly, including
         * the underscore in code_url and the short key pkg. The values are plain strings carried
         * as received.
         */
        public static class WxBean {
            @Expose
            private String appId;
            @Expose
            private String code_url;
            @Expose
            private String nonceStr;
            @Expose
            private String orderId;
            @Expose
            private String partnerid;
            @Expose
            private String paySign;
            @Expose
            private String pkg;
            @Expose
            private String prepayId;
            @Expose
            private String signType;
            /**
             * Decoded as an int, so a JSON number outside the int range makes Gson's parse fail,
             * and a missing key reads as 0.
             */
            @Expose
            private int timestamp;

            public String getAppId() {
                return appId;
            }

            public String getCode_url() {
                return code_url;
            }

            public String getNonceStr() {
                return nonceStr;
            }

            public String getOrderId() {
                return orderId;
            }

            public String getPartnerid() {
                return partnerid;
            }

            public String getPaySign() {
                return paySign;
            }

            public String getPkg() {
                return pkg;
            }

            public String getPrepayId() {
                return prepayId;
            }

            public String getSignType() {
                return signType;
            }

            public int getTimestamp() {
                return timestamp;
            }

            public void setAppId(String appId) {
                this.appId = appId;
            }

            public void setCode_url(String code_url) {
                this.code_url = code_url;
            }

            public void setNonceStr(String nonceStr) {
                this.nonceStr = nonceStr;
            }

            public void setOrderId(String orderId) {
                this.orderId = orderId;
            }

            public void setPartnerid(String partnerid) {
                this.partnerid = partnerid;
            }

            public void setPaySign(String paySign) {
                this.paySign = paySign;
            }

            public void setPkg(String pkg) {
                this.pkg = pkg;
            }

            public void setPrepayId(String prepayId) {
                this.prepayId = prepayId;
            }

            public void setSignType(String signType) {
                this.signType = signType;
            }

            public void setTimestamp(int timestamp) {
                this.timestamp = timestamp;
            }
        }
    }
}
