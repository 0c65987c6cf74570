package com.bravavia.zanzan.ui;

import org.json.JSONArray;

/** The answer store a pairing board reads and commits to. */
public final class EarlySort {
    public interface Host {
        boolean isInteractive();

        JSONArray values();

        boolean tryCommit(JSONArray values);

        void speak(String text);

        void speakFlush(String text, boolean addFinalPeriod);
    }
}
