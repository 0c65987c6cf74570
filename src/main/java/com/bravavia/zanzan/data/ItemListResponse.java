package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

/**
 * Category list response - { code, datas[] }.
 */
public class ItemListResponse implements Serializable {
    public int code;
    public List<Category> datas;

    /**
     * Both getters return the fields as they are, with no null substitution.
     */
    public List<Category> getDatas() { return datas; }
    public int getCode() { return code; }
}
