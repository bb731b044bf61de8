/*
 * Static helpers read and write the app's settings in one private SharedPreferences file named
 * after the package plus "_preferences"; every write commits asynchronously through apply().
 */
package com.Renrivo.android.slitte.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class Preferences {

    /**
     * The file is looked up again on each call rather than cached, so any Context of the app
     * reaches the same file.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Stores a String, Boolean, Integer or Long as such (anything else as its text); null removes the key. */
    public static <T> void setPreference(Context context, String key, T value) {
        SharedPreferences.Editor editor = get(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // A Double 1.5, for example, is stored as the string "1.5" and must be read back with
            // the String getter.
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    /**
     * A String argument picks this overload over the generic one, but a boxed Boolean, Integer or
     * Long picks the generic one, which needs no unboxing.
     */
    public static void setPreference(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    /**
     * Returns defaultValue when the key is absent; a key stored with another type makes getString
     * throw ClassCastException.
     */
    public static String getPreference(Context context, String key, String defaultValue) {
        return get(context).getString(key, defaultValue);
    }

    public static void setPreference(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getPreference(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }

    public static void setPreference(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static int getPreference(Context context, String key, int defaultValue) {
        return get(context).getInt(key, defaultValue);
    }

    public static void setPreference(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    public static long getPreference(Context context, String key, long defaultValue) {
        return get(context).getLong(key, defaultValue);
    }
}
