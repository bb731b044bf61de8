/*
 * Builds and shows a Material Snackbar from an Options value and keeps the most recent one so it
 * can be hidden later. Options is a fluent holder in which Integer.MIN_VALUE marks an id or color
 * as unset. showSnackbar creates the bar, then applies text, action, colors, icon, duration and an
 * optional cancel callback before showing it. Separate methods hide or show the activity's
 * snackbar container view.
 */
package com.Renrivo.android.slitte.manager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.IconTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.google.android.material.snackbar.Snackbar;
import com.tobit.utilities.logger.Log;

@SuppressWarnings("unused")
public class SnackbarManager {

	public static class Options {
		private int messageId;
		private int actionId;
		private String message;
		private String action;
		private int messageColor;
		private String icon;
		private Integer iconStyle;
		private int iconColor;
		private int backgroundColor;
		private int actionColor;
		private int duration;
		private boolean permanent;

		/**
		 * Defaults mean no ids or colors set, a permanent bar, and duration 0, which leaves the
		 * snackbar's own length in effect.
		 */
		public Options() {
			messageId = Integer.MIN_VALUE;
			actionId = Integer.MIN_VALUE;
			messageColor = Integer.MIN_VALUE;
			iconColor = Integer.MIN_VALUE;
			actionColor = Integer.MIN_VALUE;
			backgroundColor = Integer.MIN_VALUE;
			permanent = true;
			duration = 0;
		}

		int getMessageId() {
			return this.messageId;
		}

		int getActionId() {
			return this.actionId;
		}

		public String getMessage() {
			return this.message;
		}

		int getMessageColor() {
			return this.messageColor;
		}

		public String getIcon() {
			return this.icon;
		}

		public Integer getIconStyle() {
			return this.iconStyle;
		}

		int getIconColor() {
			return this.iconColor;
		}

		int getBackgroundColor() {
			return this.backgroundColor;
		}

		int getActionColor() {
			return this.actionColor;
		}

		public String getAction() {
			return this.action;
		}

		public int getDuration() {
			return this.duration;
		}

		boolean isPermanent() {
			return this.permanent;
		}

		public Options setMessage(String message) {
			this.message = message;
			return this;
		}

		public Options setMessageColor(int messageColor) {
			this.messageColor = messageColor;
			return this;
		}

		public Options setIcon(String icon) {
			this.icon = icon;
			return this;
		}

		public Options setIconStyle(Integer iconStyle) {
			this.iconStyle = iconStyle;
			return this;
		}

		public Options setIconColor(int iconColor) {
			this.iconColor = iconColor;
			return this;
		}

		public Options setBackgroundColor(int backgroundColor) {
			this.backgroundColor = backgroundColor;
			return this;
		}

		public Options setAction(String action) {
			this.action = action;
			return this;
		}

		/**
		 * Duration is in seconds and only takes effect when above zero.
		 */
		public Options setDuration(int duration) {
			this.duration = duration;
			return this;
		}

		public Options setPermanent(boolean permanent) {
			this.permanent = permanent;
			return this;
		}

		public Options setMessageId(int messageId) {
			this.messageId = messageId;
			return this;
		}

		public Options setActionId(int actionId) {
			this.actionId = actionId;
			return this;
		}

		public Options setActionColor(int actionColor) {
			this.actionColor = actionColor;
			return this;
		}
	}

	private static final String TAG = SnackbarManager.class.getName();
	/**
	 * Created lazily on the first getINSTANCE call; the held snackbar is replaced on every show.
	 */
	private static SnackbarManager INSTANCE;
	private Snackbar snackbar;

	private SnackbarManager() {
	}

	public static SnackbarManager getINSTANCE() {
		if (INSTANCE == null) {
			INSTANCE = new SnackbarManager();
		}
		return INSTANCE;
	}

	public void showSnackbar(@NonNull View view, @NonNull Options options, View.OnClickListener onClickListener){
		this.showSnackbar(view, options, onClickListener, null);
	}

