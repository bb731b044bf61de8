/*
 * Album carries a site album's id, name, description and image addresses, and can cross process or
 * component boundaries as a Parcel. writeToParcel writes the four values in a fixed order, and
 * CREATOR reads them back in that same order into a new Album. The image list is the only mutable
 * part, shared by reference through getImages and setImages.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A photo album of the site: its id, name and description, and the addresses of its images
 * (DBAlbumsManager keeps them in the local database).
 */
public class Album implements Parcelable {

    private int id;
    private String name;
    private String description;
    /**
     * Starts as an empty list so that createFromParcel can read the parcelled addresses straight
     * into it.
     */
    private ArrayList<String> images = new ArrayList<>();

    public Album(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The image addresses, in the album's order. */
    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order int, string, string, string list must match createFromParcel; swapping the two
        // strings would swap name and description.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeStringList(images);
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the first readString becomes the name
            // and the second the description.
            Album album = new Album(source.readInt(), source.readString(), source.readString());
            // Fills the list made by the field initializer rather than a new one.
            source.readStringList(album.images);
            return album;
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
