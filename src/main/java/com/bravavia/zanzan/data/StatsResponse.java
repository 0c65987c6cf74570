/*
 * Response shape for statistics, made up of a status code and two lists of entries.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

/** 统计数据响应：daily / monthly 两组 {label, amount}。 */
public class StatsResponse implements Serializable {
    public int code;
    public List<StatsEntry> daily;
    public List<StatsEntry> monthly;

    public int getCode() { return code; }

    /**
     * Serializable like its parent, so the whole response can go through Java serialization.
     */
    public static class StatsEntry implements Serializable {
        public String label;
        public int amount;
    }
}
