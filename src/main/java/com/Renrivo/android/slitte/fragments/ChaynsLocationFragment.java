package com.Renrivo.android.slitte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;

/**
 * A location (site) opened over the tapps: its page in a ChaynsWebView inside the site view, which
 * also holds the scanner's camera preview behind the page. Built by the navigation manager from
 * the bundle the location was opened with (BUNDLE_STICKY_LOCATION: a sticky location, kept under
 * its own tapp id).
 */
public class ChaynsLocationFragment extends Fragment {

    private View vChaynsSite;
    private ChaynsWebView webView;
    private boolean webviewPaused;
    /** The colour mode last applied to the page: -1 before any, 0 light, 1 dark. */
    private int currentColorMode = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vChaynsSite = inflater.inflate(R.layout.chayns_location_fragment, container, false);
        webView = new ChaynsWebView(requireContext());
        ((FrameLayout) vChaynsSite.findViewById(R.id.flLocationWebViewContainer)).addView(webView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        reloadColormode();
        return vChaynsSite;
    }

    /** The site view: the page and the camera preview behind it. */
    public View getVChaynsSite() {
        return vChaynsSite;
    }

    public ChaynsWebView getWebView() {
        return webView;
    }

    public boolean isStickyLocation() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("BUNDLE_STICKY_LOCATION", false);
    }

    /** True while the page is paused (the fragment is paused). */
    public boolean isWebviewPaused() {
        return webviewPaused;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        webviewPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        webviewPaused = true;
    }

    /**
     * Brings the page to the current colour mode (dark when the main screen's location or the
     * system is dark): its background, and the page itself when it asked to be told
     * (DESIGN_SETTING_CHANGE). Nothing happens when the mode is the one applied last.
     */
    public void reloadColormode() {
        if (webView == null) {
            return;
        }
        SlitteActivity activity = SlitteActivity.Companion.getInstance();
        boolean dark = (activity != null && activity.getLocationColorMode() == ColorManager.MODE.DARK)
                || SlitteApp.Companion.isDarkModeOn(getContext());
        int colorMode = dark ? 1 : 0;
        if (colorMode == currentColorMode) {
            return;
        }
        currentColorMode = colorMode;
        webView.setBackgroundColor(ContextCompat.getColor(requireContext(),
                dark ? R.color.fragment_background_dark_mode : R.color.fragment_background_light_mode));
        ChaynsWebViewCallback callback = webView.getChaynsCalls().getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE);
        if (callback != null) {
            callback.callback(new DesignSettingsChanged.DesignSettingsResponse(colorMode));
        }
    }
}
