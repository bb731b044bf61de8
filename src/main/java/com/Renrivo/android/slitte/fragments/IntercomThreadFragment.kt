package com.Renrivo.android.slitte.fragments

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.Renrivo.android.slitte.IntercomThreadActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * One view of IntercomThreadActivity's stack: a header (INTERCOM_HEADER) over the page of VIEW_URL
 * in a NewURLFragment. The page's functions given as CALLBACK, ON_VIEW_CHANGE and ON_BACK are told
 * when the view is activated, shown or hidden, and when Back is pressed.
 */
class IntercomThreadFragment : Fragment() {

    var newUrlFragment: Fragment? = null
        private set

    val viewId: String?
        get() = arguments?.getString(IntercomThreadActivity.VIEW_ID)

    val openedFromTag: String?
        get() = arguments?.getString(IntercomThreadActivity.OPENED_FROM)

    /** The visibility last told to the page through ON_VIEW_CHANGE; null before the first. */
    var isOnViewChangeState: Boolean? = null
        private set

    private var darkModeOnly = false
    private var tvHeader: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(requireContext())
        root.orientation = LinearLayout.VERTICAL
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, resources.displayMetrics).toInt()
        tvHeader = TextView(requireContext()).apply { setPadding(padding, padding, padding, padding) }
        root.addView(tvHeader)
        val content = FrameLayout(requireContext())
        content.id = View.generateViewId()
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        arguments?.let { updateHeader(it) }
        updateHeaderColor()

        val tab = Tab()
        tab.url = arguments?.getString(IntercomThreadActivity.VIEW_URL)
        tab.text = arguments?.getString(IntercomThreadActivity.INTERCOM_HEADER)
        tab.setLoadOnFirstShow(true)
        val args = Bundle()
        args.putParcelable("TAB_ARGS_PARCEL", tab)
        newUrlFragment = Fragment.instantiate(requireContext(), NewURLFragment::class.java.name, args)
        childFragmentManager.beginTransaction().add(content.id, newUrlFragment!!).commit()
        return root
    }

    /** The view is shown again with a new bundle: its page follows a changed VIEW_URL. */
    fun updateContentView(bundle: Bundle) {
        val url = bundle.getString(IntercomThreadActivity.VIEW_URL)
        val changed = url != null && url != arguments?.getString(IntercomThreadActivity.VIEW_URL)
        arguments?.putAll(bundle)
        if (changed) {
            (newUrlFragment as? NewURLFragment)?.webView?.loadUrl(url!!)
        }
    }

    fun updateHeader(bundle: Bundle) {
        val header = bundle.getString(IntercomThreadActivity.INTERCOM_HEADER)
        tvHeader?.text = header
        tvHeader?.visibility = if (header.isNullOrEmpty()) View.GONE else View.VISIBLE
        tvHeader?.elevation = if (bundle.getBoolean(IntercomThreadActivity.SHADOW_VISIBLE, false)) 4f * resources.displayMetrics.density else 0f
    }

    fun setDarkModeOnly(darkModeOnly: Boolean) {
        this.darkModeOnly = darkModeOnly
    }

    fun updateHeaderColor() {
        val context = context ?: return
        val dark = darkModeOnly || SlitteApp.isDarkModeOn(context)
        tvHeader?.setBackgroundColor(ContextCompat.getColor(context, if (dark) R.color.custom_bootom_nav_bar_background_dark_mode else R.color.custom_bootom_nav_bar_background_light_mode))
        tvHeader?.setTextColor(if (dark) Color.WHITE else ContextCompat.getColor(context, R.color.text_color_dark))
    }

    fun reloadColorMode() {
        (newUrlFragment as? NewURLFragment)?.reloadColormode()
    }

    /** Tells the page (CALLBACK) whether its view is the active one: {"active": bool}. */
    fun fireOnActivateCallback(active: Boolean) {
        val value = JsonObject()
        value.addProperty("active", active)
        callPage(IntercomThreadActivity.CALLBACK, value)
    }

    /** Tells the page (ON_VIEW_CHANGE) that its view was shown or hidden: {"visible": bool, "data": data}. */
    fun onViewChange(visible: Boolean, data: Any?) {
        isOnViewChangeState = visible
        val value = JsonObject()
        value.addProperty("visible", visible)
        value.add("data", Gson().toJsonTree(data))
        callPage(IntercomThreadActivity.ON_VIEW_CHANGE, value)
    }

    /** Back goes to the page when it asked for it (ON_BACK); otherwise the view closes. */
    fun onBack() {
        if (!callPage(IntercomThreadActivity.ON_BACK, JsonObject())) {
            (activity as? IntercomThreadActivity)?.removeLastView(null)
        }
    }

    private fun callPage(key: String, value: Any): Boolean {
        val function = arguments?.getString(key)
        val webView = (newUrlFragment as? NewURLFragment)?.webView
        if (function.isNullOrEmpty() || webView == null) {
            return false
        }
        ChaynsWebViewCallback(webView, function).callback(value)
        return true
    }
}
