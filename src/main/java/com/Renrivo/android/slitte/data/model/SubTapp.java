package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;

import com.google.gson.Gson;

/**
 * A tapp below another tapp in a group, opened from a button: it has the button's text, which its
 * own screen (WebActivity) shows as the title.
 */
public class SubTapp extends Tab {

    private String buttonText;

    public String getButtonText() {
        return buttonText;
    }

    /** Travels as its JSON like a Tab, and comes back as a SubTapp. */
    public static final Creator<SubTapp> CREATOR = new Creator<SubTapp>() {
        @Override
        public SubTapp createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), SubTapp.class);
        }

        @Override
        public SubTapp[] newArray(int size) {
            return new SubTapp[size];
        }
    };
}
