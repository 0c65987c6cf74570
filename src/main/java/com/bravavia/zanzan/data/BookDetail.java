/*
 * Serializable response holding a status code, a book record and its page list.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

public class BookDetail implements Serializable {
    public int code;
    public BookInfo book;
    public List<BookPage> pages;

    public int getCode() {
        return code;
    }
}
