/*
 * Coin and star balance reply with a code, a bonusMin value and a list of PurchaseRecord entries.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

/**
 * 积分商城相关数据模型
 */
public class CoinResponse implements Serializable {

    public int code;
    public int coins;
    public int stars;
    public int bonusMin;
    public List<PurchaseRecord> records;

    public int getCode() {
        return code;
    }
}
