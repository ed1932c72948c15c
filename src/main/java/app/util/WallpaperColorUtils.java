/*
 * Derives two colors from the current system wallpaper. On API 27 and later, the system's
 * WallpaperColors supply the primary color directly. On older versions, updateWallpaperColors
 * loads the wallpaper or a live-wallpaper thumbnail, builds a Palette, picks two swatches through
 * selectSwatches, and stores their RGB values in the general SharedPreferences as wpColor1 and
 * wpColor2. getWallpaperPrimaryColor reads the first of these. Swatch selection tries, in order:
 * the most populous swatch with a distinct partner, a vibrant or muted pair, a single swatch with
 * a darker copy, and finally the app's own colors.
 */
package app.util;

import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.jb.widget.music.R;

import java.util.ArrayList;
import java.util.List;

import androidx.palette.graphics.Palette;

import app.logging.Logger;

public class WallpaperColorUtils {

    /**
     * Last wallpaper ID seen by hasWallpaperChanged, shared process-wide; it stays -1 until the
     * first check on API 24+.
     */
    private static int cachedWallpaperId = -1;

    private static boolean hasWallpaperChanged(Context context) {
        WallpaperManager wpm = WallpaperManager.getInstance(context);
        // Below API 24 there is no wallpaper ID, so every call reports a change and the colors are
        // recomputed.
        boolean hasChanged = true;
        if (Build.VERSION.SDK_INT >= 24) {
            int wpId = wpm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
            hasChanged = cachedWallpaperId != wpId;
            // The ID is stored on every call, so a second call with no wallpaper change in between
            // returns false.
            cachedWallpaperId = wpId;
        }
        return hasChanged;
    }

