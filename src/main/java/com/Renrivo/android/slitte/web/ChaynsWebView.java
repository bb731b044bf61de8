package com.Renrivo.android.slitte.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The web view of a tapp: it loads the tapp's page, tells its host and listeners how loading and
 * scrolling go, and answers the page's callbacks (getChaynsCalls()) with the results the app gets
 * for it (speech, scanned codes, closed views).
 *
 * While a page loads, a failed main-frame load shows an error page (unless disabled), a load that
 * takes longer than LONG_LOAD_TIMEOUT is stopped and counts as failed (unless disabled), and a
 * loaded page gets the chayns codes API script (unless disabled). In kiosk mode, where nobody
 * pulls to refresh, a failed load is tried again after KIOSK_RELOAD_DELAY.
 */
public class ChaynsWebView extends WebView implements IChaynsWebView {

    private static final String TAG = ChaynsWebView.class.getSimpleName();

    static final long LONG_LOAD_TIMEOUT = 30000;
    static final long KIOSK_RELOAD_DELAY = 30000;

    /**
     * Told of every scroll: the change (new minus old position) and the new position, never below 0
     * (an overscroll at the top counts as 0).
     */
    public interface OnScrollWebViewCallback {
        void onScroll(int scrollValue, int clampedValue);
    }

    private final ChaynsCalls chaynsCalls = new ChaynsCalls(this);
    private OnScrollWebViewCallback onScrollListener;
    private CallBridge callBridge;
    private Callback<Boolean> webviewLoadedCallback;

    private boolean iamKioskMode;
    private boolean loading;
    private boolean loadErrorOccurred;
    private boolean errorPageLoading;

    private boolean errorPageEnabled = true;
    private boolean longLoadTimeoutEnabled = true;
    private boolean loadChaynsCodesAPI = true;

    private String requestedUrl;
    private Map<String, String> requestedHeaders;

    private final Runnable longLoadTimeout = () -> {
        if (!loading) {
            return;
        }
        Log.w(TAG, "page load timed out", new LogData().add("url", requestedUrl));
        stopLoading();
        loadErrorOccurred = true;
        finishLoad();
    };

    private final Runnable kioskReload = this::checkReload;

    /** Runs the timeout and the kiosk reload, also while the view is not attached to a window. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @SuppressLint("SetJavaScriptEnabled")
    public ChaynsWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new ChaynsWebViewClient());
        addJavascriptInterface(new ChaynsCallBridge(this), ChaynsCallBridge.INTERFACE_NAME);
    }

    @Override
    public ChaynsCalls getChaynsCalls() {
        return chaynsCalls;
    }

    @Override
    public void setCallBridge(CallBridge callBridge) {
        this.callBridge = callBridge;
    }

    public void setOnScrollListener(OnScrollWebViewCallback listener) {
        onScrollListener = listener;
    }

    /** Told after each load whether the page loaded (true) or failed (false). */
    public void setWebviewLoadedCallback(Callback<Boolean> callback) {
        webviewLoadedCallback = callback;
    }

    public void setIamKioskMode(boolean kioskMode) {
        iamKioskMode = kioskMode;
    }

    /** True from the start of a page load until it finished, failed or timed out. */
    public boolean isWebViewLoading() {
        return loading;
    }

    /** True when the last page load failed (or timed out). */
    public boolean didWebViewLoadErrorOccur() {
        return loadErrorOccurred;
    }

    public void disableChaynsWebViewClientErrorPage() {
        errorPageEnabled = false;
    }

    public void disableChaynsWebViewClientLongLoadTimeout() {
        longLoadTimeoutEnabled = false;
        handler.removeCallbacks(longLoadTimeout);
    }

    public void doNotLoadChaynsCodesAPI() {
        loadChaynsCodesAPI = false;
    }

    /** Loads the page with its parameters (##color##, ##colormode##, ...) filled in (SlitteURLHelper). */
    @Override
    public void loadUrl(String url) {
        url = SlitteURLHelper.replaceURLParams(url);
        rememberRequest(url, null);
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        url = SlitteURLHelper.replaceURLParams(url);
        rememberRequest(url, additionalHttpHeaders);
        super.loadUrl(url, additionalHttpHeaders);
    }

    /** Pages (not blank pages or scripts) are remembered, so checkReload can load them again. */
    private void rememberRequest(String url, Map<String, String> headers) {
        if (url == null || url.startsWith("javascript:") || url.equals("about:blank")) {
            return;
        }
        requestedUrl = url;
        requestedHeaders = headers == null ? null : new HashMap<>(headers);
    }

    /**
     * Loads the last requested page again when it did not load: the load failed, or nothing but a
     * blank page is shown. A page that is loading or loaded is left as it is.
     */
    public void checkReload() {
        if (loading || requestedUrl == null) {
            return;
        }
        String url = getUrl();
        if (loadErrorOccurred || url == null || url.equals("about:blank")) {
            Log.i(TAG, "checkReload: loading again", new LogData().add("url", requestedUrl));
            if (requestedHeaders != null) {
                loadUrl(requestedUrl, requestedHeaders);
            } else {
                loadUrl(requestedUrl);
            }
        }
    }

    /**
     * Pushes the page's content below the app's header when the tapp shown (the tag) has it
     * injected (Tab.isInjectHeader()); otherwise the page keeps no room for it. Runs for every page.
     */
    public void injectHeader() {
        Object tag = getTag();
        boolean inject = tag instanceof Tab && ((Tab) tag).isInjectHeader();
        float density = getResources().getDisplayMetrics().density;
        int height = inject ? Math.round(ActionBarManager.getActionBarHeight() / density) : 0;
        evaluateJavascript("if (document.body) { document.body.style.paddingTop = '" + height + "px'; }", null);
    }

