package com.Renrivo.android.slitte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SiteAnimationListener;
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
    private ImageView centerIcon;
    /** The page asked for before the view was there; it loads once the view is created. */
    private String pendingUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vChaynsSite = inflater.inflate(R.layout.chayns_location_fragment, container, false);
        webView = new ChaynsWebView(requireContext());
        ((FrameLayout) vChaynsSite.findViewById(R.id.flLocationWebViewContainer)).addView(webView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        centerIcon = vChaynsSite.findViewById(R.id.ivLocationCenterIcon);
        // The site's icon in the middle makes way once the page has loaded.
        webView.setWebviewLoadedCallback(loaded -> {
            SlitteActivity activity = SlitteActivity.Companion.getInstance();
            if (activity != null && activity.getCenterIcon() != null) {
                activity.getCenterIcon().setVisibility(View.GONE);
            }
        });
        reloadColormode();
        if (SlitteActivity.Companion.getInstance() != null) {
            SlitteActivity.Companion.getInstance().setChaynsWebviewSettings();
        }
        if (pendingUrl != null) {
            webView.loadUrl(pendingUrl);
            pendingUrl = null;
        }
        return vChaynsSite;
    }

    /**
     * The site grows in (chaynssite_scale_up) with SiteAnimationListener; when it shrinks away on
     * closing (chaynssite_scale_down), the main screen is told at the end.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        SlitteActivity activity = SlitteActivity.Companion.getInstance();
        if (nextAnim == 0 || activity == null) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
        Animation animation = AnimationUtils.loadAnimation(requireContext(), nextAnim);
        if (enter && nextAnim == R.anim.chaynssite_scale_up) {
            animation.setAnimationListener(new SiteAnimationListener(activity));
        } else if (!enter && nextAnim == R.anim.chaynssite_scale_down) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    activity.onLocationAnimationOutEnd();
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
        }
        return animation;
    }

    /** The tapp id the location is kept under: its own for a sticky location, else -200. */
    public int getFragmentTappId() {
        Bundle args = getArguments();
        return args != null ? args.getInt("INTENT_FRAGMENT_TAPPID", -200) : -200;
    }

    /** The site's icon over the page. */
    public ImageView getCenterIcon() {
        return centerIcon;
    }

    /**
     * Loads the location's page (on the server SlitteApp.serverUrl points at), with the addition
     * parameter when the URL lacks it; before the view exists it loads once it is created. The
     * bundle is the one the location was opened with.
     */
    public void loadLocationUrl(String url, String additionParam, Bundle bundle) {
        if (url == null) {
            return;
        }
        if (additionParam != null && !url.contains(additionParam)) {
            url += additionParam;
        }
        url = SlitteApp.Companion.serverUrl(url);
        if (webView != null) {
            webView.loadUrl(url);
        } else {
            pendingUrl = url;
        }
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

    /** The colour mode the page shows: DARK once dark was applied, else LIGHT. */
    public ColorManager.MODE getColorMode() {
        return currentColorMode == 1 ? ColorManager.MODE.DARK : ColorManager.MODE.LIGHT;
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
