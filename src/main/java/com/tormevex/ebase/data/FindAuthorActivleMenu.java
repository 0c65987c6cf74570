/*
 * Models one item of a Gson-filled listing: the item's titles, image and type codes, plus a list
 * of SourceBean entries. Each SourceBean describes an author with an image, names and an
 * introduction, a list of Information title and info pairs, and a list of BooksBean books. Only
 * BooksBean has logic: it decides VIP status from its vipBook code and the shared
 * UserConfig.CHANNEL value, and it can turn itself into a minimal Book for code that works with
 * Book. All nested classes are static and Serializable, so they need no enclosing instance.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;
import com.tormevex.base.UserConfig;

import java.io.Serializable;
import java.util.List;

public class FindAuthorActivleMenu implements Serializable {


    @Expose
    private String sourceType;
    @Expose
    private String imgUrl;
    @Expose
    private String itemType;
    @Expose
    private String itemSubtitle;
    @Expose
    private Long itemMoreId;
    @Expose
    private String itemTitle;
    /**
     * Stays null when the JSON lacks the key; getSource returns this same list reference.
     */
    @Expose
    private List<SourceBean> source;
    /**
     * A boxed Long, so an absent value stays null, and auto-unboxing it would throw
     * NullPointerException.
     */
    @Expose
    private Long itemShowType;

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
     * Declared as a static nested class, so instances are created without an enclosing
     * FindAuthorActivleMenu.
     */
    public static class SourceBean implements Serializable {


        @Expose
        private String authorImg;
        /**
         * With no SerializedName and Gson's default naming, the JSON key must match the
         * capitalised field name Informations.
         */
        @Expose
        private List<Information> Informations;
        @Expose
        private Long id;
        @Expose
        private String authorEnglishName;
        @Expose
        private String authorChineseName;
        @Expose
        private String authorIntroduction;
        /**
         * Primitive long, so an absent value reads as 0 rather than null, unlike the boxed id.
         */
        @Expose
        private long gmtCreate;
        @Expose
        private long gmtModified;
        @Expose
        private List<BooksBean> books;

        public String getAuthorChineseName() {
            return authorChineseName;
        }

        public String getAuthorEnglishName() {
            return authorEnglishName;
        }

        public String getAuthorImg() {
            return authorImg;
        }

        public String getAuthorIntroduction() {
            return authorIntroduction;
        }

        public List<BooksBean> getBooks() {
            return books;
        }

        public long getGmtCreate() {
            return gmtCreate;
        }

        public long getGmtModified() {
            return gmtModified;
        }

        public Long getId() {
            return id;
        }

        public List<Information> getInformations() {
            return Informations;
        }

        public void setAuthorChineseName(String authorChineseName) {
            this.authorChineseName = authorChineseName;
        }

        public void setAuthorEnglishName(String authorEnglishName) {
            this.authorEnglishName = authorEnglishName;
        }

        public void setAuthorImg(String authorImg) {
            this.authorImg = authorImg;
        }

        public void setAuthorIntroduction(String authorIntroduction) {
            this.authorIntroduction = authorIntroduction;
        }

        public void setBooks(List<BooksBean> books) {
            this.books = books;
        }

        public void setGmtCreate(long gmtCreate) {
            this.gmtCreate = gmtCreate;
        }

        public void setGmtModified(long gmtModified) {
            this.gmtModified = gmtModified;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setInformations(List<Information> informations) {
            Informations = informations;
        }

        /**
         * A book summary inside an author entry; the en_title field name is also the JSON key Gson
         * reads.
         */
        public static class BooksBean implements Serializable {


            @Expose
            private Long id;
            @Expose
            private String mainImage;
            @Expose
            private String en_title;
            @Expose
            private String title;
            @Expose
            private String difficulty;
            /**
             * Whether a given code counts as VIP depends on UserConfig.CHANNEL, as
             * judgeVipWithLevel shows.
             */
            @Expose
            private int vipBook;
            @Expose
            private String typeLabel;
            @Expose
            private int soundBook;
            @Expose
            private String themeLabel;
            @Expose
            private String subtitle;
            @Expose
            private int wordNum;

            public String getDifficulty() {
                return difficulty;
            }

            public String getEn_title() {
                return en_title;
            }

            public Long getId() {
                return id;
            }

            public String getMainImage() {
                return mainImage;
            }

            public int getSoundBook() {
                return soundBook;
            }

            public String getSubtitle() {
                return subtitle;
            }

            public String getThemeLabel() {
                return themeLabel;
            }

            public String getTitle() {
                return title;
            }

            public String getTypeLabel() {
                return typeLabel;
            }

            public int getVipBook() {
                return vipBook;
            }

            public int getWordNum() {
                return wordNum;
            }

            public void setDifficulty(String difficulty) {
                this.difficulty = difficulty;
            }

            public void setEn_title(String en_title) {
                this.en_title = en_title;
            }

            public void setId(Long id) {
                this.id = id;
            }

            public void setMainImage(String mainImage) {
                this.mainImage = mainImage;
            }

            public void setSoundBook(int soundBook) {
                this.soundBook = soundBook;
            }

            public void setSubtitle(String subtitle) {
                this.subtitle = subtitle;
            }

            public void setThemeLabel(String themeLabel) {
                this.themeLabel = themeLabel;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setTypeLabel(String typeLabel) {
                this.typeLabel = typeLabel;
            }


            public void setVipBook(int vipBook) {
                this.vipBook = vipBook;
            }

            public void setWordNum(int wordNum) {
                this.wordNum = wordNum;
            }

            /**
             * Matches UserConfig.CHANNEL with String.equals. The first four cases accept codes 1
             * and 2 plus one extra code each (9, 8, 10 or 11). The next six accept every code from
             * 1 up to a bound between 2 and 7. Any other channel accepts only 1. Example: under
             * the case with bound 4, vipBook 4 is VIP and 5 is not; under the case that adds 8,
             * vipBook 8 is VIP but 3 is not. A null CHANNEL makes the String switch throw
             * NullPointerException.
             */
            private boolean judgeVipWithLevel() {
                switch (UserConfig.CHANNEL) {
                    case "gw":
                        return vipBook == 1 || vipBook == 9 || vipBook == 2;
                    case "meizu":
                        return vipBook == 1 || vipBook == 8 || vipBook == 2;
                    case "baidu":
                        return vipBook == 1 || vipBook == 10 || vipBook == 2;
                    case "wandoujia":
                        return vipBook == 1 || vipBook == 11 || vipBook == 2;
                    case "360":
                        return vipBook >= 1 && vipBook <= 7;
                    case "vivo":
                        return vipBook >= 1 && vipBook <= 5;
                    case "oppo":
                        return vipBook >= 1 && vipBook <= 4;
                    case "huawei":
                        return vipBook >= 1 && vipBook <= 2;
                    case "xiaomi":
                        return vipBook >= 1 && vipBook <= 3;
                    case "qq":
                        return vipBook >= 1 && vipBook <= 6;
                    default:
                        return vipBook == 1;
                }
            }

            /**
             * Evaluated on every call, so a later change to UserConfig.CHANNEL changes the answer.
             */
            public boolean isVip() {
                return judgeVipWithLevel();
            }

            /**
             * Copies only id, vipBook, soundBook and title; every other field of the new Book
             * stays null or 0, including chapters. The returned Book's isVip uses its own
             * UserConfig.GROUP_ID rule, so it can differ from this bean's channel-based isVip for
             * the same vipBook.
             */
            public Book toBook() {
                Book book = new Book();
                book.setId(id);
                book.setVipBook(vipBook);
                book.setSoundBook(soundBook);
                book.setTitle(title);
                return book;
            }
        }

        /**
         * A title and info text pair attached to an author entry; both fields are read from JSON
         * keys of the same names.
         */
        public static class Information implements Serializable {


            @Expose
            private String title;
            @Expose
            private String info;

            public String getInfo() {
                return info;
            }

            public String getTitle() {
                return title;
            }

            public void setInfo(String info) {
                this.info = info;
            }

            public void setTitle(String title) {
                this.title = title;
            }
        }

    }
}