	public void showSnackbar(@NonNull View view, @NonNull Options options, View.OnClickListener onClickListener, final ICallback cancelListener) {
		try {
			// A permanent bar stays until dismissed; otherwise it uses the long length. Example:
			// permanent false with duration 5 starts as LENGTH_LONG and is then set to 5000 ms,
			// and a permanent bar with duration 5 also closes after 5000 ms.
			this.snackbar = Snackbar.make(view, "", options.isPermanent() ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);

			this.setText(options);
			this.setAction(options, onClickListener);
			this.setColors(options);
			this.setIcon(options);
			if (options.getDuration() > 0) {
				snackbar.setDuration(options.getDuration() * 1000);
			}
			this.setCancelListener(cancelListener);
			this.snackbar.show();
		} catch (Exception ex) {
			// Any exception while building or showing is logged, and nothing is shown.
			Log.w(TAG, ex, "Failed to show Snackbar");
		}
	}

	private void setCancelListener(final ICallback cancelListener) {
		if(cancelListener == null){
			return;
		}
		snackbar.addCallback(new Snackbar.Callback() {
			@Override
			public void onDismissed(Snackbar transientBottomBar, int event) {

				// Dismissed by its action or by code, not cancelled
				if(event == DISMISS_EVENT_ACTION || event == DISMISS_EVENT_MANUAL) {
					return;
				}

				cancelListener.callback();
			}
		});
	}

	/**
	 * The icon shows only when a name is set, FAIconManager can format it, and the snackbar's view
	 * contains snackbar_icon; style and color are applied only when set.
	 */
	private void setIcon(Options options) {
		if (options.getIcon() == null) {
			return;
		}
		String icon = FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getFormattedName(options.getIcon());
		if (icon == null) {
			return;
		}
		IconTextView iconTextView = this.snackbar.getView().findViewById(R.id.snackbar_icon);

		if (iconTextView == null) {
			return;
		}
		if (options.getIconStyle() != null) {
			iconTextView.setStyle(Iconify.FAIconStyle.fromInt(options.getIconStyle()));
		}
		iconTextView.setText(icon);
		if (options.getIconColor() != Integer.MIN_VALUE) {
			iconTextView.setTextColor(options.getIconColor());
		}
		iconTextView.setVisibility(View.VISIBLE);
	}

	private void setColors(Options options) {
		if (options.getActionColor() != Integer.MIN_VALUE) {
			this.snackbar.setActionTextColor(options.getActionColor());
		}
		if (options.getBackgroundColor() != Integer.MIN_VALUE) {
			this.snackbar.getView().setBackgroundColor(options.getBackgroundColor());
		}
		if (options.getMessageColor() != Integer.MIN_VALUE) {
			// The message color is applied through the snackbar's own text view.
			TextView textView = this.snackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(options.getMessageColor());
		}

	}

	private void setAction(Options options, View.OnClickListener onClickListener) {
		// A resource id takes precedence over the action string; with neither set the bar gets no
		// action button.
		if (options.getActionId() != Integer.MIN_VALUE) {
			this.snackbar.setAction(options.getActionId(), onClickListener);
			return;
		}
		if (options.getAction() != null)
			this.snackbar.setAction(options.getAction(), onClickListener);
	}

	private void setText(Options options) {
		// Likewise a message resource id wins over the message string.
		if (options.getMessageId() != Integer.MIN_VALUE) {
			this.snackbar.setText(options.getMessageId());
		} else {
			this.snackbar.setText(options.getMessage());
		}
	}

	public void hideSnackbar() {
		// Only the most recently shown snackbar is affected, and only while it is on screen.
		if (this.snackbar != null && this.snackbar.isShown()) {
			this.snackbar.dismiss();
		}
	}

	public void disableSnackbar() {
		SlitteActivity slitteActivity = SlitteActivity.Companion.getInstance();
		if (slitteActivity == null) {
			return;
		}
		final View snackbarContainer = slitteActivity.getSnackbarContainer();
		if (snackbarContainer == null) {
			return;
		}

		// The visibility change is posted to the main looper, so this may be called from any
		// thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> snackbarContainer.setVisibility(View.GONE));
	}

	public void enableSnackbar() {
		SlitteActivity slitteActivity = SlitteActivity.Companion.getInstance();
		if (slitteActivity == null) {
			return;
		}
		View snackbarContainer = slitteActivity.getSnackbarContainer();
		if (snackbarContainer == null) {
			return;
		}

		// Unlike disableSnackbar this changes the view at once on the calling thread, which
		// therefore has to be the main thread.
		snackbarContainer.setVisibility(View.VISIBLE);
	}
}
