/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.bravavia.zanzan.ui;

public final class ReservedMarkerA {}
