package com.bravavia.zanzan.ui;

/**
 * Empty class with no members, so there is nothing here to create or call.
 */
public final class UiPlaceholder {
}
