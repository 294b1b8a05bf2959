/*
 * A WebView with JavaScript and DOM storage enabled that records every URL sent through redirect
 * and forwards page lifecycle, errors, file choosing, window creation and closing, and GDPR and ad
 * events to a Callback. The callback is taken from the hosting context at construction and on
 * attach, and cleared on detach. Every link the page follows goes through shouldOverrideUrlLoading
 * into redirect, which appends the URL to the stack before loadUrl. loadUrl sends network and
 * javascript URLs to the engine and passes anything else to openDeeplink. restart reloads the
 * first recorded URL with a fresh stack.
 */
package com.ma.webviewlib

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient

import com.ma.webviewlib.js.GdprCallback
import com.ma.webviewlib.js.JavascriptInterface

@SuppressLint("SetJavaScriptEnabled")
class WebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : android.webkit.WebView(context, attrs, defStyleAttr), GdprCallback {
    /**
     * Every forward uses a safe call, so events arriving between detach and the next attach are
     * dropped.
     */
    private var callback: Callback? = null

    /**
     * URLs in the order they were passed to redirect, including ones that ended up in
     * openDeeplink; only restart clears it.
     */
    private val stackUrl: MutableList<String> = ArrayList()

    init {
        // The cast throws ClassCastException unless the context implements Callback, so the view
        // can only be created in such a context.
        callback = context as Callback
        overScrollMode = OVER_SCROLL_NEVER

        setLayerType(LAYER_TYPE_HARDWARE, null)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Appends a token to the engine's default user agent instead of replacing it.
        settings.userAgentString = "${settings.userAgentString} MobileAppClient/Android/0.9"
        Log.i("TEST2", "user agent = ${settings.userAgentString}")

        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        isFocusableInTouchMode = true
        settings.setSupportMultipleWindows(true)

        addJavascriptInterface(JavascriptInterface(this), "Android")
        // Remote debugging is on only when the app is built debuggable.
        android.webkit.WebView.setWebContentsDebuggingEnabled((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        // Mixed content mode and third-party cookie acceptance are set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(this, true)
            cookieManager.setAcceptCookie(true)
        }

        webViewClient = getCustomWebViewClient()
        webChromeClient = getCustomChromeClient()
        Log.e("TEST", "init")
    }

    fun getFirstUrl(): String {
        // first() throws NoSuchElementException if redirect has never been called.
        return stackUrl.first()
    }

    fun restart() {
        // The first URL must be read before the clear; redirect then records it as the only entry.
        val firstUrl = getFirstUrl()
        stackUrl.clear()
        redirect(firstUrl)
        clearHistory()
    }

    fun getCallback(): Callback? {
        return callback
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Reattaching replaces any callback set through setCallback with the context again,
        // restoring the one nulled on detach.
        callback = context as Callback
    }

    override fun onDetachedFromWindow() {
        callback = null
        super.onDetachedFromWindow()
    }

    fun redirect(url: String) {
        stackUrl.add(url)
        loadUrl(url)
    }

    override fun loadUrl(url: String) {
        Log.e("TEST", "loadUrl:$url")
        if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
            super.loadUrl(url)
        } else {
            callback?.openDeeplink(url)
        }
    }

    fun windowClose() {
        Log.e("TEST", "windowClose")
        // A javascript URL passes the loadUrl filter, so the script runs in the page.
        loadUrl("javascript: (function() {self.close();})()")
    }

    private fun getCustomWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.e("TEST", "onPageStarted")
                getCallback()?.showLoadingState()
            }

            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.e("TEST", "onPageFinished")
                getCallback()?.showContentState()
            }

            override fun onReceivedError(view: android.webkit.WebView, request: WebResourceRequest, error: WebResourceError) {
                Log.e("TEST", "onReceivedError")
                Log.e("onReceivedError", request.toString())
                Log.e("onReceivedError", error.toString())
                // Only main-frame failures reach the callback; a null page URL becomes the empty
                // string.
                if (request.isForMainFrame) {
                    getCallback()?.showError(view.url ?: "")
                    Log.e("onReceivedError", "showError")
                }
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: android.webkit.WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                if (request.isForMainFrame) {
                    getCallback()?.showErrorStatusCode(view.url, errorResponse.statusCode.toString())
                }
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String): Boolean {
                Log.e("TEST", "shouldOverrideUrl:$url")
                // The URL is broadcast before it is recorded and loaded.
                getCallback()?.redirectBroadcast(url)
                redirect(url)
                // Returning true cancels the engine's own navigation, since redirect has already
                // loaded the URL itself.
                return true
            }
        }
    }

    private fun getCustomChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onShowFileChooser(webView: android.webkit.WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                // Returning true claims the chooser request, which leaves filePathCallback to the
                // callback; with no callback set, nothing answers it.
                callback?.uploadFiles(filePathCallback)
                Log.e("TEST", "uploadFiles")
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.e("TEST", "onConsoleMessage:${consoleMessage.message()}")
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onCreateWindow(view: android.webkit.WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                Log.e("TEST", "onCreateWindow: $resultMsg")
                // Returning true tells the engine a new window is being created; resultMsg goes to
                // the callback, which supplies it.
                callback?.handleCreateWebWindowRequest(resultMsg)
                return true
            }

            override fun onCloseWindow(window: android.webkit.WebView) {
                super.onCloseWindow(window)
                callback?.handleCloseWebWindowRequest(window)
            }
        }
    }

    /**
     * The view is passed to the JavascriptInterface registered under the name Android. Each of
     * these GdprCallback methods logs and then forwards to the callback if one is set.
     */
    override fun acceptGDPR() {
        Log.d("TEST_WEBVIEW", "acceptGDPR")
        callback?.acceptGDPR()
    }

    override fun declineGDPR() {
        Log.d("TEST_WEBVIEW", "declineGDPR")
        callback?.declineGDPR()
    }

    override fun didShowAdv() {
        Log.d("TEST_WEBVIEW", "didShowAdv")
        callback?.didShowAdv()
    }

    override fun didShowGDPR() {
        Log.d("TEST_WEBVIEW", "didShowGDPR")
        callback?.didShowGDPR()
    }

    /**
     * Implemented by the hosting context, which init and onAttachedToWindow cast to this type.
     */
    interface Callback {
        fun showLoadingState()
        fun showContentState()
        fun showError(url: String?)
        fun handleCreateWebWindowRequest(resultMsg: Message)
        fun handleCloseWebWindowRequest(window: android.webkit.WebView)
        fun uploadFiles(filePathCallback: ValueCallback<Array<Uri>>?)
        fun redirectBroadcast(url: String)
        fun openDeeplink(deeplink: String)
        fun acceptGDPR()
        fun declineGDPR()
        fun didShowAdv()
        fun didShowGDPR()
        fun showErrorStatusCode(url: String?, code: String)
    }
}
