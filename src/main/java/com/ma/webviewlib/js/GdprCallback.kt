package com.ma.webviewlib.js

/**
 * What the page's JavaScript says about consent and what it showed.
 */
interface GdprCallback {
    /**
     * Reached through JavascriptInterface, so calls come from the page's script thread, not the
     * main thread.
     */
    fun acceptGDPR()
    fun declineGDPR()
    fun didShowAdv()
    fun didShowGDPR()
}
