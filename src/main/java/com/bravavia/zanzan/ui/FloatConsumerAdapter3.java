/*
 * Adapts a float stream to a GuideController by passing each accepted value on with the index and
 * JSON array fixed at construction.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;

// Forwards each float value to GuideController.updateProgress.
public final class FloatConsumerAdapter3 implements Consumer {
   public FloatConsumerAdapter3(GuideController guide, int index, JSONArray values) {
      this.guide = guide;
      this.index = index;
      this.values = values;
   }

   @Override
   public final void accept(Object value) {
      // The raw Consumer takes Object, so a value that is not a Float fails here with
      // ClassCastException.
      this.guide.updateProgress(this.index, this.values, (Float) value);
   }

   public Consumer andThen(Consumer next) {
      return Consumer.super.andThen(next);
   }

   public final GuideController guide;
   public final int index;
   public final JSONArray values;
}
