/*
 * Pulls play and pause PendingIntents out of a media notification's actions and fires whichever
 * one fits the current playback state. readActions fills the two intents; sendPlayOrPause chooses
 * between them by the playing flag, and send reports whether the intent was delivered.
 */
package app.mediaplayer;

import android.app.Notification;
import android.app.PendingIntent;

import app.logging.Logger;

public class NotificationActions {

    private PendingIntent playIntent;
    private PendingIntent pauseIntent;

    /**
     * Returns false when the intent is missing and also when sending throws, for example for a
     * cancelled PendingIntent; the exception is logged, not rethrown.
     */
    private boolean send(PendingIntent intent) {
        if (intent != null) {
            try {
                intent.send();
                return true;
            } catch (Exception e) {
                Logger.logException(e);
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isPauseOnly() {
        return pauseIntent != null && playIntent == null;
    }

    public boolean sendPlayOrPause(boolean playing) {
        return send(playing ? pauseIntent : playIntent);
    }

    public void readActions(Notification notification) {
        if (notification == null) {
            return;
        } else if (notification.actions == null) {
            return;
        }
        // Reached only with a non-null actions array; otherwise the intents read from the previous
        // notification stay in place.
        playIntent = null;
        pauseIntent = null;
        for (Notification.Action a : notification.actions) {
            if (a == null) {
                continue;
            }
            if (a.title == null) {
                continue;
            }
            // The checks run in order and later actions overwrite earlier ones; the pause/stop
            // test comes before the play substring test, so a title such as "Play/Pause" goes to
            // pauseIntent.
            if (a.title.equals("ACTION_PLAY") || a.title.equals("ACTION_RESUME"))
                playIntent = a.actionIntent;
            else if (a.title.equals("ACTION_STOP") || a.title.equals("ACTION_PAUSE") || a.title
                    .toString().toLowerCase().contains("pause") || a.title.toString().toLowerCase()
                    .contains("stop"))
                pauseIntent = a.actionIntent;
            else {
                if (a.title.toString().toLowerCase().contains("play") || a.title.toString()
                        .toLowerCase().contains("resume") || a.title.toString().toLowerCase()
                        .contains("spielen")) {
                    playIntent = a.actionIntent;
                }
            }
        }
    }
}
