/*
 * Shows one tab's web page in a fragment whose instance is retained. onCreate reads the tab and
 * feature flags from the arguments. onCreateView builds the swipe-to-refresh web view once and
 * then either restores saved web state or loads the tab URL; outside isChaynsApp() that load
 * carries a bearer token and a version header. onPause saves the tab and web state into
 * m_webViewBundle, and that bundle decides between restoring and a fresh load. Scroll callbacks
 * keep lastScrollY, which drives header colors, header logo visibility and the activity's scroll
 * handling. currentColorMode records the applied light or dark mode so reloadColormode acts only
 * on a change.
 */
package com.Renrivo.android.slitte.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.IntercomThreadActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.base.BaseFragment;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsSwipeToRefreshWebView;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.widgets.CounterFab;
import com.google.gson.Gson;
import com.tobit.utilities.logger.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Serves as the inner web view's scroll listener through onScroll, as the action bar manager's
 * scroll target through scrollView, setMenuOpened and getFABMargin, and as a call bridge. mTab and
 * menuOpend are not declared here, so they are inherited fields.
 */
public class NewURLFragment extends BaseFragment implements ChaynsWebView.OnScrollWebViewCallback, ActionBarManager.FreakyScrolling, IChaynsWebView.CallBridge {


    private static final String TAG = NewURLFragment.class.getName();

    /**
     * Wraps the ChaynsWebView that getWebView returns. It stays null until onCreateView runs, so
     * most methods check it or getWebView() for null first.
     */
    private ChaynsSwipeToRefreshWebView m_webView;
    /**
     * Filled on every onPause with the tab parcel and the saved web state. When it is non-null,
     * onCreateView restores that state instead of loading the URL, and onCreate no longer reads
     * the arguments.
     */
    private Bundle m_webViewBundle;
    /**
     * Set to null when withoutPrrogressBar is true, so every later use checks it for null first.
     */
    private ProgressBar mpbURLTabLoading;
    /**
     * Last clamped scroll offset reported to onScroll, where 0 means the page is at the top.
     * setBackgroundColor, checkHeaderLogo and the next onScroll call read it.
     */
    private int lastScrollY;
    /**
     * True between onResume and onPause. onScroll ignores events while it is false.
     */
    private boolean mTappVisibile;
    /**
     * Stored so that onCreateView can pass it to a web view created after setIamKioskMode was
     * called.
     */
    private boolean m_IamKioskMode;
    private RelativeLayout mRootLayout;
    /**
     * Holds 0 for light and 1 for dark. The start value -1 matches neither, so the first
     * reloadColormode call with a web view always applies a mode.
     */
    private int currentColorMode = -1;

    /**
     * These flags come from the arguments. Bundle.getBoolean returns false for a missing key, so
     * each feature stays enabled unless its key is set.
     */
    private boolean withoutPrrogressBar;
    private boolean withoutBackgorundIcon;
    private boolean withoutErrorPage;
    private boolean withoutLongLoadTimeout;
    private boolean withoutCodesAPI;

    /**
     * reloadColormode compares this value with mTab.getTappID() to leave out the location's dark
     * mode for the info center.
     */
    public static final int infoCenterTappId = 393112;

