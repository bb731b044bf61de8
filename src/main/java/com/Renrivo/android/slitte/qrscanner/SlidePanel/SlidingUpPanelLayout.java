package com.Renrivo.android.slitte.qrscanner.SlidePanel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;

/**
 * The panel that slides up over the tapps for the QR scanner.
 */
public class SlidingUpPanelLayout extends FrameLayout {

    /** How far the panel is open: COLLAPSED (closed), EXPANDED (open); NONINFOCENTER: not offered. */
    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        NONINFOCENTER
    }

    private PanelState panelState = PanelState.COLLAPSED;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState panelState) {
        this.panelState = panelState;
    }

    /** Colours the panel (grey in dark mode), then calls back. */
    public void setSlidingColor(int color, int greyColor, ColorManager.MODE mode, Callback<Void> callback) {
        setBackgroundColor(mode == ColorManager.MODE.DARK ? greyColor : color);
        if (callback != null) {
            callback.callback(null);
        }
    }
}
