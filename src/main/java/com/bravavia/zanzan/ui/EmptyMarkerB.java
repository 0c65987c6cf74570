/*
 * Declares a second empty final class, likewise with no members.
 */
package com.bravavia.zanzan.ui;

public final class EmptyMarkerB {}
