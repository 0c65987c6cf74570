/*
 * Converts loosely typed values to Double. Numbers are widened and strings go through
 * Double.valueOf; anything else, null included, throws ClassCastException, so callers only need to
 * catch one exception type.
 */
package com.tormevex.stat.util;

public class Numbers {
    /**
     * Lenient double parsing. Throws if unable to parse.
     */
    public static Double parseDouble(final Object o) throws ClassCastException {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        } else if (o instanceof String) {
            try {
                return Double.valueOf(((String) o));
            } catch (NumberFormatException nfe) {
                throw new ClassCastException("Unable to parse " + o + " as double.");
            }
        } else {
            throw new ClassCastException("Unable to parse " + o + " as double.");
        }

    }

}
