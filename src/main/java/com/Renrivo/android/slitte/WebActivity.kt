/*
 * Hosts a single web tab shown by a NewURLFragment and routes the results of other activities back
 * to that fragment's web view. onCreate sets the container background, turns the intent extras
 * into a Tab through handleIntent, adds the fragment, and then colours the action bar and status
 * bar for light or dark mode. onActivityResult uses the request code to choose which web view
 * callback receives a result. The Bluetooth manager is created on first use and shared by all ble*
 * calls. The stored server callback lets onResume and onStop turn the BLE server on and off again.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.loadWaitCursor
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.SubTapp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.BleManager
import com.Renrivo.android.slitte.manager.BlePersonFinderManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.WebDialog
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData

import java.io.File
import java.util.ArrayList

import kotlin.math.roundToInt

class WebActivity : BaseFragmentWebActivity() {

    /**
     * Root layout. handleIntent changes its bottom margin, and setContainerBackground may give it
     * a solid colour.
     */
    private var rlRoot: RelativeLayout? = null
    /**
     * Last list passed to setFBPermissions. It is kept here and also forwarded to the web view's
     * chaynsCalls.
     */
    private var permissions: ArrayList<String>? = null
    /**
     * Created by the first bleServer, bleWifiScan or bleConnectWifi call and reused after that.
     */
    private var bleManager: BleManager? = null
    /**
     * Last non-null callback given to bleServer. onResume and onStop reuse it to switch the server
     * on and off without the web side asking again.
     */
    private var bleServerCallback: Callback<Any>? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        Log.v(TAG, "onCreate")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_activity)
        // Published through the companion so other code can reach the live activity. onDestroy
        // clears it only while it still points here.
        instance = this
        rlRoot = findViewById(R.id.rlRoot)
        rlWaitCursor = findViewById(R.id.rlWaitCursor)
        pbSlitteActivity = findViewById(R.id.pbSlitteActivity)
        (findViewById<View>(android.R.id.content)).setOnClickListener { exit(false) }
        // Must run after rlRoot is looked up, because the non-chayns branch may colour rlRoot.
        setContainerBackground()
        initAndroid5()

        val intent = intent
        if (null == intent) {
            exit(true)
            return
        }
        val args = Bundle()

        // Besides returning the tab, handleIntent sets the title and bottom margin. It returns
        // null when there is neither a tapp extra nor an external URL extra.
        val tab = this.handleIntent(this.intent)

        if (null == tab) {
            this.exit(true)
            return
        }


            // args starts empty. createFragment adds only the parcelled tab.
            createFragment(args, tab)

        loadWaitCursor(this, pbSlitteActivity)

        var isDarkMode = false

        // The main activity's location colour mode takes priority. The system dark mode is checked
        // only when that mode is not DARK or the main activity is gone.
        if (null != SlitteActivity.instance && SlitteActivity.instance!!.locationColorMode === ColorManager.MODE.DARK) {
            isDarkMode = true
        } else if (SlitteApp.isDarkModeOn(this)) {
            isDarkMode = true
        }
        handleSupportActionBar(isDarkMode)
        handleStatusBar(isDarkMode)
    }

    @Suppress("DEPRECATION")
    private fun initAndroid5() {
        // Returns at API 23 and above, so the translucent status bar setup and padding apply only
        // to older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return
        }
        val llFragmentContainer = findViewById<LinearLayout>(R.id.llFragmentContainer)
        val addToPadding = SlitteApp.statusBarHeight

        val typedValue = TypedValue()

        // With a translucent status bar, the content draws underneath it. The padding below pushes
        // the fragment container down to make room.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        // Resolves the theme's action bar height. For example, a 24 px status bar plus 56 dp at
        // density 2 (112 px) gives 136 px of top padding.
        if (theme.resolveAttribute(
                        android.R.attr.actionBarSize,
                        typedValue, true
                )
        ) {
            val attribute = typedValue.data
            val actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    attribute,
                    resources.displayMetrics
            )
            // keep the content below the translucent status bar and the action bar
            llFragmentContainer?.setPadding(0, addToPadding + actionBarHeight, 0, 0)
        } else {
            // Without a resolvable action bar size, only the status bar height is reserved.
            llFragmentContainer?.setPadding(0, addToPadding, 0, 0)
        }
    }



    private fun createFragment(args: Bundle, tab: Tab) {
        // Set before parcelling, so the copy the fragment receives carries the flag.
        tab.setLoadOnFirstShow(true)
        args.putParcelable("TAB_ARGS_PARCEL", tab)
        // Stored in the base class field. onActivityResult, setFBPermissions, the tab property and
        // the ble calls all reach the web view through it.
        m_urlFragment = NewURLFragment.instantiate(SlitteApp.appContext!!, NewURLFragment::class.java.name, args) as NewURLFragment
        supportFragmentManager
                .beginTransaction()
                .add(R.id.llFragmentContainer, m_urlFragment!!)
                .commit()
    }

    private fun handleSupportActionBar(isDarkMode: Boolean) {
        // Without an action bar, neither the colours nor the title styling are applied.
        if (supportActionBar == null) return

        // Outside the chayns app, only the toolbar colour is applied. The title and back arrow
        // keep their default look.
        if (!SlitteApp.isChaynsApp) {
            supportActionBar?.setBackgroundDrawable(ColorDrawable(ColorManager.getINSTANCE().toolbar))
            return
        }

        if (isDarkMode) {
            val color = ContextCompat.getColor(
                    this,
                    R.color.custom_bootom_nav_bar_background_dark_mode
            )
            supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
        } else {
            val color = ContextCompat.getColor(
                    this,
                    R.color.custom_bootom_nav_bar_background_light_mode
            )
            supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
        }

        val navigateBackDrawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        // A missing title becomes an empty string, so the spans below cover zero characters.
        val title = supportActionBar?.title ?: ""
        val spannableTitle = SpannableString(title)
        // In light mode the title and back arrow use the app's default scheme colour; in dark mode
        // both are white.
        if (SlitteApp.isChaynsApp && !isDarkMode) {
            spannableTitle.setSpan(
                    ForegroundColorSpan(
                            SlitteApp.defaultColorSchemeColor
                    ),
                    0,
                    spannableTitle.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            navigateBackDrawable?.setColorFilter(
                    SlitteApp.defaultColorSchemeColor,
                    PorterDuff.Mode.SRC_ATOP
            )
        } else if (SlitteApp.isChaynsApp && isDarkMode) {
            spannableTitle.setSpan(
                    ForegroundColorSpan(Color.WHITE),
                    0,
                    spannableTitle.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            navigateBackDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        } else {
            spannableTitle.setSpan(
                    ForegroundColorSpan(
                            ColorManager.getINSTANCE().menuActiveIcon
                    ),
                    0,
                    spannableTitle.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            navigateBackDrawable?.setColorFilter(
                    ColorManager.getINSTANCE().menuActiveIcon,
                    PorterDuff.Mode.SRC_ATOP
            )
        }
        // The true flag makes 28 a dip size, so it scales with screen density.
        spannableTitle.setSpan(
                AbsoluteSizeSpan(28, true),
                0,
                spannableTitle.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannableTitle.setSpan(
                TypefaceSpan("sans-serif"),
                0,
                spannableTitle.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        // The tinted arrow replaces the default up indicator. Pressing it reaches
        // onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setHomeAsUpIndicator(navigateBackDrawable)
        supportActionBar!!.title = spannableTitle
    }

    private fun handleStatusBar(isDarkMode: Boolean) {
        // Uses the same light and dark colours as the action bar, so the status bar and action bar
        // match.
        if (SlitteApp.isChaynsApp && !isDarkMode) {
            SlitteApp.setStatusBarColor(
                    this,
                    ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)
            )
        } else if (SlitteApp.isChaynsApp && isDarkMode) {
            SlitteApp.setStatusBarColor(
                    this,
                    ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode)
            )
        } else {
            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().toolbar)
        }
        // Sets the status bar text colour from the dark-mode flag.
        SlitteApp.setStatusBarTextColor(this, isDarkMode)
    }


    override fun onNewIntent(intent: Intent) {

        Log.v(TAG, "onNewIntent")

        super.onNewIntent(intent)
        // Only the title, icon and bottom-margin side effects apply here. The fragment is not
        // recreated for the new intent.
        handleIntent(intent)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        Log.v(
                TAG, "onActivityResult",
                LogData()
                        .add("resultCode", resultCode)
                        .add("requestCode", requestCode)
        )

        super.onActivityResult(requestCode, resultCode, data)
        // An internal URL was closed. The id from the result extras, possibly null, is passed to
        // closeInternalFired; a result without data is ignored.
        if (requestCode == ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT) {
            if (null == data) {
                return
            }
            val bundle = data.extras
            val id =
                    bundle?.getString("BUNDLE_RESULT_OBJECT")
            m_urlFragment?.webView?.closeInternalFired(
                            id)
        }else if (requestCode == 684) {
            if (resultCode == RESULT_OK && data != null) {
                val result = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                m_urlFragment?.webView?.fireSpeechToTextCallback(
                            result)
            } else {
                m_urlFragment?.webView?.fireSpeechToTextCallback(
                            null
                    )
            }
        } else if (requestCode == CameraActivity.REQUEST_IMAGE_CAPTURE) {
            // Without a web view there is nowhere to deliver the scan, so the result is dropped.
            val webView = m_urlFragment!!.webView ?: return
            val qrResult =
                    data?.extras?.getString(CameraActivity.INTENT_QR_CODE_RESULT)
            if (qrResult != null) {
                var location: RequestGeoLocationCall.GeoLocation? = null
                // The geo location is optional. It is set only when the extra exists and
                // deserialises as a GeoLocation; otherwise it stays null.
                if (data != null && data.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT))
                    location =
                            data.getSerializableExtra(QRScannerActivity.INTENT_QR_GEO_RESULT) as? RequestGeoLocationCall.GeoLocation
                webView.fireQRCodeResult(qrResult, location)
            } else {
                // A cancelled or empty scan still notifies the page, with both values null.
                webView.fireQRCodeResult(null, null)
            }
        } else if (requestCode == 31245) {
            val chaynsCalls = m_urlFragment?.webView?.chaynsCalls
            if (chaynsCalls != null && chaynsCalls.hasCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)) {
                when (resultCode) {
                    RESULT_OK -> {
                        // RESULT_OK requires result data, because PaymentData.getFromIntent reads
                        // the payment from it.
                        data ?: throw NullPointerException()
                        val paymentData = PaymentData.getFromIntent(data)
                        chaynsCalls.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)
                                .callback(paymentData)
                    }
                    // A cancel and a resolution error both send null to the page. Any other result
                    // code sends nothing.
                    RESULT_CANCELED -> {
                        chaynsCalls.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)
                                .callback(null)
                    }
                    AutoResolveHelper.RESULT_ERROR -> {
                        chaynsCalls.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)
                                .callback(null)
                    }
                }
            }
        }
    }

    override fun onStart() {
        // The chayns app uses a transparent window so the container views show through. Otherwise
        // the tapp background colour fills the window.
        if (SlitteApp.isChaynsApp)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        else
            window?.setBackgroundDrawable(ColorDrawable(ColorManager.getINSTANCE().tappBackground))
        super.onStart()
    }

    override fun onStop() {
        if (SlitteApp.isChaynsApp) {
            // Pauses the BLE server with the stored callback. Then, if the Bluetooth preference is
            // on (it defaults to true), person-finder advertising starts unless it is already
            // running.
            bleServerCallback?.let { bleServer(false, it) }
            if (Preferences.getPreference(
                            SlitteApp.appContext,
                            "PREF_ENABLE_BLUETOOTH",
                            true
                    )
            ) {
                if (!BlePersonFinderManager.get(this).isAdvertising)
                    BlePersonFinderManager.get(this).startBle()
            }
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (SlitteApp.isChaynsApp) {
            // Turns the BLE server back on with the callback stored by an earlier bleServer call.
            bleServerCallback?.let { bleServer(true, it) }
        }
    }

    override fun onDestroy() {
        // Resets the main activity's toolbar background when this page closes.
        SlitteActivity.instance?.setToolbarBackgroundColor(
                false,
                true,
                SlitteActivity.instance!!
        )
        WebDialog.getInstance().resetWebDialogs()
        // A newer WebActivity may already have replaced the instance, so it is cleared only if it
        // still refers to this one.
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    private fun exit(is_first_visible_tapp: Boolean) {

        finish()

        // Only a tapp that is not the first visible one closes without the transition animation.
        if (!is_first_visible_tapp)
            overridePendingTransition(R.anim.no_anim, R.anim.no_anim)
    }

    private fun handleIntent(intent: Intent): Tab? {

        Log.v(TAG, "handleIntent")

        var tapp: Tab? = null
        // A SubTapp with button text uses that text as the action bar title.
        if (intent.hasExtra(INTENT_EXTRA_TAPP)) {
            tapp = intent.getParcelableExtra(INTENT_EXTRA_TAPP)
            if (tapp is SubTapp) {
                if (tapp.buttonText != null) {
                    supportActionBar?.title = tapp.buttonText
                }
            }
        }
        // An explicit title extra is read after the tapp, so it overrides the button text.
        if (intent.hasExtra("INTENT_EXTRA_TITLE")) {
            supportActionBar?.title = intent.getStringExtra("INTENT_EXTRA_TITLE")
        }
        // An external URL replaces any parcelled tapp with a new Tab that carries only that URL.
        if (intent.hasExtra("INTENT_EXTRA_URL_EXTERN")) {
            tapp = Tab()
            tapp.url = (intent.getStringExtra("INTENT_EXTRA_URL_EXTERN"))
        }
        // The icon is applied to whichever tab remains, and is skipped when there is none.
        if (null != tapp && intent.hasExtra(INTENT_EXTRA_ICON)) {
            tapp.icon = (intent.getStringExtra(INTENT_EXTRA_ICON))
        }

        // Only a true value adds the margin. Once it is set, later intents do not remove it.
        if (intent.hasExtra(INTENT_EXTRA_BOTTOM_MARGIN) && intent.getBooleanExtra(
                        INTENT_EXTRA_BOTTOM_MARGIN,
                        false
                )
        ) {
            (rlRoot?.layoutParams as? RelativeLayout.LayoutParams)?.bottomMargin =
                    this.resources.getDimension(
                            R.dimen.bottom_navigation_height
                    ).toInt()
            rlRoot?.requestLayout()
        }
        return tapp
    }

    override fun onBackPressed() {
        val webDialog = WebDialog.getInstance()
        // While a web dialog is open, back is passed to it as an event and the activity stays.
        if (webDialog.isWebDialogIsShown) {
            EventBus.getInstance().post(OnBackPressedEvent())
            return
        }
        super.onBackPressed()
        // A normal back press closes the page with a slide-out-to-right transition.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right)
    }

    protected val tab: Tab?
        get() {
            // The current tab is read from the web view's tag. It is null when there is no
            // fragment, no web view, or the tag is not a Tab.
            val tag = m_urlFragment?.webView?.tag
            return if(tag is Tab) {
                tag
            } else {
                null
            }
        }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        Log.v(TAG, "onOptionItemSelected")

        when (item.itemId) {
            // Home finishes the activity, and the item is still passed on to super.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun setFBPermissions(permissions: ArrayList<String>?) {
        this.permissions = permissions
        // Forwarded right away if the web view's chaynsCalls already exists.
        m_urlFragment?.webView?.chaynsCalls?.setFBPermissions(permissions)
    }

    private fun calculateInSampleSize(
            options: BitmapFactory.Options,
            reqWidth: Int,
            reqHeight: Int
    ): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // Returns the largest power of two that keeps both halved dimensions above the request.
        // For example, 4000x3000 with a request of 1000x750 gives halves of 2000x1500: the loop
        // passes at 1 (2000>1000, 1500>750), then stops at 2 (1000 is not >1000), so the result is
        // 2.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    private fun decodeSampledBitmap(fileNameBg: String, width: Int, height: Int): Bitmap {
        // The first decode reads only the bounds into options, without allocating pixels. Those
        // sizes feed calculateInSampleSize.
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(fileNameBg, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, width, height)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        // The second decode uses the computed sample size to load the pixels.
        return BitmapFactory.decodeFile(fileNameBg, options)
    }

    private fun getColorWithAlpha(color: Int, alpha: Float): Int {
        // Scales the colour's existing alpha rather than replacing it. For example, an opaque
        // colour (255) with alpha 0.5 gives 127.5, which rounds to 128.
        val alphaColor: Int = (alpha * Color.alpha(color)).roundToInt()
        return Color.argb(alphaColor, Color.red(color), Color.green(color), Color.blue(color))
    }


    private fun setContainerBackground() {
        val ivContainerBg = findViewById<ImageView>(R.id.ivContainerBg)
        val vContainerOverlay = findViewById<View>(R.id.vContainerOverlay)
        // In the chayns app, only the overlay is coloured, light or dark. The root and the image
        // are left as they are.
        if (SlitteApp.isChaynsApp) {
            if (SlitteApp.isDarkModeOn(this)) {
                vContainerOverlay.setBackgroundColor(Color.parseColor("#1E1E1E"))
            } else {
                vContainerOverlay.setBackgroundColor(Color.parseColor("#F9F9F9"))
            }
            return
        }

        var backgroundOpacity = 0f
        val locationSettings = SettingsManager.getINSTANCE().locationSettings
        val themeMode = SettingsManager.getINSTANCE().themeMode

        val backgroundColor = locationSettings?.design?.backgroundColor
        // Without a background colour in the settings, color stays 0, which selects the background
        // image instead. Color.parseColor throws on a string it cannot parse.
        val color = if(backgroundColor == null) 0 else Color.parseColor(backgroundColor)

        // Opacity is taken only when it is positive. Otherwise it stays 0, which later makes the
        // overlay fully transparent.
        if (locationSettings?.design?.canvasOpacity ?: 0f > 0) {
            backgroundOpacity = locationSettings!!.design!!.canvasOpacity
        }

        // A parsed colour of 0 (fully transparent black) also ends up in the image branch.
        if (color != 0) {
            runOnUiThread {
                ivContainerBg?.setImageDrawable(null)
                rlRoot?.setBackgroundColor(color)
            }
        } else {
            val background = File(
                    SlitteApp.appContext?.let {
                        FileManager.getImagePath(
                                it,
                                FileManager.eImageTypes.BackgroundImage,"app_background.png"
                        )
                    }
            )

            // With no stored background image file, neither the root nor the image is changed.
            if (background.exists()) {
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeFile(background.path, options)
                val width = options.outWidth
                val height = options.outHeight
                val fileNameBg = background.absolutePath
                // Here the requested size is the image's own size, so calculateInSampleSize
                // returns 1 and the image decodes at full size.
                val bitmapBg = decodeSampledBitmap(fileNameBg, width, height)
                runOnUiThread {
                    ivContainerBg?.setImageDrawable(BitmapDrawable(resources, bitmapBg))
                }
            }
        }
        // In dark theme, the overlay takes the toolbar colour; otherwise it uses a fixed
        // near-white colour.
        val colorOverlay = if (themeMode == ColorManager.MODE.DARK) {
            ColorManager.getINSTANCE().toolbar
        } else {
            Color.parseColor("#FFF9F9F9")
        }
        // runOnUiThread runs the block at once when called on the UI thread, as it is from
        // onCreate.
        runOnUiThread {
            vContainerOverlay.setBackgroundColor(
                    getColorWithAlpha(
                            colorOverlay,
                            if (backgroundOpacity >= 0) backgroundOpacity else 1.0f
                    )
            )
        }
    }

    fun bleServer(enabled: Boolean, callback: Callback<Any>?) {
        // A null callback reuses the stored one. If no callback was ever given, the call does
        // nothing.
        if (callback != null) {
            this.bleServerCallback = callback
        }
        if (bleServerCallback != null) {
            if (bleManager == null) {
                bleManager = BleManager(this)
            }
            bleManager!!.bleServer(enabled, bleServerCallback!!)
        }
    }

    fun bleWifiScan(setupKey: String?, callback: Callback<Any>?) {
        // Shares the same lazily created manager as bleServer and bleConnectWifi.
        if (bleManager == null) {
            bleManager = BleManager(this)
        }
        bleManager!!.bleWifiScan(setupKey, callback)
    }

    fun bleConnectWifi(
            setupKey: String?,
            ssid: String?,
            security: Int,
            key: String?,
            username: String?,
            password: String?,
            callback: Callback<Any>?
    ) {
        // The setup key, network and credential values are passed through to the manager
        // unchanged.
        if (bleManager == null) {
            bleManager = BleManager(this)
        }
        bleManager!!.bleConnectWifi(
                setupKey,
                ssid,
                security,
                key,
                username,
                password,
                callback
        )
    }

    companion object {

        /**
         * Fully qualified class name, used as the log tag.
         */
        val TAG: String = WebActivity::class.java.name

        const val INTENT_EXTRA_TAPP = "INTENT_EXTRA_TAPP"
        const val INTENT_EXTRA_ICON = "INTENT_EXTRA_ICON"
        const val INTENT_EXTRA_CHAYNS = "INTENT_EXTRA_CHAYNS"
        const val INTENT_EXTRA_SEND_AUTH = "INTENT_EXTRA_SEND_AUTH"
        /**
         * Read by handleIntent. Only a true value adds the bottom navigation margin.
         */
        const val INTENT_EXTRA_BOTTOM_MARGIN = "INTENT_EXTRA_BOTTOM_MARGIN"

        /**
         * This is set in onCreate, cleared in onDestroy and is only writable from inside this class.
         */
        var instance: WebActivity? = null
            private set
    }
}
