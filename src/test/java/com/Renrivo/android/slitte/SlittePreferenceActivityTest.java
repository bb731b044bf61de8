/*
 * Checks the settings screen opened over a running main activity. rows lays the preference list
 * out so its bound row views can be read, and the tests check titles, colours in light and night
 * mode, the person-finder checkbox and the row that starts the notification settings. The menu's
 * app-mode item opens the app-mode settings only after the configured number of taps in a row, and
 * when a password is set only after the right one is typed into a dialog. useAppMode sets that
 * config, tapAppMode taps with pauses, and passwordDialog, enter and nextStarted read the outcome.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.slitte.data.model.AppModeSettings;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.stubs.BackendServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The settings screen, opened over the main screen as the app opens it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class SlittePreferenceActivityTest {

    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = AppRunner.startServer();
        // The main activity is started first, since the settings screen is opened over it.
        SlitteActivity main = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> main.getCustomBottomNavigationView() != null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static SlittePreferenceActivity open() {
        return Robolectric.buildActivity(SlittePreferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SlittePreferenceActivity.class)).setup().get();
    }

    /** The bound rows of the settings list, laid out. */
    private static ListView rows(SlittePreferenceActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // A ListView creates row views only when measured and laid out; 1080 wide and up to 4000
        // tall fits every row, so child index equals row position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static TextView title(ListView list, int position) {
        return list.getChildAt(position).findViewById(android.R.id.title);
    }

    private static int background(SlittePreferenceActivity activity) {
        // The content view's background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor();
    }

    @Test
    public void theSettingsShowTheirCategoriesAndRowsInTheLightMode() {
        SlittePreferenceActivity activity = open();
        ListView list = rows(activity);
        // Four rows in all: the notifications category header at 0 and the person finder at 3.
        assertEquals(4, list.getChildCount());
        assertEquals(activity.getString(R.string.settings_category_notifications), title(list, 0).getText().toString());
        // Category titles take the app's default scheme colour, while plain rows are black.
        assertEquals(SlitteApp.Companion.getDefaultColorSchemeColor(), title(list, 0).getCurrentTextColor());
        assertEquals(activity.getString(R.string.settings_bluetooth_person_finder), title(list, 3).getText().toString());
        assertEquals(Color.BLACK, title(list, 3).getCurrentTextColor());
        assertEquals(Color.parseColor("#F9F9F9"), background(activity));
    }

    @Test
    public void inTheSystemsDarkModeTheSettingsAreDark() {
        // The night qualifier is added before the activity is created, so it starts with dark
        // resources.
        RuntimeEnvironment.setQualifiers("+night");
        SlittePreferenceActivity activity = open();
        ListView list = rows(activity);
        assertEquals(Color.WHITE, title(list, 3).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.settings_tint_grey_dark),
                ((TextView) list.getChildAt(3).findViewById(android.R.id.summary)).getCurrentTextColor());
        assertEquals(Color.parseColor("#1E1E1E"), background(activity));
    }

    @Test
    public void theRowsOpenTheNotificationSettingsAndSwitchTheBluetoothPersonFinder() {
        SlittePreferenceActivity activity = open();
        ListView list = rows(activity);
        // The person finder starts switched on.
        assertTrue(((android.widget.CheckBox) list.getChildAt(3).findViewById(android.R.id.checkbox)).isChecked());

        // Clicking the row switches it off; the lookup's default is true, so false can only come
        // from the stored value.
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertFalse(Preferences.getPreference(activity, "PREF_ENABLE_BLUETOOTH", true));

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started;
        // Other intents may be started first; those without a component are skipped. If the queue
        // runs dry, started is null and the loop throws, failing the test.
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (started.getComponent() == null);
        assertEquals(NewPushPreferenceActivity.class.getName(), started.getComponent().getClassName());
    }

    private static void useAppMode(String json) {
        // The config is app-wide, so it stays in force for the activity opened after it.
        SlitteApp.Companion.setAppModeSettings(new Gson().fromJson(json, AppModeSettings.class));
    }

    private static void tapAppMode(SlittePreferenceActivity activity, int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(activity).clickMenuItem(R.id.menu_item_settings_app_mode);
            // 1.5 seconds between taps keeps them counted in one row; the last test shows that a
            // longer pause starts the count again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
    }

    private static Dialog passwordDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts, so an earlier, closed dialog reads as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void enter(Dialog dialog, String password) {
        // The password field is found by walking the dialog's views, since no ID is used for it
        // here.
        EditText input = find(dialog.getWindow().getDecorView());
        input.setText(password);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth first, returning the first EditText in child order, or null when the tree holds none.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The app-mode settings screen, when the app started it since the last look (other starts are skipped). */
    private static String nextStarted(SlittePreferenceActivity activity) {
        Intent intent;
        // Draining the queue means each call sees only starts since the last call.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AppModePreferenceActivity.class.getName())) {
                return intent.getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void tappingTheAppModeItemTheSetTimesAsksThePasswordAndTheRightOneOpensTheAppModeSettings() {
        useAppMode("{\"tapCount\": 3, \"password\": \"4711\"}");
        SlittePreferenceActivity activity = open();

        // Two of three taps: no dialog yet.
        tapAppMode(activity, 2);
        assertNull(passwordDialog());
        tapAppMode(activity, 1);
        Dialog dialog = passwordDialog();
        assertNotNull(dialog);
        // A wrong password starts nothing.
        enter(dialog, "1234");
        assertNull(nextStarted(activity));

        // After the wrong password, three more taps bring the dialog back.
        tapAppMode(activity, 3);
        enter(passwordDialog(), "4711");
        assertEquals(AppModePreferenceActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void aPauseOfTwoSecondsStartsTheCountAgainAndWithoutPasswordTheSettingsOpenAtOnce() {
        useAppMode("{\"tapCount\": 3}");
        SlittePreferenceActivity activity = open();

        tapAppMode(activity, 2);
        // Added to the last tap's 1.5 seconds, this makes a 3.6-second gap, which restarts the
        // count, so the next two taps are only 2 of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        tapAppMode(activity, 2);
        assertNull(nextStarted(activity));
        // The third tap in a row opens the settings with no dialog, because no password is set.
        tapAppMode(activity, 1);
        assertEquals(AppModePreferenceActivity.class.getName(), nextStarted(activity));
    }
}
