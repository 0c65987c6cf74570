package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Forwards each received JSON object, together with a fixed key, to {@link StrokeRecorder#addStroke}. */
public final class JsonCallbackConsumer implements Consumer<JSONObject> {
  public final String key;

  public JsonCallbackConsumer(String key) {
    this.key = key;
  }

  @Override
  public void accept(JSONObject value) {
    // Every object is forwarded under the one key given at construction.
    StrokeRecorder.addStroke(key, value);
  }
}
