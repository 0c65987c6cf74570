/*
 * Holds one content item's listing data in public fields.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class ContentSummary implements Serializable {

    public String contentType;
    public String contentId;
    public String title;
    public String coverUrl;
    public int lastNo;
    public int progress;
    public int finished;
    public long updateTime;

    /**
     * True only when contentType is exactly "audio"; null, "Audio" or any other value gives false.
     */
    public boolean isAudio() {
        return "audio".equals(contentType);
    }
}
