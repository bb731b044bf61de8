package com.Renrivo.android.slitte.components;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Tab;

import java.util.List;

/**
 * The "more" view above the bottom bar: the tapps that don't fit in the bar, one row each.
 */
public class MoreBottomTabsView extends LinearLayout {

    private final TextView tvTitle;

    public MoreBottomTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tvTitle = new TextView(context);
        tvTitle.setText(R.string.STR_BOTTOM_NAV_MORE);
        addView(tvTitle);
    }

    /** Lists the tapps; a tap on one hands its tapp id to the callback. */
    public void setTabs(List<Tab> tabs, Callback<Integer> onSelect) {
        removeViews(1, getChildCount() - 1);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (Tab tab : tabs) {
            TextView row = new TextView(getContext());
            row.setText(tab.getText());
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(v -> onSelect.callback(tab.getTappID()));
            addView(row);
        }
    }

    /** Fades the background from startColor to color, and colours the title and the tapps' names. */
    public void setBackgroundColor(int color, int textColor, int startColor, int nameColor, int iconColor) {
        tvTitle.setTextColor(textColor);
        for (int i = 1; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(nameColor);
        }
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, color);
        animator.setDuration(getResources().getInteger(R.integer.navigation_animation_duration));
        animator.addUpdateListener(a -> setBackgroundColor((int) a.getAnimatedValue()));
        animator.start();
    }
}
