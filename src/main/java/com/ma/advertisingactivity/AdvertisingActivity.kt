/*
 * Hosts a WebView and switches the screen between a loader, the page and an error panel as the web
 * view's callbacks report progress. Once consent is accepted or was stored earlier, a flag is
 * saved and the activity hands off to the game intent and finishes. Popup windows requested by the
 * page go into a second WebView stacked in the same container, and back presses and deeplinks deal
 * with it first. errorShown is shared by the state methods: error callbacks set it, only
 * loadingState clears it, and while it is set content callbacks are ignored.
 */
package com.ma.advertisingactivity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView.WebViewTransport
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.ma.loader.Loader
import com.ma.webviewlib.WebView
import com.makeapp.webviewactivity.WebViewActivity

open class AdvertisingActivity : WebViewActivity(), WebView.Callback {

    lateinit var webView: WebView
    var newWebView: WebView? = null
    /**
     * Set just before an external app is launched for a deeplink, so that returning to this
     * activity restarts the web view exactly once; cleared again if no app can take the link.
     */
    private var deeplinkOpened = false

    /**
     * Created on first use; it only ever holds the delayed reveal posted by refreshClicked, which
     * refresh and both error callbacks cancel with removeCallbacksAndMessages(null).
     */
    private val handler: Handler by lazy {
        Handler()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        webView = findViewById(R.id.web)
        setLoaderType(loaderType)
        // Shows the loader before anything loads, so the page is hidden until a content callback
        // arrives.
        loadingState()
        findViewById<MaterialButton>(R.id.btn_refresh).setOnClickListener {
            refreshClicked()
        }
        // When gameIntent is absent, startGame only saves the flag again and this activity goes on
        // to load the page.
        if (gdprWasChecked()) {
            startGame()
        }
        // Loads the intent URL only while the web view has no page yet.
        if (webView.url == null) {
            urlFromIntent?.let {
                redirect(it)
            }
        }
    }

    /**
     * After 1000 ms the page is forced visible whatever the reload did, unless an error callback
     * cancels the task first; errorShown is not reset here.
     */
    open fun refreshClicked() {
        handler.removeCallbacksAndMessages(null)
        webView.reload()
        Log.d("TEST_LIB", "REFRESH PAGE")
        handler.postDelayed({
            findViewById<ConstraintLayout>(R.id.layout_no_internet).visibility = View.INVISIBLE
            webView.visibility = View.VISIBLE
            findViewById<Loader>(R.id.progress_bar).visibility = View.GONE
        }, 1000)
    }

    override fun onRestart() {
        super.onRestart()
        Log.e("TEST", "onRestart")
        if (deeplinkOpened) {
            deeplinkOpened = false
            webView.restart()
        }
    }

    val loaderType: Loader.Type
        get() {
            // Any extra that is missing or of another type falls back to DEFAULT.
            val extra = intent.extras?.get(LOADER_TYPE_EXTRAS)
            return if (extra is Loader.Type) {
                extra
            } else {
                Loader.Type.DEFAULT
            }
        }

    private var errorShown = false

    open val urlFromIntent: String?
        get() = intent.getStringExtra(UAL_INTENT_KEY)

    /**
     * An open popup takes precedence: it navigates back within itself or closes, and the main web
     * view is left untouched.
     */
    override fun onBackPressed() {
        newWebView?.apply {
            if (canGoBack())
                goBack()
            else
                this.windowClose()
            // Non-local return from the inline apply, so it leaves onBackPressed itself.
            return
        }
        if (webView.canGoBack())
            webView.goBack()
        else
            super.onBackPressed()
    }

    @MainThread
    fun redirect(url: String) {
        Log.d("TEST", "Redirect: $url")
        webView.redirect(url)
        loadingState()
    }

    override fun redirectBroadcast(url: String) {
        Log.e("TEST", "redirectBroadcast: $url")
    }


