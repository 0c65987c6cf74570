package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a loader, the item array and a column and row. A later scene callback can then place its
 * card at that position.
 */
public final class JsonItemConsumer implements Consumer<JSONObject> {
    public final JsonRecordLoader loader;
    public final JSONArray items;
    public final int column;
    public final int row;

    public JsonItemConsumer(JsonRecordLoader loader, JSONArray items, int column, int row) {
        this.loader = loader;
        this.items = items;
        this.column = column;
        this.row = row;
    }

    @Override
    public final void accept(JSONObject scene) {
        JsonRecordLoader.placeCard(loader, items, column, row, scene);
    }
}
