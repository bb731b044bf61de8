package com.Renrivo.android.chayns.calls.action.general;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;

/** Calls the app as a page does, through the JavaScript interface of a tapp's web view. */
public final class PageCalls {

    private PageCalls() {
    }

    /**
     * The page the activity shows once its fragment has a web view: the main screen's first tapp, else the
     * screen's own page.
     */
    public static ChaynsWebView pageOf(FragmentActivity activity) throws InterruptedException {
        // the app shows its first tapp a while after the start: its clock moves on meanwhile
        AppRunner.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return webViewOf(activity) != null;
        });
        return webViewOf(activity);
    }

    private static ChaynsWebView webViewOf(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NewURLFragment && fragment.isVisible() && ((NewURLFragment) fragment).getWebView() != null
                    && (!(activity instanceof SlitteActivity) || fragment == ((SlitteActivity) activity).getNavigationManager()
                    .getFragmentById(SlitteActivity.getFirstTappId()))) {
                return ((NewURLFragment) fragment).getWebView();
            }
        }
        return null;
    }

    /** window.chaynsNative.call(json), then the main looper runs what the call posted. */
    public static void call(ChaynsWebView page, String json) {
        ((ChaynsCallBridge) shadowOf(page).getJavascriptInterface(ChaynsCallBridge.INTERFACE_NAME)).call(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's call with its callback "answer"; the page's answer once it came. */
    public static String answerTo(ChaynsWebView page, String call, String value) throws InterruptedException {
        page.evaluateJavascript("pending", null);
        call(page, "{\"call\": \"" + call + "\", \"value\": " + value + ", \"callback\": \"answer\"}");
        AppRunner.idleUntil(() -> answer(page) != null && answer(page).startsWith("answer("));
        return answer(page);
    }

    /** The last script the app ran in the page (a callback's answer). */
    public static String answer(ChaynsWebView page) {
        return shadowOf(page).getLastEvaluatedJavascript();
    }
}
