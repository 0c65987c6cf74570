/*
 * Forwards each received value, cast to Float, to ConversationView.onAudioProgress together with
 * the view, item index and JSONArray fixed at construction. The andThen override only delegates to
 * the interface default.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;

public final class JsonFloatConsumer3 implements Consumer {
    public final ConversationView view;
    public final int index;
    public final JSONArray items;

    public JsonFloatConsumer3(ConversationView view, int index, JSONArray items) {
        this.view = view;
        this.index = index;
        this.items = items;
    }

    @Override
    public final void accept(Object value) {
        ConversationView.onAudioProgress(view, index, items, (Float) value);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
