package com.cybevia.home.adapter;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.cybevia.home.handlers.Colors;

/**
 * Offers the colour themes by name and stores the chosen index as text, which
 * Prefs.getColorTheme parses. Once chosen, the name is the summary.
 */
public class ColorListPreference extends ListPreference {

    public ColorListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        CharSequence[] values = new CharSequence[Colors.COLOR_NAMES.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(i);
        }
        setEntries(Colors.COLOR_NAMES);
        setEntryValues(values);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            setSummary(getEntry());
        }
    }
}
