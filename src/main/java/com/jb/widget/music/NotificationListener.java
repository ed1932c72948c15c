/*
 * Notification listener service that turns notifications from known music players into player
 * state for the widget. Each notification is matched with MusicPlayer.fromPackage; a known player
 * has any pending widget launch cancelled, may update and save its state, may become the active
 * player, and when it is the active player a notification_loaded broadcast goes to
 * MusicWidgetProvider. On connect, all active notifications are replayed before one broadcast; on
 * disconnect the broadcast is sent as well. Static helpers check in secure settings whether the
 * listener is granted and, if not, prompt the user to open the listener settings.
 */
package com.jb.widget.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.mediaplayer.MusicPlayer;
import app.mediaplayer.PlayerContainer;

import app.logging.Logger;

public class NotificationListener extends NotificationListenerService {
    /**
     * Cached grant state; also set directly by the connect and disconnect callbacks.
     */
    private static boolean enabled;
    /**
     * While true, isEnabled re-reads the secure setting instead of returning the cached flag; set
     * again each time the service is created.
     */
    private static boolean needsRefresh = true;

    /**
     * Returns true when the listener is granted; otherwise shows the enable dialog and returns
     * false so the caller stops the action that needs the listener.
     */
    public static boolean ensureEnabled(final Activity activity) {
        if (isEnabled(activity)) {
            return true;
        }

        showEnableDialog(activity);

        return false;
    }

    public static Intent createSettingsIntent() {
        // The new-task flag lets this intent be started from a non-activity context as well.
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * switchPlayer lets a changed player become active; broadcast sends the loaded broadcast when
     * it is the active player. The connect replay passes broadcast false and sends a single
     * broadcast after its loop.
     */
    private void handleNotification(StatusBarNotification notification, boolean switchPlayer, boolean broadcast) {
        final MusicPlayer player = MusicPlayer.fromPackage(notification.getPackageName());
        if (player == null) {
            Logger.info("Don't care about notification: %s", notification.getPackageName());
            return;
        }

        // Runs before the filters below, so a pending player launch stops for any known player,
        // even one whose notification is then ignored.
        MusicWidgetProvider.cancelPlayerLaunch(player);

        // Players that neither read metadata nor accept metadata updates only get the launch
        // cancel above.
        if (!player.isMetadataBased() && !player.supportsMetadataUpdates()) {
            Logger.info("ignoring notification from %s", player.toString());
            return;
        }

        // Saving, switching and broadcasting run only when the player reports that this
        // notification changed its state.
        if (player.checkNotificationChange(notification, getApplicationContext())) {

            player.savePrefs(getApplicationContext());

            if (switchPlayer) {
                PlayerContainer.getInstance(getApplicationContext()).trySwitchActivePlayer(getApplicationContext(), player);
            }

            if (broadcast) {
                broadcastIfCurrent(player);
            }


        }

    }

    public static boolean isEnabled(Context context) {
        if (needsRefresh) {
            final ComponentName cn = new ComponentName(context, NotificationListener.class);
            final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");

            // A null setting means no listener is granted; the check is a substring match on the
            // flattened component name.
            enabled = (flat != null && flat.contains(cn.flattenToString()));
        }

        return enabled;
    }

    public static void openSettings(Activity activity) {
        activity.startActivity(createSettingsIntent());
    }


    public static void showEnableDialog(final Activity activity) {
        final androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(activity);
        alert.setTitle(R.string.dialog_notificationlistener_title);
        alert.setMessage(R.string.dialog_notificationlistener_message);
        alert.setNegativeButton(R.string.dialog_notificationlistener_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // OK also opens the listener settings screen; cancel only dismisses.
        alert.setPositiveButton(R.string.dialog_notificationlistener_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openSettings(activity);
            }
        });
        alert.show();
    }

    private void sendLoadedBroadcast()
    {
        final Intent intent = new Intent("com.jb.widget.musicwidget.notification_loaded");
        // Explicit component so the broadcast is delivered to MusicWidgetProvider.
        intent.setComponent(new ComponentName(getApplicationContext(), MusicWidgetProvider.class));
        sendBroadcast(intent);
    }

    private void broadcastIfCurrent(final MusicPlayer player)
    {
        // Identity comparison: the broadcast is sent only when this exact instance is the active
        // player.
        if (PlayerContainer.getInstance(getApplicationContext()).getActivePlayer() == player) {
            sendLoadedBroadcast();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
       // Forces the next isEnabled call to read the setting again.
       needsRefresh = true;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Marked granted without reading settings, since the connection itself shows access was
        // given.
        enabled = true;
        // Any exception, including one from a single notification, ends the replay and skips the
        // broadcast; it is only logged.
        try {
            final StatusBarNotification[] notifications = getActiveNotifications();
            if (notifications != null) {
                for (StatusBarNotification notification : notifications) {
                    handleNotification(notification, true, false);
                }
            }
            sendLoadedBroadcast();
        }
        catch (Exception e) {
            Logger.error(e);
        }

    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        enabled = false;

        sendLoadedBroadcast();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {

        if (notification == null) {
            return;
        }

        handleNotification(notification, true, true);

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {

        if (notification == null) {
            return;
        }

        final MusicPlayer player = MusicPlayer.fromPackage(notification.getPackageName());
        if (player == null) {
            return;
        }

        // Removal marks a player as stopped only when it supports metadata updates; other players
        // keep their last state.
        if (player.supportsMetadataUpdates()) {

            player.setPlaying(false);
            player.savePrefs(getApplicationContext());


            broadcastIfCurrent(player);

        }
    }

}
