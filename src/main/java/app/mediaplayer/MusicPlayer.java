/*
 * Each constant tracks one media app's now-playing state (title, subtitle, track id, album art,
 * play state) and sends it playback commands. State arrives in three ways: broadcast intents
 * through applyIntent, posted notifications through checkNotificationChange, and SharedPreferences
 * through loadPrefs and savePrefs. checkNotificationChange prefers an active media session
 * controller and falls back to the notification's own text, actions and icon. Commands go through
 * session transport controls when the session mode allows it and a controller is found; otherwise
 * they go as media key broadcasts or notification actions, and togglePlayPause finally launches
 * the app. Enum constants are single instances, so every caller shares and mutates the same
 * fields; static helpers map intents and package names back to constants and pick the device's
 * stock player.
 */
package app.mediaplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import com.jb.widget.music.NotificationListener;

import app.notice.AppIcons;
import app.notice.BitmapCache;
import app.notice.NotificationImages;
import app.settings.CustomPlayerSettingsFragment;
import app.settings.PlayerSettingsFragment;
import app.logging.Logger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Each constant binds a package name that is matched as a prefix against intent actions and
 * package names. A constant may also carry a notification mode, a session mode or a manufacturer.
 * The CUSTOM slots start with no package and get one from loadPrefs or copyTo.
 */
public enum MusicPlayer {

    ANDROID("com.android.music"),
    HTC("com.htc.music", "HTC"),
    LAST_FM("fm.last.android"),
    ANDROID_SEC("com.sec.android.app.music"),
    AMAZON("com.amazon.mp3"),
    MIUI("com.miui.player"),
    SONY("com.sonyericsson.music", "SONY"),
    SAMSUNG("com.samsung.sec.android.MusicPlayer", "Samsung"),
    HUAWEI("com.android.mediacenter", "Huawei"),
    APOLLO("com.andrew.apollo"),
    SPOTIFY("com.spotify.music"),
    YATSE("org.leetzone.android.yatsewidget"),
    POWERAMP("com.maxmpz.audioplayer"),
    PLAY_MUSIC("com.google.android.music"),
    YOUTUBE_MUSIC("com.google.android.apps.youtube.music"),
    SOUNDCLOUD("com.soundcloud.android"),
    /**
     * Session mode 3 is neither 0, 1 nor 2. hasMediaSession is therefore false, and
     * needsNotificationActions is false unless notificationOnly is set, so commands go out as
     * media key broadcasts.
     */
    AUDIBLE("com.audible.application", 1, 3),
    BANDCAMP("com.bandcamp.android"),
    DEEZER("deezer.android.app"),
    TIDAL("com.aspiro.tidal"),
    APPLE_MUSIC("com.apple.android.music"),
    MUSICOLET("in.krosbits.musicolet"),
    GONEMAD("gonemad.gmmp"),
    IDAGIO("com.idagio.app"),
    QUOBUZ("com.qobuz.music"),
    /**
     * Notification mode 2 makes isNotificationMode false, and the two-argument constructor keeps
     * session mode 2.
     */
    PODCAST_ADDICT("com.bambuna.podcastaddict", 2),
    RADIONATOR("com.av.android.radionator", 2),
    PHONOGRAPH("com.kabouzeid.gramophone"),
    VRADIO("com.ilv.vradio", 2, 3),
    BLINKIST("com.blinkslabs.blinkist.android"),
    POCKETCASTS("au.com.shiftyjelly.pocketcasts"),
    GOOGLE_PODCASTS("com.google.android.apps.podcasts", 2),
    VLC("org.videolan.vlc"),
    /**
     * Session mode 1 turns off the session path and makes needsNotificationActions true.
     * togglePlayPause therefore fires notification actions, while the skip methods send media
     * keys.
     */
    SIMPLE_RADIO("com.streema.simpleradio", 2, 1),
    TUNEIN_RADIO("tunein.player", 2),
    /**
     * A null package makes fromPackage skip the slot until loadPrefs or copyTo gives it one.
     * Because the slots are declared after the built-in players, a built-in with the same package
     * prefix always matches first.
     */
    CUSTOM1(null),
    CUSTOM2(null),
    CUSTOM3(null),
    CUSTOM4(null),
    CUSTOM5(null);

    /**
     * Only YATSE intents yield anything but SONG; readMediaType returns SONG for every other
     * player.
     */
    public static enum MediaType {
        MOVIE, SONG, EPISODE, TV_CHANNEL, UNKNOWN
    }

    // Metadata
    String packageName;
    /**
     * hasTrackChanged moves trackId into previousTrackId before storing a new id.
     * checkNotificationChange does the same, then compares the two to detect a new track.
     */
    String title, subtitle, trackId, previousTrackId;
    /**
     * baseUri is taken from a generic intent's base_uri extra and kept across later intents until
     * reset. loadGenericDetails queries it for the track row.
     */
    Uri baseUri, albumArtUri;
    /**
     * getFallbackIcon caches fallbackIcon, but only when the app's own icon loads.
     */
    Bitmap albumArt, fallbackIcon;
    /**
     * applyIntent sets mediaType just before loadMediaDetails, whose YATSE branch switches on it.
     */
    MediaType mediaType;

    /* Notification modes
    * 0 and 1 count as notification mode
    * A custom player in mode 0 switches to 2 when its notification has at most one action
    */
    private int notificationMode;

    /* Session modes
    *  0 and 2: use the media session
    *  1: use notification actions */
    private int sessionMode;

    // True if the player is playing
    boolean isPlaying = false;

    // Set while notification updates find no media session
    boolean notificationOnly = false;

    // Set when the album art changed and has to be saved to the cache
    boolean artNeedsSave = false;

    // Notification
    NotificationActions notificationActions;
    /**
     * detectPlayer compares this field, lowercased, as a prefix of the lowercased
     * Build.MANUFACTURER.
     */
    String manufacturer;

    private boolean isCustom() {
        // The constructor asks too, before the constants are assigned, so the name is compared.
        return name().startsWith("CUSTOM");
    }

    /**
     * Custom slots get session mode 0 and notification mode 0; the others get 2 and 1. For
     * example, ANDROID ends with sessionMode 2 and notificationMode 1, and CUSTOM1 with 0 and 0.
     */
    MusicPlayer(String packageName) {
        sessionMode = (isCustom() ? 0 : 2);
        notificationMode = (isCustom() ? 0 : 1);
        notificationActions = new NotificationActions();
        albumArtUri = null;
        this.packageName = packageName;
        manufacturer = null;
    }

