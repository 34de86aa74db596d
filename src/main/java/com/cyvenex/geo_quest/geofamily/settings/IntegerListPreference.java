/*
 * Stores a list selection as an int in the shared preferences, while the list itself keeps
 * handling string values. setValue repeats the base ListPreference logic through reflection on its
 * private fields but calls persistInt instead of persistString. onSetInitialValue converts the
 * string default or the persisted int into a string value. Every entry value must parse as an
 * integer.
 */
package com.cyvenex.geo_quest.geofamily.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import java.lang.reflect.Field;

public class IntegerListPreference extends ListPreference {
    public IntegerListPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setValue(String value) {
        try {
            // If the field names mValue or mValueSet are not found, the exception is only printed,
            // and nothing is stored or notified.
            Field fieldVal = ListPreference.class.getDeclaredField("mValue");
            fieldVal.setAccessible(true);
            Field fieldValChanged = ListPreference.class.getDeclaredField("mValueSet");
            fieldValChanged.setAccessible(true);

            String oldValue = (String)fieldVal.get(this);
            boolean mValueSet = (Boolean)fieldValChanged.get(this);

            final boolean changed = !TextUtils.equals(oldValue, value);

            // Writes when the value changed or when it has never been set, so the first assignment
            // is persisted even if it equals the old value.
            if (changed || !mValueSet) {
                fieldVal.set(this, value);
                fieldValChanged.set(this, true);

                // A non-numeric or null value throws NumberFormatException here, and that
                // exception is not caught.
                final int intValue = Integer.parseInt(value);
                persistInt(intValue);

                if (changed) {
                    notifyChanged();
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A default of "5" gives 5; with no default, 0 is used.
        int intval = 0;
        if (null != defaultValue) {
            intval = Integer.parseInt((String)defaultValue);
        }
        if (restoreValue) {
             // Reads the persisted int, falling back to the current value or to 0; e.g. a stored
             // 30 becomes setValue("30").
             setValue(String.valueOf(getPersistedInt(getValue() != null ? Integer.parseInt(getValue()) : 0)));
        } else {
             setValue(String.valueOf(intval));
        }
    }
}
