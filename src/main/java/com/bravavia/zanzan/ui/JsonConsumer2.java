package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Hands each JSON draft to a JsonRecordLoader. */
public final class JsonConsumer2 implements Consumer<JSONObject> {
    public final JsonRecordLoader target;

    public JsonConsumer2(JsonRecordLoader target) {
        this.target = target;
    }

    @Override
    public void accept(JSONObject draft) {
        // Every draft goes to initDraft with the same loader this consumer was built with.
        JsonRecordLoader.initDraft(target, draft);
    }
}
