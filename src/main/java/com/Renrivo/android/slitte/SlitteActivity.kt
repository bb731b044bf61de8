package com.Renrivo.android.slitte

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.loadWaitCursor
import com.Renrivo.android.icons.iconify.FAIcon
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.components.MoreBottomTabsView
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.navigation.NormalNavigationManager
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.otto.Subscribe
import com.tobit.utilities.logger.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import kotlin.jvm.internal.Ref
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.Renrivo.android.slitte.fragments.NewURLFragment

/**
 * The main screen: the site's tapps in the bottom bar, the "more" view with the tapps that don't
 * fit, and the selected tapp's view above them.
 */
class SlitteActivity : AppCompatActivity() {

    var navigationManager: BaseNavigationManager? = null
    var bottomTabs: ArrayList<Tab>? = null
    var currentBottomTabs: ArrayList<Tab>? = null
    var lastTapps: ArrayList<Int>? = ArrayList()
    var isNewConfig = false
    var isFirstStart = true
    var customBottomNavigationView: CustomBottomNavigationView? = null
    var bottomNavigationView: BottomNavigationView? = null
    var rlBottomNavigationView: RelativeLayout? = null
    var rlBottomNavigationViewContainer: View? = null
    var slidingQRScannerLayout: SlidingUpPanelLayout? = null
    var moreBottomTabs: MoreBottomTabsView? = null
    private var llMoreTabs: View? = null
    private var pbSlitteActivity: ProgressBar? = null
    var animationStarted = false
    var locationColorMode: ColorManager.MODE? = null
    var preLoadPagesStatus: MutableMap<Int, Boolean>? = HashMap()
    var queryBuilder: String? = null
    var isChaynsSiteViewVisible = false
    var isScreenSmall = false
    /** True when a location (site) view closes with its scale-down animation. */
    var showLocationOutAnimation = true
    private var rlHeader: View? = null
    private var tvHeaderLogo: TextView? = null
    private var vHeaderBorder: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        UIHandler = Handler(Looper.getMainLooper())
        setContentView(R.layout.activity_main)
        queryBuilder = intent?.data?.query
        rlBottomNavigationViewContainer = findViewById(R.id.rlBottomNavigationViewContainer)
        rlBottomNavigationView = findViewById(R.id.rlBottomNavigationView)
        bottomNavigationView = findViewById(R.id.bottomNavigationView)
        slidingQRScannerLayout = findViewById(R.id.slidingQRScannerLayout)
        moreBottomTabs = findViewById(R.id.moreBottomTabs)
        llMoreTabs = findViewById(R.id.llMoreTabs)
        rlHeader = findViewById(R.id.rlHeader)
        tvHeaderLogo = findViewById(R.id.tvHeaderLogo)
        vHeaderBorder = findViewById(R.id.vHeaderBorder)
        // The tapps' fragments go into the container; a page the manager brings up that is a tapp
        // (not an opened location, -200) becomes the current tapp.
        navigationManager = NormalNavigationManager.getINSTANCE()
        navigationManager?.init(this, R.id.rlFragmentContainer) { tappId ->
            if (tappId > 0) {
                TabManager.getINSTANCE().currentTappId = tappId
            }
        }
        findViewById<View>(R.id.tvImprint).setOnClickListener(ImprintClickListener)
        pbSlitteActivity = findViewById(R.id.pbSlitteActivity)
        loadWaitCursor(this, pbSlitteActivity!!)
        rlBottomNavigationViewContainer?.alpha = 0f
        slidingQRScannerLayout?.alpha = 0f
        EventBus.getInstance().register(this)
        startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All))
    }

    override fun onDestroy() {
        EventBus.getInstance().unregister(this)
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    /** Shows the tapps that SlitteDataService loaded: the bar, the "more" view and the colours. */
    fun loadTabs() {
        val tapps = TabManager.getINSTANCE().tapps.filter { it.layoutOptions.viewMode != LayoutOptions.ViewModes.EXCLUSIVE }
        val firstLoad = bottomTabs == null
        bottomTabs = ArrayList(tapps)
        firstTappId = tapps.firstOrNull()?.tappID ?: 0
        if (TabManager.getINSTANCE().currentTappId == 0) {
            TabManager.getINSTANCE().currentTappId = firstTappId
        }
        SlitteApp.myChaynsMoreViewTapps.clear()
        if (tapps.size > SlitteApp.maxNumberOfItems) {
            SlitteApp.myChaynsMoreViewTapps.addAll(tapps.subList(SlitteApp.maxNumberOfItems - 1, tapps.size))
        }
        moreBottomTabs?.setTabs(SlitteApp.myChaynsMoreViewTapps) { tappId ->
            EventBus.getInstance().post(OnSelectTapEvent(true, tappId, null, OnSelectTapEvent.TapEventType.TAPPID, false))
        }
        locationColorMode = ColorManager.getINSTANCE().mode
        BottomNavigationItemsV2Runnable(this).run()
        if (firstLoad) {
            animateMainLayoutAlpha()
        }
    }

    /** With [reload], asks SlitteDataService for the tapps again; it shows them with loadTabs() once loaded. */
    fun loadTabs(reload: Boolean) {
        if (reload) {
            startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs))
        } else {
            loadTabs()
        }
    }

    /**
     * StartLoginActivity brings this screen back after a login (this activity is launched
     * singleTask, so the login screens above it close). CENTER_LOGO replays the start: the centred
     * logo (wait cursor), then the bar fading in. INTENT_ACTION_RELOAD_TAPP builds the current
     * tapp's fragment anew, so its page loads again for the logged-in user; that runs once the
     * activity is resumed, as the navigation manager only commits then.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra(CENTER_LOGO, false)) {
            rlBottomNavigationViewContainer?.alpha = 0f
            slidingQRScannerLayout?.alpha = 0f
            pbSlitteActivity?.alpha = 1f
            pbSlitteActivity?.visibility = View.VISIBLE
            animationStarted = false
            animateMainLayoutAlpha()
        }
        if (intent.getBooleanExtra(INTENT_ACTION_RELOAD_TAPP, false)) {
            UIHandler?.post {
                val tappId = TabManager.getINSTANCE().currentTappId
                navigationManager?.removeFragment(tappId)
                navigationManager?.setFragmentNew(tappId, true)
            }
        }
    }

    /** Fades the wait cursor out, then the bottom bar in. */
    private fun animateMainLayoutAlpha() {
        val fadeIn = ValueAnimator.ofFloat(0f, 1f)
        fadeIn.duration = resources.getInteger(R.integer.navigation_animation_duration).toLong()
        fadeIn.addUpdateListener(AnimateMainLayoutAlphaListener(this))
        val fadeOut = ObjectAnimator.ofFloat(pbSlitteActivity, View.ALPHA, 1f, 0f)
        fadeOut.duration = fadeIn.duration
        fadeOut.addListener(AlphaAnimationEnd(fadeIn, this))
        fadeOut.start()
    }

    fun handleScreenSizeChanged(animate: Boolean, heightDifference: Int) {
        pbSlitteActivity?.visibility = View.GONE
        isScreenSmall = resources.configuration.screenHeightDp - heightDifference < SMALL_SCREEN_HEIGHT_DP
        rlBottomNavigationViewContainer?.requestLayout()
    }

    /** True when both lists hold the same tapps, with the same names, icons and badges. */
    fun checkArrayLists(first: ArrayList<Tab>?, second: ArrayList<Tab>?): Boolean {
        if (first == null || second == null || first.size != second.size) {
            return first === second
        }
        return first.indices.all { i ->
            val a = first[i]
            val b = second[i]
            a.tappID == b.tappID && a.text == b.text && a.icon == b.icon && a.iconUrl == b.iconUrl &&
                    a.iconBase64 == b.iconBase64 && a.suffix?.text?.value == b.suffix?.text?.value
        }
    }

    @Subscribe
    fun onSelectTabEvent(event: OnSelectTapEvent) {
        val tappId = if (event.type == OnSelectTapEvent.TapEventType.FIRSTTAPP) firstTappId else event.tappId
        hideMoreTabsView()
        TabManager.getINSTANCE().currentTappId = tappId
        navigationManager?.setFragmentNew(tappId, true)
        setSelectedTabItem(tappId)
        lastTapps?.add(tappId)
    }

    fun selectFirstTapp() {
        customBottomNavigationView?.setSelectionIndex(0)
    }

    fun setSelectedTabItem(tappId: Int) {
        customBottomNavigationView?.selectTapp(tappId)
    }

    fun setBottomViewSelectedItem(index: Int) {
        val menu = bottomNavigationView?.menu ?: return
        if (index < menu.size()) {
            menu.getItem(index).isChecked = true
        }
    }

    fun setBottomTabBadges() {
        customBottomNavigationView?.updateTabs()
    }

    fun openDavid3Location(show: Boolean) {
        navigationManager?.setFragmentNew(resources.getInteger(R.integer.david3_tappid), show)
    }

    /** A tapp that is not on the bar was selected: an open site view makes way for it. */
    fun checkChaynsSiteView(tappId: Int, previousTappId: Int) {
        if (isChaynsSiteViewVisible) {
            navigationManager?.showHideChaynsLocationFragment(previousTappId, false)
        }
    }

    fun showMoreTabsView() {
        llMoreTabs?.visibility = View.VISIBLE
        TabManager.getINSTANCE().menuOpened = true
    }

    fun hideMoreTabsView() {
        llMoreTabs?.visibility = View.GONE
        TabManager.getINSTANCE().menuOpened = false
    }

    /** A location (site) view starts to show over the tapps. */
    fun onLocationAnimationInStart() {
        isChaynsSiteViewVisible = true
    }

    /** A location (site) view is shown over the tapps. */
    fun onLocationAnimationInEnd() {
        isChaynsSiteViewVisible = true
    }

    /** The location (site) view is closed: the tapps are shown again. */
    fun onLocationAnimationOutEnd() {
        isChaynsSiteViewVisible = false
    }

    /** The header's background and its bottom border (transparent: none). */
    fun setHeaderBackground(backgroundColor: Int, borderColor: Int) {
        rlHeader?.setBackgroundColor(backgroundColor)
        vHeaderBorder?.setBackgroundColor(borderColor)
    }

    fun setHeaderTextColor(color: Int) {
        tvHeaderLogo?.setTextColor(color)
    }

    /**
     * The header over a scrolled page takes the bars' colour with a border; at the top of the page
     * it blends with the page's background and has none. Dark when the location or the system is.
     */
    fun changeHeaderColor(scrolled: Boolean) {
        val dark = SlitteApp.isDarkModeOn(this) || locationColorMode == ColorManager.MODE.DARK
        val background = when {
            !scrolled -> if (dark) R.color.fragment_background_dark_mode else R.color.fragment_background_light_mode
            dark -> R.color.custom_bootom_nav_bar_background_dark_mode
            else -> R.color.custom_bootom_nav_bar_background_light_mode
        }
        val border = if (!scrolled) Color.TRANSPARENT
            else ContextCompat.getColor(this, if (dark) R.color.custom_bootom_nav_bar_border_dark_mode else R.color.custom_bootom_nav_bar_border_light_mode)
        setHeaderBackground(ContextCompat.getColor(this, background), border)
    }

    /**
     * The header moves with the tapp's page: by the scroll change (negative when the page moves
     * up), between fully shown and fully hidden above the screen; at the top of the page it is
     * always fully shown.
     */
    fun onTappScroll(scrollDelta: Int, scrollY: Int) {
        val header = rlHeader ?: return
        header.translationY = if (scrollY <= 0) 0f
            else (header.translationY + scrollDelta).coerceIn(-header.height.toFloat(), 0f)
    }

    /** Fades the header's logo in (show) or out, at once without animated. */
    fun showHeaderLogo(show: Boolean, animated: Boolean) {
        val logo = tvHeaderLogo ?: return
        val alpha = if (show) 1f else 0f
        logo.animate().cancel()
        if (animated) {
            logo.animate().alpha(alpha).setDuration(resources.getInteger(R.integer.navigation_animation_duration).toLong())
        } else {
            logo.alpha = alpha
        }
    }

    /** The Facebook permissions a page asked for go to the calls of the tapp pages shown. */
    fun setFBPermissions(permissions: ArrayList<String?>?) {
        val granted = permissions?.filterNotNull()?.let { ArrayList(it) }
        supportFragmentManager.fragments.filterIsInstance<NewURLFragment>().filter { it.isVisible }
            .forEach { it.webView?.chaynsCalls?.setFBPermissions(granted) }
    }

    /** After a logout: an open site view closes. */
    fun closeChaynsSiteView() {
        if (isChaynsSiteViewVisible) {
            navigationManager?.showHideChaynsLocationFragment(TabManager.getINSTANCE().currentTappId, false)
        }
    }

    /** Builds the bar's items again (the mail tapp came or went); may be called from any thread. */
    fun setBottomNavigationItemsV2() {
        runOnUiThread(BottomNavigationItemsV2Runnable(this))
    }

    /** Drops the mail tapp's fragment when the user has no mail server any more; may be called from any thread. */
    fun removeSmartClientFragment() {
        runOnUiThread { navigationManager?.removeFragment(resources.getInteger(R.integer.david3_tappid)) }
    }

    /** The socket on which the user's mail server announces changes of the unread count. */
    private var badgesSocket: WebSocket? = null

    /**
     * Updates the mail tapp's unread badge now, and opens the socket of the mail server that answered
     * (SlitteApp.defaultServer) whose every message updates it again.
     */
    fun connectBadgesSocket() {
        val loginManager = LoginManager.getInstance() ?: return
        loginManager.updateSmartClientBadges()
        val endpoint = SlitteApp.davidServersPref?.get(SlitteApp.defaultServer) ?: return
        closeBadgesSocket()
        val request = Request.Builder()
            .url(endpoint + "v1.0/me/socket")
            .header("User-Agent", SlitteApp.getDavid3UserAgent(true))
            .header("Authorization", "Bearer " + loginManager.webToken)
            .build()
        badgesSocket = OkHttpClient().newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                LoginManager.getInstance()?.updateSmartClientBadges()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
                Log.w(TAG, t, "badges socket failed")
            }
        })
    }

    fun closeBadgesSocket() {
        badgesSocket?.close(1000, null)
        badgesSocket = null
    }

    /** Draws an icon of the icon font as a bitmap, in the active colour when selected. */
    fun iconAsBitmap(iconName: String?, selected: Boolean, large: Boolean, iconStyle: Iconify.FAIconStyle?): Bitmap? {
        val style = iconStyle ?: Iconify.FAIconStyle.SOLID
        val icon = FAIcon.fromName(iconName)
        val size = (resources.displayMetrics.density * if (large) 32 else 24).toInt()
        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
        paint.typeface = style.typeface
        paint.textAlign = android.graphics.Paint.Align.CENTER
        paint.color = if (selected) ColorManager.getINSTANCE().menuActiveIcon else ContextCompat.getColor(this, R.color.bnv_inactive_bgcolor)
        val drawable = IconBitmapDrawable(this, paint, icon.character.toString(), Rect(), Ref.IntRef(), Ref.IntRef(), icon, style, this, icon, size, style)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    private fun getBottomNavigationItemView(index: Int): BottomNavigationItemView? =
        (bottomNavigationView?.getChildAt(0) as? BottomNavigationMenuView)?.getChildAt(index) as? BottomNavigationItemView

    /** Replaces the default icon of the material bar's item at the index with the bitmap. */
    fun changeBottomMenuItemIcon(index: Int, icon: Bitmap) {
        val navItem = getBottomNavigationItemView(index) ?: return
        resetBottomMenuItemIcon(index)
        val itemIcon = navItem.findViewById<ImageView>(com.google.android.material.R.id.icon)
        val rlMenuItemIcon = layoutInflater.inflate(R.layout.menu_item_icon, navItem, false)
        runOnUiThread(ChangeBottomMenuItemIconRunnable(itemIcon, rlMenuItemIcon, rlMenuItemIcon.layoutParams, navItem, icon))
    }

    fun resetBottomMenuItemIcon(index: Int) {
        val navItem = getBottomNavigationItemView(index) ?: return
        navItem.findViewById<View>(R.id.rlMenuItemIcon)?.let { navItem.removeView(it) }
        navItem.findViewById<View>(com.google.android.material.R.id.icon)?.visibility = View.VISIBLE
    }

    /** Colours the bar, the "more" view and the scanner panel for the light or dark mode. */
    fun setToolbarBackgroundColor(activityStart: Boolean, isNewBadge: Boolean, activity: SlitteActivity) {
        val isDarkMode = SlitteApp.isDarkModeOn(activity) || activity.locationColorMode == ColorManager.MODE.DARK
        val color = ContextCompat.getColor(activity, if (isDarkMode) R.color.custom_bootom_nav_bar_background_dark_mode else R.color.custom_bootom_nav_bar_background_light_mode)
        val textColor = if (isDarkMode) Color.WHITE else ContextCompat.getColor(activity, R.color.text_color_dark)
        val greyColor = ContextCompat.getColor(activity, R.color.bnv_inactive_bgcolor)
        val startColor = if (activityStart) color else getBackgroundColor(activity.rlBottomNavigationViewContainer, color)
        val moreStartColor = if (activityStart) color else getBackgroundColor(activity.moreBottomTabs, color)
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), startColor, color)
        colorAnimation.duration = resources.getInteger(R.integer.navigation_animation_duration).toLong()
        colorAnimation.addUpdateListener { activity.rlBottomNavigationViewContainer?.setBackgroundColor(it.animatedValue as Int) }
        if (isNewBadge) {
            activity.setBottomTabBadges()
        }
        activity.runOnUiThread(
            ToolbarBackgroundColorRunnable(
                activity, startColor == color, color, textColor, textColor, textColor,
                moreStartColor, color, greyColor, startColor, colorAnimation
            )
        )
    }

    private fun getBackgroundColor(view: View?, default: Int): Int = (view?.background as? ColorDrawable)?.color ?: default

    fun isCurrentBackgroundColor(view: View?, color: Int): Boolean = (view?.background as? ColorDrawable)?.color == color

    fun setNavigationBarColor() {
        window.navigationBarColor = getBackgroundColor(customBottomNavigationView, window.navigationBarColor)
    }

    /** A thread view was closed: its close data goes to the page of the current tapp, which opened it. */
    fun sendCommunicationCallback(result: String) {
        (navigationManager?.getCurrentFragment() as? NewURLFragment)?.webView?.closeCommunicationViewFired(result)
    }

    /** The page's file chooser, waiting for the files picked (FILE_CHOOSER_REQUEST). */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /** The files picked for a page's file chooser go to it; cancelling hands it none. */
    fun handleSelectFileActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != FILE_CHOOSER_REQUEST) {
            return
        }
        filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        filePathCallback = null
    }

    fun isLandscape(): Boolean = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

    /**
     * Lets the scanner's camera preview behind the shown location's page show through
     * ([transparent]), or gives the page its colour mode's background again.
     */
    fun setChaynsLocationColors(transparent: Boolean) {
        val webView = navigationManager?.chaynsLocationFragment?.webView ?: return
        val dark = locationColorMode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(this)
        webView.setBackgroundColor(if (transparent) Color.TRANSPARENT
            else ContextCompat.getColor(this, if (dark) R.color.fragment_background_dark_mode else R.color.fragment_background_light_mode))
    }

    companion object {
        const val TAG = "SlitteActivity"
        const val FILE_CHOOSER_REQUEST = 5173
        private const val SMALL_SCREEN_HEIGHT_DP = 600

        @get:JvmName("instanceValue")
        @JvmStatic
        var instance: SlitteActivity? = null
            private set

        fun getInstance(): SlitteActivity? = instance

        /** Extra (Boolean) of the intent that brings this screen back after a login: load the current tapp's page anew. */
        const val INTENT_ACTION_RELOAD_TAPP = "INTENT_ACTION_RELOAD_TAPP"

        /** Extra (Boolean) of the same intent: show the centred logo and fade the bar in, as at the first start. */
        const val CENTER_LOGO = "CENTER_LOGO"

        var UIHandler: Handler? = null

        @JvmStatic
        var firstTappId = 0
    }
}
