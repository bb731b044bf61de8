/*
 * Tests the notification settings screen against the backend stub, with a logged-in user. Each
 * test resets the two push-manager singletons, opens the screen and runs the data service it
 * starts; openLoaded opens the screen once so the service fills the managers, then opens it again
 * on loaded data. The types list has a master row at position 0 and one row per push type, drawn
 * with a checked, tristate or unchecked image, and tapping a type opens a multi-choice dialog.
 * Changes are sent after the screen is left, so the tests poll the server over HTTP with the
 * user's token until they appear.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.web.WebDialog;
import com.Renrivo.android.stubs.BackendServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The notification settings, opened over the main screen by a logged-in user (Anna Berg, whose
 * push settings the stand-in server keeps: News shown without vibration, Chat only with sound,
 * Events not set; sites Berg Bakery on, City Library off, Football Club on).
 */
@RunWith(RobolectricTestRunner.class)
public class NewPushPreferenceActivityTest {

    private BackendServer server;
    private String token;

    @Before
    public void start() throws Exception {
        LoginTestSupport.newProcess();
        // the push managers as a new process has them
        for (Class<?> manager : new Class<?>[]{SettingsManager.class, MyChaynsPushManager.class}) {
            // Each singleton lives in a static INSTANCE field; setting it to null by reflection
            // drops any data an earlier test loaded.
            Field instance = manager.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = AppRunner.startServer();
        LoginTestSupport.launchLoggedIn(server);
        // The user's web token authorises the test's own requests in server.
        token = LoginManager.Companion.getInstance().getWebToken();
    }

    @After
    public void stop() {
        // Clears the shared web dialog instance's dialogs between tests.
        WebDialog.getInstance().resetWebDialogs();
        server.stop();
    }

    /** The web dialog shown last, its list laid out as on the screen. */
    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ListView entries = dialog.getListView();
        // Measured and laid out 800 px wide so the list creates its rows and their check states
        // can be read.
        entries.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        entries.layout(0, 0, 800, 2000);
        return dialog;
    }

