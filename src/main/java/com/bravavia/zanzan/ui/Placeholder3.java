/*
 * Declares an empty final class in the UI package that has no members.
 */
package com.bravavia.zanzan.ui;

public final class Placeholder3 {
}
