/*
 * Runs on the AsyncTask's background thread and sends one DELETE per non-empty token through one
 * shared OkHttpClient, each carrying its token as bearer. Requests go one after another; a refusal
 * or a failed call marks the result false but does not stop the remaining tokens. onPostExecute
 * only logs the result on the main thread.
 */
package com.Renrivo.android.slitte.task

import android.os.AsyncTask
import com.Renrivo.android.slitte.SlitteApp
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Makes the login server forget the given tokens (long and short token at logout): a DELETE of the
 * token resource for each. Answers whether every one was taken back.
 */
@Suppress("DEPRECATION")
class InvalidateChaynsTokenTask : AsyncTask<String?, Void?, Boolean>() {

    @Deprecated("AsyncTask")
    override fun doInBackground(vararg tokens: String?): Boolean {
        val client = OkHttpClient()
        var allInvalidated = true
        for (token in tokens) {
            // Null and empty tokens are skipped and do not count as failures, so a call with no
            // usable token yields true.
            if (token.isNullOrEmpty()) {
                continue
            }
            val request = Request.Builder()
                .url(SlitteApp.serverUrl(TOKEN_URL))
                .header("Authorization", "Bearer $token")
                .delete()
                .build()
            try {
                // use closes each response, and any non-2xx status counts as not invalidated.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        allInvalidated = false
                        Log.w(TAG, "invalidate token refused", LogData().add("code", response.code))
                    }
                }
            } catch (e: Exception) {
                allInvalidated = false
                Log.w(TAG, e, "invalidate token failed")
            }
        }
        return allInvalidated
    }

    @Deprecated("AsyncTask")
    override fun onPostExecute(result: Boolean) {
        Log.v(TAG, "invalidate_chayns_token done", LogData().add("invalidated", result))
    }

    companion object {
        private const val TAG = "InvalidateChaynsTokenTask"
        private const val TOKEN_URL = "https://auth.vendor.example/v2/token"
    }
}
