/*
 * Passes each accepted value, cast to Boolean, together with the stored card and index, to
 * MissionCard.showSpeechResult.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class IndexedBooleanConsumer7 implements Consumer {
    public final MissionCard missionCard;
    public final int index;

    public IndexedBooleanConsumer7(MissionCard missionCard, int index) {
        this.missionCard = missionCard;
        this.index = index;
    }

    @Override
    public final void accept(Object value) {
        MissionCard.showSpeechResult(missionCard, index, (Boolean) value);
    }
}
