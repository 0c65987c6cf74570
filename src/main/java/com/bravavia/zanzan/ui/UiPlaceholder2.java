/*
 * Declares an empty final class with no members.
 */
package com.bravavia.zanzan.ui;

public final class UiPlaceholder2 {
}