    /** Opens the screen as the app does (no extras) and runs the data service it starts. */
    private ActivityController<NewPushPreferenceActivity> open() throws Exception {
        ActivityController<NewPushPreferenceActivity> controller = Robolectric.buildActivity(NewPushPreferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewPushPreferenceActivity.class)).setup();
        AppRunner.runStartedServices();
        return controller;
    }

    /** Opens the screen once so the service loads the user's settings, leaves it, and opens it again. */
    private ActivityController<NewPushPreferenceActivity> openLoaded() throws Exception {
        open().pause().stop().destroy();
        // Both managers must be filled: the push data list and the setting for type 3.
        AppRunner.idleUntil(() -> MyChaynsPushManager.getINSTANCE().getMyChaynsPushDatas() != null
                && SettingsManager.getINSTANCE().getPushSetting(3) != null);
        return open();
    }

    private static ListView types(NewPushPreferenceActivity activity) {
        ListView list = activity.findViewById(R.id.lvPushPreferences);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View row(ListView list, int position) {
        // Passing null as the convert view makes the adapter build a fresh row each time, so it
        // reflects the current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    /** The check image of a row, as the resource it was drawn from. */
    private static boolean shows(View row, int drawable) {
        Drawable shown = ((ImageView) row.findViewById(R.id.checkbox_checked)).getForeground();
        // Compares constant states, which drawables loaded from the same resource share, so the
        // foreground is matched to a resource without comparing pixels.
        return shown != null && shown.getConstantState()
                == ContextCompat.getDrawable(RuntimeEnvironment.getApplication(), drawable).getConstantState();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tvtitle)).getText().toString();
    }

    private static int titleColor(View row) {
        return ((TextView) row.findViewById(R.id.tvtitle)).getCurrentTextColor();
    }

    private JsonElement server(String path, String post) throws Exception {
        // Calls the backend directly as the user, outside the app; a non-null post turns the
        // request into a POST with that body.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (post != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private JsonObject serverSetting(int type) throws Exception {
        // The site's push settings come back as a JSON array keyed by type id; returns null when
        // the type is absent.
        for (JsonElement setting : server("/UserSettings/v1/" + SlitteApp.Companion.getSiteID() + "/push", null).getAsJsonArray()) {
            if (setting.getAsJsonObject().get("id").getAsInt() == type) {
                return setting.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject serverSite(int locationId) throws Exception {
        // The push sites are keyed by locationId; returns null once a site has been removed.
        for (JsonElement site : server("/UserSettings/v1/pushsites", null).getAsJsonArray()) {
            if (site.getAsJsonObject().get("locationId").getAsInt() == locationId) {
                return site.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void aTypesChoiceInTheDialogShowsInItsRowIsSentOnLeavingAndShownAgainOnReopening() throws Exception {
        // the login asks for the user's data (once it is told, on the main thread): the first open shows his push settings
        AppRunner.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // Runs the service so the managers hold the user's settings before the first open.
        AppRunner.runStartedServices();
        ActivityController<NewPushPreferenceActivity> controller = open();
        ListView list = types(controller.get());
        // Four rows: the master row plus three types.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(controller.get().getString(R.string.STR_SETTINGS_notification), title(row(list, 0)));
        assertEquals("News", title(row(list, 1)));
        assertTrue(shows(row(list, 1), R.drawable.checkbox_checked));
        // Row 2 is tristate while rows 1 and 3 are checked.
        assertTrue(shows(row(list, 2), R.drawable.checkbox_tristate));
        assertTrue(shows(row(list, 3), R.drawable.checkbox_checked));

        // Chat has speech: four entries, sound checked
        tap(list, 2);
        AlertDialog dialog = dialog();
        ListView entries = dialog.getListView();
        assertEquals(4, entries.getAdapter().getCount());
        assertEquals(controller.get().getString(R.string.title_push_language), entries.getAdapter().getItem(3).toString());
        assertTrue(entries.isItemChecked(1));
        assertFalse(entries.isItemChecked(0));
        // Entry 1 is sound and entry 3 speech; with display, sound and vibration all off, the row
        // shows unchecked even though speech is on.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> !dialog.isShowing());
        assertTrue(shows(row(list, 2), R.drawable.checkbox_unchecked));

        // News without display, with sound: tristate
        tap(list, 1);
        AlertDialog news = dialog();
        // Without speech, the dialog has three entries.
        assertEquals(3, news.getListView().getAdapter().getCount());
        // Entry 0 is display; a type left with sound but no display shows tristate.
        shadowOf(news).clickOnItem(0);
        news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> !news.isShowing());
        assertTrue(shows(row(list, 1), R.drawable.checkbox_tristate));

        // Leaving the screen sends the changes, so the wait polls the server until Chat has speech
        // on and sound off.
        controller.pause().stop().destroy();
        AppRunner.idleUntil(() -> {
            try {
                JsonObject chat = serverSetting(2);
                return chat.get("speech").getAsBoolean() && !chat.get("sound").getAsBoolean();
            } catch (Exception e) {
                // Rethrown unchecked because the lambda cannot throw checked exceptions.
                throw new AssertionError(e);
            }
        });
        JsonObject newsStored = serverSetting(1);
        assertFalse(newsStored.get("display").getAsBoolean());
        assertTrue(newsStored.get("sound").getAsBoolean());

        // Reopened on loaded data, the rows show the values read back from the server.
        ListView again = types(openLoaded().get());
        assertTrue(shows(row(again, 1), R.drawable.checkbox_tristate));
        assertTrue(shows(row(again, 2), R.drawable.checkbox_unchecked));
    }

    @Test
    public void switchingTheMasterOffGreysTheTypesAndTurnsTheirPushesOffOnTheServer() throws Exception {
        ActivityController<NewPushPreferenceActivity> controller = openLoaded();
        ListView list = types(controller.get());
        int grey = ContextCompat.getColor(controller.get(), R.color.text_color_grey);
        // Before the master is switched off, the News title is not grey.
        assertFalse(grey == titleColor(row(list, 1)));
        // Kept so it can be passed back as the convert view after the switch.
        View news = row(list, 1);

        tap(list, 0);
        // the enabled row's view, reused for the greyed News: no check graphics left over the hint
        assertNull(((ImageView) list.getAdapter().getView(1, news, list).findViewById(R.id.checkbox_checked)).getForeground());
        // Rows 1 to 3 are all grey.
        for (int position = 1; position < 4; position++) {
            assertEquals(grey, titleColor(row(list, position)));
        }
        // a greyed type ignores taps
        tap(list, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.pause().stop().destroy();
        AppRunner.idleUntil(() -> {
            try {
                // Waits until type 3 has display off, then checks News; Chat keeps its sound, so
                // switching the master off clears display but not sound.
                return !serverSetting(3).get("display").getAsBoolean();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(serverSetting(1).get("display").getAsBoolean());
        assertTrue(serverSetting(2).get("sound").getAsBoolean());

        // reopened: all types off, so the master is off and the types greyed
        ListView again = types(openLoaded().get());
        assertEquals(grey, titleColor(row(again, 2)));
        // The master row shows unchecked.
        assertTrue(shows(row(again, 0), R.drawable.checkbox_unchecked));
    }

    @Test
    public void onlyTheChangedSettingsAreSentSoAnotherDevicesChangeStays() throws Exception {
        open().pause().stop().destroy();
        AppRunner.idleUntil(() -> MyChaynsPushManager.getINSTANCE().getMyChaynsPushDatas() != null);
        // reopened, and the screen's own reload of the settings done (the sites come last)
        MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas();
        ActivityController<NewPushPreferenceActivity> controller = open();
        AppRunner.idleUntil(() -> MyChaynsPushManager.getINSTANCE().getMyChaynsPushDatas() != null);
        // meanwhile Events is switched off on another device
        server("/UserSettings/v1/" + SlitteApp.Companion.getSiteID() + "/push",
                "[{\"id\": 3, \"display\": false, \"sound\": false, \"vibrate\": false}]");

        ListView list = types(controller.get());
        tap(list, 1);
        AlertDialog news = dialog();
        // Entry 2 is vibration.
        shadowOf(news).clickOnItem(2);
        news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> !news.isShowing());
        controller.pause().stop().destroy();

        AppRunner.idleUntil(() -> {
            try {
                return serverSetting(1).get("vibrate").getAsBoolean();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Events stays off, so only the changed News setting was sent, not the screen's older copy
        // of Events.
        assertFalse(serverSetting(3).get("display").getAsBoolean());
    }

    @Test
    public void cancellingOrBackingOutOfTheDialogLeavesTheTypeAsItWas() throws Exception {
        ActivityController<NewPushPreferenceActivity> controller = openLoaded();
        ListView list = types(controller.get());
        tap(list, 2);
        AlertDialog dialog = dialog();
        shadowOf(dialog).clickOnItem(0);
        // Entry 0 is toggled, then Cancel is pressed, and the row stays tristate.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRunner.idleUntil(() -> !dialog.isShowing());
        assertTrue(shows(row(list, 2), R.drawable.checkbox_tristate));

        // back while the dialog is shown closes only the dialog
        tap(list, 2);
        AlertDialog second = dialog();
        controller.get().onBackPressed();
        assertFalse(second.isShowing());
        assertFalse(controller.get().isFinishing());
        assertTrue(shows(row(list, 2), R.drawable.checkbox_tristate));
    }

    @Test
    public void theSitesListShowsEachSiteWithIconAndSwitchAndSavesAndSendsSwitchingAndSwipingAway() throws Exception {
        ActivityController<NewPushPreferenceActivity> controller = openLoaded();
        NewPushPreferenceActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPushSites).getVisibility());
        RecyclerView sites = activity.findViewById(R.id.lvSitesPreferences);
        // Laid out exactly 2000 px tall so the recycler binds view holders for all three sites.
        sites.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        sites.layout(0, 0, 1080, 2000);
        assertEquals(3, sites.getAdapter().getItemCount());
        // Position 1 is the site with location 1002, which starts switched off.
        RecyclerView.ViewHolder library = sites.findViewHolderForAdapterPosition(1);
        assertEquals("City Library", ((TextView) library.itemView.findViewById(R.id.tvtitle)).getText().toString());
        assertFalse(((CheckBox) library.itemView.findViewById(R.id.checkbox_checked)).isChecked());
        assertTrue(((CheckBox) sites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox_checked)).isChecked());
        // The site icon loads asynchronously.
        AppRunner.idleUntil(() -> ((ImageView) library.itemView.findViewById(R.id.site_icon)).getDrawable() != null);

        // Tapping the row toggles its switch on.
        library.itemView.performClick();
        assertTrue(((CheckBox) library.itemView.findViewById(R.id.checkbox_checked)).isChecked());

        // the bakery swiped away
        ItemTouchHelper helper = null;
        // ItemTouchHelper attaches itself as an item decoration; the last one found is kept.
        for (int i = 0; i < sites.getItemDecorationCount(); i++) {
            if (sites.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) sites.getItemDecorationAt(i);
            }
        }
        assertNotNull(helper);
        // The swipe callback is held in the private field mCallback; calling onSwiped on it
        // replays a left swipe without gestures.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(sites.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // The swiped site leaves the list at once.
        assertEquals(2, sites.getAdapter().getItemCount());

        controller.pause().stop().destroy();
        AppRunner.idleUntil(() -> {
            try {
                // Waits until the swiped site 1001 is gone from the server's list.
                return serverSite(1001) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(serverSite(1002).get("enabled").getAsBoolean());
        assertTrue(serverSite(1003).get("enabled").getAsBoolean());
        // The manager's local data also holds only the two remaining sites.
        assertEquals(2, MyChaynsPushManager.getINSTANCE().getMyChaynsPushDatas().getDatas().size());
    }
}
