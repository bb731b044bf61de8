package com.Renrivo.android.slitte.data;

import android.content.Context;

import java.io.File;

/**
 * The app's image files, one folder per kind under the app's files folder.
 */
public class FileManager {

    public enum eImageTypes {
        /** The app's background image (WebActivity's container background). */
        BackgroundImage,
        /** The logged-in user's picture. */
        chaynsUserImage,
        /** The icons of the sites in the push settings. */
        MyChaynsPushIcon
    }

    /** The path of the image file name of the kind (its folder is created); null without a context. */
    public static String getImagePath(Context context, eImageTypes type, String name) {
        if (context == null) {
            return null;
        }
        File folder = new File(context.getFilesDir(), type.name());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, name).getAbsolutePath();
    }

    /** True when the file is gone afterwards (also when there was none); false for no path or a failed delete. */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return !file.exists() || file.delete();
    }
}
