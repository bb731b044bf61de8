/*
 * Tests the custom bottom bar that the main activity builds after launch from the server's site.
 * Each menu item holds a FrameLayout with the icon and the badge, followed by its name view. The
 * helper methods read these children by position, so they break if that order changes. Tests cover
 * the first four tapps plus a "more" item, icon and badge views, selection by tapping, the more
 * view and the imprint link. One test uses a five-tapp bar built by hand from the activity's
 * bottom tabs.
 */
package com.Renrivo.android.slitte.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.icons.iconify.IconDrawable;
import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The main screen's bottom bar, from the app's start with the stand-in server's site. */
@RunWith(RobolectricTestRunner.class)
public class CustomBottomNavigationViewTest {

    private BackendServer server;
    private SlitteActivity activity;
    private CustomBottomNavigationView bar;

    @Before
    public void start() throws Exception {
        server = AppRunner.startServer();
        activity = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        // The bar appears some time after launch, so the test idles until the getter returns it
        // before keeping it.
        AppRunner.idleUntil(() -> activity.getCustomBottomNavigationView() != null);
        bar = activity.getCustomBottomNavigationView();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Child 1 of an item is its name; child 0 is a FrameLayout whose child 0 is the icon and child
     * 1 the badge.
     */
    private static TextView name(CustomBottomNavigationMenuItem item) {
        return (TextView) item.getChildAt(1);
    }

    private static ImageView icon(CustomBottomNavigationMenuItem item) {
        return (ImageView) ((FrameLayout) item.getChildAt(0)).getChildAt(0);
    }

    private static TextView badge(CustomBottomNavigationMenuItem item) {
        return (TextView) ((FrameLayout) item.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void startShowsTheSitesTappsWithIconsBadgesAndMore() throws Exception {
        // six tapps of the site, one exclusive: four on the bar, the rest behind "more"
        assertEquals("Home", name(bar.getMenuItemAt(0)).getText().toString());
        assertEquals("Shop", name(bar.getMenuItemAt(3)).getText().toString());
        // Index 4 holds the more item, labelled with the app's string rather than a tapp's name.
        assertTrue(bar.getMenuItemAt(4).isMoreItem());
        assertEquals(activity.getString(R.string.STR_BOTTOM_NAV_MORE), name(bar.getMenuItemAt(4)).getText().toString());
        assertTrue(bar.getMenuItemAt(0).isSelected());

        assertTrue(icon(bar.getMenuItemAt(0)).getDrawable() instanceof IconDrawable);
        // Item 0's icon is drawn from an icon font and item 2's from a bitmap, so both kinds of
        // tapp icon are covered.
        assertTrue(icon(bar.getMenuItemAt(2)).getDrawable() instanceof BitmapDrawable);
        // The second item's icon arrives later, so the test waits for it before checking that
        // item's badge.
        AppRunner.idleUntil(() -> icon(bar.getMenuItemAt(1)).getDrawable() != null);
        assertEquals("3", badge(bar.getMenuItemAt(1)).getText().toString());
        assertEquals(View.VISIBLE, badge(bar.getMenuItemAt(1)).getVisibility());
        // An item with no badge value hides the badge view entirely (GONE, not INVISIBLE).
        assertEquals(View.GONE, badge(bar.getMenuItemAt(0)).getVisibility());

        // the material bar a page may show holds the first four as well
        Menu menu = activity.getBottomNavigationView().getMenu();
        // The material bar holds exactly the four tapps, with no more item.
        assertEquals(4, menu.size());
        assertEquals("Shop", menu.getItem(3).getTitle().toString());
    }

    @Test
    public void aBarOfFiveTappsSelectsAndBadgesItsFifth() {
        // The first five bar tabs; with exactly five, the fifth is expected to be a tapp item that
        // can be selected and badged, not a more item.
        ArrayList<Tab> five = new ArrayList<>(activity.getBottomTabs().subList(0, 5));
        CustomBottomNavigationView fiveBar = new CustomBottomNavigationView(activity, five);
        fiveBar.getMenuItemAt(4).performClick();
        assertTrue(fiveBar.getMenuItemAt(4).isSelected());

        // the fifth tapp's badge comes later (as the mail tapp's unread count does)
        TabManager.getINSTANCE().getTapp(5).setSuffix(new Tab.Suffix("2"));
        // updateTabs is called after the suffix change so the bar takes up the new badge value.
        fiveBar.updateTabs();
        assertEquals("2", badge(fiveBar.getMenuItemAt(4)).getText().toString());
    }

    @Test
    public void tappingAnItemOrATappInTheMoreViewSelectsIt() throws Exception {
        bar.getMenuItemAt(2).performClick();
        assertTrue(bar.getMenuItemAt(2).isSelected());
        // Selecting one item takes the selection off the one that had it.
        assertFalse(bar.getMenuItemAt(0).isSelected());

        // Tapping the more item opens llMoreTabs; child 1 of moreBottomTabs is expected to be the
        // Chat tapp.
        bar.getMenuItemAt(4).performClick();
        View moreView = activity.findViewById(R.id.llMoreTabs);
        assertEquals(View.VISIBLE, moreView.getVisibility());
        MoreBottomTabsView more = activity.findViewById(R.id.moreBottomTabs);
        TextView chat = (TextView) more.getChildAt(1);
        assertEquals("Chat", chat.getText().toString());
        chat.performClick();
        // Switching tapps completes later, so the test waits for tapp 5. Then the more view is
        // closed and the more item stays selected, since the current tapp sits behind it.
        AppRunner.idleUntil(() -> TabManager.getINSTANCE().getCurrentTappId() == 5);
        assertEquals(View.GONE, moreView.getVisibility());
        assertTrue(bar.getMenuItemAt(4).isSelected());
    }

    @Test
    public void imprintLinkSelectsTheImprintTapp() throws Exception {
        activity.findViewById(R.id.tvImprint).performClick();
        AppRunner.idleUntil(() -> TabManager.getINSTANCE().getCurrentTappId() == 6);
        // The last entry of getLastTapps is the tapp shown most recently. Integer.valueOf boxes 6
        // so it compares equal to the list's Integer element.
        assertEquals(Integer.valueOf(6), activity.getLastTapps().get(activity.getLastTapps().size() - 1));
    }
}
