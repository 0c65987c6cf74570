/*
 * Captures an owner, id, voice flag and sequence number, then forwards them with each Boolean
 * result to JsonRecordLoader.onVoiceResult.
 */
package com.bravavia.zanzan.ui;

/** Passes the boolean result on to the owner together with the captured arguments. */
public final class BooleanConsumerAdapter4 implements java.util.function.Consumer<Boolean> {

    public final JsonRecordLoader owner;
    public final int id;
    public final boolean maleVoice;
    public final int sequence;

    /**
     * Stores the arguments as given; every accept call reuses the same captured values.
     */
    public BooleanConsumerAdapter4(JsonRecordLoader owner, int id, boolean maleVoice, int sequence) {
        this.owner = owner;
        this.id = id;
        this.maleVoice = maleVoice;
        this.sequence = sequence;
    }

    @Override
    public final void accept(Boolean success) {
        JsonRecordLoader.onVoiceResult(owner, id, maleVoice, sequence, success);
    }
}
