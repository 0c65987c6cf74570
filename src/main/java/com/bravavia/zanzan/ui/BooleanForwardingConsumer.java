/*
 * Forwards each Boolean result to Scheduler.onVoiceResult, together with the scheduler, mode and
 * language flag fixed when the consumer was built.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class BooleanForwardingConsumer implements Consumer<Boolean> {
    public final Scheduler target;
    public final int mode;
    public final boolean useChinese;

    public BooleanForwardingConsumer(Scheduler target, int mode, boolean useChinese) {
        this.target = target;
        this.mode = mode;
        this.useChinese = useChinese;
    }

    @Override
    public void accept(Boolean success) {
        // The boxed value is passed on exactly as received.
        Scheduler.onVoiceResult(target, mode, useChinese, success);
    }
}
