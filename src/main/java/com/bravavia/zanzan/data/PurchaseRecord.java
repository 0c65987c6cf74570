/*
 * Serializable record of one purchase for a baby, with item name and type, cost and its currency,
 * status and creation time.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class PurchaseRecord implements Serializable {
    public long id;              // 主键
    public String babyId;         // baby_id
    public String itemName;       // 商品名称
    public String itemType;       // 商品类型
    public int cost;              // 花费
    public String currency;       // 币种
    public int status;            // 状态
    public long createTime;       // 创建时间
}
