/*
 * Response shape for a themed list: a status code plus sections, each pairing a theme string with
 * its DramaRecord entries.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

/**
 * 话题列表接口返回结构，datas 为按 theme 分组的列表。
 */
public class ThemeListResponse implements Serializable {
    public int code;
    public List<ThemeSection> datas;

    public List<ThemeSection> getDatas() { return datas; }
    public int getCode() { return code; }

    public static class ThemeSection implements Serializable {
        public String theme;
        public List<DramaRecord> items;
    }
}
