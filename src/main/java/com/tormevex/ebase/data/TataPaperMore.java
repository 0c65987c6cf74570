/*
 * Carries the detail of one collection: its TataArticleCollection info, a content type string, and
 * the content and article list kept as raw Gson JsonElement trees.
 */
package com.tormevex.ebase.data;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class TataPaperMore implements Serializable {
    @Expose
    private TataArticleCollection collectionInfo;

    /**
     * As JsonElement, content and articleList accept any JSON shape without failing parsing.
     * Callers must inspect and convert them, and nothing in this class reads contentType to decide
     * how.
     */
    @Expose
    private JsonElement content;

    @Expose
    private String contentType;

    @Expose
    private JsonElement articleList;

    public JsonElement getArticleList() {
        return articleList;
    }

    public TataArticleCollection getCollectionInfo() {
        return collectionInfo;
    }

    public JsonElement getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setArticleList(JsonElement articleList) {
        this.articleList = articleList;
    }

    public void setCollectionInfo(TataArticleCollection collectionInfo) {
        this.collectionInfo = collectionInfo;
    }

    public void setContent(JsonElement content) {
        this.content = content;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
