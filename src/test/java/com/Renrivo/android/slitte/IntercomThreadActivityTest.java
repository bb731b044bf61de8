/*
 * Tests IntercomThreadActivity's stack of thread pages with Robolectric. view builds the start
 * intent, whose bundle names the page, its URL, its header and whether it replaces the stack;
 * further intents sent through the controller push or replace pages. shown waits until the
 * fragment tagged with the view id is visible and has its web view. The test then sends a close
 * call over one page's JavaScript bridge, reads the script the earlier page received, and checks
 * the intent that Back starts.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.fragments.IntercomThreadFragment;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Thread views over the main screen: a stack of pages pushed, replaced and closed. */
@RunWith(RobolectricTestRunner.class)
public class IntercomThreadActivityTest {

    /**
     * The bundle is nested under the companion's INTERCOM_BUNDLE key; the id also serves as the
     * fragment tag that shown and getOpenedFromTag refer to.
     */
    private static Intent view(String id, boolean replaceStack) {
        Bundle bundle = new Bundle();
        bundle.putString(IntercomThreadActivity.VIEW_ID, id);
        bundle.putString(IntercomThreadActivity.VIEW_URL, "https://site.example/thread/" + id);
        bundle.putString(IntercomThreadActivity.INTERCOM_HEADER, "Thread " + id);
        bundle.putBoolean(IntercomThreadActivity.REPLACE_STACK, replaceStack);
        return new Intent(RuntimeEnvironment.getApplication(), IntercomThreadActivity.class)
                .putExtra(IntercomThreadActivity.Companion.getINTERCOM_BUNDLE(), bundle);
    }

    private static IntercomThreadFragment shown(IntercomThreadActivity activity, String id) throws InterruptedException {
        AppRunner.idleUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(id);
            // All three conditions are needed, because the fragment exists before it is visible
            // and its inner URL fragment and web view appear later.
            return f instanceof IntercomThreadFragment && f.isVisible() && page((IntercomThreadFragment) f) != null;
        });
        return (IntercomThreadFragment) activity.getSupportFragmentManager().findFragmentByTag(id);
    }

    private static ChaynsWebView page(IntercomThreadFragment fragment) {
        // Null while the thread fragment has not yet created its inner URL fragment.
        return fragment.getNewUrlFragment() == null ? null : ((NewURLFragment) fragment.getNewUrlFragment()).getWebView();
    }

    /** A page waiting for the data of the views it opened, as the opening call registers it. */
    private static void waitsForCloseData(ChaynsWebView page) {
        // Registers onClosed as the callback for the close-view event, so closing a view above
        // this page calls onClosed with the data.
        page.getChaynsCalls().addCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW, "onClosed");
    }

    @Test
    public void viewsArePushedReplacedAndClosedAndBackOnTheLastReturnsToTheMainScreen() throws Exception {
        ActivityController<IntercomThreadActivity> controller = Robolectric.buildActivity(IntercomThreadActivity.class, view("a", false)).setup();
        IntercomThreadActivity activity = controller.get();
        IntercomThreadFragment a = shown(activity, "a");
        assertEquals("https://site.example/thread/a", shadowOf(page(a)).getLastLoadedUrl());

        controller.newIntent(view("b", false));
        IntercomThreadFragment b = shown(activity, "b");
        assertFalse(a.isVisible());
        // b records a's tag as the page it was opened from, and closing b returns there.
        assertEquals("a", b.getOpenedFromTag());

        // b's page closes its view with data for a's page
        waitsForCloseData(page(a));
        ((ChaynsCallBridge) shadowOf(page(b)).getJavascriptInterface("chaynsNative"))
                .call("{\"call\": \"CloseInternalURL\", \"value\": {\"data\": {\"answer\": \"yes\"}}}");
        shown(activity, "a");
        assertFalse(b.isVisible());
        // The close data reaches onClosed as JSON with replace:false added.
        assertEquals("onClosed({\"data\":{\"answer\":\"yes\",\"replace\":false}});", shadowOf(page(a)).getLastEvaluatedJavascript());

        // c replaces a: it goes back where a would have gone (the main screen)
        controller.newIntent(view("c", true));
        IntercomThreadFragment c = shown(activity, "c");
        assertFalse(a.isVisible());
        // A replacing view keeps no opened-from tag, so Back from c leaves the thread stack.
        assertNull(c.getOpenedFromTag());

        // Drains the activities started so far, so the next read is the one Back starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // only what Back starts counts
        }
        activity.onBackPressed();
        AppRunner.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlitteActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(IntercomThreadActivity.RESUME_FROM_THREADS, false));
        // REORDER_TO_FRONT brings the existing main screen forward, and RESUME_FROM_THREADS marks
        // the return from the threads.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
