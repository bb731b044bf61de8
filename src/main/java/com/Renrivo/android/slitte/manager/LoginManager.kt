/*
 * Tracks the app's sign-in state around one shared session object and starts logins through an
 * in-app login screen, a custom tab or the native SDK of an external provider. Provider flows
 * report back through login(AuthLoginResponse), which passes each result to the stored
 * authLoginCallback. That means wrappActivity, provider and authLoginCallback must be set, by
 * authProviderLogin or silentFacebookConnect, before a flow finishes. Session status changes
 * arrive in onLogin, which starts data reloads, services and events. logout clears the session,
 * several provider sessions, cookies, the user image and tokens. A second path uses OkHttp to
 * probe a smart-client status endpoint, one server entry from serversResponse with one retry, and
 * an unread-count badge endpoint.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.URLUtil

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.BadgeUtils
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.sdk.login.LoginTypes
import com.Renrivo.android.sdk.login.events.OnLogoutDoneEvent
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager
import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface
import com.Renrivo.android.sdk.login.tobit.models.LoginCallback
import com.Renrivo.android.sdk.login.tobit.models.SessionStatus
import com.Renrivo.android.sdk.login.tobit.models.SessionV2
import com.Renrivo.android.slitte.ForceLoginActivity
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.StartLoginActivity
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnAccountDataLoaded
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent
import com.Renrivo.android.slitte.manager.Apple.AppleActivity
import com.Renrivo.android.slitte.manager.Instagram.InstaActivity
import com.Renrivo.android.slitte.manager.Paypal.PaypalActivity
import com.Renrivo.android.slitte.network.events.OnChaynsIDAreaUpdateEvent
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService
import com.Renrivo.android.slitte.service.IWeechAutoUnlockServiceHandler
import com.Renrivo.android.slitte.service.QRCodeUpdateService
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.task.InvalidateChaynsTokenTask
import com.Renrivo.android.slitte.thread.RemoveCookiesThread
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.Listener
import com.amazon.identity.auth.device.api.authorization.AuthCancellation
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult
import com.amazon.identity.auth.device.api.authorization.ProfileScope
import com.amazon.identity.auth.device.api.workflow.RequestContext
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.squareup.otto.Subscribe
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData
import com.tobit.utilities.logger.LogstashData
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient

import java.io.IOException
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONArray

/**
 * Singleton behind a private constructor; callers reach it through getInstance, which creates it
 * on first use. Building it also registers it on the event bus and sets up the Twitter and
 * Facebook SDK state, so the first getInstance call has those side effects.
 */
class LoginManager private constructor() : LoginInterface {
    /**
     * Receives the result of the current provider login. login(AuthLoginResponse) clears it after
     * one delivery, so a later result for the same attempt is dropped. login(String) does not
     * clear it.
     */
    @JvmField var authLoginCallback: Callback<Any?>? = null
    /**
     * Reassigned by both checkSmartClientServer and updateSmartClientBadges, so it holds whichever
     * client was built last.
     */
    @JvmField var mOkHttpClient: OkHttpClient? = null
    /**
     * Set to the "davidSiteId" of the entry at serverIndex, or to the default server id when
     * serversMap has a URL for that id.
     */
    @JvmField var serverId: String? = null
    /**
     * Index into serversResponse for the next server probe; logout resets it to 0 in the chayns
     * app.
     */
    @JvmField var serverIndex = 0
    /**
     * JSON array of server objects, each read for "davidSiteId" and "endpoint". When it is null or
     * empty, or serverIndex is past its end, checkSmartClientServer sets NO_SERVER instead of
     * sending a request.
     */
    @JvmField var serversResponse: JSONArray? = null
    @JvmField var badgesText: String? = null
    var azureClientApp: IMultipleAccountPublicClientApplication? = null
    /**
     * Request of the latest server probe; onIntercept replaces it when it builds a retry request.
     */
    private var clientServerRequest: Request? = null
    /**
     * Facebook permissions after defaulting and de-duplication in silentFacebookConnect; also
     * handed to the hosting activity.
     */
    private var fbPermissions: ArrayList<String?>? = null
    private var badgesRequest: Request? = null
    private var statusOkClient: OkHttpClient? = null
    private var serverStatusRequest: Request? = null
    /**
     * Passed to openSession with user name and password; a true result finishes wrappActivity
     * through finishTobitLoginActivity.
     */
    private val loginCallback: LoginCallback<Boolean>
    /**
     * Carries locationId, appVersion and siteId into SessionV2.getActiveSession on every
     * tobitSession access. Location and version are set only if an app context existed when the
     * manager was built.
     */
    private val dataBundle: Bundle
    /**
     * Used only by the status client in checkSmartClientStatus; it turns any non-success reply
     * into a 503 response.
     */
    private val serverStatusInterceptor: Interceptor
    /**
     * Provider of the login in progress. handleAuthProviderToken drops redirect results whose
     * provider differs from this value.
     */
    @JvmField var provider: AuthProvider? = null
    @JvmField var logData: LogstashData? = null
    /**
     * Gate for checkSmartClientStatus: a request is sent only while this is NOT_SET. The value is
     * set to REQUESTED before the call is queued, so repeated calls do nothing until something
     * resets it.
     */
    var smartClientStatus: SmartClientStatus = SmartClientStatus.NOT_SET
    private var isAccessTokenRenewed = false
    var amazonRequestContext: RequestContext? = null
    @JvmField var oAuth2Code: String? = null
    var twitterAuthClient: TwitterAuthClient? = null
    private var mGoogleSignInClient: GoogleSignInClient? = null
    private var twitterSession: TwitterSession? = null
    /**
     * While true, login(activity, …) builds the login intent but does not start
     * TobitLoginActivity.
     */
    var loginActivityStarted = false
    /**
     * Activity that hosts provider flows and receives their results. Each auth entry point
     * overwrites it, and finishTobitLoginActivity finishes whatever it points to.
     */
    @JvmField var wrappActivity: Activity? = null
    private var azureAuthResult: IAuthenticationResult? = null
    /**
     * Runs AzureClientInitRunnable on a new background thread, so the callback may fire off the
     * main thread. authAzureLogin expects azureClientApp to be usable once the callback receives
     * true.
     */
    private fun initializeAzureClient(callback: Callback<Boolean?>) {
        val runnable = AzureClientInitRunnable(this, callback)
        val thread = Thread(runnable)
        thread.start()
    }