    /**
     * Keeps session mode 2 and takes the notification mode as given.
     */
    MusicPlayer(String packageName, int notificationMode) {
        this.packageName = packageName;
        sessionMode = 2;
        notificationActions = new NotificationActions();
        albumArtUri = null;
        manufacturer = null;
        this.notificationMode = notificationMode;
    }

    /**
     * Both modes come from the constant's arguments, as for AUDIBLE (1, 3).
     */
    MusicPlayer(String packageName, int notificationMode, int sessionMode) {
        this.packageName = packageName;
        this.sessionMode = sessionMode;
        notificationActions = new NotificationActions();
        albumArtUri = null;
        manufacturer = null;
        this.notificationMode = notificationMode;
    }

    /**
     * For manufacturer players. Modes default to session 2 and notification 1, as in the
     * one-argument constructor for built-ins.
     */
    MusicPlayer(String packageName, String manufacturer) {
        sessionMode = 2;
        notificationMode = 1;
        notificationActions = new NotificationActions();
        albumArtUri = null;
        this.packageName = packageName;
        this.manufacturer = manufacturer;
    }

    /**
     * Called only for custom slots. Mode 0 drops to 2 when the notification has no action array or
     * exactly one action, which makes isNotificationMode false. A non-null empty array does not
     * trigger the change. Nothing here raises the mode again; only reset or loadPrefs restores it.
     */
    private void updateNotificationMode(Notification notification) {
        if (notification == null) return;

        if (notificationMode == 0) {
            if (notification.actions == null || notification.actions.length == 1) {
                notificationMode = 2;
            }
        }
    }

