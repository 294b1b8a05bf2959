/*
 * Drives AdvertisingActivity under Robolectric by calling its web view's clients directly, then
 * reading visibility, texts, loads and started intents back from views and shadows. start() builds
 * each activity with the page URL and runs it through setup, so every test meets a web view that
 * has already been asked to load URL. The request, error and pop-up helpers feed the clients the
 * same callbacks a page would cause. Saved consent lives in shared preferences, so a second
 * activity in the same test sees what the first stored.
 */
package com.ma.advertisingactivity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.TextView
import com.ma.loader.Loader
import com.ma.webviewlib.WebView
import com.ma.webviewlib.js.JavascriptInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The start page: tests expect it as the first load and again after the activity restarts.
 */
private const val URL = "https://ual.example/start"
/**
 * A second address used as a followed link and as a history entry.
 */
private const val NEXT = "https://ual.example/next"

/** Starts AdvertisingActivity the way a game app does, with the page's URL and any further extras. */
private fun start(extras: Intent.() -> Unit = {}): ActivityController<AdvertisingActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), AdvertisingActivity::class.java)
        .putExtra(UAL_INTENT_KEY, URL)
        .apply(extras)
    // setup() moves the activity through create, start, resume and visible, so onCreate's loading
    // and layout are done before the test sees it.
    return Robolectric.buildActivity(AdvertisingActivity::class.java, intent).setup()
}

/**
 * Only isForMainFrame varies, which is the case the error handlers tell apart; the URL is always
 * the start page.
 */
private fun request(mainFrame: Boolean) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(URL)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * A host lookup failure, which the activity answers with the no-internet panel and its refresh
 * button.
 */
private val connectionError = object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
}

/** The page's window.open, as the engine reports it: the new web view goes back through the transport. */
private fun openPopUp(activity: AdvertisingActivity): WebView {
    // onCreateWindow receives a message carrying a transport, and the activity must set
    // transport.webView before the call returns, because the test reads it back right away and
    // checks it is the same view the activity keeps as newWebView.
    val web = activity.webView
    val transport = web.WebViewTransport()
    web.webChromeClient!!.onCreateWindow(web, false, true, Handler(Looper.getMainLooper()).obtainMessage(0, transport))
    assertSame(activity.newWebView, transport.webView)
    return activity.newWebView!!
}

private fun Activity.visibilityOf(id: Int) = findViewById<View>(id).visibility

private fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class AdvertisingActivityTest {

    @Test
    fun showsTheLoaderWhileThePageLoadsThenThePage() {
        // Loader.Type is an enum and therefore Serializable, so it travels as a serializable
        // extra.
        val activity = start { putExtra(LOADER_TYPE_EXTRAS, Loader.Type.DEFAULT) }.get()
        val web = activity.webView
        assertEquals(URL, shadowOf(web).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.settings.mixedContentMode)
        // The page never really loads here, so the start and finish callbacks are called by hand:
        // the loader shows and the web view is GONE until the page finishes.
        web.webViewClient.onPageStarted(web, URL, null)
        assertEquals(View.VISIBLE, activity.visibilityOf(R.id.progress_bar))
        assertEquals(View.GONE, web.visibility)

        web.webViewClient.onPageFinished(web, URL)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, activity.visibilityOf(R.id.progress_bar))
    }

    @Test
    fun loaderTypeOfAnotherTypeFallsBackToDefault() {
        // A String under the loader extra is not a Loader.Type, yet the activity falls back to
        // DEFAULT and still shows the loader instead of failing.
        val activity = start { putExtra(LOADER_TYPE_EXTRAS, "SPINNER") }.get()
        assertEquals(Loader.Type.DEFAULT, activity.loaderType)
        assertEquals(View.VISIBLE, activity.visibilityOf(R.id.progress_bar))
    }

    @Test
    fun connectionErrorShowsThePanelAndRefreshShowsThePageASecondLater() {
        val activity = start().get()
        val web = activity.webView
        // A subframe error leaves the panel INVISIBLE; only a main-frame error changes it.
        web.webViewClient.onReceivedError(web, request(mainFrame = false), connectionError)
        assertEquals(View.INVISIBLE, activity.visibilityOf(R.id.layout_no_internet))

        web.webViewClient.onReceivedError(web, request(mainFrame = true), connectionError)
        assertEquals(View.VISIBLE, activity.visibilityOf(R.id.layout_no_internet))
        assertEquals(View.VISIBLE, activity.visibilityOf(R.id.btn_refresh))
        assertEquals(activity.getString(R.string.no_internet_message), activity.textOf(R.id.tv_no_internet))
        assertEquals(View.INVISIBLE, web.visibility)

        // An error within the second keeps the panel.
        activity.findViewById<View>(R.id.btn_refresh).performClick()
        web.webViewClient.onReceivedError(web, request(mainFrame = true), connectionError)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, activity.visibilityOf(R.id.layout_no_internet))

        activity.findViewById<View>(R.id.btn_refresh).performClick()
        // One reload for each of the two clicks.
        assertEquals(2, shadowOf(web).reloadInvocations)
        // 999 ms plus the 1 ms below adds up to exactly the one-second delay: the page is still
        // hidden at 999 ms and shown at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(View.INVISIBLE, web.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(View.INVISIBLE, activity.visibilityOf(R.id.layout_no_internet))
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    fun httpErrorOfTheMainFrameShowsTheServerErrorPanel() {
        val activity = start().get()
        val web = activity.webView
        // A 503 main-frame response shows the server message with the refresh button GONE, unlike
        // a connection error, where the button is VISIBLE.
        val response = WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", emptyMap(), null)
        web.webViewClient.onReceivedHttpError(web, request(mainFrame = false), response)
        assertEquals(View.INVISIBLE, activity.visibilityOf(R.id.layout_no_internet))

        web.webViewClient.onReceivedHttpError(web, request(mainFrame = true), response)
        assertEquals(View.VISIBLE, activity.visibilityOf(R.id.layout_no_internet))
        assertEquals(View.GONE, activity.visibilityOf(R.id.btn_refresh))
        assertEquals(activity.getString(R.string.server_error_message), activity.textOf(R.id.tv_no_internet))
        assertEquals(View.INVISIBLE, web.visibility)
    }

    @Test
    fun linkInThePageIsLoadedAndReported() {
        val activity = start().get()
        val web = activity.webView
        // true means the activity loads the link itself instead of the web view doing it, and it
        // logs the address under the TEST tag.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, NEXT))
        assertEquals(NEXT, shadowOf(web).lastLoadedUrl)
        assertTrue(ShadowLog.getLogsForTag("TEST").any { it.msg == "redirectBroadcast: $NEXT" })
    }

    @Test
    fun telegramDeeplinkLeavesTheAppAndComingBackStartsAgain() {
        val controller = start()
        val activity = controller.get()
        val web = activity.webView
        val link = "tg://resolve?domain=game"
        web.webViewClient.shouldOverrideUrlLoading(web, NEXT)
        // A pop-up is opened first so the test can check that leaving for the deep link closes it.
        openPopUp(activity)

        web.webViewClient.shouldOverrideUrlLoading(web, link)
        assertNull(activity.newWebView)
        // With the messenger's package absent, the link is sent to its store page instead.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=org.telegram.messenger", store.dataString)

        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "org.telegram.messenger" })
        web.webViewClient.shouldOverrideUrlLoading(web, link)
        assertEquals(link, shadowOf(activity).nextStartedActivity.dataString)

        // Coming back to the activity reloads the start page and clears history, so back cannot
        // return to the link.
        controller.pause().stop().restart()
        assertEquals(URL, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).wasClearHistoryCalled())

        // A link that no installed app handles leaves the page in place.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        web.webViewClient.shouldOverrideUrlLoading(web, "unhandled://page")
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    fun popUpOpensOverTheMainViewAndCloses() {
        val activity = start().get()
        val popUp = openPopUp(activity)
        // The pop-up is added to the same container as the main view.
        assertSame(activity.findViewById(R.id.container), popUp.parent)

        popUp.webChromeClient!!.onCloseWindow(popUp)
        assertNull(activity.newWebView)
        assertNull(popUp.parent)
    }

    @Test
    fun backGoesBackInThePopUpThenClosesItThenInTheMainViewThenFinishes() {
        val activity = start().get()
        val web = activity.webView
        shadowOf(web).pushEntryToHistory(URL)
        shadowOf(web).pushEntryToHistory(NEXT)
        val popUp = openPopUp(activity)
        // Two entries give each view one step back.
        shadowOf(popUp).pushEntryToHistory(URL)
        shadowOf(popUp).pushEntryToHistory(NEXT)

        activity.onBackPressed()
        assertEquals(1, shadowOf(popUp).goBackInvocations)
        // With the pop-up's history used up, back asks its page to close itself instead of
        // removing it, and the main view is not touched.
        activity.onBackPressed()
        assertEquals("javascript: (function() {self.close();})()", shadowOf(popUp).lastLoadedUrl)
        assertEquals(0, shadowOf(web).goBackInvocations)

        // The engine's close callback is what actually removes the pop-up; only after it does back
        // reach the main view, and at its first entry back finishes.
        popUp.webChromeClient!!.onCloseWindow(popUp)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileInputGetsThePickedFileOrNoneWhenCancelled() {
        val activity = start().get()
        val web = activity.webView
        val received = mutableListOf<List<Uri>?>()
        // Arrays are compared by identity, so each answer is stored as a list, with null kept for
        // a cancelled choice.
        val callback = ValueCallback<Array<Uri>> { received.add(it?.toList()) }
        val file = Uri.parse("content://files/photo.png")

        assertTrue(web.webChromeClient!!.onShowFileChooser(web, callback, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // A single file comes back in data and no clipData, so it arrives as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))

        web.webChromeClient!!.onShowFileChooser(web, callback, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(file), null), received)
    }

    @Test
    fun consentFromThePageStartsTheGameAndIsRemembered() {
        val game = Intent(Intent.ACTION_MAIN).setClassName("com.game", "com.game.GameActivity")
        val activity = start { putExtra(GAME_INTENT_EXTRAS, game) }.get()
        val android = shadowOf(activity.webView).getJavascriptInterface("Android") as JavascriptInterface

        android.didShowGDPR()
        android.didShowAdv()
        assertEquals(listOf("didShowGDPR", "didShowAdv"), ShadowLog.getLogsForTag("TEST").map { it.msg }.filter { it.startsWith("didShow") })

        android.declineGDPR()
        // The snackbar is shown through posted work, so the main looper is drained before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.decline_gdpr), activity.textOf(com.google.android.material.R.id.snackbar_text))
        assertFalse(activity.isFinishing)

        android.acceptGDPR()
        // Defaults to false, so only a stored true passes.
        assertTrue(activity.getSharedPreferences(ADV_ACTIVITY_SP_NAME, Context.MODE_PRIVATE).getBoolean(GDPR_STATUS, false))
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // intent the activity actually started can differ from game in those.
        assertTrue(game.filterEquals(shadowOf(activity).nextStartedActivity))
        assertTrue(activity.isFinishing)

        // Consent saved by the first activity makes a new one start the game and finish without
        // waiting for the page.
        val again = start { putExtra(GAME_INTENT_EXTRAS, game) }.get()
        assertTrue(game.filterEquals(shadowOf(again).nextStartedActivity))
        assertTrue(again.isFinishing)
    }

    @Test
    fun consentWithoutAGameIntentIsSavedAndThePageStays() {
        val activity = start().get()
        (shadowOf(activity.webView).getJavascriptInterface("Android") as JavascriptInterface).acceptGDPR()
        assertTrue(activity.gdprWasChecked())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }
}
