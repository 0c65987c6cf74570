/*
 * Holds a single static method that does nothing when called.
 */
package com.bravavia.zanzan.ui;

public final class EmptyHolder2 {
    public static void noop() {
    }
}