    /**
     * Without an app context no client is built and mGoogleSignInClient keeps its old value. The
     * options ask for an ID token issued for the web client id, plus the e-mail address.
     */
    private fun initializeGoogleClient() {
        if(SlitteApp.appContext == null) return
        val clientId = SlitteApp.appContext!!.resources.getString(R.string.client_id_google_web)
        //GoogleSignInAccount needs the ID-token so we request the token for our WebServer
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId)
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(SlitteApp.appContext!!, gso)
    }

    /**
     * Does nothing until the Facebook SDK reports itself initialised and an app context exists.
     */
    fun initFBAccessToken() {
        if (SlitteApp.appContext != null && FacebookSDKManager.get(SlitteApp.appContext).isInitialized) {
            NewFacebookManager.getINSTANCE().initAccessToken(
                SlitteApp.appContext,
                R.string.facebook_app_id
            )
        }
    }

    /**
     * Each tracker callback calls renewWebToken(false). That call renews only after the session's
     * cacheControl time has passed, so frequent Facebook token events do not force a renewal every
     * time.
     */
    fun registerTracker() {
        if (SlitteApp.appContext != null && FacebookSDKManager.get(SlitteApp.appContext).isInitialized) {
            NewFacebookManager.getINSTANCE().startTracking(object : ICallback {
                override fun callback() {
                    renewWebToken(false)
                }
            })
        }
    }

    fun stopTracking() {
        NewFacebookManager.getINSTANCE().stopTracking()
    }

    /**
     * Looked up again on every access, with this manager as the session's LoginInterface and
     * dataBundle as its settings. Null without an app context; most callers dereference it with
     * !!, so they need an app context.
     */
    val tobitSession: SessionV2?
        get() = if (SlitteApp.appContext == null) {
            null
        } else SessionV2.getActiveSession(
            SlitteApp.appContext,
            this,
            dataBundle
        )

    /**
     * Stores the activity so that a successful result can finish it through loginCallback. The
     * session gets the configured location id and reports back through loginCallback.
     */
    fun openTobitSession(
        activity: Activity?,
        _webToken: String?,
        _userName: String?,
        _password: String?
    ) {
        if (activity != null) {
            wrappActivity = activity
        }
        tobitSession!!.openSession(
            _webToken,
            _userName,
            _password,
            SlitteApp.appContext!!.resources.getInteger(R.integer.locationid),
            loginCallback
        )
    }

    /**
     * Sets location, site and app version on the session before opening it as a Tobit login with
     * the given web token. Without an app context it returns without opening anything.
     */
    fun openTobitSession(_webToken: String?) {
        if (SlitteApp.appContext == null) {
            return
        }
        tobitSession!!.setLocationID(SlitteApp.appContext!!.resources.getInteger(R.integer.locationid))
        tobitSession!!.setSiteID(SlitteApp.siteID)
        tobitSession!!.setAppVersion(
            StaticMethods.getVersionCode(SlitteApp.appContext).toString()
        )
        tobitSession!!.openSession(LoginTypes.Tobit, _webToken)
    }

    /**
     * Same preparation as the web-token overload, but the caller chooses the login type that goes
     * with the long token.
     */
    fun openTobitSession(
        type: LoginTypes?,
        _longToken: String?
    ) {
        if (SlitteApp.appContext == null) {
            return
        }
        tobitSession!!.setLocationID(SlitteApp.appContext!!.resources.getInteger(R.integer.locationid))
        tobitSession!!.setSiteID(SlitteApp.siteID)
        tobitSession!!.setAppVersion(
            StaticMethods.getVersionCode(SlitteApp.appContext).toString()
        )
        tobitSession!!.openSession(
            type,
            _longToken
        )
    }

    /**
     * Unless forced, skips renewal while the current epoch milliseconds are at or before the
     * session's cacheControl. Example: cacheControl one minute ahead means renewWebToken(false)
     * returns at once and renewWebToken(true) renews. Logging sits in its own try block, so a
     * logging failure never stops the renewal.
     */
    @JvmOverloads
    fun renewWebToken(force: Boolean = false) {
        if (!force && System.currentTimeMillis() <= tobitSession!!.cacheControl) {
            return
        }
        try {
            val data = LogstashData().add("force", force)
            if (personID != null) {
                data.personId = personID!!
            } else {
                data.add("PersonId", null)
            }
            Log.i(TAG, "renewWebToken", data)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "renewWebToken Login Log exception")
        }
        tobitSession!!.forceRenewToken()
    }

    /**
     * Used by the Microsoft success path. It shows the wait cursor, then wraps the raw access
     * token in a Successful response for the current provider. authLoginCallback stays set
     * afterwards.
     */
    fun login(accessToken: String?) {
        Preferences.getPreference(wrappActivity, "ACCESS_TOKEN", accessToken)
        showWaitCursor()
        if (authLoginCallback == null) {
            return
        }
        val authLoginResponse = AuthLoginResponse(provider, accessToken)
        authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
        authLoginCallback!!.callback(authLoginResponse)
    }

    /**
     * Delivers a finished provider result once and then clears the callback. When two listeners of
     * one attempt both report, as the two Amazon listeners can, only the first result reaches the
     * caller.
     */
    fun login(authLoginResponse: AuthLoginResponse) {
        Preferences.getPreference(wrappActivity, "ACCESS_TOKEN", authLoginResponse.token)
        showWaitCursor()
        if (authLoginCallback == null) {
            return
        }
        authLoginCallback!!.callback(authLoginResponse)
        authLoginCallback = null
    }

    /**
     * Three outcomes. If login is deactivated, nothing happens. Outside the chayns app the login
     * dialog URL opens in a custom tab. Otherwise TobitLoginActivity starts with extras that pick
     * the login type.
     */
    @JvmOverloads
    fun login(
        _activity: Activity,
        _forceFacebook: Boolean,
        _loginType: LoginTypes,
        _permissions: ArrayList<String?>? = null
    ) {
        if (SlitteApp.appModeSettings.isDeactivateLogin) {
            return
        }
        if (!SlitteApp.isChaynsApp()) {
            val url = SlitteURLHelper.replaceURLParams(
                SettingsManager.getINSTANCE().loginDialogUrl
            )
            SlitteApp.openCustomTabIntent(_activity, false, url)
            return
        }
        val i = Intent(
            _activity, TobitLoginActivity::class.java
        )
        // Tobit wins over _forceFacebook: with LoginTypes.Tobit the Facebook extra and permissions
        // are never added, even when _forceFacebook is true.
        if (_loginType == LoginTypes.Tobit) {
            i.putExtra("INTENT_EXTRA_LOGIN_TYPE_TOBIT", "Tobit")
        } else if (_loginType == LoginTypes.Facebook || _forceFacebook) {
            i.putExtra("INTENT_EXTRA_LOGIN_TYPE_FACEBOOK", "Facebook")
            if (_permissions != null) {
                i.putExtra("INTENT_EXTRA_PERMISSIONS", _permissions)
            }
        }
        // Prevents a second login screen while one is already marked as started.
        if (!loginActivityStarted) {
            _activity.startActivity(i)
        }
    }

    /**
     * Does nothing for a logged-in user. It passes LoginTypes.None, so only _forceFacebook can add
     * the Facebook extra.
     */
    fun login(_activity: Activity, _forceFacebook: Boolean) {
        if (isLoggedIn) {
            return
        }
        login(_activity, _forceFacebook, LoginTypes.None)
    }

    /**
     * Prepares a Facebook permission request without the login screen. A null or empty list
     * becomes ["email"]. Duplicates are removed through a HashSet, which drops the original order:
     * ["email", "email", "public_profile"] becomes two entries in any order. The provider is set
     * to Facebook even when login is deactivated.
     */
    fun silentFacebookConnect(
        _activity: Activity?,
        _callbackManager: CallbackManager?,
        _permissions: ArrayList<String?>?,
        callback: Callback<Any?>?
    ) {
        wrappActivity = _activity
        authLoginCallback = callback
        fbPermissions = _permissions
        if (_permissions == null || _permissions.size < 1) {
            fbPermissions = ArrayList()
            fbPermissions!!.add("email")
        }
        val entries = HashSet(fbPermissions!!)
        fbPermissions!!.clear()
        fbPermissions!!.addAll(entries)
        // Only these three activity types receive the permission list; any other host activity is
        // skipped here.
        if (wrappActivity is TobitLoginActivity) {
            (wrappActivity as TobitLoginActivity).setFBPermissions(fbPermissions as ArrayList<String>?)
        } else if (wrappActivity is SlitteActivity) {
            (wrappActivity as SlitteActivity).setFBPermissions(fbPermissions)
        } else if (wrappActivity is WebActivity) {
            (wrappActivity as WebActivity).setFBPermissions(fbPermissions as ArrayList<String>?)
        }
        provider = AuthProvider.Facebook
        if (SlitteApp.appModeSettings.isDeactivateLogin) {
            return
        }
        requestPermissions(_activity, _callbackManager, fbPermissions)
    }

    /**
     * Stores activity, callback and provider, then chooses native or web. The native path runs
     * only in the chayns app without forceWeb. Providers not listed in the when, Facebook among
     * them, start no native flow and get no callback here.
     */
    fun authProviderLogin(
        activity: Activity?,
        forceWeb: Boolean,
        provider: AuthProvider,
        callback: Callback<Any?>?
    ) {
        wrappActivity = activity
        authLoginCallback = callback
        this.provider = provider
        if (!forceWeb && SlitteApp.isChaynsApp()) {
            when (provider) {
                AuthProvider.Azure -> {
                    authAzureLogin()
                }
                AuthProvider.Amazon -> {
                    authAmazonLogin()
                }
                AuthProvider.Google -> {
                    authGoogleLogin()
                }
                AuthProvider.PayPal -> {
                    authPaypalLogin()
                }
                AuthProvider.Twitter -> {
                    authTwitterLogin()
                }
                AuthProvider.Instagram -> {
                    authInstagramLogin()
                }
                AuthProvider.Apple -> {
                    authAppleLogin()
                }
                else -> {}
            }
        } else {
            // The web login names Azure "Microsoft", and handleAuthProviderToken maps that name
            // back. The ##…## placeholders in the URL are filled by replaceURLParams before the
            // custom tab opens.
            val providerString =
                if (provider == AuthProvider.Azure) "Microsoft" else provider.toString()
            var url = """
                      https://login.platform.example/app-runtime/v2/index.html?tappid=439482&color=##color##&colormode=##colormode##
                      &font=##fontid##&inAppLogin=1&SiteID=##siteid##&locationId=##locationid##&desktop&resetCache
                      &enforceLogin=$providerString
                      """.trimIndent()
            url = SlitteURLHelper.replaceURLParams(url)
            SlitteApp.openCustomTabIntent(wrappActivity, false, url)
        }
    }

    /**
     * Handles the redirect URI from a web or activity-based provider flow. The access token, code
     * and redirect target are read as query parameters and forwarded only when the provider
     * parameter matches the provider of the pending login.
     */
    fun handleAuthProviderToken(data: Uri) {
        val accessToken = data.getQueryParameter("accessToken")
        val providerString = data.getQueryParameter("provider")
        val redirectURI = data.getQueryParameter("redirect")
        val authorizationCode = data.getQueryParameter("code")
        var authProvider: AuthProvider? = null
        try {
            if (!TextUtils.isEmpty(providerString)) {
                // "Microsoft" maps to Azure; any other name must match an AuthProvider constant
                // exactly. An unknown name throws inside valueOf, is logged, and leaves
                // authProvider null.
                authProvider = if (providerString.equals("Microsoft")) {
                    AuthProvider.Azure
                } else {
                    AuthProvider.valueOf(providerString!!)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "handleAuthProviderToken exception", LogData().add("providerString", providerString))
        }
        // Example: a stored provider of Azure accepts provider=Microsoft, and a stored provider of
        // Google rejects provider=Apple. A missing provider parameter is accepted only while the
        // stored provider is null as well.
        if (authProvider != provider) {
            return
        }
        val authLoginResponse = AuthLoginResponse(authProvider, accessToken)
        authLoginResponse.setAuthorizationCode(authorizationCode)
        authLoginResponse.setRedirectURI(redirectURI)
        login(authLoginResponse)
    }

    /**
     * Reuses an active Twitter session without any UI; otherwise it starts interactive
     * authorisation on wrappActivity. Both paths put the OAuth token secret into the
     * authorizationCode field and send a fixed redirect URI.
     */
    private fun authTwitterLogin() {
        val twitterSessionManager = TwitterCore.getInstance().sessionManager
        val session = twitterSessionManager.activeSession
        if (session != null) //auto login
        {
            val token = session.authToken.token
            val secret = session.authToken.secret
            val authLoginResponse = AuthLoginResponse(provider, token)
            authLoginResponse.setAuthorizationCode(secret)
            authLoginResponse.setRedirectURI("https://login.platform.example/login/redirect/v1.0/")
            authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
            login(authLoginResponse)
        } else  // new login
        {
            twitterAuthClient = TwitterAuthClient()
            twitterAuthClient!!.authorize(
                wrappActivity,
                object : com.twitter.sdk.android.core.Callback<TwitterSession>() {
                    override fun success(result: Result<TwitterSession>) {
                        Log.v(TAG, "twitter_login succeed")
                        twitterSession = result.data
                        val token = result.data.authToken.token
                        val secret = result.data.authToken.secret
                        val authLoginResponse = AuthLoginResponse(provider, token)
                        authLoginResponse.setAuthorizationCode(secret)
                        authLoginResponse.setRedirectURI("https://login.platform.example/login/redirect/v1.0/")
                        authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
                        login(authLoginResponse)
                    }

                    override fun failure(exception: TwitterException) {
                        Log.w(TAG, exception, "twitter_login failed")
                        val authLoginResponse = AuthLoginResponse(provider, null)
                        // Cancellation is recognised only by this exact text in the exception
                        // message; any other failure is reported as Error.
                        if (exception.message!!.contains("Authorization failed, request was canceled.")) {
                            authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
                        } else {
                            authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Error.value
                        }
                        authLoginResponse.error = exception.message
                        login(authLoginResponse)
                    }
                })
        }
    }

    /**
     * Requires wrappActivity. The sign-in result comes back to that activity under
     * GOOGLE_RESULTCODE rather than to this class.
     */
    private fun authGoogleLogin() {
        if (SlitteApp.isGooglePlayServicesAvailable) {
            if (mGoogleSignInClient == null) initializeGoogleClient()
            //clean last signIn-Data
            mGoogleSignInClient!!.signOut()

            //login via the Activity because handle the results in the Activity
            val signInIntent = mGoogleSignInClient!!.signInIntent
            wrappActivity!!.startActivityForResult(
                signInIntent,
                TobitLoginActivity.GOOGLE_RESULTCODE
            )
        } else {
            // Without Google Play Services, a dialog runnable is posted to the UI thread instead
            // of starting sign-in.
            wrappActivity!!.runOnUiThread(GoogleAuthDialogRunnable(this))
        }
    }

    /**
     * Opens InstaActivity with an authorisation-code URL. The result comes back through the
     * redirect page, not through this method.
     */
    private fun authInstagramLogin() {
        if (wrappActivity == null) {
            return
        }
        val i = Intent(wrappActivity, InstaActivity::class.java)
        val instagramAuthUrl =
            """
                https://api.instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=https://login.platform.example/redirect/v3/index.html&response_type=code
                """.trimIndent()
        i.putExtra("INSTA_URL_EXTERN", instagramAuthUrl)
        wrappActivity!!.startActivity(i)
    }

    /**
     * Same pattern as Instagram: PaypalActivity gets an authorisation-code URL that asks for
     * OpenID, profile, e-mail, address and PayPal attribute scopes.
     */
    private fun authPaypalLogin() {
        if (wrappActivity == null) {
            return
        }
        val i = Intent(
            wrappActivity,
            PaypalActivity::class.java
        )
        val paypalAuthUrl =
            "https://www.paypal.com/connect?scope=openId%20profile%20email%20address%20https://uri.paypal.com/services/paypalattributes&flowEntry=static&client_id=YOUR_PAYPAL_CLIENT_ID&redirect_uri=https://login.platform.example/redirect/v3/index.html&response_type=code"
        i.putExtra("PAYPAL_URL_EXTERN", paypalAuthUrl)
        wrappActivity!!.startActivity(i)
    }

    private fun authAppleLogin() {
        if (wrappActivity == null) {
            return
        }
        // The state parameter carries a URL-encoded JSON object with the final redirect target,
        // and form_post has Apple return the code and ID token in a POST body.
        val appleAuthUrl =
            "https://appleid.apple.com/auth/authorize?client_id=YOUR_APPLE_SERVICES_ID&redirect_uri=https://auth.vendor.example/v2/redirect/apple&response_type=code%20id_token&scope=email%20name&state=" + Uri.encode(
                "{r:\"https://login.platform.example/redirect/v3/index.html\"}"
            ) + "&response_mode=form_post"
        val i = Intent(
            wrappActivity,
            AppleActivity::class.java
        )
        i.putExtra("APPLE_URL_EXTERN", appleAuthUrl)
        wrappActivity!!.startActivity(i)
    }

    /**
     * The listener goes onto the request context first because the interactive authorize call
     * below reports only through it. getToken first tries a cached token; with no token it falls
     * back to interactive authorisation with the profile scope only. Every success, error or
     * cancel ends in login(AuthLoginResponse).
     */
    private fun authAmazonLogin() {
        amazonRequestContext = RequestContext.create(wrappActivity)
        amazonRequestContext!!.registerListener(object : AuthorizeListener() {
            override fun onSuccess(authorizeResult: AuthorizeResult) {
                Log.v(TAG, "amazon_login succeed")
                val authLoginResponse =
                    AuthLoginResponse(provider, authorizeResult.accessToken)
                authLoginResponse.setAuthorizationCode(authorizeResult.authorizationCode)
                authLoginResponse.setRedirectURI(authorizeResult.redirectURI)
                authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
                login(authLoginResponse)
            }

            override fun onError(ae: AuthError) {
                Log.w(TAG, "amazon_login failed")
                val authLoginResponse = AuthLoginResponse(provider, null)
                authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Error.value
                authLoginResponse.error = ae.message
                login(authLoginResponse)
                hideWaitCursor()
            }

            override fun onCancel(cause: AuthCancellation) {
                Log.v(TAG, "amazon_login canceled")
                val authLoginResponse = AuthLoginResponse(provider, null)
                authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
                login(authLoginResponse)
                hideWaitCursor()
            }
        })
        // These scopes apply only to the cached-token lookup; the interactive fallback asks for
        // profile alone.
        val scopes = arrayOf(
            ProfileScope.profile(),
            ProfileScope.postalCode()
        )
        if (SlitteApp.appContext == null) return
        AuthorizationManager.getToken(SlitteApp.appContext, scopes, object :
            Listener<AuthorizeResult, AuthError> {
            override fun onSuccess(authorizeResult: AuthorizeResult) {
                Log.v(TAG, "amazon_login succeed")
                if (authorizeResult.accessToken != null) {
                    val authLoginResponse =
                        AuthLoginResponse(provider, authorizeResult.accessToken)
                    authLoginResponse.setAuthorizationCode(authorizeResult.authorizationCode)
                    authLoginResponse.setRedirectURI(authorizeResult.redirectURI)
                    authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
                    login(authLoginResponse)
                } else {
                    AuthorizationManager.authorize(
                        AuthorizeRequest.Builder(amazonRequestContext)
                            .addScope(ProfileScope.profile())
                            .build()
                    )
                }
            }

            override fun onError(ae: AuthError) {
                Log.w(TAG, ae, "amazon_login failed")
                val authLoginResponse = AuthLoginResponse(provider, null)
                authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Error.value
                authLoginResponse.error = ae.message
                login(authLoginResponse)
                hideWaitCursor()
            }
        })
    }

    /**
     * The Microsoft Graph User.Read scope is requested interactively once client setup reports
     * true. A false result ends the attempt without a callback.
     */
    private fun authAzureLogin() {
        val scopes = arrayOf("https://graph.microsoft.com/User.Read")
        initializeAzureClient(object : Callback<Boolean?> {
            override fun callback(obj: Boolean?) {
                if (obj!!) {
                    azureClientApp!!.acquireToken(wrappActivity!!, scopes, getAuthInteractiveCallback())
                }
            }
        })
    }

    /**
     * Success goes through login(String), which marks the response Successful for the stored
     * provider. Error and cancel build an explicit Azure response and hide the wait cursor.
     */
    private fun getAuthInteractiveCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                Log.v(
                    TAG,
                    "microsoft_login succeed",
                    LogData().add("id_token", authenticationResult.tenantId)
                )
                // Keeps the whole MSAL result; only its access token is forwarded.
                azureAuthResult = authenticationResult
                login(azureAuthResult!!.accessToken)
            }

            override fun onError(exception: MsalException) {
                if (exception is MsalServiceException) {
                    Log.w(TAG, exception, "microsoft_login failed possible config error")
                } else {
                    Log.w(TAG, exception, "microsoft_login failed")
                }
                val authLoginResponse = AuthLoginResponse(AuthProvider.Azure, null)
                authLoginResponse.error = exception.message
                authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Error.value
                getInstance()!!.login(authLoginResponse)
                hideWaitCursor()
            }

            override fun onCancel() {
                Log.v(TAG, "microsoft_login canceled")
                val authLoginResponse = AuthLoginResponse(AuthProvider.Azure, null)
                authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
                getInstance()!!.login(authLoginResponse)
                hideWaitCursor()
            }
        }
    }

    /**
     * Finishes whichever activity hosted the login and drops the Amazon request context, so a
     * later Amazon login builds a fresh one.
     */
    private fun finishTobitLoginActivity() {
        if (wrappActivity == null) {
            return
        }
        wrappActivity!!.finish()
        amazonRequestContext = null
    }

    /**
     * Only has an effect while a StartLoginActivity instance exists; the work is posted to that
     * activity's UI thread.
     */
    fun showWaitCursor() {
        val startLoginActivity = StartLoginActivity.instance
        if (startLoginActivity != null) {
            startLoginActivity.runOnUiThread(ShowWaitCursorRunnable(startLoginActivity))
        }
    }

    private fun hideWaitCursor() {
        val startLoginActivity = StartLoginActivity.instance
        if (startLoginActivity != null) {
            startLoginActivity.runOnUiThread(HideWaitCursorRunnable(startLoginActivity))
        }
    }

    fun clearTobitSession() {
        tobitSession!!.clearSession()
    }

    /**
     * Reads both tokens before the session logout so that they can still be logged and invalidated
     * at the end. Each cleanup step has its own try block, so one failure does not stop the later
     * steps. With logout deactivated, the session, Facebook and push steps are skipped, but the
     * local cleanup still runs.
     */
    fun logout(_onlyFB: Boolean) {
        Log.v(TAG, "logout", LogData().add("onlyFB", _onlyFB))
        val shortToken = tobitSession!!.shortToken
        val longToken = tobitSession!!.longToken
        try {
            // Tokens are logged only after CutTokenSignature, together with the current provider
            // and person id.
            val data = LogstashData().add( "short_data",  StaticMethods.CutTokenSignature(shortToken)).add("long_data", StaticMethods.CutTokenSignature(longToken)).add("provider", provider)
            if (personID != null) {
                data.personId = personID!!
            } else {
                data.add("PersonId", null)
            }
            Log.i(TAG, "perform logout", data)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "logout Log exception")
        }

        try {
            if (!SlitteApp.appModeSettings.isDeactivateLogout) {
                // _onlyFB keeps the main session and the messaging token and runs only the
                // Facebook and push part.
                if (!_onlyFB) {
                    tobitSession!!.logout()
                    try {
                        if (SettingsManager.getINSTANCE().isForceLogin) {
                            SlitteApp.isGooglePlayServicesAvailable
                            ChaynsFirebaseMessagingService.deleteToken()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Facebook-Logout
                if (SlitteApp.appContext != null && FacebookSDKManager.get(SlitteApp.appContext).isInitialized) {
                    // When the Facebook SDK is not initialised, the logout-done event is posted
                    // directly so that onLogoutDoneEvent still runs. In the other branch this
                    // method does not post it.
                    NewFacebookManager.getINSTANCE().logout()
                } else {
                    EventBus.getInstance().post(OnLogoutDoneEvent())
                }
                MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas()
            }
        } catch (e: Exception) {
            Log.e(TAG, e, "facebook_logout failed")
        }
        if (SlitteApp.isChaynsApp()) {
            // Smart-client state is reset here so that the next login probes the servers again
            // from index 0.
            Preferences.setPreference(SlitteApp.appContext, "PREF_DAVID3_AVAILABLE", false)
            smartClientStatus = SmartClientStatus.NOT_SET
            serverIndex = 0
            badgesText = null
            SlitteApp.setDefaultServer(null)
            val activity = SlitteActivity.instance
            activity?.closeBadgesSocket()

            // A missing client is built first only so that signOut can be called; afterwards the
            // field is cleared.
            if(SlitteApp.isGooglePlayServicesAvailable) {
                //Google-Logout
                try {
                    if (mGoogleSignInClient == null) initializeGoogleClient()
                    mGoogleSignInClient!!.signOut()
                    mGoogleSignInClient = null
                } catch (e: Exception) {
                    Log.e(TAG, e, "google_logout failed")
                }
            }

            //Microsoft-Logout
            initializeAzureClient(LogoutAzureCallback(this))

            //Amazon-Logout
            try {
                // Amazon sign-out needs a host activity, so it is skipped when no login activity
                // was stored.
                if (wrappActivity != null) {
                    AuthorizationManager.signOut(
                        wrappActivity,
                        LogoutAmazonListener()
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, e, "amazon_logout failed")
            }

            //Twitter-Logout
            try {
                val twitterSessionManager = TwitterCore.getInstance().sessionManager
                twitterSessionManager.clearActiveSession()
            } catch (e: Exception) {
                Log.e(TAG, e, "Twitter logout failed")
            }
        }

        // user-image löschen
        try {
            // A false return from deleteFile is logged as a failure, the same as an exception.
            if (!FileManager.deleteFile(
                    FileManager.getImagePath(
                        SlitteApp.appContext,
                        FileManager.eImageTypes.chaynsUserImage,
                        "userimage.jpg"
                    )
                )
            ) {
                Log.e(TAG, "delete_user_image failed")
            }
        } catch (e: Exception) {
            Log.e(TAG, e, "delete_user_image failed")
        }

        // Bluetooth Service stoppen
        try {
            // Bluetooth is treated as enabled unless the preference was set to false.
            val bleEnabled =
                Preferences.getPreference(SlitteApp.appContext, "PREF_ENABLE_BLUETOOTH", true)
            if (SlitteApp.isChaynsApp() && bleEnabled) {
                BlePersonFinderManager.get(wrappActivity).stopBle()
            }
        } catch (e: Exception) {
            Log.e(TAG, e, "stop_ble_personfinder failed")
        }

        // Cookies löschen
        try {
            // Cookie removal runs on its own thread, and LogoutCookieCallback receives its result.
            val removeCookiesThread = RemoveCookiesThread(LogoutCookieCallback)
            removeCookiesThread.start()
        } catch (e: Exception) {
            Log.e(TAG, e, "delete_cookies failed")
        }

        // Tokens invalidieren
        try {
            // Invalidates the tokens captured at the start of logout, long token first, in a
            // background task.
            val task = InvalidateChaynsTokenTask()
            task.execute(longToken, shortToken)
        } catch (e: Exception) {
            Log.e(TAG, e, "invalidate_chayns_token failed")
        }

        // Check ob ForceLoginActivity oder StartLoginActivity gestartet werden muss
        if (!SettingsManager.getINSTANCE().isForceLogin) {
            return
        }
        // Only when force login is configured and the main activity still exists. Outside the
        // chayns app ForceLoginActivity opens. In the chayns app StartLoginActivity opens, unless
        // one already exists, and the main activity finishes.
        val slitteActivity: Activity? = SlitteActivity.instance
        if (slitteActivity != null) {
            if (!SlitteApp.isChaynsApp()) {
                val startForceLoginActivity =
                    Intent(slitteActivity, ForceLoginActivity::class.java)
                slitteActivity.startActivity(startForceLoginActivity)
            } else {
                if (StartLoginActivity.instance == null) {
                    val startLoginActivity =
                        Intent(slitteActivity, StartLoginActivity::class.java)
                    startLoginActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startLoginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    slitteActivity.startActivity(startLoginActivity)
                    slitteActivity.finish()
                }
            }
        }
    }

    /**
     * Logs out of Facebook before asking for permissions, so each request starts from a fresh
     * Facebook session. The callback keeps the activity and callback manager.
     */
    fun requestPermissions(
        _activity: Activity?,
        _callbackManager: CallbackManager?,
        _permissions: ArrayList<String?>?
    ) {
        if (SlitteApp.appModeSettings.isDeactivateLogin) {
            return
        }
        NewFacebookManager.getINSTANCE().logout()
        NewFacebookManager.getINSTANCE().requestPermissions(
            _activity,
            _callbackManager,
            _permissions,
            RequestPermissionsCallback(
                this,
                _activity,
                _callbackManager
            )
        )
    }

    /**
     * Checks in to the Facebook place configured in the settings; CheckInCallback receives the
     * result.
     */
    fun checkIn(_activity: Activity?, _callbackManager: CallbackManager?) {
        if (SlitteApp.appModeSettings.isDeactivateLogin) {
            return
        }
        NewFacebookManager.getINSTANCE().checkIn(
            _activity,
            _callbackManager,
            SettingsManager.getINSTANCE().facebookID,
            CheckInCallback
        )
    }

    /**
     * _withMe is passed on to the friends request, and the array reaches _callback.
     */
    fun loadFBFriends(
        _activity: Activity?,
        _callbackManager: CallbackManager?,
        _callback: IValueCallback<JSONArray?>?,
        _withMe: Boolean
    ) {
        if (SlitteApp.appModeSettings.isDeactivateLogin) {
            return
        }
        NewFacebookManager.getINSTANCE().requestFriends(_activity, _callbackManager, _withMe, _callback)
    }

    /**
     * Null while no login type is stored or the short token carries no decoded data.
     */
    fun getFirstName(): String? {
        return if (tobitSession!!.loginType == null) {
            null
        } else if (tobitSession!!.shortTokenData != null) tobitSession!!.shortTokenData.firstName else null
    }

    /**
     * Only a Facebook login yields a picture; every other login type gives null.
     */
    val facebookProfilePicture: String?
        get() = if (tobitSession!!.loginType == null) {
            null
        } else if (tobitSession!!.loginType == LoginTypes.Facebook) {
            NewFacebookManager.getINSTANCE().profilePicture
        } else null

    fun getLastName(): String? {
        return if (tobitSession!!.loginType == null) {
            null
        } else if (tobitSession!!.shortTokenData != null) tobitSession!!.shortTokenData.lastName else null
    }

    /**
     * Unlike the other name getters, this one checks isLoggedIn rather than the login type.
     */
    fun getName(): String? {
        return if (!isLoggedIn) {
            null
        } else if (tobitSession!!.shortTokenData != null) tobitSession!!.shortTokenData.name else null
    }

    /**
     * This short token is sent as the Bearer token of every smart-client request.
     */
    val webToken: String?
        get() = if (tobitSession!!.loginType == null) {
            null
        } else tobitSession!!.shortToken

    val fBAccessToken: String?
        get() = if (tobitSession!!.loginType != LoginTypes.Facebook) {
            null
        } else NewFacebookManager.getINSTANCE().accessToken

    /**
     * The Facebook SDK id comes first; if it is null, the Facebook user id from the short token
     * data is used.
     */
    val fBID: String?
        get() {
            if (tobitSession!!.loginType != LoginTypes.Facebook) {
                return null
            }
            return NewFacebookManager.getINSTANCE().getID()
                ?: if (tobitSession!!.shortTokenData != null) tobitSession!!.shortTokenData.facebookUserID else null
        }

    /**
     * 0 means no login type or no short token data.
     */
    val tobitUserID: Int
        get() = if (tobitSession!!.loginType == null) {
            0
        } else if (tobitSession!!.shortTokenData != null) tobitSession!!.shortTokenData.tobitUserID else 0

    val personID: String?
        get() = if (tobitSession!!.loginType == null) {
            null
        } else if (tobitSession!!.shortTokenData != null) tobitSession!!.shortTokenData.personID else null

    val isLoggedIn: Boolean
        get() = tobitSession!!.sessionStatus == SessionStatus.LOGGED_IN

    val isFBLoggedIn: Boolean
        get() = tobitSession!!.loginType == LoginTypes.Facebook

    /**
     * Otto subscriber, registered in init. It runs the local cleanup after the provider logout: it
     * clears accounts and the badge, posts the logged-out and refresh events, forgets the saved
     * user name, starts QRCodeUpdateService and, in the chayns app, deletes bookings and stops the
     * auto-unlock handler.
     */
    @Subscribe
    fun onLogoutDoneEvent(_event: OnLogoutDoneEvent?) {
        AccountManager.getInstance().clearAccounts()
        if (SlitteActivity.instance != null) {
            SlitteActivity.instance!!.closeChaynsSiteView()
        }
        BadgeUtils.clearBadge(SlitteApp.appContext)
        EventBus.getInstance().post(OnAccountDataLoaded())
        EventBus.getInstance().post(OnLoggedOutEvent())
        EventBus.getInstance().post(OnTabsChangedEvent(false, false))
        EventBus.getInstance().post(OnChaynsIDAreaUpdateEvent())
        Preferences.setPreference<String?>(
            SlitteApp.appContext,
            "PREF_SAVED_USER_NAME",
            null
        )
        val loadingPassIntent = Intent(SlitteApp.appContext, QRCodeUpdateService::class.java)
        try {
            if (SlitteApp.appContext != null) {
                SlitteApp.appContext!!.startService(loadingPassIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (SlitteApp.isChaynsApp()) {
            try {
                if (SlitteApp.appContext != null) {
                    IWeechBookingManager.getInstance(SlitteApp.appContext).deleteBookings()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, e, "logout, delete iweeech-bookings failed")
            }
            try {
                IWeechAutoUnlockServiceHandler.getInstance().destroy()
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, e, "logout, destroy IWeechAutoUnlockService failed")
            }
        }
    }

    /**
     * Session status callback. FORCE_LOGOUT only triggers logout(false). Every other status
     * reloads app data, picking between two reload paths by the status transition. Login-specific
     * work runs only for LOGGED_IN: user data, accounts, saved name, Bluetooth, QR service and the
     * smart-client probe.
     */
    override fun onLogin(
        newStatus: SessionStatus,
        oldStatus: SessionStatus,
        msg: String
    ) {
        // The flag is set only when the session reports this exact message, compared without case.
        if (msg.equals("ShortToken renewed successfully", ignoreCase = true)) {
            isAccessTokenRenewed = true
        }
        val appContext = SlitteApp.appContext
        try {
            if (newStatus == SessionStatus.LOGGED_IN) {
                appContext!!.startService(
                    SlitteDataService.DataIntentFactory.createDataRequestIntent(
                        Globals.eDataTypes.PushRegistration
                    )
                )
                if (SlitteApp.isChaynsApp()) {
                    // This call and the later one at the status change both go to
                    // checkSmartClientStatus. The second returns early because the first already
                    // moved the status away from NOT_SET.
                    checkSmartClientStatus(false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (newStatus == SessionStatus.FORCE_LOGOUT) { // force logout
            logout(false)
        } else {
            if (newStatus == SessionStatus.LOGGED_IN) { // logged in
                if (oldStatus != newStatus) {
                    try {
                        val data =
                            LogstashData().add("msg", msg).add("provider", provider)
                        if (personID != null) {
                            data.personId = personID!!
                        } else {
                            data.add("PersonId", null)
                        }
                        Log.i(TAG, "onLogin", data)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e(TAG, e, "onLogin Log exception")
                    }
                }
                if (SlitteApp.isChaynsApp()) {
                    tobitSession!!.requestIdToken()
                }
                // UserData laden
                try {
                    appContext!!.startService(
                        SlitteDataService.DataIntentFactory.createDataRequestIntent(
                            Globals.eDataTypes.User
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                AccountManager.getInstance().loadAccountData()
                Preferences.setPreference<String?>(
                    appContext,
                    "PREF_SAVED_USER_NAME",
                    getName()
                )
                EventBus.getInstance().post(OnStartSlitteActivityEvent())
            }
            // The suffix reload runs on a real status change, except FORCE_LOGOUT to
            // NOT_LOGGED_IN. Example: NOT_LOGGED_IN to LOGGED_IN reloads suffixes. LOGGED_IN to
            // LOGGED_IN, or FORCE_LOGOUT to NOT_LOGGED_IN, reloads settings, tabs and ads.
            if (newStatus != oldStatus && (newStatus != SessionStatus.NOT_LOGGED_IN || oldStatus != SessionStatus.FORCE_LOGOUT)) {
                // SlitteData neu laden
                EventBus.getInstance().post(OnTabsChangedEvent(false, false))
                try {
                    appContext!!.startService(
                        SlitteDataService.DataIntentFactory.createDataRequestIntent(
                            Globals.eDataTypes.Suffixes, 0
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                try {
                    appContext!!.startService(
                        SlitteDataService.DataIntentFactory.createDataRequestIntent(
                            Globals.eDataTypes.Settings
                        )
                    )
                    appContext.startService(
                        SlitteDataService.DataIntentFactory.createDataRequestIntent(
                            Globals.eDataTypes.Tabs
                        )
                    )
                    appContext.startService(
                        SlitteDataService.DataIntentFactory.createDataRequestIntent(
                            Globals.eDataTypes.ADS
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Marks the data as requested for the splash screen before the full data request
            // starts.
            SlitteApp.setIsSplashscreenGetSlitteData(true)
            try {
                appContext!!.startService(
                    SlitteDataService.DataIntentFactory.createDataRequestIntent(
                        Globals.eDataTypes.All
                    )
                )
                appContext.startService(Intent(appContext, SlitteDataService::class.java))
                appContext.startService(
                    SlitteDataService.DataIntentFactory.createDataRequestIntent(
                        Globals.eDataTypes.Tabs
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // QR Chayns-Ticket Service starten
            if (newStatus == SessionStatus.LOGGED_IN) {
                val loadingPassIntent = Intent(appContext, QRCodeUpdateService::class.java)

                try {
                    appContext!!.startService(loadingPassIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // SUCCESS is posted for any status change, including a change to NOT_LOGGED_IN.
            // ALREADY_LOGGED_IN is posted only when LOGGED_IN is reported again.
            if (newStatus != oldStatus) {
                EventBus.getInstance().post(OnLoggedInEvent(TobitLoginCall.STATES.SUCCESS))
                if (newStatus == SessionStatus.LOGGED_IN) {
                    if (SlitteApp.isChaynsApp()) {
                        val bleEnabled = Preferences.getPreference(
                            appContext,
                            "PREF_ENABLE_BLUETOOTH",
                            true
                        )
                        if (bleEnabled) {
                            // Bluetooth Service starten
                            try {
                                // wrappActivity may be null here; BlePersonFinderManager.get
                                // receives it as it is.
                                BlePersonFinderManager.get(wrappActivity).startBle()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        checkSmartClientStatus(false)
                    }
                }
            } else if (newStatus == SessionStatus.LOGGED_IN) {
                EventBus.getInstance().post(OnLoggedInEvent(TobitLoginCall.STATES.ALREADY_LOGGED_IN))
            }
        }
    }

    /**
     * Runs only for a logged-in user and only while the status is NOT_SET; force resets the status
     * first. The 1-second timeouts and serverStatusInterceptor mean that SmartClientStatusCallback
     * sees a 503 for any failed reply.
     */
    fun checkSmartClientStatus(force: Boolean) {
        if (!isLoggedIn) {
            return
        }
        if (force) {
            smartClientStatus = SmartClientStatus.NOT_SET
        }
        if (smartClientStatus != SmartClientStatus.NOT_SET) {
            return
        }
        serverStatusRequest = Request.Builder()
            .url(SlitteApp.serverUrl("https://webapi.vendor.example/DavidAdministration/WebAccess/all"))
            .header("User-Agent", SlitteApp.getDavid3UserAgent(true))
            .header("Authorization", "Bearer $webToken")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Connection", "Keep-Alive")
            .header("Keep-Alive", "timeout=10")
            .build()
        statusOkClient = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.SECONDS)
            .readTimeout(1, TimeUnit.SECONDS)
            .addInterceptor(serverStatusInterceptor)
            .build()
        // Set before enqueueing so that calls arriving while the request is in flight return at
        // the gate above.
        smartClientStatus = SmartClientStatus.REQUESTED
        statusOkClient!!.newCall(serverStatusRequest!!)
            .enqueue(SmartClientStatusCallback(this))
    }

    /**
     * Marks the smart client as unavailable and saves that in the preferences. Then it rebuilds
     * the bottom navigation, removes the smart-client fragment only while its tapp is the current
     * one, and selects the first tapp.
     */
    fun disableSmartClient() {
        smartClientStatus = SmartClientStatus.NO_SERVER
        Preferences.setPreference(SlitteApp.appContext, "PREF_DAVID3_AVAILABLE", false)
        if (SlitteActivity.instance != null) {
            SlitteActivity.instance?.setBottomNavigationItemsV2()
            if (TabManager.getINSTANCE().currentTappId == SlitteApp.appContext?.resources?.getInteger(R.integer.david3_tappid)) {
                SlitteActivity.instance?.removeSmartClientFragment()
            }
            SlitteActivity.instance?.selectFirstTapp()
        }
    }

    /**
     * Probes the server at serverIndex. A default server with a URL in serversMap replaces that
     * entry's endpoint and id. "v1.0/me" is appended directly, so an endpoint that ends in a slash
     * gives endpoint/v1.0/me. Failed replies get one retry through onIntercept.
     */
    fun checkSmartClientServer() {
        var serverUrl: String? = ""
        if (serversResponse != null && serversResponse!!.length() > 0 && serverIndex < serversResponse!!.length()) {
            mOkHttpClient = OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.MILLISECONDS)
                .readTimeout(1, TimeUnit.SECONDS)
                .addInterceptor(object : Interceptor {
                    @Throws(IOException::class)
                    override fun intercept(chain: Interceptor.Chain): Response {
                        return onIntercept(chain)
                    }
                })
                .build()
            try {
                val serverObject = serversResponse?.getJSONObject(serverIndex)
                serverId = serversResponse?.getJSONObject(serverIndex)?.getString("davidSiteId")
                serverUrl = serverObject?.getString("endpoint")
                val defaultServerId = SlitteApp.defaultServer
                if (!TextUtils.isEmpty(defaultServerId) && serversMap[defaultServerId] != null) {
                    serverUrl = serversMap[defaultServerId].toString()
                    serverId = defaultServerId
                }
                serverUrl += "v1.0/me"
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // If reading the JSON throws before an endpoint is read, the URL is still empty, and
            // the method returns without changing the status.
            if (TextUtils.isEmpty(serverUrl)) {
                return
            }
            clientServerRequest = Request.Builder()
                .url(serverUrl!!)
                .header("User-Agent", SlitteApp.getDavid3UserAgent(true))
                .header("Authorization", "Bearer $webToken")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Connection", "close")
                .header("Keep-Alive", "timeout=10")
                .build()
            smartClientStatus = SmartClientStatus.REQUESTED
            mOkHttpClient!!.newCall(clientServerRequest!!)
                .enqueue(SmartClientServerCallback(this))
        } else {
            smartClientStatus = SmartClientStatus.NO_SERVER
            Log.e("checkSmartClientServer", "No server found", logData)
        }
    }

    /**
     * Passes success through unchanged. Otherwise it rebuilds the URL from the entry at the
     * current serverIndex, or from the default server, and retries once inside the same chain. The
     * retry response replaces the first one, and serverId and clientServerRequest are updated.
     */
    @Throws(IOException::class)
    private fun onIntercept(chain: Interceptor.Chain): Response {
        var response = chain.proceed(chain.request())
        if (response.isSuccessful) {
            return response
        }
        var serverUrl = ""
        try {
            val serverObject = serversResponse?.getJSONObject(serverIndex)
            serverId = serversResponse?.getJSONObject(serverIndex)?.getString("davidSiteId")
            serverUrl = serverObject?.getString("endpoint").toString()
            val defaultServerId = SlitteApp.defaultServer
            if (!TextUtils.isEmpty(defaultServerId) && serversMap[defaultServerId] != null) {
                serverUrl = serversMap[defaultServerId].toString()
                serverId = defaultServerId
            }
            serverUrl += "v1.0/me"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val clientRequest = Request.Builder()
            .url(serverUrl)
            .header("User-Agent", SlitteApp.getDavid3UserAgent(true))
            .header("Authorization", "Bearer $webToken")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Connection", "close")
            .header("Keep-Alive", "timeout=10")
            .build()
        clientServerRequest = clientRequest
        try {
            // The failed response is closed before the retry so that its connection is released.
            response.close()
            response = chain.proceed(clientRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return response
    }

    /**
     * The session delivers the ID token through this callback; fetching it from the session is the
     * only action.
     */
    override fun onIdToken(msg: String) {
        tobitSession!!.getIdToken()
        Log.v(TAG, "id_token_received")
    }

    /**
     * Runs only while the smart client is marked available. The unread-count URL comes from the
     * server URL stored for the default server. If there is none, the method schedules itself
     * again in 5000 ms on the main looper and sends nothing, so it keeps retrying every 5 seconds
     * until a URL exists or the preference turns false.
     */
    fun updateSmartClientBadges() {
        if (!Preferences.getPreference(SlitteApp.appContext, "PREF_DAVID3_AVAILABLE", false)) {
            return
        }
        var davidUrl = if (SlitteApp.davidServersPref != null) SlitteApp.davidServersPref!![SlitteApp.defaultServer] else null
        if (!TextUtils.isEmpty(davidUrl)) {
            davidUrl += "v1.0/me/Folders/inbox?Select=unreadItemCount"
        } else {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(object : Runnable {
                override fun run() {
                    updateSmartClientBadges()
                }
            }, 5000)
        }
        if (!TextUtils.isEmpty(davidUrl)) {
            // Only well-formed URLs are requested; an invalid one is dropped without a retry.
            if (URLUtil.isValidUrl(davidUrl)) {
                mOkHttpClient = OkHttpClient.Builder()
                    .connectTimeout(2000, TimeUnit.MILLISECONDS)
                    .readTimeout(1, TimeUnit.SECONDS)
                    .build()
                badgesRequest = Request.Builder()
                    .url(davidUrl!!)
                    .header("User-Agent", SlitteApp.getDavid3UserAgent(true))
                    .header("Authorization", "Bearer $webToken")
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("Connection", "close")
                    .header("Keep-Alive", "timeout=10")
                    .build()
                mOkHttpClient!!.newCall(badgesRequest!!)
                    .enqueue(SmartClientBadgesCallback(this))
            }
        }
    }

    /**
     * Device-token status changes are accepted but ignored.
     */
    override fun onDeviceTokenLogin(
        newStatus: SessionStatus,
        oldStatus: SessionStatus,
        msg: String
    ) {
    }

    /**
     * NOT_SET is the only state in which checkSmartClientStatus sends a request. The other states
     * are set here or by the request callbacks.
     */
    enum class SmartClientStatus {
        NOT_SET, ACTIVE, INACTIVE, REQUESTED, NO_SERVER, SERVER_NOT_REACHABLE
    }

    companion object {
        @JvmField
        val TAG: String = LoginManager::class.java.name
        /**
         * Exposed to Java as instanceValue; only getInstance assigns it.
         */
        @get:JvmName("instanceValue")
        var instance: LoginManager? = null
            private set
        fun getInstance(): LoginManager? {
            if (instance == null) {
                instance = LoginManager()
            }
            return instance
        }

        //enthält DavidID-Server-URL
        val serversMap: MutableMap<String, String> = HashMap()
    }

    /**
     * Registers on the event bus before anything else, so onLogoutDoneEvent can receive events
     * from the first moment. It also removes session cookies, initialises Twitter from resource
     * keys, and finally loads and tracks the Facebook token.
     */
    init {
        EventBus.getInstance().register(this)
        // The stored login type is an ordinal into LoginTypes.values(). The default 0 selects the
        // first constant, and only Google builds a sign-in client up front.
        val loginType = LoginTypes.values()[Preferences.getPreference(SlitteApp.appContext, "LOGIN_TYPE", 0)]
        if (loginType == LoginTypes.Google) initializeGoogleClient()
        // Only a true result finishes the login activity; false leaves it open.
        loginCallback = object : LoginCallback<Boolean> {
            override fun callback(_result: Boolean?) {
                if (_result!!) {
                    finishTobitLoginActivity()
                }
            }
        }
        dataBundle = Bundle()
        if (SlitteApp.appContext != null) dataBundle.putInt(
            "locationId",
            SlitteApp.appContext!!.resources.getInteger(R.integer.locationid)
        )
        if (SlitteApp.appContext != null) {
            dataBundle.putString(
                "appVersion",
                StaticMethods.getVersionCode(SlitteApp.appContext)
                    .toString()
            )
        }
        dataBundle.putString("siteId", SlitteApp.siteID)
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.removeSessionCookies(null)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "CookieManager exception")
        }
        if (SlitteApp.appContext != null) {
            val consumerKey =
                SlitteApp.appContext!!.resources.getString(R.string.com_twitter_sdk_android_CONSUMER_KEY)
            val consumerSecret =
                SlitteApp.appContext!!.resources.getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET)
            val authConfig = TwitterAuthConfig(consumerKey, consumerSecret)
            Twitter.initialize(
                TwitterConfig.Builder(SlitteApp.appContext)
                    .logger(DefaultLogger(android.util.Log.DEBUG))
                    .twitterAuthConfig(authConfig)
                    .debug(true)
                    .build()
            )
        }
        // Successful replies pass through. Any other reply is closed and replaced by a 503 with an
        // empty body and the original code in its message. Example: a 401 becomes 503 with "Code:
        // 401".
        serverStatusInterceptor = Interceptor { chain ->
            val response = chain.proceed(chain.request())
            if (response.isSuccessful) {
                response
            } else Response.Builder()
                .code(HttpURLConnection.HTTP_UNAVAILABLE)
                .body(ResponseBody.create(null, ""))
                .protocol(Protocol.HTTP_2)
                .message("Service seems unavailable. Code: " + response.code)
                .request(chain.request())
                .build().also { response.close() }
        }
        // Runs last, after the bundle, cookies and Twitter are set up.
        initFBAccessToken()
        registerTracker()
    }
}
