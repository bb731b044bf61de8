/*
 * Turns the Facebook login result into an AuthLoginResponse for the Facebook provider and hands it
 * to LoginManager.login. Success carries the access token with state Successful, while cancel and
 * error carry no token with state Canceled or Error. Each outcome is logged first.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData

/**
 * The result of the Facebook login with permissions (LoginManager.requestPermissions): the access
 * token, a cancel or an error goes to the page through LoginManager.login.
 */
class RequestPermissionsCallback(
    private val loginManager: LoginManager,
    private val activity: Activity?,
    private val callbackManager: CallbackManager?
) : FacebookCallback<LoginResult> {

    override fun onSuccess(result: LoginResult) {
        // Logs the permissions granted in this login, not all permissions the token holds.
        Log.v(LoginManager.TAG, "facebook_login succeed", LogData().add("permissions", result.recentlyGrantedPermissions))
        val response = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Facebook, result.accessToken.token)
        response.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
        loginManager.login(response)
    }

    override fun onCancel() {
        Log.v(LoginManager.TAG, "facebook_login canceled", LogData().add("activity", activity?.localClassName))
        // activity and callbackManager are only logged. A null token with Canceled tells the page
        // the user backed out.
        val response = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Facebook, null)
        response.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
        loginManager.login(response)
    }

    override fun onError(error: FacebookException) {
        Log.w(LoginManager.TAG, error, "facebook_login failed", LogData().add("callbackManager", callbackManager != null))
        val response = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Facebook, null)
        response.loginState = AuthProvidersLoginCall.LoginStates.Error.value
        // The exception's message becomes the response error, and it may be null.
        response.error = error.message
        loginManager.login(response)
    }
}
