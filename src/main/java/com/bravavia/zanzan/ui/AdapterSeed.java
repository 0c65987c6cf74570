/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.bravavia.zanzan.ui;

public final class AdapterSeed {
}
