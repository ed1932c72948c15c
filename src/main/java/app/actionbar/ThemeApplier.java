package app.actionbar;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util.WallpaperColorUtils;

/**
 * Gives an activity's action bar the wallpaper's primary colour, the colour the widget uses.
 */
public final class ThemeApplier {
    public static void apply(Activity activity) {
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(WallpaperColorUtils.getWallpaperPrimaryColor(activity)));
        }
    }
}
