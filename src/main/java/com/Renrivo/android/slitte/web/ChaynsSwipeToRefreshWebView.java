package com.Renrivo.android.slitte.web;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.widgets.CounterFab;

/**
 * A tapp's ChaynsWebView (the refresh view) in a pull-to-refresh layout: pulling down loads the
 * page again. The web view carries the tapp as its tag and tells the fragment (its call bridge)
 * about loaded pages. While a page loads, the progress bar (if any) shows how far it is and the
 * tapp's placeholder container stays visible; both are hidden once the page is loaded. The
 * floating button over the page stays hidden until the page bridge sets it up for a page.
 */
public class ChaynsSwipeToRefreshWebView extends SwipeRefreshLayout {

    private final ChaynsWebView webView;
    private final RelativeLayout placeholderContainer;
    private final ProgressBar progressBar;

    public ChaynsSwipeToRefreshWebView(FragmentActivity activity, RelativeLayout placeholderContainer, ProgressBar progressBar,
                                       CounterFab floatingButton, NewURLFragment fragment, Tab tab) {
        super(activity);
        this.placeholderContainer = placeholderContainer;
        this.progressBar = progressBar;

        webView = new ChaynsWebView(activity);
        webView.setTag(tab);
        webView.setCallBridge(fragment);
        webView.setWebChromeClient(new ProgressChromeClient());
        addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setOnRefreshListener(webView::reload);
    }

    public ChaynsWebView getRefreshView() {
        return webView;
    }

    /**
     * Pull to refresh on (true) or off (false); a tapp whose URL has the marker
     * ##disablepulltorefresh## turns it off.
     */
    public void setPullToRefreshEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    /** Restores the web view's saved state, and the tapp saved with it (TAB_ARGS_PARCEL) as its tag. */
    public void restoreState(Bundle state) {
        webView.restoreState(state);
        Tab tab = state.getParcelable("TAB_ARGS_PARCEL");
        if (tab != null) {
            webView.setTag(tab);
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            boolean loaded = newProgress >= 100;
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(loaded ? View.GONE : View.VISIBLE);
            }
            if (loaded) {
                setRefreshing(false);
                if (placeholderContainer != null) {
                    placeholderContainer.setVisibility(View.GONE);
                }
            }
        }
    }
}
