/*
 * Single-method check that decides whether an integer index is accepted.
 */
package com.bravavia.zanzan.ui;

public interface IndexCheck {
    boolean accepts(int index);
}
