/*
 * Answers the pending WebView geolocation prompt with the origin and callback that
 * ChaynsWebChromeClient stored on the activity.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

class GeolocationPromptCallback(private val client: ChaynsWebChromeClient) :
    IValueCallback<Boolean> {
    override fun callback(granted: Boolean?) {
        client.activity.geoLocationCallback!!.invoke(client.activity.geoLocationString, true, granted!!)
    }
}
