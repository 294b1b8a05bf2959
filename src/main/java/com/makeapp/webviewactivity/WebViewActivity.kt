package com.makeapp.webviewactivity

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * Opens the system's file chooser for a page's file input and hands the files picked back to it.
 */
open class WebViewActivity : AppCompatActivity() {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Holds the callback until the result arrives; a second call before then replaces it, so the
     * first is never answered.
     */
    fun uploadFilesAct(filePathCallback: ValueCallback<Array<Uri>>?) {
        this.filePathCallback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != FILE_CHOOSER_REQUEST) {
            return
        }
        val clip = data?.clipData
        // A cancelled chooser answers null, so that the page can ask again.
        val files = when {
            resultCode != RESULT_OK -> null
            // Several picked files arrive in clipData, a single one in data.
            clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
            else -> data?.data?.let { arrayOf(it) }
        }
        filePathCallback?.onReceiveValue(files)
        // Each callback is answered once; clearing it keeps a later result from reaching it again.
        filePathCallback = null
    }

    private companion object {
        const val FILE_CHOOSER_REQUEST = 1
    }
}
