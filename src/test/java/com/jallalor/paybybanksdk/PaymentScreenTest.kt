/*
 * Exercises FinonePayByBankActivity under Robolectric by opening it through TingeePaySDK intents
 * and inspecting the shadowed WebView, its client and its JavaScript interface. Helpers build fake
 * main-frame requests so shouldOverrideUrlLoading can be called directly, and they fetch the
 * TingeeSDKBridge object, so tests can play the page's side of navigation and messaging. The tests
 * cover full-screen and bottom-sheet layouts, the missing-URL error state, and the config script
 * injected on page start. They also cover result messages that finish the activity, origin checks
 * on the bridge, external deep links with their no-app dialog, and saving a base64 QR image.
 */
package com.jallalor.paybybanksdk

import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jallalor.paybybanksdk.databinding.DialogDeeplinkErrorBinding
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PaymentScreenTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val url = "https://pay.example/checkout"

    /**
     * setup() runs the activity through create, start and resume, so layout and WebView setup are
     * done before tests inspect them. The default intent carries only the URL.
     */
    private fun open(intent: Intent = TingeePaySDK.createIntent(app, url)): FinonePayByBankActivity =
        Robolectric.buildActivity(FinonePayByBankActivity::class.java, intent).setup().get()

    private val Activity.webView get() = findViewById<WebView>(R.id.webView)

    /**
     * A minimal main-frame GET with a user gesture, enough for the client's override check without
     * a real page load.
     */
    private fun request(link: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(link)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns the client's verdict: true means the activity took the link itself, false lets the
     * WebView load it.
     */
    private fun navigate(activity: Activity, link: String): Boolean =
        shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request(link))

    private fun bridge(activity: Activity) =
        shadowOf(activity.webView).getJavascriptInterface("TingeeSDKBridge") as FinonePayByBankActivity.TingeeInterface

    /**
     * The QR save shows its toast later, so the looper is idled until one appears.
     */
    private fun waitForToast(): String {
        idleUntil { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun startSdkOpensThePaymentPageFullScreen() {
        TingeePaySDK.startSdk(app, url, primaryColor = "#123456")

        val started = shadowOf(app).nextStartedActivity
        assertEquals(FinonePayByBankActivity::class.java.name, started.component?.className)
        // Starting from the Application context requires FLAG_ACTIVITY_NEW_TASK, and the equality
        // check also proves no other flag is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
        assertEquals("#123456", started.getStringExtra("EXTRA_PRIMARY_COLOR"))

        val activity = open(started)
        assertEquals(url, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dimBackground).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dragHandle).visibility)
        // Full-screen mode removes the bottom-sheet behavior from the layout params, so the sheet
        // cannot be dragged or hidden.
        assertNull((activity.findViewById<View>(R.id.bottomSheet).layoutParams as CoordinatorLayout.LayoutParams).behavior)
    }

    @Test
    fun withoutUrlTheErrorStateShowsAndItsButtonsClose() {
        // Without the URL extra, the activity shows its error state instead of loading a page.
        val intent = TingeePaySDK.createIntent(app, url).apply { removeExtra("EXTRA_PAYMENT_URL") }
        val closed = open(intent)
        assertEquals(View.VISIBLE, closed.findViewById<View>(R.id.errorStateLayout).visibility)
        assertEquals(View.GONE, closed.webView.visibility)
        closed.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(closed.isFinishing)

        val retried = open(intent)
        // Retry does not reload here; it finishes the activity just like Close.
        retried.findViewById<View>(R.id.btnRetry).performClick()
        assertTrue(retried.isFinishing)
    }

    @Test
    fun bottomSheetModePeeksAtHalfTheScreenAndClosesWhenHidden() {
        val activity = open(TingeePaySDK.createIntent(app, url, isFullScreen = false))
        val sheet = activity.findViewById<ConstraintLayout>(R.id.bottomSheet)
        val behavior = BottomSheetBehavior.from(sheet)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dimBackground).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dragHandle).visibility)
        assertEquals(shadowOf(activity.getDrawable(R.drawable.bg_bottom_sheet)).createdFromResId,
            shadowOf(sheet.background).createdFromResId)
        // The peek height is half the display height in pixels, for example 960 on a 1920-pixel
        // screen.
        assertEquals(activity.resources.displayMetrics.heightPixels / 2, behavior.peekHeight)

        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        // Idling for two seconds lets the sheet settle into the hidden state and its callback run
        // before finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)

        val tapped = open(TingeePaySDK.createIntent(app, url, isFullScreen = false))
        // Tapping the dim background also closes the sheet.
        tapped.findViewById<View>(R.id.dimBackground).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(tapped.isFinishing)
    }

    @Test
    fun pageStartAndFinishHandThePageItsConfig() {
        // The colour holds a single quote, to check that it is escaped as \' inside the injected
        // JavaScript string.
        val activity = open(TingeePaySDK.createIntent(app, url, isEmbedded = false, immediateResult = true, primaryColor = "#0a'7"))
        val client = shadowOf(activity.webView).webViewClient
        client.onPageStarted(activity.webView, url, null)
        val config = shadowOf(activity.webView).lastEvaluatedJavascript
        // The config is pushed on page start, while the deep-link hook is injected on page finish,
        // as the next steps show.
        assertTrue(config, config.contains("isEmbedded: false, immediateResult: true, theme: { primaryColor: '#0a\\'7' }"))
        assertTrue(config.contains("window.setTingeeConfig(config)"))

        client.onPageFinished(activity.webView, url)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("TingeeSDKBridge.onDeepLink(deeplink)"))

        val plain = open()
        shadowOf(plain.webView).webViewClient.onPageStarted(plain.webView, url, null)
        // Without a primary colour, the theme entry is left out of the config entirely.
        assertFalse(shadowOf(plain.webView).lastEvaluatedJavascript.contains("theme"))
    }

    @Test
    fun paymentResultMessageEndsTheScreenWithTheResult() {
        val activity = open()
        val message = """{"type":"TINGEE_PAYMENT_RESULT","data":{"status":"SUCCESS","orderId":"O-1",""" +
            """"transactionCode":"T-9","errorCode":"","errorMessage":"none"}}"""
        // The bridge is called straight from the test thread, and finishing shows without any
        // looper idling.
        bridge(activity).postMessage(message)

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("SUCCESS", result.getStringExtra("EXTRA_PAYMENT_STATUS"))
        assertEquals("O-1", result.getStringExtra("EXTRA_ORDER_ID"))
        assertEquals("T-9", result.getStringExtra("EXTRA_TRANSACTION_CODE"))
        // An empty errorCode passes through as an empty extra, and the raw message text is
        // returned whole as the JSON extra.
        assertEquals("", result.getStringExtra("EXTRA_ERROR_CODE"))
        assertEquals("none", result.getStringExtra("EXTRA_ERROR_MESSAGE"))
        assertEquals(message, result.getStringExtra("EXTRA_PAYMENT_DATA_JSON"))
    }

    @Test
    fun otherMessagesAndOtherOriginsLeaveTheScreenOpen() {
        val activity = open()
        // These messages in turn have the wrong type, no type, invalid JSON and no data object,
        // and none of them finishes the screen.
        bridge(activity).postMessage("""{"type":"PAGE_READY","data":{}}""")
        bridge(activity).postMessage("""{"data":{"status":"SUCCESS"}}""")
        bridge(activity).postMessage("not json")
        bridge(activity).postMessage("""{"type":"TINGEE_PAYMENT_RESULT"}""")
        assertFalse(activity.isFinishing)

        // A page of another origin gets no say through the bridge.
        activity.webView.loadUrl("https://other.example/checkout")
        bridge(activity).postMessage("""{"type":"TINGEE_PAYMENT_RESULT","data":{"status":"SUCCESS"}}""")
        bridge(activity).onDeepLink("vietqr://transfer/2")
        // Idling runs anything posted to the main thread, so nothing is merely pending when the
        // two checks run.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun bankDeepLinksOpenOutsideTheWebView() {
        val activity = open()
        // A non-web scheme is taken over and started as an ACTION_VIEW intent carrying the same
        // URI.
        assertTrue(navigate(activity, "bankapp://pay?x=1"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("bankapp://pay?x=1", opened.dataString)

        bridge(activity).onDeepLink("vietqr://transfer/1")
        // onDeepLink hands off to the main thread, so the looper is idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("vietqr://transfer/1", shadowOf(app).nextStartedActivity.dataString)

        // The checkout URL itself, plain http, about:, javascript: and data: text links are all
        // left to the WebView.
        for (link in listOf(url, "http://pay.example/", "about:blank", "javascript:void(0)", "data:text/html,hi")) {
            assertFalse(link, navigate(activity, link))
        }
        activity.finish()
        // Once the activity is finishing, a deep link is still claimed but no activity is started.
        assertTrue(navigate(activity, "bankapp://pay?x=2"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun deepLinkWithNoAppReloadsAndOffersRetry() {
        val activity = open()
        // checkActivities(true) makes startActivity throw when no app resolves the intent, as on a
        // device with no bank app installed.
        shadowOf(app).checkActivities(true)
        assertTrue(navigate(activity, "bankapp://pay?x=1"))

        // The failed launch reloads the page once and shows the deep-link error dialog.
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.deeplink_error_title), dialog.findViewById<TextView>(R.id.tvDialogTitle).text)
        assertEquals(activity.getString(R.string.deeplink_error_message), dialog.findViewById<TextView>(R.id.tvDialogMessage).text)

        dialog.findViewById<View>(R.id.btnDialogClose).performClick()
        assertFalse(dialog.isShowing)
        // Closing the dialog dismisses it and leaves the activity open.
        assertFalse(activity.isFinishing)

        // Once a bank app is there, Retry opens the same link.
        navigate(activity, "bankapp://pay?x=1")
        val second = ShadowDialog.getLatestDialog()
        // Each failed link creates a new dialog rather than reusing the dismissed one.
        assertNotSame(dialog, second)
        val bankApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "bank.app"; name = "Pay" } }
        // Registering a resolver for the intent lets the retried startActivity succeed under
        // checkActivities.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bankapp://pay?x=1")), bankApp)
        second.findViewById<View>(R.id.btnDialogRetry).performClick()
        assertFalse(second.isShowing)
        assertEquals("bankapp://pay?x=1", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun base64QrImageIsSavedToPictures() {
        val activity = open()
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)
        // A data:image URL is claimed by the client, and its decoded bytes are written to
        // MediaStore.
        assertTrue(navigate(activity, "data:image/png;base64," + Base64.getEncoder().encodeToString(png)))
        assertEquals("Đã tải ảnh QR về máy", waitForToast())

        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The newest row in the images collection is this save, and its path, MIME type and stored
        // bytes must all match.
        app.contentResolver.query(images, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.MIME_TYPE), null, null, null)!!.use { cursor ->
            assertTrue(cursor.moveToLast())
            assertEquals("Pictures/PayByBank", cursor.getString(1).trimEnd('/'))
            assertEquals("image/png", cursor.getString(2))
            val saved = app.contentResolver.openInputStream(ContentUris.withAppendedId(images, cursor.getLong(0)))!!
                .use { it.readBytes() }
            assertArrayEquals(png, saved)
        }
    }

    @Test
    fun failedQrSaveShowsTheErrorToast() {
        val activity = open()
        // Malformed base64 sent straight to the download listener makes the save fail, which shows
        // the error toast.
        shadowOf(activity.webView).downloadListener.onDownloadStart("data:image/png;base64,@@not base64@@", "", "", "image/png", 0)
        assertEquals("Lỗi khi lưu ảnh (Có thể thiếu quyền Storage)", waitForToast())
    }

    @Test
    fun deepLinkDialogBindingFindsItsViews() {
        // Inflating the binding on its own checks that the dialog layout has these views with
        // their default texts.
        val binding = DialogDeeplinkErrorBinding.inflate(LayoutInflater.from(app))
        assertEquals(app.getString(R.string.deeplink_error_title), binding.tvDialogTitle.text)
        assertEquals(app.getString(R.string.deeplink_error_message), binding.tvDialogMessage.text)
        assertEquals(app.getString(R.string.payment_retry), binding.btnDialogRetry.text)
        assertEquals(app.getString(R.string.payment_close), binding.btnDialogClose.text)
    }
}
