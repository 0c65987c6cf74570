/*
 * Returns the constant -1 as a slot value, whatever note player is passed.
 */
package com.bravavia.zanzan.ui;

public final class SlotSentinels {

    public static float noSlot(MusicLabGameView.NotePlayer notePlayer) {
        return -1f;
    }
}
