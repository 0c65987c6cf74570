/*
 * Adapts a Consumer callback to StoryWorkshopView.onPreviewFinished, passing the values captured
 * at construction along with the Boolean result.
 */
package com.bravavia.zanzan.ui;

import org.json.JSONArray;

public final class ResultConsumer implements java.util.function.Consumer {
    public final StoryWorkshopView owner;
    /**
     * The same array object is handed on, so writes made through it are seen by every other
     * holder.
     */
    public final boolean[] flags;
    public final int slot;
    public final JSONArray items;
    public final int offset;
    public final String key;
    public final boolean enabled;

    public ResultConsumer(StoryWorkshopView owner, boolean[] flags, int slot, JSONArray items, int offset,
                   String key, boolean enabled) {
        this.owner = owner;
        this.flags = flags;
        this.slot = slot;
        this.items = items;
        this.offset = offset;
        this.key = key;
        this.enabled = enabled;
    }

    /**
     * A value that is not a Boolean throws ClassCastException at this cast.
     */
    @Override public void accept(Object value) {
        StoryWorkshopView.onPreviewFinished(owner, flags, slot, items, offset, key, enabled, (Boolean) value);
    }
}
