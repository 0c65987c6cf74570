package com.tormevex.base.ui;

/** Marker of a screen's UI state held by a BaseViewModel. */
public interface BaseUiState {
}
