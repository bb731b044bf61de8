/*
 * Checks the app's static status-bar helpers on a set-up main activity: the colour lands on the
 * window, and the text-colour switch sets or clears the light-status-bar flag on the content view.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlitteAppTest {

    @Test
    public void statusBarColorAndTextColorChange() {
        SlitteActivity activity = Robolectric.buildActivity(SlitteActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);

        SlitteApp.Companion.setStatusBarColor(activity, Color.RED);
        // false asks for dark text, which sets the light-status-bar flag; true clears it below.
        SlitteApp.Companion.setStatusBarTextColor(activity, false);
        // Idling runs any work the helpers posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        // Masking keeps only this one flag, so other system UI flags don't affect the check.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        SlitteApp.Companion.setStatusBarTextColor(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
