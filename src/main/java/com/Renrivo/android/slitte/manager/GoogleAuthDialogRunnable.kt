/*
 * Shows a dialog hosting a WebView that walks the user through Google's OAuth2 authorization pages
 * and captures the authorization code from the redirect URL. It then exchanges that code over
 * OkHttp for an ID token, which is passed to loginManager.login. The page flow drives everything:
 * the WebViewClient closes the dialog once a URL carries a code or error parameter, and
 * onPageFinished stores the code on the login manager and starts the token request. Cancelling the
 * dialog sends a TobitLoginActivity host back to its login screen. It builds and shows a Dialog,
 * so it must run on the UI thread.
 */
package com.Renrivo.android.slitte.manager

import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.manager.Google.GoogleData
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData

import java.io.IOException
import java.net.HttpURLConnection

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

class GoogleAuthDialogRunnable(val loginManager: LoginManager) : Runnable {

    override fun run() {
        // wrappActivity must be non-null here; otherwise the !! throws and no dialog is shown.
        val dialog = Dialog(loginManager.wrappActivity!!)
        dialog.setContentView(R.layout.google_auth_dialog)
        val googleAuthWebView = dialog.findViewById<WebView>(R.id.google_auth_webview)
        val webSettings = googleAuthWebView.settings

        webSettings.javaScriptEnabled = true
        webSettings.userAgentString =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.105 Safari/537.36"
        googleAuthWebView.loadUrl(GoogleData.AUTH_CODE_URL)
        googleAuthWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // A valid URL with neither a code nor an error query parameter is an ordinary step
                // through the consent pages. Any other URL, including an invalid one, ends the
                // flow and closes the dialog. Both paths return false, which lets the WebView load
                // the URL itself.
                if (URLUtil.isValidUrl(request.url.toString()) &&
                    (TextUtils.isEmpty(request.url.getQueryParameter("code")) && TextUtils.isEmpty(
                        request.url.getQueryParameter("error")
                    ))
                ) {
                    return false
                } else {
                    dialog.dismiss()
                }
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Example: a finished URL ending in ?code=xyz&scope=email stores xyz as the code;
                // a URL with error=access_denied is only logged.
                if (url.contains("code=")) {
                    loginManager.oAuth2Code = Uri.parse(url).getQueryParameter("code")
                } else if (url.contains("error=")) {
                    Log.w(
                        LoginManager.TAG, "Google OAuth2 login failed", LogData()
                            .add("url", url)
                    )
                }
                // The check reads the code stored on the login manager, not only this URL, so it
                // passes on every finished page once a code has been stored.
                if (TextUtils.isEmpty(loginManager.oAuth2Code)) return
                // Exchange the authorization code for an ID token and log in with it
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(GoogleData.getTokenUrl(loginManager.oAuth2Code!!))
                    .head()
                    .post(RequestBody.create(null, byteArrayOf()))
                    .build()
                // enqueue runs the request on OkHttp's dispatcher threads, so both callbacks below
                // run off the UI thread.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, ex: IOException) {
                        Log.w(
                            LoginManager.TAG,
                            ex,
                            "Failed to get token for Google OAuth2 login"
                        )
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // Only an HTTP 200 with a body is parsed. The JSON must contain
                            // id_token; otherwise getString throws and the catch logs it.
                            if (response.code == HttpURLConnection.HTTP_OK && response.body != null) {
                                val responseJson = JSONObject(response.body!!.string())
                                loginManager.login(responseJson.getString("id_token"))
                            } else {
                                // The body of a non-200 response is never read, so it is closed
                                // here; on the 200 path, string() consumes and releases the body.
                                response.close()
                                Log.w(
                                    LoginManager.TAG, "Failed to get token for Google OAuth2 login", LogData()
                                        .add("code", response.code)
                                )
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            Log.e(LoginManager.TAG, ex, "Error during Google OAuth2 login")
                        }
                    }
                })
            }
        }
        dialog.show()
        dialog.setTitle("Authorize chayns")
        dialog.setCancelable(true)
        dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface?) {
                // Only a TobitLoginActivity host is sent back to its login screen; any other host
                // just logs the cancellation.
                if (loginManager.wrappActivity is TobitLoginActivity) {
                    (loginManager.wrappActivity as TobitLoginActivity).showLoginActivity()
                }
                Log.i(LoginManager.TAG, "Google Login cancelled")
            }
        })
    }
}
