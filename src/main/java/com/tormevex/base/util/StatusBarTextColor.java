package com.tormevex.base.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum StatusBarTextColor {

    /**
     * white
     */
    WHITE,
    /**
     * black
     */
    BLACK;

    /**
     * Returns a representation of an object that includes all constants of an
     * enumerated type, in the order they are declared.
     */
    private static final EnumEntries<StatusBarTextColor> entries = EnumEntriesKt.enumEntries(StatusBarTextColor.values());

    /**
     * Returns a representation of an object that includes all constants of an
     * enumerated type, in the order they are declared.
     */
    @NotNull
    public static EnumEntries<StatusBarTextColor> getEntries() {
        // Returns the list built once from values(), in declaration order: WHITE, then BLACK.
        return entries;
    }
}
