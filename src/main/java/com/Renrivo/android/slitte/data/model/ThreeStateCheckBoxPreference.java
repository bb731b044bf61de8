package com.Renrivo.android.slitte.data.model;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

/**
 * A row of the notification settings: one push type (key = its id; key 0 is the master row) over
 * its PushSetting. Its check shows checked while pushes are displayed, tristate while only sound
 * or vibration is on, else unchecked. A disabled row is greyed out; disabling it (as the master
 * row does) also stops the display of its pushes.
 */
public class ThreeStateCheckBoxPreference {

    private final String title;
    private final String summary;
    private final int key;
    private final PushSetting settings;
    private boolean enabled = true;

    public ThreeStateCheckBoxPreference(String title, String summary, int key, PushSetting settings) {
        this.title = title;
        this.summary = summary;
        this.key = key;
        this.settings = settings;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public int getKey() {
        return key;
    }

    public PushSetting getSettings() {
        return settings;
    }

    public boolean getActivePush() {
        return settings.isDisplay();
    }

    public void setActivePush(boolean activePush) {
        settings.setDisplay(activePush);
    }

    public boolean getActiveSound() {
        return settings.isSound();
    }

    public void setActiveSound(boolean activeSound) {
        settings.setSound(activeSound);
    }

    public boolean getActiveVibrate() {
        return settings.isVibrate();
    }

    public void setActiveVibrate(boolean activeVibrate) {
        settings.setVibrate(activeVibrate);
    }

    /** Null when the push type has no speech option. */
    public Boolean getActiveSpeech() {
        return settings.getSpeech();
    }

    public void setActiveSpeech(Boolean activeSpeech) {
        settings.setSpeech(activeSpeech);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        settings.setDisplay(enabled);
    }

    /** Checked while pushes are displayed, tristate while only sound or vibration is on, else unchecked. */
    public Drawable getDrawable() {
        int id;
        if (getActivePush()) {
            id = R.drawable.checkbox_checked;
        } else if (getActiveSound() || getActiveVibrate()) {
            id = R.drawable.checkbox_tristate;
        } else {
            id = R.drawable.checkbox_unchecked;
        }
        return ContextCompat.getDrawable(SlitteApp.Companion.getAppContext(), id);
    }

    public Drawable getBackgroundDrawable() {
        return ContextCompat.getDrawable(SlitteApp.Companion.getAppContext(), R.drawable.custom_checkbox_background);
    }
}
