package com.tormevex.base;

/** Ad slot names, set by the application from its product name. */
public class SlotConfig {
    public static String SPLASH_SLOT_KEY = "";
    public static String FLOAT_SLOT_KEY = "";
    public static String INTERSTITIAL_SLOT_KEY = "";
    public static String SHELF_TOP_SLOT_KEY = "";
    public static String BOOK_BROWSER_SLOT_KEY = "";
}
