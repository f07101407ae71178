package com.jallalor.paybybanksdk.core.network

/**
 * The envelope that the gateway wraps each reply in.
 */
data class BaseResponse<T>(
    val code: String?,
    val message: String?,
    val data: T,
    val isSuccess: Boolean
)
