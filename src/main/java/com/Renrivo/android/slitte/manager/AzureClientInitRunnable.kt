/*
 * Lazily creates the multiple-account MSAL client that the login manager uses for Azure sign-in,
 * reading its settings from a raw configuration resource. It then reports through the optional
 * callback whether a client is available. Creation is asynchronous, so the callback fires from the
 * listener once MSAL finishes or fails.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import com.tobit.utilities.logger.Log

class AzureClientInitRunnable(private val loginManager: LoginManager, private val callback: com.Renrivo.android.chayns.calls.data.Callback<Boolean?>?) : Runnable {

    override fun run() {
        // When a client already exists, or no app context is available, the else branch reports
        // true without creating anything.
        if (loginManager.azureClientApp == null && SlitteApp.getAppContext() != null) {
            PublicClientApplication.createMultipleAccountPublicClientApplication(
                SlitteApp.getAppContext()!!,
                R.raw.msauth_config_release,
                object :
                    IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
                    override fun onCreated(application: IMultipleAccountPublicClientApplication) {
                        // The client is stored on the login manager before the callback runs, so
                        // whatever the callback triggers can already use it.
                        loginManager.azureClientApp = application
                        callback?.callback(true)
                    }

                    override fun onError(exception: MsalException) {
                        Log.e(LoginManager.TAG, exception, "Failed to create Azure SSO client")
                        callback?.callback(false)
                    }
                })
        } else {
            callback?.callback(true)
        }
    }
}
