package com.Renrivo.android.slitte.navigation;

import androidx.fragment.app.Fragment;

/**
 * Shows the tapps' fragments in the main screen's container.
 */
public abstract class BaseNavigationManager {

    public abstract Fragment setFragmentNew(int tappID, boolean shouldShowFragment);

    public abstract void showHideChaynsLocationFragment(int tappID, boolean show);
}
