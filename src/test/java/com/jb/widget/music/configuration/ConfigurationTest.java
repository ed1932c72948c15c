/*
 * Runs the widget configuration activity as a launcher would, binding a widget id and starting the
 * activity with ACTION_APPWIDGET_CONFIGURE, then works its preference fragment and menu. One test
 * follows the save path: the layout is saved only once notification access is granted. The
 * activity then finishes with RESULT_OK, stores the per-widget preferences and broadcasts an
 * update for that id; cancel and a recreated activity are checked as well. The other test checks
 * how WidgetLayoutConfig moves old per-widget layout keys to the new ones.
 */
package com.jb.widget.music.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.jb.widget.music.MusicWidgetProvider;
import com.jb.widget.music.NotificationListener;
import com.jb.widget.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.mediaplayer.WidgetLayout;

/** J6: the widget configuration screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The launcher binds the new widget's id, then starts the configure activity for it. */
    private MusicWidgetConfigurationActivity configure(int widgetId) {
        // Binding needs the shadow's permission first; the activity is then built and taken
        // through setup with the widget id in its intent.
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(widgetId, new ComponentName(app, MusicWidgetProvider.class));
        return Robolectric.buildActivity(MusicWidgetConfigurationActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                .setup().get();
    }

    @Test
    public void saveStoresTheChosenLayoutOnceAccessIsGiven() {
        MusicWidgetConfigurationActivity activity = configure(7);
        // The fragment is found by its container id, and its layout list has one entry per
        // WidgetLayout value.
        MusicWidgetConfigFragment fragment = (MusicWidgetConfigFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.activity_music_widget_configuration);
        ListPreference layouts = fragment.findPreference("new_widget_layout");
        assertEquals(WidgetLayout.values().length, layouts.getEntries().length);
        SwitchPreference auto = fragment.findPreference("new_widget_autolayout_enabled");
        // Auto layout starts checked; clicking it turns it off, which is later stored as false for
        // this widget.
        assertTrue(auto.isChecked());

        auto.performClick();
        assertTrue(layouts.callChangeListener("bar"));
        layouts.setValue("bar");
        // Without notification access, save shows a dialog and keeps the activity open.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        // Access is granted by writing the listener's flattened component name to the secure
        // setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The keys carry the widget id: widget_layout_config_new_7 holds bar, and
        // widget_autolayout_enabled_7 holds false.
        assertEquals("bar", prefs.getString("widget_layout_config_new_7", null));
        assertFalse(prefs.getBoolean("widget_autolayout_enabled_7", true));
        // The first broadcast sent is ACTION_APPWIDGET_UPDATE for widget 7.
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(7, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);

        // Cancel finishes with RESULT_CANCELED.
        MusicWidgetConfigurationActivity cancelled = configure(8);
        shadowOf(cancelled).clickMenuItem(R.id.action_cancel);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // Turning the phone recreates the screen, which still saves.
        MusicWidgetConfigurationActivity turned = Robolectric.buildActivity(MusicWidgetConfigurationActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9))
                .setup().recreate().get();
        // Id 9 is never bound, and the access granted above still holds when it saves.
        shadowOf(turned).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(turned).getResultCode());
    }

    @Test
    public void oldLayoutKeyIsMigrated() {
        // commit writes at once, so the loads below see the old keys.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("widget_layout_config_3", "tower").putString("widget_layout_config_4", "auto")
                .putString("widget_layout_config_5", "unknown").commit();

        // An old layout value is copied to the new key, and the old key is removed.
        assertEquals(WidgetLayout.TOWER, WidgetLayoutConfig.loadLayout(app, 3));
        assertEquals("tower", prefs.getString("widget_layout_config_new_3", null));
        assertFalse(prefs.contains("widget_layout_config_3"));

        // An old value of auto turns auto layout on and leaves STANDARD as the layout, with the
        // old key removed.
        assertTrue(WidgetLayoutConfig.loadAutoLayoutEnabled(app, 4));
        assertFalse(prefs.contains("widget_layout_config_4"));
        assertEquals(WidgetLayout.STANDARD, WidgetLayoutConfig.loadLayout(app, 4));

        // An unknown old value falls back to STANDARD, and its key is removed too.
        assertEquals(WidgetLayout.STANDARD, WidgetLayoutConfig.loadLayout(app, 5));
        assertFalse(prefs.contains("widget_layout_config_5"));
    }
}
