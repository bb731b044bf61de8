/*
 * Passes WebView file chooser, geolocation and permission requests from web content on to
 * SlitteActivity and PermissionManager.
 */
package com.Renrivo.android.slitte

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.Renrivo.android.slitte.manager.PermissionManager

class ChaynsWebChromeClient(internal val activity: SlitteActivity) :
    SlitteActivity.ChaynsLocationWebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        activity.handleWebViewOnShowFileChooser(
            filePathCallback,
            fileChooserParams
        )
        // Returning true tells the WebView that the request is handled, so the activity must
        // answer filePathCallback.
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        // The origin and callback are kept on the activity because GeolocationPromptCallback reads
        // them back after the location permission check.
        activity.geoLocationCallback = callback
        activity.geoLocationString = origin
        PermissionManager.checkPermission(
            activity,
            PermissionManager.PERMISSIONS.LOCATION,
            GeolocationPromptCallback(this@ChaynsWebChromeClient)
        )
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // The request is handled on the UI thread.
        activity.runOnUiThread(PermissionRequestRunnable(request))
    }
}
