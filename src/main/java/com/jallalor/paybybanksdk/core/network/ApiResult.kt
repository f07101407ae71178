/*
 * Callers get one of three outcomes to branch on; Error and Exception carry Nothing, so either
 * fits any ApiResult<T>.
 */
package com.jallalor.paybybanksdk.core.network

/**
 * Outcome of an API call: the data, an error that the server reported, or an exception thrown on
 * the way.
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Error(val code: String, val message: String) : ApiResult<Nothing>()
    data class Exception(val throwable: Throwable) : ApiResult<Nothing>()
}
