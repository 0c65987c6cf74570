package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Appends one fixed encoded stroke to the "strokes" array of each received progress object. */
public final class JsonCallbackConsumer implements Consumer<JSONObject> {
  public final String key;

  public JsonCallbackConsumer(String key) {
    this.key = key;
  }

  @Override
  public void accept(JSONObject value) {
    value.optJSONArray("strokes").put(key);
  }
}
