/*
 * Base for home-screen widget providers that caches each widget's measured size in a process-wide
 * map keyed by widget id, and redraws widgets on broadcasts. Subclasses supply the per-widget data
 * object and the dark-variant choice. getOrCreateWidgetData builds entries lazily through
 * createWidgetData. Size changes, whether from the framework or from a launcher resize broadcast,
 * flow through onAppWidgetOptionsChanged into updateWidgetOptions. Enable and wallpaper-change
 * events recompute wallpaper colors before calling onUpdate for the concrete provider's widgets,
 * so the redraw sees the new colors.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;

import app.util.SeekBarValueConverter;
import app.util.WallpaperColorUtils;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Static, so one map is shared by every subclass and every provider instance in the process;
     * no method in this class removes entries.
     */
    protected static HashMap<Integer, WidgetData> widgetDataById = new HashMap<>();

    /**
     * Returns the stored height, or 0 when no entry exists for the id, for example before the
     * widget's data was first created.
     */
    public static int getWidgetHeight(int widgetId) {
        if (widgetDataById != null) {
            WidgetData data = widgetDataById.get(widgetId);
            if (data != null) {
                return data.height;
            }
        }
        return 0;
    }

    /**
     * Same lookup as getWidgetHeight, returning the stored width or 0 for an unknown id.
     */
    public static int getWidgetWidth(int widgetId) {
        if (widgetDataById != null) {
            WidgetData data = widgetDataById.get(widgetId);
            if (data != null) {
                return data.width;
            }
        }
        return 0;
    }

    protected abstract WidgetData createWidgetData(Context context, int widgetId);

    /**
     * Creates and caches the entry on first access, so createWidgetData runs once per id and later
     * calls for that id return the same object.
     */
    protected WidgetData getOrCreateWidgetData(Context context, int widgetId) {
        WidgetData data = widgetDataById.get(widgetId);
        if (data == null) {
            data = createWidgetData(context, widgetId);
            widgetDataById.put(widgetId, data);
            Logger.log("new widget data instance");
        }
        return data;
    }

    // Converts the launcher's grid spans from the resize intent into size options
    private void resizeWidgetFromIntent(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Missing extras default to 0, which the check below rejects, so incomplete broadcasts are
        // ignored.
        int widgetId = intent.getIntExtra("widgetId", 0);
        int spanx = intent.getIntExtra("widgetspanx", 0);
        int spany = intent.getIntExtra("widgetspany", 0);
        if (widgetId > 0 && spanx > 0 && spany > 0) {
            Bundle newOptions = new Bundle();
            // Each span is multiplied by 74, so a 4x2 span gives min width 296 and min height 148;
            // the bundle then goes through onAppWidgetOptionsChanged like a framework options
            // change.
            newOptions.putInt("appWidgetMinHeight", spany * 74);
            newOptions.putInt("appWidgetMinWidth", spanx * 74);
            onAppWidgetOptionsChanged(context, appWidgetManager, widgetId, newOptions);
        }
    }

    protected abstract boolean useDarkVariants(Context context);

    /**
     * Only height and width are overwritten, from the min keys, and a missing key yields 0 through
     * Bundle.getInt; the max values are logged but not stored.
     */
    protected void updateWidgetOptions(Context context, int appWidgetId, Bundle newOptions) {
        WidgetData data = getOrCreateWidgetData(context, appWidgetId);

        data.height = newOptions.getInt("appWidgetMinHeight");
        data.width = newOptions.getInt("appWidgetMinWidth");
        Logger.log("widget options changed: " + data.width + ", " + data.height);
        Logger.log("widget max size: "+newOptions.getInt("appWidgetMaxWidth")+", "+newOptions.getInt("appWidgetMaxHeight"));
    }

    /**
     * getClass() resolves to the concrete subclass, so only that provider's widgets are refreshed,
     * and nothing happens when none are placed.
     */
    protected void updateSelf(Context context) {
        Logger.log("widget self update");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, getClass()));
        if (ids != null && ids.length > 0) {
            onUpdate(context, appWidgetManager, ids);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidgetOptions(context, appWidgetId, newOptions);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Colors are refreshed before the update so the first redraw uses them.
        WallpaperColorUtils.updateWallpaperColors(context, useDarkVariants(context));
        updateSelf(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an action goes straight to the default dispatch, which also keeps
        // contentEquals and equals from being called on null.
        if (intent.getAction() == null) {
            super.onReceive(context, intent);
            return;
        }
        // Launcher resize broadcast, handled only on API 16 and later; when handled, it does not
        // reach the default dispatch.
        if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Logger.log("Samsung config intent");
            resizeWidgetFromIntent(context, intent);
        } else if (intent.getAction().equals(Intent.ACTION_WALLPAPER_CHANGED)) {
            Logger.log("wallpaper changed event");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, getClass()));
            // Colors are recomputed only when at least one widget of this class exists, and then
            // every one of them is redrawn.
            if (ids != null && ids.length > 0) {
                WallpaperColorUtils.updateWallpaperColors(context, useDarkVariants(context));
                this.onUpdate(context, appWidgetManager, ids);
            }
        } else if (intent.getAction().equals("com.jb.good.night.android.DAY_NIGHT_CHANGED")) {
            updateSelf(context);
        } else {
            // Standard widget broadcasts such as updates and option changes fall through to
            // AppWidgetProvider's own dispatch.
            super.onReceive(context, intent);
        }
    }


    /**
     * Per-widget size state: height and width hold the chosen size, and loadSizes derives the grid
     * values from them.
     */
    public static class WidgetData {
        public boolean hasSizes = false;
        public int height = 0;
        public int width = 0;
        public float gridWidth = 0;
        public float gridHeight = 0;
        protected int widgetId;

        /**
         * Reads the widget's current options from AppWidgetManager at construction, so a new entry
         * already holds a size.
         */
        public WidgetData(int appWidgetId, Context context) {
            widgetId = appWidgetId;
            AppWidgetManager man = AppWidgetManager.getInstance(context);
            loadSizes(man.getAppWidgetOptions(appWidgetId), context);
        }

        /**
         * Prefers the OPTION_APPWIDGET_SIZES list and falls back to the min width and height keys
         * when that list yields nothing usable.
         */
        public void loadSizes(Bundle opt, Context context) {
            hasSizes = false;
            if (opt.containsKey(AppWidgetManager.OPTION_APPWIDGET_SIZES)) {
                ArrayList<SizeF> list = opt.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
                if (list != null && !list.isEmpty()) {
                    // With exactly two sizes, portrait uses index 1 and landscape uses index 0, so
                    // [300x150, 200x250] in portrait gives width 200 and height 250. Any other
                    // count, including one, uses index 0. The int cast truncates, so 199.6 becomes
                    // 199.
                    if (list.size() == 2) {
                        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            height = (int) list.get(1).getHeight();
                            width = (int) list.get(1).getWidth();
                            hasSizes = true;
                            Logger.log("Portrait size: %s x %s", width, height);
                        } else {
                            height = (int) list.get(0).getHeight();
                            width = (int) list.get(0).getWidth();
                            hasSizes = true;
                            Logger.log("Landscape size: %s x %s", width, height);
                        }
                    } else {
                        height = (int) list.get(0).getHeight();
                        width = (int) list.get(0).getWidth();
                        hasSizes = true;
                        Logger.log("More than 2 sizes, using first provided: %s x %s", width, height);
                    }
                } else {
                    Logger.log("Size bundle is null or empty");
                }
            } else {
                Logger.log("Options contain no size info");
            }
            // The fallback also runs when a listed size is zero or negative, yet hasSizes stays
            // true in that case, so it only records that a list entry was read.
            if (!hasSizes || height <= 0 || width <= 0) {
                height = opt.getInt("appWidgetMinHeight");
                width = opt.getInt("appWidgetMinWidth");
            }

            // Grid cells are recomputed from whichever size was chosen above.
            gridHeight = SeekBarValueConverter.toGridCells(height);
            gridWidth = SeekBarValueConverter.toGridCells(width);

            Logger.log("widget size loaded: " + width + " x " + height);
            Logger.log("widget grid loaded: " + gridWidth + " x " + gridHeight);
        }
    }
}
