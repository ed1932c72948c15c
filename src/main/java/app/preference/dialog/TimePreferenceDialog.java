/*
 * Edits a TimePreference whose value is a single count of minutes through a TimePicker.
 * onBindDialogView finds the picker with id edit and splits the stored count into hours and
 * minutes. On a positive close, onDialogClosed joins them again and saves the result if the
 * preference accepts it. The timePicker field links the two calls.
 */
package app.preference.dialog;

import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.jb.widget.components.TimePreference;
import com.jb.widget.music.R;

/**
 * Provides a {@link TimePicker} in a dialog for a {@link TimePreference}.
 */
public class TimePreferenceDialog extends PreferenceDialogFragmentCompat {
	private TimePicker timePicker;

	public static TimePreferenceDialog newInstance(String key) {
		TimePreferenceDialog fragment = new TimePreferenceDialog();
		Bundle b = new Bundle(1);
		b.putString("key", key);
		fragment.setArguments(b);

		return fragment;
	}

	public TimePreferenceDialog() {
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		timePicker = view.findViewById(R.id.edit);
		if (timePicker == null) {
			// Failing here stops later calls on a null picker in onDialogClosed.
			throw new IllegalStateException("Dialog view must contain a TimePicker with id 'edit'");
		}

		Integer minutes = null;
		DialogPreference preference = getPreference();
		if (preference instanceof TimePreference) {
			minutes = ((TimePreference) preference).getValue();
		}

		// The time is stored in minutes, convert to the picker's hours/minutes format
		if (minutes != null) {
			// For example 570 minutes gives 9 hours and 30 minutes.
			int hours = minutes / 60;
			minutes = minutes % 60;

			// The 12- or 24-hour view follows the device setting, but only when a value exists;
			// with no value the picker keeps its own defaults.
			boolean is24hour = DateFormat.is24HourFormat(getContext());
			timePicker.setIs24HourView(is24hour);

			// Deprecated setters, used on all API levels
			timePicker.setCurrentHour(hours);
			timePicker.setCurrentMinute(minutes);
		}
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int hours;
			int minutes;

			// getHour and getMinute exist only from API 23.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				hours = timePicker.getHour();
				minutes = timePicker.getMinute();
			} else {
				// Deprecated getters for API levels below 23
				hours = timePicker.getCurrentHour();
				minutes = timePicker.getCurrentMinute();
			}

			// For example 14:05 gives 845.
			int totalMinutes = (hours * 60) + minutes;

			DialogPreference preference = getPreference();
			// If the preference is not a TimePreference, the chosen time is dropped.
			if (preference instanceof TimePreference) {
				TimePreference timePreference = (TimePreference) preference;

				if (timePreference.isValidValue(totalMinutes)) {
					timePreference.setValue(totalMinutes);
				}
			}
		}
	}
}
