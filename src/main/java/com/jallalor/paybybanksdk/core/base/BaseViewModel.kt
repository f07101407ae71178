package com.jallalor.paybybanksdk.core.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jallalor.paybybanksdk.core.network.ApiResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Base ViewModel for common ViewModel operations
 */
abstract class BaseViewModel : ViewModel() {

    private val _isLoading = MutableStateFlow(false)

    /**
     * Emits true when screen is loading async operations
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** Loading launches still running; loading shows until the last one ends. */
    private var loadingCount = 0

    /**
     * There is no replay, so a message emitted while nothing collects is lost.
     */
    private val _errorMessage = MutableSharedFlow<String>()

    /**
     * Emits error message to show error
     */
    val errorMessage: SharedFlow<String> = _errorMessage.asSharedFlow()

    /**
     * This sees only exceptions escaping launch's block. It emits from a new coroutine because
     * emit suspends and the handler cannot.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        viewModelScope.launch {
            _isLoading.value = loadingCount > 0
            val message = exception.message ?: "Unexpected error occurred"
            _errorMessage.emit(message)
        }
    }

    /**
     * Launch coroutine with error handler & an auto-managed loading state
     */
    protected fun launch(
        showLoading: Boolean = true,
        block: suspend () -> Unit
    ) {
        viewModelScope.launch(exceptionHandler) {
            if (showLoading) {
                loadingCount++
                _isLoading.value = true
            }
            try {
                block()
            } finally {
                // Ends this launch's loading on success, failure or cancellation alike.
                if (showLoading) _isLoading.value = --loadingCount > 0
            }
        }
    }

    /**
     * Handle ApiResult with common logic
     */
    protected suspend fun <T> ApiResult<T>.handle(onSuccess: suspend (T) -> Unit) {
        when (this) {
            is ApiResult.Success -> onSuccess(data)
            is ApiResult.Error -> {
                // For example, code "404" with message "Not Found" emits "Error 404: Not Found".
                _errorMessage.emit("Error $code: $message")
            }
            is ApiResult.Exception -> {
                val message = throwable.message ?: "Network error"
                _errorMessage.emit(message)
            }
        }
    }
}
