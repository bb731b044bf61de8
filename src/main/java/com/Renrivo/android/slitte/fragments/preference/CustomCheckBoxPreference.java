/*
 * A preference row built on CheckBoxPreference that inflates its own layout and restyles itself
 * for light or dark colors. Constructor flags choose the variant: plain checkbox, hidden checkbox,
 * full width, an arrow icon, or a text button. onBindView looks up the child views and then lets
 * setViewColors and setViewsVisibility apply the flags. setEnabled, setCheckBoxEnabled and setText
 * reapply colors or text to the views kept from the last bind. setGrayedOut only stores its flag,
 * which takes effect at the next recolor.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;

public class CustomCheckBoxPreference extends CheckBoxPreference {


    /**
     * References from the last onBindView; they are null until the first bind, which is why the
     * setters check them.
     */
    private TextView mViTvTitle;
    private TextView mViTvSummary;
    private CheckBox mViCheckBox;
    private View mViCustomView;

    private TextView ivText;
    private ImageView ivMore;

    /**
     * Variant flags set by the constructors and package setters, read during bind.
     */
    private boolean mLastItem;
    private boolean mWithoutCheckbox;
    private boolean mFullWidth;
    private boolean mWithMore;
    private boolean mWithText;
    private boolean grayedOut;
    private String mDefaultText;

    private boolean mCheckboxDisabled;

    /**
     * Sets no layout resource, but onCreateView still inflates checkboxpreference_layout.
     */
    CustomCheckBoxPreference(Context context) {
        super(context);
    }

    CustomCheckBoxPreference(Context context, boolean withoutCheckbox,
                             boolean lastItem) {

        super(context);

        // This resource reaches only super.onCreateView, whose view onCreateView discards.
        setLayoutResource(R.layout.custompreference_layout);
        mWithoutCheckbox = withoutCheckbox;
        setLastItem(lastItem);
    }

    CustomCheckBoxPreference(Context context, boolean withoutCheckbox, boolean fullwidth, boolean lastItem) {
        super(context);
        setLayoutResource(R.layout.custompreference_layout);
        mWithoutCheckbox = withoutCheckbox;
        mFullWidth = fullwidth;
        setLastItem(lastItem);
    }


    /**
     * Arrow variant: setViewsVisibility removes the checkbox and shows ivMore.
     */
    CustomCheckBoxPreference(Context context, boolean withMore) {
        super(context);
        setLayoutResource(R.layout.custompreference_layout);
        mWithMore = withMore;
    }

    /**
     * Text-button variant: defaultText fills the button while the button is empty.
     */
    CustomCheckBoxPreference(boolean withText, Context context, String defaultText) {
        super(context);
        setLayoutResource(R.layout.custompreference_layout);
        mWithText = withText;
        mDefaultText = defaultText;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view built by super is discarded and the row always comes from
        // checkboxpreference_layout, so that layout must hold the ids that loadViews and
        // onBindView look up.
        super.onCreateView(parent);

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mViCustomView = li.inflate(R.layout.checkboxpreference_layout, parent, false);

        return mViCustomView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        loadViews(view);

        // The last row drops the background of the sos container.
        if (mLastItem) {
            LinearLayout sos = view.findViewById(R.id.sos);
            sos.setBackground(null);
        }

        setViewColors();
        setViewsVisibility();
    }

    @Override
    public void setSummary(CharSequence summary) {

        // Summary text is parsed as HTML, so tags render and plain angle brackets are not kept.
        super
                .setSummary(summary != null ? Html.fromHtml(summary.toString()) : null);

        // Before the first bind there is no view to toggle; setViewsVisibility sets the visibility
        // at bind time.
        if (mViTvSummary == null)
            return;

        int visibility = summary != null && summary.length() > 0 ? View.VISIBLE
                : View.GONE;

        mViTvSummary.setVisibility(visibility);
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);
        // Recolors the views from the last bind; before a bind they are null and skipped.
        setViewColors();
    }

    public void setText(String text) {
        if (ivText != null)
            ivText.setText(text);
        // Stored so that a later bind can fill an empty button with this text.
        mDefaultText = text;
    }

    /**
     * Loads all views from the inflated layout into members.
     */
    private void loadViews(View view) {
        mViTvTitle = view.findViewById(android.R.id.title);
        mViTvSummary = view.findViewById(android.R.id.summary);
        mViCheckBox = view.findViewById(android.R.id.checkbox);
        ivMore = view.findViewById(R.id.ivMore);
        ivText = view.findViewById(R.id.ivButton);
    }

    private void setViewColors() {
        Resources pResources = SlitteApp.Companion.getAppContext().getResources();
        ColorManager inst = ColorManager.getINSTANCE();

        int titleColor = pResources.getColor(R.color.settings_tint_grey_light);
        int textColor;
        // Dark colors apply when isChaynsApp() is true and either the open location fragment is
        // dark or the app's dark mode is on, or when isChaynsApp() is false and the ColorManager
        // mode is DARK.
        if ((SlitteApp.Companion.isChaynsApp() && SlitteActivity.Companion.getInstance() != null
                && SlitteActivity.Companion.getInstance().getNavigationManager() != null
                && SlitteActivity.Companion.getInstance().getNavigationManager().getOpenChaynsLocationFragment() != null
                && SlitteActivity.Companion.getInstance().getNavigationManager().getOpenChaynsLocationFragment().getColorMode() == ColorManager.MODE.DARK)
                || (SlitteApp.Companion.isChaynsApp() && SlitteApp.Companion.isDarkModeOn(SlittePreferenceActivity.getPrefActivity()))
                || (!SlitteApp.Companion.isChaynsApp() && inst.getMode() == ColorManager.MODE.DARK)) {
            textColor = Color.WHITE;
            titleColor = pResources.getColor(R.color.settings_tint_grey_dark);
        } else
            textColor = Color.BLACK;

        // buttonColor only tints the text button ivText; setCheckBoxEnabled(false) turns it grey.
        int buttonColor = pResources.getColor(R.color.settings_checkboxen);
        int disabledButtonColor = pResources.getColor(R.color.grey);
        if(mCheckboxDisabled) buttonColor = disabledButtonColor;
        // check box gray out
        if (grayedOut) {
            // 120 of 255 is about 47 percent opacity for title and summary text.
            int alpha = 120;
            textColor = ColorUtils.setAlphaComponent(textColor, alpha);
            titleColor = ColorUtils.setAlphaComponent(titleColor, alpha);
        }
        if (mViTvTitle != null) {
            mViTvTitle.setTextColor(textColor);
        }
        if (mViTvSummary != null) {
            mViTvSummary.setTextColor(titleColor);
        }
        if (mViCheckBox != null && SlitteApp.Companion.getAppContext() != null) {
            ViewGroup.LayoutParams params = mViCheckBox.getLayoutParams();
            params.height = (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.preference_checkbox_size);
            params.width = (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.preference_checkbox_size);
            // On API 23 and later the check drawable goes into the foreground, leaving the
            // background free for custom_checkbox_background below. Older versions put it in the
            // background and skip that step.
            Drawable checkedDrawable = SlitteApp.Companion.getAppContext().getResources().getDrawable(R.drawable.custom_checkbox);
            if (checkedDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mViCheckBox.setForeground(checkedDrawable);
                } else {
                    mViCheckBox.setBackground(checkedDrawable);
                }
            }

            // Removes the standard check mark, so only custom_checkbox shows.
            mViCheckBox.setButtonDrawable(null);
            if (!SlitteApp.Companion.isChaynsApp()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    mViCheckBox.setForegroundTintList(ColorStateList.valueOf(inst.getMenuActiveIcon()));
                else
                    mViCheckBox.setBackgroundTintList(ColorStateList.valueOf(inst.getMenuActiveIcon()));
            }

            // The background is applied whenever isChaynsApp() is true, and otherwise only when
            // the ColorManager mode is not DARK.
            if ((!SlitteApp.Companion.isChaynsApp() && inst.getMode() != ColorManager.MODE.DARK) || (SlitteApp.Companion.isChaynsApp())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    mViCheckBox.setBackgroundResource(R.drawable.custom_checkbox_background);
            }

            // check box gray out
            if (grayedOut) {
                // Gives about 0.47, the same 120-of-255 level used for the text.
                float alpha = 120 / 255f;
                if (alpha < 1)
                    mViCheckBox.setAlpha(alpha);
            } else {
                mViCheckBox.setAlpha(1f);
            }

            mViCheckBox.requestLayout();
        }
        if (mViCustomView != null)
            mViCustomView.invalidate();

        //TextView settings
        if (ivText != null) {
            ivText.setBackgroundTintList(ColorStateList.valueOf(buttonColor));
        }

        //Arrow
        if (ivMore != null) {
            Drawable d = pResources.getDrawable(R.drawable.baseline_keyboard_arrow_right_black_48dp);
            if (d != null) {
                d.setColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP);
                ivMore.setImageDrawable(d);
            }
        }
    }

    /**
     * Only the text button's tint turns grey; the checkbox and the preference's enabled state stay
     * unchanged.
     */
    public void setCheckBoxEnabled(boolean enabled) {
        mCheckboxDisabled = !enabled;
        setViewColors();
    }

    /**
     * The full-width flag removes the checkbox from the layout, while the without-checkbox flag
     * only hides it and keeps its space. withMore and withText always remove it. When any of these
     * flags is set the checkbox must exist, and withMore or withText also need ivMore or ivText,
     * since these are used without null checks.
     */
    private void setViewsVisibility() {
        if (mFullWidth) {
            mViCheckBox.setVisibility(View.GONE);
        } else if (mWithoutCheckbox) {
            mViCheckBox.setVisibility(View.INVISIBLE);
        }
        if (mWithMore) {
            mViCheckBox.setVisibility(View.GONE);
            ivMore.setVisibility(View.VISIBLE);
        }
        if (mWithText) {
            mViCheckBox.setVisibility(View.GONE);
            // Only an empty button gets the default, so text set earlier through setText stays.
            if (ivText.getText().toString().equals("")) {
                ivText.setText(mDefaultText);
            }
            ivText.setTextColor(Color.WHITE);
            ivText.setVisibility(View.VISIBLE);
        }
        if (mViTvSummary == null)
            return;
        if (mViTvSummary.getText() != null && mViTvSummary.getText().length() > 0) {
            mViTvSummary.setVisibility(View.VISIBLE);
        } else {
            mViTvSummary.setVisibility(View.GONE);
        }

    }

    void setLastItem(boolean lastItem) {
        mLastItem = lastItem;
    }

    /**
     * Does not recolor on its own; the alpha appears at the next bind, setEnabled or
     * setCheckBoxEnabled.
     */
    void setGrayedOut(boolean gray) {
        grayedOut = gray;
    }

    boolean isGrayedOut() {
        return grayedOut;
    }
}
