/*
 * Renders one list row per MyChaynsPushCheckBox: the title, a check image from the item's
 * drawable, and a site icon loaded from the image file stored for the item's site ID, when that
 * file exists. Disabled items get a grey title and a disabled check image. Rows are recycled
 * through a ViewHolder kept in the view's tag, and every rendered row is also stored by position.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.MyChaynsPushCheckBox;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.io.File;
import java.util.List;

public class MyChaynsPushAdapter extends ArrayAdapter<MyChaynsPushCheckBox> {
    private static final String TAG = MyChaynsPushAdapter.class.getName();

    /**
     * The same list given to the superclass. Here it is only used to find the last position.
     */
    List<MyChaynsPushCheckBox> m_allPreferences = null;

    /**
     * Keeps the view last rendered for each position. A recycled view can sit under several
     * positions at once.
     */
    private SparseArray<View> m_saAllPreferences;

    public MyChaynsPushAdapter(Context context, int iTextViewResourceId, List<MyChaynsPushCheckBox> objects) {
        super(context, iTextViewResourceId, objects);

        Log.v(TAG, "MyChaynsPushAdapter", new LogData().add("iTextViewResourceId", iTextViewResourceId));

        m_allPreferences = objects;
        m_saAllPreferences = new SparseArray<View>();
    }

    @Override
    public View getView(int iPosition, View convertView, ViewGroup parent) {
        Log.v(TAG, "getView", new LogData().add("iPosition", iPosition));

        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            int iResourceId = R.layout.item_checkboxpreference_sitessetting;
            convertView = LayoutInflater.from(getContext()).inflate(iResourceId, null);
            holder = new ViewHolder();
        }
        // The child views are looked up again on every call, even when the holder came from the
        // tag.
        holder.llmyChaynsPush = convertView.findViewById(R.id.llMyChaynsPush);
        holder.tvTitle = convertView.findViewById(R.id.tvtitle);
        holder.ivSiteIcon = convertView.findViewById(R.id.site_icon);
        // Cleared first so a recycled row does not keep the previous site's icon when this site
        // has no icon file.
        holder.ivSiteIcon.setImageDrawable(null);
        holder.cbCheckBox = convertView.findViewById(R.id.checkbox_checked);
        holder.cbCheckBox.setImageDrawable(null);
        if (!getItem(iPosition).isEnabled()) {
            holder.tvTitle.setTextColor(SlitteApp.Companion.getAppContext().getResources().getColor(R.color.text_color_grey));
        } else {
            holder.tvTitle.setTextColor(SlitteApp.Companion.getAppContext().getResources().getColor(R.color.text_color_dark));
        }
        holder.cbCheckBox.setImageDrawable(getItem(iPosition).getDrawable());
        File file = new File(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.MyChaynsPushIcon, getItem(iPosition).getSiteID()));
        if (file.exists()) {
            Drawable image = Drawable.createFromPath(file.getAbsolutePath());
            holder.ivSiteIcon.setImageDrawable(image);
        }
        holder.tvTitle.setText(getItem(iPosition).getTitle());
        convertView.setTag(holder);
        m_saAllPreferences.put(iPosition, convertView);
        holder.cbCheckBox.setEnabled(getItem(iPosition).isEnabled());
        // Only the row at the last position has its llTexts background removed.
        if (iPosition == m_allPreferences.size() - 1) {
            holder.llTexts = convertView.findViewById(R.id.llTexts);
            holder.llTexts.setBackground(null);
        }
        return convertView;
    }

    private class ViewHolder {
        LinearLayout llmyChaynsPush;
        TextView tvTitle;
        ImageView cbCheckBox;
        ImageView ivSiteIcon;
        LinearLayout llTexts;
    }
}
