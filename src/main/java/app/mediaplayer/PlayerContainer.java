/*
 * Holds the process-wide list of music players and the active one, and persists the active choice
 * as a package name under "activePlayer" in the "prefs" SharedPreferences. getInstance creates and
 * loads the container on first use, and clear drops it so the next getInstance reloads. With the
 * full version every available player and the stored choice are loaded; otherwise only the
 * configured default player is. trySwitchActivePlayer changes the active player only when the
 * conditions it checks hold.
 */
package app.mediaplayer;

import android.content.Context;
import android.content.SharedPreferences;

import app.billing.BillingManager;
import app.logging.Logger;
import app.settings.PlayerSettingsFragment;

import java.util.ArrayList;

public class PlayerContainer {

    private static PlayerContainer INSTANCE;
    private ArrayList<MusicPlayer> players;
    private MusicPlayer activePlayer;

    private PlayerContainer() {
            players = new ArrayList<>();
            activePlayer = null;
    }

    public static PlayerContainer getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PlayerContainer();
            INSTANCE.loadPlayers(context);
        }
        return INSTANCE;
    }

    public void clear() {
        players.clear();
        // Once the singleton is nulled, the next getInstance creates and loads a fresh container;
        // this instance's list is emptied but its activePlayer is kept.
        INSTANCE = null;
    }

    public MusicPlayer getPlayer(int index) {
        try {
            // An out-of-range index gives null instead of an exception.
            return players.get(index);
        } catch (Exception e) {
            return null;
        }
    }

    public MusicPlayer getActivePlayer() {
        return activePlayer;
    }

    public int indexOfPlayer(MusicPlayer player) {
        return players.indexOf(player);
    }

    public void loadPlayers(final Context context) {
        if (context == null) {
            Logger.log("Couldn't load container, context null");
            return;
        }

        Logger.log("loading player container");
        players.clear();

        // Custom players load their prefs whether or not the full version is present.
        for (MusicPlayer custom : MusicPlayer.customPlayers()) {
            custom.loadPrefs(context);
        }

        if (BillingManager.isFullVersion(context)) {
            players.addAll(MusicPlayer.listAvailable(context, true));

            for (MusicPlayer p : players) {
                p.loadPrefs(context);
            }

            SharedPreferences settings = context.getSharedPreferences("prefs", 0);
            String currentActivePlayer = settings.getString("activePlayer", null);

            if (currentActivePlayer != null) {
                Logger.log("active player: %1$s", currentActivePlayer);
                // If no player matches the stored package, activePlayer becomes null and the
                // stored value is left as it is.
                activePlayer = MusicPlayer.fromPackage(currentActivePlayer);

                if (activePlayer != null) {
                    // A stored player that is now disabled or uninstalled is cleared, and clearing
                    // it also removes the saved key.
                    if (!activePlayer.isEnabled(context) || !activePlayer
                            .isInstalled(context)) {
                        Logger.log("resetting active player");
                        setActivePlayer(context, null);
                    }
                }
            } else {
                Logger.log("active player null");
                activePlayer = null;
            }


        } else {
            MusicPlayer defaultPlayer = PlayerSettingsFragment.getDefaultPlayer(context);

            if (defaultPlayer != null) {
                players.add(defaultPlayer);
                defaultPlayer.loadPrefs(context);
                // The default player is also written back to the preferences as the active one,
                // unlike the detected fallback below.
                setActivePlayer(context, defaultPlayer);
            } else {
                // In this case the player list stays empty while activePlayer may still be set,
                // and nothing is persisted.
                activePlayer = MusicPlayer.detectPlayer(context);
            }
        }
    }

    /**
     * A null context leaves both memory and preferences unchanged; a null player removes the saved
     * key, and apply writes the change asynchronously.
     */
    public void setActivePlayer(Context context, MusicPlayer newActivePlayer) {
        if (context == null) {
            return;
        }
        activePlayer = newActivePlayer;

        Logger.log("saving active player");
        SharedPreferences.Editor editor = context.getSharedPreferences("prefs", 0).edit();
        if (newActivePlayer != null) {
            Logger.log("active player: %1$s", newActivePlayer.packageName);
            editor.putString("activePlayer", newActivePlayer.packageName);
        } else {
            Logger.log("active player null");
            editor.remove("activePlayer");
        }
        editor.apply();
    }

    /**
     * Returns true only when a switch happened: newPlayer must be non-null, the full version must
     * be present and newPlayer must be enabled. With no active player it is taken at once;
     * otherwise it must differ from the current player and report that it is playing. Passing the
     * already-active player returns false.
     */
    public boolean trySwitchActivePlayer(Context context, MusicPlayer newPlayer) {
        if (newPlayer != null) {
            boolean isFullVersion = BillingManager.isFullVersion(context);
            if (isFullVersion && newPlayer.isEnabled(context)) {
                if (activePlayer == null) {
                    setActivePlayer(context, newPlayer);
                    return true;
                }

                if (newPlayer != activePlayer) {
                    Logger.log("New Player: " + newPlayer + ", " + newPlayer.getPlayerPackage());
                        boolean isPlaying = newPlayer
                            .getPlaying();
                        if (isPlaying) {
                            setActivePlayer(context, newPlayer);
                            return true;
                        } else {
                            Logger.log("did not switch player, "
                                    + "because it is not playing");
                        }
                    }
                }
            }
            return false;
    }

    public int getPlayerCount() {
        return players.size();
    }
}
