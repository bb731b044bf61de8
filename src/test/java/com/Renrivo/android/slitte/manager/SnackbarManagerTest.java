/*
 * Checks, with Robolectric on the launched main activity, how the SnackbarManager singleton puts a
 * snackbar into the activity's snackbar container, styles it from an Options builder, and reports
 * how each snackbar ends to the two listeners passed in show. Each test starts the backend server
 * and the activity in start. It moves the main looper's clock with idleFor and reads results from
 * the container's children and from the events list, where the action listener records "action"
 * and the cancel listener records "cancel". stop shuts the server down after each test.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.TextView;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Snackbars shown through SnackbarManager in the running main screen's snackbar container. */
@RunWith(RobolectricTestRunner.class)
public class SnackbarManagerTest {

    private BackendServer server;
    private ViewGroup container;
    /**
     * Listener calls in the order they happened. JUnit builds a new test object for each test
     * method, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = AppRunner.startServer();
        SlitteActivity activity = (SlitteActivity) AppRunner.launch();
        // Kept as a ViewGroup because the tests check its child count and its visibility, and
        // every assertion looks at this one view.
        container = (ViewGroup) activity.getSnackbarContainer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Moves the main looper's clock forward and runs the delayed posts that fall due. Without it
     * the clock never advances, so the snackbar's timed removal would never run.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void show(SnackbarManager.Options options) {
        SnackbarManager.getINSTANCE().showSnackbar(container, options, view -> events.add("action"), () -> events.add("cancel"));
        // Runs what showSnackbar posted without moving the clock, so the snackbar is already in
        // the container when show returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View shownSnackbar() {
        // Fails unless exactly one snackbar is attached, which also catches an old snackbar left
        // next to the one that replaced it.
        assertEquals(1, container.getChildCount());
        return container.getChildAt(0);
    }

    @Test
    public void showsMessageActionIconAndColoursForItsDuration() {
        show(new SnackbarManager.Options().setMessage("Saved").setAction("Undo")
                .setIcon("fa-check").setIconStyle(1).setIconColor(Color.RED)
                .setMessageColor(Color.WHITE).setBackgroundColor(Color.BLUE).setActionColor(Color.YELLOW)
                .setPermanent(false).setDuration(5));

        View snackbar = shownSnackbar();
        TextView text = snackbar.findViewById(R.id.snackbar_text);
        assertEquals("Saved", text.getText().toString());
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        Button action = snackbar.findViewById(R.id.snackbar_action);
        assertEquals("Undo", action.getText().toString());
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals(Color.YELLOW, action.getCurrentTextColor());
        // The background colour is read from a ColorDrawable, so the background must stay a plain
        // colour drawable for this cast to hold.
        assertEquals(Color.BLUE, ((ColorDrawable) snackbar.getBackground()).getColor());
        IconTextView icon = snackbar.findViewById(R.id.snackbar_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals("C", icon.getText().toString());
        assertEquals(Color.RED, icon.getCurrentTextColor());
        assertEquals(Typeface.DEFAULT, icon.getTypeface());

        // 5 s, not Snackbar.LENGTH_LONG (2.75 s); running out counts as a cancel
        idleFor(4);
        // The clock moves 4 s and then 2 s, which brackets the 5 s duration: the snackbar is still
        // there at 4 s and gone by 6 s.
        assertEquals(1, container.getChildCount());
        idleFor(2);
        assertEquals(0, container.getChildCount());
        assertEquals(List.of("cancel"), events);
    }

    @Test
    public void permanentSnackbarStaysUntilHiddenAndItsActionRunsTheListener() {
        // No duration and no permanent flag are set, and 120 s of idling leaves the snackbar in
        // place, so the default Options keep it shown.
        show(new SnackbarManager.Options().setMessage("Offline").setAction("Retry"));
        idleFor(120);
        // Clicking the action removes the snackbar within a second and records only "action", with
        // no cancel.
        shownSnackbar().findViewById(R.id.snackbar_action).performClick();
        idleFor(1);
        assertEquals(0, container.getChildCount());
        assertEquals(List.of("action"), events);

        show(new SnackbarManager.Options().setMessage("Offline"));
        idleFor(120);
        // Without setAction or setIcon, both the action button and the icon are GONE rather than
        // left empty.
        assertEquals(View.GONE, shownSnackbar().findViewById(R.id.snackbar_action).getVisibility());
        assertEquals(View.GONE, shownSnackbar().findViewById(R.id.snackbar_icon).getVisibility());
        // hideSnackbar removes the snackbar without calling either listener, as the unchanged
        // events list shows.
        SnackbarManager.getINSTANCE().hideSnackbar();
        idleFor(1);
        assertEquals(0, container.getChildCount());
        // neither the action nor hiding it is a cancel
        assertEquals(List.of("action"), events);
    }

    @Test
    public void aNewerSnackbarCancelsTheShownOne() {
        show(new SnackbarManager.Options().setMessage("First"));
        // The second show follows at once, and the first snackbar's cancel listener fires exactly
        // once. The second snackbar has not ended, so its own listeners have not run.
        show(new SnackbarManager.Options().setMessage("Second"));
        idleFor(1);
        assertEquals(List.of("cancel"), events);
        assertEquals("Second", ((TextView) shownSnackbar().findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void disableAndEnableHideAndShowTheContainer() {
        SnackbarManager.getINSTANCE().disableSnackbar();
        // The hiding done by disableSnackbar is checked only after the looper has run, while
        // enableSnackbar is checked at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, container.getVisibility());
        SnackbarManager.getINSTANCE().enableSnackbar();
        assertEquals(View.VISIBLE, container.getVisibility());
    }
}
