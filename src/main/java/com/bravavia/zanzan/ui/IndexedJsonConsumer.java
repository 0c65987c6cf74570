/*
 * Adapts a fixed key and value into a Consumer. Each accepted item is cast to a JSONObject and
 * passed with them to BookLabView.addStamp, while andThen uses the Consumer$_CC default.
 */
package com.bravavia.zanzan.ui;

import j$.util.function.Consumer$_CC;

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
    return Consumer$_CC.$default$andThen(this, after);
  }}
