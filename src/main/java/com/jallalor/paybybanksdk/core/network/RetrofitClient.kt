/*
 * Creates a Retrofit service whose OkHttp client stamps and signs every request in an interceptor
 * before it is sent, with Gson converting bodies. In debug mode a body-level logging interceptor
 * is added after the signing one.
 */
package com.jallalor.paybybanksdk.core.network

import com.jallalor.paybybanksdk.core.utils.SignatureUtils
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the gateway's API services. Every request carries the client id, a timestamp and the
 * HMAC-SHA512 signature of "timestamp:body" keyed with the secret token.
 */
object RetrofitClient {

    const val HEADER_CLIENT_ID = "x-client-id"
    const val HEADER_TIMESTAMP = "x-request-timestamp"
    const val HEADER_SIGNATURE = "x-signature"

    fun <T> create(
        baseUrl: String,
        clientId: String,
        secretToken: String,
        serviceClass: Class<T>,
        isDebug: Boolean
    ): T {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // The body is copied into a buffer and read as UTF-8 text, so the signature covers
                // the same bytes that go out. A request with no body signs an empty string.
                val body = request.body?.let { Buffer().also(it::writeTo).readUtf8() } ?: ""
                val timestamp = SignatureUtils.generateTimestamp()
                chain.proceed(
                    request.newBuilder()
                        .header(HEADER_CLIENT_ID, clientId)
                        .header(HEADER_TIMESTAMP, timestamp)
                        .header(HEADER_SIGNATURE, SignatureUtils.generateSignature(timestamp, body, secretToken))
                        .build()
                )
            }
            .apply {
                // This interceptor is added after the signing one, so the requests it logs already
                // show the three signed headers.
                if (isDebug) {
                    addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                }
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(serviceClass)
    }
}
