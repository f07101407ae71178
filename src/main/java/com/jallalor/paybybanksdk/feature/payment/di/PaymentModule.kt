/*
 * Koin wiring for the payment feature: the API service is built from the registered SdkConfig, the
 * repository receives that service, and the ViewModel receives the repository.
 */
package com.jallalor.paybybanksdk.feature.payment.di

import com.jallalor.paybybanksdk.core.di.SdkConfig
import com.jallalor.paybybanksdk.core.network.RetrofitClient
import com.jallalor.paybybanksdk.feature.payment.data.remote.PaymentApiService
import com.jallalor.paybybanksdk.feature.payment.data.repository.PaymentRepository
import com.jallalor.paybybanksdk.feature.payment.presentation.PaymentViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val paymentModule = module {
    // A single definition shares one service instance; get<SdkConfig>() needs an SdkConfig
    // definition loaded in Koin before this is first resolved.
    single<PaymentApiService> {
        val config = get<SdkConfig>()
        RetrofitClient.create(config.baseUrl, config.clientId, config.secretToken, PaymentApiService::class.java, config.isDebug)
    }
    single { PaymentRepository(get()) }
    // The viewModel definition ties each instance to its owner's lifecycle instead of sharing one.
    viewModel { PaymentViewModel(get()) }
}
