/*
 * Provides static readers for the music display settings, which turn stored transparency
 * percentages into alpha values and read image options, plus the screen that edits them.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.util.PreferenceUtils;
import app.util.SwitchSummaryListener;
import com.jb.widget.music.R;

public class MusicSettingsFragment extends BasePreferenceFragment {
	public static int getSeekbarAlbumArtTransparency(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getInt("pref_music_seekbar_albumart_transparency", 0);
	}

	/**
	 * Converts the transparency percentage to a 0 to 255 alpha: 0 gives 255, 40 gives (int)(255 ×
	 * 0.6) = 153, and 100 gives 0. The value is not clamped, so it is expected to stay within 0 to
	 * 100.
	 */
	public static int getAlbumArtAlpha(Context context) {
		int t = getSeekbarAlbumArtTransparency(context);

		return (int)(255 * (1.0f - t / 100.0f));
	}

	/**
	 * From API level 31, 100 is always returned and onCreatePreferences disables the matching preference. Below
	 * that, the string is parsed and clamped to 0 to 1000, and an unparsable value yields 100.
	 */
	public static int getAlbumArtCornerCorrection(Context context) {
		if (Build.VERSION.SDK_INT >= 31) {
			return 100;
		}

		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		int newval = 100;
		try {
			// Examples: "250" gives 250, "5000" gives 1000 and "-3" gives 0, while "abc" throws
			// and keeps 100.
			newval = Math.max(0, Math.min(1000, Integer.parseInt(sharedPrefs.getString("pref_music_album_art_corner_correct", "100"))));
		} catch (Exception ex) {}
		return newval;
	}

	public static boolean isSpotifyAlbumArtWifiOnly(Context context) {
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean("spotify_albumart_wifi_only", true);
	}

	public static int getSeekbarTransparency(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getInt("pref_music_seekbar_transparency", 0);
	}

	/**
	 * Same formula as getAlbumArtAlpha, applied to the seekbar transparency.
	 */
	public static int getSeekbarAlpha(Context context) {
		int t = getSeekbarTransparency(context);

		return (int)(255 * (1.0f - t / 100.0f));
	}

	@Override
	protected boolean showsTitle() {
		return true;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.pref_music);
		setHasOptionsMenu(true);

		SwitchPreference wifiOnlyPref = findPreference("spotify_albumart_wifi_only");
		// Binds the switch to the stored value, read with the same default of true.
		SwitchSummaryListener.bindSwitchPreference(wifiOnlyPref, isSpotifyAlbumArtWifiOnly(getActivity()));

		// Matches getAlbumArtCornerCorrection, which ignores this setting from API level 31.
		if (Build.VERSION.SDK_INT >= 31) {
			PreferenceUtils.disablePreference(this, "pref_music_album_art_corner_correct");
		}
	}
}
