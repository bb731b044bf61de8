/*
 * Logs the result of the Amazon sign-out under LoginManager's tag and passes nothing on.
 */
package com.Renrivo.android.slitte.manager

import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.Listener
import com.tobit.utilities.logger.Log

/**
 * The result of the Amazon sign-out at logout.
 */
class LogoutAmazonListener : Listener<Void?, AuthError> {

    override fun onSuccess(result: Void?) {
        Log.v(LoginManager.TAG, "amazon_logout succeed")
    }

    /**
     * An AuthError is only logged, with no retry.
     */
    override fun onError(error: AuthError) {
        Log.e(LoginManager.TAG, error, "amazon_logout failed")
    }
}