    private void setAlbumArtFromId(long albumId) {
        updateAlbumArtUri(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId));
        Logger.log("album art uri: %s", albumArtUri);
    }

    /**
     * Reloads title, subtitle and art from an intent, using per-app extras or a content provider,
     * then persists the result.
     */
    private void loadMediaDetails(Context context, Intent intent) {
        Logger.log("load media details: %s", intent.toString());
        // hasTrackChanged comes first so it always runs and records the new id. The base-uri test
        // then forces a reload for non-YATSE players until a base uri is known. Branches that
        // never set baseUri (Play Music, Amazon, HTC with an album id) therefore reload on every
        // metadata intent.
        if (hasTrackChanged(intent) || (this != MusicPlayer.YATSE && baseUri == null)) { // try to query metadata for a base uri
            Logger.log("new track");
            String title = null;
            String artist = null;
            String album = null;
            String year = null;
            // Cleared directly rather than through updateAlbumArtUri, so artNeedsSave is not set
            // and any bitmap in albumArt stays.
            albumArtUri = null;

            if (this == YATSE) {
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        Logger.log("yatse extra " + key + ":" + intent.getStringExtra(key));
                    }
                }

                // MOVIE, EPISODE and TV_CHANNEL write title and subtitle directly. SONG goes
                // through setTrackInfo, which fills gaps from album and year when title or artist
                // is missing.
                switch (mediaType) {
                    case MOVIE:
                        this.title = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_TITLE");
                        subtitle = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_GENRE");
                        break;
                    case SONG:
                        artist = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_ARTIST");
                        album = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_ALBUM");
                        title = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_TITLE");
                        setTrackInfo(title, artist, album, year);
                        break;
                    case EPISODE:
                        this.title = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_TITLE");
                        subtitle = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_SHOW_TITLE");
                        break;
                    case TV_CHANNEL:
                        this.title = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_TITLE");
                        subtitle = "Live-TV";
                        break;
                    case UNKNOWN:
                        title = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_TITLE");
                        // Fall back to the track id when no title is given
                        this.title = title != null ? title : this.trackId;
                        subtitle = null;
                        break;

                }

                // The thumbnail is assigned directly, bypassing updateAlbumArtUri, so a missing
                // thumbnail clears the URI without flagging a save.
                String artUri = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_THUMBNAIL");
                if (artUri != null) albumArtUri = Uri.parse(artUri);
                else albumArtUri = null;
            } else if (this == PLAY_MUSIC) {
                loadPlayMusicDetails(context, intent);
            } else if (this == AMAZON) {
                artist = intent.getStringExtra("com.amazon.mp3.artist");
                album = intent.getStringExtra("com.amazon.mp3.album");
                title = intent.getStringExtra("com.amazon.mp3.track");
                setTrackInfo(title, artist, album, year);
            } else if (this == HTC) {
                artist = intent.getStringExtra("artist");
                album = intent.getStringExtra("album");
                title = intent.getStringExtra("track");
                // Extra absent reads as -1. Only ids above zero count, so 0 also falls back to the
                // generic path, which re-reads the same track, artist and album keys.
                long albumId = intent.getIntExtra("albumid", -1);
                setTrackInfo(title, artist, album, year);
                if (albumId > 0) {
                    setAlbumArtFromId(albumId);
                } else { // fallback
                    Logger.log("No HTC album id, fallback");
                    loadGenericDetails(context, intent);
                }
            } else {
                loadGenericDetails(context, intent);
            }

            // Runs after every reload, so the stored title, subtitle, art URI and track id follow
            // the latest intent.
            savePrefs(context);
        }
    }

    /**
     * Looks up the song by trackId in the Play Music provider. Any exception, including a null or
     * non-numeric trackId failing Long.parseLong, is caught after printing its stack trace;
     * setTrackInfo then never runs, and the title and subtitle stay as they were.
     */
    private void loadPlayMusicDetails(Context context, Intent intent) {
        String title = null;
        String artist = null;
        String album = null;
        String year = null;
        String[] projection = new String[]{"title", "artist", "album", "year", "album_id", "AlbumArtLocation", "_id"};
        Uri contentUri = Uri.parse("content://com.google.android.music.MusicContent/audio");
        Logger.log("gmusic uri: %s", contentUri.toString());

        try {
            Uri uri = ContentUris.withAppendedId(contentUri, Long.parseLong(trackId));
            Logger.log("querying for play music song details");
            Cursor cur = context.getContentResolver().query(uri, projection, null, null, null);
            long yearInt = 0;
            if (cur != null && cur.moveToFirst()) {
                int titleCol = cur.getColumnIndex("title");
                int artistCol = cur.getColumnIndex("artist");
                int albumCol = cur.getColumnIndex("album");
                int yearCol = cur.getColumnIndex("year");
                int artCol = cur.getColumnIndex("AlbumArtLocation");
                title = cur.getString(titleCol);
                artist = cur.getString(artistCol);
                album = cur.getString(albumCol);
                yearInt = cur.getLong(yearCol);
                String artLocation = cur.getString(artCol);
                cur.close();
                Logger.log("play music song: %s", title);
                Logger.log("play music album art location: %s", artLocation);
                // A location of the form "mediastore:17" keeps the text after the first colon,
                // giving albumart/17 in the media store. Any other location is used as a URI only
                // while the notification listener is disabled; with it enabled, the URI is set to
                // null. An empty location leaves the null set earlier by loadMediaDetails.
                if (artLocation != null && artLocation.length() > 0) {
                    if (artLocation.startsWith("mediastore:")) {
                        long albumId = Long.parseLong(artLocation.substring(artLocation.indexOf(":") + 1));
                        updateAlbumArtUri(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId));
                        Logger.log("album art uri: %s", albumArtUri);
                    } else if (!NotificationListener.isEnabled(context)) {
                        updateAlbumArtUri(Uri.parse(artLocation));
                    } else {
                        albumArtUri = null;
                    }
                }
            } else { // No results from the content provider
                if (cur != null) cur.close();
                Logger.log("empty play music cursor");
            }

            setTrackInfo(title, artist, album, yearInt > 0 ? yearInt + "" : year);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes track, artist and album from extras, then lets a provider row at baseUri replace them,
     * null values included, whenever the row has a title column.
     */
    private void loadGenericDetails(Context context, Intent intent) {
        String title = null;
        String artist = null;
        String album = null;
        String year = null;

        if (hasNonEmptyExtra(intent, "track")) title = intent.getStringExtra("track");

        if (hasNonEmptyExtra(intent, "artist")) artist = intent.getStringExtra("artist");

        if (hasNonEmptyExtra(intent, "album")) album = intent.getStringExtra("album");

        // A new base_uri extra replaces the stored one; without it, a base uri from an earlier
        // intent is still queried.
        String newBaseUri = intent.getStringExtra("base_uri");
        if (newBaseUri != null) baseUri = Uri.parse(newBaseUri);
        if (baseUri != null) {
            String[] projection = new String[]{"title", "artist", "album", "year", "album_id"};
            Cursor cur = context.getContentResolver().query(baseUri, projection, "_id= ?", new String[]{trackId}, null);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                // Check if the query returned extra information, or just the base uri
                if (cur.getColumnIndex("title") != -1) {
                    title = cur.getString(cur.getColumnIndexOrThrow("title"));
                    artist = cur.getString(cur.getColumnIndexOrThrow("artist"));
                    album = cur.getString(cur.getColumnIndexOrThrow("album"));
                    year = cur.getString(cur.getColumnIndexOrThrow("year"));
                }
                // An album_id column is used even when the row carries no title, so art can come
                // from a base uri that returns only ids.
                int albumColumnIndex = cur.getColumnIndex("album_id");
                if (albumColumnIndex != -1)
                    setAlbumArtFromId(cur.getLong(albumColumnIndex));
            } else Logger.log("cursor null or zero size");
            if (cur != null) cur.close();
        }

        setTrackInfo(title, artist, album, year);
    }


    /**
     * Rejects a missing extra, an empty string and the literal text "null".
     */
    private static boolean hasNonEmptyExtra(Intent intent, String key) {
        return intent.getStringExtra(key) != null && intent.getStringExtra(key).length() > 0 && !intent.getStringExtra(key).equals("null");
    }

    /**
     * YATSE needs its status action with bit 1 set in STATUS_FLAG. Poweramp, HTC and Play Music
     * treat every intent as metadata. Other players need an action ending in "metachanged" or
     * "metadatachanged"; for example, "com.android.music.metachanged" passes, while
     * ".playstatechanged" does not.
     */
    private boolean isMetadataIntent(Intent intent) {
        if (intent == null) return false;

        if (this == YATSE) {
            return intent.getAction() != null && intent.getAction().equals("org.leetzone.android.yatsewidget.INFO_STATUS_CHANGED") &&
                    (intent.getIntExtra("org.leetzone.android.yatsewidget.STATUS_FLAG", 0) & 1) == 1;
        } else if (this == MusicPlayer.POWERAMP || this == MusicPlayer.HTC) {
            return true;
        } else if (this == MusicPlayer.PLAY_MUSIC) {
            return true;
        } else {
            return intent.getAction() != null && (intent.getAction().endsWith("metachanged") || intent.getAction().endsWith("metadatachanged"));
        }
    }

    private boolean carriesPlayState(Intent intent) {
        return carriesPlayStateFor(this, intent);
    }

    /**
     * YATSE uses bit 2 of the same flag, so a STATUS_FLAG of 3 makes one intent carry both
     * metadata and play state. Amazon needs its playstate extra. All others need a "playing" or
     * "isplaying" extra, whatever its value.
     */
    public static boolean carriesPlayStateFor(MusicPlayer player, Intent intent) {
        if (intent == null) return false;

        if (player == MusicPlayer.YATSE) {
            return intent.getAction() != null && intent.getAction().equals("org.leetzone.android.yatsewidget.INFO_STATUS_CHANGED") &&
                    (intent.getIntExtra("org.leetzone.android.yatsewidget.STATUS_FLAG", 0) & 2) == 2;
        } else if (player == MusicPlayer.AMAZON) {
            return intent.hasExtra("com.amazon.mp3.playstate");
        } else {
            return intent.hasExtra("playing") || intent.hasExtra("isplaying");
        }
    }

    /**
     * Sends a down then an up MEDIA_BUTTON event as ordered broadcasts, timestamped one
     * millisecond apart and starting one millisecond before the current uptime. setPackage limits
     * delivery to that app; a null player leaves the broadcast untargeted.
     */
    public static void sendMediaKey(Context context, String player, int keycode) {
        long eventTime = SystemClock.uptimeMillis() - 1;
        KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keycode, 0);
        KeyEvent upEvent = new KeyEvent(eventTime + 1, eventTime + 1, KeyEvent.ACTION_UP, keycode, 0);

        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);

        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);

        if (player != null) {
            upIntent.setPackage(player);
            downIntent.setPackage(player);
        }

        context.sendOrderedBroadcast(downIntent, null);
        context.sendOrderedBroadcast(upIntent, null);
    }

    // Parse metadata to find the player that's sending it
    public static MusicPlayer fromIntent(Intent intent) {
        // The checks run in order: Poweramp's source extra or art action, VLC's package extra,
        // Play Music's state extras, and only then the action prefix. Play Music intents are
        // therefore recognised by their extras whatever their action.
        if (intent == null) return null;

        if (intent.hasExtra("com.maxmpz.audioplayer.source") || (intent.getAction() != null && intent.getAction().equals("com.maxmpz.audioplayer.AA_CHANGED"))) {
            return POWERAMP;
        } else if (intent.hasExtra("package") && "org.videolan.vlc".equals(intent.getStringExtra("package"))) {
            return VLC;
        } else if (intent.hasExtra("playerState") || intent.hasExtra("currentContainerTypeValue")) {
            return PLAY_MUSIC;
        } else {
            // Otherwise the action starts with the player's package
            return fromPackage(intent.getAction());
        }
    }

    /**
     * Returns the first constant, in declaration order, whose package or alternate package is a
     * prefix of the given string. For example,
     * "org.leetzone.android.yatsewidget.INFO_STATUS_CHANGED" matches YATSE through its bare
     * packageName. Any string starting with the Google search app's package maps to
     * GOOGLE_PODCASTS.
     */
    public static MusicPlayer fromPackage(String appPackage) {
        if (appPackage == null) return null;

        MusicPlayer[] values = allPlayers();
        for (MusicPlayer value : values) {
            if (value == null || value.packageName == null) continue;

            String altPackage = value.getAlternatePackage();
            if (appPackage.startsWith(value.packageName) ||
                    (altPackage != null && appPackage.startsWith(value.getAlternatePackage()))) {
                return value;
            }
        }

        return null;
    }


    /**
     * Includes custom slots, each tested through isInstalled with its current package.
     */
    public static List<MusicPlayer> listInstalled(Context context) {
        MusicPlayer[] values = allPlayers();

        List<MusicPlayer> availablePlayers = new ArrayList<>();
        for (MusicPlayer value : values) {
            if (value.isInstalled(context)) {
                availablePlayers.add(value);
            }
        }

        return availablePlayers;
    }

    /**
     * Keeps players that are installed and enabled in settings. When blocked is true, it also
     * drops those for which isBlockedPlayer is true, which is none, since that method always
     * returns false. A null context gives an empty list.
     */
    public static List<MusicPlayer> listAvailable(Context context, boolean blocked) {
        MusicPlayer[] values = allPlayers();

        List<MusicPlayer> availablePlayers = new ArrayList<>();
        if (context == null) {
            Logger.log("Context is null, returning empty players array");
            return availablePlayers;
        }

        for (MusicPlayer value : values) {
            if (value != null && value.isInstalled(context) && value.isEnabled(context) &&
                    (!blocked || !value.isBlockedPlayer()) ) {
                availablePlayers.add(value);
            }
        }

        return availablePlayers;
    }


    public static MusicPlayer[] allPlayers() {
        // values() returns a new array on each call, so callers may change it freely.
        return MusicPlayer.values();
    }

    /**
     * Returns the slot number of a custom player, 0-based or 1-based, and -1 for any other
     * constant; for example, CUSTOM3 gives 2 or 3.
     */
    private int customIndex(boolean startAtZero) {
        if (startAtZero) {
            switch (this) {
                case CUSTOM1:
                    return 0;
                case CUSTOM2:
                    return 1;
                case CUSTOM3:
                    return 2;
                case CUSTOM4:
                    return 3;
                case CUSTOM5:
                    return 4;
            }
        } else {
            switch (this) {
                case CUSTOM1:
                    return 1;
                case CUSTOM2:
                    return 2;
                case CUSTOM3:
                    return 3;
                case CUSTOM4:
                    return 4;
                case CUSTOM5:
                    return 5;
            }
        }

        return -1;
    }

    /**
     * A new array in slot order on each call.
     */
    public static MusicPlayer[] customPlayers() {
        return new MusicPlayer[]{
                CUSTOM1,
                CUSTOM2,
                CUSTOM3,
                CUSTOM4,
                CUSTOM5
        };
    }


	public static MusicPlayer fromDefaultPlayer(Context context) {
		// The saved default key goes through fromPackage, so an unset key or an unknown package
		// gives null.
		return fromPackage(PlayerSettingsFragment.getDefaultPlayerKey(context));
	}

    private boolean needsNotificationActions() {
        // True after a notification check found no session, or for session mode 1. togglePlayPause
        // then uses notification actions instead of media keys.
        return notificationOnly || sessionMode == 1;
    }

    /**
     * Active sessions can be listed here only with the notification listener enabled, so this
     * returns null otherwise. It also returns null when no active session belongs to the player or
     * alternate package; the first matching controller wins.
     */
    private MediaController findMediaController(Context context) {
        if (NotificationListener.isEnabled(context)) {

            MediaSessionManager mediaSessionManager =
                    (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            ComponentName componentName = new ComponentName(context, NotificationListener.class);

            List<MediaController> controllers = mediaSessionManager.getActiveSessions(componentName);

            if (controllers == null || controllers.size() == 0) return null;

            for (MediaController controller : controllers) {
                if (controller.getPackageName().equals(getPlayerPackage()) ||
                        controller.getPackageName().equals(getAlternatePackage())) {
                    return controller;
                }
            }
        }
        return null;
    }

    /**
     * Handles intents in the stock format. The system player is used only if it is ANDROID or
     * ANDROID_SEC; any other result, including none, falls back to ANDROID before the intent is
     * applied.
     */
    public static MusicPlayer resolveAndUpdate(Context context, Intent intent) {
        MusicPlayer player = fromSystemPlayer(context);
        if (player != null && player.isStockMusicApp()) {
            Logger.log("updating " + player.toString() + " from stock intent");
        } else { // Fall back to stock player
            Logger.log("updating stock player");
            player = MusicPlayer.ANDROID;
        }

        player.applyIntent(context, intent);
        return player;
    }

    /**
     * Tries detectPlayer first, then the apps that resolve the MUSIC_PLAYER action. With several
     * candidates, the first that is unknown or system-managed wins; for example, a known player
     * like Spotify is skipped, while com.android.mediacenter (HUAWEI) is returned. A single
     * candidate, or a list where none qualifies, gives the first entry.
     */
    public static String findSystemPackage(Context context) {
         if (context == null) {
             return null;
         }

        MusicPlayer systemPlayer = MusicPlayer.detectPlayer(context);
        if (systemPlayer != null) {
            return systemPlayer.getPlayerPackage();
        } else { // Fall back to stock player
            Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
            if (found != null && found.size() > 0) {
                if (found.size() > 1) {
                    for (ResolveInfo info : found) {
                        if (info != null && info.activityInfo != null && info.activityInfo.applicationInfo != null) {
                            String app = info.activityInfo.applicationInfo.packageName;

                            // Skip known players that are not system managed
                            MusicPlayer player = MusicPlayer.fromPackage(app);
                            if (player == null || player.isSystemManaged()) return app;
                        }
                    }
                }
                return found.get(0).activityInfo.applicationInfo.packageName;
            }
        }

        return null;
    }

    /**
     * Null when no system package is found or it matches no constant.
     */
    public static MusicPlayer fromSystemPlayer(Context context) {
        return fromPackage(findSystemPackage(context));
    }

    /**
     * Null when no system player package is found.
     */
    public static Drawable loadSystemIcon(Context context) {
        String systemPackage = findSystemPackage(context);
        return systemPackage != null ? AppIcons.getAppIcon(context, systemPackage) : null;
    }

    /**
     * The stock Android players win when installed. Otherwise, the first installed and enabled
     * player whose manufacturer prefixes the device's wins; for example, "HTC" lowercases to "htc"
     * and matches HTC. A null Build.MANUFACTURER gives null.
     */
    public static MusicPlayer detectPlayer(Context context) {
        if (ANDROID.isInstalled(context)) return ANDROID;
        if (ANDROID_SEC.isInstalled(context)) return ANDROID_SEC;

        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) return null;
        manufacturer = manufacturer.toLowerCase();

        // Search the list for the right manufacturer
        for (MusicPlayer player : MusicPlayer.listAvailable(context, false)) {
            if (player != null && player.manufacturer != null && manufacturer.startsWith(player.manufacturer.toLowerCase())) {
                return player;
            }
        }

        return null;
    }

    /**
     * Null when the context is null or no system player package is found.
     */
    public static Intent getSystemLaunchIntent(Context context) {
        if (context == null) return null;

        String systemPackage = findSystemPackage(context);
        return systemPackage != null ? context.getPackageManager().getLaunchIntentForPackage(systemPackage) : null;
    }

    /**
     * Overwrites title and subtitle from the notification's extras, possibly with null, whenever
     * extras exist.
     */
    private void readNotificationInfo(Context context, Notification notification) {
        if (notification.extras != null) {
            title = notification.extras.getString(Notification.EXTRA_TITLE);
            subtitle = notification.extras.getString(Notification.EXTRA_TEXT);
        }

        // Read play/pause actions
        if (notification.actions != null && notification.actions.length > 0) {
            Logger.log("Guess Notification action 0 title: %s", notification.actions[0].title);
            // Relies on notificationActions.readActions having been run on this notification
            // first, which checkNotificationChange does before calling here.
            isPlaying = notificationActions.isPauseOnly();
            Logger.log("Guessed play state: %s", isPlaying);
        } else {
            Logger.log("Notification actions null or empty");
        }

        // Only when both title and subtitle are still null does it read the notification's text
        // views: the first becomes the title and the second the subtitle.
        if (title == null && subtitle == null) {
            List<String> texts = NotificationImages.getTexts(context, notification);
            if (texts.size() > 0) title = texts.get(0);
            if (texts.size() > 1) subtitle = texts.get(1);
        }
    }

    /**
     * Uses the id extra only when it exists and is not a string. A string id is ignored, and the
     * title's hashCode becomes the id instead. Examples: a long id 57 gives "57"; with no id, a
     * track "Song" gives the decimal text of "Song".hashCode(); with neither, the result is null.
     * An id extra of another type reads as -1 through getLongExtra, which hasTrackChanged treats
     * as no id.
     */
    private String extractIdExtra(Intent intent, String idName, String titleName) {
        String trackId;
        if (intent.getStringExtra(idName) == null && intent.hasExtra(idName)) {
            trackId = "" + intent.getLongExtra(idName, -1);
        } else {
            String title = intent.getStringExtra(titleName);
            if (title != null && title.length() > 0) {
                // Without an id, hash the track name to get one
                trackId = "" + title.hashCode();
            } else trackId = null;
        }
        return trackId;
    }

    /**
     * Returns whether the intent names a track different from the stored one. With no usable id
     * (null or "-1"), it reports a change only while no id is stored, and stores nothing. For
     * example, stored "5" and new "5" gives false; new "6" gives true and leaves previousTrackId
     * "5".
     */
    private boolean hasTrackChanged(Intent intent) {
        String trackId;
        if (this == YATSE) {
            trackId = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_FILENAME");
            if (trackId == null || trackId.length() == 0) { // Fall back to media title
                trackId = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_TITLE");
            }

        } else if (this == MusicPlayer.SPOTIFY) {
            // Spotify may send its id as a string or as a number.
            trackId = intent.getStringExtra("id");
            if (trackId == null && intent.hasExtra("id"))
                trackId = "" + intent.getLongExtra("id", -1);
        } else if (this == PLAY_MUSIC) {
            trackId = extractIdExtra(intent, "songId", "track");
        } else if (this == AMAZON) {
            trackId = extractIdExtra(intent, "com.amazon.mp3.id", "com.amazon.mp3.track");
        } else { // Generic builtin player keys
            trackId = extractIdExtra(intent, "id", "track");
        }

        if (trackId == null || trackId.equals("-1")) return this.trackId == null;

        previousTrackId = this.trackId;
        this.trackId = trackId;
        return !trackId.equals(previousTrackId);
    }

    /**
     * With both title and artist, they become title and subtitle. Otherwise the first two non-null
     * values of title, artist, album and year fill the two fields in that order. For example, a
     * null title with artist "A", album "B" and year "2001" gives title "A" and subtitle "B".
     */
    private void setTrackInfo(String title, String artist, String album, String year) {
        if (title == null || artist == null ) { // Either missing
            this.title = null;
            this.subtitle = null;

            // Try using some of the other info we have
            String[] options = new String[]{title, artist, album, year};

            int numFound = 0;
            for (int i = 0; i < options.length; i++) {
                if (options[i] != null) {
                    if (numFound <= 0) {
                        this.title = options[i];
                        numFound++;
                    } else if (numFound < 2) {
                        this.subtitle = options[i];
                        numFound++;
                    }
                }
            }
        } else {
            this.title = title;
            this.subtitle = artist;
        }
    }

    /**
     * Maps YATSE's type strings; an unknown or missing string gives UNKNOWN, and every other
     * player gets SONG.
     */
    private MediaType readMediaType(Intent intent) {
        if (this == YATSE) {
            String strMediaType = intent.getStringExtra("org.leetzone.android.yatsewidget.MEDIA_MEDIA_TYPE");
            if (strMediaType != null) {
                switch (strMediaType) {
                    case "Movie":
                        return MediaType.MOVIE;
                    case "Episode":
                        return MediaType.EPISODE;
                    case "Channel":
                        return MediaType.TV_CHANNEL;
                    case "Song":
                        return MediaType.SONG;
                    default:
                        return MediaType.UNKNOWN;
                }
            } else {
                return MediaType.UNKNOWN;
            }
        } else {
            return MediaType.SONG;
        }
    }

    /**
     * YATSE's installed package is its base name with "free" appended; the bare name still serves
     * for prefix-matching its intents. A custom slot with no package gives null.
     */
    public String getPlayerPackage() {
        if (this == MusicPlayer.YATSE) {
            return this.packageName + "free";
        }
        return this.packageName;
    }

    /**
     * Google Podcasts sessions and notifications are also matched under the Google search app's
     * package. For other players the alternate is the same as the main package.
     */
    public String getAlternatePackage() {
        if (this == GOOGLE_PODCASTS) {
            return "com.google.android.googlequicksearchbox";
        } else {
            return getPlayerPackage();
        }
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getTrackId() {
        return trackId;
    }

    public boolean hasArt() {
        // True with either a bitmap or a URI, since the update methods keep only one of them set.
        return albumArt != null || albumArtUri != null;
    }

    public boolean isDefaultPlayer(Context context) {
        // Enum equality is identity, so this is true only when the active player is this very
        // constant.
        return PlayerContainer.getInstance(context).getActivePlayer().equals(this);
    }

    public boolean isEnabled(Context context) {
        if (context == null) return false;
        // Enablement is stored per package, using the "free" name for YATSE.
        return PlayerSettingsFragment.isPlayerEnabled(context, getPlayerPackage());
    }

    public boolean isInstalled(Context context) {
        return AppIcons.isPackageInstalled(getPlayerPackage(), context);
    }

    public boolean getPlaying() {
        return isPlaying;
    }

    /**
     * Reads the play flag from the same extras that carriesPlayStateFor checks. For Amazon, state
     * 3, or a move from a previous state of 3 to a state of 2, counts as playing, and -1 means the
     * extra is absent. Elsewhere "playing" takes precedence over "isplaying".
     */
    public boolean readPlaying(Intent intent) {
        if (intent == null) return false;

        if (this == MusicPlayer.YATSE) {
            return intent.getBooleanExtra("org.leetzone.android.yatsewidget.MEDIA_ISPLAYING", false);
        } else if (this == MusicPlayer.AMAZON) {
            int state = intent.getIntExtra("com.amazon.mp3.playstate", -1);
            int previousState = intent.getIntExtra("com.amazon.mp3.previous_playstate", -1);
            Logger.log("amazon playstate: %s", state);
            return state == 3 || (previousState == 3 && state == 2);
        } else if (intent.hasExtra("playing")) {
            return intent.getBooleanExtra("playing", false);
        } else {
            return intent.getBooleanExtra("isplaying", false);
        }
    }

    /**
     * Clears the track state for every constant; notificationOnly and artNeedsSave are left as
     * they are. Custom slots also lose their package, modes, icon, actions and manufacturer, so
     * they return to the state the constructor gave them.
     */
    public void reset() {
        title = null;
        subtitle = null;
        trackId = null;
        baseUri = null;
        previousTrackId = null;
        albumArt = null;
        albumArtUri = null;
        isPlaying = false;
        mediaType = null;

        if (isCustom()) {
            packageName = null;
            sessionMode = 0;
            notificationMode = 0;
            fallbackIcon = null;
            notificationActions = new NotificationActions();
            manufacturer = null;
        }
    }

    public boolean isSystemManaged() {
        // findSystemPackage accepts these players when several apps resolve the music player
        // action.
        return this == MusicPlayer.ANDROID || this == MusicPlayer.ANDROID_SEC
                || this == MusicPlayer.SONY || this == MusicPlayer.SAMSUNG
                || this == MusicPlayer.MIUI || this == MusicPlayer.APOLLO
                || this == MusicPlayer.HTC || this == MusicPlayer.HUAWEI;
    }

    /**
     * Does nothing when getLaunchIntent finds no launchable package.
     */
    public void launchPlayer(Context context) {
        Intent intent = getLaunchIntent(context);
        if (intent != null) context.startActivity(intent);
    }

    @SuppressLint("DefaultLocale")
    public void loadPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (isCustom()) {
            int pn = customIndex(true);
            packageName = prefs.getString(String.format("customplayer_%d", pn + 1), null);
            sessionMode = CustomPlayerSettingsFragment.getControlMode(pn, context);
            notificationMode = CustomPlayerSettingsFragment.getAvailableButtons(pn, context);
        }
        if (packageName != null) {
            setTitle(prefs.getString(packageName + "_title", null));
            setSubtitle(prefs.getString(packageName + "_subtitle", null));
            String uri = prefs.getString(packageName + "_albumart", null);
            if (uri != null) {
                // The art URI is set before the cached bitmap is loaded, because updateAlbumArtUri
                // clears albumArt. Swapping the two would discard the cached image.
                updateAlbumArtUri(Uri.parse(uri));
            }
            setTrackId(prefs.getString(packageName + "_trackId", null));
            albumArt = BitmapCache.loadBitmap(String.format("album_art_%s", getPlayerPackage()), context);
        }
    }

    /**
     * Uses the session's transport controls when the mode allows and a controller is found, and a
     * media key otherwise; notification actions are never used here.
     */
    public void skipToNext(Context context) {
        if (hasMediaSession()) {
            MediaController controller = findMediaController(context);

			if (controller != null) {
				controller.getTransportControls().skipToNext();
                return;
			}
        }
        sendPlayerKey(context, KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    /**
     * Tries the session controller first, then notification actions when the session mode allows
     * but no controller is found. Without a session, it sends a media key, or fires notification
     * actions when needsNotificationActions is true. isPlaying is flipped on the assumed outcome
     * rather than read back. Returns false only after launching the app, when no path could send
     * the command.
     */
    public boolean togglePlayPause(Context context) {
        if (hasMediaSession()) {
            MediaController controller = findMediaController(context);

            if (controller != null) {
                Logger.log("PlayPause using media session controller");

                // The direction follows the stored isPlaying, so a stale flag sends play to a
                // player that is already playing.
                if (!isPlaying) {
                    controller.getTransportControls().play();
                    isPlaying = true;
                    return true;
                } else {
                    controller.getTransportControls().pause();
                    isPlaying = false;
                    return true;
                }
            } // No controller available, fall back to notification actions
            Logger.log("PlayPause falling back to notification actions");
            if (notificationActions != null && notificationActions.sendPlayOrPause(isPlaying)) {
                isPlaying = !isPlaying;
                return true;
            }

        } else if (!needsNotificationActions()) {
            Logger.log("PlayPause using media key events");
            sendPlayerKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            isPlaying = !isPlaying;
            return true;
        } else {
            Logger.log("PlayPause using notification actions");
            if (notificationActions.sendPlayOrPause(isPlaying)) {
                isPlaying = !isPlaying;
                return true;
            }
        }

        launchPlayer(context);
        return false;
    }

    public void skipToPrevious(Context context) {
        if (hasMediaSession()) {
			MediaController controller = findMediaController(context);

			if (controller != null) {
                controller.getTransportControls().skipToPrevious();
                return;
            }
        }
        sendPlayerKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    public boolean isNotificationMode() {
        // Modes 0 and 1 count; mode 2, set for some built-ins or by updateNotificationMode, does
        // not.
        return notificationMode == 1 || notificationMode == 0;
    }

    public boolean supportsMediaSession() {
        return hasMediaSession();
    }

    public boolean usesMetadataOnly() {
        // Always true, so supportsMetadataUpdates is always true and checkNotificationChange
        // always reads session or notification data.
        return true;
    }

    public boolean supportsMetadataUpdates() {
        return usesMetadataOnly() || supportsMediaSession();
    }

    /**
     * The stock players target the resolved system package, and the key is dropped if none is
     * found. A custom slot with no package passes null, which sendMediaKey sends without a target.
     */
    public void sendPlayerKey(Context context, int key) {
        String player;
        if (this == MusicPlayer.ANDROID || this == MusicPlayer.ANDROID_SEC) { // Use the system player's package for the stock players
            player = findSystemPackage(context);
            if (player == null) return;
        } else {
            player = this.getPlayerPackage();
        }

        sendMediaKey(context, player, key);
    }

    public boolean isMetadataBased() {
        return usesMetadataOnly();
    }

    @SuppressLint("DefaultLocale")
    public void savePrefs(Context context) {
        if (context == null) return;
        SharedPreferences.Editor edit = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();

        // The key is 1-based to match loadPrefs; the settings take the 0-based slot index.
        int pn = customIndex(false);
        edit.putString(String.format("customplayer_%d", pn), packageName);
        CustomPlayerSettingsFragment.setControlMode(sessionMode, pn - 1, context);
        CustomPlayerSettingsFragment.setAvailableButtons(notificationMode, pn - 1, context);

        if (packageName != null) {
            edit.putString(packageName + "_title", getTitle());
            edit.putString(packageName + "_subtitle", getSubtitle());
            edit.putString(packageName + "_albumart", getAlbumArtUri() != null ? getAlbumArtUri().toString() : null);
            edit.putString(packageName + "_trackId", getTrackId());
        }
        edit.apply();

        // The flag is cleared before the bitmap is written, so the cache is rewritten only after
        // an update method reports new art.
        if (artNeedsSave) {
            Logger.log("Saving album art to cache");
            artNeedsSave = false;
            BitmapCache.saveBitmap(albumArt, String.format("album_art_%s", getPlayerPackage()), context);
        }
    }

    /**
     * Works only between two custom slots. The target then shares this slot's NotificationActions
     * and bitmaps by reference. Its savePrefs stores the art bitmap only if the target's own
     * artNeedsSave was already set.
     */
    public void copyTo(Context context, MusicPlayer other) {
        if (isCustom() && other.isCustom()) {
            other.packageName = packageName;
            other.sessionMode = sessionMode;
            other.notificationMode = notificationMode;
            other.baseUri = baseUri;
            other.trackId = trackId;
            other.albumArtUri = albumArtUri;
            other.albumArt = albumArt;
            other.previousTrackId = previousTrackId;
            other.fallbackIcon = fallbackIcon;
            other.title = title;
            other.subtitle = subtitle;
            other.notificationActions = notificationActions;
            other.isPlaying = isPlaying;
            other.manufacturer = manufacturer;
            other.mediaType = mediaType;
            other.savePrefs(context);
        }
    }

    public Bitmap getAlbumArt() {
        return albumArt;
    }

    public boolean isBlockedPlayer() {
        // Always false, so listAvailable's blocked option excludes nothing.
        return false;
    }

    public Uri getAlbumArtUri() {
        return albumArtUri;
    }

    public boolean isStockMusicApp() {
        // Only these two constants count; resolveAndUpdate falls back to ANDROID for any other.
        return this == MusicPlayer.ANDROID || this == MusicPlayer.ANDROID_SEC;
    }

    /**
     * Switches the art to a bitmap and drops the URI. It reports a change when a URI was set
     * before or BitmapCache finds the bitmaps differ. artNeedsSave is ORed so that a pending save
     * is not lost.
     */
    public boolean updateAlbumArt(Bitmap newArt) {

        boolean hadArtUri = this.albumArtUri != null;
        Bitmap previousArt = this.albumArt;
        this.albumArtUri = null;
        this.albumArt = newArt;

        boolean forceChange = hadArtUri || BitmapCache.bitmapsDiffer(previousArt, newArt);

        this.artNeedsSave |= forceChange;
        return forceChange;
    }

    /**
     * Switches the art to a URI and drops the bitmap. It reports a change when a bitmap existed,
     * the URI differs, or a URI appears where there was none. For example, null to null with no
     * bitmap gives false, while URI A to null gives true.
     */
    public boolean updateAlbumArtUri(Uri newArtUri) {

        Uri previousUri = this.albumArtUri;
        boolean hadArt = this.albumArt != null;
        this.albumArtUri = newArtUri;
        this.albumArt = null;

        boolean forceChange = (hadArt || (previousUri != null && !previousUri.equals(newArtUri)) || (previousUri == null && this.albumArtUri != null));

        this.artNeedsSave |= forceChange;
        return forceChange;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPlaying(boolean playing) {
        this.isPlaying = playing;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    // Apply the intent and return whether it carried a play state or metadata
    public boolean applyIntent(Context context, Intent intent) {
        boolean changed = false;

        if (carriesPlayState(intent)) {
            changed = true;
            this.isPlaying = readPlaying(intent);
        }

        if (isMetadataIntent(intent)) {
            changed = true;
            this.mediaType = readMediaType(intent);
            loadMediaDetails(context, intent);
        }
        return changed;
    }

    /**
     * Refreshes state from a posted notification and returns whether any visible field changed. A
     * null notification or context gives false.
     */
    public boolean checkNotificationChange(StatusBarNotification statusBarNotification, Context context) {
        if (statusBarNotification == null || context == null) { // No data, skip the update
            Logger.log("Skipping update, notification or context null");
            return false;
        }

        Notification notification = statusBarNotification.getNotification();
        if (notification == null) {
            Logger.log("Skipping update, notification null");
            return false;
        }

        // Google Podcasts notifications are read only when their category is
        // Notification.CATEGORY_TRANSPORT; others from the same package are ignored.
        if (this == GOOGLE_PODCASTS && !"transport".equals(notification.category)) {
            Logger.log("google notification is not transport, ignoring");
            return false;
        }

        boolean changed = false;

        // Save old values and decide if the UI needs to be updated later
        String oldTitle = title;
        String oldSubtitle = subtitle;
        Uri oldAlbumArtUri = albumArtUri;
        boolean oldPlaying = isPlaying;

        // May move a custom slot from mode 0 to 2 before the actions are read.
        if (isCustom()) updateNotificationMode(notification);
        // Must run before readNotificationInfo, which guesses the play state from these actions.
        notificationActions.readActions(notification);

        if (usesMetadataOnly()) {
            Bitmap artFound = null;
            MediaController mediaController = findMediaController(context);


            if (mediaController != null)
            {
                // Finding a session clears notificationOnly, so hasMediaSession can allow session
                // commands again.
                notificationOnly = false;
                MediaMetadata metadata = mediaController.getMetadata();
                PlaybackState playbackState = mediaController.getPlaybackState();

                if (playbackState != null && metadata != null) {

                    int state = playbackState.getState();
                    // Any state other than stopped, paused, none or error counts as playing,
                    // including buffering and connecting.
                    isPlaying = (state != PlaybackState.STATE_STOPPED
                            && state != PlaybackState.STATE_PAUSED
                            && state != PlaybackState.STATE_NONE
                            && state != PlaybackState.STATE_ERROR);

                    MediaDescription description = metadata.getDescription();
                    // Set only on this path, so the track id comparison at the end holds a fresh
                    // pair only when session metadata was read.
                    previousTrackId = trackId;

                    if (description != null) {
                        trackId = description.getMediaId();
                        // getMediaUri exists only from API 23, so older devices log the media id
                        // alone.
                        if (Build.VERSION.SDK_INT >= 23)
                            Logger.log("MediaSession: isPlaying? %s, media uri: %s, media id: %s", isPlaying, description.getMediaUri(), description.getMediaId());
                        else
                            Logger.log("MediaSession: isPlaying? %s, media id: %s", isPlaying, description.getMediaId());

                    } else {
                        trackId = null;
                    }

                    setTrackInfo(
                            metadata.getString(MediaMetadata.METADATA_KEY_TITLE),
                            metadata.getString(MediaMetadata.METADATA_KEY_ARTIST),
                            metadata.getString(MediaMetadata.METADATA_KEY_ALBUM),
                            metadata.getString(MediaMetadata.METADATA_KEY_DATE)
                    );

                    // Art comes, in priority order, from the description's icon bitmap, its icon
                    // URI, or the album art bitmap key. With none of them, both art fields are
                    // cleared directly without flagging a save.
                    if (description != null && description.getIconBitmap() != null) {
                        artFound = description.getIconBitmap();
                        changed |= updateAlbumArt(artFound);
                    } else if (description != null && description.getIconUri() != null) {
                        changed |= updateAlbumArtUri(description.getIconUri());
                    } else if (metadata.containsKey(MediaMetadata.METADATA_KEY_ALBUM_ART)) {
                        artFound = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                        changed |= updateAlbumArt(artFound);
                    } else {
                        albumArt = null;
                        albumArtUri = null;
                    }

                } else { // No metadata in the player currently, reset the info
                    Logger.log("MediaSession: No metadata, trying to grab info from notification");
                    isPlaying = false;
                    title = null;
                    subtitle = null;

                    // Sometimes there's not metadata, but notifications can still be read as a
                    // backup plan.
                    readNotificationInfo(context, notification);
                }

            } else // No media controller, read the info from the notification
            {
                Logger.log("No media session for player: %s\ntrying to grab info from notification", packageName);

                notificationOnly = true;
                readNotificationInfo(context, notification);
            }

            // When every source left no art, the notification's icon is used as a bitmap.
            if (albumArt == null && albumArtUri == null)
            {
                changed = updateAlbumArt(NotificationImages.getNotificationIcon(context, notification));
                Logger.log("No albumart, loading from notification: %s", albumArt != null ? "found" : "not found");
            }

        }

        // The art check below compares only URIs; bitmap changes reach changed through the return
        // values of updateAlbumArt.
        changed |= !StringUtils.areEqual(trackId, previousTrackId);
        changed |= (oldTitle != null && !oldTitle.equals(title)) || (oldTitle == null && title != null);
        changed |= (oldSubtitle != null && !oldSubtitle.equals(subtitle)) || (oldSubtitle == null && subtitle != null);
        changed |= ((oldAlbumArtUri != null && !oldAlbumArtUri.equals(albumArtUri)) || (oldAlbumArtUri == null && albumArtUri != null));
        changed |= oldPlaying != isPlaying;

        Logger.log("checking for change: %s", changed);

        return changed;
    }


	/**
	 * Caches the app's own icon as a bitmap. When the app has no icon, it returns the system
	 * player's icon uncached, converting it again on each call.
	 */
	public Bitmap getFallbackIcon(Context context) {
		if (fallbackIcon != null) {
			return fallbackIcon;
		} else {
            Drawable appIcon = AppIcons.getAppIcon(context, getPlayerPackage());
            if (appIcon == null) {
                appIcon = loadSystemIcon(context);
                return AppIcons.toBitmap(context, appIcon);
            } else {
                fallbackIcon = AppIcons.toBitmap(context, appIcon);
            }

			return fallbackIcon;
		}
	}

	/**
	 * YATSE and Poweramp get their own broadcast actions. Since usesMetadataOnly is always true,
	 * every other player gets an empty array, and the final branch never runs.
	 */
	public String[] getMetadataActions() {
		if (this == MusicPlayer.YATSE) {
			return new String[]{
					"org.leetzone.android.yatsewidget.INFO_STATUS_CHANGED",
			};
		} else if (this == MusicPlayer.POWERAMP) {
			return new String[]{
					"com.maxmpz.audioplayer.AA_CHANGED",
			};
		}else if (usesMetadataOnly()) {
				return new String[] {};
		} else {
			return new String[]{
					this.getPlayerPackage() + ".metachanged",
                    this.getPlayerPackage() + ".playstatechanged"
            };
		}
	}

	public String getPlayerLabel(Context context) {
		return AppIcons.getAppLabelSafe(context, getPlayerPackage());
	}

	public boolean hasMediaSession() {
		// Session modes 0 and 2 use the session, but only until a notification check finds no
		// session and sets notificationOnly.
		return !notificationOnly && (sessionMode == 2 || sessionMode == 0);
	}

	public Intent getLaunchIntent(Context context) {
		// A null package, as in an empty custom slot, or a null context gives no intent.
		if (packageName == null || context == null) return null;
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(getPlayerPackage());
        if (intent == null) intent = getSystemLaunchIntent(context);

        // setFlags replaces any flags the package manager set. FLAG_ACTIVITY_NEW_TASK lets
        // launchPlayer start the activity from a context that is not an activity.
        if (intent != null) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

}
