/*
 * Turns an installed package's icon and label into values the widget can show, all looked up
 * through the PackageManager. getAppIcon fetches a drawable and falls back to the system default
 * activity icon. toBitmap then converts it: plain bitmaps pass straight through, and adaptive
 * icons are rendered onto a square canvas sized from a dimension resource. Labels come first from
 * the package's launcher activity and otherwise from its application info, with "error" or the
 * package name returned when lookup fails. All methods are static and keep no state.
 */
package app.notice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.jb.widget.music.R;

import java.util.List;

import app.logging.Logger;

public class AppIcons {
    private static Bitmap drawAdaptiveIcon(Context context, AdaptiveIconDrawable adaptiveIconDrawable) {
        Drawable background = adaptiveIconDrawable.getBackground();
        Drawable foreground = adaptiveIconDrawable.getForeground();

        Logger.info("adaptive icon drawing...");
        Logger.info("bg: %s", background.getClass().getCanonicalName());
        Logger.info("fg: %s", foreground.getClass().getCanonicalName());

        // Width and height read the same dimension, so the bitmap is always square, and ARGB_8888
        // keeps the transparency around the icon shape.
        Bitmap appIconBitmap = Bitmap.createBitmap(context.getResources().
                        getDimensionPixelSize(R.dimen.music_widget_app_icon_size_big),
                context.getResources().
                        getDimensionPixelSize(R.dimen.music_widget_app_icon_size_big),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(appIconBitmap);

        canvas.save();
        Drawable drawable = adaptiveIconDrawable;
        if (background instanceof ColorDrawable) {
            // A plain color background: draw only the enlarged foreground.
            drawable = foreground;
            // Scaling by 1.5 about the centre crops the layer's outer margin. For a 96-pixel
            // canvas the pivot is 48, so the layer's edges map to -24 and 120 and only its middle
            // two thirds stay visible.
            canvas.scale(1.5f, 1.5f, (float) canvas.getWidth() / 2, (float) canvas.getHeight() / 2);
        }
        // Bounds cover the whole canvas. When the background is not a plain color, the adaptive
        // drawable itself draws both layers unscaled.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        canvas.restore();

        return appIconBitmap;
    }

    /**
     * Returns null for any other drawable type, such as a vector, and for adaptive icons below API
     * 26, so callers must handle null. For a BitmapDrawable its own bitmap is returned.
     */
    public static Bitmap toBitmap(Context context, Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
            return drawAdaptiveIcon(context, (AdaptiveIconDrawable) drawable);
        }
        return null;
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        if (packageName == null) {
            return null;
        }
        Drawable appIcon;
        PackageManager packageManager = context.getPackageManager();
        // Any exception, not only a missing package, yields the generic default activity icon
        // instead of null. Only a null package name returns null.
        try {
            appIcon = packageManager.getApplicationIcon(packageName);
        } catch (Exception e) {
            appIcon = packageManager.getDefaultActivityIcon();
        }
        return appIcon;
    }

    /**
     * Prefers the label of the package's launcher activity, which can differ from the application
     * label. A null name or a failed application lookup gives "error".
     */
    public static String getAppLabel(Context context, String packageName) {
        if (packageName == null) {
            return "error";
        }
        String appLabel;
        PackageManager packageManager = context.getPackageManager();
        ActivityInfo ai = AppIcons.getLauncherActivity(context, packageName);
        if (ai != null) {
            appLabel = ai.loadLabel(packageManager).toString();
        } else {
            try {
                return packageManager.getApplicationLabel(packageManager
                        .getApplicationInfo(packageName, 0)).toString();
            } catch (Exception e) {
                return "error";
            }
        }
        return appLabel;
    }

    public static String getAppLabelSafe(Context context, String packageName) {
        if (packageName == null) {
            return "error";
        }
        PackageManager packageManager = context.getPackageManager();
        // Unlike getAppLabel, a failed lookup returns the package name itself. Appending "" turns
        // the CharSequence label into a String.
        try {
            return packageManager.getApplicationLabel(packageManager
                    .getApplicationInfo(packageName, 0)) + "";
        } catch (Exception e) {
            return packageName;
        }
    }

    /**
     * Queries for a MAIN/LAUNCHER activity limited to this package. When several match, the first
     * result wins; when none match, null is returned.
     */
    public static ActivityInfo getLauncherActivity(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intentToResolve = new Intent(Intent.ACTION_MAIN, null);
        intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
        intentToResolve.setPackage(packageName);
        List<ResolveInfo> resolveInfoList = packageManager
                .queryIntentActivities(intentToResolve, 0);
        if (resolveInfoList.size() <= 0) {
            return null;
        }
        return resolveInfoList.get(0).activityInfo;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException means not installed; any other exception propagates to
            // the caller.
            return false;
        }
        return true;
    }
}
