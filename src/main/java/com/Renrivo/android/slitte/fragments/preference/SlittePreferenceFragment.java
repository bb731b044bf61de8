/*
 * Builds the whole preference hierarchy in code in onCreate: a screen, then two categories, each
 * holding one checkbox row. The notification row works only as a link to NewPushPreferenceActivity
 * and keeps no value. The Bluetooth row stores its checked state in the preference manager's
 * shared preferences under PREF_ENABLE_BLUETOOTH.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;

import com.Renrivo.android.slitte.NewPushPreferenceActivity;
import com.Renrivo.android.slitte.R;

/**
 * The settings screen's rows: the notification settings (opening NewPushPreferenceActivity) and
 * whether the app finds persons nearby over Bluetooth (the setting PREF_ENABLE_BLUETOOTH, on
 * unless switched off), under their categories.
 */
public class SlittePreferenceFragment extends PreferenceFragment {

    static final String PREF_ENABLE_BLUETOOTH = "PREF_ENABLE_BLUETOOTH";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        // The screen is set first, and each category is added to it before its row, so every row
        // joins a group already attached to the preference manager.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);

        CustomPreferenceCategory notifications = new CustomPreferenceCategory(context, true, false, true);
        notifications.setTitle(R.string.settings_category_notifications);
        screen.addPreference(notifications);
        CustomCheckBoxPreference push = new CustomCheckBoxPreference(context, true);
        // Not persistent, so the checkbox value is never saved; the row only opens the
        // notification settings.
        push.setPersistent(false);
        push.setTitle(R.string.STR_SETTINGS_notification);
        push.setSummary(getString(R.string.STR_SETTINGS_notification_summary));
        push.setLastItem(true);
        // Returning true marks the click as handled.
        push.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(context, NewPushPreferenceActivity.class));
            return true;
        });
        notifications.addPreference(push);

        CustomPreferenceCategory bluetooth = new CustomPreferenceCategory(context, true, true);
        bluetooth.setTitle(R.string.settings_category_bluetooth);
        screen.addPreference(bluetooth);
        CustomCheckBoxPreference personFinder = new CustomCheckBoxPreference(context, false, true);
        // Key and default are set before the row is added to its category, because the stored
        // value is read when the row joins the hierarchy, and true is used when none is stored
        // yet.
        personFinder.setKey(PREF_ENABLE_BLUETOOTH);
        personFinder.setDefaultValue(true);
        personFinder.setTitle(R.string.settings_bluetooth_person_finder);
        personFinder.setSummary(getString(R.string.settings_bluetooth_person_finder_summary));
        bluetooth.addPreference(personFinder);
    }

    /** Binds the rows again, in the current colour mode. */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }
}
