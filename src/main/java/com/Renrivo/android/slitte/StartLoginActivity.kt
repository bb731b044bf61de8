/*
 * Runs the start screen that leads into login. The screen shows the logo, a "next" button and a
 * "why" button, and hands the real login to a separate TobitLoginActivity. onCreate lays out the
 * views and fades the buttons in after a delay. The next button drives createOrShowLoginDialog,
 * which checks the network and the login activity's webview state. Depending on that state, it
 * shows the login, a wait cursor, or an animated info text. The info text is either the "why" text
 * or the no-network text; isWhyInfo records which one is shown, because expand and resetView shift
 * the logo and buttons by offsets derived from the height of the shown text. A static instance
 * keeps one live copy, and an event bus subscription moves on to SlitteActivity once login is
 * done.
 */
package com.Renrivo.android.slitte

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.TypefaceSpan
import android.transition.Fade
import android.transition.TransitionManager
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.typeface.CustomTypefaceSpan
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.squareup.otto.Subscribe
import com.tobit.utilities.logger.Log

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

/**
 * Single live screen: the companion's instance points at it from onCreate until onDestroy, and any
 * later copy finishes itself at once.
 */
class StartLoginActivity : AppCompatActivity() {
    private var ivChaynsLogo: ImageView? = null
    /**
     * Set when a network check fails; the next createOrShowLoginDialog with a loaded login
     * activity then reloads its webview instead of showing it directly.
     */
    private var noInternet = false
    /**
     * Becomes true only through onTobitLoginActivityCreated; until then createOrShowLoginDialog
     * finishes any existing login activity instead of showing it.
     */
    private var isTobitLoginActivityCreated = false
    private var btnNext: Button? = null
    private var btnWhy: Button? = null
    private var m_animationCompleted = false
    private var m_animatorSet: AnimatorSet? = null
    private var llButtons: LinearLayout? = null
    /**
     * Pending 10 s timeout from registerWebviewLoadedCallbacks. While it is non-null,
     * createOrShowLoginDialog returns early, so repeated taps don't start another wait.
     */
    private var showNoNetworkRunnable: Runnable? = null
    private val m_Handler = Handler()
    private var tvInfo: TextView? = null
    /**
     * Invisible holder (alpha 0) carrying the same "why" text as tvInfo, so its laid-out height
     * can be read before tvInfo shows that text.
     */
    private var tvInfoWhyHolder: TextView? = null
    /**
     * Invisible holder with the no-network text, measured for the same reason as tvInfoWhyHolder.
     */
    private var tvInfoErrorHolder: TextView? = null
    /**
     * True while tvInfo shows, or would show, the "why" text; false once the no-network text
     * replaced it. expand and resetView pick which cached height to use from this.
     */
    private var isWhyInfo = true

    // Use this just for measuring!
    private var measured = true
    /**
     * Heights of the two holder views in pixels, filled lazily on the first expand of each kind;
     * -1 means not measured yet.
     */
    private var errorTextHeight = -1
    private var whyTextHeight = -1
    private var duration = 500
    private var blurView: BlurView? = null

    private var smallWaitCursorAnimation: RotateAnimation? = null
    private var ivSmallWaitCursor: ImageView? = null

    private var doubleBackToExitPressedOnce: Boolean = false
    private var loginActivityCreated: Boolean = false

    private var ivChaynsLogoPlaceholder: View? = null

    /**
     * Extra pixel gap subtracted from or added to every offset in expand and resetView; only
     * assigned in onCreate when SlitteApp.isChaynsApp() is true, otherwise it keeps -1.
     */
    private var spacing: Int = -1

    var retryLoginDialog = Runnable { createOrShowLoginDialog() }

    override fun onResume() {
        Log.v(TAG, "onResume")
        super.onResume()
    }

    override fun onPause() {
        Log.v(TAG, "onPause")
        super.onPause()
    }

    /**
     * Pixel gaps kept between the logo and the info text, and between the text and the button row,
     * in the offset formulas of expand and resetView.
     */
    private var logoMargin = 60
    private var btnMargin = 120

    // Setup login layout mode
    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature only works before any content is set, so the fullscreen flags come
        // before super.onCreate and setContentView.
        setFullscreenFlags()
        super.onCreate(savedInstanceState)

        // A second copy created while one is alive closes itself; onDestroy recognises it via
        // instance !== this and leaves the shared state untouched.
        if (instance != null) {
            finish()
            return
        }

        instance = this
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        SlitteApp.setStatusBarTextColor(this, SlitteApp.isDarkModeOn(this))

        setContentView(R.layout.activity_startlogin)

