/*
 * Shows a pay-by-app card with a QR code and a user name. The data comes from one of two sources.
 * If the intent has extras, it carries a ready QR bitmap as bytes and a name. If there are no
 * extras and the action is INTENT_PBA_CREATE, the code is built for the logged-in private account
 * from its person ID and a UTC time fetched in the background. The card then turns to -90 degrees
 * at once and animates back while growing from nothing. When that ends, the container gets a
 * background colour. onPause finishes the activity, so the card disappears whenever it leaves the
 * foreground.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.Renrivo.android.barcode.core.BarcodeUtils
import com.Renrivo.android.helpers.QRCodeValueGenerator
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.slitte.manager.AccountManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TimeManager
import com.Renrivo.android.slitte.widgets.FontFitTextView
import com.Renrivo.android.utils.thread.TaskExecutor

class PayByAppCardActivity : Activity() {

    private var m_rlPayByAppCard: LinearLayout? = null
    /**
     * This field is not private, unlike the other views, and the background task sets the QR
     * bitmap through it.
     */
    var m_ivQRCodeWidget: ImageView? = null

    private var m_tvQRCodeUserName: FontFitTextView? = null
    private var m_rlPayByAppContainer: RelativeLayout? = null
    private var m_rlPBAIconUserNameContainer: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both rotation calls run before super.onCreate. registerRotationSensor recreates this
        // activity whenever the auto-rotate setting changes.
        SlitteApp.setActivityRotation(this)
        registerRotationSensor(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paybyappcard)

        m_rlPayByAppCard = findViewById<View>(R.id.rlPayByAppCard) as LinearLayout
        m_ivQRCodeWidget = findViewById<View>(R.id.ivQRCodeWidget) as ImageView
        m_tvQRCodeUserName = findViewById<View>(R.id.tvQRCodeUserName) as FontFitTextView
        m_rlPayByAppContainer = findViewById<View>(R.id.rlPayByAppContainer) as RelativeLayout
        m_rlPBAIconUserNameContainer = findViewById<View>(R.id.rlPBAIconUserNameContainer) as RelativeLayout

        var bStartedDirectly = false
        // The action is checked only when there are no extras. An intent with extras always uses
        // the supplied bitmap and name, whatever its action.
        if (intent != null && intent.extras != null) {
            if (getIntent().hasExtra(INTENT_QR_CODE_DATA)) {
                val qrCodeDataExtra = getIntent().getByteArrayExtra(INTENT_QR_CODE_DATA)
                // This decodes the bytes from the INTENT_QR_CODE_DATA extra into the bitmap shown
                // in the QR view.
                val qrCodeDataBitmap = BitmapFactory.decodeByteArray(qrCodeDataExtra, 0, qrCodeDataExtra.size)
                m_ivQRCodeWidget?.setImageBitmap(qrCodeDataBitmap)
            }
            if (getIntent().hasExtra(INTENT_USERNAME_DATA))
                m_tvQRCodeUserName?.text = getIntent().getStringExtra(INTENT_USERNAME_DATA)
        } else {
            if (intent != null) {
                val action = intent.action
                if (action != null && action.equals(
                        INTENT_PBA_CREATE,
                        ignoreCase = true
                    )
                ) {
                    val account = AccountManager.getInstance()
                        .getAccount(AccountManager.ACCOUNT_TYPE.PRIVATE)
                    // Without a private account, the activity finishes. bStartedDirectly is still
                    // set in that case.
                    if (account != null) {

                        val name = LoginManager.getInstance()!!.getName()

                        val textView = m_tvQRCodeUserName
                        if (textView != null) {
                            textView.text = name
                        }

                        // The time is fetched in doInBackground, off the UI thread. The QR bitmap
                        // is then built and set in onPostExecute, back on the UI thread. The QR
                        // view stays empty until then.
                        TaskExecutor.executeAsyncTask(object : AsyncTask<String, Void?, Long>() {
                            override fun doInBackground(vararg params: String): Long {
                                return TimeManager.getInstance().getUTCTime()
                            }

                            override fun onPostExecute(result: Long) {
                                val qrCodeValueGenerator = QRCodeValueGenerator()
                                qrCodeValueGenerator.PersonID = account.personId
                                qrCodeValueGenerator.Timestamp = result

                                // Before Honeycomb, the QR code is 200 by 200 pixels. From
                                // Honeycomb on, it is 400 by 400.
                                val width = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    200
                                } else {
                                    400
                                }
                                val height = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    200
                                } else {
                                    400
                                }
                                val bmp = BarcodeUtils.createQRCode(
                                    qrCodeValueGenerator.encodeForAccount(),
                                    width, height
                                )
                                val imageView = m_ivQRCodeWidget
                                imageView?.setImageBitmap(bmp)
                            }
                        }, "")
                    } else {
                        //Cancel intent as user is not logged in
                        finish()
                    }

                    // A card created directly skips the visible intro: the animation set below
                    // runs for 1 ms instead of 500 ms.
                    bStartedDirectly = true
                }
            }
        }

        //an initial rotation by -90 degrees
        val rotate: RotateAnimation = RotateAnimation(
            0f,
            -90f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        // fillAfter keeps the card at -90 degrees after this 1 ms rotation, instead of snapping
        // back.
        rotate.fillAfter = true
        rotate.duration = 1
        m_rlPayByAppCard?.startAnimation(rotate)

        // Passing true makes the scale and the rotation share one interpolator and run together
        // over the set's duration.
        val oAnimationSet = AnimationSet(true)
        oAnimationSet.duration = if (!bStartedDirectly) 500 else 1
        //todo: scale does not check for smaller width
        oAnimationSet.fillAfter = true
        oAnimationSet.addAnimation(
            ScaleAnimation(
                0f,
                1f,
                0f,
                1f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
        )
        // This rotation starts at -90 degrees, matching the first rotation, so the card turns back
        // upright while it grows from scale 0 to 1 around its centre.
        oAnimationSet.addAnimation(
            RotateAnimation(
                -90f,
                0f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
        )
        oAnimationSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            // The container background is set only after the intro animation ends. For a directly
            // created card, this happens almost at once.
            override fun onAnimationEnd(animation: Animation) {
                m_rlPayByAppContainer!!.setBackgroundColor(Color.parseColor("#AA000000"))
            }
        })
        m_rlPayByAppCard?.startAnimation(oAnimationSet)

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Finishing in onPause means the card never survives going to the background. Reopening it
        // needs a new intent.
        finish()
    }

    companion object {
        const val INTENT_PBA_CREATE = "INTENT_PBA_CREATE"
        const val INTENT_QR_CODE_DATA = "INTENT_QR_CODE_DATA"
        const val INTENT_USERNAME_DATA = "INTENT_USERNAME_DATA"
    }

}
