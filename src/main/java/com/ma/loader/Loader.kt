package com.ma.loader

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The progress indicator shown while a page loads; its look is chosen by [Type].
 */
class Loader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyleLarge
) : ProgressBar(context, attrs, defStyleAttr) {

    enum class Type {
        DEFAULT
    }

    /**
     * Indeterminate mode animates without a progress value, since a page load reports no known
     * share done.
     */
    fun setLoaderType(type: Type) {
        when (type) {
            Type.DEFAULT -> isIndeterminate = true
        }
    }
}
