package com.tormevex.base;

import java.util.ArrayList;
import java.util.List;

/** One ad slot from QuerySlotConfigHandler: its name and the comma-separated list positions. */
public class Slot {
    private String name;
    private String pos;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    /** "2,5,9" gives [2, 5, 9]; entries that are not numbers are skipped. */
    public List<Integer> toPos() {
        List<Integer> list = new ArrayList<>();
        if (pos == null) {
            return list;
        }
        for (String part : pos.split(",")) {
            try {
                list.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return list;
    }
}
