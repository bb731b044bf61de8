package com.Renrivo.android.helpers

import android.content.Context
import android.widget.ProgressBar
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.AssetStreamLoader

/**
 * Load the animated PNG asset "endless_white.png" and assign it as indeterminate drawable of the given ProgressBar.
 */
fun loadWaitCursor(context: Context, progressBar: ProgressBar) {
    // A new loader and drawable are created on every call, so each ProgressBar gets its own
    // animation instance.
    val loader = AssetStreamLoader(context, "endless_white.png")
    progressBar.indeterminateDrawable = APNGDrawable(loader)
}
