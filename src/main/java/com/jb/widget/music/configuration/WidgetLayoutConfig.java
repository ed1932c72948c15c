/*
 * Per-widget layout settings loaded from and saved to default shared preferences, keyed by widget
 * id. Loading first checks a legacy per-widget key: "auto" there turns auto layout on, any other
 * legacy value is migrated into the new layout key, and the legacy key is removed. save does not
 * write this object's fields; it copies the configuration screen's working preferences under this
 * widget's keys.
 */
package com.jb.widget.music.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.mediaplayer.WidgetLayout;

public class WidgetLayoutConfig {

    int appWidgetId = -1;
    boolean autoLayout = false;
    WidgetLayout layout = null;

    public WidgetLayoutConfig(final int appWidgetId, final Context context) {
        this.appWidgetId = appWidgetId;
        this.load(context);
    }

    private static void removeLegacyLayout(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.remove("widget_layout_config_" + appWidgetId);
        prefs.apply();
    }

    private static String getLegacyLayout(Context context, int appWidgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("widget_layout_config_" + appWidgetId, null);
    }

    /**
     * With no legacy value or a legacy "auto", the new key is read with STANDARD as its default.
     */
    public static WidgetLayout loadLayout(Context context, int appWidgetId) {
        final String legacyLayout = getLegacyLayout(context, appWidgetId);

        if (legacyLayout == null || legacyLayout.equals("auto")) {

            return WidgetLayout.fromKey(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("widget_layout_config_new_" + appWidgetId, WidgetLayout.STANDARD.getKey()));
        }
        else
        {
            // A non-auto legacy value is migrated: a known key is copied to the new key, while an
            // unknown one is dropped and STANDARD is returned.
            removeLegacyLayout(context, appWidgetId);
            final WidgetLayout layout = WidgetLayout.fromKey(legacyLayout);
            if (layout != null) {
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                prefs.putString("widget_layout_config_new_" + appWidgetId, layout.getKey());
                prefs.apply();
                removeLegacyLayout(context, appWidgetId);
                return layout;
            }
            else {
                return WidgetLayout.STANDARD;
            }
        }
    }

    public static boolean loadAutoLayoutEnabled(Context context, int appWidgetId) {
        final String legacyLayout = getLegacyLayout(context, appWidgetId);

        if (legacyLayout != null && legacyLayout.equals("auto")) {

            removeLegacyLayout(context, appWidgetId);
            return true;
        }
        else
        {
            // Auto layout defaults to on when neither key exists for this widget.
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("widget_autolayout_enabled_" + appWidgetId, true);
        }

    }

    public void load(Context context)
    {
        // Order matters for legacy data: reading auto layout first removes a legacy "auto", so
        // loadLayout then finds no legacy value and reads the new key.
        this.autoLayout = loadAutoLayoutEnabled(context, appWidgetId);
        this.layout = loadLayout(context, appWidgetId);
    }

    public void save(Context context)
    {

        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Values come from the configuration screen's working keys, so they must already hold the
        // screen's state; the widget id only selects the target keys.
        prefs.putString("widget_layout_config_new_" + appWidgetId, MusicWidgetConfigFragment.getLayoutPreference(context));
        prefs.putBoolean("widget_autolayout_enabled_" + appWidgetId, MusicWidgetConfigFragment.isAutoLayoutEnabled((context)));

        prefs.apply();
    }
}
