/*
 * Keeps the activity's tapp fragments and its location fragment in one container and switches
 * which of them is shown. Fragments are cached in a SparseArray keyed by tapp ID, with the
 * location fragment under the key -200, and tapp IDs opened through setFragmentNew are also
 * recorded so update can drop fragments whose tapp was removed or changed. One shared instance
 * comes from getINSTANCE, and init must run first because every transaction goes through the
 * FragmentManager it stores. Most transactions are committed only while the activity is at least
 * RESUMED, and the showLocation and chaynsLocationFragmentCreated flags track the location
 * fragment between calls.
 */
package com.Renrivo.android.slitte.navigation;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment;
import com.Renrivo.android.slitte.fragments.IntercomThreadFragment;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.List;

public class NormalNavigationManager extends BaseNavigationManager {
    private static final String TAG = NormalNavigationManager.class.getName();

    /**
     * Cache of live fragments keyed by tapp ID. Lookups go through getFragmentById, and the
     * location fragment is stored under -200.
     */
    private SparseArray<Fragment> m_fragments = new SparseArray<>();
    /**
     * Used as a set of opened tapp IDs: only the keys matter, and every value put here is null.
     * update walks these keys, and removeFragment(int) drops them.
     */
    private SparseArray<Integer> tappIds = new SparseArray<>();

    private AppCompatActivity m_activity;
    private int m_fragmentContainerID;
    private FragmentManager m_fragmentManager;

    private boolean showLocation;
    private boolean chaynsLocationFragmentCreated;

    /**
     * Created lazily by getINSTANCE, so every caller shares one cache and one pair of flags.
     */
    private static NormalNavigationManager INSTANCE = null;

    public static NormalNavigationManager getINSTANCE(){
        if(INSTANCE == null){
            INSTANCE = new NormalNavigationManager();
        }
        return INSTANCE;
    }

    /**
     * Must run before any other call: it stores the container ID new fragments are added to and
     * takes the FragmentManager from the activity.
     */
    @Override
    public void init(AppCompatActivity activity, int fragmentContainerID, BaseNavigationManager.OnPageChanged onPageChanged) {
        this.m_activity = activity;
        this.m_fragmentContainerID = fragmentContainerID;
        this.m_onpageChanged = onPageChanged;
        this.m_fragmentManager = m_activity.getSupportFragmentManager();
    }

    @Override
    public int getInfoCenterTappId() {
        return SlitteActivity.Companion.getFirstTappId();
    }

    /**
     * Outside the chayns app the requested ID is replaced by the first tapp ID, so only that one
     * tapp can be opened. The cached fragment is reused, or a new one is built from the tab, and
     * it is added or reattached unless the FragmentManager already holds it. It is then shown if
     * asked. The result is null when the ID has no tab or no fragment could be made.
     */
    @Override
    public Fragment setFragmentNew(int tappID, boolean shouldShowFragment) {
        Log.d("MA-TEST", "setFragmentNew tappID: " + tappID + ", show: " + shouldShowFragment);
        tappID = SlitteApp.Companion.isChaynsApp()? tappID : SlitteActivity.Companion.getFirstTappId();

        Fragment basicTappFragment = getFragmentNew(tappID);
        Tab tab = TabManager.getINSTANCE().getTapp(tappID);

        // Each opened tab is flagged to inject its header and load on first show, and its ID is
        // recorded in tappIds so update can check it later.
        if(tab != null) {
            tab.setInjectHeader(true);
            tappIds.put(tab.getTappID(), null);
            tab.setLoadOnFirstShow(true);
            if (basicTappFragment == null)
                basicTappFragment = TabManager.createViewFragment(tab);
        }

        // The transaction is begun before the null check below, so on that early return it is
        // simply dropped without a commit.
        FragmentTransaction fragmentTransaction = m_fragmentManager.beginTransaction();
        if (!SlitteApp.Companion.isChaynsApp())
            fragmentTransaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);

        if (basicTappFragment == null || tab == null)
            return null;

