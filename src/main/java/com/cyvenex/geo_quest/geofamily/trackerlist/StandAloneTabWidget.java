/*
 * Tab strip that creates its own tabs from an inflated item layout and reports selection to its
 * own listener rather than relying on a TabHost. setLayout must come before addTab or
 * addTabWithIcon. Each added tab gets an equal share of the width and a click handler that knows
 * its own index. A click on a tab other than the current one moves the selection and notifies the
 * listener. setCurrentTab keeps the stored index in step with the widget's selection.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * Tab widget that reports tab clicks to its own listener.
 */
public class StandAloneTabWidget extends TabWidget {

    private final String tagName = getClass().getSimpleName();

    private int tabLayoutResId;

    /**
     * Starts at 0, so a click on the first tab is ignored until another tab has been selected.
     */
    private int currentTabIndex;


    private StandAloneTabWidget.OnTabChangedListener tabChangedListener;

    public interface OnTabChangedListener {
        public void onTabSelected(int tabIndex);
    }

    private class TabClickListener implements View.OnClickListener{

        private final int tabIndex;

        public TabClickListener(final int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onClick(View view) {
            // Without a listener, clicks neither change the selection nor report anything. A
            // repeated click on the selected tab is also ignored.
            if (tabChangedListener != null && tabIndex != currentTabIndex) {
                currentTabIndex = tabIndex;
                setCurrentTab(currentTabIndex);
                tabChangedListener.onTabSelected(tabIndex);
            }
        }
    }

    public StandAloneTabWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Turns off the bottom strip and dividers, so only the item layouts draw the tabs.
        setStripEnabled(false);
        setDividerDrawable(null);
    }

    public void addTabWithIcon(int drawableResId, String text){
        final View itemLayout = LayoutInflater.from(this.getContext())
                .inflate(tabLayoutResId, this, false);

        if (itemLayout == null) { throw new RuntimeException("require 'setLayout(int layoutResId)' before this."); }

        // The cast holds because inflating with this widget as parent gives the root
        // LinearLayout.LayoutParams. Width 0 with weight 1 splits space evenly; for example, three
        // tabs on 300 pixels get 100 pixels each.
        LinearLayout.LayoutParams layoutParams =(LinearLayout.LayoutParams) itemLayout.getLayoutParams();
        layoutParams.width = 0;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.weight = 1.0f;
        itemLayout.setLayoutParams(layoutParams);

        // Three item shapes are accepted: a root TextView, with the icon drawn below the text; a
        // root ImageView, which shows only the icon; or a container holding android.R.id.title and
        // android.R.id.icon children.
        if(itemLayout instanceof TextView) {
            // A resource id of 0 or less means no icon, which is how addTab leaves the icon out.
            if (drawableResId > 0) {
                ((TextView) itemLayout).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, drawableResId);
            }
            if (!TextUtils.isEmpty(text)) {
                ((TextView) itemLayout).setText(text);
            }
        } else if(itemLayout instanceof ImageView) {
            if (drawableResId > 0) {
                ((ImageView) itemLayout).setImageResource(drawableResId);
            }
        } else {

            final TextView textWidget = (TextView) itemLayout.findViewById(android.R.id.title);

            // In the container case both children are required. A missing one throws even when
            // only text or only an icon was passed.
            if (textWidget == null) { throw new RuntimeException("No TV"); }

            if (!TextUtils.isEmpty(text)) {
                textWidget.setText(text);
            }

            final ImageView imageWidget = (ImageView) itemLayout.findViewById(android.R.id.icon);

            if (imageWidget == null) { throw new RuntimeException("No IV"); }

            if (drawableResId > 0) {
                imageWidget.setImageResource(drawableResId);
            }
        }

        this.addView(itemLayout);

        // Taken after addView, the count minus one is the new tab's own position, so tabs added in
        // turn get indexes 0, 1, 2 and so on.
        itemLayout.setOnClickListener(new TabClickListener(getTabCount() - 1));
        // TabWidget implements OnFocusChangeListener, so focus on an item goes to the
        // onFocusChange override below, which only defers to the superclass.
        itemLayout.setOnFocusChangeListener(this);
    }


    @Override
    public void setCurrentTab(int tabIndex) {
        super.setCurrentTab(tabIndex);

        // Keeping the index here means that after a programmatic selection, a click on that same
        // tab is ignored.
        currentTabIndex = tabIndex;
    }


    public void addTab(String text) {
        addTabWithIcon(0, text);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus){
        super.onFocusChange(v, hasFocus);
    }


    /**
     * Specify the LAYOUT of each item of the tab widget.
     *
     * @param layoutResId resource id.
     */
    public void setLayout(int layoutResId) {
        this.tabLayoutResId = layoutResId;
    }

    /**
     * Set tab change listener.
     *
     * @param listener listener.
     */
    public void setOnTabChangedListener( OnTabChangedListener listener ) {
        tabChangedListener = listener;
    }
}
