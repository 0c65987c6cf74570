/*
 * Serializable subscription record: owner, plan, autoRenew and status as ints, and start, expire
 * and update times as longs.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

/**
 * 订阅信息
 */
public class Subscription implements Serializable {

    public long id;
    public String userId;
    public String plan;
    public int autoRenew;
    public int status;
    public long startTime;
    public long expireTime;
    public long updateTime;
}
