/*
 * Lets the user bind each custom player slot to an app and choose, per slot, a control mode and
 * which buttons are available. Clicking a slot records its index, key and MusicPlayer in the
 * selection fields, then starts AppSelectionActivity with request code 99. onActivityResult writes
 * the returned package to the MusicPlayer, to the slot's own key and to the enabled-players set.
 * After the screen is built, and after each selection, linkPlayers, updatePreferenceStates and
 * refreshSummaries run in that order, so filled slots move forward before visibility, icons and
 * summaries are computed.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import app.logging.Logger;
import app.mediaplayer.MusicPlayer;
import app.notice.AppIcons;
import com.jb.widget.music.R;
import com.jb.widget.music.settings.AppSelectionActivity;

public class CustomPlayerSettingsFragment extends BasePreferenceFragment {
	/**
	 * Shared by every instance of the fragment. An array index is the slot index, and every key
	 * helper adds one, so index 0 uses keys starting "settings_custom_player1".
	 */
	private final static MusicPlayer[] players = MusicPlayer.customPlayers();

	/**
	 * -1 means no slot is waiting for an app choice. These three fields are saved in onSaveInstanceState and
	 * restored in onCreate.
	 */
	private MusicPlayer selectedPlayer = null;
	private int selectedPlayerIndex = -1;
	private String selectedPreferenceKey = null;

	/**
	 * Looks the preference up by key, so a slot without it in R.xml.pref_player_custom yields
	 * null; setListValue and getSelectedValue accept that.
	 */
	private ListPreference getControlModePreference(int playerIndex) {
		return findPreference(getControlModeKey(playerIndex));
	}

	@SuppressLint("DefaultLocale")
	private static String getPlayerPrefKey(int playerIndex) {
		// Example: index 2 gives "settings_custom_player3". onActivityResult also stores the
		// chosen package under this key.
		return String.format("settings_custom_player%d", playerIndex + 1);
	}

	/**
	 * Maps the slot's stored list string: "all" to 1, "playpause" to 2 and "playpause_next" to 3.
	 * A missing key, "auto" or any other string gives 0. setAvailableButtons performs the reverse
	 * mapping.
	 */
	public static int getAvailableButtons(int playerIndex, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString(getAvailableButtonsKey(playerIndex), null);
		if (value == null) {
			return 0;
		}

		switch (value) {
			case "all":
				return 1;
			case "playpause":
				return 2;
			case "playpause_next":
				return 3;
			case "auto":
				return 0;
		}

		return 0;
	}

	@SuppressLint("DefaultLocale")
	private static String getAvailableButtonsKey(int playerIndex) {
		return String.format("settings_custom_player%d_available_buttons", playerIndex + 1);
	}

	@SuppressLint("DefaultLocale")
	private static String getCategoryKey(int playerIndex) {
		return String.format("settings_custom_player%d_category", playerIndex + 1);
	}

	/**
	 * The mapping crosses over: "mode1" reads as 2 and "mode2" as 1, while "mode3" is 3 and a
	 * missing, "auto" or unknown string is 0. setControlMode uses the same crossing, so
	 * setControlMode(2, ...) stores "mode1", which reads back as 2.
	 */
	public static int getControlMode(int playerIndex, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString(getControlModeKey(playerIndex), null);
		if (value == null) {
			return 0;
		}

		switch (value) {
			case "mode1":
				return 2;
			case "mode2":
				return 1;
			case "mode3":
				return 3;
			case "auto":
				return 0;
		}

		return 0;
	}

	@SuppressLint("DefaultLocale")
	private static String getControlModeKey(int playerIndex) {
		return String.format("settings_custom_player%d_control_mode", playerIndex + 1);
	}

	private static String getSelectedValue(ListPreference preference) {
		if (preference == null) {
			return null;
		}

		return preference.getValue();
	}

	/**
	 * Moves back by one each filled slot that directly follows an empty slot. Example: [empty,
	 * filled, filled] becomes [filled, empty, filled] at i=0, then [filled, filled, empty] at i=1.
	 * A gap of two closes only one step per call: [empty, empty, filled] becomes [empty, filled,
	 * empty].
	 */
	private void linkPlayers() {
		Context context = getContext();
		if (context == null) {
			return;
		}

		for (int i = 0; i < players.length - 1; i++) {
			MusicPlayer p1 = players[i];
			if (p1.getPlayerPackage() != null) {
				continue;
			}

			MusicPlayer p2 = players[i + 1];
			if (p2.getPlayerPackage() == null) {
				continue;
			}

			// The source slot is cleared and saved after the copy, so on the next iteration it
			// counts as empty and can pull from the slot after it.
			p2.copyTo(context, p1);
			p2.reset();
			p2.savePrefs(context);

			// The list choices follow the player: slot i takes the control mode and available
			// buttons shown for slot i+1.
			setListValue(getControlModePreference(i), getSelectedValue(getControlModePreference(i + 1)));
			setListValue(getAvailableButtonsPreference(i), getSelectedValue(getAvailableButtonsPreference(i + 1)));
		}

		for (int i = 0; i< players.length; i++) {
			updatePlayerIcon(i);
			updatePlayerSummary(i);
		}
	}

	/**
	 * Inverse of getAvailableButtons. A mode other than 0 to 3 leaves value null, and putString
	 * with null removes the key, which getAvailableButtons then reads as 0.
	 */
	public static void setAvailableButtons(int mode, int playerIndex, Context context) {
		String value = null;
		switch (mode) {
			case 1:
				value = "all";
				break;
			case 2:
				value = "playpause";
				break;
			case 3:
				value = "playpause_next";
				break;
			case 0:
				value = "auto";
				break;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(getAvailableButtonsKey(playerIndex), value).apply();
	}

	/**
	 * Inverse of getControlMode, including the crossing of 1 and 2. An unknown mode removes the
	 * key, so the slot reads back as 0.
	 */
	public static void setControlMode(int mode, int playerIndex, Context context) {
		String value = null;
		switch (mode) {
			case 2:
				value = "mode1";
				break;
			case 1:
				value = "mode2";
				break;
			case 3:
				value = "mode3";
				break;
			case 0:
				value = "auto";
				break;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(getControlModeKey(playerIndex), value).apply();
	}

	/**
	 * values and valuenames must be parallel arrays, and defaultvalue must be a valid index into
	 * both. The value checked is newval, or the current value when newval is null. A value found
	 * in values only sets the summary. Example: newval equal to values[2] shows valuenames[2] and
	 * leaves saving to the caller. An unknown or missing value is replaced by
	 * values[defaultvalue], with its name as the summary.
	 */
	private void updateListPreference(String prefkey, String newval, String[] values, String[] valuenames, int defaultvalue) {
		ListPreference pref = findPreference(prefkey);
		if (pref == null) {
			return;
		}

		if (newval == null) {
			newval = pref.getValue();
		}

		if (newval != null) {
			boolean found = false;
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(newval)) {
					pref.setSummary(valuenames[i]);
					found = true;
					break;
				}
			}

			if (found) {
				return;
			}

			// Reached when the value matches no entry; the preference is overwritten so it holds a
			// valid choice.
			pref.setValue(values[defaultvalue]);
			pref.setSummary(valuenames[defaultvalue]);
		} else {
			pref.setValue(values[defaultvalue]);
			pref.setSummary(valuenames[defaultvalue]);
		}
	}

	/**
	 * Skips a missing preference. The value, including null, is passed to setValue unchanged.
	 */
	private static void setListValue(ListPreference pref, String value) {
		if (pref == null) {
			return;
		}

		pref.setValue(value);
	}

	private boolean isWarningHidden() {
		SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
		return sharedPrefs.getBoolean("custom_player_hide_warning", false);
	}

	private void showHelpDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_custom_player_help_title)
				.setMessage(R.string.dialog_custom_player_help_message)
				.setPositiveButton(R.string.dialog_custom_player_help_btn_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Yes stores the flag that isWarningHidden reads and hides the warning category at once;
	 * onCreatePreferences then hides it on later visits. No only closes the dialog.
	 */
	private void showHideWarningDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_custom_player_hide_warning_title)
				.setMessage(R.string.dialog_custom_player_hide_warning_message)
				.setPositiveButton(R.string.dialog_custom_player_hide_warning_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
						sharedPrefs.edit().putBoolean("custom_player_hide_warning", true).apply();
						dialog.dismiss();
						Preference pref = findPreference("settings_custom_player_warning_category");
						if (pref != null) {
							pref.setVisible(false);
						}
					}
				})
				.setNegativeButton(R.string.dialog_custom_player_hide_warning_btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Falls back to the generic Android icon when the slot has no package or AppIcons returns no
	 * drawable for it.
	 */
	private void updatePlayerIcon(int playerIndex) {
		if (players[playerIndex].getPlayerPackage() != null) {
			Drawable drawable = AppIcons.getAppIcon(getContext(), players[playerIndex].getPlayerPackage());
			if (drawable != null) {
				getPlayerPreference(playerIndex).setIcon(drawable);
				return;
			}
		}

		getPlayerPreference(playerIndex).setIcon(R.drawable.ic_android_black_24dp);
	}

	private void updateButtonsPreference(int playerIndex, String value) {
		String prefkey = getAvailableButtonsKey(playerIndex);
		String[] buttonValues = getResources().getStringArray(R.array.settings_custom_player_available_buttons_values);
		String[] buttonNames = getResources().getStringArray(R.array.settings_custom_player_available_buttons_names);
		updateListPreference(prefkey,
				value,
				buttonValues,
				buttonNames,
				0);
	}

	private void updateControlModePreference(int playerIndex, String value) {
		String prefkey = getControlModeKey(playerIndex);
		String[] controlValues = getResources().getStringArray(R.array.settings_custom_player_control_mode_values);
		String[] controlNames = getResources().getStringArray(R.array.settings_custom_player_control_mode_names);
		updateListPreference(prefkey,
				value,
				controlValues,
				controlNames,
				0);
	}

	private void updatePreferenceStates() {
		// Starts at 1, so slot 0's category is never passed to setVisible here. Category i gets true when
		// slot i or the slot before it has a package. An empty slot therefore gets true only right
		// after a filled one.
		for (int i = 1; i < players.length; i++) {
			if (players[i].getPlayerPackage() != null || players[i - 1].getPlayerPackage() != null) {
				getCategoryPreference(i).setVisible(true);
			} else {
				getCategoryPreference(i).setVisible(false);
			}
		}

		// A slot's two list preferences are shown only while that slot holds a package.
		for (int i = 0; i < players.length; i++) {
			updatePlayerIcon(i);
			getControlModePreference(i).setVisible(players[i].getPlayerPackage() != null);
			getAvailableButtonsPreference(i).setVisible(players[i].getPlayerPackage() != null);
		}
	}

	private void refreshSummaries() {
		for (int index = 0; index < players.length; index++) {
			updatePlayerSummary(index);
		}
	}

	/**
	 * Uses the app label when the slot has a package and a label comes back, otherwise the default
	 * text. Both list preferences are then checked against their arrays, which resets any unknown
	 * stored value to the first entry.
	 */
	private void updatePlayerSummary(int index) {
		String summary = null;
		if (players[index].getPlayerPackage() != null) {
			summary = players[index].getPlayerLabel(getContext());
		}

		if (summary != null) {
			getPlayerPreference(index).setSummary(summary);
		} else {
			getPlayerPreference(index).setSummary(R.string.settings_custom_player_selection_summary_default);
		}

		updateControlModePreference(index, null);
		updateButtonsPreference(index, null);
	}

	private Preference getPlayerPreference(int playerIndex) {
		return findPreference(getPlayerPrefKey(playerIndex));
	}

	private ListPreference getAvailableButtonsPreference(int playerIndex) {
		return findPreference(getAvailableButtonsKey(playerIndex));
	}

	private PreferenceCategory getCategoryPreference(int playerIndex) {
		return findPreference(getCategoryKey(playerIndex));
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_help) {
			showHelpDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * selectedPlayer is not stored; onCreate rebuilds it from the saved index.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putInt("selectionPlayerIndex", selectedPlayerIndex);
		outState.putString("selectionPreferenceKey", selectedPreferenceKey);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		super.onCreatePreferences(savedInstanceState, rootKey);

		addPreferencesFromResource(R.xml.pref_player_custom);
		setHasOptionsMenu(true);

		for (int i = 0; i < players.length; i++) {
			final Preference pref = getPlayerPreference(i);
			final MusicPlayer player = players[i];

			// A slot whose app is no longer installed is cleared and saved, so the steps below
			// treat it as empty.
			if (player.isInstalled(getContext())) {
				updatePlayerSummary(i);
			} else {
				player.reset();
				player.savePrefs(getContext());
				pref.setSummary(R.string.settings_custom_player_selection_summary_default);
			}

			final int playerIndex = i;
			// The recorded slot must survive until onActivityResult, so the fields are kept in the
			// instance state.
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					selectedPlayer = players[playerIndex];
					selectedPreferenceKey = pref.getKey();
					selectedPlayerIndex = playerIndex;

					Intent i = new Intent(getActivity(), AppSelectionActivity.class);
					// 99 is the request code that onActivityResult checks.
					startActivityForResult(i, 99);
					return true;
				}
			});

			// Updates the summary from the new value before the preference stores it; returning
			// true lets the change be saved.
			getControlModePreference(i).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					updateControlModePreference(playerIndex, (String)newValue);
					return true;
				}
			});

			getAvailableButtonsPreference(i).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					updateButtonsPreference(playerIndex, (String)newValue);
					return true;
				}
			});
		}

		// Once the warning has been dismissed for good, its whole category is hidden; otherwise
		// clicking the warning offers to hide it.
		if (isWarningHidden()) {
			Preference pref = findPreference("settings_custom_player_warning_category");
			if (pref != null) {
				pref.setVisible(false);
			}
		} else {
			Preference pref = findPreference("settings_custom_player_warning");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showHideWarningDialog();
						return true;
					}
				});
			}
		}

		// Slots are moved first, so visibility and summaries reflect the final positions.
		linkPlayers();
		updatePreferenceStates();
		refreshSummaries();
	}

	@Override
	protected boolean showsTitle() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log("onActivityResult");

		if (requestCode != 99) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// Any result other than RESULT_OK, such as backing out of the picker, leaves the slot
		// unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		Context context = getContext();
		// The selection fields are unset when no slot click preceded this result, and then there
		// is no slot to update.
		if (context == null || data == null || data.getExtras() == null || selectedPlayer == null || selectedPlayerIndex < 0) {
			Logger.log("Early exit: context null or selectionPlayer invalid");
			return;
		}

		String selectedAppName = data.getStringExtra("app_label");
		String selectedAppPackageName = data.getStringExtra("app_packagename");
		String oldPackageName = selectedPlayer.getPlayerPackage();

		// reset clears the previous app's settings before the new package is set. A missing
		// package extra gives null and leaves the slot empty.
		selectedPlayer.reset();
		selectedPlayer.setPackageName(selectedAppPackageName);
		selectedPlayer.savePrefs(context);

		if (selectedPreferenceKey != null) {
			Preference pref = findPreference(selectedPreferenceKey);
			if (pref != null) {
				pref.setSummary(selectedAppName == null ? context.getString(R.string.settings_custom_player_selection_summary_default) : selectedAppName);
			}
		}

		SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
		// The package is also written under the slot's own key in getPreferenceManager().getSharedPreferences(). A null package removes
		// that key.
		sharedPrefs.edit().putString(getPlayerPrefKey(selectedPlayerIndex), selectedAppPackageName).apply();

		// A newly chosen app is added to the enabled players. When the slot was emptied, its
		// previous app is disabled and the slot's two list values are cleared.
		if (selectedAppPackageName != null) {
			PlayerSettingsFragment.setPlayerEnabled(context, selectedAppPackageName, true);
		} else {
			if (oldPackageName != null) {
				PlayerSettingsFragment.setPlayerEnabled(context, oldPackageName, false);
				setListValue(getControlModePreference(selectedPlayerIndex), null);
				setListValue(getAvailableButtonsPreference(selectedPlayerIndex), null);
			}
		}

		// The preferences above are already saved. When getContext() or getActivity() is null, only the on-screen
		// refresh is skipped.
		if (getContext() == null || getActivity() == null) {
			return;
		}

		linkPlayers();
		updatePreferenceStates();
		refreshSummaries();
	}

	/**
	 * Restores the selection saved in onSaveInstanceState. A saved index is assumed to be within
	 * players, and -1 leaves selectedPlayer null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			Logger.log("Restoring instance state");

			selectedPlayerIndex = savedInstanceState.getInt("selectionPlayerIndex", -1);
			selectedPreferenceKey = savedInstanceState.getString("selectionPreferenceKey", null);
			selectedPlayer = selectedPlayerIndex >= 0 ? players[selectedPlayerIndex] : null;

			Logger.log("selection player: %s", selectedPlayer);
			Logger.log("selection player index: %d", selectedPlayerIndex);
			Logger.log("selectionPreferenceKey: %s", selectedPreferenceKey);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.help, menu);
	}
}
