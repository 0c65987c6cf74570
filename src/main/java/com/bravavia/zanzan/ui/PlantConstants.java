/*
 * Declares an empty, final class in this package with no fields or methods.
 */
package com.bravavia.zanzan.ui;

public final class PlantConstants {}
