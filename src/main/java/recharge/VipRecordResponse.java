/*
 * Reply listing recharge records. The list is read from either the key records or the key datas.
 */
package recharge;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 充值记录列表的回包：{code, msg, records|datas:[RechargeRecord]}.
 */
public class VipRecordResponse implements Serializable {
    private int code;
    private String msg;
    @SerializedName(value = "records", alternate = {"datas"})
    private List<RechargeRecord> records;

    /**
     * code is 0 and msg is null when the reply omits them, and getRecords is null when neither
     * list key is present.
     */
    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public List<RechargeRecord> getRecords() { return records; }
}
