/*
 * Signs every account out of the MSAL client at logout. When the callback reports the client
 * ready, it lists the client's accounts and removes each one, logging each removal's result
 * separately.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.chayns.calls.data.Callback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import com.tobit.utilities.logger.Log

/**
 * Microsoft logout: once the MSAL client is there (true), every account it holds is removed.
 */
class LogoutAzureCallback(private val loginManager: LoginManager) : Callback<Boolean?> {

    override fun callback(value: Boolean?) {
        // null or false means the client isn't there, so nothing is removed.
        if (value != true) {
            return
        }
        // No client in LoginManager also ends the logout silently.
        val app = loginManager.azureClientApp ?: return
        app.getAccounts(object : IPublicClientApplication.LoadAccountsCallback {
            override fun onTaskCompleted(result: List<IAccount>?) {
                // A null list removes nothing. Removals aren't chained, so one failed account
                // doesn't stop the others.
                result?.forEach { account ->
                    app.removeAccount(account, object : IMultipleAccountPublicClientApplication.RemoveAccountCallback {
                        override fun onRemoved() {
                            Log.v(LoginManager.TAG, "microsoft_logout succeed")
                        }

                        override fun onError(exception: MsalException) {
                            Log.e(LoginManager.TAG, exception, "microsoft_logout failed")
                        }
                    })
                }
            }

            // Failing to list the accounts removes none of them.
            override fun onError(exception: MsalException) {
                Log.e(LoginManager.TAG, exception, "microsoft_logout failed")
            }
        })
    }
}
