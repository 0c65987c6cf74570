/*
 * Maps string values from a push message's extra map onto enums: parseActionType matches the
 * "type" key against MsgActionType, and parseShowType matches "showType" against MsgShowType. Both
 * scan the enum entries in declaration order and take the first whose getType() equals the value,
 * using a null-safe comparison. The lookups keep no state, so the shared INSTANCE can be used from
 * any caller.
 */
package app.push;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import org.jetbrains.annotations.NotNull;

@SourceDebugExtension({"SMAP\nZzUMessageParserUtil.kt\nKotlin\n*S Kotlin\n*F\n+ 1 ZzUMessageParserUtil.kt\ncom/bravavia/zanzan/push/ZzUMessageParserUtil\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,13:1\n1#2:14\n*E\n"})
public final class PushMessageParser {
    @NotNull
    public static final PushMessageParser INSTANCE = new PushMessageParser();

    @NotNull
    public final MsgActionType parseActionType(@NotNull Map<String, String> extra) {
        String type = extra.get("type");
        Iterable<MsgActionType> entries = MsgActionType.getEntries();
        MsgActionType found = null;
        for (MsgActionType it : entries) {
            if (Intrinsics.areEqual(it.getType(), type)) {
                found = it;
                break;
            }
        }
        MsgActionType actionType = found;
        // A missing key gives null, which matches only an entry whose type is also null. Any value
        // with no match falls back to UNKNOWN rather than returning null.
        return actionType == null ? MsgActionType.UNKNOWN : actionType;
    }

    @NotNull
    public final MsgShowType parseShowType(@NotNull Map<String, String> extra) {
        String type = extra.get("showType");
        Iterable<MsgShowType> entries = MsgShowType.getEntries();
        MsgShowType found = null;
        for (MsgShowType it : entries) {
            if (Intrinsics.areEqual(it.getType(), type)) {
                found = it;
                break;
            }
        }
        MsgShowType showTypeValue = found;
        // Show types with no match default to NOTIFICATION.
        return showTypeValue == null ? MsgShowType.NOTIFICATION : showTypeValue;
    }
}
