/*
 * Renders one row per ThreeStateCheckBoxPreference: a title, an optional summary, and a check
 * image whose look depends on whether the item is enabled, its sound and vibrate flags, the API
 * level and dark mode. Dark mode counts as on when the app reports it, or when the open chayns
 * location fragment uses the DARK colour mode. Apps that are not the chayns app instead follow
 * ColorManager's mode. Rows are recycled through a ViewHolder kept in the view's tag and are also
 * stored by position.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.ThreeStateCheckBoxPreference;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.util.List;

public class PreferenceAdapter extends ArrayAdapter<ThreeStateCheckBoxPreference> {
	private static final String TAG = PreferenceAdapter.class.getName();

	/**
	 * The same list given to the superclass. Here it is only used to spot the last position.
	 */
	List<ThreeStateCheckBoxPreference> m_allPreferences = null;

	private SparseArray<View> m_saAllPreferences;

	public PreferenceAdapter(Context context, int iTextViewResourceId, List<ThreeStateCheckBoxPreference> objects) {
		super(context, iTextViewResourceId, objects);

		Log.v(TAG, "PreferenceAdapter", new LogData().add("iTextViewResourceId", iTextViewResourceId));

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
			int iResourceId = R.layout.item_checkboxpreference_pushsetting;
			convertView = LayoutInflater.from(getContext()).inflate(iResourceId, null);
			holder = new ViewHolder();
		}

		holder.tvTitle = convertView.findViewById(R.id.tvtitle);
		holder.tvSummary = convertView.findViewById(R.id.tvsummary);
		holder.cbCheckBox = convertView.findViewById(R.id.checkbox_checked);

		// The check image is resized to preference_checkbox_size on every bind by changing its
		// existing LayoutParams object.
		ViewGroup.LayoutParams layoutParams = holder.cbCheckBox.getLayoutParams();
		layoutParams.height = (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.preference_checkbox_size);
		layoutParams.width = (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.preference_checkbox_size);

		holder.cbCheckBox.setImageDrawable(null);

		// Combines the app's dark mode with the colour mode of the open location fragment. The
		// fragment part is skipped when the activity, navigation manager or fragment is null.
		boolean isDarkModeOn = false;
		if (SlitteApp.Companion.isDarkModeOn(getContext()) || (SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getNavigationManager() != null && SlitteActivity.Companion.getInstance().getNavigationManager().getOpenChaynsLocationFragment() != null
				&& SlitteActivity.Companion.getInstance().getNavigationManager().getOpenChaynsLocationFragment().getColorMode() == ColorManager.MODE.DARK)) {
			isDarkModeOn = true;
		}

		if (!getItem(iPosition).isEnabled()) {
			holder.tvTitle.setTextColor(SlitteApp.Companion.getAppContext().getResources().getColor(R.color.text_color_grey));
			// A recycled row may still hold an enabled item's state drawables.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				holder.cbCheckBox.setForeground(null);
			}
			holder.cbCheckBox.setBackground(null);

			// A disabled item shows the hint image when neither sound nor vibrate is active, and
			// the tristate image when either one is.
			if (!getItem(iPosition).getActiveSound() && !getItem(iPosition).getActiveVibrate()) {
				holder.cbCheckBox.setImageDrawable(SlitteApp.Companion.getAppContext().getResources().getDrawable(R.drawable.checkbox_normal_hint));
			} else {
				holder.cbCheckBox.setImageDrawable(SlitteApp.Companion.getAppContext().getResources().getDrawable(R.drawable.checkbox_tristate));
			}
		} else {
			if (SlitteApp.Companion.isChaynsApp() && isDarkModeOn) {
				holder.tvTitle.setTextColor(SlitteApp.Companion.getAppContext().getResources().getColor(R.color.white));
			} else {
				holder.tvTitle.setTextColor(SlitteApp.Companion.getAppContext().getResources().getColor(R.color.text_color_dark));
			}
			// From API 23 the item drawable goes in the foreground, which leaves the background
			// free for the item's background drawable. On older versions it has to use the
			// background.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				holder.cbCheckBox.setForeground(getItem(iPosition).getDrawable());
			} else {
				holder.cbCheckBox.setBackground(getItem(iPosition).getDrawable());
			}

			// The background drawable is added only from API 23, and only for the chayns app or
			// when ColorManager is not in DARK mode.
			if ((SlitteApp.Companion.isChaynsApp() || ColorManager.getINSTANCE().getMode() != ColorManager.MODE.DARK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				holder.cbCheckBox.setBackground(getItem(iPosition).getBackgroundDrawable());
			}
		}
		holder.tvTitle.setText(getItem(iPosition).getTitle());
		// A null or empty summary hides the summary view, so the title stands alone.
		if (getItem(iPosition).getSummary() == null || TextUtils.isEmpty(getItem(iPosition).getSummary())) {
			holder.tvSummary.setVisibility(View.GONE);
		} else {
			holder.tvSummary.setVisibility(View.VISIBLE);
			holder.tvSummary.setText(getItem(iPosition).getSummary());
		}

		// Because && binds tighter than ||, the text turns white when the app is not the chayns
		// app and ColorManager is DARK, or when it is the chayns app and isDarkModeOn holds. This
		// overrides the title colour set above. Otherwise only the summary is set to grey.
		if (!SlitteApp.Companion.isChaynsApp() && ColorManager.getINSTANCE().getMode() == ColorManager.MODE.DARK || SlitteApp.Companion.isChaynsApp() && isDarkModeOn) {
			holder.tvTitle.setTextColor(Color.WHITE);
			holder.tvSummary.setTextColor(Color.WHITE);
		} else {
			holder.tvSummary.setTextColor(Color.GRAY);
		}
		// Only the row at the last position has its llTexts background removed.
		if (iPosition == m_allPreferences.size() - 1) {
			holder.llTexts = convertView.findViewById(R.id.llTexts);
			holder.llTexts.setBackground(null);
		}
		convertView.setTag(holder);
		m_saAllPreferences.put(iPosition, convertView);

		return convertView;
	}

	private class ViewHolder {
		TextView tvTitle;
		TextView tvSummary;
		ImageView cbCheckBox;
		LinearLayout llTexts;
	}
}
