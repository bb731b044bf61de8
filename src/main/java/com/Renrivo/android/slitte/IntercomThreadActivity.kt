/*
 * Hosts a stack of IntercomThreadFragment views in one container, each keyed by the view id that
 * arrives in the INTERCOM_BUNDLE extra of the launching or a later intent. addFragment either
 * reshows the fragment already holding that tag through showFragment, or creates a new one, hides
 * the previous one and records in OPENED_FROM which view opened it. Back navigation and
 * removeLastView follow that OPENED_FROM chain backwards through showFragment, and when the chain
 * runs out resumeToMain brings SlitteActivity to the front. closeCallback builds the close
 * message, merged with any closeParams stored by removeLastView, and delivers it to SlitteActivity
 * or to a fragment's web view. showFragment commits at once when the activity is resumed;
 * otherwise it parks the transaction in fragmentTransaction for onPostResume.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall.CloseInternalURLCallData
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.fragments.IntercomThreadFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.WebDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.squareup.otto.Subscribe
import com.tobit.utilities.logger.Log

class IntercomThreadActivity : AppCompatActivity() {

    /**
     * Used for every fragment transaction here; addFragment assigns it lazily because onCreate
     * calls addFragment before it sets this field.
     */
    private var m_fragmentManager: FragmentManager? = null
    /**
     * A showFragment transaction built while the activity was not resumed; onPostResume commits
     * and clears it, and a later resumed showFragment drops it by setting null.
     */
    private var fragmentTransaction: FragmentTransaction? = null
    /**
     * Fragments created by addFragment or found by tag, keyed by view id; setFragmentsColorMode
     * walks these values.
     */
    private var threadFragments: HashMap<String?, IntercomThreadFragment?>? = null
    /**
     * The visible thread fragment; its openedFromTag names the fragment to return to.
     */
    private var threadFragment: IntercomThreadFragment? = null

    private var intercomBundle: Bundle? = null

    /**
     * Close data set by removeLastView; the next closeCallback merges it into its message and then
     * clears it, so it applies to one close only.
     */
    private var closeParams: CloseInternalURLCallData? = null

    /**
     * False before the first fragment is placed and again after resumeToMain; while false,
     * transitions run without animation and no OPENED_FROM link to a previous view is recorded.
     */
    var isShown = false


    private var subTitleColor: Int = 0
    private var mainColor: Int = 0

    private var actionBarView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intercom_thread)
        instance = this
        threadFragments = HashMap()

        // Status bar styling needs API 23; the text-colour flag is true in dark mode, judged by
        // the system or SlitteActivity's location mode when isChaynsApp, else by ColorManager's
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (SlitteApp.isChaynsApp) {
                SlitteApp.setStatusBarColor(this, Color.WHITE)
            } else {
                SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().tappBackground)
            }
            SlitteApp.setStatusBarTextColor(
                this,
                (SlitteApp.isChaynsApp && (SlitteApp.isDarkModeOn(this) || SlitteActivity.instance?.locationColorMode == ColorManager.MODE.DARK)) || (!SlitteApp.isChaynsApp && ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK)
            )
        }

        // A missing extra gives null, and addFragment then returns without adding anything.
        intercomBundle = intent.getBundleExtra(INTERCOM_BUNDLE)

        addFragment(intercomBundle)
        m_fragmentManager = supportFragmentManager

        // Registration lets onLoggedOutEvent receive logouts; a failure is only printed.
        try {
            EventBus.getInstance().register(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Targets only the current fragment's NewURLFragment; the change is posted to the view, so it
     * runs after work already queued there.
     */
    fun pullToRefresh(enable: Boolean) {
        if (threadFragment == null) {
            return
        }
        if (threadFragment!!.newUrlFragment is NewURLFragment) {
            val fragment = threadFragment!!.newUrlFragment as NewURLFragment?
            if (fragment!!.refreshableView != null) {
                val refreshableView = fragment.refreshableView
                refreshableView!!.post { refreshableView.isEnabled = enable }
            }
        }
    }

    /**
     * A bundle without VIEW_ID counts as an update of the visible view: it is accepted only when
     * its WV_TAG parcelable is the same object as the current web view's tag, and it then reuses
     * the current fragment's tag.
     */
    fun addFragment(bundle: Bundle?) {
        val contentViewId = R.id.fragment_container
        var viewId: String? = null
        if (m_fragmentManager == null) {
            m_fragmentManager = supportFragmentManager
        }
        if (bundle == null) {
            return
        }
        var webViewTag: Any? = null
        if (bundle.getString(VIEW_ID) == null) {
            if (threadFragment == null) {
                return
            }
            if (threadFragment!!.newUrlFragment !is NewURLFragment) {
                return
            }
            val fragment = threadFragment!!.newUrlFragment as NewURLFragment?
            if (fragment!!.webView != null) {
                webViewTag = fragment.webView!!.tag
            }
            // Reference comparison, so an equal but different object is rejected; a web view
            // without a tag and a bundle without WV_TAG are both null and pass.
            if (webViewTag !== bundle.getParcelable<Parcelable>(WV_TAG)) {
                return
            }
            viewId = threadFragment!!.tag
        } else {
            viewId = bundle.getString(VIEW_ID)
        }
        val finalViewId = viewId
        // runOnUiThread runs the block at once when already on the UI thread, otherwise queues it
        // there.
        runOnUiThread {
            val transaction = m_fragmentManager?.beginTransaction()
            val newFragment = m_fragmentManager?.findFragmentByTag(finalViewId)
            // A fragment with this tag already exists, so it is reshown by showFragment with its
            // own transaction; the one begun above stays empty on this path.
            if (newFragment != null) {
                addFragmentToList(newFragment, finalViewId)
                showFragment(finalViewId, bundle)
            } else {

                // With REPLACE_STACK the new view inherits the current view's opener and takes its
                // place; otherwise a visible current view becomes the opener. Example: A opened B;
                // adding C with REPLACE_STACK gives C OPENED_FROM=A, so back from C returns to A.
                if (threadFragment != null && bundle.getBoolean(REPLACE_STACK, false)) {
                    bundle.putString(OPENED_FROM, threadFragment!!.openedFromTag)
                } else if (threadFragment != null && threadFragment!!.viewId != null && isShown) {
                    bundle.putString(OPENED_FROM, threadFragment!!.viewId)
                }
                if (isShown) {
                    transaction?.setCustomAnimations(
                        R.anim.thread_slide_in_from_right, R.anim.thread_slide_out_to_left
                    )
                } else {
                    transaction?.setCustomAnimations(0, 0)
                }
                this.isShown = true

                // Sends a close with replace=true to the opener's web view before the new view
                // replaces the current one.
                if (bundle.getBoolean(REPLACE_STACK, false)) {
                    closeCallback(true, bundle.getString(OPENED_FROM, null))
                }

                // Holds the outgoing fragment so it can be hidden once the new one is added; the
                // local threadFragment below shadows the field.
                val fragment = threadFragment
                val threadFragment = Fragment.instantiate(
                    SlitteApp.appContext!!,
                    IntercomThreadFragment::class.java.name, bundle
                ) as IntercomThreadFragment
                this.threadFragment = threadFragment

                transaction?.add(contentViewId, this.threadFragment!!, finalViewId)

                // Each new view goes on the fragment back stack.
                transaction?.addToBackStack(null)
                if (fragment != null)
                    transaction?.hide(fragment)
                threadFragments!![finalViewId] = this.threadFragment
            }
            try {
                transaction?.commit()
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, e, "addFragment exception")
            }
        }
    }

    /**
     * Only thread fragments are tracked, and an existing entry for the view id is kept, not
     * overwritten.
     */
    private fun addFragmentToList(newFragment: Fragment, finalViewId: String?) {
        if (newFragment is IntercomThreadFragment) {
            if (threadFragments == null) {
                return
            }
            val containsKey = threadFragments!!.keys.any { it == finalViewId }
            if (!containsKey) {
                threadFragments!![finalViewId] = newFragment
            }
        }
    }

    /**
     * Pushes the colour mode to every tracked fragment; an exception from any of them ends the
     * loop and is logged.
     */
    fun setFragmentsColorMode(isDarkMode: Boolean) {
        try {
            if (threadFragments == null) {
                return
            }
            for (f in threadFragments!!.values) {
                f!!.setDarkModeOnly(isDarkMode)
                f.updateHeaderColor()
                f.reloadColorMode()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "setFragmentsColorMode exception")
        }
    }

    private fun isActivityAtLeastResumed(): Boolean {
        return lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    /**
     * Animation choice: none before anything is shown, slide in from the left for back navigation
     * (null bundle, as from removeLastView), slide in from the right for a forward reshow.
     */
    private fun showFragment(fragmentTag: String?, bundle: Bundle?) {
        val transaction = m_fragmentManager?.beginTransaction()
        if (!isShown) {
            transaction?.setCustomAnimations(0, 0)
        } else if (bundle == null) {
            transaction?.setCustomAnimations(R.anim.thread_slide_in_from_left, R.anim.thread_slide_out_to_right)
        } else {
            transaction?.setCustomAnimations(R.anim.thread_slide_in_from_right, R.anim.thread_slide_out_to_left)
        }

        val fragmentsToRemove = ArrayList<Fragment>()
        if (m_fragmentManager != null && m_fragmentManager!!.fragments != null) {
            for (fragment in m_fragmentManager!!.fragments) {
                // Tags match case-insensitively; the match becomes current and every other
                // fragment is queued to be hidden and, if a thread fragment, deactivated.
                if (fragment.tag != null && fragment.tag.equals(fragmentTag, ignoreCase = true)) {
                    // Same opener rule as in addFragment: REPLACE_STACK inherits the old opener,
                    // otherwise a different visible current fragment becomes the opener.
                    val lastViewid: String? = if (threadFragment != null && bundle != null && bundle.getBoolean(REPLACE_STACK, false)) {
                        threadFragment!!.openedFromTag
                    } else if (threadFragment != null && fragment !== threadFragment && isShown) {
                        threadFragment!!.viewId
                    } else {
                        null
                    }
                    isShown = true

                    val replaceStack = bundle != null && bundle.getBoolean(REPLACE_STACK, false)
                    if (replaceStack) {
                        closeCallback(true, lastViewid)
                    }

                    // Assumes the fragment holding this tag is an IntercomThreadFragment; a
                    // different type would throw here.
                    threadFragment = fragment as IntercomThreadFragment

                    if (bundle != null) {
                        if (!TextUtils.isEmpty(lastViewid)) {
                            bundle.putString(OPENED_FROM, lastViewid)
                        }
                        if (threadFragment != null) {
                            threadFragment!!.updateContentView(bundle)
                        }
                    }
                    // A forward reshow refreshes content and header from the bundle; a back
                    // navigation only reactivates the fragment.
                    if (threadFragment != null && bundle != null) {
                        threadFragment!!.updateHeader(bundle)
                    } else if (threadFragment != null) {
                        threadFragment!!.fireOnActivateCallback(true)
                    }

                    // On back navigation, closeCallback with the target's tag delivers the close
                    // to threadFragment, which by now is the reshown fragment.
                    if (bundle == null && !replaceStack) {
                        closeCallback(false, fragmentTag)
                    }

                    if (threadFragment != null) {
                        threadFragment!!.updateHeaderColor()
                    }
                    transaction?.show(fragment)
                    // A detached fragment needs attach as well as show to get its view back.
                    if (fragment.isDetached) {
                        transaction?.attach(fragment)
                    }
                } else {
                    fragmentsToRemove.add(fragment)
                    if (fragment is IntercomThreadFragment) {
                        fragment.fireOnActivateCallback(false)
                    }
                }
            }
        }
        // Outgoing fragments get onViewChange(false) unless their state is false or they lie on
        // the new current fragment's OPENED_FROM chain. Example: with chain A←B←C, showing C
        // leaves A and B alone but notifies an unrelated D.
        for (fragment in fragmentsToRemove) {
            if (fragment is IntercomThreadFragment && threadFragment != null && fragment.isOnViewChangeState != false && !isFragmentInStack(
                    fragment,
                    threadFragment!!
                )
            ) {
                fragment.onViewChange(false, null)
            }
            transaction?.hide(fragment)
        }
        // Commit now when resumed, otherwise defer the commit to onPostResume
        if (isActivityAtLeastResumed()) {
            fragmentTransaction = null
            transaction?.commit()
        } else {
            fragmentTransaction = transaction
        }
    }

    /**
     * Walks the OPENED_FROM chain upward from currentFragment, matching by viewId; it stops when a
     * link is empty or its tag finds no thread fragment.
     */
    private fun isFragmentInStack(
        checkFragment: IntercomThreadFragment,
        currentFragment: IntercomThreadFragment
    ): Boolean {
        if (currentFragment.viewId == checkFragment.viewId) {
            return true
        }
        val openedFromTag = currentFragment.openedFromTag
        if (TextUtils.isEmpty(openedFromTag)) {
            return false
        }
        val fragment = m_fragmentManager?.findFragmentByTag(openedFromTag)
        return fragment is IntercomThreadFragment && isFragmentInStack(
            checkFragment,
            fragment
        )
    }

    /**
     * Sends {"data":{...,"replace":replace}}; when closeParams carries data, its fields are copied
     * through a Gson round trip and replace is added or overwritten.
     */
    private fun closeCallback(replace: Boolean, customCloseTag: String?) {
        val jsonObject = JsonObject()
        val dataObject = JsonObject()
        try {
            dataObject.addProperty("replace", replace)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (closeParams != null && closeParams!!.data != null) {
            val gson = Gson()
            val closeElement = JsonParser.parseString(gson.toJson(closeParams!!.data))
            val closeCallbackJSONObject = closeElement.asJsonObject
            closeCallbackJSONObject.addProperty("replace", replace)

            jsonObject.add("data", closeCallbackJSONObject)
        } else {
            jsonObject.add("data", dataObject)
        }

        // The round trip through CloseInternalURLCallData keeps only the fields that class maps.
        val data =
            Gson().fromJson(Gson().toJson(jsonObject), CloseInternalURLCallData::class.java)

        // replace=true is delivered only while a current fragment exists: to SlitteActivity
        // without a tag, else to the web view of the fragment with that tag. replace=false goes to
        // SlitteActivity without a tag, else to the current fragment's web view, not looked up by
        // tag.
        if (replace) {
            if (threadFragment != null) {
                if (TextUtils.isEmpty(customCloseTag)) {
                    SlitteActivity.instance?.sendCommunicationCallback(Gson().toJson(data))
                } else {
                    sendThreadCallback(Gson().toJson(data), customCloseTag!!)
                }
            }
        } else {
            if (TextUtils.isEmpty(customCloseTag)) {
                if (data != null) {
                    SlitteActivity.instance?.sendCommunicationCallback(Gson().toJson(data))
                }
            } else {
                if (data != null) {
                    val fragment = if (threadFragment != null && threadFragment!!.newUrlFragment is NewURLFragment) {
                        threadFragment!!.newUrlFragment as NewURLFragment?
                    } else {
                        null
                    }
                    fragment?.webView?.closeCommunicationViewFired(Gson().toJson(data))
                }
            }
        }
        // Cleared after every call, whichever branch ran.
        closeParams = null
    }

    /**
     * Delivers to the first fragment whose tag matches case-insensitively, and only if it holds a
     * NewURLFragment web view.
     */
    private fun sendThreadCallback(callbackMessage: String, viewId: String) {
        if (m_fragmentManager == null || m_fragmentManager!!.fragments == null) {
            return
        }
        for (f in m_fragmentManager!!.fragments) {
            if (f.tag != null && f.tag.equals(viewId, ignoreCase = true)) {
                val fragment = if (f is IntercomThreadFragment && f.newUrlFragment is NewURLFragment) {
                    f.newUrlFragment as NewURLFragment?
                } else {
                    null
                }
                fragment?.webView?.closeCommunicationViewFired(callbackMessage)
                break
            }
        }
    }

    /**
     * A web view that registered DISABLE_BACK_NAVIGATION consumes the press: its callback fires
     * with null and nothing else happens. Otherwise the event is posted and the current fragment
     * handles back; super is not called, so the fragment back stack is not popped here.
     */
    override fun onBackPressed() {
        if (threadFragment != null && threadFragment!!.newUrlFragment is NewURLFragment) {
            val fragment = threadFragment!!.newUrlFragment as NewURLFragment?
            val webView = fragment?.webView
            if (webView != null && webView.chaynsCalls != null && webView.chaynsCalls.hasCallback(
                    ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION
                )
            ) {
                webView.chaynsCalls.getCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION)
                    .callback(null)
                return
            }
        }
        try {
            EventBus.getInstance().post(OnBackPressedEvent())
        } catch (ignored: Exception) {
        }

        if (threadFragment != null) {
            threadFragment!!.onBack()
            intercomBundle?.remove(POP_BACKSTACK)
        } else {
            resumeToMain()
        }
    }

    /**
     * Steps back to the opener of the current view; closeParams is stored first so the close sent
     * by showFragment or resumeToMain carries it.
     */
    fun removeLastView(data: CloseInternalURLCallData?) {
        val openedFromTag = threadFragment?.openedFromTag

        closeParams = data

        if (TextUtils.isEmpty(openedFromTag)) {
            resumeToMain()
            return
        }
        // Cleared before showFragment so its opener lookup yields null and the matched fragment
        // becomes current.
        threadFragment = null
        showFragment(openedFromTag, null)
    }

    /**
     * Deactivates the current view, then on the UI thread sends a tagless close (to
     * SlitteActivity) and brings SlitteActivity forward with RESUME_FROM_THREADS; the block is
     * skipped once instance is null after onDestroy.
     */
    fun resumeToMain() {
        isShown = false
        if (threadFragment != null) {
            threadFragment!!.onViewChange(false, null)
            threadFragment!!.fireOnActivateCallback(false)
        }

        runOnUiThread {
            if (instance != null) {
                threadFragment = null
                val main = Intent(this, SlitteActivity::class.java)
                main.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                main.putExtra(RESUME_FROM_THREADS, true)
                closeCallback(false, null)
                startActivity(main)
            }
        }
    }

    /**
     * A reused activity receives later views here, and they go through the same addFragment path
     * as in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        intercomBundle = intent.getBundleExtra(INTERCOM_BUNDLE)
        super.onNewIntent(intent)
        addFragment(intercomBundle)
    }

    /**
     * The current fragment is reactivated when the activity comes back from stopped and
     * deactivated in onStop.
     */
    override fun onRestart() {
        if (threadFragment != null) {
            threadFragment!!.fireOnActivateCallback(true)
        }
        super.onRestart()
    }

    override fun onStop() {
        if (threadFragment != null) {
            threadFragment!!.fireOnActivateCallback(false)
        }
        super.onStop()
    }

    override fun onResume() {
        overridePendingTransition(R.anim.thread_slide_in_from_right, R.anim.thread_slide_out_to_left)
        super.onResume()
    }

    /**
     * Commits a transaction that showFragment deferred while the activity was not resumed.
     */
    override fun onPostResume() {
        super.onPostResume()
        if (fragmentTransaction != null) {
            fragmentTransaction!!.commit()
            fragmentTransaction = null
        }
    }

    fun setBundle(bundle: Bundle?) {
        setBundle(bundle, false)
    }

    /**
     * Stores the bundle as the current intercom bundle and adds its view only when asked to.
     */
    fun setBundle(bundle: Bundle?, addFragment: Boolean) {
        intercomBundle = bundle
        if (addFragment) {
            addFragment(bundle)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Results are forwarded to SlitteActivity's file selection handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SlitteActivity.instance?.handleSelectFileActivityResult(requestCode, resultCode, data)
    }

    /**
     * Closing this activity also resets WebDialog's dialogs.
     */
    override fun finish() {
        super.finish()
        val webDialog = WebDialog.getInstance()
        webDialog?.resetWebDialogs()
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
    }

    /**
     * Clears the static reference so resumeToMain and other callers stop using a destroyed
     * activity.
     */
    override fun onDestroy() {
        instance = null
        try {
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * Logging out finishes whichever instance is live.
     */
    @Subscribe
    fun onLoggedOutEvent(event: OnLoggedOutEvent?) {
        instance?.finish()
    }

    companion object {
        /**
         * Bundle keys shared with the fragments; INTERCOM_BUNDLE and VIEW_ID are var, not const,
         * so they can be reassigned.
         */
        var INTERCOM_BUNDLE = "INTERCOM_BUNDLE"
        @JvmField
        var VIEW_ID = "VIEW_ID"
        const val INTERCOM_HEADER = "INTERCOM_HEADER"
        const val TAPP_ICON = "TAPP_ICON"
        const val CALLBACK = "CALLBACK"
        const val VIEW_URL = "VIEW_URL"
        const val ON_VIEW_CHANGE = "ON_VIEW_CHANGE"
        const val SHADOW_VISIBLE = "SHADOW_VISIBLE"
        const val WV_TAG = "WV_TAG"

        /**
         * The live activity, set in onCreate and cleared in onDestroy; only this class can assign
         * it.
         */
        var instance: IntercomThreadActivity? = null
            private set
        const val REPLACE_STACK = "REPLACE_STACK"
        const val OPENED_FROM = "OPENED_FROM"
        const val ON_BACK = "ON_BACK"
        val TAG: String = IntercomThreadActivity::class.java.name
        const val POP_BACKSTACK = "POP_BACKSTACK"
        const val RESUME_FROM_THREADS = "RESUME_FROM_THREADS"
        const val CUSTOM_CONTENT = "CUSTOM_CONTENT"
    }
}
