package com.Renrivo.android.slitte.components;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.util.ArrayList;

/**
 * Extends the LinearLayout. Bottom navigation bar with an optional more item.
 */
public class CustomBottomNavigationView extends LinearLayout {

    private final String TAG = CustomBottomNavigationView.class.getName();
    private Context context;

    private GridLayout glOtherTabs;
    private ArrayList<Tab> bottomTabs;
    private ArrayList<CustomBottomNavigationMenuItem> menuItems;

    /**
     * index handed to the more item, set to the last regular item's index
     */
    private int moreItemPos = 4;
    /**
     * keeps track which menu item was tapped as last
     */
    private int currentTabIndex = -1;


    /**
     * to do stuff if a item has been clicked
     */
    private Callback<Integer> clickCallback;


    /**
     * Initialize View
     *
     * @param context application context
     * @param attrs   attributes of xml inflation
     */
    public CustomBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.layout_bnv, null);
        addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        glOtherTabs = view.findViewById(R.id.otherTabs);
    }


    /**
     * creates every single item and the more tab anf write them in the GridLayout
     *
     * @param context   application context
     * @param bottomTabs tabs which will be displayed as bottom navigation items
     */
    public CustomBottomNavigationView(Context context, ArrayList<Tab> bottomTabs) {
        super(context);

        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.layout_bnv, null);
        addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.bottomTabs = bottomTabs;
        glOtherTabs = view.findViewById(R.id.otherTabs);
        // Columns never exceed the number of tabs, so a short tab list still spreads across the
        // full width instead of leaving empty columns.
        glOtherTabs.setColumnCount(Math.min(SlitteApp.Companion.getMaxNumberOfItems(),
                this.bottomTabs.size()));
        menuItems = new ArrayList<>();
        // The callback is built before setBottomTabs runs, because each item receives it when it
        // is constructed.
        clickCallback = integer -> {

            // The more-tabs view is hidden on every tap, including taps on the more item itself.
            SlitteActivity.Companion.getInstance().hideMoreTabsView();

            if (!this.menuItems.get(integer).isMoreItem() && this.menuItems.get(integer).getTab() != null) {
                // get AppId from list and set the acording tab in pager
                int tappId = this.menuItems.get(integer).getTab().getTappID();
                // The tapped item's tapp id is mapped back through findTabIndex, so a tab whose id
                // equals the first tapp id always selects position 0.
                int position = findTabIndex(tappId);
                // An id not found among the first bottom tabs falls back to the first item rather
                // than leaving no selection.
                if (position == -1) {
                    position = 0;
                }
                this.setSelectionIndex(position);
            }
        };
        // Only this constructor builds items; with the XML constructor bottomTabs and menuItems
        // stay null, and only the null-checking methods such as selectTapp and clearSelection
        // tolerate that.
        setBottomTabs();
    }

    /**
     * to keep track with which item the user got in
     * @return current tab index
     */
    public int getCurrentTabIndex() {
        return currentTabIndex;
    }


    /**
     * set the tabs for the bottom navigation another tab will be added if tabs go over the normal view
     * select the first tab if no tab was selected before.
     */
    private void setBottomTabs() {
        // A null or empty tab list leaves the grid empty and menuItems empty, so no initial
        // selection is made.
        if (bottomTabs != null && bottomTabs.size() > 0) {
            int startItem = 0;
            int count = SlitteApp.Companion.getMaxNumberOfItems();
            boolean moreTab = false;
            if (bottomTabs.size() > SlitteApp.Companion.getMaxNumberOfItems()) {
                //Neues Element hinzufügen
                moreTab = true;
                // One slot is reserved for the more item. For example, with a maximum of 5 and 7
                // tabs, tabs 0 to 3 get items and the fifth slot becomes the more item.
                count = SlitteApp.Companion.getMaxNumberOfItems() - 1;
            }

            // Added the normal tabs, or tabs which normally fit to the screen
            // minus one, if more tab will be needed.
            for (int i = startItem; i < Math.min(count, bottomTabs.size()); i++) {
                Tab tab = bottomTabs.get(i);
                boolean initialSelection = false;
                if (i == 0) {
                    initialSelection = true;
                }
                CustomBottomNavigationMenuItem newItemNavView = new CustomBottomNavigationMenuItem(
                        context, tab, initialSelection, clickCallback, i, false);
                GridLayout.LayoutParams newItemNavViewLP =
                        new GridLayout.LayoutParams(
                                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 0.1f),
                                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
                // Zero width and height let the spec weights divide the grid space instead of each
                // item's measured size.
                newItemNavViewLP.height = 0;
                newItemNavViewLP.width = 0;

                glOtherTabs.addView(newItemNavView, newItemNavViewLP);
                menuItems.add(newItemNavView);
                // After the loop this holds the last regular item's index. In the example above it
                // is 3, while the more item sits at list position 4.
                moreItemPos = i;
            }

            // add the more tab
            Tab moreItemTab = new Tab();
            moreItemTab.setText(getResources().getString(R.string.STR_BOTTOM_NAV_MORE));
            moreItemTab.setIcon("ts-ellipsis-h");
            if (moreTab) {
                // The more item receives the last regular index, not its own position; selectTapp
                // adds 1 to reach it in menuItems.
                CustomBottomNavigationMenuItem moreItem = new CustomBottomNavigationMenuItem(
                        context, moreItemTab, false, clickCallback, moreItemPos, true);
                GridLayout.LayoutParams moreItemLP =
                        new GridLayout.LayoutParams(
                                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL,
                                        1f / bottomTabs.size()),
                                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
                moreItemLP.height = 0;
                moreItemLP.width = 0;
                glOtherTabs.addView(moreItem, moreItemLP);
                menuItems.add(moreItem);
            }

            // check if chayns page is currently selected
            if (TabManager.getINSTANCE().getCurrentTappId() == 0) {
                setSelectionIndex(0);
            } else if (SlitteActivity.Companion.getInstance() != null
                    && SlitteActivity.Companion.getInstance().isChaynsSiteViewVisible()) {
                clearSelection();
            } else {
                selectTapp(TabManager.getINSTANCE().getCurrentTappId());
            }

        }
    }

    public ArrayList<Tab> getBottomTabs() {
        return this.bottomTabs;
    }

    /**
     * used to select a item if a deep link was opened
     * checks if the tab is in a on-bottom tab and sets the tab
     * else: setSelectionIndex, which should be the last index (more),
     * or the selection is cleared.
     *
     * @param tappId current tapp id
     */
    public void selectTapp(int tappId) {
        if (menuItems != null && menuItems.size() > 0) {
            int index;
            CustomBottomNavigationMenuItem bottomTab;
            // Items or tabs that are null are skipped rather than ending the search.
            for (index = 0; index < menuItems.size(); index++) {
                bottomTab = menuItems.get(index);
                if (bottomTab == null) {
                    continue;
                }
                Tab tmpTab = menuItems.get(index).getTab();
                if (tmpTab == null) {
                    continue;
                }
                if (tmpTab.getTappID() == tappId) {
                    setSelectionIndex(index);
                    return;
                }
            }
            // This is reached only when no bottom item matches, so the tapp is handed to the
            // activity's site-view check before the highlight is chosen.
            SlitteActivity slitteMainActivity = SlitteActivity.Companion.getInstance();
            if (slitteMainActivity != null) {
                slitteMainActivity.checkChaynsSiteView(tappId, tappId);
            }
            // When more-view tapps exist, the more item is highlighted for a tapp that is not on
            // the bar; otherwise nothing is highlighted.
            if (SlitteApp.Companion.getMyChaynsMoreViewTapps().size() > 0
                    && getMoreItem() != null) {
                // the more item sits right after the item whose index it carries
                index = getMoreItem().getIndex() + 1;
                if (menuItems != null && menuItems.get(index) != null) {
                    setSelectionIndex(index);
                }
            } else {
                clearSelection();
            }

        }
    }


    /**
     * Updates the badges of the tab items
     */
    public void updateTabs() {
        TabManager tabManager = TabManager.getINSTANCE();
        // The loop stops before the more item, if there is one, and it reads bottomTabs by the
        // same index as menuItems.
        for (int index = 0; index < (menuItems.size() - (getMoreItem() != null ? 1 : 0)); index++) {
            if (bottomTabs.get(index) != null) {
                Tab tmpTab = tabManager.getTapp(bottomTabs.get(index).getTappID());
                if (tmpTab != null) {
                    menuItems.get(index).setBadge(tmpTab);
                }
            }
        }
    }


    /**
     * @param index position of the element to change to
     */
    public void setSelectionIndex(int index) {
        // An index equal to menuItems.size() passes this check. It is stored, but refreshSelection
        // then only clears the items and highlights none.
        if (index < 0 || index > menuItems.size()) {
            Log.e(TAG, "Failed to set selection index (OutOfRange)",
                    new LogData()
                            .add("index", index)
                            .add("menuItemSize", menuItems.size())
            );
            return;
        }
        currentTabIndex = index;
        refreshSelection();
    }

    /**
     * Redisplays the selected layout
     */
    public void refreshSelection() {
        // -1 means nothing has been selected yet, so the current display is left unchanged.
        if (currentTabIndex == -1) return;
        if (currentTabIndex < 0 || currentTabIndex > menuItems.size()) {
            Log.e(TAG, "Failed to refresh selection (OutOfRange)",
                    new LogData()
                            .add("currentTabIndex", currentTabIndex)
                            .add("menuItemsSize", menuItems.size())
            );
            return;
        }
        // All items are cleared first so that only one item is highlighted afterwards.
        clearSelection();
        CustomBottomNavigationMenuItem targetItem;
        if (currentTabIndex < menuItems.size()) {
            targetItem = menuItems.get(currentTabIndex);
            targetItem.setSelected(true);
        }
    }

    /**
     * sets the normal (unselected) color of all items in the view
     */
    public void clearSelection() {
        if (menuItems != null && menuItems.size() > 0) {
            for (CustomBottomNavigationMenuItem item : menuItems) {
                item.setSelected(false);
            }
        }
    }

    /**
     * enables / disable every item in the bottom navigation view
     *
     * @param enable true/false if you want enable the view after you disabled it
     */
    public void enableDisableTabs(boolean enable) {
        for (int i = 0; i < menuItems.size(); i++) {
            menuItems.get(i).setEnabled(enable);
        }
    }


    /**
     * finds out if the tab is already pinned to the bottom navigation
     * @param tappID The id of the pin
     * @return position to set in the bottom navigation selection
     */
    private int findTabIndex(int tappID) {
        if (tappID == SlitteActivity.Companion.getFirstTappId()) {
            return 0;
        }
        for (int index = 0; index <= moreItemPos; index++) {
            if (bottomTabs != null && index < bottomTabs.size() && bottomTabs.get(index) != null
                    && tappID == (bottomTabs.get(index)).getTappID()) {
                return index;
            }
        }
        return -1;
    }


    /**
     * Changes the color of the navigation view
     *
     * @param color    new background color
     * @param oldColor background color to animate from
     */
    public void setViewBackgroundColor(int color, int oldColor) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, color);
        colorAnimation.setDuration(getResources().getInteger(R.integer.navigation_animation_duration));
        colorAnimation.addUpdateListener(
                animator -> {
                    setBackgroundColor((int) animator.getAnimatedValue());
                    // The selection is reapplied on every animation frame, not just once at the
                    // end.
                    refreshSelection();
                });
        colorAnimation.start();
    }

    /**
     * sets the icon text
     * @param tappID id of the view
     * @param icon icon name
     */
    public void setTabIcon(int tappID, String icon) {
        int index = findTabIndex(tappID);

        // Only tapps found by findTabIndex get an icon change; others are ignored silently.
        if (index > -1) {
            menuItems.get(index)
                    .setIconText(icon);
        }
    }

    /**
     * get the menu item with the given index
     * @param index index of the view which will be returned
     * @return returns the view item
     */
    public CustomBottomNavigationMenuItem getMenuItemAt(int index) {
        // Out-of-range indexes return null instead of throwing.
        if(index < 0){
            return null;
        }
        return index < menuItems.size() ? menuItems.get(index) : null;
    }


    /**
     * get the view of the more item
     * @return
     * the more menu item
     */
    public CustomBottomNavigationMenuItem getMoreItem() {
        // The first item flagged as more item is returned. The result is null when the tabs fit
        // without one.
        for (CustomBottomNavigationMenuItem bNVItem : menuItems) {
            if (bNVItem.isMoreItem()) {
                return bNVItem;
            }
        }
        return null;
    }

    /**
     * get a menu item from the bottom navigation bar
     * @param tappID
     * the tabID of the searched menu item
     * @return null if item was not found
     */
    public CustomBottomNavigationMenuItem getMenuItemByTabId(int tappID) {
        for (CustomBottomNavigationMenuItem bNVI : menuItems) {
            Tab tab = bNVI.getTab();
            if (tab != null && tab.getTappID() == tappID) {
                return bNVI;
            }
        }
        return null;
    }

}
