/*
 * Declares the Retrofit call that POSTs a PaymentRequest as the body and returns the raw HTTP
 * response around a string payload.
 */
package com.jallalor.paybybanksdk.feature.payment.data.remote

import com.jallalor.paybybanksdk.core.network.BaseResponse
import com.jallalor.paybybanksdk.feature.payment.data.model.PaymentRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface PaymentApiService {
    /**
     * Retrofit resolves a path starting with "/" against the base URL's host, dropping any path
     * segment in the base URL.
     */
    @POST("/v1/payment-gateway/create-link")
    suspend fun createPayment(@Body request: PaymentRequest): Response<BaseResponse<String>>
}
