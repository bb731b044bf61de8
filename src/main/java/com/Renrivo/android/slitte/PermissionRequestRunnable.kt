package com.Renrivo.android.slitte

import android.webkit.PermissionRequest

/** The site page's request for the camera or microphone: the resources it asked for are granted. */
internal class PermissionRequestRunnable(private val request: PermissionRequest) : Runnable {
    override fun run() {
        request.grant(request.resources)
    }
}
