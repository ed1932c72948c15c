/*
 * Drives SettingsActivity as the launcher opens it, walking its header screens and checking
 * preferences, dialogs and stored values in both the free and the purchased version. The static
 * helpers launch the activity, find the current fragment in android.R.id.content, open a header
 * and go back. Each helper flushes pending fragment transactions and idles, so the fragment it
 * returns is the one on screen. Purchases are driven through AppStore.setPurchased and
 * BillingManager, and player state is read back through MusicPlayer and PlayerContainer. The
 * remaining tests call the preference classes and their static helpers directly.
 */
package com.jb.widget.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TimePicker;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.jb.widget.components.SeekBarPreference;
import com.jb.widget.components.TimePreference;
import com.jb.widget.music.settings.AppSelectionActivity;
import com.jb.widget.music.settings.SettingsActivity;
import com.jb.widget.music.tutorial.TutorialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.billing.BillingManager;
import app.mediaplayer.MusicPlayer;
import app.mediaplayer.PlayerContainer;
import app.settings.CustomPlayerSettingsFragment;
import app.settings.MusicSettingsFragment;
import app.settings.PlayerSettingsFragment;
import appstore.AppStore;

/** J7 and J13: the settings, opened from the launcher, in the free and the full version. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = Device.app();

    /**
     * Runs after every test so that installs, preferences and the purchase state do not carry into
     * the next test.
     */
    @After
    public void reset() {
        Device.reset();
    }

    /**
     * Uses the package's launch intent so the activity starts as if from the launcher; setup takes
     * it through create, start and resume, and idling runs posted work before callers look at the
     * screen.
     */
    static ActivityController<SettingsActivity> launch() {
        Intent launcher = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, launcher).setup();
        Device.idle();
        return controller;
    }

    /**
     * The current screen is whichever fragment holds android.R.id.content; the cast expects it to
     * be a preference fragment.
     */
    static PreferenceFragmentCompat screen(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a header and returns the screen it opens. */
    static PreferenceFragmentCompat open(SettingsActivity activity, String header) {
        // The click only schedules the fragment change; executing pending transactions makes
        // screen return the new fragment rather than the header list.
        screen(activity).findPreference(header).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        Device.idle();
        return screen(activity);
    }

    static void back(SettingsActivity activity) {
        // Goes back through the dispatcher, then flushes the pop so screen sees the previous
        // fragment again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void headersOpenEachScreen() {
        Device.install("com.android.music", "Music");
        Device.install("org.example.radio", "Radio");
        ActivityController<SettingsActivity> controller = launch();
        SettingsActivity activity = controller.get();
        // A first launch starts the tutorial, and in the free version the header list offers the
        // purchase entry.
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(screen(activity).findPreference("pref_init_purchase"));

        PreferenceFragmentCompat general = open(activity, "pref_general");
        assertTrue(general instanceof MusicSettingsFragment);
        SwitchPreference wifiOnly = general.findPreference("spotify_albumart_wifi_only");
        // The wifi-only switch starts on, and its summary follows each toggle.
        assertTrue(wifiOnly.isChecked());
        assertEquals(app.getString(R.string.pref_music_wifi_only_on), wifiOnly.getSummary());
        wifiOnly.performClick();
        assertEquals(app.getString(R.string.pref_music_wifi_only_off), wifiOnly.getSummary());
        // Transparency starts at 0, and corner correction is hidden in this setup.
        assertEquals("0 of 100", general.findPreference("pref_music_seekbar_albumart_transparency").getSummary());
        assertFalse(general.findPreference("pref_music_album_art_corner_correct").isVisible());
        back(activity);

        PreferenceFragmentCompat players = open(activity, "pref_players");
        // In the free version the enabled-players list is disabled and its summary counts 1
        // player, while the default player is the Music package.
        assertEquals(String.format(app.getString(R.string.pref_music_summary_select_enabled_players_free_version), "1"),
                players.findPreference("enabledplayers").getSummary());
        assertFalse(players.findPreference("enabledplayers").isEnabled());
        assertEquals("com.android.music", ((ListPreference) players.findPreference("defaultplayer")).getValue());
        back(activity);

        PreferenceFragmentCompat custom = open(activity, "pref_custom_players");
        custom.findPreference("settings_custom_player1").performClick();
        // Tapping the first custom player starts AppSelectionActivity for a result; returning a
        // label and package is handled as the picker's reply.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppSelectionActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("app_label", "Radio").putExtra("app_packagename", "org.example.radio"));
        Device.idle();
        // That reply sets the summary, shows the control mode, points CUSTOM1 at the package and
        // reveals only the next slot, player 2 but not player 3.
        assertEquals("Radio", custom.findPreference("settings_custom_player1").getSummary());
        assertTrue(custom.findPreference("settings_custom_player1_control_mode").isVisible());
        assertEquals("org.example.radio", MusicPlayer.CUSTOM1.getPlayerPackage());
        assertTrue(custom.findPreference("settings_custom_player2_category").isVisible());
        assertFalse(custom.findPreference("settings_custom_player3_category").isVisible());
        // The help menu item opens a dialog.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertNotNull(ShadowDialog.getLatestDialog());
        back(activity);

        PreferenceFragmentCompat about = open(activity, "pref_about");
        assertEquals("1.6-Beta2", about.findPreference("version").getSummary());
        about.findPreference("privacy_policy").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        back(activity);

        // Leaving the settings reloads the players; the free version keeps the default player active.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defaultplayer", "org.example.radio").apply();
        controller.pause();
        assertEquals(MusicPlayer.CUSTOM1, PlayerContainer.getInstance(app).getActivePlayer());
        // Cleared so the check sees only what a second launch starts, which should not be the
        // tutorial again.
        shadowOf(app).clearNextStartedActivities();
        assertNull(shadowOf(launch().get()).getNextStartedActivity());
    }

    @Test
    public void fullVersionFollowsTheStore() {
        Device.install("com.android.music", "Music");
        Device.install("com.spotify.music", "Spotify");
        Device.grantNotificationAccess();
        assertFalse(BillingManager.isFullVersion(app));
        ActivityController<SettingsActivity> controller = launch();
        SettingsActivity activity = controller.get();
        // Without a store purchase or a price, tapping purchase leaves the app free and keeps the
        // purchase title on the header.
        screen(activity).findPreference("pref_init_purchase").performClick();
        assertFalse(BillingManager.isFullVersion(app));
        assertNull(BillingManager.getInstance().getPrice());
        assertEquals(app.getString(R.string.pref_purchase_title), screen(activity).findPreference("pref_init_purchase").getTitle());

        // Marks the store purchase; a pause and resume lets the activity pick it up and swap the
        // purchase entry for a thanks entry.
        AppStore.setPurchased(true);
        controller.pause().resume();
        assertTrue(BillingManager.isFullVersion(app));
        assertNull(screen(activity).findPreference("pref_init_purchase"));
        assertNotNull(screen(activity).findPreference("pref_thanks"));
        PreferenceFragmentCompat players = open(activity, "pref_players");
        MultiSelectListPreference enabled = players.findPreference("enabledplayers");
        assertTrue(enabled.isEnabled());
        // Two installed players give two entries and a summary count of 2.
        assertEquals(2, enabled.getEntryValues().length);
        assertEquals(String.format(app.getString(R.string.pref_music_summary_select_enabled_players), "2"), enabled.getSummary());
        controller.pause();

        // The widget starts on the Music player; tapping the app icon moves to the other enabled
        // player.
        int id = Device.placeWidget(250, 110);
        assertEquals(MusicPlayer.ANDROID, PlayerContainer.getInstance(app).getActivePlayer());
        Device.tap(id, R.id.iv_app_icon);
        assertEquals(MusicPlayer.SPOTIFY, PlayerContainer.getInstance(app).getActivePlayer());
    }

    @Test
    public void seekBarPreferenceDialogStepsClampsAndSaves() {
        SettingsActivity activity = launch().get();
        PreferenceFragmentCompat general = open(activity, "pref_general");
        SeekBarPreference transparency = general.findPreference("pref_music_seekbar_transparency");
        transparency.performClick();
        Device.idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // From 99, plus and equals each step up by one, but the value stops at the maximum of 100;
        // minus then gives 99, which OK saves.
        transparency.getSeekBar().setProgress(99);
        dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_PLUS));
        dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_EQUALS));
        assertEquals(100, transparency.getSeekBar().getProgress());
        dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MINUS));
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(99, transparency.getValue());
        assertEquals("99 of 100", transparency.getSummary());
        // A stored value of 99 gives a widget seek-bar alpha of 2.
        assertEquals(2, MusicSettingsFragment.getSeekbarAlpha(app));

        // setValue clamps into 0 to 100: 150 becomes 100 and -5 becomes 0, and isValidValue
        // accepts the same range.
        transparency.setValue(150);
        assertEquals(100, transparency.getValue());
        transparency.setValue(-5);
        assertEquals(0, transparency.getValue());
        assertFalse(transparency.isValidValue(101));
        assertTrue(transparency.isValidValue(100));

        // Without persisting, the value travels in the saved state.
        transparency.setPersistent(false);
        transparency.setValue(40);
        android.os.Bundle state = new android.os.Bundle();
        // The saved bundle holds 40; after setValue(3), restoring brings 40 back even though
        // nothing was written to the preferences.
        transparency.saveHierarchyState(state);
        transparency.setValue(3);
        transparency.restoreHierarchyState(state);
        assertEquals(40, transparency.getValue());
    }

    @Test
    public void timePreferenceDialogKeepsMinutesSinceMidnight() {
        PreferenceFragmentCompat general = open(launch().get(), "pref_general");
        // Created by hand and added to the general screen, so it gets a preference manager to
        // store its value under the given key.
        TimePreference time = new TimePreference(general.requireContext(), null);
        time.setKey("time");
        time.setPositiveButtonText(android.R.string.ok);
        general.getPreferenceScreen().addPreference(time);
        // The value is minutes since midnight: 450 = 7 × 60 + 30, shown as "7:30 am" and opening
        // the picker at 7 and 30.
        time.setValue(450);
        assertEquals("7:30 am", time.getSummary().toString());
        time.performClick();
        Device.idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.edit);
        assertEquals(7, picker.getHour());
        assertEquals(30, picker.getMinute());
        // 23:59 stores 23 × 60 + 59 = 1439 under the key; the valid range ends there, so 1440 is
        // rejected and 0 accepted.
        picker.setHour(23);
        picker.setMinute(59);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(1439, PreferenceManager.getDefaultSharedPreferences(app).getInt("time", 0));
        assertFalse(time.isValidValue(1440));
        assertTrue(time.isValidValue(0));
    }

    @Test
    public void customPlayerModesMapBothWays() {
        // Each pair holds a stored string and its int; mode1 maps to 2 and mode2 to 1, so the two
        // sides do not follow the same order.
        String[][] modes = {{"auto", "0"}, {"mode1", "2"}, {"mode2", "1"}, {"mode3", "3"}};
        String[][] buttons = {{"auto", "0"}, {"all", "1"}, {"playpause", "2"}, {"playpause_next", "3"}};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (String[] mode : modes) {
            // The player index is zero-based: index 2 writes the player3 key and index 0 the
            // player1 key, and each int reads back unchanged.
            CustomPlayerSettingsFragment.setControlMode(Integer.parseInt(mode[1]), 2, app);
            assertEquals(mode[0], prefs.getString("settings_custom_player3_control_mode", null));
            assertEquals(Integer.parseInt(mode[1]), CustomPlayerSettingsFragment.getControlMode(2, app));
        }
        for (String[] button : buttons) {
            CustomPlayerSettingsFragment.setAvailableButtons(Integer.parseInt(button[1]), 0, app);
            assertEquals(button[0], prefs.getString("settings_custom_player1_available_buttons", null));
            assertEquals(Integer.parseInt(button[1]), CustomPlayerSettingsFragment.getAvailableButtons(0, app));
        }
        // An unknown mode removes the value, which reads as automatic.
        CustomPlayerSettingsFragment.setControlMode(9, 2, app);
        assertFalse(prefs.contains("settings_custom_player3_control_mode"));
        prefs.edit().putString("settings_custom_player3_control_mode", "other").apply();
        // An unrecognised stored string also reads as 0, automatic.
        assertEquals(0, CustomPlayerSettingsFragment.getControlMode(2, app));
    }

    @Test
    public void enablingPlayersNeedsTheFullVersionUntilASetIsStored() {
        Device.install("com.android.music", "Music");
        // In the free version the setter stores no set, getEnabledPlayers stays null and the
        // installed Music player counts as enabled.
        PlayerSettingsFragment.setPlayerEnabled(app, "com.spotify.music", false);
        assertNull(PlayerSettingsFragment.getEnabledPlayers(app));
        PlayerSettingsFragment.setPlayerEnabled(app, "com.spotify.music", true);
        assertNull(PlayerSettingsFragment.getEnabledPlayers(app));
        assertTrue(PlayerSettingsFragment.isPlayerEnabled(app, "com.android.music"));

        AppStore.setPurchased(true);
        // checkPurchases picks up the store purchase, after which the setter stores its changes.
        BillingManager.getInstance().checkPurchases(app);
        // Without a stored set, the first change keeps the other installed players enabled.
        PlayerSettingsFragment.setPlayerEnabled(app, "com.spotify.music", true);
        assertTrue(PlayerSettingsFragment.isPlayerEnabled(app, "com.android.music"));
        PlayerSettingsFragment.setPlayerEnabled(app, "com.spotify.music", false);
        // Disabling the other player stores a set holding only Music.
        assertEquals(java.util.Collections.singleton("com.android.music"), PlayerSettingsFragment.getEnabledPlayers(app));
        // With the stored set removed, disabling Music now takes effect.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("enabledplayers").commit();
        PlayerSettingsFragment.setPlayerEnabled(app, "com.android.music", false);
        assertFalse(PlayerSettingsFragment.isPlayerEnabled(app, "com.android.music"));
    }
}
