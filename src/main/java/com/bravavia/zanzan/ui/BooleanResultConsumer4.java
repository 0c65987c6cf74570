/*
 * Adapts a one-argument callback into a call to WorkshopGameView.handleListenSpeech, passing the
 * stored target, index and value first and the result, cast to Boolean, last.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

public final class BooleanResultConsumer4 implements Consumer {
   public final WorkshopGameView target;
   public final int index;
   public final int value;

   public BooleanResultConsumer4(WorkshopGameView target, int index, int value) {
      this.target = target;
      this.index = index;
      this.value = value;
   }

   @Override
   public final void accept(Object result) {
      WorkshopGameView.handleListenSpeech(this.target, this.index, this.value, (Boolean)result);
   }

   public Consumer andThen(Consumer consumer) {
      return Consumer.super.andThen(consumer);
   }
}
