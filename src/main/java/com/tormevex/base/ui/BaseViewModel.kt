/*
 * Holds page state and one-off events as coroutine flows, plus a loading flag and toast channel
 * shared by every page. The first access to either state property calls the subclass's initUiSate
 * to seed _uiState. runWithLoading sets the loading pair to true with a message, runs the block,
 * and resets it to (false, "") even if the block throws.
 */
package com.tormevex.base.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

//页面的ViewModel，用于管理页面状态和事件
abstract class BaseViewModel<T: BaseUiState, E: BaseEffect> : ViewModel() {
    val _uiState: MutableStateFlow<T> by lazy { MutableStateFlow(initUiSate()) }
    val uiState: StateFlow<T> by lazy { _uiState.asStateFlow() }
    /**
     * With no replay or buffer, an effect emitted while no collector is active is dropped, and
     * emit suspends until active collectors take it.
     */
    val _effect: MutableSharedFlow<E> by lazy { MutableSharedFlow() }
    val effect: SharedFlow<E> by lazy { _effect.asSharedFlow() }
    abstract fun initUiSate(): T

    private val _baseUiState = MutableStateFlow(BaseViewModelUiState())
    val baseUiState: StateFlow<BaseViewModelUiState> = _baseUiState.asStateFlow()
    private val _baseEffect = MutableSharedFlow<BaseViewModelEffect>()
    val baseEffect: SharedFlow<BaseViewModelEffect> = _baseEffect.asSharedFlow()

    fun runWithLoading(block: () -> Unit, msg: String = "加载中") {
        _baseUiState.update { it.copy(loading = Pair(true,msg)) }
        try {
            block()
        } finally {
            _baseUiState.update { it.copy(loading = Pair(false,"")) }
        }
    }

    suspend fun <T> runWithLoading(msg: String = "加载中", block: suspend CoroutineScope.() -> T): T {
        _baseUiState.update { it.copy(loading = Pair(true,msg)) }
        return try {
            // The block runs with viewModelScope as its receiver. Coroutines it launches can still
            // be running after the loading flag is cleared.
            viewModelScope.block()
        } finally {
            _baseUiState.update { it.copy(loading = Pair(false,"")) }
        }
    }

    suspend fun sendToast(msg: String) {
        _baseEffect.emit(BaseViewModelEffect.Toast(msg))
    }
}
