/*
 * Declares an empty final class with no members and no behaviour.
 */
package com.bravavia.zanzan.ui;

public final class UiMarker { }
