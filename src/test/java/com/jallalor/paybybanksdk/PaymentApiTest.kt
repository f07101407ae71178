/*
 * Drives the payment flow against a local MockWebServer under Robolectric. Each test starts Koin
 * with an SdkConfig pointing at the server plus paymentModule, resolves PaymentViewModel, and
 * pumps the main looper until the state settles. The tests check the signed request the gateway
 * receives and how each gateway failure becomes an errorMessage string. They also cover the
 * raw-call and exception paths through small BaseRepository and BaseViewModel subclasses, and the
 * signature against a fixed vector.
 */
package com.jallalor.paybybanksdk

import android.os.Looper
import com.jallalor.paybybanksdk.core.base.BaseRepository
import com.jallalor.paybybanksdk.core.base.BaseViewModel
import com.jallalor.paybybanksdk.core.di.SdkConfig
import com.jallalor.paybybanksdk.core.network.ApiResult
import com.jallalor.paybybanksdk.core.utils.SignatureUtils
import com.jallalor.paybybanksdk.feature.payment.data.model.PaymentRequest
import com.jallalor.paybybanksdk.feature.payment.di.paymentModule
import com.jallalor.paybybanksdk.feature.payment.presentation.PaymentViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import java.io.IOException

/** Runs the main looper until [done] holds, for work that other threads post back to it. */
internal fun idleUntil(done: () -> Boolean) {
    // Polls for up to ten seconds, idling the main looper every 10 ms so results posted from
    // network threads get delivered. The final assert fails the test if done() never held.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("timed out", done())
}

@RunWith(RobolectricTestRunner::class)
class PaymentApiTest {

    private val server = MockWebServer()
    /**
     * One fixed request is reused by every test. The first test checks that merchantId, orderId
     * and amount arrive unchanged in the JSON body.
     */
    private val request = PaymentRequest(merchantId = 7, orderId = "A-1", requestId = "R-1", amount = 150_000,
        description = "Order A-1", orderInfo = null, bankBin = "970418", customerInfo = null, vaAccountNumber = null,
        returnUrl = null, partnerCustomerId = null)

    @Before
    fun startKoinWithTheGateway() {
        server.start()
        // Koin is global, so the @After stopKoin must run before the next test's startKoin. The
        // server's root URL, with its trailing slash, is the Retrofit base URL.
        startKoin {
            modules(module { single { SdkConfig(server.url("/").toString(), "client-1", "secret-token", false) } }, paymentModule)
        }
    }

    @After
    fun stop() {
        stopKoin()
        server.shutdown()
    }

    @Test
    fun createPaymentPostsASignedRequestAndDeliversTheLink() {
        server.enqueue(MockResponse().setBody("""{"code":"00","message":"OK","data":"https://pay.example/l/1","isSuccess":true}"""))
        val viewModel = GlobalContext.get().get<PaymentViewModel>()

        viewModel.createPayment(request)
        // Loading turns true synchronously inside createPayment, before any reply arrives.
        assertTrue(viewModel.isLoading.value)
        idleUntil { !viewModel.isLoading.value }
        assertEquals("https://pay.example/l/1", viewModel.paymentResult.value)

        val sent = server.takeRequest()
        assertEquals("POST /v1/payment-gateway/create-link HTTP/1.1", sent.requestLine)
        val body = sent.body.readUtf8()
        val json = JSONObject(body)
        assertEquals(7, json.getInt("merchantId"))
        assertEquals("A-1", json.getString("orderId"))
        assertEquals(150_000, json.getInt("amount"))
        // The test's request never sets currency or expireInMinute, so these values come from
        // defaults.
        assertEquals("VND", json.getString("currency"))
        assertEquals(30, json.getInt("expireInMinute"))
        assertEquals("client-1", sent.getHeader("x-client-id"))
        val timestamp = sent.getHeader("x-request-timestamp")!!
        assertTrue(timestamp, timestamp.matches(Regex("\\d{17}")))
        // Recomputing the signature over the exact body text the server received shows that the
        // interceptor signed what it sent.
        assertEquals(SignatureUtils.generateSignature(timestamp, body, "secret-token"), sent.getHeader("x-signature"))
    }

    @Test
    fun gatewayFailuresReachErrorMessage() {
        val viewModel = GlobalContext.get().get<PaymentViewModel>()
        val messages = mutableListOf<String>()
        val collector = CoroutineScope(Dispatchers.Main.immediate)
        // The collector runs on Main.immediate, so each emitted message is appended while the
        // looper is idled. It is cancelled at the end.
        collector.launch { viewModel.errorMessage.collect { messages += it } }

        fun expect(message: String, vararg replies: MockResponse) {
            replies.forEach(server::enqueue)
            viewModel.createPayment(request)
            // Waiting on both conditions makes sure this call's message has arrived and the call
            // has finished before the next reply is queued.
            idleUntil { messages.isNotEmpty() && !viewModel.isLoading.value }
            assertEquals(message, messages.removeAt(0))
        }
        // A 2xx whose envelope says failure, a 2xx with no body, a non-2xx, then a dropped connection.
        expect("Error E42: Invalid amount",
            MockResponse().setBody("""{"code":"E42","message":"Invalid amount","data":null,"isSuccess":false}"""))
        expect("Error 204: Unknown error", MockResponse().setResponseCode(204))
        expect("Error 503: Server Error", MockResponse().setResponseCode(503))
        val drop = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        // Two drops are queued so that a retried attempt also fails. The expected text is the
        // exception's own message.
        expect("unexpected end of stream on ${server.url("/")}...", drop, drop)
        collector.cancel()
    }

    private class RawRepository : BaseRepository() {
        /**
         * Wraps safeRawApiCall so a prebuilt Retrofit Response can be fed in directly.
         */
        suspend fun <T> call(response: Response<T>) = safeRawApiCall { response }
    }

    private class ProbeViewModel : BaseViewModel() {
        /**
         * Runs handle on a ready-made result inside the view model's launch, so the test can see
         * how it is reported.
         */
        fun report(result: ApiResult<String>) = launch { result.handle { } }
    }

    @Test
    fun rawCallWithNoBodyIsAnError() {
        // A 200 success whose body is null comes back as an Error with code "200", not as a
        // Success.
        assertEquals(ApiResult.Error("200", "Empty response body"), runBlocking { RawRepository().call(Response.success<String>(null)) })
    }

    @Test
    fun exceptionWithoutMessageReportsNetworkError() {
        val viewModel = ProbeViewModel()
        val messages = mutableListOf<String>()
        CoroutineScope(Dispatchers.Main.immediate).launch { viewModel.errorMessage.collect { messages += it } }
        // The IOException is built without a message, so the fallback text is what gets emitted.
        viewModel.report(ApiResult.Exception(IOException()))
        idleUntil { messages.isNotEmpty() }
        assertEquals(listOf("Network error"), messages)
        // Loading is cleared even when the result is an exception.
        assertFalse(viewModel.isLoading.value)
    }

    @Test
    fun signatureIsHmacSha512OfTimestampAndBody() {
        // Computed with: printf '%s' '20260101120000000:{"orderId":"A-1"}' | openssl dgst -sha512 -hmac 'secret-token'
        assertEquals("634039667b3adf55a3cebc691eb400224bc4ac9708d792ce33759454f45d9d28b3e209c5595fd1655de0e63e754babde5068b886e7f100ab4f9cdd8565d702f6",
            SignatureUtils.generateSignature("20260101120000000", """{"orderId":"A-1"}""", "secret-token"))
    }
}
