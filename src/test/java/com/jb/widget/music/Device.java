package com.jb.widget.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.mediaplayer.MusicPlayer;
import app.mediaplayer.PlayerContainer;
import appstore.AppStore;

/**
 * The simulated phone the tests run on: installed apps, notification access and placed widgets.
 * The app keeps players in static state, so reset() clears it after each test.
 */
final class Device {
    private static int nextWidgetId = 1;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app with a launcher activity; its files lie under /data/app. */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    static void grantNotificationAccess() {
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app(), NotificationListener.class).flattenToString());
    }

    /** Places a widget of the given size in dp, as a launcher does, and lets the provider update it. */
    static int placeWidget(int widthDp, int heightDp) {
        int id = nextWidgetId++;
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(id, provider(), options);
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        idle();
        return id;
    }

    /**
     * Android tells the provider when its first widget is placed, and the provider then registers
     * for the players' broadcasts. Robolectric also hands that receiver every broadcast sent to the
     * provider by name, so only tests of those player broadcasts send this.
     */
    static void enableProvider() {
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider()));
        idle();
    }

    static ComponentName provider() {
        return new ComponentName(app(), MusicWidgetProvider.class);
    }

    static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    static String widgetLayout(int id) {
        return app().getResources().getResourceEntryName(widget(id).getSourceLayoutResId());
    }

    static String text(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    /** Taps a view of a placed widget, as a user does on the home screen. */
    static void tap(int widgetId, int viewId) {
        widget(widgetId).findViewById(viewId).performClick();
        idle();
    }

    /** A notification as the system hands it to a notification listener. */
    static StatusBarNotification posted(String packageName, Notification notification) {
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, 0);
    }

    static void reset() {
        PlayerContainer.getInstance(app()).clear();
        for (MusicPlayer player : MusicPlayer.allPlayers()) {
            player.reset();
        }
        AppStore.setPurchased(false);
    }
}