        ivChaynsLogo = findViewById(R.id.ivChaynsLogo)
        ivChaynsLogoPlaceholder = findViewById(R.id.imagePlaceholder)
        blurView = findViewById(R.id.blurView)
        tvInfo = findViewById(R.id.tvInfo)
        tvInfoWhyHolder = findViewById(R.id.tvInfoWhyHolder)
        tvInfoErrorHolder = findViewById(R.id.tvInfoErrorHolder)


        setupSmallWaitCursor()

        // The holder gets the same spanned text that buttonWhyAction later puts into tvInfo, so
        // its measured height matches what will be shown.
        tvInfoWhyHolder?.let {
            it.alpha = 0f

            val typeface = Typeface.createFromAsset(assets, "TobitHeadline.ttf")


            val text =
                resources.getString(R.string.loginactivity_why_text_logo) + " " + resources.getString(
                    R.string.loginactivity_why_text_1
                ) + resources.getString(R.string.loginactivity_why_text_2)

            val info = SpannableStringBuilder(text)
            // The first three characters get the headline typeface from the asset font; everything
            // after index 3 is set in sans-serif.
            info.setSpan(CustomTypefaceSpan("", typeface), 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            info.setSpan(TypefaceSpan("sans-serif"), 3, info.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            it.text = info
        }

        tvInfoErrorHolder?.let{
            it.alpha = 0f
            it.setText(R.string.loginactivity_no_network_text)
        }


        if (SlitteApp.isChaynsApp()) {
            // Position chayns logo just above nativeNavigation
            val params = ivChaynsLogo?.layoutParams as? CoordinatorLayout.LayoutParams
            // The logo's top margin equals the navigation bar height plus its offset, which places
            // the logo just above that bar.
            val logoPositionRaw =
                SlitteApp.getNavigationBarHeight() + SlitteApp.getNavigationBarOffset(this)
            params?.setMargins(
                params.leftMargin,
                logoPositionRaw,
                params.rightMargin,
                params.bottomMargin
            )

            if (params != null) {
                ivChaynsLogo?.layoutParams = params
            }

            val threshold = 40
            // Converts the bar height from pixels to dp. For example, 126 px at density 3 gives 42
            // dp, which passes the 40 dp threshold. With a raw position of 150 px, spacing becomes
            // 150 / 3 = 50; below the threshold spacing is 0.
            val sizeInDp =
                (SlitteApp.getNavigationBarHeight() / resources.displayMetrics.density).toInt()
            spacing = if (sizeInDp >= threshold) logoPositionRaw / 3 else 0

            val p = ivChaynsLogoPlaceholder?.layoutParams as? RelativeLayout.LayoutParams

            p?.setMargins(
                p.leftMargin,
                p.topMargin,
                p.rightMargin,
                spacing
            )
            p?.let {
                ivChaynsLogoPlaceholder?.layoutParams = it
            }
        }

        m_animatorSet = AnimatorSet()

        // Don't do anim if the animation is done already, e.g. by rotating the screen
        if (savedInstanceState != null && savedInstanceState.getBoolean(
                KEY_ANIM_COMPLETED,
                false
            )
        ) {
            duration = 0
        }

        setupButtons()

        // Registration lets the bus deliver OnStartSlitteActivityEvent to onStartSlitteActivity;
        // onDestroy unregisters.
        EventBus.getInstance().register(this)

        val webDialog = WebDialog.getInstance()

        // Clears state left in the shared WebDialog singleton by an earlier screen before this one
        // starts.
        if (webDialog.webViewDialog != null) {
            WebDialog.getInstance().returnDefaultValue()
            WebDialog.getInstance().resetWebDialogs()
        }
        // The buttons start hidden and fade in one second after creation.
        Handler().postDelayed({ initialButtonAnim() }, 1000)
        initBlurView()
    }

    /**
     * Blurs whatever lies under blurView inside the content root, using the window background to
     * clear each frame. With auto-update on, the blur follows changes underneath it; blurView
     * itself stays hidden until showBlurView(true).
     */
    private fun initBlurView() {
        val radius = 1.5f

        val decorView = window.decorView
        val rootView = decorView.findViewById<View>(android.R.id.content) as ViewGroup
        val windowBackground = decorView.background

        blurView?.setupWith(rootView)
            ?.setFrameClearDrawable(windowBackground)
            ?.setBlurAlgorithm(RenderScriptBlur(this))
            ?.setBlurRadius(radius)
            ?.setBlurAutoUpdate(true)
            ?.setHasFixedTransformationMatrix(true)
    }

    /**
     * Starts the slide and the fade together in one UI-thread step, so both animations begin on
     * the same frame.
     */
    private inner class FadeInButtonRunnable(
        private val translationAnim: ObjectAnimator,
        private val alphaAnim: ObjectAnimator
    ) :
        Runnable {
        override fun run() {
            translationAnim.start()
            alphaAnim.start()
        }
    }

    // No button visible at startup
    private fun initialButtonAnim() {
        fadeInButton(btnWhy)
        fadeInButton(btnNext)
    }

    /**
     * Slides the view from the start to the end translation dimension over 500 ms while its alpha
     * rises from 0.25 to 1. A null view is ignored.
     */
    private fun fadeInButton(button: View?) {
        if (button == null)
            return
        val translationAnim = ObjectAnimator.ofFloat(
            button,
            "translationY",
            resources.getDimension(R.dimen.start_button_y_translation),
            resources.getDimension(R.dimen.end_button_y_translation)
        )
        translationAnim.duration = 500

        // The listener makes the view VISIBLE when the slide begins and pins alpha to 1 at the
        // end, so a button that was hidden or faded out reappears.
        translationAnim.addListener(FadeInButtonListener(button))

        val alphaAnim = ObjectAnimator.ofFloat(button, "alpha", 0.25f, 1f, 1f)
        alphaAnim.duration = 500

        runOnUiThread(FadeInButtonRunnable(translationAnim, alphaAnim))
    }

    private inner class FadeInButtonListener(
        private val button: View
    ) :
        Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            button.visibility = View.VISIBLE
        }

