/*
 * Push action types. getType returns the constant's own name, and getEntries a fixed-size list of
 * all constants in declaration order.
 */
package app.push;

import java.util.Arrays;
import java.util.List;

/**
 * 推送消息的动作类型，对应消息 extra 中的 "type".
 */
public enum MsgActionType {
    UNKNOWN, TO_BOOK_DETAIL, TO_BOOK_MENU, TO_WORD_BOOK_HOME, TO_ARTICLE_DETAIL, TO_FOREIGN_PUBLICATIONS_MENU,
    TO_FOREIGN_PUBLICATIONS_HOME, JOIN_GROUP, SIMPLE_MESSAGE_DETAIL, H5, TO_VIP;

    public String getType() {
        return name();
    }

    public static List<MsgActionType> getEntries() {
        return Arrays.asList(values());
    }
}
