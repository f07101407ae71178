/*
 * Publishes the result of a payment-link request as observable state: createPayment hands the
 * request to the repository inside BaseViewModel.launch, and the string given to handle's callback
 * becomes paymentResult.
 */
package com.jallalor.paybybanksdk.feature.payment.presentation

import com.jallalor.paybybanksdk.core.base.BaseViewModel
import com.jallalor.paybybanksdk.feature.payment.data.model.PaymentRequest
import com.jallalor.paybybanksdk.feature.payment.data.repository.PaymentRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PaymentViewModel(private val repository: PaymentRepository) : BaseViewModel() {

    /**
     * Null means no result yet; StateFlow skips a value equal to the current one, so a repeated
     * identical string emits nothing new.
     */
    private val _paymentResult = MutableStateFlow<String?>(null)
    val paymentResult: StateFlow<String?> = _paymentResult.asStateFlow()

    /**
     * Returns Unit, so callers read the outcome from paymentResult rather than a return value.
     */
    fun createPayment(request: PaymentRequest) {
        launch {
            repository.createPayment(request).handle { data ->
                _paymentResult.value = data
            }
        }
    }
}
