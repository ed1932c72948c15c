/*
 * Drives the notification listener and the player model in Robolectric, then checks what reaches
 * the widget and the stored preferences. Each test sets up installed packages, notification access
 * and media sessions through Device helpers and the Robolectric shadows. It then calls listener or
 * MusicPlayer methods directly and idles the main looper before asserting. MusicPlayer constants
 * keep their state across calls within a test, and reset runs after each test. A broadcast from a
 * notification button is recognised by its Intent action, which the action helper sets to the
 * button's title.
 */
package com.jb.widget.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.mediaplayer.MusicPlayer;
import app.mediaplayer.NotificationActions;

/** J5: the notification listener, as Android binds and calls it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    /**
     * Taken once per test instance, so every step in a test works against the same application
     * reference.
     */
    private final Application app = Device.app();

    /**
     * Runs after every test so that packages, access and widgets set up through Device do not
     * carry into the next test.
     */
    @After
    public void reset() {
        Device.reset();
    }

    /**
     * Builds an icon-less button whose PendingIntent broadcasts an Intent with the title as its
     * action, so getBroadcastIntents shows by name which button was pressed; the title's hash is
     * the request code, giving each title its own PendingIntent.
     */
    private static Notification.Action action(String title) {
        PendingIntent intent = PendingIntent.getBroadcast(Device.app(), title.hashCode(), new Intent(title),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(null, title, intent).build();
    }

    @Test
    public void playerSessionsAndNotificationsReachTheWidget() {
        Device.install("com.spotify.music", "Spotify");
        Device.grantNotificationAccess();
        // Makes the installed player the default, so it is the one the widget shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defaultplayer", "com.spotify.music").apply();
        int id = Device.placeWidget(250, 110);

        // The controller reports the player's package, a title, an artist and a playing state;
        // adding it to the session manager shadow is what lets the listener find it.
        MediaController session = new MediaController(app, new MediaSession(app, "spotify").getSessionToken());
        shadowOf(session).setPackageName("com.spotify.music");
        shadowOf(session).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist").build());
        shadowOf(session).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(session);

        // Created through the service controller, as Android would, before any listener callback
        // is made.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        StatusBarNotification posted = Device.posted("com.spotify.music",
                new Notification.Builder(app, "media").setContentTitle("Song").build());
        shadowOf(listener).addActiveNotification(posted);
        // A second active notification from an unrelated package, which must not disturb the
        // player's data.
        shadowOf(listener).addActiveNotification(Device.posted("org.example.chat",
                new Notification.Builder(app, "chat").setContentTitle("Hello").build()));
        // Connecting reads the active notifications; idling lets the posted work finish before the
        // player and widget are checked.
        listener.onListenerConnected();
        Device.idle();
        assertTrue(MusicPlayer.SPOTIFY.getPlaying());
        // The artist exists only in the session metadata, since the notification has just a title,
        // and is stored in the "prefs" file under the package name plus "_subtitle".
        assertEquals("Artist", app.getSharedPreferences("prefs", 0).getString("com.spotify.music_subtitle", null));
        assertEquals("Song", Device.text(Device.widget(id), R.id.widget_music_title));
        assertEquals("Artist", Device.text(Device.widget(id), R.id.widget_music_subtitle));

        // Removing the player's notification is expected to mark it as not playing.
        listener.onNotificationRemoved(posted);
        Device.idle();
        assertFalse(MusicPlayer.SPOTIFY.getPlaying());

        // The secure setting is cleared first so that, on disconnect, access is really gone and
        // the widget switches to the layout that asks for it.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        listener.onListenerDisconnected();
        Device.idle();
        assertEquals("musicwidget_notificationlistener", Device.widgetLayout(id));
    }

    @Test
    public void notificationActionsAreReadFromTheirTitles() {
        NotificationActions actions = new NotificationActions();
        actions.readActions(new Notification.Builder(app, "media").addAction(action("Previous"))
                .addAction(action("Pause")).addAction(action("Next")).build());
        // Among these titles only Pause is play-related, so the notification is pause-only: asking
        // to pause finds a button and sends it, asking to play returns false.
        assertTrue(actions.isPauseOnly());
        assertTrue(actions.sendPlayOrPause(true));
        assertFalse(actions.sendPlayOrPause(false));

        // No action list keeps what was read; a new list is read afresh, and a later match wins.
        actions.readActions(new Notification.Builder(app, "media").build());
        assertTrue(actions.isPauseOnly());
        // Both "ACTION_PLAY" and "Abspielen" count as play buttons and the later one wins; it is
        // broadcast second, after "Pause" at index 0, hence index 1.
        actions.readActions(new Notification.Builder(app, "media").addAction(action("ACTION_PLAY"))
                .addAction(action("Abspielen")).addAction(action("Stop")).build());
        assertFalse(actions.isPauseOnly());
        assertTrue(actions.sendPlayOrPause(false));
        assertEquals("Abspielen", shadowOf(app).getBroadcastIntents().get(1).getAction());
        // A single combined play-or-pause button makes the notification pause-only again.
        actions.readActions(new Notification.Builder(app, "media").addAction(action("Play or pause")).build());
        assertTrue(actions.isPauseOnly());
    }

    @Test
    public void playPauseUsesTheSessionOnceFoundAndElseTheNotification() {
        Device.install("com.spotify.music", "Spotify");
        MusicPlayer player = MusicPlayer.SPOTIFY;
        Notification song = new Notification.Builder(app, "media").setContentTitle("Song").addAction(action("Pause")).build();
        // Without notification access no session can be looked up, so only the notification itself
        // is read.
        player.checkNotificationChange(Device.posted("com.spotify.music", song), app);
        assertFalse(player.hasMediaSession());

        Device.grantNotificationAccess();
        MediaController session = new MediaController(app, new MediaSession(app, "spotify").getSessionToken());
        shadowOf(session).setPackageName("com.spotify.music");
        shadowOf(session).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build());
        shadowOf(session).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(session);
        // With access granted and a matching controller registered, the same notification now
        // links the player to its session.
        player.checkNotificationChange(Device.posted("com.spotify.music", song), app);
        assertTrue(player.hasMediaSession());

        // Without the session's controller, the notification's button is pressed.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        // With access withdrawn the session cannot be controlled, so toggling presses the
        // notification's Pause button, the first broadcast of this test, and marks the player as
        // not playing.
        assertTrue(player.togglePlayPause(app));
        assertFalse(player.getPlaying());
        assertEquals("Pause", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void checkNotificationChangeReportsWhatChanged() {
        Device.install("com.spotify.music", "Spotify");
        MusicPlayer player = MusicPlayer.SPOTIFY;
        // A null notification reports no change.
        assertFalse(player.checkNotificationChange(null, app));
        Notification song = new Notification.Builder(app, "media").setContentTitle("Song").setContentText("Artist")
                .addAction(action("Pause")).build();
        // The first notification is a change; its title is taken, and a Pause button means the
        // player counts as playing.
        assertTrue(player.checkNotificationChange(Device.posted("com.spotify.music", song), app));
        assertEquals("Song", player.getTitle());
        assertTrue(player.getPlaying());
        // Posting the identical notification again reports no change.
        assertFalse(player.checkNotificationChange(Device.posted("com.spotify.music", song), app));
        Notification noButtons = new Notification.Builder(app, "media").setContentTitle("Other").build();
        // An explicit empty action array, meaning no buttons at all; the differing title still
        // makes this a change.
        noButtons.actions = new Notification.Action[0];
        assertTrue(player.checkNotificationChange(Device.posted("com.spotify.music", noButtons), app));
        assertEquals("Other", player.getTitle());

        // Google Podcasts counts only transport notifications.
        Notification podcast = new Notification.Builder(app, "media").setContentTitle("Episode").build();
        // The podcast player rejects a notification without transport buttons, returning false and
        // leaving its title null.
        assertFalse(MusicPlayer.GOOGLE_PODCASTS.checkNotificationChange(Device.posted("com.google.android.apps.podcasts", podcast), app));
        assertNull(MusicPlayer.GOOGLE_PODCASTS.getTitle());
    }
}
