/*
 * Hosts a web login flow in a WebView opened at a URL passed in the starting intent, and reports
 * the outcome through the app's event bus. onCreate styles the action bar and status bar, then
 * installs OAuthWebViewClient and loads the URL. The client watches navigations to the fixed
 * redirect authority and, when they carry a non-empty code query parameter, posts an
 * OnAppleLoggedInEvent with that code and closes the activity. Pressing the home button posts the
 * same event type with no code and the flag set to true, then closes.
 */
package com.Renrivo.android.slitte.manager.Apple;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.tobit.utilities.logger.Log;

public class AppleActivity extends AppCompatActivity {

	private WebView mWebView;

	public static final String APPLE_URL_EXTERN = "APPLE_URL_EXTERN";
	public static final String TAG = AppleActivity.class.getName();
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stays null when the intent carries no APPLE_URL_EXTERN extra, and is passed to loadUrl
		// unchanged.
		String strAuthUrl = null;

		setContentView(R.layout.activity_insta);
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra(APPLE_URL_EXTERN)) {
				strAuthUrl = intent.getStringExtra(APPLE_URL_EXTERN);
			}
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#F9F9F9")));
			Spannable text = new SpannableString(getSupportActionBar().getTitle());
			text.setSpan(
					new ForegroundColorSpan(ColorManager.getINSTANCE().getMenuActiveIcon()), 0,
					text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Clearing the title leaves only the tinted back arrow in the bar.
			getSupportActionBar().setTitle("");
		}

		Drawable cancel = getResources().getDrawable(R.drawable.ic_arrow_back);
		// The back arrow takes the default scheme color in chayns builds and the menu active icon
		// color otherwise; SRC_ATOP keeps the drawable's shape and replaces its color.
		if(SlitteApp.Companion.isChaynsApp()){
			cancel.setColorFilter(SlitteApp.Companion.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);
		} else {
		cancel.setColorFilter(ColorManager.getINSTANCE().getMenuActiveIcon(),
				PorterDuff.Mode.SRC_ATOP);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true); // show back button
			ab.setHomeAsUpIndicator(cancel);
		}

		SlitteApp.Companion.setStatusBarColor(this, Color.parseColor("#F9F9F9"));
		// && binds tighter than ||, so dark text is chosen when dark mode is on, or when a
		// SlitteActivity instance exists and its location color mode is DARK; a missing instance
		// alone never selects it.
		boolean setDarkText = SlitteApp.Companion.isDarkModeOn(this)
				|| SlitteActivity.Companion.getInstance() != null
				&& SlitteActivity.Companion.getInstance().getLocationColorMode() == ColorManager.MODE.DARK;
		SlitteApp.Companion.setStatusBarTextColor(this, setDarkText);

		mWebView = findViewById(R.id.instaWebview);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);

		// The client is set before loadUrl so every navigation of the login page, including the
		// first redirect, passes through it; JavaScript is enabled for the login page itself.
		mWebView.setWebViewClient(new OAuthWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(strAuthUrl);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "onOptionsItemSelected");

		switch (item.getItemId()) {
			case android.R.id.home:
				// The home button ends the flow without a code; the true flag sets this apart from
				// the success path, which passes false.
				OnAppleLoggedInEvent event = new OnAppleLoggedInEvent(null, true);
				EventBus.getInstance().post(event);
				finish();
				break;
		}
		// The home case still returns the superclass result rather than returning true itself.
		return super.onOptionsItemSelected(item);
	}

	private class OAuthWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri;
			try {
				uri = Uri.parse(url);
				String authority = uri.getAuthority();
				// The expected authority is parsed from the fixed redirect URL on every
				// navigation, and the comparison below ignores case.
				String redirectAuthority = Uri.parse("https://auth.vendor.example/v2/redirect/apple").getAuthority();

				// Returning false lets the WebView load every other host itself, so the provider's
				// own login pages display normally.
				if (authority == null || !authority.equalsIgnoreCase(redirectAuthority)) {
					return false;
				}

				// Example: a redirect to the expected host with query code=abc posts an event
				// carrying "abc" and false, closes the activity and returns true so the redirect
				// page is never loaded. A redirect without a code, or with an empty one, falls
				// through and is loaded normally.
				String param = uri.getQueryParameter("code");

				// authorization code returned by the redirect
				if ((param != null) && !TextUtils.isEmpty(param)) {
					OnAppleLoggedInEvent appleLoggedInEvent = new OnAppleLoggedInEvent(param, false);
					EventBus.getInstance().post(appleLoggedInEvent);
					finish();
					return true;
				}

			} catch (Exception e) {
				// A parse failure is only printed; the method then returns false and the WebView
				// loads the URL as usual.
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * The remaining overrides only call the superclass and add no behavior.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

	}
}
