/*
 * Runs the app's start on Robolectric with native graphics. It installs a stock music player,
 * grants notification access, and opens the launcher activity. It then binds widget id 1 at 250 x
 * 110 dp and sends its update broadcast. After each step it idles the main looper, prints the
 * visible texts and saves a PNG.
 */
package com.jb.widget.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jb.widget.music.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, with Robolectric as Android: the launcher opens the settings, then one widget is
 * placed and updated by its provider. Prints what both show and writes target/start/*.png.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device: a stock music player, and notification access given to the app.
        PackageInfo player = new PackageInfo();
        // A package that looks like the stock player gives the app a player to find on the
        // simulated device.
        player.packageName = "com.android.music";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        player.applicationInfo.nonLocalizedLabel = "Music";
        shadowOf(app.getPackageManager()).installPackage(player);
        // Notification access is the secure setting listing flattened listener components; writing
        // it marks NotificationListener as enabled.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());

        // The intent is the one the launcher would use, so the test fails if SettingsActivity
        // stops being the launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, launcher).setup().get();
        // Idling runs work posted during setup, such as fragment transactions, before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = settings.getWindow().getDecorView();
        System.out.println("Settings screen: " + settings.getTitle() + ", showing " + texts(screen));
        write(screen, screen.getWidth(), screen.getHeight(), "settings.png");

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        // Without this permission the shadow refuses to bind, and no view would exist for id 1.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(1, new ComponentName(app, MusicWidgetProvider.class), options);
        // The explicit component sends the update only to MusicWidgetProvider, with id 1 as the
        // widget to refresh.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, MusicWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        shadowOf(Looper.getMainLooper()).idle();
        View widget = shadowOf(manager).getViewFor(1);
        // The options are in dp, so the screenshot size is scaled by density. At density 2 that
        // gives 500 x 220 px.
        float density = app.getResources().getDisplayMetrics().density;
        System.out.println("Widget layout: " + app.getResources().getResourceEntryName(widget.getSourceLayoutResId()));
        System.out.println("Widget shows: " + texts(widget));
        write(widget, (int) (250 * density), (int) (110 * density), "widget.png");
    }

    /**
     * Walks the tree depth-first. It skips any view that is not VISIBLE together with all its
     * children, and ignores empty TextViews.
     */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    private static void write(View view, int width, int height, String name) throws Exception {
        // EXACTLY specs force the given size, so the widget view, which has no host to lay it out,
        // draws at the bound dimensions.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/start", name);
        // The folder is relative to the working directory, which for mvn test is the project root.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
