/*
 * Wraps a response as an int code plus a list of TataPaperMenu entries. Nothing here checks code,
 * so deciding success from it and handling a null list is up to the caller.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class TataPaperMenuWrapper implements Serializable {
    @Expose
    private int code;
    @Expose
    private List<TataPaperMenu> datas;

    public int getCode() {
        return code;
    }

    public List<TataPaperMenu> getDatas() {
        return datas;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDatas(List<TataPaperMenu> datas) {
        this.datas = datas;
    }
}
