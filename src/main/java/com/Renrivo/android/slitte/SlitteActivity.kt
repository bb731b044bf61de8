package com.Renrivo.android.slitte

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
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
import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.Ble.BLEServer
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.loadWaitCursor
import com.Renrivo.android.helpers.ClientVersionChecker
import com.Renrivo.android.icons.iconify.FAIcon
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.components.MoreBottomTabsView
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.Beacon.BeaconPushActionReceiver
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler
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
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.facebook.CallbackManager
import android.webkit.GeolocationPermissions
import com.bumptech.glide.Glide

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
    /** Takes the results of the Facebook SDK's screens (login, check-in) started over this activity. */
    var callbackManager: CallbackManager? = null
    /** The BLE server a page of the main screen started (BleServerCall), and what it reports to the page. */
    var bleServer: BLEServer? = null
    var scanBleCallback: Callback<Any?>? = null
    var bleConnectionStatus = 0
    var scanWifiCallback: Callback<Any?>? = null
    var connectWifiBleCallback: Callback<Any?>? = null
    var bleCharacteristic: BluetoothGattCharacteristic? = null
    var bleDevice: BluetoothDevice? = null
    /** The content the tapps and an opened location (site) show in. */
    var rlChaynsContent: View? = null
    /** The opened site's icon in the middle while it opens (its site view's own once reused). */
    var centerIcon: ImageView? = null
    /** True once a location (site) view was opened and is kept for the next site. */
    var chaynsSiteViewCreated = false
    val isChaynsSiteViewCreated: Boolean
        get() = chaynsSiteViewCreated
    /** The opened site's colour mode and colour (INTENT_MAIN_COLOR; null when none was given). */
    var chaynsSiteColorMode: ColorManager.MODE? = null
    var chaynsSiteViewColor: Int? = null
    /** The opened site: its id, whether it is another than the one before, its page and parameter. */
    var currentSiteId: String? = null
    var differentLocation = false
    var externalUrl: String? = null
    var additionParam: String? = null
    /** The site page's geolocation prompt, answered once the location permission was asked for. */
    var geoLocationCallback: GeolocationPermissions.Callback? = null
    var geoLocationString: String? = null
    /** Where the last touch on the scanner panel's map cover began. */
    var initialCoverMotionX = 0f
    var initialCoverMotionY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        UIHandler = Handler(Looper.getMainLooper())
        callbackManager = CallbackManager.Factory.create()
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
        rlChaynsContent = findViewById(R.id.rlFragmentContainer)
        centerIcon = findViewById(R.id.ivChaynsSiteIcon)
        findViewById<View>(R.id.vMapCover).setOnTouchListener(MapCoverTouchListener(this))
        // The tapps' fragments go into the container; a page the manager brings up that is a tapp
        // (not an opened location, -200) becomes the current tapp.
        navigationManager = NormalNavigationManager.getINSTANCE()
        // The manager outlives a main screen that was closed (the process lives on): the fragments
        // it kept belong to that screen, so this one builds its tapps' fragments anew.
        navigationManager?.clearAllFragments()
        navigationManager?.init(this, R.id.rlFragmentContainer) { tappId ->
            if (tappId > 0) {
                TabManager.getINSTANCE().currentTappId = tappId
            }
        }
        findViewById<View>(R.id.tvImprint).setOnClickListener(ImprintClickListener)
        findViewById<View>(R.id.tvLogout).setOnClickListener(LogoutClickListener)
        pbSlitteActivity = findViewById(R.id.pbSlitteActivity)
        loadWaitCursor(this, pbSlitteActivity!!)
        rlBottomNavigationViewContainer?.alpha = 0f
        slidingQRScannerLayout?.alpha = 0f
        EventBus.getInstance().register(this)
        startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All))
        // Screenshot mode: a session with the alias and password given, then the screenshots
        intent?.getStringExtra(INTENT_EXTRA_SCREENSHOT_ALIAS)?.let { alias ->
            UIHandler?.post(ScreenShotSessionRunnable(this, alias, intent.getStringExtra(INTENT_EXTRA_SCREENSHOT_PASSWORD)))
        }
        // The version check waits for the server's answer, so it runs on its own thread.
        Thread({ ClientVersionChecker().checkVersion(applicationContext) }, "ClientVersionChecker").start()
        // beacons: the background beacon location and a page's beacon search still running
        BeaconLocationManager.getInstance().init()
        DetectBeaconServiceHandler.getInstance()!!.startOrStopServiceBasedOnSharedPreferences(this, false)
        handleBeaconPushAction(intent)
    }

    /** A tapped beacon push brings its actions (BeaconPushActionReceiver's extras). */
    private fun handleBeaconPushAction(intent: Intent?) {
        if (intent?.hasExtra(BeaconPushActionReceiver.actionContentName) == true) {
            BeaconPushActionReceiver.getInstance().onReceive(intent)
        }
    }

    /** A logout ends a page's beacon search. */
    @Subscribe
    fun onLoggedOutEvent(event: OnLoggedOutEvent) {
        DetectBeaconServiceHandler.getInstance()!!.startOrStopServiceBasedOnSharedPreferences(this, false)
    }

    /** The container the snackbars show in (SnackbarManager), above the bottom bar. */
    val snackbarContainer: View?
        get() = findViewById(R.id.clSnackbarContainer)

    override fun onDestroy() {
        EventBus.getInstance().unregister(this)
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    /** The account session's short token is renewed with the long one once it has expired. */
    override fun onResume() {
        super.onResume()
        LoginManager.getInstance()?.renewWebToken()
        startKioskTapp()
    }

    /**
     * The logout view shows while the user is logged in; with force-login set in the site's
     * settings, a user who is not logged in gets the start login screen.
     */
    fun showLoginState() {
        val loggedIn = LoginManager.getInstance()?.isLoggedIn == true
        findViewById<View>(R.id.tvLogout)?.visibility = if (loggedIn) View.VISIBLE else View.GONE
        if (!loggedIn && SettingsManager.getINSTANCE().isForceLogin && StartLoginActivity.getInstance() == null) {
            startActivity(Intent(this, StartLoginActivity::class.java))
        }
    }

    /**
     * Screenshot mode: the screen as it shows now, saved as screenshot_[number].png in the app's
     * pictures folder and handed to the media scanner.
     */
    fun takeScreenshot(number: Int) {
        val view = window.decorView.rootView
        if (view.width == 0 || view.height == 0) {
            return
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screenshot_$number.png")
        try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), arrayOf("image/png"), ScreenshotScanListener)
        } catch (e: IOException) {
            Log.e(TAG, e, "takeScreenshot failed")
        }
    }

    /** Shows the tapps that SlitteDataService loaded: the bar, the "more" view and the colours. */
    fun loadTabs() {
        updateSmartClientTapp()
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
        showLoginState()
        if (lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            startKioskTapp()
        }
        if (firstLoad) {
            setStatusBarColors()
            animateMainLayoutAlpha()
            checkPlacesCheckInVisibilty(CheckInDialogCallback(this))
        }
    }

    /** In kiosk mode (the app-mode settings) the set tapp shows alone, full screen, over the main screen. */
    fun startKioskTapp() {
        val settings = SlitteApp.appModeSettings
        val tab = settings.tappId?.let { TabManager.getINSTANCE().getTapp(it) }
        if (settings.isEnabled && tab != null) {
            startActivity(Intent(this, KioskTappActivity::class.java).putExtra(ExclusiveActivity.EXTRA_TAB, tab))
        }
    }

    /**
     * Answers whether the check-in prompt may show: the site has a place with a Facebook page, the
     * prompt did not show within CHECKIN_DIALOG_INTERVAL, and the user's location (the location
     * permission asked for first) is within the site's check-in distance of the place.
     */
    fun checkPlacesCheckInVisibilty(callback: IValueCallback<Boolean>) {
        val placeLocation = SettingsManager.getINSTANCE().checkInLocation
        val lastShow = Preferences.getPreference(this, "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW", 0L)
        if (placeLocation == null || SettingsManager.getINSTANCE().facebookID == null ||
            System.currentTimeMillis() - lastShow < CHECKIN_DIALOG_INTERVAL) {
            callback.callback(false)
            return
        }
        if (PermissionManager.PERMISSIONS.LOCATION.hasPermission()) {
            GPSManager.getINSTANCE().getLastLocation(CheckInLocationCallback(callback, placeLocation))
        } else {
            PermissionManager.checkPermission(this, PermissionManager.PERMISSIONS.LOCATION,
                CheckInVisibilityCallback(CheckInVisibilityCheck(callback, placeLocation)))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        handleSelectFileActivityResult(requestCode, resultCode, data)
        if (requestCode == CameraActivity.REQUEST_IMAGE_CAPTURE) {
            // the camera screen a tapp's page opened (QRScanCall): its code, with the location asked for
            val webView = supportFragmentManager.fragments.filterIsInstance<NewURLFragment>().mapNotNull { it.webView }
                .firstOrNull { it.chaynsCalls.hasCallback(ChaynsWebViewCallback.QR_CODE_SCAN) } ?: return
            webView.fireQRCodeResult(data?.getStringExtra(CameraActivity.INTENT_QR_CODE_RESULT),
                data?.getSerializableExtra(QRScannerActivity.INTENT_QR_GEO_RESULT) as? RequestGeoLocationCall.GeoLocation)
        } else if (requestCode == ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT && data != null) {
            // the screen a tapp's page opened (OpenInternalURLCall): the data its page closed it with
            supportFragmentManager.fragments.filterIsInstance<NewURLFragment>().mapNotNull { it.webView }
                .firstOrNull { it.chaynsCalls.hasCallback(ChaynsWebViewCallback.CLOSE_INTERNAL_URL) }
                ?.closeInternalFired(data.getStringExtra("BUNDLE_RESULT_OBJECT"))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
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
        handleBeaconPushAction(intent)
        // The web login page (LoginManager.authProviderLogin with forceWeb) comes back with the
        // provider's sign-in: slitte://authprovider?provider=...&accessToken=...&code=...&redirect=...
        if (intent.action == Intent.ACTION_VIEW && intent.data?.host == AUTH_PROVIDER_HOST) {
            LoginManager.getInstance()?.handleAuthProviderToken(intent.data!!)
        }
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

    /** Selects the tapp; a site over the tapps closes. With a param (the imprint's), the tapp's page loads anew with it. */
    @Subscribe
    fun onSelectTabEvent(event: OnSelectTapEvent) {
        val tappId = if (event.type == OnSelectTapEvent.TapEventType.FIRSTTAPP) firstTappId else event.tappId
        hideMoreTabsView()
        closeChaynsSiteView()
        TabManager.getINSTANCE().currentTappId = tappId
        val tapp = TabManager.getINSTANCE().getTapp(tappId)
        val url = tapp?.url
        if (tapp != null && !event.param.isNullOrEmpty()) {
            navigationManager?.removeFragment(tappId)
            tapp.url = url + (if (url?.contains('?') == true) "&" else "?") + event.param
        }
        navigationManager?.setFragmentNew(tappId, true)
        tapp?.url = url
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
        closeChaynsSiteView()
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

    /**
     * Opens a location (site) over the tapps from the bundle a beacon action, a scanned code or a
     * link gives: INTENT_SITEID, TAPP_ID (a tapp of the site to select), TAPP_ADDITIONAL_PARAM,
     * INTENT_EXTRA_URL_EXTERN (its page), INTENT_MAIN_COLOR, BUNDLE_STICKY_LOCATION. May be called
     * from any thread.
     */
    fun createChaynsSiteView(bundle: Bundle) {
        runOnUiThread {
            val siteId = bundle.getString("INTENT_SITEID")
            differentLocation = siteId != currentSiteId
            currentSiteId = siteId
            externalUrl = bundle.getString("INTENT_EXTRA_URL_EXTERN")
            additionParam = bundle.getString("TAPP_ADDITIONAL_PARAM")
            chaynsSiteViewColor = bundle.getString("INTENT_MAIN_COLOR")?.let { Color.parseColor(it) }
            chaynsSiteColorMode = locationColorMode
            hideMoreTabsView()
            handleLocationFragment(bundle.getBoolean("BUNDLE_STICKY_LOCATION", false), bundle)
        }
    }

    /**
     * Shows the location: a site view that is not shown yet grows in with the site's icon in the
     * middle; a shown one is reused (HandleLocationFragmentRunnable).
     */
    fun handleLocationFragment(stickyLocation: Boolean, bundle: Bundle) {
        if (navigationManager?.chaynsLocationFragment == null) {
            getChaynsViewIcon(currentSiteId)
            centerIcon?.visibility = View.VISIBLE
            onLocationAnimationInStart()
        }
        HandleLocationFragmentRunnable(this, stickyLocation, bundle).run()
    }

    /** Loads the site's icon (served under SITE_ICON_URL) into the centre icon. */
    fun getChaynsViewIcon(siteId: String?) {
        val icon = centerIcon ?: return
        Glide.with(this).load(SlitteApp.serverUrl(String.format(SITE_ICON_URL, siteId)))
            .listener(ChaynsViewIconRequestListener()).into(icon)
    }

    /** The shown location's page may ask for the location, the camera and microphone, and files. */
    fun setChaynsWebviewSettings() {
        val webView = navigationManager?.chaynsLocationFragment?.webView ?: return
        webView.settings.setGeolocationEnabled(true)
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.webChromeClient = ChaynsWebChromeClient(this)
    }

    /** The site page's file chooser: the picker opens; its result goes to the page (handleSelectFileActivityResult). */
    fun handleWebViewOnShowFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams) {
        filePathCallback = callback
        startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST)
    }

    /** The background of a page in the mode: dark, or the site's colour (white without one). */
    fun getTappBackground(mode: ColorManager.MODE, color: Int?): Int =
        if (mode == ColorManager.MODE.DARK) ContextCompat.getColor(this, R.color.fragment_background_dark_mode)
        else color ?: ContextCompat.getColor(this, R.color.fragment_background_light_mode)

    /** No item of the material bar is checked. */
    fun clearBottomViewSelection() {
        val menu = bottomNavigationView?.menu ?: return
        menu.setGroupCheckable(0, true, false)
        for (i in 0 until menu.size()) {
            menu.getItem(i).isChecked = false
        }
        menu.setGroupCheckable(0, true, true)
    }

    /** A location (site) view is shown over the tapps. */
    fun onLocationAnimationInEnd() {
        isChaynsSiteViewVisible = true
    }

    /** The location (site) view is closed: the tapps are shown again, in their colours. */
    fun onLocationAnimationOutEnd() {
        isChaynsSiteViewVisible = false
        centerIcon?.visibility = View.GONE
        setSelectedTabItem(TabManager.getINSTANCE().currentTappId)
        setStatusBarColors()
    }

    /** The status bar in the bars' colour, its text in the mode's. */
    private fun setStatusBarColors() {
        val dark = SlitteApp.isDarkModeOn(this) || locationColorMode == ColorManager.MODE.DARK
        SlitteApp.setStatusBarColor(this, dark)
        SlitteApp.setStatusBarTextColor(this, dark)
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

    /** An open site view closes (shrinking away); the next site opens anew. */
    fun closeChaynsSiteView() {
        if (isChaynsSiteViewVisible) {
            isChaynsSiteViewVisible = false
            chaynsSiteViewCreated = false
            navigationManager?.closeChaynsLocationFragment(TabManager.getINSTANCE().currentTappId)
        }
    }

    /**
     * A page set the bar's tapps (SetBottomTappsCall): the material bar shows them in the icon style
     * given (SetBottomNavigationItemsTask), in place of the site's bar; a tapp tapped there is selected.
     */
    fun setBottomTapps(tapps: ArrayList<Tab>?, iconStyle: SetBottomTappsCall.IconStyle?) {
        // the page's tapps replace those on the bar
        if (!checkArrayLists(currentBottomTabs, tapps)) {
            bottomNavigationView?.menu?.clear()
        }
        bottomTabs = tapps
        SetBottomNavigationItemsTask(this, iconStyle).run()
        rlBottomNavigationView?.visibility = View.GONE
        bottomNavigationView?.visibility = View.VISIBLE
        bottomNavigationView?.setOnNavigationItemSelectedListener { item ->
            EventBus.getInstance().post(OnSelectTapEvent(true, item.itemId, null, OnSelectTapEvent.TapEventType.TAPPID, false))
            true
        }
    }

    /**
     * The system's dark mode changed (the activity keeps running, see the manifest's configChanges):
     * the bars take the new colours, and the pages of the tapps and thread views are told the new
     * colour mode (those that asked with DesignSettingsChanged) or load again in it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setToolbarBackgroundColor(false, false, this)
        navigationManager?.setFragmentsColorMode()
        IntercomThreadActivity.instance?.setFragmentsColorMode(SlitteApp.isDarkModeOn(this) || locationColorMode == ColorManager.MODE.DARK)
    }

    /** Builds the bar's items again (the mail tapp came or went); may be called from any thread. */
    fun setBottomNavigationItemsV2() {
        runOnUiThread { loadTabs() }
    }

    /**
     * The mail tapp (david3_tappid, its page the user's mail server) is the bar's second item
     * while the user has a mail server (PREF_DAVID3_AVAILABLE); its badge is the unread count.
     */
    private fun updateSmartClientTapp() {
        val tapps = TabManager.getINSTANCE().tapps
        val mailTappId = resources.getInteger(R.integer.david3_tappid)
        val mailTapp = TabManager.getINSTANCE().getTapp(mailTappId)
        if (Preferences.getPreference(this, "PREF_DAVID3_AVAILABLE", false)) {
            if (mailTapp == null && tapps.isNotEmpty()) {
                val tapp = Tab()
                tapp.setTappID(mailTappId)
                tapp.text = getString(R.string.smart_client_tapp_name)
                tapp.icon = "fa-envelope"
                tapp.url = SlitteApp.davidServersPref?.let { it[SlitteApp.defaultServer] ?: it.values.firstOrNull() }
                tapps.add(1, tapp)
            }
        } else if (mailTapp != null) {
            tapps.remove(mailTapp)
        }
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
        paint.textAlign = Paint.Align.CENTER
        paint.color = if (selected) ColorManager.getINSTANCE().menuActiveIcon else ContextCompat.getColor(this, R.color.bnv_inactive_bgcolor)
        val drawable = IconBitmapDrawable(paint, icon.character.toString(), Rect(), this, icon, size, style)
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
        // the file picked (RESULT_OK with its URI), else none
        filePathCallback?.onReceiveValue(if (resultCode == RESULT_OK) data?.data?.let { arrayOf(it) } else null)
        filePathCallback = null
    }

    fun isLandscape(): Boolean = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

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

    /** The web chrome client of the location (site) pages: ChaynsWebChromeClient answers their browser features. */
    open class ChaynsLocationWebChromeClient : WebChromeClient()

    companion object {
        const val TAG = "SlitteActivity"
        const val FILE_CHOOSER_REQUEST = 5173
        /** A site's icon (String.format with its site id). */
        const val SITE_ICON_URL = "https://icons.vendor.example/sites/%s.png"
        private const val SMALL_SCREEN_HEIGHT_DP = 600
        /** The check-in prompt shows at most once in this time (ms). */
        const val CHECKIN_DIALOG_INTERVAL = 24 * 60 * 60 * 1000L
        /** The host of the deep link with which the web login page answers a provider sign-in. */
        const val AUTH_PROVIDER_HOST = "authprovider"

        @get:JvmName("instanceValue")
        @JvmStatic
        var instance: SlitteActivity? = null
            private set

        fun getInstance(): SlitteActivity? = instance

        /** Whether the site's first tapp is the one shown. */
        fun isFirstTabSelected(): Boolean = TabManager.getINSTANCE().currentTappId == firstTappId

        /** Extra (Boolean) of the intent that brings this screen back after a login: load the current tapp's page anew. */
        const val INTENT_ACTION_RELOAD_TAPP = "INTENT_ACTION_RELOAD_TAPP"

        /** Extra (Boolean) of the same intent: show the centred logo and fade the bar in, as at the first start. */
        const val CENTER_LOGO = "CENTER_LOGO"

        /** Extras (String) of the launch intent that starts screenshot mode: the login alias and password of its session. */
        const val INTENT_EXTRA_SCREENSHOT_ALIAS = "INTENT_EXTRA_SCREENSHOT_ALIAS"
        const val INTENT_EXTRA_SCREENSHOT_PASSWORD = "INTENT_EXTRA_SCREENSHOT_PASSWORD"

        var UIHandler: Handler? = null

        /** Runs the runnable on the main thread (posted, also when called on it). */
        fun runOnUI(runnable: Runnable) {
            Handler(Looper.getMainLooper()).post(runnable)
        }

        @JvmStatic
        var firstTappId = 0
    }
}