    /**
     * Wird true wenn Seite neu geladen werden muss
     */
    private boolean m_forceReload;
    private View m_dummyHeader;
    /**
     * Set in onCreateView from the small-screen check and changed by resizeHeaderFragment. When
     * true, the root top margin is 0 and the web view gets a top margin of the status bar height.
     */
    private boolean hideHeader=false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister call in onDestroy.
        EventBus.getInstance().register(this);
        // The retained instance keeps mRootLayout, m_webView and m_webViewBundle alive across activity
        // recreation. onCreateView relies on this to hand back the same layout instead of
        // inflating it again.
        setRetainInstance(true);
        final Bundle args = getArguments();
        // If the parcel read throws, the exception is printed and mTab keeps its previous value.
        // onCreateView dereferences the tab, so it needs one.
        if (args != null && m_webViewBundle == null) {
            try {
                mTab = args.getParcelable("TAB_ARGS_PARCEL");
                withoutPrrogressBar = args.getBoolean("TAB_WITOUT_PROGRESS_BAR");
                withoutBackgorundIcon = args.getBoolean("TAB_WITOUT_BACKGOUND_ICON");
                withoutErrorPage = args.getBoolean("TAB_WITHOUT_ERROR_PAGE");
                withoutLongLoadTimeout = args.getBoolean("TAB_WITHOUT_LONG_LOAD_TIMEOUT");
                withoutCodesAPI = args.getBoolean("TAB_WITHOUT_CODES_API");
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        // Marks the tab held by an existing web view as not loaded, so the load check in
        // onCreateView does not skip it.
        if (getWebView() != null && getWebView().getTag() instanceof Tab) {
            ((Tab) getWebView().getTag()).setUrlLoaded(false);
        }
    }

    /**
     * Returns null until onCreateView has inflated the layout.
     */
    public RelativeLayout getUrlTappFragmentLayout() {
        return mRootLayout;
    }

    @Override
    public View onCreateView(final LayoutInflater _inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout and web view are built only once. Later calls return the same mRootLayout, and none
        // of the loading steps below run again.
        if (mRootLayout == null) {
            // The layout is inflated without being attached, so the container only supplies the
            // type of its layout params.
            mRootLayout = (RelativeLayout) _inflater.inflate(R.layout.url_tapp_fragment, container, false);

            final RelativeLayout llUrlTappContainer = mRootLayout.findViewById(R.id.rlTappPlaceholderContainer);
            final RelativeLayout.LayoutParams llUrlTappContainerParams = (RelativeLayout.LayoutParams) llUrlTappContainer.getLayoutParams();


            try {
                // Both layout-params casts assume a particular parent type. Any exception here is
                // printed and the build goes on with the margins unchanged.
                if (getActivity() instanceof IntercomThreadActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    final FrameLayout.LayoutParams rootLayoutParams = (FrameLayout.LayoutParams) mRootLayout.getLayoutParams();
                    rootLayoutParams.topMargin = 0;
                } else if (getActivity() instanceof SlitteActivity) {

                    int topMarign = (int) getResources().getDimension(R.dimen.newurlfragment_top_margin);

                    // bei kleinem Bildschirm wird der Header ausgeblendet
                    hideHeader = SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().isScreenSmall();

                    if (hideHeader)
                        topMarign = 0;

                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRootLayout.getLayoutParams();
                    layoutParams.topMargin = topMarign;

                }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            // ausrichtung des platzhalters
            if (TabManager.getINSTANCE().isWithTitleImage()) {
                llUrlTappContainerParams.topMargin = (int) getResources().getDimension(R.dimen.placeholder_top_margin);
            } else {
                llUrlTappContainerParams.topMargin = 0;
            }

            mpbURLTabLoading = mRootLayout.findViewById(R.id.pbURLTabLoading);

            final CounterFab mFabOnWebFragment = mRootLayout.findViewById(R.id.fabWebView);

            // The tab stored as the existing web view's tag takes priority over mTab. currentTab
            // is dereferenced right below, so one of the two must be present.
            final Tab currentTab;
            if (getWebView() != null && getWebView().getTag() instanceof Tab) currentTab = (Tab) getWebView().getTag();
            else currentTab = mTab;

            // Keeps the title color's RGB and halves its alpha. For example, an opaque title with
            // alpha 255 becomes round(127.5) = 128.
            int color = getColorWithAlpha(ColorManager.getINSTANCE().getTitle(), 0.5f);

            mpbURLTabLoading.setBackgroundColor(currentTab.isChaynsIdTapp() ? Color.WHITE : ColorManager.getINSTANCE().getProgressBarBackground());
            mpbURLTabLoading.getProgressDrawable ().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            llUrlTappContainer.setTag(currentTab);

            // Any web view held from earlier is destroyed before a new one replaces m_webView.
            if (getWebView() != null) {
                getWebView().destroy();
            }

            // Passing a null bar builds the web view without a progress indicator.
            if (withoutPrrogressBar) {
                mpbURLTabLoading = null;
            }

            m_webView = new ChaynsSwipeToRefreshWebView(getActivity(), llUrlTappContainer, mpbURLTabLoading, mFabOnWebFragment, this, currentTab);
            m_webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			// The three opt-out flags apply only when the refresh view is a ChaynsWebView.
			if (m_webView.getRefreshView() != null) {
				m_webView.getRefreshView().setOverScrollMode(View.OVER_SCROLL_NEVER);
				if(m_webView.getRefreshView() instanceof ChaynsWebView){
					ChaynsWebView chaynsWebView = m_webView.getRefreshView();
					if(withoutErrorPage) {
                        chaynsWebView.disableChaynsWebViewClientErrorPage();
                    }
					if(withoutLongLoadTimeout){
						chaynsWebView.disableChaynsWebViewClientLongLoadTimeout();
					}
					if(withoutCodesAPI){
						chaynsWebView.doNotLoadChaynsCodesAPI();
					}
				}
			}

            llUrlTappContainer.setVisibility(View.VISIBLE);
            final ImageView highLightBackground = llUrlTappContainer.findViewById(R.id.itvTappBackground);

            // The highlight background image is shown only when isChaynsApp() is true. Otherwise
            // the layout's own visibility stays as it is.
            if (SlitteApp.Companion.isChaynsApp()) {
                highLightBackground.setVisibility(View.VISIBLE);

            }

            final LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // When the header is hidden in SlitteActivity, the web view is pushed below the status
            // bar. Otherwise it starts at the container's top.
            webViewParams.topMargin = hideHeader && getActivity() instanceof SlitteActivity ? SlitteApp.Companion.getStatusBarHeight() : 0;
            m_webView.setLayoutParams(webViewParams);



            // Inside TobitLoginActivity the background and header colors are left as they are.
            if(!(getActivity() instanceof TobitLoginActivity)) {
                setBackgroundColor();
            }

            // The new web view is added into the llUrlTappContainer view of the inflated layout.
            m_dummyHeader = mRootLayout.findViewById(R.id.llUrlTappContainer);
            ((RelativeLayout) mRootLayout.findViewById(R.id.llUrlTappContainer)).addView(m_webView);
            

            // Passes on a kiosk mode set through setIamKioskMode before the view existed.
            if (getWebView() != null) {
                getWebView().setIamKioskMode(m_IamKioskMode);
            }

            // Only tabs with an injected header place the refresh spinner between action bar
            // height and action bar height plus 50. This is also the only place that registers
            // this fragment as the scroll listener, so onScroll fires only for such tabs.
            if (currentTab.isInjectHeader()) {
                m_webView.setProgressViewOffset(true, ActionBarManager.getActionBarHeight(), ActionBarManager.getActionBarHeight() + 50);
                m_webView.getRefreshView().setOnScrollListener(this);

                if (mpbURLTabLoading != null) {
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mpbURLTabLoading.getLayoutParams();
                    mpbURLTabLoading.setLayoutParams(params);
                }
            }

            // The marker is matched case-insensitively anywhere in the URL.
            if (currentTab.getUrl() != null && currentTab.getUrl().toLowerCase().contains("##disablepulltorefresh##")) {
                m_webView.setPullToRefreshEnabled(false);
            }

            // With no saved state, the new web view is empty. A tab flagged as loaded is reset
            // here so the check below loads it again.
            if (m_webViewBundle == null && currentTab.isUrlLoaded()) {
                currentTab.setUrlLoaded(false);
                ((Tab) getWebView().getTag()).setUrlLoaded(false);
            }

            // A load happens only for a tab that is not loaded and either loads on first show or
            // had forceLoad called. m_forceReload is cleared here, so each forceLoad triggers one
            // load at most.
            if (!currentTab.isUrlLoaded() && (currentTab.loadOnFirstShow() || m_forceReload)) {
                m_forceReload = false;

                if (m_webViewBundle != null) {
                    m_webView.restoreState(m_webViewBundle);
                } else {
                    // Inside isChaynsApp() the URL is loaded without extra headers. Otherwise the
                    // headers below are added.
                    if (SlitteApp.Companion.isChaynsApp()) {
                        getWebView().loadUrl(currentTab.getUrl());
                    } else {

                        // We want to add the JWT here
                        final Map<String, String> httpHeader = new HashMap<>();
                        // requireNonNull throws a NullPointerException if no LoginManager instance
                        // exists. When the token is null, only the version header is sent.
                        final String token = Objects.requireNonNull(LoginManager.Companion.getInstance()).getWebToken();

                        // Only when the user is logged in we add the Token
                        if (token != null) {
                            httpHeader.put("Authorization", "Bearer " + token);
                        }

                        // add the app version
                        httpHeader.put("X-mychanys", "" + StaticMethods.getVersionCode(Objects.requireNonNull(SlitteApp.Companion.getAppContext())));

                        // Now load the page.
                        getWebView().loadUrl(currentTab.getUrl(), httpHeader);
                    }
                    ((Tab) getWebView().getTag()).setUrlLoaded(true);
                }

            } else {
                // Without a pending load, saved state is still restored. With no saved state, the
                // view stays empty until a later load.
                if (m_webViewBundle != null) {
                    m_webView.restoreState(m_webViewBundle);
                }
            }
        }

        return mRootLayout;
    }

    /**
     * In the chayns app, mode 1 applies only inside SlitteActivity. Outside the chayns app it is
     * the default, as in setBackgroundColor. The info center ignores the location's dark mode
     * but still follows the system dark mode. If the page registered DESIGN_SETTING_CHANGE, it
     * is told the new mode; otherwise the tab URL is loaded again through replaceURLParams.
     * currentColorMode is updated even when the callback throws.
     */
    public void reloadColormode(){
        // 0 for light and 1 for dark.
        int shouldColorMode = SlitteApp.Companion.isChaynsApp() ? 0 : 1;

        if(SlitteApp.Companion.isChaynsApp() && SlitteActivity.Companion.getInstance() != null && getActivity() instanceof SlitteActivity){
            boolean isInfocenter = false;

            if(mTab != null && mTab.getTappID() == infoCenterTappId){
                isInfocenter = true;
            }

            // For example, a location in dark mode with the system in light mode gives 1 for a
            // normal tab but 0 for the info center. The system dark mode alone gives 1 in both
            // cases.
            shouldColorMode = (!isInfocenter && SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getLocationColorMode() == ColorManager.MODE.DARK) || SlitteApp.Companion.isDarkModeOn(SlitteActivity.Companion.getInstance()) ? 1 : 0;
        }

        // Does nothing before a web view exists or when the mode is unchanged.
        if(getWebView() != null && shouldColorMode != currentColorMode) {
            if (getWebView().getChaynsCalls() != null && getWebView().getChaynsCalls().hasCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)) {
                try {
                    DesignSettingsChanged.DesignSettingsResponse designSettingsResponse = new DesignSettingsChanged.DesignSettingsResponse(shouldColorMode);
                    getWebView().getChaynsCalls().getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE).callback(designSettingsResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e, "Update color exception");
                }
            } else {
                // This path dereferences mTab, so a tab must be set.
                getWebView().loadUrl(SlitteURLHelper.replaceURLParams(mTab.getUrl()));
            }
            currentColorMode = shouldColorMode;
        }
    }

