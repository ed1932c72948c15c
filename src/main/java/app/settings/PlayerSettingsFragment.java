package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.billing.BillingManager;
import app.mediaplayer.MusicPlayer;
import app.mediaplayer.PlayerContainer;
import app.notice.AppIcons;
import app.util2.SwitchSummaryListener;
import com.jb.widget.music.NotificationListener;
import com.jb.widget.music.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayerSettingsFragment extends PurchaseSettingsFragment {
	private static Set<String> enabledPlayerKeys = null;

	/**
	 * A null result means no set was ever stored. isPlayerEnabled treats that as every player
	 * being enabled.
	 */
	public static Set<String> getEnabledPlayers(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getStringSet("enabledplayers", null);
	}

	public static MusicPlayer getDefaultPlayer(Context context) {
		String packagename = getDefaultPlayerKey(context);
		return MusicPlayer.fromPackage(packagename);
	}

	/**
	 * Returns the stored default when it is among the candidates, otherwise the first candidate's
	 * package. Returns null for a null or empty list.
	 */
	private static String resolveDefaultPlayerKey(Context c, List<MusicPlayer> candidates) {
		if (candidates == null || candidates.size() == 0) {
			return null;
		}

		String defaultValue = getDefaultPlayerKey(c);
		MusicPlayer defaultPlayer = MusicPlayer.fromPackage(defaultValue);
		MusicPlayer candidate = defaultPlayer != null && candidates.contains(defaultPlayer) ? defaultPlayer : null;

		if (candidate == null) {
			return candidates.get(0).getPlayerPackage();
		}

		return defaultValue;
	}

	public static String getDefaultPlayerKey(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Without a stored choice, the default comes from MusicPlayer.findSystemPackage.
		return sharedPrefs.getString("defaultplayer", MusicPlayer.findSystemPackage(context));
	}

	public static boolean isPlayerEnabled(Context context, String packagename) {
		return getEnabledPlayers(context) == null || getEnabledPlayers(context).contains(packagename);
	}

	/**
	 * With no stored set, disabling does nothing, and enabling works only in the full version.
	 * Enabling stores a set holding just this package, so every other player then reads as
	 * disabled. With a stored set, nothing is written unless membership changes.
	 */
	public static void setPlayerEnabled(Context context, String packagename, boolean enabled) {
		Set<String> enabledplayers = getEnabledPlayers(context);
		if (enabledplayers == null) {
			if (!enabled) {
				return;
			}

			if (!BillingManager.isFullVersion(context)) {
				return;
			}

			enabledplayers = new HashSet<>();
			enabledplayers.add(packagename);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putStringSet("enabledplayers", enabledplayers);
			editor.apply();
		} else {
			// the set returned by SharedPreferences must not be modified in place
			enabledplayers = new HashSet<>(enabledplayers);
			if (enabledplayers.contains(packagename) && !enabled) {
				enabledplayers.remove(packagename);
			} else if (!enabledplayers.contains(packagename) && enabled) {
				enabledplayers.add(packagename);
			} else {
				return;
			}

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putStringSet("enabledplayers", enabledplayers);
			editor.apply();
		}
	}

	private void setupPreferences() {
		// Called from both addPreferences and R0, so it may run more than once. It returns early
		// when g0() is false or r() is null.
		if (!g0() || r() == null) {
			return;
		}

		SwitchPreference pref = (SwitchPreference)i("enable_defaultplayer_reset");
		SwitchSummaryListener.bindSwitchPreference(pref, isDefaultPlayerResetEnabled(r()));
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Preference defaultPlayer = i("defaultplayer");
				defaultPlayer.l0((Boolean)newValue);

				return true;
			}
		});

		List<MusicPlayer> players = MusicPlayer.listInstalled(r());

		updateDefaultPlayerList(null);

		MultiSelectListPreference prefEnabledPlayers = (MultiSelectListPreference)i("enabledplayers");
		if (BillingManager.isFullVersion(y())) {
			CharSequence[] playernames = new CharSequence[players.size()];
			CharSequence[] playervalues = new CharSequence[players.size()];
			for (int i = 0; i < players.size(); i++) {
				playervalues[i] = players.get(i).getPlayerPackage();
				playernames[i] = players.get(i).getPlayerLabel(r());
			}

			// Without a stored set, every installed player is preselected but nothing is written.
			// A stored set is pruned of uninstalled players and written back.
			Set<String> enabledplayers = getEnabledPlayers(y());
			if (enabledplayers == null) {
				enabledplayers = new HashSet<>();

				List<MusicPlayer> installed = MusicPlayer.listInstalled(r());
				for (MusicPlayer p : installed) {
					enabledplayers.add(p.getPlayerPackage());
				}
			} else {
				pruneUnavailablePlayers(enabledplayers);
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(y());
				sharedPrefs.edit().putStringSet("enabledplayers", enabledplayers).apply();
			}

			prefEnabledPlayers.R0(playervalues);
			prefEnabledPlayers.Q0(playernames);
			prefEnabledPlayers.setValues(enabledplayers);
			prefEnabledPlayers.w0(String.format(Z(R.string.pref_music_summary_select_enabled_players), "" + enabledplayers.size()));
			prefEnabledPlayers.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// pruneUnavailablePlayers edits the incoming set in place, so the pruned set
					// is the one saved. Returning false for an empty selection keeps the previous
					// value.
					if (newValue instanceof Set) {
						Set<String> selectedPlayers = (Set<String>)newValue;
						pruneUnavailablePlayers(selectedPlayers);

						if (selectedPlayers.size() > 0) {
							preference.w0(String.format(Z(R.string.pref_music_summary_select_enabled_players), "" + selectedPlayers.size()));
							updateDefaultPlayerList(selectedPlayers);

							return true;
						} else {
							return false;
						}
					}
					return true;
				}
			});
			setPreferencesEnabled(true);
		} else {
			prefEnabledPlayers.w0(String.format(Z(R.string.pref_music_summary_select_enabled_players_free_version), "" + players.size()));
			setPreferencesEnabled(false);
		}
	}

	private void setPreferencesEnabled(boolean enabled) {
		i("enabledplayers").l0(enabled);
		i("enable_defaultplayer_reset").l0(enabled);
	}

	private void updateDefaultPlayerList(Set<String> enabledPlayerKeys) {
		List<MusicPlayer> availablePlayers;
		// A null set lists players from listAvailable. Otherwise the list holds only installed
		// players whose package is in the set.
		if (enabledPlayerKeys == null) {
			availablePlayers = MusicPlayer.listAvailable(r(), false);
		} else {
			availablePlayers = new ArrayList<>();

			List<MusicPlayer> installed = MusicPlayer.listInstalled(r());
			for (MusicPlayer p : installed) {
				if (enabledPlayerKeys.contains(p.getPlayerPackage())) {
					availablePlayers.add(p);
				}
			}
		}

		CharSequence[] defaultplayernames = new CharSequence[availablePlayers.size()];
		CharSequence[] defaultplayervalues = new CharSequence[availablePlayers.size()];
		for (int i = 0; i < availablePlayers.size(); i++) {
			defaultplayervalues[i] = availablePlayers.get(i).getPlayerPackage();
			defaultplayernames[i] = availablePlayers.get(i).getPlayerLabel(r());
		}

		ListPreference prefDefaultPlayer = (ListPreference)i("defaultplayer");
		prefDefaultPlayer.U0(defaultplayervalues);
		prefDefaultPlayer.T0(defaultplayernames);

		String actualPlayerKey = resolveDefaultPlayerKey(r(), availablePlayers);
		if (actualPlayerKey != null){
			prefDefaultPlayer.w0(AppIcons.getAppLabelSafe(r(), actualPlayerKey));
			prefDefaultPlayer.V0(actualPlayerKey);
			// Each rebuild of the list also makes the resolved default the active player in
			// PlayerContainer.
			PlayerContainer.getInstance(r()).setActivePlayer(y(), MusicPlayer.fromPackage(actualPlayerKey));
		}

		prefDefaultPlayer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String)newValue;
				MusicPlayer player = MusicPlayer.fromPackage(value);
				if (player == null) {
					return false;
				}

				// A player that supports metadata updates needs the notification listener. The
				// change is rejected and ensureEnabled is called, so the user has to pick again.
				if (player.supportsMetadataUpdates()
					&& !NotificationListener.isEnabled(y())
				) {
					NotificationListener.ensureEnabled(r());
					return false;
				}

				preference.w0(AppIcons.getAppLabelSafe(r(), (String)newValue));
				return true;
			}
		});
	}

	/**
	 * Removes only keys that map to a known MusicPlayer that is not installed; unknown keys are
	 * kept. The loop iterates a copy so the set can be changed inside it.
	 */
	private void pruneUnavailablePlayers(Set<String> playerKeys) {
		if (playerKeys == null) {
			return;
		}

		Set<String> enabledPlayerCopy = new HashSet<>(playerKeys);

		for (String key : enabledPlayerCopy) {
			MusicPlayer p = MusicPlayer.fromPackage(key);
			if (p != null && !p.isInstalled(r())) {
				playerKeys.remove(key);
			}
		}
	}

	private static Set<String> getAvailablePlayerKeys(Context context) {
		Set<String> set = new HashSet<>();
		for (MusicPlayer player : MusicPlayer.listAvailable(context, false)) {
			set.add(player.getPlayerPackage());
		}
		return set;
	}

	public static boolean isDefaultPlayerResetEnabled(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean("enable_defaultplayer_reset", true);
	}

	@Override
	public void R0() {
		super.R0();

		setupPreferences();
	}

	@Override
	public void onPurchased() {
		// super.onPurchased shows the full-version entries, and then these two preferences are
		// enabled.
		super.onPurchased();

		setPreferencesEnabled(true);
	}

	@Override
	protected boolean isDarkTheme() {
		return true;
	}

	@Override
	public void addPreferences(Bundle savedInstanceState, String rootKey) {
		if (enabledPlayerKeys == null) {
			enabledPlayerKeys = getAvailablePlayerKeys(r());
		}

		V1(R.xml.pref_player_specific);
		G1(true);

		setupPreferences();
	}

	@Override
	protected boolean shouldShowThanks() {
		return false;
	}
}
