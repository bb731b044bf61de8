package com.Renrivo.android.slitte

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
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
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.otto.Subscribe
import kotlin.jvm.internal.Ref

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
    }

    fun hideMoreTabsView() {
        llMoreTabs?.visibility = View.GONE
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

    companion object {
        const val TAG = "SlitteActivity"
        private const val SMALL_SCREEN_HEIGHT_DP = 600

        @JvmStatic
        var instance: SlitteActivity? = null
            private set

        var UIHandler: Handler? = null

        @JvmStatic
        var firstTappId = 0
    }
}
