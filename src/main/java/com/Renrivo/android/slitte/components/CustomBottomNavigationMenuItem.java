/*
 * Builds its views in code: a vertical layout with a frame that holds the icon and the badge in
 * its top-end corner, and the name below it. The icon comes from the first usable source, in this
 * order: base64 bytes, then a URL, then an icon-font name. refreshColor gives the name, and a font
 * icon only, the active colour from ColorManager when the item is selected, or else the inactive
 * colour resource. Bitmap and URL icons keep their own colours. A tap first reports an index to
 * the callback, then either opens the more view or posts the tapp's selection event.
 */
package com.Renrivo.android.slitte.components;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.iconify.FAIcon;
import com.Renrivo.android.icons.iconify.IconDrawable;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.bumptech.glide.Glide;

/**
 * One item of the bottom bar: the tapp's icon (base64, URL or icon-font name), its name and its
 * badge. The "more" item reports its index + 1 and opens the more view.
 */
public class CustomBottomNavigationMenuItem extends LinearLayout {

    private final Tab tab;
    private final int index;
    private final boolean isMore;
    private final ImageView ivIcon;
    private final TextView tvName;
    private final TextView tvBadge;

    public CustomBottomNavigationMenuItem(Context context, Tab tab, boolean selected, Callback<Integer> clickCallback, int index, boolean isMore) {
        super(context);
        this.tab = tab;
        this.index = index;
        this.isMore = isMore;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The size is 24 dp in pixels: at a density of 2.0 it is 48 px, used for both the icon's
        // width and its height.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

        FrameLayout iconFrame = new FrameLayout(context);
        ivIcon = new ImageView(context);
        iconFrame.addView(ivIcon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        tvBadge = new TextView(context);
        tvBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tvBadge.setTextColor(Color.WHITE);
        tvBadge.setBackgroundColor(0xFFD32F2F);
        tvBadge.setVisibility(GONE);
        // The badge overlaps the icon's frame at the top end. It stays GONE until setBadge finds
        // text to show.
        iconFrame.addView(tvBadge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        addView(iconFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tvName = new TextView(context);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tvName.setSingleLine();
        tvName.setEllipsize(TextUtils.TruncateAt.END);
        tvName.setText(tab.getText());
        addView(tvName, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The base64 icon wins over the URL, and the URL wins over the font name.
        if (StaticMethods.isBase64(tab.getIconBase64())) {
            byte[] bytes = Base64.decode(tab.getIconBase64(), Base64.DEFAULT);
            ivIcon.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else if (!TextUtils.isEmpty(tab.getIconUrl())) {
            // Glide loads this image asynchronously. Because refreshColor tints only IconDrawable,
            // this image is never recoloured.
            Glide.with(context).load(tab.getIconUrl()).into(ivIcon);
        } else {
            setIconText(tab.getIcon());
        }
        setBadge(tab);
        // setSelected runs after the icon is set, so refreshColor can colour a font icon that is
        // already in place.
        setSelected(selected);
        // A tapp's item selects it and has the main screen show its tapp; the more item opens the
        // more view.
        setOnClickListener(v -> {
            // The more item reports its index plus one, so a more item at index 4 reports 5. A
            // tapp's item reports its own index.
            clickCallback.callback(isMore ? index + 1 : index);
            // Without a main-screen instance, a tap on the more item only reports to the callback.
            if (isMore && SlitteActivity.Companion.getInstance() != null) {
                SlitteActivity.Companion.getInstance().showMoreTabsView();
            } else if (!isMore) {
                EventBus.getInstance().post(new OnSelectTapEvent(true, tab.getTappID(), null, OnSelectTapEvent.TapEventType.TAPPID, false));
            }
        });
    }

    public Tab getTab() {
        return tab;
    }

    public int getIndex() {
        return index;
    }

    public boolean isMoreItem() {
        return isMore;
    }

    /** Shows the icon of the icon font by its name. */
    public void setIconText(String icon) {
        // The width is the iconSize that the constructor gave through the frame's layout params.
        // The 48 applies only when the icon has no layout params.
        int size = ivIcon.getLayoutParams() != null ? ivIcon.getLayoutParams().width : 48;
        ivIcon.setImageDrawable(new IconDrawable(getContext(), FAIcon.fromName(icon), size, Iconify.FAIconStyle.SOLID));
        refreshColor();
    }

    public int getIconPadding() {
        return ivIcon.getPaddingTop();
    }

    public void setIconPadding(int padding) {
        ivIcon.setPadding(0, padding, 0, 0);
    }

    /** Shows the tapp's badge: a type-1 suffix with text. */
    public void setBadge(Tab tab) {
        Tab.Suffix suffix = tab.getSuffix();
        // The type is compared with null first, so a missing type hides the badge and is never
        // unboxed. Any type other than 1, or empty text, clears and hides the badge.
        boolean show = suffix != null && suffix.getType() != null && suffix.getType() == 1
                && suffix.getText() != null && !TextUtils.isEmpty(suffix.getText().getValue());
        tvBadge.setText(show ? suffix.getText().getValue() : null);
        tvBadge.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        // The super call comes first, so that isSelected() already returns the new state when
        // refreshColor reads it.
        super.setSelected(selected);
        refreshColor();
    }

    private void refreshColor() {
        // The active colour is read from ColorManager on each call, so a changed site colour shows
        // at the next selection change.
        int color = isSelected() ? ColorManager.getINSTANCE().getMenuActiveIcon()
                : ContextCompat.getColor(getContext(), R.color.bnv_inactive_bgcolor);
        tvName.setTextColor(color);
        // Only a font icon is tinted. A bitmap or a Glide image keeps its own colours.
        if (ivIcon.getDrawable() instanceof IconDrawable) {
            ((IconDrawable) ivIcon.getDrawable()).color(color);
        }
    }
}