    public void setBackgroundColor() {
        // Does nothing before onCreateView or while the fragment has no activity.
        if (m_webView != null && getActivity() != null) {
            int darkModeOn = 0;
            int backgroundColor = getResources().getColor(R.color.fragment_background_light_mode);
            // The themed colors apply only when isChaynsApp() is true, a SlitteActivity instance
            // exists and the host is one of the three listed activities.
            if (SlitteApp.Companion.isChaynsApp() && SlitteActivity.Companion.getInstance() != null && (getActivity() instanceof SlitteActivity || getActivity() instanceof IntercomThreadActivity || getActivity() instanceof WebActivity)) { //hier unterscheiden wenn activity
                if ((SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getLocationColorMode() == ColorManager.MODE.DARK) || SlitteApp.Companion.isDarkModeOn(SlitteActivity.Companion.getInstance())) {
                    darkModeOn = 1;
                    backgroundColor = getResources().getColor(R.color.fragment_background_dark_mode);
                }

                m_webView.setBackgroundColor(backgroundColor);
                mRootLayout.setBackgroundColor(backgroundColor);

                if (SlitteActivity.Companion.getInstance() != null) {

                    // At the top of the page (lastScrollY is 0), the header takes the fragment
                    // background with border color 0. After scrolling, it takes the bottom-bar
                    // background and border colors of the current mode.
                    int borderColor = 0, backgroundStandardColor = 0;
                    if (darkModeOn == 1) {
                        if (lastScrollY == 0) {
                            backgroundStandardColor = getResources().getColor(R.color.fragment_background_dark_mode);
                        } else {
                            borderColor = getResources().getColor(R.color.custom_bootom_nav_bar_border_dark_mode);
                            backgroundStandardColor = getResources().getColor(R.color.custom_bootom_nav_bar_background_dark_mode);
                        }
                    } else {
                        if (lastScrollY == 0) {
                            backgroundStandardColor = getResources().getColor(R.color.fragment_background_light_mode);
                        } else {
                            borderColor = getResources().getColor(R.color.custom_bootom_nav_bar_border_light_mode);
                            backgroundStandardColor = getResources().getColor(R.color.custom_bootom_nav_bar_background_light_mode);
                        }
                    }

                    SlitteActivity.Companion.getInstance().setHeaderBackground(backgroundStandardColor, borderColor);

                    if (darkModeOn == 1) {
                        SlitteActivity.Companion.getInstance().setHeaderTextColor(Color.WHITE);
                    } else {
                        SlitteActivity.Companion.getInstance().setHeaderTextColor(Color.BLACK);
                    }
                }
            } else {
                darkModeOn = 1; //dark mode as default here

                // Everything is made transparent and the header gets white text.
                m_webView.setBackgroundColor(Color.TRANSPARENT);
                mRootLayout.setBackgroundColor(Color.TRANSPARENT);

                if(SlitteActivity.Companion.getInstance() != null) {
                    SlitteActivity.Companion.getInstance().setHeaderBackground(Color.TRANSPARENT, Color.TRANSPARENT);
                    SlitteActivity.Companion.getInstance().setHeaderTextColor(Color.WHITE);
                }
            }

            // The status bar text color follows the chosen mode, true meaning dark.
            SlitteApp.Companion.setStatusBarTextColor(getActivity(), darkModeOn == 1);

            // Records the applied mode so that reloadColormode compares against it.
            currentColorMode = darkModeOn;
        }
    }

