/*
 * Parses the decoration inventory reply; FrameRepository reads getItems and getEquippedFrame from
 * it and uses serverTime to check expiry.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

/**
 * 头像装饰库存的返回结构. 兼容两种字段命名：items / datas, activeFrame / equippedFrame——getEquippedFrame 自适应两者，仅取已生效装饰.
 */
public class FrameInventoryResponse implements Serializable {
    public int code;
    public String msg;
    public long serverTime;
    public List<AvatarFrame> items;
    public List<AvatarFrame> datas;
    public AvatarFrame activeFrame;
    public AvatarFrame equippedFrame;

    public int getCode() {
        return code;
    }

    public List<AvatarFrame> getItems() {
        // A non-null items list wins even when it is empty; datas is used only when items is
        // absent.
        return items != null ? items : datas;
    }

    public AvatarFrame getEquippedFrame() {
        // The explicit fields take priority over a scan of the list; the frame returned may
        // already be expired, which callers check.
        if (activeFrame != null) return activeFrame;
        if (equippedFrame != null) return equippedFrame;
        List<AvatarFrame> list = getItems();
        if (list == null) return null;
        // 列表里可能混有其它类型的装饰，只取已装备的 frame.
        for (AvatarFrame f : list) {
            if (f != null && f.equipped && f.isFrame()) return f;
        }
        return null;
    }
}
