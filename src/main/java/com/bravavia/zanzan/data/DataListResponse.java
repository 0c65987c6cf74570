/*
 * Serializable list response carrying a status code and the topic summaries under datas. Both
 * getters return the fields exactly as stored, which may be null.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

public class DataListResponse implements Serializable {
    public int code;
    public List<TopicSummary> datas;

    public List<TopicSummary> getDatas() {
        return datas;
    }
    public int getCode() {
        return code;
    }
}
