/*
 * Holds one menu section of a book-finding screen as plain data: a title, subtitle, image URL,
 * type strings and a list of book entries, all filled by Gson through the @Expose fields or by the
 * setters. Each SourceBean entry carries one book's metadata. It can decide whether the book
 * counts as VIP by checking its vipBook level against the global UserConfig.CHANNEL value, and it
 * can reduce itself to a Book through toBook. The only outside state read is UserConfig.CHANNEL.
 * isVip and toBook read whatever the fields hold at call time, so the fields must be filled before
 * either is called.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;
import com.tormevex.base.UserConfig;

import java.io.Serializable;
import java.util.List;

public class FindBookActivleMenu implements Serializable {
    @Expose
    private String imgUrl;
    @Expose
    private Long itemMoreId;
    @Expose
    private Long itemShowType;
    @Expose
    private String itemSubtitle;
    @Expose
    private String itemTitle;
    @Expose
    private String itemType;
    @Expose
    private String sourceType;
    /**
     * getSource hands back this same list reference, not a copy, so a caller that edits the
     * returned list edits this object; it is null when the JSON has no such key.
     */
    @Expose
    private List<SourceBean> source;

    public String getImgUrl() {
        return imgUrl;
    }

    public Long getItemMoreId() {
        return itemMoreId;
    }

    public Long getItemShowType() {
        return itemShowType;
    }

    public String getItemSubtitle() {
        return itemSubtitle;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getItemType() {
        return itemType;
    }

    public List<SourceBean> getSource() {
        return source;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setItemMoreId(Long itemMoreId) {
        this.itemMoreId = itemMoreId;
    }

    public void setItemShowType(Long itemShowType) {
        this.itemShowType = itemShowType;
    }

    public void setItemSubtitle(String itemSubtitle) {
        this.itemSubtitle = itemSubtitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setSource(List<SourceBean> source) {
        this.source = source;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * One book entry of the section; being a static nested class, it can be built by Gson or by
     * hand without any outer menu instance.
     */
    public static class SourceBean implements Serializable{
        @Expose
        private Long id;
        @Expose
        private String title;
        @Expose
        private String subtitle;
        @Expose
        private String author;
        @Expose
        private String type;
        @Expose
        private Long biContent;
        @Expose
        private String mainImage;
        @Expose
        private String host;
        @Expose
        private String digest;
        @Expose
        private String editorRecommendation;
        @Expose
        private String difficulty;
        @Expose
        private String category;
        @Expose
        private String categoryCode;
        @Expose
        private String typeLabel;
        /**
         * A primitive int defaults to 0 when absent, and 0 fails every branch of
         * judgeVipWithLevel, so a book with no vipBook value is never VIP.
         */
        @Expose
        private int vipBook;
        @Expose
        private int soundBook;
        @Expose
        private int wordNum;
         @Expose
        private int haveQuestion;
        @Expose
        private String time;
        @Expose
        private String bigImgUrl;
        @Expose
        private Long chContent;
        @Expose
        private Long bookSize;
        @Expose
        private Long collectCount;
        @Expose
        private String themeLabel;
        @Expose
        private Long chapterNum;
        /**
         * Reuses the nested entry type of FindAuthorActivleMenu to hold the author object nested
         * in the book JSON.
         */
        @Expose
        private FindAuthorActivleMenu.SourceBean engBookAuthorVo;
        /**
         * Typed as Object, so Gson stores whatever JSON shape arrives. Java serialization of this
         * bean succeeds only if the value held here is itself Serializable.
         */
        @Expose
        private Object chapters;
        @Expose
        private String enTitle;
        @Expose
        private String enAuthor;
        @Expose
        private String ctType;

        public FindAuthorActivleMenu.SourceBean getEngBookAuthorVo() {
            return engBookAuthorVo;
        }

        public void setEngBookAuthorVo(FindAuthorActivleMenu.SourceBean engBookAuthorVo) {
            this.engBookAuthorVo = engBookAuthorVo;
        }

        public int getHaveQuestion() {
            return haveQuestion;
        }

        public void setHaveQuestion(int haveQuestion) {
            this.haveQuestion = haveQuestion;
        }

        public Long getChapterNum() {
            return chapterNum;
        }

        public void setChapterNum(Long chapterNum) {
            this.chapterNum = chapterNum;
        }

        public Object getChapters() {
            return chapters;
        }

        public void setChapters(Object chapters) {
            this.chapters = chapters;
        }

        public String getThemeLabel() {
            return themeLabel;
        }

        public void setThemeLabel(String themeLabel) {
            this.themeLabel = themeLabel;
        }

        public Long getCollectCount() {
            return collectCount;
        }

        public void setCollectCount(Long collectCount) {
            this.collectCount = collectCount;
        }

        public Long getBookSize() {
            return bookSize;
        }

        public void setBookSize(Long bookSize) {
            this.bookSize = bookSize;
        }

        public Long getChContent() {
            return chContent;
        }

        public void setChContent(Long chContent) {
            this.chContent = chContent;
        }

        public Long getBiContent() {
            return biContent;
        }

        public void setBiContent(Long biContent) {
            this.biContent = biContent;
        }

        public String getBigImgUrl() {
            return bigImgUrl;
        }

        public void setBigImgUrl(String bigImgUrl) {
            this.bigImgUrl = bigImgUrl;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public int getVipBook() {
            return vipBook;
        }

        public int getSoundBook() {
            return soundBook;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getType() {
            return type;
        }

        public String getEnTitle() {
            return enTitle;
        }

        public void setEnTitle(String enTitle) {
            this.enTitle = enTitle;
        }

        public String getEnAuthor() {
            return enAuthor;
        }

        public void setEnAuthor(String enAuthor) {
            this.enAuthor = enAuthor;
        }

        public String getCtType() {
            return ctType;
        }

        public void setCtType(String ctType) {
            this.ctType = ctType;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getMainImage() {
            return mainImage;
        }

        public void setMainImage(String mainImage) {
            this.mainImage = mainImage;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getDigest() {
            return digest;
        }

        public void setDigest(String digest) {
            this.digest = digest;
        }

        public String getEditorRecommendation() {
            return editorRecommendation;
        }

        public void setEditorRecommendation(String editorRecommendation) {
            this.editorRecommendation = editorRecommendation;
        }

        public String getDifficulty() {
            return difficulty;
        }

        public void setDifficulty(String difficulty) {
            this.difficulty = difficulty;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public int getWordNum() {
            return wordNum;
        }

        // Which vipBook levels count as VIP depends on the distribution channel
        private boolean judgeVipWithLevel() {
            // UserConfig.CHANNEL must be non-null, because a switch on a null String throws
            // NullPointerException. Matching is exact and case-sensitive, so "Xiaomi" falls
            // through to the default branch.
            switch (UserConfig.CHANNEL) {
                case "360":
                    // Range channels accept every level from 1 up to a cap. For vipBook = 5, "360"
                    // (1..7) and "vivo" (1..5) return true, while "oppo" (1..4) and "xiaomi"
                    // (1..3) return false.
                    return vipBook >= 1 && vipBook <= 7;

                case "baidu":
                    // Set channels accept exactly three values. "baidu" takes 1, 2 and 10, so
                    // vipBook = 3 is false here even though it lies below 10.
                    return vipBook == 1 || vipBook == 10 || vipBook == 2;

                case "oppo":
                    return vipBook >= 1 && vipBook <= 4;

                case "vivo":
                    return vipBook >= 1 && vipBook <= 5;

                case "xiaomi":
                    return vipBook >= 1 && vipBook <= 3;

                case "wandoujia":
                    return vipBook == 1 || vipBook == 11 || vipBook == 2;

                case "qq":
                    return vipBook >= 1 && vipBook <= 6;

                case "huawei":
                    return vipBook >= 1 && vipBook <= 2;

                case "meizu":
                    return vipBook == 1 || vipBook == 8 || vipBook == 2;

                case "gw":
                    return vipBook == 1 || vipBook == 9 || vipBook == 2;
                // Any unlisted channel counts only level 1. For example, vipBook = 2 on such a
                // channel returns false.
                default:
                    return vipBook == 1 ;
            }
        }

        public void setWordNum(int wordNum) {
            this.wordNum = wordNum;
        }

        public String getCategoryCode() {
            return categoryCode;
        }

        public void setCategoryCode(String categoryCode) {
            this.categoryCode = categoryCode;
        }

        public String getTypeLabel() {
            return typeLabel;
        }

        public void setTypeLabel(String typeLabel) {
            this.typeLabel = typeLabel;
        }

        public void setVipBook(int vipBook) {
            this.vipBook = vipBook;
        }

        public void setSoundBook(int soundBook) {
            this.soundBook = soundBook;
        }
        /**
         * Nothing is cached: each call re-reads UserConfig.CHANNEL and vipBook, so the same book
         * can answer differently if either changes.
         */
        public boolean isVip(){
            return judgeVipWithLevel();
        }
        /**
         * Builds a fresh Book on every call and copies only id, vipBook, soundBook and title into
         * it; no other field of this entry is carried over.
         */
        public Book toBook(){
                Book book=new Book();
                book.setId(this.id);
                book.setVipBook(this.vipBook);
                book.setSoundBook(this.soundBook);
                book.setTitle(this.title);
                return book;
        }
    }
}
