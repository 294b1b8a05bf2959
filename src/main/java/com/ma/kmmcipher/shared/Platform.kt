package com.ma.kmmcipher.shared

import android.os.Build

class Platform {
    /**
     * Built from the device API level; on API 34 this reads "Android 34".
     */
    val platform: String = "Android ${Build.VERSION.SDK_INT}"
}

/** Base64 of the text's UTF-8 bytes, standard alphabet, no line breaks. */
fun code(string: String): String? = android.util.Base64.encodeToString(string.toByteArray(), android.util.Base64.NO_WRAP)

/** The text whose Base64 this is. */
fun String.decode(): String = String(android.util.Base64.decode(this, android.util.Base64.NO_WRAP))
