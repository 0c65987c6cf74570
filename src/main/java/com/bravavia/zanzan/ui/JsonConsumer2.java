package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resets each received progress of a book lab to its round's initial cards, with no strokes, stamps or draft. */
public final class JsonConsumer2 implements Consumer<JSONObject> {
    public final BookLabView target;

    public JsonConsumer2(BookLabView target) {
        this.target = target;
    }

    @Override
    public void accept(JSONObject draft) {
        BookLabView.putValue(draft, "values", PlayLabWorkshopView.copyArray(target.currentRound().optJSONArray("initial")));
        BookLabView.putValue(draft, "strokes", new JSONArray());
        BookLabView.putValue(draft, "stamps", new JSONArray());
        BookLabView.putValue(draft, "draft", "");
    }
}
