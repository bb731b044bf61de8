/*
 * Hosts the web login dialog in a NewURLFragment and turns the results of native sign-in providers
 * into AuthLoginResponse objects passed to LoginManager.login. onCreate builds the dialog URL from
 * settings and an optional stored reset-password parameter, then adds the fragment. Except for a
 * reset dialog, it also makes the window untouchable until onResume's loaded callback calls
 * showLoginActivity. The live activity is published through the companion instance and guarded by
 * LoginManager.loginActivityStarted, which onCreate sets and onDestroy clears. Google and Twitter
 * results return through onActivityResult, while Instagram, PayPal and Apple results arrive as
 * EventBus events handled by the @Subscribe methods.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.widget.RelativeLayout
import android.widget.Toast

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent
import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.squareup.otto.Subscribe
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData
import com.twitter.sdk.android.core.identity.TwitterAuthClient

import java.util.ArrayList

class TobitLoginActivity : BaseFragmentWebActivity() {

    /**
     * Kept so onResume can pass the list to the web view's chaynsCalls again once they exist; null
     * until setFBPermissions is called.
     */
    private var m_Permissions: ArrayList<String>? = null
    /**
     * Set by showLoginActivity; together with resetDialogShown it decides whether
     * onBackPressedCall does anything.
     */
    private var loginDialogShown: Boolean = false
    /**
     * True when onCreate used a stored reset-password parameter; the window then stays touchable
     * from the start instead of waiting for showLoginActivity.
     */
    private var resetDialogShown: Boolean = false
    private var lastViewLayoutParams: RelativeLayout.LayoutParams? = null

    /**
     * A first back press sets this for 1000 ms; a second press inside that window sends the task
     * to the back.
     */
    private var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A second launch is finished here, before it takes instance from the first.
        if (LoginManager.getInstance()!!.loginActivityStarted) {
            finish()
            return
        }
        instance = this

        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Set only after the duplicate check above, so the flag belongs to the instance that
        // passed it.
        LoginManager.getInstance()!!.loginActivityStarted = true

        if (SettingsManager.getINSTANCE().isForceLogin) {
            supportActionBar?.hide()
        }

        // Finishing here leaves instance set to this and the flag true; onDestroy sees instance
        // === this and clears both.
        if (SettingsManager.getINSTANCE().loginDialogUrl == null) {
            finish()
            return
        }

        setContentView(R.layout.base_activity)

        SlitteApp.setStatusBarColor(this, Color.TRANSPARENT)

        var url: String = SettingsManager.getINSTANCE().loginDialogUrl

        // A pending reset-password parameter is appended once and then erased, so later launches
        // open the normal dialog. With a stored value P the URL is loginDialogUrl + P; without one
        // it is loginDialogUrl + "&initialHidden".
        if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_RESET_PASSWORD_PARAM", null) != null) {
            url = url + Preferences.getPreference(SlitteApp.getAppContext(), "PREF_RESET_PASSWORD_PARAM", null)
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_RESET_PASSWORD_PARAM", null)
            resetDialogShown = true
        } else {
            url = "$url&initialHidden"
        }

        val tab = Tab()
        tab.url = url
        tab.loadOnFirstShow = true
        tab.isHideBackgroundIcon = true
        val args = Bundle()
        args.putParcelable("TAB_ARGS_PARCEL", tab)
        args.putBoolean("TAB_WITOUT_PROGRESS_BAR", true)
        args.putBoolean("TAB_WITOUT_BACKGOUND_ICON", true)
        args.putBoolean("TAB_WITHOUT_ERROR_PAGE", true)
        args.putBoolean("TAB_WITHOUT_LONG_LOAD_TIMEOUT", true)
        args.putBoolean("TAB_WITHOUT_CODES_API", true)

        // m_urlFragment is a base-class field; every later method reaches the web view through it,
        // and most of them check it for null first.
        m_urlFragment = NewURLFragment.instantiate(SlitteApp.getAppContext()!!, NewURLFragment::class.java.name, args) as NewURLFragment
        supportFragmentManager.beginTransaction().add(R.id.llFragmentContainer, m_urlFragment!!).commit()

        // The height is set to 0 only when lastView sits in a RelativeLayout; any other params
        // type leaves it as laid out.
        val lastViewParams = findViewById<View>(R.id.lastView).layoutParams
        if (lastViewParams is RelativeLayout.LayoutParams) {
            lastViewLayoutParams = lastViewParams
            lastViewLayoutParams!!.height = 0
        }

        // Registration lets the @Subscribe provider handlers below receive login events; onDestroy
        // unregisters.
        EventBus.getInstance().register(this)

        if (!resetDialogShown) {
            // While this flag is set, touches are not delivered to this window, so the
            // still-hidden page cannot be tapped until showLoginActivity clears it.
            this.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume re-applies permissions, transparent backgrounds and no-cache mode, and
        // re-installs the loaded callback; each null check skips its step when the fragment's view
        // or web view is not yet available.
        if (m_urlFragment != null && m_urlFragment!!.webView != null && m_urlFragment!!.webView.chaynsCalls != null) {
            m_urlFragment!!.webView.chaynsCalls.setFBPermissions(m_Permissions)
        }
        if (m_urlFragment != null && m_urlFragment!!.view != null) {
            m_urlFragment!!.view!!.setBackgroundColor(Color.TRANSPARENT)
        }
        if (m_urlFragment != null && m_urlFragment!!.webView != null) {
            m_urlFragment!!.webView.setBackgroundColor(Color.TRANSPARENT)
        }

        if (m_urlFragment != null && m_urlFragment!!.webView != null && m_urlFragment!!.webView.settings != null) {
            m_urlFragment!!.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }

        if (m_urlFragment != null && m_urlFragment!!.webView != null) {
            m_urlFragment!!.webView.setWebviewLoadedCallback(object : Callback<Boolean> {
                override fun callback(loaded: Boolean) {
                    // Only a true result reveals the dialog; false leaves the window untouchable.
                    if (loaded) {
                        showLoginActivity()
                    }
                }
            })
        }

        // Forwards the resume to the Amazon request context when LoginManager holds one; onDestroy
        // drops that context.
        LoginManager.getInstance()!!.amazonRequestContext?.onResume()

        StartLoginActivity.getInstance()?.onTobitLoginActivityCreated()
    }

    /**
     * Stores the list for later resumes and applies it at once if the web view's chaynsCalls
     * already exist.
     */
    fun setFBPermissions(permissions: ArrayList<String>?) {
        m_Permissions = permissions
        if (m_urlFragment != null && m_urlFragment!!.webView != null && m_urlFragment!!.webView.chaynsCalls != null) {
            m_urlFragment!!.webView.chaynsCalls.setFBPermissions(m_Permissions)
        }
    }

    /**
     * There are three cases. If a web dialog is open, the press is posted as OnBackPressedEvent.
     * Otherwise, if StartLoginActivity is alive, its login is reset. If neither holds, a first
     * press shows the exit toast and a second within 1000 ms moves the task to the back without
     * finishing.
     */
    override fun onBackPressed() {
        val dialog = WebDialog.getInstance()
        if (dialog.isWebDialogIsShown) {
            EventBus.getInstance().post(OnBackPressedEvent())
        } else {
            val loginActivity = StartLoginActivity.getInstance()
            if (loginActivity != null) {
                loginActivity.resetLogin()
            } else {
                if (doubleBackToExitPressedOnce) {
                    this.moveTaskToBack(true)
                    return
                }
                doubleBackToExitPressedOnce = true
                Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT).show()
                val handler = Handler()
                handler.postDelayed({ doubleBackToExitPressedOnce = false }, 1000)
            }
        }
    }

    fun onBackPressedCall() {
        // Acts only after the login or reset dialog has been shown, then restarts
        // StartLoginActivity's button animation.
        if (loginDialogShown || resetDialogShown) {
            onBackPressed()
            StartLoginActivity.getInstance()?.startButtonsAnimation()
        }
    }

    /**
     * Called from the web view's loaded callback. It makes the fragment visible, restores touch,
     * and runs a script that awaits chayns.ready before calling window.setLoginVisible(true). Any
     * exception, for example from a null m_urlFragment, is printed and skips the remaining steps.
     */
    fun showLoginActivity() {
        try {
            m_urlFragment!!.view?.visibility = View.VISIBLE
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            m_urlFragment!!.webView
                    .evaluateJavascript("(async () => {await chayns.ready; window.setLoginVisible(true);})()", null)
            SlitteApp.setStatusBarColor(this, Color.TRANSPARENT)
            if (m_urlFragment != null && m_urlFragment!!.view != null) {
                m_urlFragment!!.view!!.setBackgroundColor(Color.TRANSPARENT)
            }
            m_urlFragment!!.webView.setBackgroundColor(Color.TRANSPARENT)
            loginDialogShown = true
            StartLoginActivity.getInstance()?.hideSmallWaitCursor()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun reloadWebview() {
        try {
            // A null fragment or web view makes this a no-op.
            m_urlFragment?.webView?.checkReload()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // A second launch, finished in onCreate, leaves the first one's instance and flag alone.
        if (instance !== this) {
            super.onDestroy()
            return
        }
        try {
            // Otto's unregister throws when the object was never registered, as when onCreate
            // finished early for lack of a dialog URL.
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        instance = null
        if (m_urlFragment != null && m_urlFragment!!.webView != null) {
            m_urlFragment!!.webView.destroy()
        }
        // Clearing the flag lets the next launch pass the check in onCreate.
        LoginManager.getInstance()!!.loginActivityStarted = false

        LoginManager.getInstance()!!.amazonRequestContext = null

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both checks run independently. Google results are matched by GOOGLE_RESULTCODE, while
        // Twitter results are matched by the request code of a fresh TwitterAuthClient and
        // forwarded to LoginManager's client.
        if (requestCode == GOOGLE_RESULTCODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }

        if (TwitterAuthClient().requestCode == requestCode) {
            LoginManager.getInstance()!!.twitterAuthClient!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * An account with an id token yields a Successful Google response; an account without one
     * sends nothing. On ApiException a response with a null token is sent as Canceled for
     * SIGN_IN_CANCELLED and as Error otherwise. LoginManager then logs out and the wait cursor is
     * hidden.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount?>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            if (account != null && account.idToken != null) {
                val response: AuthLoginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Google, account.idToken!!)
                response.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
                LoginManager.getInstance()!!.login(response)
            }
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            val response: AuthLoginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Google, null)
            response.setError(e.message)
            if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                response.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
            } else {
                response.loginState = AuthProvidersLoginCall.LoginStates.Error.value
            }
            LoginManager.getInstance()!!.login(response)
            LoginManager.getInstance()!!.logout(false)
            StartLoginActivity.getInstance()?.hideSmallWaitCursor()
            Log.v(TAG, "handleSignInResult:check Google Client ID", LogData().add("ex", e))
        }
    }

    /**
     * Instagram, PayPal and Apple handlers share one shape: the event's access code becomes the
     * authorization code with a fixed redirect URI, and canceled maps to Canceled, otherwise
     * Successful. No token is set.
     */
    @Subscribe
    fun onInstagramLoginDone(_event: OnInstaLoggedInEvent) {
        val response: AuthLoginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Instagram, null)
        response.setAuthorizationCode(_event.accessCode)
        response.setRedirectURI("https://login.platform.example/redirect/v3/index.html")
        response.loginState = if (_event.canceled) AuthProvidersLoginCall.LoginStates.Canceled.value else AuthProvidersLoginCall.LoginStates.Successful.value
        LoginManager.getInstance()!!.login(response)
    }

    @Subscribe
    fun onPayPalLoginDone(_event: OnPaypalLoggedInEvent) {
        val response: AuthLoginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.PayPal, null)
        response.setAuthorizationCode(_event.accessCode)
        response.setRedirectURI("https://login.platform.example/redirect/v3/index.html")
        response.loginState = if (_event.canceled) AuthProvidersLoginCall.LoginStates.Canceled.value else AuthProvidersLoginCall.LoginStates.Successful.value
        LoginManager.getInstance()!!.login(response)
    }

    @Subscribe
    fun onAppleLoginDone(_event: OnAppleLoggedInEvent) {
        val response: AuthLoginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Apple, null)
        response.setAuthorizationCode(_event.accessCode)
        // Apple uses a different redirect URI from Instagram and PayPal.
        response.setRedirectURI("https://auth.vendor.example/v2/redirect/apple")
        response.loginState = if (_event.canceled) AuthProvidersLoginCall.LoginStates.Canceled.value else AuthProvidersLoginCall.LoginStates.Successful.value
        LoginManager.getInstance()!!.login(response)
    }

    /**
     * Replaces the callback that onResume installed; m_urlFragment must exist.
     */
    fun setWebviewLoadedCallback(callback: Callback<Boolean>?) {
        m_urlFragment!!.webView.setWebviewLoadedCallback(callback)
    }

    /**
     * False while the fragment or web view is missing.
     */
    val isWebviewLoading: Boolean
        get() {
            return m_urlFragment != null && m_urlFragment!!.webView != null && m_urlFragment!!.webView.isWebViewLoading
        }

    // true when loading has finished with an error or nothing but a blank page was loaded
    val isWebviewUnableToLoad: Boolean
        get() = !isWebviewLoading && (m_urlFragment!!.webView.didWebViewLoadErrorOccur() || m_urlFragment!!.webView.url
                    == "about:blank")

    /**
     * instance is set in onCreate and cleared only by the same activity's onDestroy. The JvmName
     * renames the property getter so it does not clash with getInstance() on the JVM.
     */
    companion object {
        @get:JvmName("instanceValue")
        var instance: TobitLoginActivity? = null
            private set

        fun getInstance(): TobitLoginActivity? = instance

        val TAG = TobitLoginActivity::class.java.name

        const val INTENT_EXTRA_PERMISSIONS = "INTENT_EXTRA_PERMISSIONS"
        const val INTENT_EXTRA_LOGIN_TYPE_FACEBOOK = "INTENT_EXTRA_LOGIN_TYPE_FACEBOOK"
        const val INTENT_EXTRA_LOGIN_TYPE_TOBIT = "INTENT_EXTRA_LOGIN_TYPE_TOBIT"
        const val INTENT_EXTRA_SHOW_DIALOG = "INTENT_EXTRA_SHOW_DIALOG"

        // Request code compared in onActivityResult to pick out Google sign-in results; as a
        // mutable @JvmField it can be reassigned from Java.
        @JvmField
        var GOOGLE_RESULTCODE = 9002
    }
}
