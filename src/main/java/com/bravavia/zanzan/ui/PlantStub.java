/*
 * Declares an empty final class with no members or behavior.
 */
package com.bravavia.zanzan.ui;

public final class PlantStub {}
