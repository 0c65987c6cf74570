/*
 * Untyped BiFunction that adds two Long values through UsageCounter.sumLongs, used as the merge
 * step when counting; non-Long arguments throw ClassCastException.
 */
package com.bravavia.zanzan.data;


import java.util.function.BiFunction;
import java.util.function.Function;

public final class LongSumFunction implements BiFunction {
    @Override // java.util.function.BiFunction
    public final Object apply(Object obj, Object obj2) {
        return UsageCounter.sumLongs((Long) obj, (Long) obj2);
    }

    @Override // java.util.function.BiFunction
    public BiFunction andThen(Function function) {
        return BiFunction.super.andThen(function);
    }
}