    @MainThread
    override fun showContentState() {
        // While an error panel is up, a late content callback must not hide it; only loadingState
        // clears the flag.
        if (errorShown) {
            return
        }
        Log.d("TEST_LIB", "ShowContent")
        findViewById<Loader>(R.id.progress_bar).visibility = View.GONE
        webView.visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.layout_no_internet).visibility = View.INVISIBLE
        Log.e("TEST", "contentState")
    }

    @MainThread
    override fun showErrorStatusCode(url: String?, code: String) {
        Log.d("TEST_LIB", "showErrorStatusCode")
        errorShown = true
        handler.removeCallbacksAndMessages(null)

        findViewById<Loader>(R.id.progress_bar).visibility = View.GONE
        webView.visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.layout_no_internet).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.error_img).setImageResource(R.drawable.ic_rect_alert)
        findViewById<TextView>(R.id.tv_no_internet).setText(R.string.server_error_message)
        findViewById<MaterialButton>(R.id.btn_refresh).visibility = View.GONE
    }

    @MainThread
    override fun showError(url: String?) {
        Log.d("TEST_LIB", "ShowError")
        errorShown = true
        handler.removeCallbacksAndMessages(null)

        findViewById<Loader>(R.id.progress_bar).visibility = View.GONE
        webView.visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.layout_no_internet).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.error_img).setImageResource(R.drawable.img_no_internet_connection)
        findViewById<TextView>(R.id.tv_no_internet).setText(R.string.no_internet_message)
        findViewById<MaterialButton>(R.id.btn_refresh).visibility = View.VISIBLE
    }

    @MainThread
    override fun showLoadingState() {
        Log.d("TEST_LIB", "LoadingState")
        loadingState()
    }

    /**
     * The only place errorShown is reset, so a new load or redirect is what re-enables
     * showContentState.
     */
    private fun loadingState() {
        errorShown = false

        findViewById<Loader>(R.id.progress_bar).visibility = View.VISIBLE
        webView.visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.layout_no_internet).visibility = View.INVISIBLE
    }

    override fun uploadFiles(filePathCallback: ValueCallback<Array<Uri>>?) {
        uploadFilesAct(filePathCallback)
    }

    @MainThread
    fun setLoaderType(type: Loader.Type) {
        findViewById<Loader>(R.id.progress_bar).setLoaderType(type)
    }

    override fun acceptGDPR() {
        startGame()
    }

    /**
     * finish() runs only when a game intent was supplied.
     */
    fun startGame() {
        saveGDPRStatus()
        gameIntent?.let {
            startActivity(it)
            finish()
        }
    }

    fun saveGDPRStatus() {
        val sharedPref = getSharedPreferences(ADV_ACTIVITY_SP_NAME, MODE_PRIVATE)
        with(sharedPref.edit()) {
            putBoolean(GDPR_STATUS, true)
            apply()
        }
    }

    open val gameIntent: Intent?
        get() = intent.extras?.get(GAME_INTENT_EXTRAS) as Intent?

    override fun declineGDPR() {
        Snackbar.make(webView, R.string.decline_gdpr, Snackbar.LENGTH_LONG).show()
    }

    override fun didShowAdv() {
        Log.e("TEST", "didShowAdv")
    }

    override fun didShowGDPR() {
        Log.e("TEST", "didShowGDPR")
    }

    /**
     * Closes and removes any popup first so the main page is what remains, then shows the loader
     * until the user comes back.
     */
    override fun openDeeplink(url: String) {
        Log.e("TEST", "openDeeplink:$url")
        val deeplinkUri = getDeeplinkUri(url)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUri))
        newWebView?.let {
            it.windowClose()
            findViewById<ConstraintLayout>(R.id.container).removeView(it)
            newWebView = null
            findViewById<WebView>(R.id.web).visibility = View.VISIBLE
        }
        loadingState()
        deeplinkOpened = true
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No installed app handles the link: the user stays on the page.
            deeplinkOpened = false
            showContentState()
        }
    }

    // Telegram links fall back to the store page when the app is not installed
    private fun getDeeplinkUri(url: String): String {
        // Example: a URL starting with "tg" and containing "resolve" stays as is when the Telegram
        // package is installed, otherwise it becomes the store URI; every other URL is returned
        // unchanged.
        val installedPackages = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES)

        if (url.startsWith("tg") && url.contains("resolve")) {
            val isInstalled = installedPackages.any {
                it.packageName == "org.telegram.messenger"
            }
            return if (isInstalled) {
                url
            } else {
                "market://details?id=org.telegram.messenger"
            }
        } else if (url.startsWith("googlechrome")) {
        }

        return url
    }

    /**
     * The new view copies the main view's layout params and is added on top in the container;
     * putting it into the WebViewTransport and sending the message hands it to the page as the new
     * window.
     */
    override fun handleCreateWebWindowRequest(resultMsg: Message) {
        Log.e("TEST", "open window")
        val wv = WebView(this)
        wv.layoutParams = webView.layoutParams
        newWebView = wv
        findViewById<ConstraintLayout>(R.id.container).addView(wv)
        val transport = resultMsg.obj as WebViewTransport
        transport.webView = wv
        resultMsg.sendToTarget()
    }

    /**
     * Always removes newWebView, whatever view is passed in as the window.
     */
    override fun handleCloseWebWindowRequest(window: android.webkit.WebView) {
        Log.e("TEST", "close window")
        findViewById<ConstraintLayout>(R.id.container).removeView(newWebView)
        newWebView = null
        webView.visibility = View.VISIBLE
    }

    /**
     * Reads false until saveGDPRStatus has run once.
     */
    fun gdprWasChecked(): Boolean = getSharedPreferences(ADV_ACTIVITY_SP_NAME, MODE_PRIVATE).getBoolean(GDPR_STATUS, false)
}
