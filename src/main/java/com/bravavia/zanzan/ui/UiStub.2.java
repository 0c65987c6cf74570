package com.bravavia.zanzan.ui;

/**
 * This class has no fields or methods and cannot be subclassed.
 */
public final class UiStub { }