    /**
     * Tells whether the system provides the wallpaper colors directly
     */
    public static boolean isWallpaperColorApiAvailable() {
        // O_MR1 is API 27, where WallpaperManager.getWallpaperColors is available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    /**
     * @return an IntArray with 2 colors picked from the palette, or null
     */
    private static int[] extractWallpaperColors(Context context, Palette palette, boolean useDarkVariants) {

        // A null or empty result means the palette gave nothing usable, and the caller falls back
        // to app colors.
        Palette.Swatch[] swatches = selectSwatches(context, palette, useDarkVariants);

        if (swatches == null || swatches.length == 0) {
            Logger.debug("wallpaper swatches null");
            return null;
        }

        // A lone swatch is duplicated so the caller always receives two colors.
        if (swatches.length == 1) {
            return swatches[0] != null ? new int[]{swatches[0].getRgb(), swatches[0].getRgb()} : null;
        }

        // A null slot is filled from the other slot, and two nulls give null.
        if (swatches[0] == null && swatches[1] == null) {
            return null;
        } else if (swatches[0] != null && swatches[1] == null) {
            return new int[]{swatches[0].getRgb(), swatches[0].getRgb()};
        } else if (swatches[0] == null) {
            return new int[]{swatches[1].getRgb(), swatches[1].getRgb()};
        } else {
            return new int[]{swatches[0].getRgb(), swatches[1].getRgb()};
        }
    }

    private static boolean isValidPair(Palette.Swatch s1, Palette.Swatch s2) {
        // Swatch.equals compares color and population, so two palette targets resolving to the
        // same swatch do not form a pair.
        return s1 != null && s2 != null && !s1.equals(s2);
    }

    private static boolean isColorDistinct(Palette.Swatch s1, Palette.Swatch s2) {
        float[] hsl1 = s1.getHsl();
        float[] hsl2 = s2.getHsl();

        //the hue value is from 0 - 360, the other values from 0 - 1
        float lightnessDelta = (Math.abs(hsl1[2] - hsl2[2]));
        float satDelta = (Math.abs(hsl1[1] - hsl2[1]));
        float hueDelta = (Math.min(Math.abs(hsl1[0] - hsl2[0]), 360 - Math.abs(hsl1[0] - hsl2[0])) / 360);
        // Distance over HSL with the hue distance around the circle scaled to 0..1; e.g. hues 0 and
        // 90 alone give 0.25, which counts as distinct, and 350 and 10 give 0.06.
        double colorDelta = Math.sqrt(Math.pow(lightnessDelta, 2) + Math.pow(satDelta, 2) + Math.pow(hueDelta, 2));
        Logger.debug("color difference %s", colorDelta);
        // Example: lightness 0.5 and 0.8 with equal hue and saturation give 0.3, which passes; a
        // lightness gap of 0.1 alone does not.
        return (colorDelta >= 0.2f);
    }

    public static Palette.Swatch[] selectSwatches(Context context, Palette palette, boolean useDarkVariants) {

        // The result is null, a one-element array, or a two-element array whose second slot may be
        // null.
        Palette.Swatch[] mostRepresentativeSwatches = getSortedSwatches(palette);
        if (mostRepresentativeSwatches == null || mostRepresentativeSwatches.length == 0) {
            Logger.debug("most represented swatches null");
            return null;
        }
        Palette.Swatch dominantSwatch = null;
        Palette.Swatch comparingSwatch = null;
        // Takes the first non-null entry as the dominant swatch and the next non-null entry as its
        // partner, skipping null slots.
        for (int i = 0; i < mostRepresentativeSwatches.length; i++) {
            if (mostRepresentativeSwatches[i] != null) {
                if (dominantSwatch != null) {
                    comparingSwatch = mostRepresentativeSwatches[i];
                    break;
                } else {
                    dominantSwatch = mostRepresentativeSwatches[i];
                }
            }
        }

        if (dominantSwatch != null && comparingSwatch != null) {
            Logger.debug("most represented color pair");
            return new Palette.Swatch[]{dominantSwatch, comparingSwatch};
        } else if (dominantSwatch != null) {
            Logger.debug("most represented single color");
            // With no distinct partner, the dominant color is paired with a copy of itself at 80
            // percent brightness, given a fixed population of 99 like the other synthetic swatches
            // below.
            Palette.Swatch colorSwatch1 = new Palette.Swatch(ColorUtils.scaleValue(dominantSwatch.getRgb(), 0.8f), 99);
            return new Palette.Swatch[]{dominantSwatch, colorSwatch1};
        }

        // Reached only when the sorted array holds no non-null swatch.
        Palette.Swatch[] candidateSwatches;
        // Dark variants try the dark vibrant, vibrant and light vibrant targets; otherwise muted
        // and dark muted are tried. Any of these may be null.
        if (useDarkVariants) {
            Palette.Swatch darkVibrant = palette.getDarkVibrantSwatch();
            Palette.Swatch vibrant = palette.getVibrantSwatch();
            Palette.Swatch light = palette.getLightVibrantSwatch();

            candidateSwatches = new Palette.Swatch[]{darkVibrant, vibrant, light};

        } else
            candidateSwatches = new Palette.Swatch[]{palette.getMutedSwatch(), palette.getDarkMutedSwatch()};
        // Yields the first two different non-null candidates, lighter one first, or null.
        Palette.Swatch[] contrastingSwatches = findContrastingPair(candidateSwatches);

        if (contrastingSwatches != null) {
            Logger.debug("color pair");
            return contrastingSwatches;
        } else {
            Palette.Swatch singleSwatch = firstNonNull(candidateSwatches);

            if (singleSwatch != null) {
                Logger.debug("color single muted");
                int complementaryColor = ColorUtils.scaleValue(singleSwatch.getRgb(), 0.8f);
                Palette.Swatch colorSwatch2 = new Palette.Swatch(complementaryColor, 99);
                return new Palette.Swatch[]{singleSwatch, colorSwatch2};

            } else {
                // Last palette-based choice: the palette's first swatch together with an 80
                // percent brightness copy of itself.
                if (palette.getSwatches().size() >= 1) {
                    Logger.debug("color first swatch");
                    int color1 = palette.getSwatches().get(0).getRgb();

                    Palette.Swatch colorSwatch2 = new Palette.Swatch(ColorUtils.scaleValue(color1, 0.8f), 99);
                    return new Palette.Swatch[]{palette.getSwatches().get(0), colorSwatch2};
                }
            }
        }
        // Fallback when the palette yields nothing: the app's primary and primary-dark colors.
        return new Palette.Swatch[]{
                new Palette.Swatch(context.getResources().getColor(R.color.colorPrimary), 99),
                new Palette.Swatch(context.getResources().getColor(R.color.colorPrimaryDark), 99)
        };
    }

    /**
     * Sorts the palette's swatches by population and pairs the most populous one with the most
     * populous other swatch that isColorDistinct accepts, lighter one first. With no distinct
     * partner the second slot is null. One swatch gives a one-element array, and none gives null.
     */
    private static Palette.Swatch[] getSortedSwatches(Palette palette) {
        List<Palette.Swatch> swatches = new ArrayList<Palette.Swatch>();
        swatches.addAll(palette.getSwatches());

        //We sort by population, the most representative color last
        if (swatches.size() >= 2) {

            // Ascending order, so the largest population ends up last.
            java.util.Collections.sort(swatches, new java.util.Comparator<Palette.Swatch>() {
                @Override
                public int compare(Palette.Swatch o1, Palette.Swatch o2) {

                    return Integer.valueOf(o1.getPopulation()).compareTo(o2.getPopulation());

                }

            });
            Palette.Swatch dominantSwatch = swatches.get(swatches.size() - 1);

            Palette.Swatch comparingSwatch = null;
            // Walks down from the second most populous swatch, so the first distinct match is the
            // most populous candidate.
            for (int i = swatches.size() - 2; i >= 0; i--) {
                if (isColorDistinct(dominantSwatch, swatches.get(i))) {
                    comparingSwatch = swatches.get(i);
                    break;
                }
            }
            if (comparingSwatch == null) {
                return new Palette.Swatch[]{dominantSwatch, null};
            }
            // Compares HSL lightness; on equal lightness the partner comes first.
            if (dominantSwatch.getHsl()[2] > comparingSwatch.getHsl()[2]) {
                return new Palette.Swatch[]{dominantSwatch, comparingSwatch};
            } else {
                return new Palette.Swatch[]{comparingSwatch, dominantSwatch};
            }
        } else if (swatches.size() == 1) {
            return new Palette.Swatch[]{swatches.get(0)};
        }
        return null;
    }

    /**
     * Returns the first non-null swatch, or null when all entries are null or the array is empty.
     */
    private static Palette.Swatch firstNonNull(Palette.Swatch[] swatches) {
        for (int i = 0; i < swatches.length; i++) {
            if (swatches[i] != null) {
                return swatches[i];
            }
        }
        return null;
    }

    /**
     * Scans pairs in index order and returns the first valid one, so earlier candidates win. The
     * swatch with higher HSL lightness goes first, and on a tie the later index goes first.
     */
    private static Palette.Swatch[] findContrastingPair(Palette.Swatch[] allSwatches) {

        for (int i = 0; i < allSwatches.length; i++) {
            for (int j = 0; j < allSwatches.length; j++) {
                if (i != j) {
                    if (isValidPair(allSwatches[i], allSwatches[j])) {
                        Logger.debug("found allowed color pair: " + i + "," + j);
                        if (allSwatches[i].getHsl()[2] > allSwatches[j].getHsl()[2])
                            return new Palette.Swatch[]{allSwatches[i], allSwatches[j]};
                        else
                            return new Palette.Swatch[]{allSwatches[j], allSwatches[i]};

                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a null drawable, such as a live wallpaper with no thumbnail. Otherwise the
     * palette is limited to 12 colors.
     */
    private static Palette createPalette(Context context, Drawable drawable) {
        if (drawable != null) {

            Palette.Builder builder = Palette.from(DrawableUtils.toBitmap(drawable));
            builder.maximumColorCount(12);
            return builder.generate();

        }
        return null;
    }

    /**
     * Scales the brightness of the primary wallpaper color; a coefficient of 0.8 lowers the value
     * by a fifth.
     */
    public static int getWallpaperColorScaled(Context context, float darkenCoef) {
        return ColorUtils.scaleValue(getWallpaperPrimaryColor(context), darkenCoef);
    }


    public static void updateWallpaperColors(Context context, boolean useDarkVariants) {
        // On API 27+ getWallpaperPrimaryColor asks the system directly, so nothing is stored.
        if (isWallpaperColorApiAvailable()) {
            //No need to store colors here
            return;
        }

        // Skips all work when the wallpaper ID is unchanged; below API 24 this check never skips.
        if (!hasWallpaperChanged(context)) {
            return;
        }

        Drawable wallpaper = loadWallpaperDrawable(context);
        int[] wallpaperColors = null;
        // A plain color wallpaper supplies both colors directly, without building a palette.
        if (wallpaper instanceof ColorDrawable) {
            Logger.debug("Wallpaper is ColorDrawable");
            ColorDrawable cd = (ColorDrawable) wallpaper;
            wallpaperColors = new int[2];
            wallpaperColors[0] = cd.getColor();
            wallpaperColors[1] = cd.getColor();
        } else {
            Logger.debug("Wallpaper is other Drawable");

            Palette p = createPalette(context, wallpaper);

            if (p != null) {
                wallpaperColors = extractWallpaperColors(context, p, useDarkVariants);
            }

            // Null comes from a null drawable or from finding no usable swatches; colorPrimary and
            // colorAccent are used instead.
            if (wallpaperColors == null) {
                Logger.debug("Wallpaper color couldn't be read, fallback to app primary color");
                wallpaperColors = new int[]{context.getResources().getColor(R.color.colorPrimary), context.getResources().getColor(R.color.colorAccent)};
            }
        }
        SharedPreferences colorPrefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
        SharedPreferences.Editor colorPrefsEditor = colorPrefs.edit();
        colorPrefsEditor.putInt("wpColor1", wallpaperColors[0]);
        colorPrefsEditor.putInt("wpColor2", wallpaperColors[1]);
        // commit writes synchronously on the calling thread, so getWallpaperPrimaryColor sees the
        // new values as soon as this returns.
        colorPrefsEditor.commit();
    }

    private static Drawable loadWallpaperDrawable(Context context) {
        PackageManager pm = context.getPackageManager();
        WallpaperInfo wpInfo = WallpaperManager.getInstance(context).getWallpaperInfo();
        WallpaperManager wpm = WallpaperManager.getInstance(context);
        // A live wallpaper, which has WallpaperInfo, contributes its thumbnail; a static wallpaper
        // contributes its drawable.
        return wpInfo != null ? wpm.getWallpaperInfo().loadThumbnail(pm) : wpm.getDrawable();
    }

    public static int getWallpaperPrimaryColor(Context context) {
        if (isWallpaperColorApiAvailable()) {
            WallpaperColors wc = WallpaperManager.getInstance(context).getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
            // A null WallpaperColors falls back to the app primary color.
            if (wc != null) {
                return wc.getPrimaryColor().toArgb();
            } else {
                return context.getResources().getColor(R.color.colorPrimary);
            }
        } else {

            SharedPreferences colorPrefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
            // Reads the value stored by updateWallpaperColors; before any update has run, the app
            // primary color is returned.
            return colorPrefs.getInt("wpColor1", context.getResources().getColor(R.color.colorPrimary));
        }
    }
}
