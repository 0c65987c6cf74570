/*
 * Serializable response holding a status code and a list of sections, each with a code, title and
 * subtitle; the fields are public and the getters return them directly.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

public class SectionResponse implements Serializable {
    public int code;
    public List<SectionItem> datas;

    public int getCode() {
        return code;
    }

    public static class SectionItem implements Serializable {
        public String code;
        public String title;
        public String subtitle;
    }

    public List<SectionItem> getDatas() {
        return datas;
    }
}
