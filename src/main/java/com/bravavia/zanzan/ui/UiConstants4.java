/*
 * Declares an empty final class with no fields or methods.
 */
package com.bravavia.zanzan.ui;

public final class UiConstants4 {
}
