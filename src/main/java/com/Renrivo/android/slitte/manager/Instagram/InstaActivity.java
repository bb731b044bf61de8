/*
 * Runs an OAuth sign-in page in a WebView. onCreate styles the action bar and status bar, then
 * loads the URL from the intent extra that urlExtra names. The web view client checks each
 * navigation, and a redirect to the login server's host ends the page with the code found there,
 * or with null. The back arrow, the back key and the redirect all go through finishWith. It uses
 * the done flag so that postResult, which subclasses such as PaypalActivity override, runs at most
 * once before finish.
 */
package com.Renrivo.android.slitte.manager.Instagram;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.tobit.utilities.logger.Log;

/**
 * Instagram's sign-in page (PayPal's is PaypalActivity): loads the URL passed under INSTA_URL_EXTERN in a WebView.
 * When the redirect to the login server carries an authorization code, it posts OnInstaLoggedInEvent and closes;
 * the back arrow posts it as cancelled.
 */
public class InstaActivity extends AppCompatActivity {

    public static final String INSTA_URL_EXTERN = "INSTA_URL_EXTERN";
    public static final String TAG = InstaActivity.class.getName();
    /** Where the provider sends the user back with ?code=. */
    static final String REDIRECT_URL = "https://login.platform.example/redirect/v3/index.html";

    /**
     * Set by the first finishWith, so a redirect followed by a back press still posts only one
     * result.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insta);
        Intent intent = getIntent();
        // Without an intent or the extra, authUrl stays null and nothing is loaded below, leaving
        // a blank page until the user goes back.
        String authUrl = intent != null ? intent.getStringExtra(urlExtra()) : null;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F9F9F9")));
            actionBar.setTitle("");
            Drawable back = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            if (back != null) {
                back.setColorFilter(SlitteApp.Companion.isChaynsApp()
                        ? SlitteApp.Companion.getDefaultColorSchemeColor()
                        : ColorManager.getINSTANCE().getMenuActiveIcon(), PorterDuff.Mode.SRC_ATOP);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(back);
        }
        SlitteApp.Companion.setStatusBarColor(this, Color.parseColor("#F9F9F9"));
        SlitteActivity slitteActivity = SlitteActivity.Companion.getInstance();
        // The flag passed is true when the device is in dark mode or a running SlitteActivity uses
        // the dark location color mode; with no such activity only dark mode counts.
        SlitteApp.Companion.setStatusBarTextColor(this, SlitteApp.Companion.isDarkModeOn(this)
                || slitteActivity != null && slitteActivity.getLocationColorMode() == ColorManager.MODE.DARK);

        WebView webView = findViewById(R.id.instaWebview);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new OAuthWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        if (!TextUtils.isEmpty(authUrl)) {
            webView.loadUrl(authUrl);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWith(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called; finishWith closes the activity itself after posting a cancel.
        finishWith(null);
    }

    /** Posts the result once: the code, or null for a cancelled sign-in. */
    void finishWith(String code) {
        if (!done) {
            done = true;
            postResult(code);
        }
        finish();
    }

    /** The intent's extra with the sign-in page's URL. */
    protected String urlExtra() {
        return INSTA_URL_EXTERN;
    }

    /** Tells the login screen the code, or null for a cancelled sign-in. */
    protected void postResult(String code) {
        // The second argument marks the cancel: true exactly when no code came.
        EventBus.getInstance().post(new OnInstaLoggedInEvent(code, code == null));
    }

    private class OAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Only the authority (host and port) is compared, case-insensitively; path and query
            // don't matter, so any page on the login server's host counts as the redirect.
            String redirectAuthority = Uri.parse(REDIRECT_URL).getAuthority();
            if (uri.getAuthority() == null || !uri.getAuthority().equalsIgnoreCase(redirectAuthority)) {
                // false lets the WebView load every other URL itself, such as the provider's own
                // pages.
                return false;
            }
            String code = uri.getQueryParameter("code");
            // A redirect such as ...?error=access_denied has no code, so the error is logged and a
            // cancel is posted; ...?code=abc posts abc.
            if (TextUtils.isEmpty(code)) {
                Log.w(TAG, "redirect without code: " + uri.getQueryParameter("error"));
                finishWith(null);
            } else {
                finishWith(code);
            }
            // true keeps the WebView from loading the redirect page while the activity closes.
            return true;
        }
    }
}
