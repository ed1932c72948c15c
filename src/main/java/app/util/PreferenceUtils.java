/*
 * Helper that hides a preference by key in a preference fragment. The static method forwards to
 * one shared PreferenceHelper instance.
 */
package app.util;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public final class PreferenceUtils {


    public static final PreferenceHelper companion = new PreferenceHelper();

    public static final void disablePreference(PreferenceFragmentCompat prefFragment, String key) {
        companion.disablePreference(prefFragment, key);
    }


    public static final class PreferenceHelper {

        private PreferenceHelper() {
        }

        public final void disablePreference(PreferenceFragmentCompat prefFragment, String key) {
            Preference preference = prefFragment.findPreference(key);

            // The preference is hidden, not disabled. The key must exist, because a null result
            // from findPreference is dereferenced.
            preference.setVisible(false);

        }
    }



}
