/*
 * Forwards each value it receives, cast to Boolean, to ConversationView.onReplyHeard together with
 * the owner view, index and JSONArray fixed at construction.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;

public final class BooleanResultConsumer3 implements Consumer {
    public final ConversationView owner;
    public final int index;
    public final JSONArray data;

    public BooleanResultConsumer3(ConversationView owner, int index, JSONArray data) {
        this.owner = owner;
        this.index = index;
        this.data = data;
    }

    @Override
    public final void accept(Object value) {
        // A value that is not a Boolean makes the cast throw ClassCastException.
        ConversationView.onReplyHeard(owner, index, data, (Boolean) value);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
