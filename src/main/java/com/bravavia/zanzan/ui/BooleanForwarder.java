/*
 * Forwards each boolean it receives to the owning workshop view, together with the play and
 * recording tokens fixed at construction.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

public final class BooleanForwarder implements Consumer {
    public final EnsembleWorkshopView owner;
    public final int playToken;
    public final int recordingToken;

    public BooleanForwarder(EnsembleWorkshopView owner,int playToken,int recordingToken){this.owner=owner;this.playToken=playToken;this.recordingToken=recordingToken;}

    /**
     * The cast assumes every delivered value is a Boolean; any other type throws
     * ClassCastException.
     */
    @Override public final void accept(Object value){owner.partialHeardChanged((Boolean)value,playToken,recordingToken);}

    public Consumer andThen(Consumer consumer){return Consumer.super.andThen(consumer);}
}
