/*
 * Makes a SwitchPreference's summary follow its checked state. bindSwitchPreference captures the
 * summaryOn and summaryOff texts, replaces them with default strings, and sets the initial state
 * and summary. It then installs a listener that swaps the summary on each change.
 */
package app.util;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.jb.widget.music.R;

public class SwitchSummaryListener implements Preference.OnPreferenceChangeListener {

    /**
     * Texts captured from the bound preference before they are overwritten; each listener serves
     * the one preference it was created for.
     */
    String onSummary = "";
    String offSummary = "";

    /**
     * The two texts are read before setSummaryOn and setSummaryOff are called with the switch defaults, so this order
     * must stay.
     */
    public static void bindSwitchPreference(SwitchPreference preference, boolean initialValue) {

        SwitchSummaryListener listener = new SwitchSummaryListener();
        // getSummaryOn and getSummaryOff must be non-null here, since toString is called on both.
        listener.onSummary = preference.getSummaryOn().toString();
        listener.offSummary = preference.getSummaryOff().toString();


        preference.setSummaryOn(R.string.switch_on_default);
        preference.setSummaryOff(R.string.switch_off_default);

        preference.setChecked(initialValue);
        listener.updateSummary(preference, initialValue);

        // Registered after setChecked, so the initial state does not pass through
        // onPreferenceChange.
        preference.setOnPreferenceChangeListener(listener);
    }

    private void updateSummary(SwitchPreference preference, boolean isChecked) {
        String summary = isChecked ? onSummary : offSummary;
        preference.setSummary(summary);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        updateSummary((SwitchPreference) preference, (boolean) newValue);
        // Returning true lets the new checked state be stored.
        return true;
    }
}
