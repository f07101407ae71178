package com.jallalor.paybybanksdk

import android.app.Application
import android.content.Intent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentScreenTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun startSdkOpensThePaymentPageFullScreen() {
        TingeePaySDK.startSdk(app, "https://pay.example/checkout", primaryColor = "#123456")

        val started = shadowOf(app).nextStartedActivity
        assertEquals(FinonePayByBankActivity::class.java.name, started.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals("#123456", started.getStringExtra("EXTRA_PRIMARY_COLOR"))

        val activity = Robolectric.buildActivity(FinonePayByBankActivity::class.java, started).setup().get()
        val root = activity.findViewById<View>(R.id.main)
        assertEquals("https://pay.example/checkout", shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dimBackground).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dragHandle).visibility)
    }
}
