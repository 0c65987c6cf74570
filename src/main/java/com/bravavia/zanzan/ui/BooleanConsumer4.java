/*
 * Adapts a raw Consumer to a static handler on BodyLabWorkshopView: it captures the view, a shared
 * boolean array, two ints and a flag, and forwards them together with each Boolean it receives.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class BooleanConsumer4 implements Consumer {
    public final BodyLabWorkshopView owner;
    public final boolean[] flags;
    public final int position;
    public final int slot;
    public final boolean checked;

    public BooleanConsumer4(BodyLabWorkshopView owner, boolean[] flags, int position, int slot, boolean checked) {
        this.owner = owner;
        this.flags = flags;
        this.position = position;
        this.slot = slot;
        this.checked = checked;
    }

    @Override
    public final void accept(Object anonymous) {
        // Because the Consumer is raw, any argument that is not a Boolean fails here with a
        // ClassCastException.
        BodyLabWorkshopView.onDemoSpoken(owner, flags, position, slot, checked, (Boolean) anonymous);
    }
}
