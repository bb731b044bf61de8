/*
 * A preference category header with its own layout, an optional top spacing and a summary that can
 * be hidden, its title tinted to match the current color mode. onCreateView always inflates
 * preferences_category. onBindView then sets margins, title color and summary visibility from the
 * flags given to the constructor.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;

public class CustomPreferenceCategory extends PreferenceCategory {

    boolean withoutSummary;
    boolean withTopMargin;
    boolean firstCat;
    TextView txtTitle;
    TextView txtSum;
    View customView;

    /**
     * Constructors without flags leave all three false, so at bind only the title color is
     * applied.
     */
    public CustomPreferenceCategory(Context context) {
        super(context);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreferenceCategory(Context context, boolean withoutSummary, boolean withTopMargin) {
        super(context);
        setLayoutResource(R.layout.preferences_category);
        this.withoutSummary = withoutSummary;
        this.withTopMargin = withTopMargin;
    }

    public CustomPreferenceCategory(Context context, boolean withoutSummary, boolean withTopMargin,boolean firstCat) {
        super(context);
        setLayoutResource(R.layout.preferences_category);
        this.withoutSummary = withoutSummary;
        this.withTopMargin = withTopMargin;
        this.firstCat = firstCat;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The title is used without a null check, so the inflated layout must contain
        // android.R.id.title.
        txtTitle = view.findViewById(android.R.id.title);

        txtSum = view.findViewById(android.R.id.summary);
        LinearLayout llTexts = view.findViewById(R.id.llTexts);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both flags share one params object. When both are set, the firstCat margin replaces the
        // spacer margin because setMargins overwrites all four values. llTexts must exist whenever
        // either flag is set.
        if (withTopMargin) {
            params.setMargins(0, (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.preferences_cat_spacer), 0, 0);
            llTexts.setLayoutParams(params);
        }

        if (firstCat) {
            params.setMargins(0, (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.preferences_left_right_margin), 0, 0);
            llTexts.setLayoutParams(params);
        }
        // True only when an activity, its navigation manager and an open location fragment all
        // exist and that fragment is in dark mode.
        boolean locationDarkMode = SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getNavigationManager() != null && SlitteActivity.Companion.getInstance().getNavigationManager().getOpenChaynsLocationFragment() != null && SlitteActivity.Companion.getInstance().getNavigationManager().getOpenChaynsLocationFragment().getColorMode() == ColorManager.MODE.DARK;

        // The default scheme color is used only when isChaynsApp() is true and neither the app nor
        // the open location is dark; every other case takes the menu active icon color from
        // ColorManager.
        if (SlitteApp.Companion.isChaynsApp() && !SlitteApp.Companion.isDarkModeOn(SlittePreferenceActivity.getPrefActivity()) && !locationDarkMode) {
            Integer color = SlitteApp.Companion.getDefaultColorSchemeColor();
            txtTitle.setTextColor(color);

        } else {

            txtTitle.setTextColor(ColorManager.getINSTANCE().getMenuActiveIcon());
        }

        if (withoutSummary && txtSum != null) {
            txtSum.setVisibility(View.GONE);
        }


    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view built by super is discarded; the header always comes from preferences_category,
        // even for constructors that set no layout resource.
        super.onCreateView(parent);

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        customView = li.inflate(R.layout.preferences_category, parent, false);

        return customView;
    }

}
