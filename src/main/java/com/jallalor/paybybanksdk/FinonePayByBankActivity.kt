/*
 * Hosts a payment page in a WebView, either full screen or inside a draggable bottom sheet, and
 * returns the page's payment result to the calling activity. onCreate reads the launch extras,
 * loads the payment URL, and lays out the sheet in a fixed order. The page talks back through the
 * TingeeSDKBridge JavaScript object. One injected script pushes the launch options into the page,
 * and another watches generate-deep-link responses and forwards any link it finds. Links with
 * non-web schemes open through an ACTION_VIEW intent, and data:image URLs are saved to shared
 * storage on a background thread.
 */
package com.jallalor.paybybanksdk

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jallalor.paybybanksdk.databinding.ActivityFinonePaybybankBinding
import kotlin.math.abs
import org.json.JSONObject

/**
 * The caller gets RESULT_OK only when the page posts a payment result. Any other way out, such as
 * the close button, the dim background or the back key, leaves the default result set by the
 * Activity framework.
 */
class FinonePayByBankActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFinonePaybybankBinding
    /**
     * This stays null when the launch intent has no EXTRA_PAYMENT_URL. It also anchors
     * isPaymentOrigin, so the bridge accepts no calls while it is null.
     */
    private var paymentUrl: String? = null

    // Config mặc định: isEmbedded = true, immediateResult = true
    private var isEmbedded: Boolean = true
    /**
     * This is read in setupBottomSheet, so it must already hold the intent value by then;
     * initViews guarantees that order.
     */
    private var isFullScreen: Boolean = true
    private var immediateResult: Boolean = true
    /**
     * When present, this is sent to the page as theme.primaryColor. When null, the theme key is
     * left out of the config object entirely.
     */
    private var primaryColor: String? = null
    /**
     * This is set only in bottom-sheet mode. Full-screen mode never touches it, so reading it
     * there would throw.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFinonePaybybankBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pads the root by the system-bar insets so the page does not draw under the status or
        // navigation bar. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        initViews()
    }

    /**
     * The order matters. The WebView client and bridge must be attached before handleIntent calls
     * loadUrl, and handleIntent must set isFullScreen before setupBottomSheet reads it.
     */
    private fun initViews() {
        setupWebView()
        handleIntent()
        setupBottomSheet()
        setupListeners()
    }

    // ─── UI Setup ─────────────────────────────────────────────────────────────

    private fun setupBottomSheet() {
        if (isFullScreen) {
            // Chế độ toàn màn hình
            binding.dimBackground.visibility = View.GONE
            binding.dragHandle.visibility = View.GONE
            binding.bottomSheet.setBackgroundColor(Color.WHITE)
            
            // Gỡ behavior của BottomSheet để nội dung hiển thị sát mép
            val params = binding.bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
            params.behavior = null
            binding.bottomSheet.layoutParams = params

            // Loại bỏ margin top của WebView để lấp đầy màn hình
            val webParams = binding.webView.layoutParams as ConstraintLayout.LayoutParams
            webParams.topMargin = 0
            binding.webView.layoutParams = webParams
        } else {
            // Chế độ Bottom Sheet
            bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet)
            binding.dimBackground.visibility = View.VISIBLE
            binding.dragHandle.visibility = View.VISIBLE
            binding.bottomSheet.background = ContextCompat.getDrawable(this, R.drawable.bg_bottom_sheet)

            val displayMetrics = resources.displayMetrics
            val height = displayMetrics.heightPixels
            // The sheet peeks at half the screen height. For example, a 2000 px tall display gives
            // a peek height of 1000 px.
            bottomSheetBehavior.peekHeight = (height * 0.5).toInt()

            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // Being hideable lets a downward drag reach STATE_HIDDEN, and the callback below turns
            // that state into finish().
            bottomSheetBehavior.isHideable = true
            bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        finish()
                    }
                }

                // The dim alpha follows the drag. slideOffset 1 (fully expanded) gives 0.8, 0.5
                // gives 0.65, 0 gives 0.5, -0.5 gives 0.25 and -1 (hidden) gives 0. The coerceIn
                // keeps the result inside 0 to 0.8.
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    val alpha = if (slideOffset > 0) {
                        0.5f + (slideOffset * 0.3f)
                    } else {
                        0.5f - (abs(slideOffset) * 0.5f)
                    }
                    binding.dimBackground.alpha = alpha.coerceIn(0f, 0.8f)
                }
            })

            // Tapping outside the sheet hides it, which the state callback then turns into
            // finish().
            binding.dimBackground.setOnClickListener {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        binding.webView.apply {
            // JavaScript is required because both injected scripts and the page's own bridge calls
            // run as JS. DOM storage is enabled for the page's own use.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true

            // JS on the page reaches this object as window.TingeeSDKBridge. Each of its methods
            // checks the page origin itself before acting.
            addJavascriptInterface(TingeeInterface(), "TingeeSDKBridge")
            webViewClient = FinoneWebViewClient()

            // Only data:image URLs are handled here, through the same saver used by
            // shouldOverrideUrlLoading. Every other download is dropped without notice.
            setDownloadListener { url, _, _, _, _ ->
                if (url.startsWith("data:image/")) {
                    downloadBase64Image(url)
                }
            }
        }
    }

    private fun handleIntent() {
        // Missing boolean extras fall back to true, which matches the field defaults.
        paymentUrl = intent.getStringExtra("EXTRA_PAYMENT_URL")
        isEmbedded = intent.getBooleanExtra("EXTRA_IS_EMBEDDED", true)
        immediateResult = intent.getBooleanExtra("EXTRA_IMMEDIATE_RESULT", true)
        primaryColor = intent.getStringExtra("EXTRA_PRIMARY_COLOR")
        isFullScreen = intent.getBooleanExtra("EXTRA_IS_FULL_SCREEN", true)

        // With no URL, the error layout is shown instead of loading. Its retry button then
        // finishes the activity, because paymentUrl is still null.
        paymentUrl?.let { url ->
            binding.progressBar.visibility = View.GONE
            binding.webView.visibility = View.VISIBLE
            binding.webView.loadUrl(url)
        } ?: showError()
    }

    private fun setupListeners() {
        binding.btnRetry.setOnClickListener {
            // Retry loads the original URL again rather than reloading, so it also recovers when
            // the first load never started.
            paymentUrl?.let { url ->
                hideError()
                binding.progressBar.visibility = View.GONE
                binding.webView.visibility = View.VISIBLE
                binding.webView.loadUrl(url)
            } ?: finish()
        }
        binding.btnClose.setOnClickListener {
            finish()
        }
    }

    /** Only the payment page's own origin (scheme, host, port) may use the bridge. */
    private fun isPaymentOrigin(url: String?): Boolean {
        val page = Uri.parse(url ?: return false)
        val payment = Uri.parse(paymentUrl ?: return false)
        // Scheme and host are compared without regard to case. The port must match exactly, and
        // the path and query are ignored.
        return page.scheme.equals(payment.scheme, true) && page.host.equals(payment.host, true) && page.port == payment.port
    }

    private fun showError() {
        binding.progressBar.visibility = View.GONE
        binding.webView.visibility = View.GONE
        binding.errorStateLayout.visibility = View.VISIBLE
    }

    private fun hideError() {
        binding.errorStateLayout.visibility = View.GONE
    }

    /**
     * Build JS snippet tạo fetch interceptor trên window.fetch.
     * Khi phát hiện response là JSON của generate-deep-link API,
     * tự động extract trường deeplink và forward sang native qua TingeeSDKBridge.onDeepLink().
     */
    private fun buildDeepLinkInterceptorJs(): String {
        // The script wraps window.fetch and XMLHttpRequest. Any request whose URL contains
        // "generate-deep-link" has its JSON body checked for a link, first under data (as a string
        // or as deepLink/deeplinkUrl/deeplink/url), then at the top level. The page's own promise
        // and XHR flow is returned unchanged. The __deepLinkInterceptorInstalled flag stops double
        // wrapping when the script is injected again into the same page.
        return """
(function() {
    if (window.__deepLinkInterceptorInstalled) return;
    window.__deepLinkInterceptorInstalled = true;

    var DEEP_LINK_URL = 'generate-deep-link';

    // ── Patch fetch ──────────────────────────────────
    var _origFetch = window.fetch.bind(window);
    window.fetch = function(input, init) {
        var url = (typeof input === 'string') ? input : (input && input.url ? input.url : '');
        var promise = _origFetch(input, init);
        if (url && url.indexOf(DEEP_LINK_URL) !== -1) {
            promise.then(function(response) {
                response.clone().json().then(function(json) {
                    handleDeepLinkResponse(json);
                }).catch(function(e) {
                    console.log('[PayByBankSDK] Could not parse generate-deep-link JSON: ' + e);
                });
            });
        }
        return promise;
    };

    // ── Patch XMLHttpRequest ─────────────────────────
    var _origOpen = XMLHttpRequest.prototype.open;
    var _origSend = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.open = function(method, url) {
        this.__pbUrl = url || '';
        return _origOpen.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function() {
        if (this.__pbUrl && this.__pbUrl.indexOf(DEEP_LINK_URL) !== -1) {
            var self = this;
            this.addEventListener('load', function() {
                try {
                    var json = JSON.parse(self.responseText);
                    handleDeepLinkResponse(json);
                } catch(e) {
                    console.log('[PayByBankSDK] XHR parse error: ' + e);
                }
            });
        }
        return _origSend.apply(this, arguments);
    };

    // ── Handler chung ────────────────────────────────
    function handleDeepLinkResponse(json) {
        try {
            // Hỗ trợ nhiều cấu trúc response: data (String), data.deepLink, data.deeplinkUrl, etc.
            var deeplink = null;
            if (json && json.data) {
                if (typeof json.data === 'string') {
                    deeplink = json.data;
                } else {
                    deeplink = json.data.deepLink
                            || json.data.deeplinkUrl
                            || json.data.deeplink
                            || json.data.url
                            || null;
                }
            }
            if (!deeplink && json) {
                if (typeof json === 'string') {
                    deeplink = json;
                } else {
                    deeplink = json.deepLink || json.deeplinkUrl || json.deeplink || json.url || null;
                }
            }
            if (deeplink) {
                console.log('[PayByBankSDK] Found deeplink: ' + deeplink);
                if (window.TingeeSDKBridge && window.TingeeSDKBridge.onDeepLink) {
                    window.TingeeSDKBridge.onDeepLink(deeplink);
                }
            } else {
                console.log('[PayByBankSDK] generate-deep-link response has no deeplink field: ' + JSON.stringify(json));
            }
        } catch(e) {
            console.log('[PayByBankSDK] handleDeepLinkResponse error: ' + e);
        }
    }
})();
        """.trimIndent()
    }

    /**
     * Mở deep link (ngân hàng, VietQR, intent, ...) qua Android Intent.
     * Xử lý fallback nếu không có app nào cài.
     */
    internal fun openDeepLink(deeplink: String) {
        Log.d("PayByBankSDK", "Opening deeplink_____: $deeplink")
        try {
            // The link is passed through as-is. Any scheme, including http or intent, goes to
            // whichever app claims it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).apply {
                // NEW_TASK starts the target app in its own task, separate from this activity's.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // ActivityNotFoundException means no installed app handles the scheme. Other failures,
            // such as a security exception from the target, take the next branch with the same
            // recovery.
            Log.e("PayByBankSDK", "No app found to handle deeplink: $deeplink", e)
            // Hiển thị lại trạng thái gốc của WebView và show dialog báo lỗi
            reloadWebViewAndShowError(deeplink)
        } catch (e: Exception) {
            Log.e("PayByBankSDK", "Error opening deeplink: $deeplink", e)
            reloadWebViewAndShowError(deeplink)
        }
    }

    /**
     * Load lại trạng thái của WebView (ẩn màn lỗi, hiện WebView) và hiển thị AlertDialog bo tròn, 
     * hỗ trợ thử lại (Retry) hoặc Đóng.
     */
    private fun reloadWebViewAndShowError(deeplink: String) {
        // Reload lại WebView để trả về trạng thái gốc và giữ nguyên context
        binding.progressBar.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        binding.errorStateLayout.visibility = View.GONE
        // Reloading returns the page to the state it had before it tried to navigate to the link.
        // The dialog then offers another attempt.
        binding.webView.reload()

        showDeepLinkErrorDialog(deeplink)
    }

    /**
     * Hiển thị AlertDialog bo tròn với hiệu ứng xuất hiện của dialog hệ thống.
     */
    private fun showDeepLinkErrorDialog(deeplink: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_deeplink_error, null)
        
        // Theme id 0 makes the builder use the default alert dialog theme from this activity's
        // theme.
        val alertDialog = AlertDialog.Builder(this, 0).apply {
            setView(dialogView)
            setCancelable(true)
        }.create()

        // With a transparent window background, only the inflated layout's own shape is drawn, so
        // its rounded corners show.
        alertDialog.window?.apply {
            // Nền window trong suốt để layout của dialog tự bo tròn
            setBackgroundDrawableResource(android.R.color.transparent)
            
            // Áp dụng animation dialog của hệ thống
            val params = attributes
            params?.windowAnimations = android.R.style.Animation_Dialog
            attributes = params
        }

        val btnRetry = dialogView.findViewById<Button>(R.id.btnDialogRetry)
        val btnClose = dialogView.findViewById<Button>(R.id.btnDialogClose)

        btnRetry.setOnClickListener {
            alertDialog.dismiss()
            // Retrying goes back through openDeepLink. Another failure reloads the page and shows
            // a fresh dialog, so the user can retry as often as they like.
            openDeepLink(deeplink) // Thử mở lại deeplink
        }

        btnClose.setOnClickListener {
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    // ─── Inner Classes ────────────────────────────────────────────────────────

    inner class FinoneWebViewClient : WebViewClient() {

        /**
         * The config script is injected here and again in onPageFinished. Each copy either calls
         * setTingeeConfig at once or polls for it, so the page may receive the same config twice.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d("PayByBankSDK", "WebView onPageStarted: $url")
            // Inject sớm ở onPageStarted để config sẵn sàng càng sớm càng tốt
            // Nếu dashboard chưa có hàm setTingeeConfig, script sẽ kiểm tra định kỳ tới khi có
            view?.evaluateJavascript(buildConfigInterceptorJs(), null)
        }

        /**
         * The deep-link script is injected only after the page finishes loading, because each
         * navigation gives it a fresh window without the earlier wrappers.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.d("PayByBankSDK", "WebView onPageFinished: $url")

            // Inject config lần 2 ở onPageFinished đảm bảo chắc chắn
            view?.evaluateJavascript(buildConfigInterceptorJs(), null)

            // Inject deep-link interceptor script trên mọi trang
            view?.evaluateJavascript(buildDeepLinkInterceptorJs(), null)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Once the activity is finishing, every navigation is blocked so nothing new opens
            // while it closes.
            if (isFinishing) return true

            val url         = request?.url?.toString() ?: ""
            // The scheme is lowercased so that HTTP, Https and similar forms match the plain
            // comparisons below. A request with no URL gives an empty scheme and falls through to
            // return false.
            val urlScheme   = request?.url?.scheme?.lowercase() ?: ""

            // 1. Tải ảnh Base64 QR
            if (urlScheme == "data" && url.startsWith("data:image/")) {
                // Returning true cancels the navigation, so the page stays in place while the
                // image is saved.
                downloadBase64Image(url)
                return true
            }

            // 2. Cho phép WebView tự load các data:, about:, javascript: (tránh ERR_UNKNOWN_URL_SCHEME)
            if (urlScheme == "data" || urlScheme == "about" || urlScheme == "javascript") {
                return false
            }

            Log.d("PayByBankSDK", "WebView Navigating to URL: $url (scheme=$urlScheme)")

            // 3. Intercept mọi scheme KHÔNG phải http/https → deeplink ngân hàng
            //    VD: bidvsmartbanking://, vietqr://, momo://, zalopay://, ...
            //    Tuyệt đối không load các scheme này trong WebView (sẽ không resolve được)
            if (urlScheme != "http" && urlScheme != "https" && urlScheme.isNotEmpty()) {
                Log.d("PayByBankSDK", "Intercepting deeplink: $url")
                openDeepLink(url)
                return true
            }

            // 4. URL http/https → để WebView xử lý bình thường
            return false
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            // This override only logs. Returning super's result lets the WebView fetch every
            // request normally.
            val url = request?.url?.toString() ?: ""
            // Bỏ qua ảnh png/jpg, css và data: để log không bị quá nhiều
            if (!url.endsWith(".png") && !url.endsWith(".jpg") && !url.endsWith(".css") && !url.startsWith("data:")) {
                // The suffix filter matches the end of the whole URL, so an image URL followed by
                // a query string is still logged. This callback runs on a WebView background
                // thread, not the UI thread.
                Log.d("PayByBankSDK", "WebView Request: [${request?.method}] $url")
            }
            return super.shouldInterceptRequest(view, request)
        }
    }

    inner class TingeeInterface {
        
        @JavascriptInterface
        fun postMessage(message: String) {
            // Bridge methods are called on a WebView background thread, so this check can pass
            // just before the activity begins finishing. The later runOnUiThread block is where
            // the result is actually delivered.
            if (isFinishing || isDestroyed) {
                Log.d("PayByBankSDK", "Activity is dead, ignoring message: $message")
                return
            }
            
            Log.d("PayByBankSDK", "Received message from Tingee WebView: $message")
            try {
                val jsonObject = JSONObject(message)
                // Messages of any other type, and messages without a "type" key, are ignored
                // without notice.
                if (jsonObject.has("type") && jsonObject.getString("type") == "TINGEE_PAYMENT_RESULT") {
                    // getJSONObject throws when "data" is missing or is not an object. The catch
                    // below logs that, and no result is sent.
                    val data = jsonObject.getJSONObject("data")
                    // optString returns an empty string for missing keys, so every extra below is
                    // non-null, possibly empty.
                    val status = data.optString("status")

                    runOnUiThread {
                        // The WebView's current URL can only be read on the UI thread, which is
                        // why the origin check sits inside runOnUiThread. If the page has moved to
                        // another origin, the message is dropped.
                        if (!isPaymentOrigin(binding.webView.url)) return@runOnUiThread
                        Log.d("PayByBankSDK", "Sending result back to calling app. Status: $status, JSON: $message")
                        val resultIntent = Intent().apply {
                            putExtra("EXTRA_PAYMENT_STATUS", status)
                            putExtra("EXTRA_ORDER_ID", data.optString("orderId"))
                            putExtra("EXTRA_TRANSACTION_CODE", data.optString("transactionCode"))
                            putExtra("EXTRA_ERROR_CODE", data.optString("errorCode"))
                            putExtra("EXTRA_ERROR_MESSAGE", data.optString("errorMessage"))
                            putExtra("EXTRA_PAYMENT_DATA_JSON", message)
                        }
                        // RESULT_OK is sent whatever the status value is. The caller must read
                        // EXTRA_PAYMENT_STATUS, or the raw JSON in EXTRA_PAYMENT_DATA_JSON, to
                        // tell success from failure.
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    }
                }
            } catch (e: Exception) {
                Log.e("PayByBankSDK", "Error parsing message from Tingee WebView", e)
                e.printStackTrace()
            }
        }

        /**
         * Được gọi từ JS khi generate-deep-link API trả về bất kỳ deeplink scheme nào
         * (bidvsmartbanking://, vietqr://, momo://, zalopay://, ...).
         * KHÔNG load trong WebView — mở thẳng qua Android Intent.
         */
        @JavascriptInterface
        fun onDeepLink(deeplink: String) {
            if (isFinishing || isDestroyed) {
                return
            }
            Log.d("PayByBankSDK", "JS Bridge onDeepLink called: $deeplink")
            // The origin is checked on the UI thread, against the page loaded at that moment, so
            // links from other origins are never opened.
            runOnUiThread { if (isPaymentOrigin(binding.webView.url)) openDeepLink(deeplink) }
        }
    }

    /**
     * Inject lời gọi window.setTingeeConfig(config) với các tham số
     * (isEmbedded, immediateResult, theme). Nếu hàm chưa có, script kiểm tra
     * định kỳ và gọi ngay khi hàm sẵn sàng (tối đa 5 giây).
     */
    private fun buildConfigInterceptorJs(): String {
        // Single quotes are escaped so the value cannot end the JS string early. For example,
        // "#123456" produces ", theme: { primaryColor: '#123456' }". The booleans below are
        // written as the bare literals true or false.
        val themeJson = primaryColor?.let { ", theme: { primaryColor: '${it.replace("'", "\\'")}' }" } ?: ""
        // When setTingeeConfig is missing, the script checks every 30 ms for at most 5 seconds,
        // about 166 tries, and then gives up without calling it.
        return """
            (function() {
                var config = { isEmbedded: $isEmbedded, immediateResult: $immediateResult$themeJson };
                
                // Nếu hàm đã có sẵn thì gọi luôn
                if (typeof window.setTingeeConfig === 'function') {
                    window.setTingeeConfig(config);
                    return;
                }
                
                // Nếu chưa có, tạo vòng lặp kiểm tra cực nhanh (30ms/lần)
                var timer = setInterval(function() {
                    if (typeof window.setTingeeConfig === 'function') {
                        window.setTingeeConfig(config);
                        clearInterval(timer);
                    }
                }, 30);
                
                // Hủy timer sau 5 giây để tránh loop vô hạn
                setTimeout(function() { clearInterval(timer); }, 5000);
            })();
        """.trimIndent()
    }

    private fun downloadBase64Image(base64DataUrl: String) {
        // The decode and the MediaStore write run off the UI thread. Toasts are posted back
        // through runOnUiThread.
        Thread {
            try {
                val parts = base64DataUrl.split(",")
                // Input with no comma is ignored without any toast.
                if (parts.size < 2) return@Thread
                
                val metaData = parts[0]
                val base64String = parts[1]
                
                val mimeType = if (metaData.contains(";")) {
                    // Index 5 skips the "data:" prefix. For example, "data:image/jpeg;base64"
                    // yields "image/jpeg", which MimeTypeMap maps to the extension "jpg". Metadata
                    // without a semicolon is saved as image/png.
                    metaData.substring(5, metaData.indexOf(";"))
                } else {
                    "image/png"
                }
                
                val extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mimeType) ?: "png"
                // The millisecond timestamp keeps the names of repeated saves distinct.
                val fileName = "PayByBank_QR_${System.currentTimeMillis()}.$extension"
                
                // Base64.DEFAULT accepts padded input with line breaks. Malformed input throws
                // IllegalArgumentException, which the catch turns into the error toast.
                val decodedBytes = Base64.decode(base64String, Base64.DEFAULT)
                
                val resolver = contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    // On Android Q and later, the file goes under Pictures/PayByBank and is marked
                    // pending, so other apps do not see it until it is fully written.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PayByBank")
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                }
                
                val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                
                val uri = resolver.insert(collection, contentValues)
                // When insert returns null, nothing is written and no toast is shown.
                if (uri != null) {
                    resolver.openOutputStream(uri)?.use { outputStream ->
                        outputStream.write(decodedBytes)
                    }
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The values are cleared so that the update changes only IS_PENDING.
                        // Setting it to 0 publishes the finished file.
                        contentValues.clear()
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        resolver.update(uri, contentValues, null, null)
                    }
                    
                    runOnUiThread {
                        Toast.makeText(this@FinonePayByBankActivity, "Đã tải ảnh QR về máy", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e("PayByBankSDK", "Lỗi lưu ảnh QR base64", e)
                runOnUiThread {
                    Toast.makeText(this@FinonePayByBankActivity, "Lỗi khi lưu ảnh (Có thể thiếu quyền Storage)", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * The WebView is torn down before super.onDestroy. Stopping, clearing and destroying it here
     * releases its resources with the activity, and any bridge call arriving afterwards is turned
     * away by the isDestroyed checks.
     */
    override fun onDestroy() {
        binding.webView.apply {
            stopLoading()
            clearHistory()
            removeAllViews()
            destroy()
        }
        super.onDestroy()
    }
}