    public void recalculateView() {
        if (getWebView() != null) {
			// The header is injected for every tab. The spinner and progress bar changes below
			// apply only to tabs with injected headers and only when a progress bar exists.
			getWebView().injectHeader();

			if (mTab == null || !(mTab.isInjectHeader())) {
				return;
			}

			if (m_webView != null && mpbURLTabLoading != null) {
				m_webView.setProgressViewOffset(true, ActionBarManager.getActionBarHeight(), ActionBarManager.getActionBarHeight() + 50);

				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mpbURLTabLoading.getLayoutParams();
				// Moves the progress bar down by the action bar height.
				params.setMargins(0, ActionBarManager.getActionBarHeight(), 0, 0);
				mpbURLTabLoading.setLayoutParams(params);
			}
		}
	}

	/**
     * Neurendern der WebView
     */
    public void forceRerenderWebview() {
        try {
            // Throws if m_webView is null or its params are not margin params. The exception is
            // printed and no change is made.
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) m_webView.getLayoutParams();
            final Integer oldBottomMargin = params.bottomMargin;
            // Changing the bottom margin to 10 and back after 100 ms forces two layout passes. The
            // Handler posts to the calling thread's looper.
            params.bottomMargin = 10;
            m_webView.setLayoutParams(params);

            new Handler().postDelayed(new Runnable() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void run() {
                    final ViewGroup.MarginLayoutParams oldParams = (ViewGroup.MarginLayoutParams) m_webView.getLayoutParams();
                    oldParams.bottomMargin = oldBottomMargin;
                    m_webView.setLayoutParams(oldParams);
                }
            }, 100);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        try {
            if (m_webView != null) {
                // Clears history and cache, including disk files because the argument is true,
                // before destroying the inner web view.
                final ChaynsWebView oldWebView = m_webView.getRefreshView();
                if (oldWebView != null) {
                    oldWebView.removeAllViews();
                    oldWebView.clearHistory();
                    oldWebView.clearCache(true);
                    oldWebView.destroy();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        

        try {
            // Matches the registration in onCreate.
            EventBus.getInstance().unregister(this);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            Log.v(TAG, "savedInstanceState war nicht null");
        }
        // wenn es keine gewünschte Url ist
        if (mTab == null) {
            Log.w(TAG, "onActivityCreated - Args waren null!");
            return;
        }

        // A tab with an empty URL is only logged.
        if (TextUtils.isEmpty(mTab.getUrl())) {
            Log.w(TAG, "onActivityCreated - Kein URLTab");
            return;
        }

        // Hintergrundfarbe setzten
        if (mTab != null && mTab.isChaynsIdTapp() && getView() != null) {
            getView().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void resizeHeaderFragment(boolean _hideHeader){

        if(mRootLayout != null && getActivity() instanceof SlitteActivity) {
            // Runs only in SlitteActivity, after the layout exists, and only when the hidden state
            // actually changes.
            if (hideHeader != _hideHeader) {
                hideHeader = _hideHeader;

                int topMargin = (int) getResources().getDimension(R.dimen.newurlfragment_top_margin);
                int topMarignWeb = 0;

                // When the header hides, the root margin becomes 0 and the web view margin becomes
                // the status bar height. The status bar color and text follow the system or
                // location dark mode. When the header shows, the root gets the dimension margin
                // and the web view gets 0.
                if(hideHeader){
                    topMarignWeb = SlitteApp.Companion.getStatusBarHeight();

                    boolean darkmode = SlitteApp.Companion.isDarkModeOn(getActivity()) || (SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getLocationColorMode() == ColorManager.MODE.DARK);
                    SlitteApp.Companion.setStatusBarColor(getActivity(),darkmode);
                    SlitteApp.Companion.setStatusBarTextColor(getActivity(),darkmode);
                    topMargin = 0;
                }

                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRootLayout.getLayoutParams();
                layoutParams.topMargin = topMargin;

                if(m_webView != null) {
                    // A new params object replaces the web view's previous margins completely,
                    // including any bottom margin.
                    final RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    webViewParams.topMargin = topMarignWeb;
                    m_webView.setLayoutParams(webViewParams);
                }
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        mTappVisibile = true;

        // The current tapp id is published only while this fragment is visible in SlitteActivity.
        if (mTab != null && isVisible() && getActivity() instanceof SlitteActivity) {
            SlitteApp.Companion.setCurrentTappId(mTab.getTappID());
            TabManager.getINSTANCE().setCurrentTappId(mTab.getTappID());
        }

        if (getWebView() != null) {

            try {
                // Outside kiosk mode, timers and the web view resume only when the fragment is
                // visible. In kiosk mode, the web view is registered with the event bus instead,
                // and onPause unregisters it.
                if (!m_IamKioskMode) {

                    if (isVisible()) {
                        getWebView().resumeTimers();
                        getWebView().onResume();
                    }
                }else {
                        try {
                            EventBus.getInstance().register(getWebView());
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            // Grouped notifications for this tapp id are fetched only when the page is not
            // loading. Each non-null entry is sent to the page as its own event.
            if(mTab != null && mTab.getTappID() > 0) {
                if (m_webView != null && m_webView.getRefreshView() != null && !m_webView.getRefreshView().isWebViewLoading()) {
                    final ArrayList<JsonPushEventModel> tappsIntents = C2DMMessageManager.getInstance().getAndRemoveGroupedNotifications(mTab.getTappID() + "");
                    if (tappsIntents != null && tappsIntents.size() > 0) {

                        for (final JsonPushEventModel eventModel : tappsIntents) {
                            if (eventModel != null) {
                                // The script creates a bubbling 'chaynsPush' CustomEvent, sets its
                                // chaynsData to the Gson JSON of the model and dispatches it on
                                // window.
                                final String cmd = "var chaynsEventPush = new CustomEvent('chaynsPush',{bubbles: true});" +
                                        "if (typeof chaynsEventPush != 'undefined')" +
                                        "{chaynsEventPush.chaynsData = " + new Gson().toJson(eventModel) + ";" +
                                        "window.dispatchEvent(chaynsEventPush);" +
                                        "}";
                                getWebView().evaluateJavascript(cmd, null);

                            }
                        }
                    }
                }
            }
        }
    }

    private int getColorWithAlpha(int color, float ratio) {
        int newColor = 0;
        // Scales only the alpha. For example, alpha 200 with ratio 0.5 gives 100, and red, green
        // and blue stay as they are.
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        newColor = Color.argb(alpha, r, g, b);
        return newColor;
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Doubles the factor while both halved dimensions, divided by it, still exceed the
        // request. For 4000x3000 with a 500x500 request, the halves are 2000x1500, the factor goes
        // from 1 to 2 to 4, and it stops at 4 because 500 is not greater than 500. An image within
        // the request keeps 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the bounds into options. The second decode uses the computed
        // sample size. BitmapFactory.decodeFile returns null when the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        mTappVisibile = false;
        if (getWebView() != null) {
            try {
                if (!m_IamKioskMode) {
                    // pauseTimers affects all web views in the process. It therefore runs one
                    // second later, and only if the app is no longer in the foreground. The web
                    // view itself is paused at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!SlitteApp.Companion.isActivityInForeground()) {
                                if (getWebView() != null) {
                                    getWebView().pauseTimers();
                                }
                            }
                        }
                    }, 1000);
                    getWebView().onPause();
                } else {
                    try {
                        EventBus.getInstance().unregister(getWebView());
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            // Saved on every pause, with the tab parcel stored under the same key as the
            // arguments. The cast assumes the tag is a Tab or null.
            m_webViewBundle = new Bundle();

            final Tab coverdTab = (Tab) getWebView().getTag();
            m_webViewBundle.putParcelable("TAB_ARGS_PARCEL", coverdTab);

            getWebView().saveState(m_webViewBundle);
        }
    }

    /**
     * Returns null until onCreateView has built the wrapper.
     */
    public ChaynsWebView getWebView() {
        if (m_webView != null) {
            return m_webView.getRefreshView();
        }
        return null;
    }

    public ChaynsSwipeToRefreshWebView getRefreshableView() {
        return m_webView;
    }

    /**
     * False while no wrapper exists.
     */
    public boolean getRefreshableViewEnabled() {
        if (m_webView != null) {
            return m_webView.isEnabled();
        }
        return false;
    }

    /**
     * Updating the tag keeps the tag-based tab lookups in onCreate and onCreateView in line with
     * mTab.
     */
    public void setTab(final Tab _tab) {
        mTab = _tab;

        if (getWebView() == null) {
            return;
        }

        getWebView().setTag(mTab);
    }

    /**
     * Diese Funktion sorgt dafür das die URL des Tabs beim nächsten zeichnen wieder geladen wird
     */
    public void forceLoad() {
        // The flag is read only in onCreateView, which builds the view once per instance.
        m_forceReload = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onScroll(final int _scrollValue, final int _clampedValue) {
        // Scroll events are ignored while the fragment is paused.
        if (!mTappVisibile) {
            return;
        }
        //das sorgt dafür das der header nicht transparent ist (nach dem scroll)
        if (SlitteActivity.Companion.getInstance() != null && mTab != null) {
            // Called with true whenever the previous offset was 0, and with false when the new
            // offset is 0. Scrolling from 0 to 40 sends true, and from 40 back to 0 sends false.
            if (lastScrollY == 0) {
                SlitteActivity.Companion.getInstance().changeHeaderColor(true);
            } else if (_clampedValue == 0) {
                SlitteActivity.Companion.getInstance().changeHeaderColor(false);
            }
        }

        final SlitteActivity activity = (getActivity() instanceof SlitteActivity ? (SlitteActivity) getActivity() : null);

        if (activity != null && !TabManager.getINSTANCE().getMenuOpened()) {
            // Passes the negated change. For example, lastScrollY 40 and a clamped value of 100
            // give -60. Nothing is passed while the menu is open.
            activity.onTappScroll(-(_clampedValue - lastScrollY), _clampedValue);
        }

        // lastScrollY must be updated before checkHeaderLogo, which reads it.
        lastScrollY = _clampedValue;
        checkHeaderLogo(true);
    }

    public void checkHeaderLogo(final boolean _animated) {
        // requireNonNull throws if the fragment has no activity. The threshold is read before the
        // instance check. With a threshold of 100, lastScrollY 150 shows the logo and 50 hides it.
        int threshold = (int) Objects.requireNonNull(getActivity()).getResources().getDimension(R.dimen.show_header_logo_threshold);
        // Exactly at the threshold, the logo keeps its current state. Without a SlitteActivity
        // instance there is no header logo to change.
        if (SlitteActivity.Companion.getInstance() == null) {
            return;
        }
        if (lastScrollY > threshold) {
            Objects.requireNonNull(SlitteActivity.Companion.getInstance()).showHeaderLogo(true, _animated);
        } else if (lastScrollY < threshold) {
            Objects.requireNonNull(SlitteActivity.Companion.getInstance()).showHeaderLogo(false, _animated);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVisible() {
        final FragmentActivity activity = getActivity();

        if (!(activity instanceof SlitteActivity)) {
            return;
        }

        checkHeaderLogo(false);
        final SlitteActivity slitteActivity = (SlitteActivity) activity;

        final ChaynsWebView webView = getWebView();

        if (webView == null) {
            return;
        }

        // The colors are applied again because they depend on the current color mode and
        // lastScrollY.
        setBackgroundColor();

        // Passes the web view's current offset to the activity so the header matches it. A scroll
        // of 120 sends onTappScroll(-120, 120). lastScrollY is not changed here.
        final int webViewScroll = webView.getScrollY();
        if (webViewScroll > 0) {
            webView.scrollTo(0, webViewScroll);
            slitteActivity.onTappScroll(-webViewScroll, webViewScroll);
        } else {
            webView.scrollTo(0, 0);
            slitteActivity.onTappScroll(0, 0);
        }
    }

    /**
     * Stored even without a web view, so that onCreateView can apply it later.
     */
    public void setIamKioskMode(final boolean _is) {
        m_IamKioskMode = _is;

        if (getWebView() == null) {
            return;
        }

        getWebView().setIamKioskMode(m_IamKioskMode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void scrollView(final int value) {
        if (getWebView() == null) {
            return;
        }

        // Scrolls to an absolute offset. The logo then updates without animation, based on
        // lastScrollY as last set by onScroll.
        getWebView().scrollTo(0, value);
        checkHeaderLogo(false);
    }

    /**
     * Stores the state in the inherited menuOpend field.
     */
    @Override
    public void setMenuOpened(boolean _opened) {this.menuOpend = _opened;}

    /**
     * This fragment asks for no floating action button margin.
     */
    @Override
    public int getFABMargin() { return 0; }
}
