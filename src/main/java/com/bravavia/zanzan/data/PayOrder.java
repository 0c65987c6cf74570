/*
 * Carries one payment order record: its user, plan, amount, channel, pay state, and creation and
 * payment times.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

/**
 * 支付订单
 */
public class PayOrder implements Serializable {
    public long id;
    public String userId;
    public String plan;
    public int amount;
    public String orderId;
    public int payState;
    public String payChannel;
    public long createTime;
    public long payTime;
}
