package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Forwards the constructor arguments in the same order, plus the result cast to Boolean, to
 * EnsembleWorkshopView.onPerformed. A non-Boolean result throws ClassCastException.
 */
public final class ArgsBooleanConsumer implements Consumer {
   public final int index;
   public final int value;
   public final String key;
   public final String label;
   public final EnsembleWorkshopView owner;
   public final boolean flag;

   public ArgsBooleanConsumer(EnsembleWorkshopView owner, int index, int value, boolean flag, String key, String label) {
      this.owner = owner;
      this.index = index;
      this.value = value;
      this.flag = flag;
      this.key = key;
      this.label = label;
   }

   @Override
   public final void accept(Object result) {
      EnsembleWorkshopView.onPerformed(this.owner, this.index, this.value, this.flag, this.key, this.label, (Boolean)result);
   }

   public Consumer andThen(Consumer consumer) {
      return Consumer.super.andThen(consumer);
   }
}
