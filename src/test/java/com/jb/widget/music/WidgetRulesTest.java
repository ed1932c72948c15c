/*
 * Checks, under Robolectric, the rules behind the music widget: which WidgetLayout a widget size
 * picks, the flags and keys each layout carries, how WidgetData turns launcher options into sizes
 * and grid cells, how swatches are chosen from a palette, how artwork is cropped and rounded, and
 * the colour arithmetic in ColorUtils. Sizes reach the layout chooser only through
 * WidgetData.loadSizes. It is fed either an OPTION_APPWIDGET_SIZES list or the min width and
 * height ints, the two paths a launcher uses. One test drives the installed provider through
 * broadcasts instead, and every test is followed by Device.reset.
 */
package com.jb.widget.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SizeF;

import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.mediaplayer.WidgetLayout;
import app.notice.ArtworkLayout;
import app.util.ColorUtils;
import app.util.SeekBarValueConverter;
import app.util.WallpaperColorUtils;
import app.widget.BaseWidgetProvider;

/** The rules the widget's layout and colours rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    @After
    public void reset() {
        Device.reset();
    }

    /**
     * Builds WidgetData for widget id 0 whose only reported size is width by height, the path a
     * launcher takes when it sends a size list; loadSizes reads that list from the options bundle.
     */
    private static BaseWidgetProvider.WidgetData sized(int width, int height) {
        BaseWidgetProvider.WidgetData data = new BaseWidgetProvider.WidgetData(0, Device.app());
        ArrayList<SizeF> sizes = new ArrayList<>(Collections.singletonList(new SizeF(width, height)));
        Bundle options = new Bundle();
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, sizes);
        data.loadSizes(options, Device.app());
        return data;
    }

    /**
     * Builds WidgetData from only the min width and min height ints, with no size list, so
     * loadSizes must fall back to them; grid(250, 110) yields 4 by 2 grid cells, as
     * sizesComeFromTheOrientationsSizeOrTheMinimum checks.
     */
    private static BaseWidgetProvider.WidgetData grid(int minWidth, int minHeight) {
        BaseWidgetProvider.WidgetData data = new BaseWidgetProvider.WidgetData(0, Device.app());
        Bundle options = new Bundle();
        options.putInt("appWidgetMinWidth", minWidth);
        options.putInt("appWidgetMinHeight", minHeight);
        data.loadSizes(options, Device.app());
        return data;
    }

    @Test
    public void layoutIsChosenFromSizeOrGrid() {
        // Size-list cases: at height 300, width alone separates TOWER from TOWER_SLIM, 180 giving
        // TOWER and 170 giving TOWER_SLIM, while 310 by 300 is wide enough for SQUARE_BIG.
        assertEquals(WidgetLayout.TOWER, WidgetLayout.chooseForSize(sized(180, 300)));
        assertEquals(WidgetLayout.TOWER_SLIM, WidgetLayout.chooseForSize(sized(170, 300)));
        assertEquals(WidgetLayout.SQUARE_BIG, WidgetLayout.chooseForSize(sized(310, 300)));
        // Smaller and flatter sizes: 140 by 100 is SQUARE_SMALL, 200 by 150 SQUARE, 400 by 200
        // BAR_HIGH and 500 by 100 BAR.
        assertEquals(WidgetLayout.SQUARE_SMALL, WidgetLayout.chooseForSize(sized(140, 100)));
        assertEquals(WidgetLayout.SQUARE, WidgetLayout.chooseForSize(sized(200, 150)));
        assertEquals(WidgetLayout.BAR_HIGH, WidgetLayout.chooseForSize(sized(400, 200)));
        assertEquals(WidgetLayout.BAR, WidgetLayout.chooseForSize(sized(500, 100)));

        // Min-size cases also reach STANDARD and STANDARD_HIGH, which no size-list case above
        // produces; at a min height of 110, widths 110, 180, 250 and 440 give TOWER_SLIM, SQUARE,
        // STANDARD and STANDARD_HIGH in turn.
        assertEquals(WidgetLayout.BAR, WidgetLayout.chooseForSize(grid(296, 40)));
        assertEquals(WidgetLayout.SQUARE_SMALL, WidgetLayout.chooseForSize(grid(110, 40)));
        assertEquals(WidgetLayout.STANDARD_HIGH, WidgetLayout.chooseForSize(grid(440, 110)));
        assertEquals(WidgetLayout.SQUARE, WidgetLayout.chooseForSize(grid(180, 110)));
        assertEquals(WidgetLayout.TOWER_SLIM, WidgetLayout.chooseForSize(grid(110, 110)));
        assertEquals(WidgetLayout.STANDARD, WidgetLayout.chooseForSize(grid(250, 110)));
        assertEquals(WidgetLayout.TOWER, WidgetLayout.chooseForSize(grid(250, 250)));
        assertEquals(WidgetLayout.SQUARE_BIG, WidgetLayout.chooseForSize(grid(285, 180)));
    }

    @Test
    public void layoutFlagsAndKeys() {
        // Checks every constant: isFullLayout is true exactly when isStandard is, hasLargeArt
        // holds for every non-standard layout but SQUARE_SMALL, and each key maps back to its own
        // layout through findByKey.
        for (WidgetLayout layout : WidgetLayout.values()) {
            assertEquals(layout.isStandard(), layout.isFullLayout());
            assertEquals(!layout.isStandard() && layout != WidgetLayout.SQUARE_SMALL, layout.hasLargeArt());
            assertEquals(layout, WidgetLayout.findByKey(layout.getKey()));
        }
        assertTrue(WidgetLayout.SQUARE_BIG.isSquare());
        assertFalse(WidgetLayout.SQUARE_SMALL.isSquare());
        assertTrue(WidgetLayout.SQUARE_SMALL.isSmallSquare());
        // auto is no layout key: findByKey gives null for it, while fromKey falls back to
        // STANDARD.
        assertEquals(WidgetLayout.STANDARD, WidgetLayout.fromKey("auto"));
        assertNull(WidgetLayout.findByKey("auto"));
        // getAlbumArtSize answers in pixels: with the same arguments 80 and 40, TOWER takes the
        // second and BAR the first, each multiplied by screen density and cut to int; at density 1
        // that is 40 and 80.
        float density = Device.app().getResources().getDisplayMetrics().density;
        assertEquals((int) (40 * density), WidgetLayout.TOWER.getAlbumArtSize(80, 40, Device.app()));
        assertEquals((int) (80 * density), WidgetLayout.BAR.getAlbumArtSize(80, 40, Device.app()));
    }

    @Test
    public void sizesComeFromTheOrientationsSizeOrTheMinimum() {
        // One WidgetData is loaded twice, so the second loadSizes must replace the width the first
        // one set.
        BaseWidgetProvider.WidgetData data = new BaseWidgetProvider.WidgetData(0, Device.app());
        Bundle options = new Bundle();
        // With two sizes in the default portrait configuration the second, 300 by 150, is used;
        // the landscape test sees the first instead.
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
                new ArrayList<>(Arrays.asList(new SizeF(400, 100), new SizeF(300, 150))));
        data.loadSizes(options, Device.app());
        assertTrue(data.hasSizes);
        assertEquals(300, data.width);
        assertEquals(150, data.height);

        // A size of zero width is not used: loadSizes takes 250 from the min width, and 250 by 110
        // maps to 4 by 2 grid cells.
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
                new ArrayList<>(Collections.singletonList(new SizeF(0, 150))));
        options.putInt("appWidgetMinWidth", 250);
        options.putInt("appWidgetMinHeight", 110);
        data.loadSizes(options, Device.app());
        assertEquals(250, data.width);
        assertEquals(4f, data.gridWidth, 0f);
        assertEquals(2f, data.gridHeight, 0f);

        // toGridCells clamps a negative value to zero cells; 5 gives half a cell and 40 gives one.
        assertEquals(0f, SeekBarValueConverter.toGridCells(-30), 0f);
        assertEquals(0.5f, SeekBarValueConverter.toGridCells(5), 0f);
        assertEquals(1f, SeekBarValueConverter.toGridCells(40), 0f);
    }

    /**
     * The land qualifier runs this test in landscape, which decides which of two reported sizes is
     * read.
     */
    @Test
    @Config(qualifiers = "land")
    public void resizeIntentNeedsAllItsValues() {
        // Access comes first, since without it a placed widget shows the notificationlistener
        // layout, as showsTheActivePlayer checks.
        Device.grantNotificationAccess();
        int id = Device.placeWidget(250, 110);
        // This resize broadcast carries only widgetspanx, so the layout stays at the standard one
        // chosen on placing.
        Intent resize = new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE").setComponent(Device.provider())
                .putExtra("widgetId", id).putExtra("widgetspanx", 5);
        Device.app().sendBroadcast(resize);
        Device.idle();
        assertEquals("musicwidget_standard", Device.widgetLayout(id));
        // putExtra changes the same Intent, so this second send carries both spans, and with
        // widgetspany 1 the widget switches to standard_high.
        Device.app().sendBroadcast(resize.putExtra("widgetspany", 1));
        Device.idle();
        assertEquals("musicwidget_standard_high", Device.widgetLayout(id));

        // In landscape the first of two sizes counts.
        Bundle options = new Bundle();
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
                new ArrayList<>(Arrays.asList(new SizeF(200, 150), new SizeF(150, 300))));
        AppWidgetManager.getInstance(Device.app()).updateAppWidgetOptions(id, options);
        // The options change reaches the provider as a broadcast with the new bundle; 200 by 150
        // gives the square layout, matching sized(200, 150) above.
        Device.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(Device.provider())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        Device.idle();
        assertEquals("musicwidget_square", Device.widgetLayout(id));
    }

    @Test
    public void swatchesFallBackFromPairToSingleToNone() {
        // Swatches are built by hand from colour and population; dark has the largest population
        // and darkToo is almost the same colour as dark.
        Palette.Swatch light = new Palette.Swatch(Color.rgb(250, 240, 200), 10);
        Palette.Swatch dark = new Palette.Swatch(Color.rgb(20, 30, 120), 50);
        Palette.Swatch darkToo = new Palette.Swatch(Color.rgb(22, 31, 122), 5);
        // With the flag false the result is light then dark, although the palette lists dark
        // first, and darkToo is not picked.
        assertArrayEquals(new Palette.Swatch[] {light, dark},
                WallpaperColorUtils.selectSwatches(Device.app(), Palette.from(Arrays.asList(dark, light, darkToo)), false));

        // With only the two dark swatches and the flag true, the pair is completed from dark
        // alone: the second swatch is dark with its value scaled by 0.8 and a population of 99.
        Palette.Swatch[] single = WallpaperColorUtils.selectSwatches(Device.app(), Palette.from(Arrays.asList(dark, darkToo)), true);
        assertEquals(dark, single[0]);
        assertEquals(ColorUtils.scaleValue(dark.getRgb(), 0.8f), single[1].getRgb());
        assertEquals(99, single[1].getPopulation());
        // A 10 by 10 all-white bitmap yields a palette from which nothing is selected, so the
        // method returns null rather than an array.
        Bitmap white = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        assertNull(WallpaperColorUtils.selectSwatches(Device.app(), Palette.from(white).generate(), true));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void artworkIsCroppedAndRoundedOnItsSide() {
        // The art is 80 by 40 red, wider than tall, so a 30 by 30 transform must crop and scale
        // it.
        Bitmap art = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        BitmapPool pool = Glide.get(Device.app()).getBitmapPool();
        // LEFT rounds only the left corners: both left corner pixels are transparent while the top
        // right corner and the centre stay red.
        Bitmap left = new ArtworkLayout(Device.app(), ArtworkLayout.ArtworkAlignment.LEFT).transform(pool, art, 30, 30);
        assertEquals(30, left.getWidth());
        assertEquals(Color.TRANSPARENT, left.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, left.getPixel(0, 29));
        assertEquals(Color.RED, left.getPixel(29, 0));
        assertEquals(Color.RED, left.getPixel(15, 15));
        // TOP leaves the bottom right red but clears the top right; ALL also clears the bottom
        // right, and NONE keeps even the top left red.
        Bitmap top = new ArtworkLayout(Device.app(), ArtworkLayout.ArtworkAlignment.TOP).transform(pool, art, 30, 30);
        assertEquals(Color.TRANSPARENT, top.getPixel(29, 0));
        assertEquals(Color.RED, top.getPixel(29, 29));
        Bitmap all = new ArtworkLayout(Device.app(), ArtworkLayout.ArtworkAlignment.ALL).transform(pool, art, 30, 30);
        assertEquals(Color.TRANSPARENT, all.getPixel(29, 29));
        Bitmap none = new ArtworkLayout(Device.app(), ArtworkLayout.ArtworkAlignment.NONE).transform(pool, art, 30, 30);
        assertEquals(Color.RED, none.getPixel(0, 0));
    }

    @Test
    public void colorMath() {
        // Blending two half-transparent colours yields an opaque result, here red and blue giving
        // 127 red and 127 blue.
        assertEquals(Color.argb(255, 127, 0, 127), ColorUtils.blendColors(Color.argb(128, 255, 0, 0), Color.argb(128, 0, 0, 255)));
        // A transparent colour leaves the other unchanged, and two transparent colours stay
        // transparent.
        assertEquals(Color.RED, ColorUtils.blendColors(Color.RED, Color.TRANSPARENT));
        assertEquals(Color.TRANSPARENT, ColorUtils.blendColors(Color.TRANSPARENT, Color.TRANSPARENT));
        // adjustBrightness saturates: raising a 242 grey by 0.1 reaches white.
        assertEquals(Color.WHITE, ColorUtils.adjustBrightness(Color.rgb(242, 242, 242), 0.1f));
        // getWidgetAccentColor lightens a dark grey by 0.05 but darkens a bright red by 0.15.
        assertEquals(ColorUtils.adjustBrightness(Color.rgb(20, 20, 20), 0.05f), ColorUtils.getWidgetAccentColor(Color.rgb(20, 20, 20)));
        assertEquals(ColorUtils.adjustBrightness(Color.rgb(200, 0, 0), -0.15f), ColorUtils.getWidgetAccentColor(Color.rgb(200, 0, 0)));
        // Scaling by 0.5 turns 204 red into 102 red, with green and blue left at zero.
        assertEquals(Color.rgb(102, 0, 0), ColorUtils.scaleValue(Color.rgb(204, 0, 0), 0.5f));
    }
}
