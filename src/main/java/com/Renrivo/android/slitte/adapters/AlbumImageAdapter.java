/*
 * Implements both the grid's data source and its tap handler, so views and taps use the same
 * lookup: getItem(position) reads the address at that position from the album's image list. An
 * album, or an image list, that is null gives a count of 0. Item ids are the positions themselves.
 */
package com.Renrivo.android.slitte.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Album;
import com.bumptech.glide.Glide;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

/**
 * The images of one album as square tiles of a grid (Glide loads each from its address); a tapped
 * image opens in the device's image viewer.
 */
public class AlbumImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final String TAG = "AlbumImageAdapter";

    private final Activity activity;
    private final Album album;

    public AlbumImageAdapter(Activity activity, Album album) {
        this.activity = activity;
        this.album = album;
    }

    @Override
    public int getCount() {
        // Because the count is 0 for a missing album or list, the grid never requests a view or
        // item, so getItem, which has no null check, is not reached that way.
        return album == null || album.getImages() == null ? 0 : album.getImages().size();
    }

    @Override
    public String getItem(int position) {
        // The position must be below getCount(), because the list is indexed directly.
        return album.getImages().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled tile is reused as it is. Only a new tile gets the square size and the centre
        // crop.
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            int size = activity.getResources().getDimensionPixelSize(R.dimen.album_image_size);
            imageView = new ImageView(activity);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Glide ties the load to the activity's lifecycle. On a recycled tile, it replaces the
        // load still pending for the tile's earlier position. The placeholder shows until the
        // image arrives.
        Glide.with(activity).load(getItem(position)).placeholder(R.drawable.album_image_placeholder).into(imageView);
        return imageView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(getItem(position)), "image/*");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, e, "no image viewer", new LogData().add("image", getItem(position)));
        }
    }
}
