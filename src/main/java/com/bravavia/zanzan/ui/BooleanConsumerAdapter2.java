package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

// Forwards a boolean value to ConversationView.ignoreRepairSpeech.
public final class BooleanConsumerAdapter2 implements Consumer<Boolean> {
    /**
     * Holds no state, so every instance forwards to the same static method.
     */
    @Override public void accept(Boolean discarded) { ConversationView.ignoreRepairSpeech(discarded); }
}