        override fun onAnimationRepeat(animation: Animator) {

        }

        override fun onAnimationEnd(animation: Animator) {
            button.alpha = 1f
        }

        override fun onAnimationCancel(animation: Animator) {

        }
    }

    /**
     * super is not called, so back never closes this screen; the press only schedules clearing
     * doubleBackToExitPressedOnce after 500 ms.
     */
    override fun onBackPressed() {
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 500)
    }

    /**
     * Closes a running login activity and removes the blur it was shown over; nothing happens if
     * no login activity exists.
     */
    fun resetLogin() {
        val loginActivity = TobitLoginActivity.getInstance()
        if (loginActivity != null) {
            loginActivity.finish()

            showBlurView(false)
        }
    }

    override fun onDestroy() {
        // A second copy, closed in onCreate, leaves the live copy and its login activity alone.
        if (instance !== this) {
            super.onDestroy()
            return
        }
        // Stops a pending network timeout so it cannot touch views after destruction.
        m_Handler.removeCallbacks(showNoNetworkRunnable)
        val loginActivity = TobitLoginActivity.getInstance()
        loginActivity?.finish()

        loginActivityCreated = false
        instance = null

        // Unregistering is wrapped because the bus may throw if this object is not registered; the
        // error is only printed.
        try {
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
        val webDialog = WebDialog.getInstance()

        if (webDialog.webViewDialog != null) {
            WebDialog.getInstance().returnDefaultValue()
            WebDialog.getInstance().resetWebDialogs()
        }
    }

    override fun onStop() {
        Log.v(TAG, "onStop")
        super.onStop()
    }

    /**
     * The completion flag is saved only when set; onCreate reads it back under KEY_ANIM_COMPLETED
     * after a recreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (m_animationCompleted) {
            outState.putBoolean(KEY_ANIM_COMPLETED, true)
        }
        super.onSaveInstanceState(outState)
    }

    // region Fullscreen

    /**
     * Setup Activity as full screen activity
     */
    @Suppress("DEPRECATION")
    private fun setFullscreenFlags() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)

        // Hide the Action Bar
        supportActionBar?.hide()
    }

    // endregion

    //region Buttons

    fun startButtonsAnimation() {
        btnNext?.visibility = View.VISIBLE
    }

    /**
     * Called once the login activity has finished starting; it marks it usable and immediately
     * runs the login flow again.
     */
    fun onTobitLoginActivityCreated() {
        isTobitLoginActivityCreated = true
        createOrShowLoginDialog()
    }

    private fun setupButtons() {
        btnNext = findViewById(R.id.btnNext)
        btnWhy = findViewById(R.id.btnWhy)
        llButtons = findViewById(R.id.llButtons)

        // The next button's bottom margin is twice the navigation bar height plus half the screen
        // height. For example, a 2000 px screen and a 48 px bar give 96 + 1000 = 1096.
        val params = btnNext?.layoutParams as? RelativeLayout.LayoutParams
        val distanceBetweenButtons = (SlitteApp.getScreenHeight() / 2f).toInt()
        val bottomMargin = SlitteApp.getNavigationBarHeight() * 2 + distanceBetweenButtons
        params?.bottomMargin = bottomMargin
        val rootView = btnNext?.parent as? View

        // mutate gives this button its own drawable state, so the colour filter does not tint
        // other users of the same resource.
        val drawable = getDrawable(R.drawable.rounded_corner)

        drawable?.mutate()

        drawable?.setColorFilter(
            SlitteApp.getDefaultColorSchemeColor(),
            PorterDuff.Mode.SRC_ATOP
        )

        btnNext?.background = drawable

        val offset = 100
        // Runs after layout so getHitRect has real bounds. The touch area grows 100 px up, left
        // and down, and 200 px right; a hit rect of (100, 200, 300, 260) becomes (0, 100, 500,
        // 360).
        rootView?.post {
            val bounds = Rect()
            btnNext?.getHitRect(bounds)
            bounds.top = bounds.top - offset
            bounds.left = bounds.left - offset
            bounds.bottom = bounds.bottom + offset
            bounds.right = bounds.right + offset * 2
            rootView.touchDelegate = TouchDelegate(bounds, btnNext)
        }

        btnNext?.setOnClickListener {
            createOrShowLoginDialog()
        }

        btnWhy?.background = null
        btnWhy?.setBackgroundColor(Color.TRANSPARENT)
        btnWhy?.setOnClickListener {
            buttonWhyAction()
        }
    }

    /**
     * Fades the why button from 1 to 0 over 500 ms and makes it INVISIBLE at the end, so it keeps
     * its space in the layout. If btnWhy is null, the runnable receives a null animator and does
     * nothing.
     */
    private fun fadeOutButtonWhy() {
        var animator: ValueAnimator? = null
        btnWhy?.let {
            animator = ObjectAnimator.ofFloat(it, "alpha", 1f, 0f, 0f)
            animator?.duration = 500
            animator?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    btnWhy?.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
        }
        runOnUiThread(FadeOutButtonWhyRunnable(animator))
    }

    private inner class FadeOutButtonWhyRunnable(private val animator: ValueAnimator?) : Runnable {
        override fun run() {
            animator?.start()
        }
    }

    //endregion

    //region Animations

    private fun expand(v: View, isError: Boolean, animateOnlyText: Boolean = false) {
        if (isError) {
            if (errorTextHeight == -1) {
                errorTextHeight = tvInfoErrorHolder?.height ?: -1
            }
        } else {
            if (whyTextHeight == -1) {
                whyTextHeight = tvInfoWhyHolder?.height ?: -1
            }
        }
        // "Already visible" means a text is on screen now and is being swapped for the other kind.
        // The GONE/VISIBLE toggle restarts the view before the scale-in.
        val alreadyVisible = v.visibility == View.VISIBLE && v.alpha == 1f
        if (alreadyVisible) {
            v.visibility = View.GONE
        }
        v.scaleY = 0f
        v.scaleX = 0f
        v.alpha = 1f
        v.visibility = View.VISIBLE
        v.animate().scaleY(1f).scaleX(1f).setDuration(500).start()

        // When only the text changes, an already shown text keeps the current positions of the
        // logo and buttons.
        if (animateOnlyText && alreadyVisible) return

        llButtons?.let {
            var duration = 500L
            if (alreadyVisible) duration = 250L
            // The button row's target shift is half the text height, minus spacing, minus half the
            // row height, plus btnMargin. For example, error height 300, spacing 50 and row height
            // 200 give 150 - 50 - 100 + 120 = 120 px.
            val increment =
                if (isError) (errorTextHeight / 2 - spacing - it.height / 2 + btnMargin) else (whyTextHeight / 2 - spacing - it.height / 2 + btnMargin)
            // On a swap the row starts from where the other text had put it and moves in 250 ms;
            // on a first show it starts from the start_button_y_translation_text dimension and
            // takes 500 ms.
            val incrementY: Float = if (alreadyVisible) {
                (if (isError) (whyTextHeight / 2 - spacing - it.height / 2 + btnMargin) else (errorTextHeight / 2 - spacing - it.height / 2 + btnMargin)).toFloat()
            } else {
                resources.getDimension(R.dimen.start_button_y_translation_text)
            }
            val animation = ObjectAnimator.ofFloat(it, "translationY", incrementY, increment.toFloat())
            animation.duration = duration
            animation.start()
            // The wait cursor's top margin follows the same offset, so it sits where the row
            // moved.
            val p: RelativeLayout.LayoutParams? =
                ivSmallWaitCursor?.layoutParams as? RelativeLayout.LayoutParams
            p?.topMargin = increment
            p?.let {
                ivSmallWaitCursor?.layoutParams = it
            }
        }

        ivChaynsLogo?.let {
            var duration = 500L

            // The logo moves up by half the text height, plus half the logo height, plus
            // logoMargin, plus spacing. For example, 300 / 2 + 100 / 2 + 60 + 50 gives -310 px.
            var increment =
                if (isError) (-1 * (errorTextHeight / 2 + it.height / 2 + logoMargin + spacing)) else (-1 * (whyTextHeight / 2 + it.height / 2 + logoMargin + spacing))

            var incrementY: Float = if (alreadyVisible) {
                duration = 250
                (if (isError) (-1 * (whyTextHeight / 2 + it.height / 2 + logoMargin + spacing)) else (-1 * (errorTextHeight / 2 + it.height / 2 + logoMargin + spacing))).toFloat()
            } else {
                resources.getDimension(R.dimen.start_logo_y_translation_text)
            }
            val animation = ObjectAnimator.ofFloat(it, "translationY", incrementY, increment.toFloat())
            animation.duration = duration
            animation.start()
        }
    }

    private inner class ResetLlButtonsRunnable(private val animation: ObjectAnimator) :
        Runnable {
        override fun run() {
            animation.start()
        }
    }

    private inner class ResetLogoRunnable(private val animation: ObjectAnimator) :
        Runnable {
        override fun run() {
            animation.start()
        }
    }

    /**
     * Undoes expand: fades tvInfo out and slides the button row and logo back to translation 0
     * over 500 ms. The callback fires when the logo animation ends or is cancelled. If tvInfo is
     * missing, hidden or only partly faded in, the callback runs at once without any animation.
     */
    private fun resetView(onFinishCallback: Callback<Void>? = null) {

        if (tvInfo == null || tvInfo?.visibility != View.VISIBLE || tvInfo?.alpha != 1f) {
            // Just do a Callback without animation
            if (onFinishCallback != null) {
                onFinishCallback.callback(null)
            }
            return
        }

        // Start positions are recomputed from isWhyInfo with the same formulas expand used, so the
        // slide begins where expand left the views.
        val uiAwareIncrementY =
            if (!isWhyInfo) {
                errorTextHeight / 2 + ivChaynsLogo!!.height / 2 + logoMargin + spacing
            } else {
                whyTextHeight / 2 + ivChaynsLogo!!.height / 2 + logoMargin + spacing
            }
        val logoIncrementY = -1 * uiAwareIncrementY.toFloat()

        val llButtonsIncrementStartY =
            if (isWhyInfo) (whyTextHeight / 2 - spacing - llButtons!!.height / 2 + btnMargin).toFloat() else (errorTextHeight / 2 - spacing - llButtons!!.height / 2 + btnMargin).toFloat()

        val runnable = Runnable {
            if (tvInfo != null) {
                tvInfo?.animate()?.alpha(0f)?.setDuration(500)?.start()
            }
        }

        runOnUiThread(runnable)

        llButtons?.let {

            val animation =
                ObjectAnimator.ofFloat(
                    it,
                    "translationY",
                    llButtonsIncrementStartY,
                    0f
                )
            animation.duration = 500
            runOnUiThread(ResetLlButtonsRunnable(animation))
        }

        ivChaynsLogo?.let {

            val animation =
                ObjectAnimator.ofFloat(
                    it,
                    "translationY",
                    logoIncrementY,
                    0f
                )
            animation.duration = 500
            animation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    if (onFinishCallback != null) {
                        onFinishCallback.callback(null)
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {
                    if (onFinishCallback != null) {
                        onFinishCallback.callback(null)
                    }
                }

                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })

            runOnUiThread(ResetLogoRunnable(animation))
        }

        // Set synchronously, before the animations run, so later checks already treat the screen
        // as showing the why text.
        isWhyInfo = true
    }

    /**
     * Shows the why text. The why button fades away, and tvInfo gets the spanned text and pops in
     * through expand. The text colour is chosen for dark or light mode only when tvInfo was not
     * yet visible, so it is not reset mid-display.
     */
    private fun buttonWhyAction() {
        val animation = ObjectAnimator.ofFloat(btnWhy, "alpha", 0.25f, 1f, 1f)
        animation.duration = 500

        runOnUiThread {
            if (tvInfo == null) {
                tvInfo = findViewById(R.id.tvInfo)
            }

            fadeOutButtonWhy()

            val typeface = Typeface.createFromAsset(assets, "TobitHeadline.ttf")


            val text =
                resources.getString(R.string.loginactivity_why_text_logo) + " " + resources.getString(
                    R.string.loginactivity_why_text_1
                ) + resources.getString(R.string.loginactivity_why_text_2)

            val info = SpannableStringBuilder(text)
            info.setSpan(CustomTypefaceSpan("", typeface), 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            info.setSpan(TypefaceSpan("sans-serif"), 3, info.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            tvInfo?.text = info

            if (tvInfo?.visibility ?: View.GONE != View.VISIBLE) {

                var infoColor = resources.getColor(R.color.more_bottom_text_color_light_mode)

                if (SlitteApp.isDarkModeOn(this@StartLoginActivity)) {
                    infoColor = resources.getColor(R.color.more_bottom_text_color_dark_mode)
                }

                tvInfo?.setTextColor(infoColor)
            }
            tvInfo?.let {
                expand(it, false)
                isWhyInfo = true
            }
        }
    }

    /**
     * Login flow entry point, checked in order. First, with no login activity, one is created.
     * Next, while a timeout is pending, it returns. Without network, the error is shown and the
     * login activity is closed. If the activity is not ready yet, it is closed. While the webview
     * loads, the method waits. A failed webview gets a new activity. After an earlier network
     * loss, the webview reloads. Otherwise the blur and the login are shown.
     */
    private fun createOrShowLoginDialog() {
        val loginActivity = TobitLoginActivity.getInstance()
        if (loginActivity == null) {
            createLoginActivity(true)
        } else {
            if (showNoNetworkRunnable != null) {
                return
            }
            if (!checkNetworkConnected()) {
                // if no network is available, we need to change the text
                val tv = tvInfo
                if (tv != null) {
                    tv.setText(R.string.loginactivity_no_network_text)
                    // When the error text is already shown (isWhyInfo false), only the text pops
                    // and the logo and buttons keep their places.
                    expand(tv, true, !isWhyInfo)
                }

                loginActivity.finish()
                return
            }

            if (!isTobitLoginActivityCreated) {
                loginActivity.finish()
                return
            }

            // Waits on the webview: registerWebviewLoadedCallbacks re-enters this method on
            // success, or shows the error text on failure or after 10 s.
            if (loginActivity.isWebviewLoading) {
                showSmallWaitCursor()
                registerWebviewLoadedCallbacks()

                return
            }

            if (loginActivity.isWebviewUnableToLoad) {
                createLoginActivity(true)
                return
            }

            // A network loss was seen earlier, so the webview reloads first and the login is shown
            // 2 s later regardless of the load result; the flag is cleared so the next call shows
            // directly.
            if (noInternet) {
                showSmallWaitCursor()
                loginActivity.reloadWebview()
                // Give the webview 2s to reload
                Handler().postDelayed(ReloadWebviewRunnable(loginActivity), 2000)

                noInternet = false
            } else {
                showBlurView(true)
                loginActivity.showLoginActivity()
            }
        }
    }

    private class ReloadWebviewRunnable(private val loginActivity: TobitLoginActivity) :
        Runnable {
        override fun run() {
            loginActivity.showLoginActivity()
        }
    }

    /*
    * Show or hide Background Blur
    */
    private fun showBlurView(show: Boolean) {
        runOnUiThread(ShowBlurViewRunnable(this, show))
    }

    /**
     * Visibility changes at once; the alpha then animates to 0 over 200 ms or to 1 over 500 ms.
     */
    private inner class ShowBlurViewRunnable(
        private val context: StartLoginActivity,
        private val show: Boolean
    ) :
        Runnable {
        override fun run() {
            context.blurView?.visibility = if (show) View.VISIBLE else View.GONE

            if (!show)
                context.blurView?.animate()?.alpha(0f)?.setDuration(200)
            else
                context.blurView?.animate()?.alpha(1f)?.setDuration(500)
        }
    }

    /**
     * Returns whether a connection exists and brings the info text in line with it. With no
     * connection, noInternet is set and the error text is shown. If the why text was up, the two
     * are swapped and the why button fades back in. A pending timeout is dropped. With a
     * connection, a shown error text is animated away.
     */
    private fun checkNetworkConnected(): Boolean {
        var infoColor: Int

        if (!StaticMethods.hasNetworkConnection(this)) {
            // No internet connection
            noInternet = true

            if (tvInfo == null) {
                tvInfo = findViewById(R.id.tvInfo)
            }


            // First time any text appears: its colour is chosen for dark or light mode, and the
            // next button is made visible.
            if (tvInfo?.visibility != View.VISIBLE) {
                infoColor = resources.getColor(R.color.more_bottom_text_color_light_mode)

                if (SlitteApp.isDarkModeOn(this@StartLoginActivity)) {
                    infoColor = resources.getColor(R.color.more_bottom_text_color_dark_mode)
                }

                tvInfo?.setTextColor(infoColor)
                tvInfo?.let { expand(it, true) }
                startButtonsAnimation()
            } else {
                if (isWhyInfo) {
                    tvInfo?.let { expand(it, true) }
                    fadeInButton(btnWhy)
                }
            }

            // pretend we are not looking for this anymore
            if (showNoNetworkRunnable != null) {
                m_Handler.removeCallbacks(showNoNetworkRunnable)
                showNoNetworkRunnable = null
            }

            // The error text is set after expand has read the cached height, so the measurement
            // uses the holder view and not tvInfo.
            tvInfo?.setText(R.string.loginactivity_no_network_text)

            isWhyInfo = false

            return false
        } else {
            // Internet connection
            val tv = tvInfo

            if ((tv?.visibility ?: View.GONE) != View.GONE && !isWhyInfo) {
                // TODO: if there is another text shown need to slide this up screen instead of resetting
                resetView(null)
            }

            return true
        }
    }

    /**
     * Waits up to LOGIN_DIALOG_TIMEOUT (10 000 ms) for the login webview. The webview callback and
     * the timeout runnable each cancel the other and hide the wait cursor. This means only the
     * first of them takes effect.
     */
    private fun registerWebviewLoadedCallbacks() {
        if (tvInfo == null) {
            tvInfo = findViewById(R.id.tvInfo)
        }
        // We know from checkNetworkConnected that there is network connection
        // if the webview has not loaded within 10s show error
        val loginActivity = TobitLoginActivity.getInstance()

        // Timeout path: it detaches the webview callback so a late load no longer re-enters the
        // flow, then shows the no-network text.
        showNoNetworkRunnable = Runnable {
            showNoNetworkRunnable = null
            loginActivity?.setWebviewLoadedCallback(null)
            hideSmallWaitCursor()
            tvInfo?.setText(R.string.loginactivity_no_network_text)
            isWhyInfo = false
            tvInfo?.let { expand(it, true) }
        }

        loginActivity?.setWebviewLoadedCallback(object : Callback<Boolean> {
            override fun callback(success: Boolean?) {
                m_Handler.removeCallbacks(showNoNetworkRunnable)
                showNoNetworkRunnable = null
                hideSmallWaitCursor()
                // On success, a shown error text is removed and createOrShowLoginDialog runs
                // again; by then the webview is expected to be no longer loading, so the login can
                // be shown.
                if (success == true) {
                    // TODO: need to check if we add more error text and not override an old one
                    if (!isWhyInfo) {
                        resetView()
                    }
                    createOrShowLoginDialog()
                } else {
                    if (tvInfo != null) {
                        tvInfo?.setText(R.string.loginactivity_no_network_text)
                        isWhyInfo = false
                        tvInfo?.let { expand(it, true) }
                    }
                }
            }
        })


        if (loginActivity != null) {
            m_Handler.postDelayed(showNoNetworkRunnable, LOGIN_DIALOG_TIMEOUT.toLong())
        } else {
            throw NullPointerException()
        }
    }

    //endregion

    /**
     * Create [TobitLoginActivity] and launch it
     */
    private fun createLoginActivity(showLoginDialog: Boolean) {
        // We only want on activity of that type
        if (TobitLoginActivity.getInstance() != null) {
            TobitLoginActivity.getInstance()?.finish()
        }

        Handler().postDelayed(Runnable {
            // Recheck that we really really only want/need one
            if (TobitLoginActivity.getInstance() != null) {
                return@Runnable
            }

            // Marks that a login activity was started; onDestroy clears it.
            loginActivityCreated = true

            val intent = Intent(this, TobitLoginActivity::class.java)
            intent.putExtra(TobitLoginActivity.INTENT_EXTRA_SHOW_DIALOG, showLoginDialog)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            startActivity(intent)
        }, 200)
    }

    /**
     * Prepares the wait cursor: tinted for dark or light mode, with a rotation about its centre of
     * one full turn per second. It repeats forever with a linear interpolator, so the speed stays
     * constant.
     */
    private fun setupSmallWaitCursor() {
        ivSmallWaitCursor = findViewById(R.id.ivSmallWaitCursor)
        // TODO: need more fitting colors
        var waitCursorColor = resources.getColor(R.color.fragment_background_dark_mode)

        if (SlitteApp.isDarkModeOn(this)) {
            waitCursorColor = resources.getColor(R.color.more_bottom_text_color_dark_mode)
        }

        ivSmallWaitCursor?.setColorFilter(waitCursorColor, PorterDuff.Mode.SRC_ATOP)
        smallWaitCursorAnimation = RotateAnimation(
            0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
            0.5f
        )
        smallWaitCursorAnimation?.duration = 1000
        smallWaitCursorAnimation?.repeatCount = RotateAnimation.INFINITE
        smallWaitCursorAnimation?.interpolator = LinearInterpolator()
    }

    /**
     * Shows the small wait cursor
     */
    fun showSmallWaitCursor() {
        // Set up lazily if the cursor has not been prepared yet; the fade-in transition targets
        // only the cursor inside its parent.
        if (ivSmallWaitCursor == null) {
            setupSmallWaitCursor()
        }

        val parent = ivSmallWaitCursor?.parent as? ViewGroup
        val transition = Fade(Fade.IN)
        transition.duration = 300
        transition.addTarget(ivSmallWaitCursor)

        TransitionManager.beginDelayedTransition(parent, transition)
        ivSmallWaitCursor?.visibility = View.VISIBLE
        ivSmallWaitCursor?.startAnimation(smallWaitCursorAnimation)
    }

    private class HideSmallWaitCursorRunnable(private val view: View) : Runnable {
        override fun run() {
            view.clearAnimation()
        }
    }

    /**
     * Hide the small wait cursor
     * @param useAnimation fade the cursor out instead of hiding it at once
     */
    @JvmOverloads
    fun hideSmallWaitCursor(useAnimation: Boolean = false) {
        // Does nothing if the cursor was never set up.
        if (ivSmallWaitCursor == null) {
            return
        }

        val parent = ivSmallWaitCursor?.parent as? ViewGroup
        val transition = Fade(Fade.OUT)
        transition.duration = 300
        transition.addTarget(ivSmallWaitCursor)
        // With animation, the rotation is cleared after 300 ms, matching the fade length, so the
        // cursor keeps spinning while it fades; without it, rotation stops immediately.
        if (useAnimation) {
            TransitionManager.beginDelayedTransition(parent, transition)
            ivSmallWaitCursor?.postDelayed(
                HideSmallWaitCursorRunnable(ivSmallWaitCursor!!),
                300
            )
        } else {
            ivSmallWaitCursor?.clearAnimation()
        }

        ivSmallWaitCursor?.visibility = View.GONE
    }

    /**
     * Start the [SlitteActivity]
     */
    private fun startSlitteActivity() {
        // An existing SlitteActivity reloads its tabs first; the intent then brings it up with
        // both extras set and with no transition animation on either activity.
        runOnUiThread {
            val slitteActivity = SlitteActivity.getInstance()
            if (slitteActivity != null) {
                slitteActivity.loadTabs(true)
            }

            // Start Slitte Activity
            val slitteIntent = Intent(this@StartLoginActivity, SlitteActivity::class.java)
            slitteIntent.putExtra(SlitteActivity.INTENT_ACTION_RELOAD_TAPP, true)
            slitteIntent.putExtra(SlitteActivity.CENTER_LOGO, true)
            startActivity(slitteIntent)
            overridePendingTransition(0, 0)
            TobitLoginActivity.getInstance()?.overridePendingTransition(0, 0)
        }
    }

    /**
     * Bus handler for OnStartSlitteActivityEvent. A missing login in the SlitteApp.isChaynsApp()
     * case is only logged. The switch to SlitteActivity happens only when forced login is on and
     * the user is logged in, after resetView has finished moving the views back.
     */
    @Subscribe
    fun onStartSlitteActivity(event: OnStartSlitteActivityEvent?) {
        if (SlitteApp.isChaynsApp() && !LoginManager.getInstance()!!.isLoggedIn) {
            Log.e(TAG, "OnStartSlitteActivityEvent called without login")
        }

        if (SettingsManager.getINSTANCE().isForceLogin() && LoginManager.getInstance()!!.isLoggedIn) {
            resetView(object : Callback<Void> {
                override fun callback(v: Void?) {
                    startSlitteActivity()
                }
            })
        }
    }

    companion object {

        val TAG: String = StartLoginActivity::class.java.name

        private const val KEY_ANIM_COMPLETED = "anim_completed"
        private const val LOGIN_DIALOG_TIMEOUT = 10000

        /**
         * The JVM name is changed because the property's default getter would clash with the
         * explicit getInstance() function below.
         */
        @get:JvmName("instanceValue")
        var instance: StartLoginActivity? = null
            private set

        fun getInstance(): StartLoginActivity? = instance
    }
}
