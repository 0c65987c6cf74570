package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * Forwards a boolean result to MusicLabGameView together with the fixed mode, slot and tag.
 */
public final class ResultCallback implements Consumer<Boolean> {
    public final MusicLabGameView owner;
    public final int mode;
    public final int slot;
    public final String tag;
    public ResultCallback(MusicLabGameView owner, int mode, int slot, String tag) {
        this.owner = owner;
        this.mode = mode;
        this.slot = slot;
        this.tag = tag;
    }
    @Override public void accept(Boolean performed) { MusicLabGameView.onPerformed(owner, mode, slot, tag, performed); }
}
