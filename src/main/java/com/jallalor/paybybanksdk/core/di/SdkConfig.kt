package com.jallalor.paybybanksdk.core.di

/**
 * Gateway settings that the host app provides to Koin beside paymentModule.
 */
data class SdkConfig(
    val baseUrl: String,
    val clientId: String,
    val secretToken: String,
    val isDebug: Boolean = false
)
