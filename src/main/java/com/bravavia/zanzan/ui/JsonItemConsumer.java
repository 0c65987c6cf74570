package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a card placement (items) into each received book lab progress; a card (row) put into a
 * message slot (column) of a write round discards the own draft.
 */
public final class JsonItemConsumer implements Consumer<JSONObject> {
    public final BookLabView loader;
    public final JSONArray items;
    public final int column;
    public final int row;

    public JsonItemConsumer(BookLabView loader, JSONArray items, int column, int row) {
        this.loader = loader;
        this.items = items;
        this.column = column;
        this.row = row;
    }

    @Override
    public final void accept(JSONObject scene) {
        BookLabView.putValue(scene, "values", items);
        if (loader.isWriteRound() && loader.currentRound().optJSONArray("roles").optString(column)
                .equals("message") && row >= 0) BookLabView.putValue(scene, "draft", "");
    }
}
