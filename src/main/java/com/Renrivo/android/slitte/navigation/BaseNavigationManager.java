package com.Renrivo.android.slitte.navigation;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the tapps' fragments in the main screen's container.
 */
public abstract class BaseNavigationManager {

    public abstract Fragment setFragmentNew(int tappID, boolean shouldShowFragment);

    public abstract void showHideChaynsLocationFragment(int tappID, boolean show);

    /** Removes the tapp's fragment, so the next setFragmentNew for it builds a new one. */
    public abstract void removeFragment(int tappID);

    /** Told which page the manager brought up last (a tapp id, or -200 for an opened location). */
    public interface OnPageChanged {
        void onPageChanged(int tappId);
    }

    protected OnPageChanged m_onpageChanged;

    private int lastSelectedTappId;

    /** Shows the fragments in the activity's container with the id; the listener is told of page changes. */
    public abstract void init(AppCompatActivity activity, int fragmentContainerID, OnPageChanged onPageChanged);

    public int getLastSelectedTappId() {
        return lastSelectedTappId;
    }

    /** Records the page brought up last and tells the listener when it is another one. */
    public void setLastSelectedTappId(int tappId) {
        boolean changed = lastSelectedTappId != tappId;
        lastSelectedTappId = tappId;
        if (changed && m_onpageChanged != null) {
            m_onpageChanged.onPageChanged(tappId);
        }
    }

    /**
     * The fragment shown now: the one of the page brought up last while it is shown, otherwise the
     * last added of the manager's fragments that is shown (not hidden or detached); null when none
     * is.
     */
    public Fragment getCurrentFragment() {
        Fragment lastSelected = getFragmentById(lastSelectedTappId);
        if (isShown(lastSelected)) {
            return lastSelected;
        }
        List<Fragment> fragments = getAllFragments();
        SparseArray<Fragment> managed = getFragmentsList();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (managed.indexOfValue(fragment) >= 0 && isShown(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    private static boolean isShown(Fragment fragment) {
        return fragment != null && !fragment.isHidden() && !fragment.isDetached();
    }

    /** Opens a location (site) over the tapps from its bundle, shown at once with show. */
    public Fragment openChaynsLocation(Bundle bundle, boolean show) {
        Fragment fragment = setChaynsLocationFragment(bundle, show);
        setShowLocation(show);
        return fragment;
    }

    public abstract int getInfoCenterTappId();

    public abstract boolean isShowLocation();

    public abstract void setShowLocation(boolean bShow);

    /** Closes the opened location and shows the tapps again; returns the tapp's fragment. */
    public abstract Fragment closeChaynsLocationFragment(int tappID);

    /** The fragment shown now when it is a location, else null. */
    public abstract ChaynsLocationFragment getChaynsLocationFragment();

    /** The opened (non-sticky) location's fragment, else null. */
    public abstract ChaynsLocationFragment getOpenChaynsLocationFragment();

    public abstract boolean isChaynsLocationFragmentCreated();

    public abstract Fragment setChaynsLocationFragment(Bundle intent, boolean show);

    public abstract Fragment setChaynsStickyLocationFragment(Bundle intent, boolean show);

    public abstract void hideInfoCenterFragment();

    protected abstract void reattachFragment(Fragment basicTappFragment);

    public abstract void detachFragment(Fragment basicTappFragment);

    /** Brings every fragment's page to the current colour mode. */
    public abstract void setFragmentsColorMode();

    public abstract void showFragment(Fragment basicTappFragment);

    public abstract Fragment createChaynsLocation(Bundle intentExtra);

    public abstract Fragment getFragmentNew(int id);

    public abstract Fragment getFragmentById(int id);

    /** Drops the fragments of tapps that are gone from the groups or have changed. */
    public abstract void update(ArrayList<TabGroup> arrTabGroup);

    public abstract View getRootView();

    public abstract void clearAllFragments();

    public abstract List<Fragment> getAllFragments();

    public abstract SparseArray<Fragment> getFragmentsList();
}
