/*
 * Builds WebActivity under Robolectric from intents that carry a SubTapp extra, an external URL
 * extra or neither. It then reads the URL that the hosted NewURLFragment's web view loaded last.
 * The tests cover the title and up arrow for a tapp, an external page, the companion instance
 * after destroy, and the activity finishing when the intent carries neither extra.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.ActionBar;

import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen of one tapp or external page, opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static WebActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume to visible, so its fragment
        // and web view exist when a test reads them.
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
    }

    private static String loadedUrl(WebActivity activity) {
        // The page's fragment sits in llFragmentContainer; the cast fails if the screen put
        // anything else there.
        NewURLFragment fragment = (NewURLFragment) activity.getSupportFragmentManager().findFragmentById(R.id.llFragmentContainer);
        return shadowOf(fragment.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void aTappShowsWithItsTitleAndBackArrow() {
        // Only the id, the button text and the URL are set; the title and the loaded URL are
        // expected to come from these.
        SubTapp tapp = new Gson().fromJson(
                "{\"tappID\":8,\"buttonText\":\"Opening hours\",\"url\":\"https://site.example/hours\"}", SubTapp.class);
        WebActivity activity = open(intent().putExtra(WebActivity.INTENT_EXTRA_TAPP, tapp));

        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Opening hours", bar.getTitle().toString());
        // DISPLAY_HOME_AS_UP is a single bit of the display options, so it is masked out and
        // tested for non-zero.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("https://site.example/hours", loadedUrl(activity));
    }

    @Test
    public void anExternalUrlShowsThatPage() {
        WebActivity activity = open(intent().putExtra("INTENT_EXTRA_URL_EXTERN", "https://other.example/page"));
        assertEquals("https://other.example/page", loadedUrl(activity));
    }

    @Test
    public void aClosedScreenIsNoLongerTheInstance() {
        // The whole lifecycle down to destroy runs, so the activity's teardown is what clears the
        // companion instance.
        Robolectric.buildActivity(WebActivity.class, intent().putExtra("INTENT_EXTRA_URL_EXTERN", "https://other.example/page"))
                .setup().pause().stop().destroy();
        assertNull(WebActivity.Companion.getInstance());
    }

    @Test
    public void withNeitherItCloses() {
        // With neither extra the activity is expected to finish itself during setup.
        WebActivity activity = open(intent());
        assertTrue(activity.isFinishing());
    }
}
