/*
 * Serializable record of one coupon for a user and baby, with its type, name, cost, state, and
 * creation and approval times.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class CouponRecord implements Serializable {
    public long id;              // 主键
    public String userId;
    public String babyId;
    public String couponType;
    public String couponName;
    public int bonusMin;
    public int cost;
    public int state;
    public long createTime;      // 创建时间
    public long approveTime;     // 审核时间
}
