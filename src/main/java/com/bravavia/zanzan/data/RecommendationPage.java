/*
 * One page of recommendation cards with paging state (snapshot, next offset, total, hasMore), two
 * version numbers, and the response code and message.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

public class RecommendationPage implements Serializable {
    public List<RecommendCard> datas;
    public String snapshot;
    public int nextOffset;
    public int total;
    public boolean hasMore;
    public long recommendationVersion;
    public int matchProtocolVersion;
    public int code;
    public String msg;

    public List<RecommendCard> getDatas() { return datas; }
    public int getCode() { return code; }
}
