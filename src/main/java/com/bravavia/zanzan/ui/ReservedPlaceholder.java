/*
 * Declares an empty final class with no members or behaviour.
 */
package com.bravavia.zanzan.ui;

public final class ReservedPlaceholder {
}
