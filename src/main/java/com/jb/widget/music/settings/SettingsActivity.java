/*
 * Hosts the settings screens: it opens on a header list, builds the detail fragment for a chosen
 * preference key, and starts the tutorial on first launch. On pause it reloads the players, falls
 * back to the default player when the full version is not owned, and refreshes every widget. On
 * resume it rechecks purchases.
 */
package com.jb.widget.music.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.jb.widget.music.MusicWidgetProvider;
import com.jb.widget.music.tutorial.TutorialActivity;

import app.settings.AboutPreferenceFragment;
import app.billing.BillingManager;
import app.mediaplayer.MusicPlayer;
import app.mediaplayer.PlayerContainer;
import app.settings.CustomPlayerSettingsFragment;
import app.settings.HeadersSettingsFragment;
import app.settings.MusicSettingsFragment;
import app.settings.PlayerSettingsFragment;
import app.widget.FragmentPreferenceActivity;

public class SettingsActivity extends FragmentPreferenceActivity {
    @Override
    public Fragment createFragment(String key) {
        switch (key) {
            case "pref_general":
                return new MusicSettingsFragment();
            case "pref_custom_players":
                return new CustomPlayerSettingsFragment();
            case "pref_players":
                return new PlayerSettingsFragment();
            case "pref_about":
                return new AboutPreferenceFragment();
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored state already brings back the fragment manager's saved fragments, so adding
        // the headers again would stack a duplicate.
        if (savedInstanceState == null) {
            this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new HeadersSettingsFragment()).commit();
        }

        // The flag is written right after the tutorial is started, so it appears only once; it is
        // launched without an allowBackButton extra, so back presses are ignored there.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hasShownTutorial", false)) {
            Intent intent = new Intent(this, TutorialActivity.class);
            this.startActivity(intent);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("hasShownTutorial", true).apply();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item leads to back navigation; any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PlayerContainer container = PlayerContainer.getInstance(this);
        if (container != null) {
            container.loadPlayers(this);
        }

        // Without the full version, whatever player was chosen is replaced by the default player
        // from the player settings.
        if (!BillingManager.isFullVersion(this)) {
            MusicPlayer player = PlayerSettingsFragment.getDefaultPlayer(this.getApplicationContext());
            PlayerContainer.getInstance(this.getApplicationContext()).setActivePlayer(this.getApplicationContext(), player);
        }

        // Runs last, so widgets redraw with the player list and active player set just above.
        MusicWidgetProvider.requestUpdateAll(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BillingManager.getInstance().checkPurchases(this);
    }
}
