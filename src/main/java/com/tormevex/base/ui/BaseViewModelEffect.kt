/*
 * One-off base events; Toast carries the message from sendToast.
 */
package com.tormevex.base.ui

sealed class BaseViewModelEffect : BaseEffect() {
    data class Toast(val msg: String) : BaseViewModelEffect()
}
