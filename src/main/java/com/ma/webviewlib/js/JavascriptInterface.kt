package com.ma.webviewlib.js

/**
 * The page's `Android` object: each call is handed to [callback].
 */
class JavascriptInterface(private val callback: GdprCallback) {

    /**
     * Only methods with this annotation are visible to page script; dropping it hides the method
     * from the page.
     */
    @android.webkit.JavascriptInterface
    fun acceptGDPR() = callback.acceptGDPR()

    @android.webkit.JavascriptInterface
    fun declineGDPR() = callback.declineGDPR()

    @android.webkit.JavascriptInterface
    fun didShowAdv() = callback.didShowAdv()

    @android.webkit.JavascriptInterface
    fun didShowGDPR() = callback.didShowGDPR()
}
