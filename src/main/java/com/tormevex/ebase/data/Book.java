/*
 * Holds one book record filled by Gson from JSON, where @Expose marks each field for a Gson
 * instance that skips unexposed fields, and @SerializedName maps five JSON keys such as img_url
 * onto differently named fields. Beyond plain accessors, the methods work on the chapters list:
 * they look a chapter up by list position (chapterByIndex, chapterTitle) or by chapter id (the two
 * pos overloads), and take the cover link from the first chapter. VIP status is not stored as a
 * flag; isVip combines the vipBook code with the shared UserConfig.GROUP_ID value, read at call
 * time. The class is Serializable so instances can go through Java object serialization.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tormevex.base.UserConfig;

import java.io.Serializable;
import java.util.List;

public class Book implements Serializable {
    @Expose
    private String title;
    @Expose
    private String author;
    @Expose
    private String host;
    @Expose
    private String srcUrl;
    @Expose
    private Long id;
    /**
     * Gson maps this from the JSON key isFavorite, because no SerializedName is given; it can also
     * be set through the two-argument constructor or setFavorite.
     */
    @Expose
    private boolean isFavorite;
    @Expose
    private List<BookChapter> chapters;
    @Expose
    private String time;
    @Expose
    private String mainImage;
    @Expose
    private String lan;
    @Expose
    private Integer collectCount;
    @Expose
    private String subtitle;
    /**
     * Raw size that toBookSizeStr divides by 1,000,000 for display; when it is null, toBookSizeStr
     * returns the fixed placeholder text instead.
     */
    @Expose
    private Integer bookSize;
    @Expose
    private Integer chapterNum;
    @Expose
    private String type;
    @Expose
    private String categoryCode;
    @Expose
    private String typeCode;
    @Expose
    private String category;
    @Expose
    private String fromId;
    @Expose
    private String userName;
    @Expose
    private String photoUrl;
    @Expose
    private int chContent;
    @Expose
    private int biContent;
    @Expose
    private int count;
    @Expose
    private int soundBook;
    /**
     * A level code, not a flag: isVip checks it against a range that depends on
     * UserConfig.GROUP_ID, so a value of 2 counts as VIP under one group and not under another.
     */
    @Expose
    private int vipBook;
    @Expose
    private int haveQuestion;
    @Expose
    private String bigImgUrl;
    @Expose
    private List<String> bookCovers;
    /**
     * Filled from the JSON key idx; an absent key leaves it 0, because it is a primitive int.
     */
    @Expose
    @SerializedName("idx")
    private int ids;
    @Expose
    @SerializedName("book_menu_name")
    private String bookMenuName;
    @Expose
    @SerializedName("img_url")
    private String mainImg;
    @Expose
    @SerializedName("editor_recommendation")
    private String editorRecommendation;
    @Expose
    @SerializedName("real_visit_num")
    private String realVisitNum;
    @Expose
    private String enTitle;
    @Expose
    private String enAuthor;

    public Book() {
    }

    /**
     * Sets only the title and the favorite flag, so every other reference field stays null,
     * including chapters; chapterByIndex needs setChapters to have been called first.
     */
    public Book(String title, boolean isFavorite) {
        this.title = title;
        this.isFavorite = isFavorite;
    }

    /**
     * Group 1 and any unlisted group accept only vipBook 1; groups 2 to 4 accept every code from 1
     * up to the group number. Example: with GROUP_ID 3, vipBook 1, 2 or 3 gives true and 0 or 4
     * gives false; GROUP_ID 7 falls to the default, so only vipBook 1 passes.
     */
    private boolean judgeVipWithLevel() {
        switch (UserConfig.GROUP_ID) {
            case 1:
                return vipBook == 1;
            case 2:
                return vipBook >= 1 && vipBook <= 2;
            case 3:
                return vipBook >= 1 && vipBook <= 3;
            case 4:
                return vipBook >= 1 && vipBook <= 4;
            default:
                return vipBook == 1;
        }
    }

    /**
     * Returns null instead of throwing when the position is negative or too large, e.g. -1 or
     * size(). chapters must already be set, because size() is called on it without a null check.
     */
    public BookChapter chapterByIndex(int position) {
        if (position >= 0 && position < chapters.size()) {
            return chapters.get(position);
        } else {
            return null;
        }
    }

    public String chaptorContentByIndex(int position) {
        chapterByIndex(position);
        return "";
    }

    /**
     * Gives an empty string, not null, when the position is out of range; a chapter found in range
     * whose name is null still yields null.
     */
    public String chapterTitle(int position) {
        BookChapter bookChapter = chapterByIndex(position);
        return bookChapter != null ? bookChapter.getName() : "";
    }
    /**
     * Finds the list position of the chapter whose id equals pos, with pos boxed to Long for
     * equals. Returns 0 when the match is at index 0, and also when nothing matches or chapters is
     * null, so 0 stands for not found as well.
     */
    public int pos(long pos) {
        if (chapters != null) {
            for (int i = 0; i < chapters.size(); ++i) {
                BookChapter bookChapter = chapters.get(i);
                // The null check avoids calling equals on a missing id; when ids repeat, the first
                // match wins.
                if (bookChapter.getChapter() != null &&
                        bookChapter.getChapter().equals(pos)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The same search keyed by the given chapter's id. The argument must be non-null; if its id is
     * null, no entry matches and the result is 0.
     */
    public int pos(BookChapter bookChapter) {
        if (chapters != null) {
            for (int i = 0; i < chapters.size(); ++i) {
                BookChapter bookChapter2 = chapters.get(i);
                if (bookChapter2.getChapter() != null &&
                        bookChapter2.getChapter().equals(bookChapter.getChapter())) {
                    return i;
                }
            }
        }
        return 0;
    }


    public String getAuthor() {
        return this.author;
    }

    public int getBiContent() {
        return this.biContent;
    }

    public String getBigImgUrl() {
        return this.bigImgUrl;
    }

    public List<String> getBookCovers() {
        return this.bookCovers;
    }

    public String getBookMenuName() {
        return this.bookMenuName;
    }

    public Integer getBookSize() {
        return this.bookSize;
    }

    public String getCategory() {
        return this.category;
    }

    public String getCategoryCode() {
        return this.categoryCode;
    }

    public int getChContent() {
        return this.chContent;
    }

    public Integer getChapterNum() {
        return this.chapterNum;
    }

    public List<BookChapter> getChapters() {
        return this.chapters;
    }

    public Integer getCollectCount() {
        return this.collectCount;
    }

    public int getCount() {
        return this.count;
    }

    /**
     * 用第一章节中的url地址作为封面链接
     */
    public String getCoverUrl() {
        // Null when chapters is null or empty; the first chapter's contentUrl can itself be null.
        if (chapters != null && chapters.size() > 0) {
            return chapters.get(0).getContentUrl();
        }
        return null;
    }

    public String getEditorRecommendation() {
        return this.editorRecommendation;
    }

    public String getEnAuthor() {
        return this.enAuthor;
    }

    public String getEnTitle() {
        return this.enTitle;
    }

    public String getFromId() {
        return this.fromId;
    }

    public int getHaveQuestion() {
        return this.haveQuestion;
    }

    public String getHost() {
        return this.host;
    }

    public Long getId() {
        return this.id;
    }

    public int getIds() {
        return this.ids;
    }

    public String getLan() {
        return this.lan;
    }

    public String getMainImage() {
        return this.mainImage;
    }

    public String getMainImg() {
        return this.mainImg;
    }

    public String getPhotoUrl() {
        return this.photoUrl;
    }

    public String getRealVisitNum() {
        return this.realVisitNum;
    }

    public int getSoundBook() {
        return this.soundBook;
    }

    public String getSrcUrl() {
        return this.srcUrl;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getTime() {
        return this.time;
    }

    public String getTitle() {
        return this.title;
    }

    public String getType() {
        return this.type;
    }

    public String getTypeCode() {
        return this.typeCode;
    }

    public String getUserName() {
        return this.userName;
    }

    public int getVipBook() {
        return this.vipBook;
    }

    public boolean isFavorite() {
        return this.isFavorite;
    }

    /**
     * Computed on every call from vipBook and UserConfig.GROUP_ID, so a later change to GROUP_ID
     * changes the result for objects that already exist.
     */
    public boolean isVip() {
        return judgeVipWithLevel();
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBiContent(int biContent) {
        this.biContent = biContent;
    }

    public void setBigImgUrl(String bigImgUrl) {
        this.bigImgUrl = bigImgUrl;
    }

    public void setBookCovers(List<String> bookCovers) {
        this.bookCovers = bookCovers;
    }

    public void setBookMenuName(String bookMenuName) {
        this.bookMenuName = bookMenuName;
    }

    public void setBookSize(Integer bookSize) {
        this.bookSize = bookSize;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public void setChContent(int chContent) {
        this.chContent = chContent;
    }

    public void setChapterNum(Integer chapterNum) {
        this.chapterNum = chapterNum;
    }

    /**
     * Stores the given list reference as it is; chapterByIndex, the pos methods and getCoverUrl
     * all read whatever list is stored here.
     */
    public void setChapters(List<BookChapter> chapters) {
        this.chapters = chapters;
    }

    public void setCollectCount(Integer collectCount) {
        this.collectCount = collectCount;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEditorRecommendation(String editorRecommendation) {
        this.editorRecommendation = editorRecommendation;
    }

    public void setEnAuthor(String enAuthor) {
        this.enAuthor = enAuthor;
    }

    public void setEnTitle(String enTitle) {
        this.enTitle = enTitle;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setHaveQuestion(int haveQuestion) {
        this.haveQuestion = haveQuestion;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIds(int ids) {
        this.ids = ids;
    }

    public void setLan(String lan) {
        this.lan = lan;
    }

    public void setMainImage(String mainImage) {
        this.mainImage = mainImage;
    }

    public void setMainImg(String mainImg) {
        this.mainImg = mainImg;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setRealVisitNum(String realVisitNum) {
        this.realVisitNum = realVisitNum;
    }

    public void setSoundBook(int soundBook) {
        this.soundBook = soundBook;
    }

    public void setSrcUrl(String srcUrl) {
        this.srcUrl = srcUrl;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVipBook(int vipBook) {
        this.vipBook = vipBook;
    }

    /**
     * Divides by 1,000,000 and rounds to two decimal places, so bookSize 2,500,000 gives "2.50 MB"
     * and 1,234 gives "0.00 MB". String.format uses the default locale, so the decimal separator
     * can vary.
     */
    public String toBookSizeStr() {
        if (null == bookSize) {
            return "未知";
        } else {
            double kbSize = bookSize / 1000000.0;
            return String.format("%.2f MB", kbSize);
        }
    }

    /**
     * Prints only part of the fields; ids, the SerializedName-mapped fields, the English fields,
     * vipBook and several others are left out. chapters prints through each BookChapter.toString,
     * which includes the full text fields.
     */
    @Override
    public String toString() {
        return "Book{" +
                "id=" + id +
                ", author='" + author + '\'' +
                ", host='" + host + '\'' +
                ", srcUrl='" + srcUrl + '\'' +
                ", title='" + title + '\'' +
                ", isFavorite=" + isFavorite +
                ", chapters=" + chapters +
                ", time='" + time + '\'' +
                ", mainImage='" + mainImage + '\'' +
                ", lan='" + lan + '\'' +
                ", collectCount=" + collectCount +
                ", subtitle='" + subtitle + '\'' +
                ", bookSize=" + bookSize +
                ", chapterNum=" + chapterNum +
                ", type='" + type + '\'' +
                ", categoryCode='" + categoryCode + '\'' +
                ", typeCode='" + typeCode + '\'' +
                ", category='" + category + '\'' +
                ", fromId='" + fromId + '\'' +
                ", userName='" + userName + '\'' +
                ", photoUrl='" + photoUrl + '\'' +
                ", chContent=" + chContent +
                ", biContent=" + biContent +
                ", bigImgUrl='" + bigImgUrl + '\'' +
                '}';
    }
}
