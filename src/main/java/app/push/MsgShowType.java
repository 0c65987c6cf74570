/*
 * The one push show type; getType returns its name, getEntries a one-element list.
 */
package app.push;

import java.util.Arrays;
import java.util.List;

/**
 * 推送消息的展示方式，对应消息 extra 中的 "showType".
 */
public enum MsgShowType {
    NOTIFICATION;

    public String getType() {
        return name();
    }

    public static List<MsgShowType> getEntries() {
        return Arrays.asList(values());
    }
}
