/*
 * Serializable message-list response with public fields; isValidForZanzan checks that the response
 * and each of its messages belong to the zanzan product.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

public class MessageResponse implements Serializable {
    public int code;
    public int scopeVersion;
    public String product;
    public List<Message2> list;

    /**
     * Fails on a scope version below 1, a product other than "zanzan", or any null or foreign
     * entry; a null or empty list passes.
     */
    public boolean isValidForZanzan() {
        if (scopeVersion < 1 || !"zanzan".equals(product)) {
            return false;
        }
        if (list != null) {
            for (Message2 message : list) {
                if (message == null || !"zanzan".equals(message.product)) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getCode() {
        return code;
    }

    public static class Message2 implements Serializable {
        public long id;
        public int type;
        public String product;
        public String title;
        public String content;
        public String params;
        public String imageUrl;
        public int isRead;
        public long publishTime;

        /**
         * Whitespace-only URLs count as no image.
         */
        public boolean hasImage() {
            return imageUrl != null && imageUrl.trim().length() > 0;
        }
    }
}
