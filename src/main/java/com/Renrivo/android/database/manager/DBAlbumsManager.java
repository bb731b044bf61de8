/*
 * Opens the album database through one lazily created instance per process. When the database file
 * doesn't exist yet, the first open runs onCreate, which reads the schema asset and runs its
 * statements one by one. getAlbumImages then reads one album's image URLs from album_images in
 * position order.
 */
package com.Renrivo.android.database.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Renrivo.android.slitte.SlitteApp;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The photo albums kept on the device, in the SQLite database "albums.db". Its schema is the
 * app's asset database/albums.sql.
 */
public class DBAlbumsManager extends SQLiteOpenHelper {

    private static final String TAG = "DBAlbumsManager";
    public static final String DATABASE_NAME = "albums.db";
    private static final int DATABASE_VERSION = 1;
    private static final String SCHEMA_ASSET = "database/albums.sql";

    private static DBAlbumsManager INSTANCE;

    private final Context context;

    public static synchronized DBAlbumsManager getInstance() {
        if (INSTANCE == null) {
            // Built on the app context, so the single instance doesn't depend on any caller's
            // activity.
            INSTANCE = new DBAlbumsManager(SlitteApp.Companion.getAppContext());
        }
        return INSTANCE;
    }

    private DBAlbumsManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String schema;
        try (InputStream in = context.getAssets().open(SCHEMA_ASSET)) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Throwing aborts the creation: the helper doesn't commit it, so the next open runs
            // onCreate again.
            throw new IllegalStateException("schema " + SCHEMA_ASSET + " missing", e);
        }
        // one statement at a time; the schema's comments are dropped first
        for (String statement : schema.replaceAll("--[^\n]*", "").split(";")) {
            // Splitting on ';' leaves a blank piece after the last statement, and execSQL must not
            // get it.
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }

    /**
     * Nothing to migrate while DATABASE_VERSION is 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // one version so far
    }

    /** The addresses of the album's images in their order; empty when the album has none. */
    public ArrayList<String> getAlbumImages(int albumId) {
        ArrayList<String> images = new ArrayList<>();
        // The cursor closes even when reading fails; the database itself stays open for later
        // calls. Example: album 7 is bound as "7".
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT url FROM album_images WHERE album_id = ? ORDER BY position",
                new String[]{String.valueOf(albumId)})) {
            while (cursor.moveToNext()) {
                images.add(cursor.getString(0));
            }
        }
        Log.v(TAG, "getAlbumImages", new LogData().add("albumId", albumId).add("images", images.size()));
        return images;
    }
}
