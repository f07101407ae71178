package com.jallalor.paybybanksdk

import android.content.Context
import android.content.Intent

/**
 * Tingee Pay SDK Public API
 */
object TingeePaySDK {

    /**
     * Launches the Bank Transfer payment screen.
     *
     * @param context Caller's context (Activity or Application)
     * @param paymentUrl Payment page URL
     * @param returnUrl Optional return URL
     * @param isEmbedded Whether the payment page is embedded
     * @param immediateResult Whether the result is returned immediately
     * @param primaryColor Optional primary color
     * @param isFullScreen Whether the screen is shown full screen
     */
    fun startSdk(
        context: Context,
        paymentUrl: String,
        returnUrl: String? = null,
        isEmbedded: Boolean = true,
        immediateResult: Boolean = true,
        primaryColor: String? = null,
        isFullScreen: Boolean = true
    ) {
        val intent = Intent(context, FinonePayByBankActivity::class.java).apply {
            putExtra("EXTRA_PAYMENT_URL", paymentUrl)
            // Put even when null; reading it back gives null either way.
            putExtra("EXTRA_RETURN_URL", returnUrl)
            putExtra("EXTRA_IS_EMBEDDED", isEmbedded)
            putExtra("EXTRA_IMMEDIATE_RESULT", immediateResult)
            putExtra("EXTRA_IS_FULL_SCREEN", isFullScreen)
            // The color extra is added only when non-null, so the activity finds it absent rather
            // than null.
            primaryColor?.let { putExtra("EXTRA_PRIMARY_COLOR", it) }
            // The flag is needed when context is an Application context, because starting an
            // activity from outside an Activity without it throws. Assigning replaces any earlier
            // flags.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Creates an Intent for the Bank Transfer payment screen.
     *
     * @param context Caller's context (Activity or Application)
     * @param paymentUrl Payment page URL
     * @param returnUrl Optional return URL
     * @param isEmbedded Whether the payment page is embedded
     * @param immediateResult Whether the result is returned immediately
     * @param primaryColor Optional primary color
     * @param isFullScreen Whether the screen is shown full screen
     * @return Intent to start the payment activity
     */
    fun createIntent(
        context: Context,
        paymentUrl: String,
        returnUrl: String? = null,
        isEmbedded: Boolean = true,
        immediateResult: Boolean = true,
        primaryColor: String? = null,
        isFullScreen: Boolean = true
    ): Intent {
        return Intent(context, FinonePayByBankActivity::class.java).apply {
            putExtra("EXTRA_PAYMENT_URL", paymentUrl)
            putExtra("EXTRA_RETURN_URL", returnUrl)
            putExtra("EXTRA_IS_EMBEDDED", isEmbedded)
            putExtra("EXTRA_IMMEDIATE_RESULT", immediateResult)
            putExtra("EXTRA_IS_FULL_SCREEN", isFullScreen)
            // No NEW_TASK flag is set here, so a caller starting this intent from a non-Activity
            // context must add it.
            primaryColor?.let { putExtra("EXTRA_PRIMARY_COLOR", it) }
        }
    }
}
