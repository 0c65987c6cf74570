/*
 * Holds one server reply as public fields: a status code and message, a list of WordRecord
 * entries, and a set of counters, flags, ids and times that a given reply may fill. Implements
 * Serializable.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ApiResponse implements Serializable {
    public int code;

    public String msg;

    public List<WordRecord> datas;

    public int learnCount;

    public Map<String, Integer> counts;

    public int streak;

    public int stars;

    public String reward;

    public int doneLesson;

    public int unread;

    public int faved;

    public int blocked;

    public String level;

    public boolean correct;

    public int coins;

    public boolean inCooling;

    public String userId;

    public String orderId;

    public boolean isVip;

    public String babyId;

    public String curBabyId;

    public int bonusMin;

    public long expireTime;

    /**
     * Returns the code field as it stands, with no mapping.
     */
    public int getCode() {
        return code;
    }
}
