/*
 * Empty final class with no fields or methods.
 */
package com.bravavia.zanzan.data;

public final class SyncPageAccessMarker {}
