/*
 * Wraps an owner view, an index, a payload and a motif so that each value passed to accept goes,
 * with them, to RosterStageView.updateProgress; a non-Float value throws ClassCastException at the
 * cast.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class FloatCallback implements Consumer {
    public final RosterStageView owner;
    public final int index;
    public final Object payload;
    public final String motif;

    public FloatCallback(RosterStageView owner, int i, Object obj, String motif) {
        this.owner = owner;
        index = i;
        payload = obj;
        this.motif = motif;
    }

    @Override
    public final void accept(Object obj) {
        RosterStageView.updateProgress(owner, index, payload, motif, (Float) obj);
    }
}
