package com.tormevex.base.ui;

/** Base of the one-off events a BaseViewModel sends to its screen. */
public abstract class BaseEffect {
}
