/*
 * Checks the photo album screen by writing image rows straight into the app's album database, then
 * opening the activity with an Album extra. storeImages writes the rows that the screen must read
 * back, filtered to the album and ordered by position. open builds and sets up the activity. The
 * tests check the grid's items and order, the description header and the action bar title, and
 * that an album with an empty description and no rows hides the header and shows no images.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.slitte.data.model.Album;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The photo album screen, opened with an album as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumImagesActivityTest {

    /** The album's images as the app keeps them on the device (the schema is the app's own asset). */
    private static void storeImages(int albumId, String... urls) {
        // Uses the same database helper the app reads from, so the activity sees these rows
        // without any server.
        SQLiteDatabase db = DBAlbumsManager.getInstance().getWritableDatabase();
        for (int i = 0; i < urls.length; i++) {
            ContentValues row = new ContentValues();
            row.put("album_id", albumId);
            // Positions count down from the number of URLs, so the last URL passed gets position
            // 1; with three URLs they get 3, 2, 1, and the screen's position order reverses the
            // order given.
            row.put("position", urls.length - i);
            row.put("url", urls[i]);
            db.insert("album_images", null, row);
        }
    }

    private static PhotoAlbumImagesActivity open(Album album) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumImagesActivity.class);
        intent.putExtra(PhotoAlbumImagesActivity.INTENT_EXTRA_ALBUM_DATA, album);
        return Robolectric.buildActivity(PhotoAlbumImagesActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheAlbumsImagesFromTheDatabaseWithItsDescription() {
        storeImages(12, "https://site.example/img/3.jpg", "https://site.example/img/2.jpg", "https://site.example/img/1.jpg");
        // A row of another album, which album 12's grid must leave out.
        storeImages(13, "https://site.example/other.jpg");

        PhotoAlbumImagesActivity activity = open(new Album(12, "Summer party", "Our party at the lake"));

        GridView grid = activity.findViewById(R.id.gvPhotoAlbumGallery);
        assertEquals(3, grid.getAdapter().getCount());
        // in the album's order (position), only this album's
        assertEquals("https://site.example/img/1.jpg", grid.getAdapter().getItem(0));
        assertEquals("https://site.example/img/3.jpg", grid.getAdapter().getItem(2));
        // The child count shows the grid actually laid out a view for each of the three items, not
        // only that the adapter holds them.
        assertEquals(3, grid.getChildCount());
        assertEquals("Our party at the lake", ((TextView) activity.findViewById(R.id.tvText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vAlbumInfoHeader).getVisibility());
        assertEquals("Summer party", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void anAlbumWithoutDescriptionOrImagesShowsNeitherHeaderNorImages() {
        // An empty description string counts as none, and no rows were stored for album 14.
        PhotoAlbumImagesActivity activity = open(new Album(14, "Empty", ""));

        assertEquals(View.GONE, activity.findViewById(R.id.svAlbumsInfo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vAlbumInfoHeader).getVisibility());
        assertEquals(0, ((GridView) activity.findViewById(R.id.gvPhotoAlbumGallery)).getAdapter().getCount());
    }
}