    /** The view the page opened (CLOSE_INTERNAL_URL) was closed, with its result (JSON or text), or null. */
    public void closeInternalFired(String result) {
        answerOnce(ChaynsWebViewCallback.CLOSE_INTERNAL_URL, toJson(result));
    }

    /** The communication view the page opened was closed, with its result (JSON or text). */
    public void closeCommunicationViewFired(String result) {
        answerOnce(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW, toJson(result));
    }

    /** What speech recognition heard, best match first, or null when it was cancelled. */
    public void fireSpeechToTextCallback(ArrayList<String> results) {
        answerOnce(ChaynsWebViewCallback.SPEECH_TO_TEXT, results);
    }

    /** The scanned code with the location asked for, or both null when the scan was cancelled. */
    public void fireQRCodeResult(String qrCode, RequestGeoLocationCall.GeoLocation geoLocation) {
        answerOnce(ChaynsWebViewCallback.QR_CODE_SCAN, new QRCodeResult(qrCode, geoLocation));
    }

    /** Answers a result the page waited for once; the callback is then used up. */
    private void answerOnce(String key, Object value) {
        ChaynsWebViewCallback callback = chaynsCalls.getCallback(key);
        if (callback == null) {
            Log.w(TAG, "no callback for the result", new LogData().add("key", key));
            return;
        }
        chaynsCalls.removeCallback(key);
        callback.callback(value);
    }

    /** A result that is JSON goes to the page as JSON, any other text as a string. */
    private static JsonElement toJson(String result) {
        if (result == null) {
            return null;
        }
        try {
            return JsonParser.parseString(result);
        } catch (Exception e) {
            return new JsonPrimitive(result);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScroll(t - oldt, Math.max(0, t));
        }
    }

    @Override
    public void destroy() {
        handler.removeCallbacks(longLoadTimeout);
        handler.removeCallbacks(kioskReload);
        chaynsCalls.removeCallbacks();
        super.destroy();
    }

    /** The page load has ended: it loaded, failed or timed out. */
    private void finishLoad() {
        loading = false;
        handler.removeCallbacks(longLoadTimeout);
        if (loadErrorOccurred) {
            if (webviewLoadedCallback != null) {
                webviewLoadedCallback.callback(false);
            }
            if (errorPageEnabled) {
                showErrorPage(requestedUrl);
            }
            if (iamKioskMode) {
                handler.removeCallbacks(kioskReload);
                handler.postDelayed(kioskReload, KIOSK_RELOAD_DELAY);
            }
            return;
        }
        if (loadChaynsCodesAPI) {
            injectChaynsCodesAPI();
        }
        if (callBridge != null) {
            callBridge.recalculateView();
        }
        if (webviewLoadedCallback != null) {
            webviewLoadedCallback.callback(true);
        }
    }

    /** A plain page saying the tapp could not be loaded, with a link that tries the page again. */
    private void showErrorPage(String failingUrl) {
        Context context = getContext();
        String link = failingUrl == null ? "" : "<p><a href=\"" + TextUtils.htmlEncode(failingUrl) + "\">"
                + TextUtils.htmlEncode(context.getString(R.string.web_error_page_retry)) + "</a></p>";
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body style=\"font-family:sans-serif;text-align:center;padding-top:40%\">"
                + "<p>" + TextUtils.htmlEncode(context.getString(R.string.web_error_page_text)) + "</p>"
                + link + "</body></html>";
        errorPageLoading = true;
        loadDataWithBaseURL(null, html, "text/html", "utf-8", failingUrl);
    }

    /** Adds the chayns codes API script to the loaded page, once. */
    private void injectChaynsCodesAPI() {
        String src = SlitteApp.Companion.serverUrl(getContext().getString(R.string.web_chayns_codes_api_url));
        evaluateJavascript("(function () { if (document.getElementById('chaynsCodesApi')) return;"
                + " var s = document.createElement('script'); s.id = 'chaynsCodesApi';"
                + " s.src = '" + src.replace("'", "\\'") + "'; document.head.appendChild(s); })();", null);
    }

    /**
     * Follows the loads of the page. The error page's own load is not a page load: it neither
     * starts nor ends one.
     */
    private class ChaynsWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (errorPageLoading) {
                return;
            }
            loading = true;
            loadErrorOccurred = false;
            handler.removeCallbacks(kioskReload);
            handler.removeCallbacks(longLoadTimeout);
            if (longLoadTimeoutEnabled) {
                handler.postDelayed(longLoadTimeout, LONG_LOAD_TIMEOUT);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (errorPageLoading) {
                errorPageLoading = false;
                return;
            }
            // A load the timeout already ended is not finished twice.
            if (loading) {
                finishLoad();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (errorPageLoading || !request.isForMainFrame()) {
                return;
            }
            Log.w(TAG, "page load failed", new LogData().add("url", request.getUrl()).add("error", error.getDescription()));
            loadErrorOccurred = true;
        }
    }

    /** The answer to a scan: the code read and the location, when asked for. */
    private static class QRCodeResult {
        private final String qrCode;
        private final RequestGeoLocationCall.GeoLocation geoLocation;

        QRCodeResult(String qrCode, RequestGeoLocationCall.GeoLocation geoLocation) {
            this.qrCode = qrCode;
            this.geoLocation = geoLocation;
        }
    }
}
