/*
 * Wraps one TataPaperMore payload with an int code. As with the menu wrapper, checking code and
 * handling a null datas is left to the caller.
 */
package com.tormevex.ebase.data;

import com.google.gson.annotations.Expose;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class TataPaperMoreWrapper implements Serializable {
    @Expose
    private int code;
    @Expose
    private TataPaperMore datas;

    public int getCode() {
        return code;
    }

    public TataPaperMore getDatas() {
        return datas;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDatas(TataPaperMore datas) {
        this.datas = datas;
    }
}
