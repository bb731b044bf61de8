/*
 * A single shared Facebook share callback that only logs the check-in's outcome under
 * LoginManager's tag. It logs the post id on success, a verbose line on cancel, and a warning with
 * the exception on error, and changes no state.
 */
package com.Renrivo.android.slitte.manager

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData

/**
 * The result of the Facebook check-in at the site's place (LoginManager.checkIn).
 */
object CheckInCallback : FacebookCallback<Sharer.Result> {

    override fun onSuccess(result: Sharer.Result) {
        Log.i(LoginManager.TAG, "facebook_checkin succeed", LogData().add("postId", result.postId))
    }

    override fun onCancel() {
        Log.v(LoginManager.TAG, "facebook_checkin canceled")
    }

    override fun onError(error: FacebookException) {
        Log.w(LoginManager.TAG, error, "facebook_checkin failed")
    }
}
