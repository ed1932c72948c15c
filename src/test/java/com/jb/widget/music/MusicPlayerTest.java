/*
 * Robolectric tests for MusicPlayer and PlayerContainer. They cover player state built from
 * broadcast intents, saving and loading per package, album art and art uris, finding players from
 * intents and packages, reading play state, and rules for new tracks. They also cover custom
 * player slots and how the container's players depend on full-version state, the enabled set and
 * the saved active player. Players keep static state, so the @After step resets them after every
 * test.
 */
package com.jb.widget.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.billing.BillingManager;
import app.mediaplayer.MusicPlayer;
import app.mediaplayer.PlayerContainer;
import appstore.AppStore;

/** J12: the player model and the container of players. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicPlayerTest {
    /**
     * Robolectric makes a fresh application for each test, and this field is set for each test
     * instance.
     */
    private final Application app = Device.app();

    @After
    public void reset() {
        // Clears the container and every player and resets the store purchase, so state from one
        // test cannot leak into the next.
        Device.reset();
    }

    @Test
    public void playerStateIsSavedPerPackageAndTheContainerFollowsTheVersion() {
        // Three installed packages: the stock player, Spotify and a radio app used as a custom
        // player.
        Device.install("com.android.music", "Music");
        Device.install("com.spotify.music", "Spotify");
        Device.install("org.example.radio", "Radio");
        // applyIntent is expected to report true when the broadcast changed the player's track or
        // play state.
        assertTrue(MusicPlayer.SPOTIFY.applyIntent(app, new Intent("com.spotify.music.metachanged")
                .putExtra("id", "track1").putExtra("track", "Song").putExtra("artist", "Artist").putExtra("playing", true)));
        Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.GREEN);
        assertTrue(MusicPlayer.SPOTIFY.updateAlbumArt(art));
        // Save, reset and load show that title, artist, track id and art all come back from
        // storage rather than from memory.
        MusicPlayer.SPOTIFY.savePrefs(app);
        MusicPlayer.SPOTIFY.reset();
        MusicPlayer.SPOTIFY.loadPrefs(app);
        assertEquals("Song", MusicPlayer.SPOTIFY.getTitle());
        assertEquals("Artist", MusicPlayer.SPOTIFY.getSubtitle());
        assertEquals("track1", MusicPlayer.SPOTIFY.getTrackId());
        // The art round trip is checked by one pixel, since the bitmap object itself is recreated
        // on load.
        assertEquals(Color.GREEN, MusicPlayer.SPOTIFY.getAlbumArt().getPixel(4, 4));

        // Free: only the default player, which becomes active.
        app.getSharedPreferences("prefs", 0).edit().putString("customplayer_1", "org.example.radio").commit();
        // With no purchase, the test expects one player, the stock one, which becomes active.
        PlayerContainer free = PlayerContainer.getInstance(app);
        assertEquals(1, free.getPlayerCount());
        assertEquals(MusicPlayer.ANDROID, free.getActivePlayer());
        // The custom slot still takes its package from customplayer_1 while the full version is
        // off.
        assertEquals("org.example.radio", MusicPlayer.CUSTOM1.getPlayerPackage());
        // The container is cleared so that the next getInstance reflects the changed version.
        free.clear();

        // Full: every installed, enabled player; the saved active one stays active.
        AppStore.setPurchased(true);
        // setPurchased alone changes only the store. BillingManager updates its fullVersion flag
        // only in checkPurchases, so the check must run before the container is built.
        BillingManager.getInstance().checkPurchases(app);
        app.getSharedPreferences("prefs", 0).edit().putString("activePlayer", "com.spotify.music").commit();
        PlayerContainer full = PlayerContainer.getInstance(app);
        // All three installed players count because no enabled set is saved yet. The saved
        // activePlayer package restores Spotify as active.
        assertEquals(3, full.getPlayerCount());
        assertEquals(MusicPlayer.SPOTIFY, full.getActivePlayer());
        // The test expects a switch to ANDROID to be refused in this state.
        assertFalse(full.trySwitchActivePlayer(app, MusicPlayer.ANDROID));
        full.clear();

        // A saved active player that was disabled is dropped.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("enabledplayers", java.util.Collections.singleton("com.android.music")).commit();
        // Only the stock player is enabled now, so the saved Spotify choice is dropped. Active
        // becomes null, and the activePlayer key is removed from storage as well.
        assertNull(PlayerContainer.getInstance(app).getActivePlayer());
        assertFalse(app.getSharedPreferences("prefs", 0).contains("activePlayer"));
    }

    @Test
    public void newArtIsReportedAndSaved() {
        MusicPlayer player = MusicPlayer.SPOTIFY;
        // Each new bitmap counts as a change. After two saves, the reload shows the last art, red.
        assertTrue(player.updateAlbumArt(WidgetTest.solid(Color.GREEN)));
        player.savePrefs(app);
        assertTrue(player.updateAlbumArt(WidgetTest.solid(Color.RED)));
        player.savePrefs(app);
        player.reset();
        player.loadPrefs(app);
        assertEquals(Color.RED, player.getAlbumArt().getPixel(4, 4));

        // A uri replaces the art; the same uri again is no change.
        assertTrue(player.updateAlbumArtUri(Uri.parse("content://art/1")));
        assertFalse(player.updateAlbumArtUri(Uri.parse("content://art/1")));
        assertTrue(player.updateAlbumArtUri(Uri.parse("content://art/2")));
    }

    @Test
    public void playersAreFoundFromTheirBroadcasts() {
        // Players are told apart by extras as well as actions. A metachanged intent carrying
        // playerState maps to PLAY_MUSIC, while the same family of action without it maps to
        // ANDROID.
        assertEquals(MusicPlayer.POWERAMP, MusicPlayer.fromIntent(new Intent("x").putExtra("com.maxmpz.audioplayer.source", 1)));
        assertEquals(MusicPlayer.VLC, MusicPlayer.fromIntent(new Intent("x").putExtra("package", "org.videolan.vlc")));
        assertEquals(MusicPlayer.PLAY_MUSIC, MusicPlayer.fromIntent(new Intent("com.android.music.metachanged").putExtra("playerState", 1)));
        assertEquals(MusicPlayer.ANDROID, MusicPlayer.fromIntent(new Intent("com.android.music.playstatechanged")));
        assertEquals(MusicPlayer.YATSE, MusicPlayer.fromIntent(new Intent("org.leetzone.android.yatsewidget.INFO_STATUS_CHANGED")));
        // fromPackage accepts Yatse's free package and maps the search app's package to
        // GOOGLE_PODCASTS. Null and unknown packages give null.
        assertEquals(MusicPlayer.YATSE, MusicPlayer.fromPackage("org.leetzone.android.yatsewidgetfree"));
        assertEquals(MusicPlayer.GOOGLE_PODCASTS, MusicPlayer.fromPackage("com.google.android.googlequicksearchbox"));
        assertNull(MusicPlayer.fromIntent(new Intent()));
        assertNull(MusicPlayer.fromPackage("org.example.unknown"));
        assertNull(MusicPlayer.fromPackage(null));
    }

    @Test
    public void playStateIsReadPerPlayer() {
        // For Spotify, "playing" wins over "isplaying" and "isplaying" alone is read too. A
        // missing extra or a null intent means not playing.
        assertTrue(MusicPlayer.SPOTIFY.readPlaying(new Intent().putExtra("playing", true).putExtra("isplaying", false)));
        assertTrue(MusicPlayer.SPOTIFY.readPlaying(new Intent().putExtra("isplaying", true)));
        assertFalse(MusicPlayer.SPOTIFY.readPlaying(new Intent()));
        assertFalse(MusicPlayer.SPOTIFY.readPlaying(null));
        // For Amazon the test expects playstate 3 to count as playing. Playstate 2 counts only
        // when the previous playstate was 3.
        assertTrue(MusicPlayer.AMAZON.readPlaying(new Intent().putExtra("com.amazon.mp3.playstate", 3)));
        assertTrue(MusicPlayer.AMAZON.readPlaying(new Intent().putExtra("com.amazon.mp3.playstate", 2)
                .putExtra("com.amazon.mp3.previous_playstate", 3)));
        assertFalse(MusicPlayer.AMAZON.readPlaying(new Intent().putExtra("com.amazon.mp3.playstate", 2)));
        assertTrue(MusicPlayer.YATSE.readPlaying(new Intent().putExtra("org.leetzone.android.yatsewidget.MEDIA_ISPLAYING", true)));
        // carriesPlayStateFor checks that the player's extra is present, not its value. A false
        // isplaying still counts for ANDROID, while AMAZON ignores "playing".
        assertTrue(MusicPlayer.carriesPlayStateFor(MusicPlayer.ANDROID, new Intent().putExtra("isplaying", false)));
        assertFalse(MusicPlayer.carriesPlayStateFor(MusicPlayer.AMAZON, new Intent().putExtra("playing", true)));
    }

    @Test
    public void trackInfoAndTrackChanges() {
        MusicPlayer player = MusicPlayer.APOLLO;
        // The id is a long and becomes the string "42". The literal artist "null" counts as
        // missing, so the album moves up into the subtitle.
        Intent song = new Intent("com.andrew.apollo.metachanged").putExtra("id", 42L).putExtra("track", "Song")
                .putExtra("artist", "null").putExtra("album", "Album").putExtra("base_uri", "content://media/external/audio/media");
        assertTrue(player.applyIntent(app, song));
        assertEquals("42", player.getTrackId());
        assertEquals("Song", player.getTitle());
        assertEquals("Album", player.getSubtitle());

        // Once a base uri is known, the same id is no new track; a title without an id gets its hash as id.
        player.setTitle("kept");
        // With the base uri known and the same id, the intent is no new track, so the manually set
        // title "kept" survives.
        player.applyIntent(app, song);
        assertEquals("kept", player.getTitle());
        player.applyIntent(app, new Intent("com.andrew.apollo.metachanged").putExtra("track", "Other").putExtra("artist", "B"));
        // With no id, the track id is the title's hashCode as a string.
        assertEquals("" + "Other".hashCode(), player.getTrackId());
        assertEquals("B", player.getSubtitle());
        // A queuechanged intent with no track or state extras reports no change.
        assertFalse(player.applyIntent(app, new Intent("com.andrew.apollo.queuechanged")));

        // A missing title moves the next values up.
        player.applyIntent(app, new Intent("com.andrew.apollo.metachanged").putExtra("id", 7L).putExtra("artist", "Artist")
                .putExtra("album", "Album"));
        // With no title, the artist becomes the title and the album becomes the subtitle.
        assertEquals("Artist", player.getTitle());
        assertEquals("Album", player.getSubtitle());
    }

    @Test
    public void customSlotKeepsItsSettingsUnderItsOwnKeys() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // Custom slot 2 reads its package from "prefs" under customplayer_2, and its mode and
        // buttons from the default preferences under the player2 keys.
        app.getSharedPreferences("prefs", 0).edit().putString("customplayer_2", "org.example.radio").commit();
        settings.edit().putString("settings_custom_player2_control_mode", "mode3")
                .putString("settings_custom_player2_available_buttons", "playpause").commit();
        MusicPlayer.CUSTOM2.loadPrefs(app);
        assertEquals("org.example.radio", MusicPlayer.CUSTOM2.getPlayerPackage());
        // The test expects mode3 to mean neither notification mode nor a media session.
        assertFalse(MusicPlayer.CUSTOM2.isNotificationMode());
        assertFalse(MusicPlayer.CUSTOM2.hasMediaSession());

        MusicPlayer.CUSTOM2.setTitle("Station");
        MusicPlayer.CUSTOM2.savePrefs(app);
        // Saving writes back only the slot's own player2 keys and creates no player3 keys.
        assertEquals("mode3", settings.getString("settings_custom_player2_control_mode", null));
        assertEquals("playpause", settings.getString("settings_custom_player2_available_buttons", null));
        assertFalse(settings.contains("settings_custom_player3_control_mode"));

        MusicPlayer.CUSTOM2.reset();
        MusicPlayer.CUSTOM2.loadPrefs(app);
        // The title survives reset and load, and after loading, the custom package resolves to
        // CUSTOM2.
        assertEquals("Station", MusicPlayer.CUSTOM2.getTitle());
        assertEquals(MusicPlayer.CUSTOM2, MusicPlayer.fromPackage("org.example.radio"));
    }
}
