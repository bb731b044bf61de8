package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

/**
 * The user's push settings per site, kept in the settings (PREF_MY_CHAYNS_PUSH_DATAS).
 */
public class MyChaynsPushManager {

    static final String PREF_MY_CHAYNS_PUSH_DATAS = "PREF_MY_CHAYNS_PUSH_DATAS";
    private static MyChaynsPushManager INSTANCE;

    public static synchronized MyChaynsPushManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new MyChaynsPushManager();
        }
        return INSTANCE;
    }

    /** Forgets the push settings, as at logout. */
    public void clearChaynsPushDatas() {
        if (SlitteApp.Companion.getAppContext() != null) {
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_MY_CHAYNS_PUSH_DATAS, (String) null);
        }
    }
}
