package com.Renrivo.android.slitte;

public class Globals {

    /** What SlitteDataService loads from the server. */
    public enum eDataTypes {
        Settings, Tabs, All
    }
}
