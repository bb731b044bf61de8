package com.Renrivo.android.chayns.calls.action.general;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;

/** Calls the app as a page does, through the JavaScript interface of a tapp's web view. */
final class PageCalls {

    private PageCalls() {
    }

    /** The web view of the tapp page the activity shows, once its fragment has one. */
    static ChaynsWebView pageOf(FragmentActivity activity) throws InterruptedException {
        // the app shows its first tapp a while after the start: its clock moves on meanwhile
        AppRunner.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return webViewOf(activity) != null;
        });
        return webViewOf(activity);
    }

    private static ChaynsWebView webViewOf(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NewURLFragment && fragment.isVisible() && ((NewURLFragment) fragment).getWebView() != null) {
                return ((NewURLFragment) fragment).getWebView();
            }
        }
        return null;
    }

    /** window.chaynsNative.call(json), then the main looper runs what the call posted. */
    static void call(ChaynsWebView page, String json) {
        ((ChaynsCallBridge) shadowOf(page).getJavascriptInterface("chaynsNative")).call(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last script the app ran in the page (a callback's answer). */
    static String answer(ChaynsWebView page) {
        return shadowOf(page).getLastEvaluatedJavascript();
    }
}
