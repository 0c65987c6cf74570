/*
 * Serializable record for one page of a book: its page number, image and audio links, two text
 * fields and a status.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class BookPage implements Serializable {
    public long id;
    public String bookId;
    public int pageNo;
    public String imgUrl;
    public String audioUrl;
    public String text;
    public String textCn;
    public int status;
}
