package com.Renrivo.android.slitte

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.c2dm.C2DMMessageManager
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.gson.Gson
import com.squareup.otto.Subscribe
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData

/**
 * Shows one tapp (EXTRA_TAB) alone, filling the screen, in a NewURLFragment. While it is in front
 * the pushes that arrive for its tapp go to its page.
 */
open class ExclusiveActivity : AppCompatActivity() {

    var m_urlFragment: NewURLFragment? = null
    var tab: Tab? = null

    /** Takes the pushes of the notification bus (EventBus.getNotificationInstance) while registered. */
    val m_busEventListener: Any = object {
        @Subscribe
        fun onPush(push: JsonPushEventModel) {
            val webView = m_urlFragment?.webView
            if (push.tappId != tab?.tappID || webView == null) {
                // Another tapp's push waits for that tapp's view.
                C2DMMessageManager.getInstance().addGroupedNotification(push.tappId.toString(), push)
                return
            }
            webView.evaluateJavascript(
                "var chaynsEventPush = new CustomEvent('chaynsPush',{bubbles: true});" +
                        "if (typeof chaynsEventPush != 'undefined')" +
                        "{chaynsEventPush.chaynsData = " + Gson().toJson(push) + ";" +
                        "window.dispatchEvent(chaynsEventPush);}", null
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = R.id.flExclusiveTapp
        setContentView(container)

        tab = intent.getParcelableExtra(EXTRA_TAB)
        val t = tab
        if (t == null) {
            Log.w(TAG, "no tapp to show", LogData().add("extras", intent.extras?.keySet()))
            finish()
            return
        }
        m_urlFragment = supportFragmentManager.findFragmentById(R.id.flExclusiveTapp) as? NewURLFragment
        if (m_urlFragment == null) {
            t.setLoadOnFirstShow(true)
            val fragment = TabManager.createViewFragment(t) as NewURLFragment
            m_urlFragment = fragment
            supportFragmentManager.beginTransaction().add(R.id.flExclusiveTapp, fragment).commitNow()
        }
    }

    override fun onResume() {
        super.onResume()
        EventBus.getNotificationInstance().register(m_busEventListener)
    }

    override fun onStop() {
        super.onStop()
        try {
            EventBus.getNotificationInstance().unregister(m_busEventListener)
        } catch (e: IllegalArgumentException) {
            // not registered (a subclass may have taken it off already)
        }
    }

    companion object {
        private val TAG = ExclusiveActivity::class.java.name

        /** The tapp to show (Parcelable Tab). */
        const val EXTRA_TAB = "EXCLUSIVE_TAB"
    }
}
