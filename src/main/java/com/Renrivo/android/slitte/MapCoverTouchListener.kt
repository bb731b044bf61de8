package com.Renrivo.android.slitte

import android.content.Context
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout

/**
 * @return True if the listener has consumed the event, false otherwise.
 */
internal class MapCoverTouchListener(internal val activity: SlitteActivity) : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // Touches are handled only while the panel is neither COLLAPSED nor NONINFOCENTER. A
        // missing panel layout also passes this test.
        if (activity.slidingQRScannerLayout?.panelState != SlidingUpPanelLayout.PanelState.COLLAPSED && activity.slidingQRScannerLayout?.panelState != SlidingUpPanelLayout.PanelState.NONINFOCENTER) {
            val action = motionEvent.action
            val currentCoverMotionX = motionEvent.x
            val currentCoverMotionY = motionEvent.y
            // The deltas are measured from the last ACTION_DOWN position, which is stored only on
            // ACTION_DOWN.
            val deltaX = currentCoverMotionX - activity.initialCoverMotionX
            val deltaY = currentCoverMotionY - activity.initialCoverMotionY

            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    activity.initialCoverMotionX = currentCoverMotionX
                    activity.initialCoverMotionY = currentCoverMotionY
                    return true
                }

                // The finger lifted (ACTION_UP) or the gesture taken over (ACTION_CANCEL) is
                // checked for a tap. Moves fall through and are consumed.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Interprete als touch
                    // A shift of 10 px or more on either axis counts as a drag and is consumed. dx
                    // 12 is a drag, while dx 9 with dy 3 is a tap.
                    if (Math.abs(deltaX) >= 10f || Math.abs(deltaY) >= 10f) {
                        return true
                    }

                    val inputManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    inputManager?.hideSoftInputFromWindow(view.windowToken, 0)
                    Handler().postDelayed(MapCoverDelayRunnable(this), 100)
                    // After the keyboard is hidden and MapCoverDelayRunnable is posted for 100 ms
                    // later, the tap is returned as not consumed.
                    return false
                }
            }
            return true
        }

        return false
    }
}
