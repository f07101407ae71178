package com.jallalor.paybybanksdk.core.base

import com.jallalor.paybybanksdk.core.network.ApiResult
import com.jallalor.paybybanksdk.core.network.BaseResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Base Repository for common repository operations
 */
abstract class BaseRepository {

    /**
     * Execute a suspending API call safely with proper error handling
     * Wraps the call in Dispatchers.IO for network operations
     *
     * @param apiCall The suspending function that returns a Response<BaseResponse<T>>
     * @return ApiResult<T> sealed class containing Success, Error or Exception
     */
    protected suspend fun <T> safeApiCall(
        apiCall: suspend () -> Response<BaseResponse<T>>
    ): ApiResult<T> {
        // The call runs on IO, so callers may invoke it from the main thread.
        return withContext(Dispatchers.IO) {
            try {
                val response = apiCall()

                if (response.isSuccessful) {
                    val body = response.body()
                    // A 2xx response with no body, or with isSuccess false, is an Error, never a
                    // Success.
                    if (body != null && body.isSuccess) {
                        ApiResult.Success(body.data)
                    } else {
                        // return code from body if exists, or http code if not
                        val code = body?.code ?: response.code().toString()
                        val message = body?.message ?: "Unknown error"
                        ApiResult.Error(code, message)
                    }
                } else {
                    // The error body is not parsed. The message is the HTTP reason phrase, which
                    // can be empty.
                    ApiResult.Error(
                        code = response.code().toString(),
                        message = response.message()
                    )
                }
            } catch (e: Exception) {
                // Any Exception, such as an IOException or a parse failure, becomes
                // ApiResult.Exception. Nothing is rethrown to the caller.
                ApiResult.Exception(e)
            }
        }
    }

    /**
     * Execute a suspending API call safely for endpoints that return a raw
     * Response<T> instead of Response<BaseResponse<T>>.
     */
    protected suspend fun <T> safeRawApiCall(
        apiCall: suspend () -> Response<T>
    ): ApiResult<T> {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiCall()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        ApiResult.Success(body)
                    } else {
                        // Unlike safeApiCall, a 2xx with a null body, such as a 204, is an Error
                        // carrying the HTTP code.
                        ApiResult.Error(response.code().toString(), "Empty response body")
                    }
                } else {
                    ApiResult.Error(
                        code = response.code().toString(),
                        message = response.message()
                    )
                }
            } catch (e: Exception) {
                ApiResult.Exception(e)
            }
        }
    }
}
