/*
 * Checks startIntercomApp in three states of the package manager: the intercom package missing,
 * installed without a launcher activity, and installed with an activity that filters MAIN plus
 * LAUNCHER. Only in the last state does the call return true and start an activity. The test then
 * checks that activity's component and that its action is ACTION_VIEW.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** startIntercomApp: the intercom app opens when it is installed. */
@RunWith(RobolectricTestRunner.class)
public class IntercomAppCommunicationManagerTest {

    private static final String INTERCOM = "com.tobit.android.intercom";

    @Test
    public void opensTheIntercomAppWhenInstalledAndAnswersFalseWhenNot() {
        // A plain Activity serves as the context; its shadow records the activities started from
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertFalse(IntercomAppCommunicationManagerKt.startIntercomApp(activity));
        // A false result must also start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A bare PackageInfo registers the package with no activities, so no launch intent can
        // resolve.
        PackageInfo info = new PackageInfo();
        info.packageName = INTERCOM;
        shadowOf(activity.getPackageManager()).installPackage(info);
        // installed, but without a launcher activity
        assertFalse(IntercomAppCommunicationManagerKt.startIntercomApp(activity));
        ComponentName launcher = new ComponentName(INTERCOM, INTERCOM + ".MainActivity");
        // Registers the activity and gives it a MAIN/LAUNCHER filter, so a launch query for the
        // package resolves to this component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        assertTrue(IntercomAppCommunicationManagerKt.startIntercomApp(activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
    }
}
