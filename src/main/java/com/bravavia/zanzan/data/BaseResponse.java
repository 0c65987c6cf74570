/*
 * Common reply shape holding a numeric code and a reply string, read through two plain getters.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

// ==================== 通用响应 ====================
public class BaseResponse implements Serializable {

    public int code;
    public String reply;

    public String getReply() {
        return reply;
    }

    public int getCode() {
        return code;
    }
}
