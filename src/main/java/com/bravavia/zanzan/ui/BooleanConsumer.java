/*
 * Forwards each received Boolean to PracticePage.PracticeSurface.acknowledge, so it can be passed
 * wherever a Consumer is expected.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class BooleanConsumer implements Consumer<Boolean> {
    @Override
    public final void accept(Boolean ok) {
        PracticePage.PracticeSurface.acknowledge(ok);
    }
}
