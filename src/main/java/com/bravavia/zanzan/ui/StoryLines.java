package com.bravavia.zanzan.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Story event lines that have a cell on the event art sheets, keyed by text to their event index
 * (sheet order, nine cells a sheet). No line ships with event art in this build, so every frame
 * falls back to its glyph.
 */
public final class StoryLines {
    public static final String[] LINES = {};
    public static final Map<String, Integer> indexByLine = new HashMap<>();

    static {
        for (int i = 0; i < LINES.length; i++) indexByLine.put(LINES[i], i);
    }
}
