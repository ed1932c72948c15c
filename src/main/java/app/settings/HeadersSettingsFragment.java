/*
 * Supplies the header entries for a settings screen without dividers, with a drawable resource as
 * its title. PurchaseSettingsFragment then appends the purchase or full-version block.
 */
package app.settings;

import android.os.Bundle;

import com.jb.widget.music.R;

public class HeadersSettingsFragment extends PurchaseSettingsFragment {
    @Override
    protected boolean hasDividers() {
        return false;
    }

    @Override
    protected int getTitleRes() {
        return R.drawable.padded_music;
    }

    @Override
    public void addPreferences(Bundle savedInstanceState, String rootKey) {
        // PurchaseSettingsFragment.onCreatePreferences calls this before adding the free or full-version entries.
        addPreferencesFromResource(R.xml.pref_headers);
    }
}
