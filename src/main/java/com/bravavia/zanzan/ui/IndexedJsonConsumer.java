/*
 * Adapts a fixed key and value into a Consumer. Each accepted item is cast to a JSONObject and
 * passed with them to BookLabView.addStamp, while andThen uses the Consumer default.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONObject;

public final class IndexedJsonConsumer implements Consumer { public final int key;
  public final int value;

  public IndexedJsonConsumer(int key, int value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public final void accept(Object item) {
    BookLabView.addStamp(key, value, (JSONObject) item);
  }

  public Consumer andThen(Consumer after) {
    return Consumer.super.andThen(after);
  }}
