package com.Renrivo.android.slitte.fragments.base;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.data.model.Tab;

/**
 * A tapp's fragment in the main screen: it knows its tapp, whether the menu over it is open, and
 * is told each time it is shown again after being hidden (the navigation manager hides and shows
 * the tapps' fragments).
 */
public abstract class BaseFragment extends Fragment {

    protected Tab mTab;
    protected boolean menuOpend;

    /** The fragment is shown again after being hidden. */
    public abstract void onVisible();

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            onVisible();
        }
    }
}
