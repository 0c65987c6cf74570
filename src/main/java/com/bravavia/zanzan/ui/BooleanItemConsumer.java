/*
 * Forwards each boolean it receives, which may be null since it is boxed, to the static
 * ConversationView.onHearResult along with the view, index and array fixed at construction; the
 * array is held by reference, so changes made to it before the callback are seen.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

/** 捕获索引与 JSONArray, 回调时交给 ConversationView.onHearResult。 */
public final class BooleanItemConsumer implements Consumer<Boolean> {
    public final ConversationView owner;
    public final int index;
    public final JSONArray array;

    public BooleanItemConsumer(ConversationView owner, int index, JSONArray array) {
        this.owner = owner;
        this.index = index;
        this.array = array;
    }

    @Override
    public void accept(Boolean so) {
        ConversationView.onHearResult(owner, index, array, so);
    }
}
