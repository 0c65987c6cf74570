/*
 * An empty final class with no members or constructors declared.
 */
package com.bravavia.zanzan.data;

public final class DataConstants {
}
