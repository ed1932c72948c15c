/*
 * Dialog preference holding a time of day as minutes since midnight, stored as a persisted int and
 * shown as a formatted summary. Every setValue persists the value and rebuilds the summary by
 * placing the minutes on a calendar and formatting them per the device's 12- or 24-hour setting.
 * showTimeDialog is the static hook a preference fragment calls to open TimePreferenceDialog for
 * this type.
 */
package com.jb.widget.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.jb.widget.music.R;

import app.preference.dialog.TimePreferenceDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class TimePreference extends DialogPreference {
    /**
     * Fixed to the time_preference layout in the constructor and returned by the override below,
     * in place of any layout set through attributes.
     */
    private int dialogLayoutResource;
    private int value;

    public TimePreference(Context context, AttributeSet attrs) {
        // Defaults the style attribute to the app's preferenceStyle.
        this(context, attrs, R.attr.preferenceStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        // The same id is passed as both the style attribute and the style resource.
        this(context, attrs, defStyle, defStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.dialogLayoutResource = R.layout.time_preference;
    }


    @Override
    public int getDialogLayoutResource() {
        return this.dialogLayoutResource;
    }

    public static String formatTime(Context context,long value) {
        final StringBuilder sb = new StringBuilder();
        final Formatter timeFormat = new Formatter(sb, Locale.getDefault());

        // 24-hour format gives e.g. "14:05"; otherwise an unpadded hour, minutes and the locale's
        // am/pm marker, e.g. "2:05 pm".
        if (DateFormat.is24HourFormat(context)) {
            timeFormat.format("%tR" , new Date(value));
        }
        else {
            timeFormat.format("%1$tl:%1$tM %1$tp" , new Date(value));
        }

        return sb.toString();

    }

    public static boolean showTimeDialog(PreferenceFragmentCompat fragment, Preference preference) {
        if (!(preference instanceof TimePreference)) {
            return false;
        }

        // Returns false when no dialog could be created, so the caller sees the preference as
        // unhandled.
        TimePreferenceDialog dialog = TimePreferenceDialog.newInstance(preference.getKey());
        if (dialog == null) {
            return false;
        }

        dialog.setTargetFragment(fragment, 0);
        dialog.show(fragment.getParentFragmentManager(),  "android.support.v7.preference.PreferenceFragment.DIALOG");
        return true;
    }

    private void updateSummary(int value) {
        final Calendar calendar = Calendar.getInstance();
        // Example: 485 minutes gives hour 8 and minute 5, shown as 8:05. Date and seconds keep the
        // calendar's current values, which the format ignores.
        final int hour = value / 60;
        final int minute = value % 60;
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        this.setSummary(formatTime(this.getContext(), calendar.getTimeInMillis()));
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Minutes of one day: 0 to 1439.
     */
    public boolean isValidValue(int value) {
        return value >= 0 && value < 24 * 60;
    }

    public void setValue(int value) {
        // Every call writes storage and refreshes the summary, even when the value is unchanged.
        this.value = value;
        persistInt(value);
        updateSummary(value);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue the stored minutes are read, falling back to the current field;
        // otherwise the XML default read as an int by onGetDefaultValue.
        this.setValue(restoreValue ? this.getPersistedInt(this.value) : (Integer)defaultValue);
    }
}
