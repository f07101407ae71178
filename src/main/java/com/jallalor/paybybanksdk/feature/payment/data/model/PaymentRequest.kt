package com.jallalor.paybybanksdk.feature.payment.data.model

import java.io.Serializable

/**
 * Payment request data class.
 *
 * @property merchantId Merchant identifier
 * @property orderId Order identifier
 * @property requestId Request identifier
 * @property amount Payment amount
 * @property currency Currency code, default is VND
 * @property expireInMinute Payment expiration time in minutes, default is 30
 * @property description Payment description
 * @property orderInfo Order information
 * @property bankBin Bank BIN code
 * @property customerInfo Customer information
 * @property vaAccountNumber Virtual account number
 * @property returnUrl Return URL
 * @property partnerCustomerId Partner customer identifier
 */
data class PaymentRequest(
    val merchantId: Long,
    val orderId: String,
    val requestId: String?,
    val amount: Long,
    val currency: String = "VND",
    val expireInMinute: Int = 30,
    val description: String?,
    val orderInfo: String?,
    val bankBin: String?,
    val customerInfo: String?,
    val vaAccountNumber: String?,
    val returnUrl: String?,
    val partnerCustomerId: String?
) : Serializable
