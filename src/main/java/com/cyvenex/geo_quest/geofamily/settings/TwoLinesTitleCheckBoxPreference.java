/*
 * Checkbox preference whose title may wrap onto a second line instead of being cut off at one.
 */
package com.cyvenex.geo_quest.geofamily.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

public class TwoLinesTitleCheckBoxPreference extends CheckBoxPreference {
    public TwoLinesTitleCheckBoxPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TwoLinesTitleCheckBoxPreference(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder){
        super.onBindViewHolder(holder);

        // The title is looked up after super has bound the row; the code assumes the row layout
        // contains android.R.id.title.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        titleView.setSingleLine(false);
        titleView.setMaxLines(2);
    }
}
