/*
 * Turns the payment call into an ApiResult<String> through BaseRepository.safeApiCall, so callers
 * never handle the Retrofit Response directly.
 */
package com.jallalor.paybybanksdk.feature.payment.data.repository

import com.jallalor.paybybanksdk.core.base.BaseRepository
import com.jallalor.paybybanksdk.core.network.ApiResult
import com.jallalor.paybybanksdk.feature.payment.data.model.PaymentRequest
import com.jallalor.paybybanksdk.feature.payment.data.remote.PaymentApiService

class PaymentRepository(private val apiService: PaymentApiService) : BaseRepository() {
    /**
     * The service call sits inside the lambda, so the request is only sent when safeApiCall runs
     * it.
     */
    suspend fun createPayment(request: PaymentRequest) : ApiResult<String> = safeApiCall { apiService.createPayment(request) }
}
