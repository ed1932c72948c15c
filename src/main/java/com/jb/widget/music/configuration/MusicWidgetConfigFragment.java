/*
 * Preference screen for one widget's layout choice, editing a WidgetLayoutConfig supplied by the
 * host activity. The layout list is built from every WidgetLayout value; the layout list and the
 * auto-layout switch both write their new value into the config and report it to the listener. The
 * shared-preference keys new_widget_layout and new_widget_autolayout_enabled act as the screen's
 * working values: the layout key is cleared when the preferences are created, the screen is synced
 * from the config, and WidgetLayoutConfig.save later reads both keys back through the static
 * getters. setConfig may come before or after the preferences exist, so syncPreferences runs in
 * both places and does nothing for whatever is still missing.
 */
package com.jb.widget.music.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.jb.widget.music.R;

import app.mediaplayer.WidgetLayout;
import app.settings.BasePreferenceFragment;

public class MusicWidgetConfigFragment extends BasePreferenceFragment {


    /**
     * Supplied by setConfig; the change listeners write into it directly.
     */
    WidgetLayoutConfig config = null;

    interface OnConfigChangedListener {
        void onConfigChanged(WidgetLayoutConfig config);
    }

    /**
     * Optional; notified after each accepted change.
     */
    OnConfigChangedListener listener;

    public static boolean isAutoLayoutEnabled(Context context) {
        // Auto layout counts as enabled when the working key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("new_widget_autolayout_enabled", true);
    }

    public static String getLayoutPreference(Context context) {
        // Returns "auto" when the working key is absent, e.g. right after clearLayoutPreference.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("new_widget_layout", "auto");
    }

    private void clearLayoutPreference() {
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this.requireContext()).edit();
        prefs.remove("new_widget_layout");
        prefs.apply();
    }

    private void syncPreferences()
    {
        // A fragment restored after recreation has no config; the activity replaces it.
        if (config == null) return;
        final SwitchPreference autoLayoutPref =  findPreference("new_widget_autolayout_enabled");
        if (autoLayoutPref != null)
        {
            // These setters also persist the value when the preference is persistent, which is how
            // the working keys read by WidgetLayoutConfig.save receive the config's values.
            autoLayoutPref.setChecked(config.autoLayout);
        }

        final ListPreference layoutPreference = findPreference("new_widget_layout");
        if (layoutPreference != null)
        {
            layoutPreference.setValue(config.layout.getKey());
            layoutPreference.setSummary(config.layout.getTitleRes());
        }
    }


    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Drops the previous working layout before the XML is inflated, so the list has no stored
        // value until syncPreferences sets one from the config.
        clearLayoutPreference();
        // Load the preferences from an XML resource

        addPreferencesFromResource(R.xml.pref_configuration_music);

        final ListPreference preference =  findPreference("new_widget_layout");

        final WidgetLayout[] layouts = WidgetLayout.values();

        // Parallel arrays in enum order: titles[i] is shown and keys[i] is stored.
        String[] titles = new String[layouts.length];
        String[] keys = new String[layouts.length];
        for(int i=0; i < layouts.length; ++i) {
            titles[i] = getString(layouts[i].getTitleRes());
            keys[i] = layouts[i].getKey();
        }

        preference.setEntries(titles);
        preference.setEntryValues(keys);

        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // An unknown key rejects the change by returning false, leaving the stored value
                // as it was.
                final WidgetLayout layout = WidgetLayout.findByKey((String)newValue);
                if (layout != null)
                {

                    preference.setSummary(layout.getTitleRes());
                    MusicWidgetConfigFragment.this.config.layout = layout;
                    if (MusicWidgetConfigFragment.this.listener != null) {
                        MusicWidgetConfigFragment.this.listener.onConfigChanged(MusicWidgetConfigFragment.this.config);
                    }
                    return true;
                }

                return false;
            }
        });

        final SwitchPreference autoLayoutPreference = findPreference("new_widget_autolayout_enabled");
        autoLayoutPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The switch accepts every change; the new state goes into the config and to the
                // listener.
                MusicWidgetConfigFragment.this.config.autoLayout = (boolean)newValue;
                if (MusicWidgetConfigFragment.this.listener != null) {
                    MusicWidgetConfigFragment.this.listener.onConfigChanged( MusicWidgetConfigFragment.this.config);
                }

                return true;
            }
        });

        syncPreferences();

    }

    public void saveLayout()
    {
        // Requires config to be set; save reads the working preference keys rather than the config
        // fields.
        this.config.save(this.requireContext());
    }

    public void setConfig(WidgetLayoutConfig config)
    {

        this.config = config;
        // Syncs now in case the preferences already exist; otherwise onCreatePreferences syncs
        // later.
        this.syncPreferences();
    }

    public void setListener(OnConfigChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
