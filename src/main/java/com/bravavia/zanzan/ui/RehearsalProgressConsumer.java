/*
 * Adapts a progress callback by forwarding each value it receives, with its fixed owner and index,
 * to TranslationValidator.updateProgress.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

public final class RehearsalProgressConsumer implements Consumer {
   public final TranslationValidator owner;
   public final int index;

   public RehearsalProgressConsumer(TranslationValidator owner, int index) {
      this.owner = owner;
      this.index = index;
   }

   @Override
   public final void accept(Object value) {
      // The raw Consumer delivers Object, so any value that is not a Float fails here with
      // ClassCastException.
      TranslationValidator.updateProgress(this.owner, this.index, (Float)value);
   }

   public Consumer andThen(Consumer consumer) {
      return Consumer.super.andThen(consumer);
   }
}
