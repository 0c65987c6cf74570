package com.bravavia.zanzan.data;

import java.io.Serializable;

/**
 * Limits for one babyId. Sleep times stay strings and are not parsed in this class.
 */
public class ParentControl implements Serializable {

    public long id;
    public String babyId;
    public int dailyLimit;        // 每日限制
    public int singleLimit;       // 单次限制
    public int restRemind;        // 休息提醒
    public String sleepStart;     // 睡眠开始
    public String sleepEnd;       // 睡眠结束
    public String gatePwd;        // 门禁密码
    public long updateTime;
}
