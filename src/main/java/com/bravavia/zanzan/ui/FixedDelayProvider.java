package com.bravavia.zanzan.ui;

/**
 * Holds no state, and the playback argument is never read.
 */
public final class FixedDelayProvider {

    /** Always returns 600, whatever the playback. */
    public static int getDelay(ToneSynthesizer.SequencePlayback playback) { return 600; }
}
