/*
 * Drives the music widget end to end through Robolectric, the way a launcher hosts it. Widgets are
 * placed through Device, players reach the app through media notifications handed to
 * NotificationListener or through their own broadcasts, and the tests read the inflated widget
 * views back. The PartialUpdates shadow applies partial RemoteViews updates to the held view, so
 * those reads see them. The tests cover showing the active player and its art, the play, skip and
 * open taps, player broadcasts and resizing, and the timed reset to the default player after a
 * pause. Device.reset runs after each test.
 */
package com.jb.widget.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import app.billing.BillingManager;
import app.mediaplayer.MusicPlayer;
import app.mediaplayer.PlayerContainer;
import appstore.AppStore;

/** The widget, as a launcher shows it: J1 to J4. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetTest.PartialUpdates.class)
public class WidgetTest {

    /** Robolectric drops partial widget updates; Android applies them to the shown views. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        /**
         * Reapplies the partial views onto the view Robolectric holds for that id, so the shown
         * widget reflects partial updates as well as full ones.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /**
     * The application context from Device, used for preferences, strings, files and broadcasts.
     */
    private final Context app = Device.app();

    @After
    public void reset() {
        Device.reset();
    }

    /**
     * A 64 by 64 bitmap of one colour, so any pixel, including the centre one that centerPixel
     * reads, has that colour.
     */
    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The player posts its media notification with a large icon and one button. */
    static void postNotification(String packageName, String title, String text, Bitmap art, String button) {
        // The notification goes on the media channel with the art as its large icon; a non-null
        // button becomes an action whose broadcast action is the package name, a dot and the
        // label, for example com.android.music.Pause.
        Notification.Builder builder = new Notification.Builder(Device.app(), "media")
                .setContentTitle(title).setContentText(text).setLargeIcon(art);
        if (button != null) {
            PendingIntent intent = PendingIntent.getBroadcast(Device.app(), 0, new Intent(packageName + "." + button),
                    PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(null, button, intent).build());
        }
        // A new NotificationListener is created for each post and fed the notification directly,
        // and Device.idle is called before the caller reads the widget.
        Robolectric.buildService(NotificationListener.class).create().get()
                .onNotificationPosted(Device.posted(packageName, builder.build()));
        Device.idle();
    }

    /**
     * Reads the middle pixel of an ImageView's bitmap; the view must be an ImageView holding a
     * BitmapDrawable, or the casts throw.
     */
    private static int centerPixel(View view) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void showsTheActivePlayer() throws Exception {
        Device.install("com.android.music", "Music");
        // Without notification access the widget shows the notificationlistener layout rather than
        // any player.
        int withoutAccess = Device.placeWidget(250, 110);
        assertEquals("musicwidget_notificationlistener", Device.widgetLayout(withoutAccess));

        Device.grantNotificationAccess();
        // A stored transparency of 50 shows up as an image alpha of 127 on the background.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_music_seekbar_transparency", 50).apply();
        int id = Device.placeWidget(250, 110);
        View widget = Device.widget(id);
        assertEquals("musicwidget_standard", Device.widgetLayout(id));
        // Before any notification arrives the title shows the init message string.
        assertEquals(app.getString(R.string.widget_music_init_message_title), Device.text(widget, R.id.widget_music_title));
        assertEquals(127, ((ImageView) widget.findViewById(R.id.widget_music_background)).getImageAlpha());
        assertNotNull(((ImageView) widget.findViewById(R.id.iv_app_icon)).getDrawable());

        // A notification with a Pause action puts title and artist in the text fields, turns the
        // play/pause icon orange and shows the red art with its placeholder hidden.
        postNotification("com.android.music", "Song", "Artist", solid(Color.RED), "Pause");
        widget = Device.widget(id);
        assertEquals("Song", Device.text(widget, R.id.widget_music_title));
        assertEquals("Artist", Device.text(widget, R.id.widget_music_subtitle));
        assertEquals(Color.rgb(255, 152, 0), centerPixel(widget.findViewById(R.id.widget_music_icon_playpause)));
        assertEquals(Color.RED, centerPixel(widget.findViewById(R.id.widget_music_album_art)));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_music_album_art_placeholder).getVisibility());

        // art given as a URI is loaded by Glide on its own threads
        File cover = new File(app.getCacheDir(), "cover.png");
        // The green PNG is written to the cache dir, and its file URI is sent as the thumbnail.
        try (FileOutputStream out = new FileOutputStream(cover)) {
            solid(Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Yatse is made the default player, and its status broadcast replaces the art shown for
        // the notification's player.
        Device.install("org.leetzone.android.yatsewidgetfree", "Yatse");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defaultplayer", "org.leetzone.android.yatsewidgetfree").apply();
        PlayerContainer.getInstance(app).loadPlayers(app); // as leaving the settings does
        Device.enableProvider();
        app.sendBroadcast(new Intent("org.leetzone.android.yatsewidget.INFO_STATUS_CHANGED")
                .putExtra("org.leetzone.android.yatsewidget.STATUS_FLAG", 3)
                .putExtra("org.leetzone.android.yatsewidget.MEDIA_TITLE", "Other")
                .putExtra("org.leetzone.android.yatsewidget.MEDIA_THUMBNAIL", Uri.fromFile(cover).toString()));
        // Polls up to 50 rounds. Each round advances the main looper by 100 ms and sleeps 20 ms of
        // real time so Glide's threads can finish, and the loop stops once the art's centre is
        // green; the checks after it fail if it never turns green.
        for (int i = 0; i < 50 && centerPixel(Device.widget(id).findViewById(R.id.widget_music_album_art)) != Color.GREEN; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        widget = Device.widget(id);
        assertEquals(Color.GREEN, centerPixel(widget.findViewById(R.id.widget_music_album_art)));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_music_album_art_placeholder).getVisibility());
    }

    @Test
    public void buttonsControlThePlayer() {
        Device.install("com.android.music", "Music");
        Device.grantNotificationAccess();
        int id = Device.placeWidget(250, 110);
        postNotification("com.android.music", "Song", "Artist", solid(Color.RED), "Pause");

        // Tapping play/pause sends the notification's action, com.android.music.Pause, leaves
        // MusicPlayer.ANDROID not playing and turns the icon green.
        Device.tap(id, R.id.widget_music_icon_playpause_background);
        List<Intent> sent = shadowOf(Device.app()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "com.android.music.Pause".equals(i.getAction())));
        assertFalse(MusicPlayer.ANDROID.getPlaying());
        assertEquals(Color.rgb(76, 175, 80), centerPixel(Device.widget(id).findViewById(R.id.widget_music_icon_playpause)));

        // Next and previous go out as ACTION_MEDIA_BUTTON broadcasts aimed at the player's
        // package, each carrying the matching media key code.
        Device.tap(id, R.id.widget_music_button_next);
        Intent key = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, key.getAction());
        assertEquals("com.android.music", key.getPackage());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, ((KeyEvent) key.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        Device.tap(id, R.id.widget_music_button_previous);
        key = sent.get(sent.size() - 1);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, ((KeyEvent) key.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());

        // Tapping the widget's root starts an activity in the player's package.
        Device.tap(id, R.id.widget_music_root);
        assertEquals("com.android.music", shadowOf(Device.app()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void reactsToPlayerBroadcastsAndResizing() {
        // Two players are installed with Poweramp as the default; Yatse still reports its state
        // through its own broadcast.
        Device.install("org.leetzone.android.yatsewidgetfree", "Yatse");
        Device.install("com.maxmpz.audioplayer", "Poweramp");
        Device.grantNotificationAccess();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defaultplayer", "com.maxmpz.audioplayer").apply();
        int id = Device.placeWidget(250, 110);
        Device.enableProvider();

        // The Yatse status broadcast fills in the title and playing flag of MusicPlayer.YATSE.
        app.sendBroadcast(new Intent("org.leetzone.android.yatsewidget.INFO_STATUS_CHANGED")
                .putExtra("org.leetzone.android.yatsewidget.STATUS_FLAG", 3)
                .putExtra("org.leetzone.android.yatsewidget.MEDIA_MEDIA_TYPE", "Song")
                .putExtra("org.leetzone.android.yatsewidget.MEDIA_TITLE", "Song")
                .putExtra("org.leetzone.android.yatsewidget.MEDIA_ARTIST", "Artist")
                .putExtra("org.leetzone.android.yatsewidget.MEDIA_ISPLAYING", true));
        Device.idle();
        assertEquals("Song", MusicPlayer.YATSE.getTitle());
        assertTrue(MusicPlayer.YATSE.getPlaying());

        // Poweramp, the default player, sends its art as a bitmap extra, and the widget shows it.
        app.sendBroadcast(new Intent("com.maxmpz.audioplayer.AA_CHANGED").putExtra("aaBitmap", solid(Color.BLUE)));
        Device.idle();
        assertEquals(Color.BLUE, centerPixel(Device.widget(id).findViewById(R.id.widget_music_album_art)));

        // A resize carrying both spans, 2 wide and 4 high, switches the layout to tower_slim.
        app.sendBroadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE").setComponent(Device.provider())
                .putExtra("widgetId", id).putExtra("widgetspanx", 2).putExtra("widgetspany", 4));
        Device.idle();
        assertEquals("musicwidget_tower_slim", Device.widgetLayout(id));
    }

    @Test
    public void pausingResetsToTheDefaultPlayerAfterFiveMinutes() throws Exception {
        Device.install("com.android.music", "Music");
        Device.install("com.spotify.music", "Spotify");
        Device.grantNotificationAccess();
        // setPurchased makes AppStore answer paid, and checkPurchases reads that before the widget
        // is placed.
        AppStore.setPurchased(true);
        BillingManager.getInstance().checkPurchases(app);
        int id = Device.placeWidget(250, 110);
        // A Spotify notification makes Spotify the active player even though Music is installed
        // too.
        postNotification("com.spotify.music", "Song", "Artist", solid(Color.RED), "Pause");
        assertEquals(MusicPlayer.SPOTIFY, PlayerContainer.getInstance(app).getActivePlayer());

        // Pausing schedules an alarm about 300000 ms, five minutes, ahead; the check allows 2000
        // ms of drift.
        Device.tap(id, R.id.widget_music_icon_playpause_background);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(300000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 2000);

        // Firing the alarm's PendingIntent by hand makes MusicPlayer.ANDROID the active player
        // again.
        alarm.operation.send();
        Device.idle();
        assertEquals(MusicPlayer.ANDROID, PlayerContainer.getInstance(app).getActivePlayer());

        // With no active player the reset also sets the default one.
        PlayerContainer.getInstance(app).setActivePlayer(app, null);
        alarm.operation.send();
        Device.idle();
        assertEquals(MusicPlayer.ANDROID, PlayerContainer.getInstance(app).getActivePlayer());
    }
}
