/*
 * Loading flag paired with its message; idle is (false, "").
 */
package com.tormevex.base.ui

data class BaseViewModelUiState(
    val loading: Pair<Boolean, String> = Pair(false, "")
)
