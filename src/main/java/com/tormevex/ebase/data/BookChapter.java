/*
 * Holds one chapter as Gson fills it from JSON: the chapter id, the owning book's id, the text in
 * several forms, and links for content and audio. getContent falls back to the English text when
 * content is missing, and initContent relies on that when it copies text from another chapter.
 * isSelected has no @Expose, so a Gson instance limited to exposed fields neither reads nor writes
 * it.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 章节
 */
public class BookChapter implements Serializable {

    /**
     * Chapter id used by Book.pos and by equals; it is boxed, so it can be null, and a null id
     * never matches anything.
     */
    @Expose
    private Long chapter;
    @Expose
    private Long bookId;
    @Expose
    private String name;
    @Expose
    private String contentUrl;
    @Expose
    private Integer size;
    @Expose
    private String enContent;
    @Expose
    private String audioUrl;
    @Expose
    private String chContent;
    @Expose
    private String biContent;
    @Expose
    private String content;
    @Expose
    private String menuName;
    @Expose
    private String url;
    @Expose
    private String richContent;


    private boolean isSelected;

    /**
     * Overloads Object.equals rather than overriding it, so it runs only when the argument's
     * static type is BookChapter. Two chapters are equal when this chapter's id is non-null and
     * equals the other's id; the argument must be non-null.
     */
    public boolean equals(BookChapter chapter){
        return this.chapter!=null&&this.chapter.equals(chapter.getChapter());
    }

    public String getAudioUrl() {
        return this.audioUrl;
    }

    public String getBiContent() {
        return this.biContent;
    }

    public Long getBookId() {
        return this.bookId;
    }

    public String getChContent() {
        return this.chContent;
    }

    public Long getChapter() {
        return this.chapter;
    }

    /**
     * Returns enContent when content is null, so the result is still null if both fields are null.
     */
    public String getContent() {
        if (content == null)
            return enContent;
        return this.content;
    }

    public String getContentUrl() {
        return this.contentUrl;
    }

    public String getEnContent() {
        return this.enContent;
    }

    public String getMenuName() {
        return this.menuName;
    }

    public String getName() {
        return this.name;
    }

    public String getRichContent() {
        return this.richContent;
    }

    public Integer getSize() {
        return this.size;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Copies four text fields from another chapter. content is read through getContent, so a
     * source whose content is null passes its enContent into this chapter's content. Ids, links,
     * size, enContent and isSelected are left unchanged.
     */
    public void initContent(BookChapter bookChapter) {
        setChContent(bookChapter.getChContent());
        setBiContent(bookChapter.getBiContent());
        setContent(bookChapter.getContent());
        setRichContent(bookChapter.getRichContent());
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setBiContent(String biContent) {
        this.biContent = biContent;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public void setChContent(String chContent) {
        this.chContent = chContent;
    }

    public void setChapter(Long chapter) {
        this.chapter = chapter;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setEnContent(String enContent) {
        this.enContent = enContent;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRichContent(String richContent) {
        this.richContent = richContent;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Divides by 1,000 and rounds to two places, so size 1536 gives "1.54 KB"; a null size gives
     * the fixed placeholder text.
     */
    public String toBookSizeStr() {
        if (null == size) {
            return "未知";
        } else {
            double kbSize = size / 1000.0;
            return String.format("%.2f KB", kbSize);
        }
    }

    @Override
    public String toString() {
        return "BookChapter{" +
                "chapter=" + chapter +
                ", name='" + name + '\'' +
                ", contentUrl='" + contentUrl + '\'' +
                ", size=" + size +
                ", enContent='" + enContent + '\'' +
                ", bookId=" + bookId +
                ", audioUrl='" + audioUrl + '\'' +
                ", chContent='" + chContent + '\'' +
                ", biContent='" + biContent + '\'' +
                ", content='" + content + '\'' +
                ", menuName='" + menuName + '\'' +
                ", url='" + url + '\'' +
                ", richContent='" + richContent + '\'' +
                ", isSelected=" + isSelected +
                '}';
    }
}
