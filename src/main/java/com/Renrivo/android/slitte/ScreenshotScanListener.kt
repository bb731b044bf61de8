/*
 * Logs, at verbose level under the main activity's tag, the path and URI reported when a media
 * scan completes, and does nothing else.
 */
package com.Renrivo.android.slitte

import android.media.MediaScannerConnection
import android.net.Uri

import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData

object ScreenshotScanListener : MediaScannerConnection.OnScanCompletedListener {

    override fun onScanCompleted(path: String?, uri: Uri?) {
        Log.v(SlitteActivity.TAG, "onScanCompleted - ExternalStorage", LogData().add("path", path).add("uri", uri))
    }
}
