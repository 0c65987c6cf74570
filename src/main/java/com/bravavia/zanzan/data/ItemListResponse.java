/*
 * Holds a category list reply: a status code and the CategoryItem entries under datas.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

/**
 * Category list response - { code, datas[] }.
 */
public class ItemListResponse implements Serializable {
    public int code;
    public List<CategoryItem> datas;

    public List<CategoryItem> getDatas() { return datas; }
    public int getCode() { return code; }
}
