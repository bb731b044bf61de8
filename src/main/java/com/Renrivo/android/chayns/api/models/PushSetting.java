package com.Renrivo.android.chayns.api.models;

import java.util.Objects;

/**
 * The user's setting for one push type ({"id": type, "display", "sound", "vibrate", "speech"}):
 * whether its pushes are shown, and with sound, vibration and speech. speech is null for a type
 * that has no speech option.
 */
public class PushSetting {

    private int id;
    private boolean display;
    private boolean sound;
    private boolean vibrate;
    private Boolean speech;

    public int getId() {
        return id;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public Boolean getSpeech() {
        return speech;
    }

    public void setSpeech(Boolean speech) {
        this.speech = speech;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PushSetting)) {
            return false;
        }
        PushSetting other = (PushSetting) o;
        return id == other.id && display == other.display && sound == other.sound && vibrate == other.vibrate
                && Objects.equals(speech, other.speech);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, display, sound, vibrate, speech);
    }
}
