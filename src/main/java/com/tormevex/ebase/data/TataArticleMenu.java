/*
 * Groups list items under a menu code and label. The acticles list starts empty so callers can add
 * items without a null check, though setActicles may still replace it.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class TataArticleMenu {
    @Expose
    private String code;
    @Expose
    private String label;
    @Expose
    private List<TataActicle> acticles = new ArrayList<>();

    public List<TataActicle> getActicles() {
        return acticles;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public void setActicles(List<TataActicle> acticles) {
        this.acticles = acticles;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