        try {
            // A fragment already known to the FragmentManager skips the add step and goes straight
            // to showFragment.
            if (!m_fragmentManager.getFragments().contains(basicTappFragment)) {
                Fragment preloadedFragment = m_fragments.get(tab.getTappID());
                if(preloadedFragment != null){
                    fragmentTransaction.attach(preloadedFragment);
                }
                else {
                    // The tapp ID string is used as the fragment tag. The fragment is cached even
                    // when the commit below is skipped because the activity is not resumed.
                    fragmentTransaction.add(m_fragmentContainerID, basicTappFragment, "" + tab.getTappID());
                    m_fragments.append(tab.getTappID(),basicTappFragment);
                }

                // commitNow runs the transaction synchronously, so showFragment below already sees
                // the added fragment in getFragments.
                if (isActivityAtLeastResumed())
                    fragmentTransaction.commitNow();
            }

            if (shouldShowFragment)
                showFragment(basicTappFragment);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "setFragmentNew exception", new LogData().add("tappId", tappID));
        }
        return basicTappFragment;
    }

    /**
     * Checks the lifecycle of the SlitteActivity singleton, not the stored m_activity. It returns
     * false when no instance exists, and in that case callers skip their commits.
     */
    private boolean isActivityAtLeastResumed() {
        if (SlitteActivity.Companion.getInstance() == null)
            return false;

        return SlitteActivity.Companion.getInstance().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    @Override
    public boolean isShowLocation() {
        return showLocation;
    }

    /**
     * Removes the location fragment stored under -200 and brings back the fragment of the given
     * tapp, attaching it again if it was detached. Both flags are then reset and the first tapp's
     * fragment is shown.
     */
    @Override
    public Fragment closeChaynsLocationFragment(int tappID) {
        Fragment previousTappFragment = getFragmentNew(tappID);
        Fragment chaynsLocationFragment = getFragmentNew(-200);

        Tab previousTapp = TabManager.getINSTANCE().getTapp(tappID);
        if (previousTapp != null) {
            previousTapp.setInjectHeader(true);
            tappIds.put(previousTapp.getTappID(), null);
            previousTapp.setLoadOnFirstShow(true);
            if (previousTappFragment == null)
                previousTappFragment = TabManager.createViewFragment(previousTapp);
        }

        // When the activity asks for an out animation the location fragment scales down on
        // removal. Otherwise the activity is told at once that the out animation has ended, so its
        // state does not wait for an animation that never runs.
        FragmentTransaction fragmentTransaction = m_fragmentManager.beginTransaction();
        if (SlitteActivity.Companion.getInstance() != null) {
            if (SlitteActivity.Companion.getInstance().getShowLocationOutAnimation()) {
                fragmentTransaction.setCustomAnimations(R.anim.no_anim , R.anim.chaynssite_scale_down);
            } else {
                SlitteActivity.Companion.getInstance().onLocationAnimationOutEnd();
            }
        }

        if (chaynsLocationFragment != null) {
            try {
                fragmentTransaction.remove(chaynsLocationFragment);
                if (previousTappFragment.isDetached())
                    fragmentTransaction.attach(previousTappFragment);
                if (isActivityAtLeastResumed())
                    fragmentTransaction.commitNow();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e, "closeChaynsLocationFragment exception", new LogData().add("tappId", tappID));
            }
            // Runs even when the transaction above threw, so the cache never keeps a location
            // fragment that was meant to be closed.
            m_fragments.delete(-200);
        }
        showLocation = false;
        chaynsLocationFragmentCreated = false;

        if (getFragmentById(SlitteActivity.Companion.getFirstTappId()) != null)
            showFragment(getFragmentById(SlitteActivity.Companion.getFirstTappId()));

        return previousTappFragment;
    }

    /**
     * Shows or hides the location fragment and stores show in showLocation. A sticky location
     * lives under its own tapp ID, and a normal one lives under -200.
     */
    @Override
    public void showHideChaynsLocationFragment(int tappID, boolean show) {
        showLocation = show;

        Fragment chaynsLocationFragment;
        Fragment currentFragment;

        // When the fragment for tappID is a sticky location, that fragment is the one shown or
        // hidden. The one compared against it is the -200 fragment if it is visible, or else the
        // current fragment.
        if (getFragmentById(tappID) instanceof ChaynsLocationFragment
                && ((ChaynsLocationFragment) getFragmentById(tappID)).isStickyLocation()){
            chaynsLocationFragment = getFragmentById(tappID);
            currentFragment = getFragmentNew(-200);
            if(currentFragment == null || !currentFragment.isVisible()){
                currentFragment = getCurrentFragment();
            }
        } else{
            chaynsLocationFragment = getFragmentNew(-200);
            currentFragment = getCurrentFragment();
        }

        // Falling back to the current fragment means the instanceof check below skips all
        // transaction work when no location fragment exists.
        if(chaynsLocationFragment == null){
            chaynsLocationFragment = currentFragment;       //prevent null pointer exception
        }

        try {
            if (chaynsLocationFragment instanceof ChaynsLocationFragment) {
                FragmentTransaction fragmentTransaction = m_fragmentManager.beginTransaction();
                if (show) {
                    // The web view of the page being covered gets the "onLeave" visibility event
                    // before the location fragment is shown over it.
                    if (currentFragment instanceof NewURLFragment && ((NewURLFragment) currentFragment).getWebView() != null && ((NewURLFragment) currentFragment).getWebView().getChaynsCalls() != null) {
                        ((NewURLFragment) currentFragment).getWebView().getChaynsCalls().tappVisibilityChanged("onLeave");
                    }
                    fragmentTransaction.show(chaynsLocationFragment);
                    hideAllFragmentsExcept(fragmentTransaction, chaynsLocationFragment);
                    if (isActivityAtLeastResumed())
                        fragmentTransaction.commitNow();
                    // The location fragment's web view may have been paused by showFragment, so
                    // its onResume is called again here.
                    if (((ChaynsLocationFragment) chaynsLocationFragment).isWebviewPaused())
                        chaynsLocationFragment.onResume();
                    // A sticky location is remembered under its own tapp ID, and a normal one
                    // under -200. Later lookups of the last selected tapp depend on this choice.
                    if (((ChaynsLocationFragment) chaynsLocationFragment).isStickyLocation()) {
                        setLastSelectedTappId(tappID);
                    } else {
                        setLastSelectedTappId(-200);
                    }
                    if (SlitteActivity.Companion.getInstance() != null) {
                        SlitteActivity.Companion.getInstance().onLocationAnimationInEnd();
                    }
                } else {
                    //hide location
                    if (chaynsLocationFragment.isVisible() && SlitteActivity.Companion.getInstance() != null) {
                        SlitteActivity.Companion.getInstance().onLocationAnimationOutEnd();
                    }
                    // Hiding while the first tapp is requested, is a NewURLFragment and the last
                    // selected tapp equals the resource integer david3_tappid: the first tapp is
                    // attached and everything else hidden, instead of only hiding the location
                    // fragment.
                    if (tappID == SlitteActivity.Companion.getFirstTappId() && getFragmentById(SlitteActivity.Companion.getFirstTappId()) instanceof NewURLFragment
                            && getLastSelectedTappId() == m_activity.getResources().getInteger(R.integer.david3_tappid)) {
                        Fragment fragment = getFragmentById(SlitteActivity.Companion.getFirstTappId());
                        fragmentTransaction.attach(fragment);
                        hideAllFragmentsExcept(fragmentTransaction, fragment);

                        if (isActivityAtLeastResumed())
                            fragmentTransaction.commitNow();
                    } else {
                        // The hide is added to the transaction only inside this check, so when the
                        // activity is not resumed the location fragment stays visible.
                        if (isActivityAtLeastResumed())
                            fragmentTransaction.hide(chaynsLocationFragment).commitNow();
                    }
                }
            }
            // After showing, and only in the chayns app while the first tapp is current, the
            // barcode scanner dialog restarts its stashed preview.
            if(SlitteApp.Companion.isChaynsApp() && TabManager.getINSTANCE().getCurrentTappId() == SlitteActivity.Companion.getFirstTappId() && show) {
                TransparencyBarcodeScannerDialog.getInstance().restartStashedPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "showHideChaynsLocationFragment exception", new LogData().add("tappId", tappID).add("show", show));
        }
    }

    /**
     * Adds a hide for every fragment in the FragmentManager that is not already hidden, except
     * fragmentToAvoid. It does not commit, so the caller's commit decides whether the hides
     * happen.
     */
    private void hideAllFragmentsExcept(FragmentTransaction fragmentTransaction, Fragment fragmentToAvoid) {
        for(Fragment f: m_fragmentManager.getFragments()){
            if (f != fragmentToAvoid && !f.isHidden()){
                fragmentTransaction.hide(f);
            }
        }
    }

    /**
     * Returns the current fragment only when it is a location fragment, so it is null whenever a
     * normal tapp is in front.
     */
    @Override
    public ChaynsLocationFragment getChaynsLocationFragment() {
        Fragment basicTappFragment = getCurrentFragment();

        if (basicTappFragment instanceof ChaynsLocationFragment)
            return (ChaynsLocationFragment) basicTappFragment;
        else
            return null;
    }

    /**
     * Looks only at the -200 slot, and only after setChaynsLocationFragment has set the created
     * flag. A sticky location stored under its own tapp ID is never returned here.
     */
    @Override
    public ChaynsLocationFragment getOpenChaynsLocationFragment() {
        Fragment basicTappFragment = null;

        if (chaynsLocationFragmentCreated){
            basicTappFragment = getFragmentById(-200);
        }

        if (basicTappFragment instanceof ChaynsLocationFragment)
            return (ChaynsLocationFragment) basicTappFragment;
        else
            return null;
    }

    @Override
    public void setShowLocation(boolean bShow) {
        this.showLocation = bShow;
    }

    @Override
    public boolean isChaynsLocationFragmentCreated() {
        return chaynsLocationFragmentCreated;
    }

    /**
     * A bundle with BUNDLE_STICKY_LOCATION set is handed to the sticky variant. Otherwise the
     * first tapp is brought back, and a new location fragment is built from the bundle, added to
     * the container, cached under -200 and marked as last selected.
     */
    @Override
    public Fragment setChaynsLocationFragment(Bundle intent, boolean show) {
        if (intent.getBoolean("BUNDLE_STICKY_LOCATION", false)) {
            return setChaynsStickyLocationFragment(intent, show);
        }
        //hide fragments
        reattachFragment(getFragmentById(SlitteActivity.Companion.getFirstTappId()));
        showFragment(getFragmentById(SlitteActivity.Companion.getFirstTappId()));

        Fragment newChaynsFragment = createChaynsLocation(intent);

        try {
            FragmentTransaction fragmentTransaction = m_fragmentManager.beginTransaction();

            if (newChaynsFragment != null) {
                // The scale animation is used by default. When BUNDLE_SHOW_ANIMATION_IN is false,
                // the first tapp's fragment is detached instead, so it is not drawn beneath the
                // new fragment.
                if (intent.getBoolean("BUNDLE_SHOW_ANIMATION_IN", true))
                    fragmentTransaction.setCustomAnimations(R.anim.chaynssite_scale_up, R.anim.chaynssite_scale_down);
                else
                    hideInfoCenterFragment();

                if (!newChaynsFragment.isAdded())
                    fragmentTransaction.add(m_fragmentContainerID, newChaynsFragment);
                else
                    fragmentTransaction.attach(newChaynsFragment);
                // Unlike most transactions here, this uses the asynchronous commit and is not
                // gated on the resumed state.
                fragmentTransaction.commit();
                m_fragments.append(-200, newChaynsFragment);
                setLastSelectedTappId(-200);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "setChaynsLocationFragment exception");
        }
        // Set even when the transaction threw, so getOpenChaynsLocationFragment then reads
        // whatever is stored under -200.
        chaynsLocationFragmentCreated = true;
        return newChaynsFragment;
    }

    /**
     * Detaches the first tapp's fragment only when it is a NewURLFragment. Detaching keeps the
     * fragment instance but tears down its view.
     */
    @Override
    public void hideInfoCenterFragment() {
        FragmentTransaction transaction = m_fragmentManager.beginTransaction();
        Fragment infoCenterFragment = getFragmentById(SlitteActivity.Companion.getFirstTappId());
        if(infoCenterFragment instanceof NewURLFragment){
            transaction.detach(infoCenterFragment);
            if (isActivityAtLeastResumed())
                transaction.commit();
        }
    }

    /**
     * Looks up the fragment stored under the bundle's INTENT_FRAGMENT_TAPPID, which defaults to
     * -1. If it exists it is shown; if not, a location fragment is created, added and cached under
     * that tapp ID. Either way the current web page is hidden when showing and the first tapp is
     * detached in the same commit.
     */
    @Override
    public Fragment setChaynsStickyLocationFragment(Bundle intent, boolean show) {
        Fragment frg = null;
        int tappId = intent.getInt("INTENT_FRAGMENT_TAPPID", -1);

        try {
            FragmentTransaction fragmentTransaction = m_fragmentManager.beginTransaction();

            if (getCurrentFragment() instanceof NewURLFragment
                    && show) {
                fragmentTransaction.hide(getCurrentFragment());
            }

            frg = getFragmentById(tappId);

            if (frg == null) {
                Fragment newChaynsFragment = createChaynsLocation(intent);
                frg = newChaynsFragment;

                if (newChaynsFragment != null) {
                    if (!newChaynsFragment.isAdded()) {
                        fragmentTransaction.add(m_fragmentContainerID, newChaynsFragment);
                        m_fragments.append(tappId, newChaynsFragment);
                    } else {
                        fragmentTransaction.show(newChaynsFragment);
                        // For a fragment shown without an add, the in-animation start and end
                        // callbacks are fired back to back, because no animation runs.
                        if (SlitteActivity.Companion.getInstance() != null) {
                            SlitteActivity.Companion.getInstance().onLocationAnimationInStart();
                            SlitteActivity.Companion.getInstance().onLocationAnimationInEnd();
                        }
                    }
                    setLastSelectedTappId(tappId);
                }
            } else {
                fragmentTransaction.show(frg);
                setLastSelectedTappId(tappId);
                if (SlitteActivity.Companion.getInstance() != null) {
                    SlitteActivity.Companion.getInstance().onLocationAnimationInStart();
                    SlitteActivity.Companion.getInstance().onLocationAnimationInEnd();
                }
            }

            if(getFragmentById(SlitteActivity.Companion.getFirstTappId()) instanceof NewURLFragment){
                fragmentTransaction.detach(getFragmentById(SlitteActivity.Companion.getFirstTappId()));
            }

            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "setChaynsStickyLocationFragment exception");
        }

        return frg;
    }

    /**
     * Attaches the fragment if it is detached, shows it and hides the -200 location fragment, all
     * in one commitNow on the UI thread. runOnUiThread runs the block at once on the UI thread and
     * otherwise posts it, in which case exceptions thrown inside do not reach this catch.
     */
    @Override
    protected void reattachFragment(final Fragment basicTappFragment) {
        if (basicTappFragment == null)
            return;

        try {
            m_activity.runOnUiThread(() -> {
                FragmentTransaction fragmentTransaction = m_fragmentManager.beginTransaction();

                Fragment chaynsLocationFragment = getFragmentById(-200);

                if (basicTappFragment != null) {
                    if (basicTappFragment.isDetached())
                        fragmentTransaction.attach(basicTappFragment);
                    fragmentTransaction.show(basicTappFragment);
                }

                if (chaynsLocationFragment instanceof ChaynsLocationFragment)
                    fragmentTransaction.hide(chaynsLocationFragment);

                if(isActivityAtLeastResumed())
                    fragmentTransaction.commitNow();
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "reattachFragment exception");
        }
    }

    /**
     * Acts only while a location fragment is in front: it detaches the given tapp fragment and
     * shows the -200 location fragment in one commitNow on the UI thread.
     */
    @Override
    public void detachFragment(final Fragment basicTappFragment) {
        if (getChaynsLocationFragment() != null) {
            try {
                m_activity.runOnUiThread(() -> {
                    FragmentTransaction fragmentTransaction = m_fragmentManager.beginTransaction();

                    Fragment chaynsLocationFragment = getFragmentById(-200);

                    if (!basicTappFragment.isDetached())
                        fragmentTransaction.detach(basicTappFragment);

                    if (chaynsLocationFragment instanceof ChaynsLocationFragment)
                        fragmentTransaction.show(chaynsLocationFragment);

                    if(isActivityAtLeastResumed())
                        fragmentTransaction.commitNow();
                });

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e, "detachFragment exception");
            }
        }
    }

    /**
     * Walks every cached fragment and asks each NewURLFragment, IntercomThreadFragment or
     * ChaynsLocationFragment to reload its colour mode. Other fragment types are skipped.
     */
    @Override
    public void setFragmentsColorMode() {
        if (m_fragments == null)
            return;

        try {
            for (int i = 0; i < m_fragments.size(); i++) {
                Fragment basicTappFragment = m_fragments.valueAt(i);

                if (basicTappFragment instanceof NewURLFragment) {
                    NewURLFragment frgNewUrl = (NewURLFragment) basicTappFragment;
                    frgNewUrl.reloadColormode();
                } else if (basicTappFragment instanceof IntercomThreadFragment) {
                    IntercomThreadFragment frgIntercomReply = (IntercomThreadFragment) basicTappFragment;
                    frgIntercomReply.reloadColorMode();
                } else if (basicTappFragment instanceof ChaynsLocationFragment) {
                    ChaynsLocationFragment frgLocation = (ChaynsLocationFragment) basicTappFragment;
                    frgLocation.reloadColormode();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "setFragmentsColorMode exception");
        }
    }

    /**
     * Each fragment in the FragmentManager gets its own show or hide transaction, and those are
     * committed only while the activity is resumed. Every other NewURLFragment has its web view
     * paused, whatever the lifecycle state.
     */
    @Override
    public void showFragment(Fragment basicTappFragment) {
        try {
            for (Fragment localBasicTappFragment : m_fragmentManager.getFragments()) {
                if (localBasicTappFragment == basicTappFragment) {
                    if (isActivityAtLeastResumed())
                        m_fragmentManager.beginTransaction().show(localBasicTappFragment).commit();
                } else {
                    if (localBasicTappFragment instanceof NewURLFragment && ((NewURLFragment) localBasicTappFragment).getWebView() != null) {
                        ((NewURLFragment) localBasicTappFragment).getWebView().onPause();
                    }
                    if (isActivityAtLeastResumed())
                        m_fragmentManager.beginTransaction().hide(localBasicTappFragment).commit();

                }
            }

        } catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, e, "showFragment exception");
        }

        // A visible location fragment would cover the chosen fragment, so it is hidden afterwards
        // through showHideChaynsLocationFragment.
        if (showLocation && basicTappFragment != null) {
            showHideChaynsLocationFragment(basicTappFragment.getId(), false);
        }
    }

    /**
     * Builds a new ChaynsLocationFragment with the given bundle as its arguments. Callers decide
     * where it is cached.
     */
    @Override
    public Fragment createChaynsLocation(Bundle intentExtra) {
        return Fragment.instantiate(SlitteApp.Companion.getAppContext(), ChaynsLocationFragment.class.getName(), intentExtra);
    }

    @Override
    public Fragment getFragmentNew(int id) {
        return getFragmentById(id);
    }

    /**
     * Reads only the cache. A fragment the FragmentManager holds but the cache lacks is not found,
     * and before init this always returns null.
     */
    @Override
    public Fragment getFragmentById(int id) {
        if (m_fragmentManager == null)
            return null;

        return m_fragments.get(id);
    }

    /**
     * Builds the list of current tabs: each group's non-null children that are neither EXCLUSIVE
     * in view mode nor SubTapps. It then removes every tracked tapp whose tab is missing, or whose
     * cached fragment was built from a tab that hasChanged reports as different.
     */
    @Override
    public void update(ArrayList<TabGroup> arrTabGroup) {
        ArrayList<Tab> tappData = null;

        if (arrTabGroup != null && arrTabGroup.size() > 0) {
            tappData = new ArrayList<>();

            for (int i = 0; i < arrTabGroup.size(); i++) {
                if (arrTabGroup.get(i).getChildren() == null)
                    continue;

                for(int j = 0; j < arrTabGroup.get(i).getChildren().size(); j++) {
                    if (arrTabGroup.get(i).getChildren().get(j) != null
                            && arrTabGroup.get(i).getChildren().get(j).getLayoutOptions().getViewMode() != LayoutOptions.ViewModes.EXCLUSIVE
                            && !(arrTabGroup.get(i).getChildren().get(j) instanceof SubTapp)) {
                        tappData.add(arrTabGroup.get(i).getChildren().get(j));
                    }
                }
            }
        }

        // A null or empty group list leaves tappData null and removes nothing. A non-empty list
        // whose children are all filtered out gives an empty list, which removes every tracked
        // tapp.
        if (tappIds != null && tappData != null) {
            ArrayList<Integer> obsoleteFragments = new ArrayList<>();
            for (int i = 0; i < tappIds.size(); i++) {
                int id = tappIds.keyAt(i);
                boolean exists = false;
                // Example: tracked IDs 5 and 7, and the tabs contain an unchanged 5 but no 7. Then
                // 5 is kept and 7 is removed. A changed 5 would leave the loop before exists is
                // set and be removed too.
                for (Tab tapp : tappData) {
                    if (tapp.getTappID() == id) {
                        Fragment fragment = getFragmentNew(tapp.getTappID());
                        if (fragment != null && tapp.hasChanged((Tab) fragment.getArguments().getParcelable("TAB_ARGS_PARCEL"))) {
                            break;
                        }
                        exists = true;
                        break;
                    }
                }
                if(!exists)
                    obsoleteFragments.add(id);
            }

            // Removal runs after the scan because removeFragment(int) deletes keys from tappIds,
            // which would shift the indices keyAt is reading.
            for(Integer tappID: obsoleteFragments){
                removeFragment(tappID);
            }
        }
    }

    @Override
    public View getRootView() {
        return m_activity.findViewById(android.R.id.content).getRootView();
    }

    /**
     * Removes every fragment the FragmentManager holds, then replaces the cache with an empty one.
     * tappIds keeps its keys.
     */
    @Override
    public void clearAllFragments() {
        //detach and remove all fragments
        if (m_fragmentManager != null) {
            m_fragmentManager.getFragments();
            for (Fragment fragment : m_fragmentManager
                    .getFragments()) {
                if (fragment != null) {
                    removeFragment(fragment);
                }
            }
            m_fragmentManager.getFragments();
        }

        m_fragments = new SparseArray<>();
    }

    /**
     * Removes the cached fragment from the FragmentManager when there is one, then drops the ID
     * from both the cache and tappIds. An unknown ID only clears the keys.
     */
    @Override
    public void removeFragment(int tappID) {
        Fragment oldFrg = m_fragments.get(tappID);

        if (oldFrg != null)
            removeFragment(oldFrg);

        m_fragments.remove(tappID);
        tappIds.remove(tappID);
    }

    private void removeAllFragments() {
    }

    @Override
    public List<Fragment> getAllFragments() {
        return m_fragmentManager.getFragments();
    }

    /**
     * Returns the cache object itself, so changes made by the caller alter this manager's state.
     */
    @Override
    public SparseArray<Fragment> getFragmentsList() {
        return m_fragments;
    }

    /**
     * The remove is committed synchronously only while the activity is resumed, and it is skipped
     * once the FragmentManager is destroyed. The web view's callbacks are cleared in every case,
     * so a removed page receives no further calls.
     */
    private void removeFragment(Fragment frg) {
        if(!m_fragmentManager.isDestroyed()) {
            try {
                FragmentTransaction fragmentTransaction = m_fragmentManager.beginTransaction();

                if (isActivityAtLeastResumed())
                    fragmentTransaction.remove(frg).commitNow();

                m_fragmentManager.getFragments().remove(frg);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e, "removeFragment exception");
            }
        }
        if (frg instanceof NewURLFragment && ((NewURLFragment) frg).getWebView() != null) {
            ((NewURLFragment) frg).getWebView().getChaynsCalls().removeCallbacks();
        } else if (frg instanceof ChaynsLocationFragment && ((ChaynsLocationFragment) frg).getWebView() != null) {
            ((ChaynsLocationFragment) frg).getWebView().getChaynsCalls().removeCallbacks();
        }
    }
}
