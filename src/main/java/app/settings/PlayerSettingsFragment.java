/*
 * Keeps the set of enabled player packages and the default player in default SharedPreferences,
 * and builds the screen that edits them. The static helpers treat a missing "enabledplayers" set
 * as every player enabled and a missing "defaultplayer" as the system player package. The screen
 * is built in addPreferences and rebuilt by setupPreferences on each onResume. In the full version
 * the multi-select lists installed players and its stored set is pruned of uninstalled ones; the
 * free version shows only a count and disables the controls. updateDefaultPlayerList fills the
 * default list and makes the resolved default the active player in PlayerContainer.
 */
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
import app.util.SwitchSummaryListener;
import com.jb.widget.music.NotificationListener;
import com.jb.widget.music.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayerSettingsFragment extends PurchaseSettingsFragment {
	/**
	 * Filled on the first addPreferences in the process with the packages from listAvailable. The
	 * parameter of updateDefaultPlayerList has the same name and shadows it.
	 */
	private static Set<String> enabledPlayerKeys = null;

	public static Set<String> getEnabledPlayers(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getStringSet("enabledplayers", null);
	}

	public static MusicPlayer getDefaultPlayer(Context context) {
		String packagename = getDefaultPlayerKey(context);
		return MusicPlayer.fromPackage(packagename);
	}

	/**
	 * Keeps the stored default when it is among the candidates, otherwise falls back to the first
	 * candidate; an empty or null list gives null. Example: stored "b" with candidates [a, b]
	 * gives "b", while candidates [a, c] give a's package. Membership uses MusicPlayer's equals.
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
		return sharedPrefs.getString("defaultplayer", MusicPlayer.findSystemPackage(context));
	}

	/**
	 * True for any package while no set has been stored.
	 */
	public static boolean isPlayerEnabled(Context context, String packagename) {
		return getEnabledPlayers(context) == null || getEnabledPlayers(context).contains(packagename);
	}

	/**
	 * With no stored set, every player counts as enabled: in the full version a set of all
	 * installed players is stored with this change, otherwise nothing is written. With a stored
	 * set, nothing is written unless membership changes.
	 */
	public static void setPlayerEnabled(Context context, String packagename, boolean enabled) {
		Set<String> enabledplayers = getEnabledPlayers(context);
		if (enabledplayers == null) {
			if (!BillingManager.isFullVersion(context)) {
				return;
			}

			enabledplayers = new HashSet<>();
			// Starts from every installed player, which is what the absent set meant, before
			// applying this change.
			for (MusicPlayer p : MusicPlayer.listInstalled(context)) {
				enabledplayers.add(p.getPlayerPackage());
			}
			if (enabled) {
				enabledplayers.add(packagename);
			} else {
				enabledplayers.remove(packagename);
			}
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putStringSet("enabledplayers", enabledplayers);
			editor.apply();
		} else {
			// the set returned by SharedPreferences must not be modified in place
			enabledplayers = new HashSet<>(enabledplayers);
			// Example: disabling a package in the set removes it and writes the set, while
			// disabling one already absent returns without writing.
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
		// Called from both addPreferences and onResume, so it may run more than once. It returns early
		// when isAdded() is false or getActivity() is null.
		if (!isAdded() || getActivity() == null) {
			return;
		}

		// Turning the reset switch off also disables the default-player choice.
		SwitchPreference pref = findPreference("enable_defaultplayer_reset");
		SwitchSummaryListener.bindSwitchPreference(pref, isDefaultPlayerResetEnabled(getActivity()));
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Preference defaultPlayer = findPreference("defaultplayer");
				defaultPlayer.setEnabled((Boolean)newValue);

				return true;
			}
		});

		List<MusicPlayer> players = MusicPlayer.listInstalled(getActivity());

		// null makes the default list come from listAvailable rather than from the enabled set.
		updateDefaultPlayerList(null);

		MultiSelectListPreference prefEnabledPlayers = findPreference("enabledplayers");
		if (BillingManager.isFullVersion(getContext())) {
			CharSequence[] playernames = new CharSequence[players.size()];
			CharSequence[] playervalues = new CharSequence[players.size()];
			for (int i = 0; i < players.size(); i++) {
				playervalues[i] = players.get(i).getPlayerPackage();
				playernames[i] = players.get(i).getPlayerLabel(getActivity());
			}

			Set<String> enabledplayers = getEnabledPlayers(getContext());
			// With no stored set every player counts as enabled, so all installed players are
			// shown checked; nothing is written in this branch.
			if (enabledplayers == null) {
				enabledplayers = new HashSet<>();

				List<MusicPlayer> installed = MusicPlayer.listInstalled(getActivity());
				for (MusicPlayer p : installed) {
					enabledplayers.add(p.getPlayerPackage());
				}
			} else {
				// A copy, so the pruned set differs from the stored one and is written.
				enabledplayers = new HashSet<>(enabledplayers);
				pruneUnavailablePlayers(enabledplayers);
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				sharedPrefs.edit().putStringSet("enabledplayers", enabledplayers).apply();
			}

			prefEnabledPlayers.setEntryValues(playervalues);
			prefEnabledPlayers.setEntries(playernames);
			prefEnabledPlayers.setValues(enabledplayers);
			prefEnabledPlayers.setSummary(String.format(getString(R.string.pref_music_summary_select_enabled_players), "" + enabledplayers.size()));
			prefEnabledPlayers.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The new set is pruned of uninstalled players, and an empty result rejects
					// the change, so this control never saves an empty selection. A value that is
					// not a Set is accepted unchanged.
					if (newValue instanceof Set) {
						Set<String> selectedPlayers = (Set<String>)newValue;
						pruneUnavailablePlayers(selectedPlayers);

						if (selectedPlayers.size() > 0) {
							preference.setSummary(String.format(getString(R.string.pref_music_summary_select_enabled_players), "" + selectedPlayers.size()));
							// The default-player list is rebuilt from the new selection before the
							// preference saves it.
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
			// The free version shows the count of installed players and disables both controls.
			prefEnabledPlayers.setSummary(String.format(getString(R.string.pref_music_summary_select_enabled_players_free_version), "" + players.size()));
			setPreferencesEnabled(false);
		}
	}

	/**
	 * Both preferences must exist in the loaded XML, since the results are used without a null
	 * check.
	 */
	private void setPreferencesEnabled(boolean enabled) {
		findPreference("enabledplayers").setEnabled(enabled);
		findPreference("enable_defaultplayer_reset").setEnabled(enabled);
	}

	/**
	 * Takes the installed players whose package is in enabledPlayerKeys, or uses listAvailable
	 * when it is null. Entries and values are parallel arrays in list order.
	 */
	private void updateDefaultPlayerList(Set<String> enabledPlayerKeys) {
		List<MusicPlayer> availablePlayers;
		if (enabledPlayerKeys == null) {
			availablePlayers = MusicPlayer.listAvailable(getActivity(), false);
		} else {
			availablePlayers = new ArrayList<>();

			List<MusicPlayer> installed = MusicPlayer.listInstalled(getActivity());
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
			defaultplayernames[i] = availablePlayers.get(i).getPlayerLabel(getActivity());
		}

		ListPreference prefDefaultPlayer = findPreference("defaultplayer");
		prefDefaultPlayer.setEntryValues(defaultplayervalues);
		prefDefaultPlayer.setEntries(defaultplayernames);

		// When a key resolves, the list shows and stores it and PlayerContainer switches to that
		// player, so building the screen can change the active player. With no players, nothing is
		// selected.
		String actualPlayerKey = resolveDefaultPlayerKey(getActivity(), availablePlayers);
		if (actualPlayerKey != null){
			prefDefaultPlayer.setSummary(AppIcons.getAppLabelSafe(getActivity(), actualPlayerKey));
			prefDefaultPlayer.setValue(actualPlayerKey);
			PlayerContainer.getInstance(getActivity()).setActivePlayer(getContext(), MusicPlayer.fromPackage(actualPlayerKey));
		}

		// Refuses an unknown package. It also refuses a player that needs metadata updates while
		// the notification listener is off, after calling ensureEnabled, so the user must pick it
		// again once access is granted.
		prefDefaultPlayer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String)newValue;
				MusicPlayer player = MusicPlayer.fromPackage(value);
				if (player == null) {
					return false;
				}

				if (player.supportsMetadataUpdates()
					&& !NotificationListener.isEnabled(getContext())
				) {
					NotificationListener.ensureEnabled(getActivity());
					return false;
				}

				preference.setSummary(AppIcons.getAppLabelSafe(getActivity(), (String)newValue));
				return true;
			}
		});
	}

	/**
	 * Removes in place every key whose player is known but not installed; keys that fromPackage
	 * cannot resolve are kept. Iterating a copy avoids the ConcurrentModificationException that
	 * removing from the iterated set would throw.
	 */
	private void pruneUnavailablePlayers(Set<String> playerKeys) {
		if (playerKeys == null) {
			return;
		}

		Set<String> enabledPlayerCopy = new HashSet<>(playerKeys);

		for (String key : enabledPlayerCopy) {
			MusicPlayer p = MusicPlayer.fromPackage(key);
			if (p != null && !p.isInstalled(getActivity())) {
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

	/**
	 * Rebuilds the lists on each resume, so they follow apps installed or removed meanwhile.
	 */
	@Override
	public void onResume() {
		super.onResume();

		setupPreferences();
	}

	/**
	 * The base class swaps out the purchase block; this then enables the two controls that the
	 * free version disabled.
	 */
	@Override
	public void onPurchased() {
		super.onPurchased();

		setPreferencesEnabled(true);
	}

	@Override
	protected boolean showsTitle() {
		return true;
	}

	/**
	 * Called by PurchaseSettingsFragment.onCreatePreferences before the purchase or full-version
	 * block is added.
	 */
	@Override
	public void addPreferences(Bundle savedInstanceState, String rootKey) {
		if (enabledPlayerKeys == null) {
			enabledPlayerKeys = getAvailablePlayerKeys(getActivity());
		}

		addPreferencesFromResource(R.xml.pref_player_specific);
		setHasOptionsMenu(true);

		setupPreferences();
	}

	@Override
	protected boolean shouldShowThanks() {
		return false;
	}
}
