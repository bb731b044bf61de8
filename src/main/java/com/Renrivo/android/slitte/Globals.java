package com.Renrivo.android.slitte;

public class Globals {

    /** What SlitteDataService loads from the server (or sends to it: PushRegistration). */
    public enum eDataTypes {
        Settings, Tabs, All, PushRegistration, User, Suffixes, ADS
    }
}
