/*
 * Lists the widget layouts with their preference key and title string, picks one from a widget's
 * measured size or grid cells, and maps each layout to a layout resource, album art size, artwork
 * alignment and style flags. chooseForSize yields a layout, fromKey and findByKey restore one from
 * a stored key, and the getters drive rendering. getArtworkLayout builds one ArtworkLayout per
 * constant and caches it.
 */
package app.mediaplayer;

import android.content.Context;
import android.os.Build;

import com.jb.widget.music.R;

import app.logging.Logger;
import app.notice.ArtworkLayout;
import app.util.DimensionUtils;
import app.widget.BaseWidgetProvider;

@SuppressWarnings("unused")
public enum WidgetLayout {
    STANDARD("basic", R.string.layoutconfig_standard_title),
    STANDARD_HIGH("basic_high", R.string.layoutconfig_standard_high_title),
    BAR("bar", R.string.layoutconfig_bar_title),
    BAR_HIGH("bar_high", R.string.layoutconfig_bar_high_title),
    TOWER("tower", R.string.layoutconfig_tower_title),
    TOWER_SLIM("tower_slim", R.string.layoutconfig_tower_slim_title),
    SQUARE("square", R.string.layoutconfig_square_title),
    SQUARE_SMALL("square_small", R.string.layoutconfig_square_small_title),
    SQUARE_BIG("square_big", R.string.layoutconfig_square_big_title);

    /**
     * fromKey and findByKey match against this key, and getKey returns it.
     */
    String layoutKey;
    int titleRes;
    /**
     * Filled lazily by getArtworkLayout; each constant exists once per process, so every widget
     * using this layout shares the cached value.
     */
    private ArtworkLayout artworkLayout;
    WidgetLayout(String key, int titleRes) {
        this.layoutKey = key;
        this.titleRes = titleRes;
    }


    /**
     * With measured sizes the choice depends on width/height: under 1 gives a tower, under 1.5 a
     * square sized by width, up to 2.5 BAR_HIGH, and above that BAR. For example, 200 by 100 gives
     * a ratio of 2 and BAR_HIGH.
     */
    public static WidgetLayout chooseForSize(BaseWidgetProvider.WidgetData size) {
        if (size.hasSizes) {
            // The 1.0f factor makes the division floating point, so ratios such as 1.4 are not
            // truncated.
            float ratio = size.width * 1.0f / size.height;
            if (ratio < 1) {
                if (size.width > 170) {
                    return TOWER;
                } else {
                    return TOWER_SLIM;
                }

            } else if (ratio < 1.5f) {
                if (size.width > 300) {
                    return SQUARE_BIG;
                } else if (size.width < 150) {
                    return SQUARE_SMALL;
                } else {
                    return SQUARE;
                }

            } else if (ratio <= 2.5f) {
                return BAR_HIGH;
            } else {
                return BAR;
            }

        } else {
            float widthGrid = 1.0f * size.gridWidth;
            // Cell heights are scaled by 1.45 before any comparison, so one row counts as 1.45 and
            // two rows as 2.9.
            float heightGrid = 1.45f * size.gridHeight;

            Logger.debug("getting auto layout: %s cells wide and %s high", widthGrid, heightGrid);

            // A single row (1.45) stays at or under 1.5, so such a widget gets BAR when wider than
            // three cells and SQUARE_SMALL otherwise.
            if (heightGrid <= 1.5) {
                // 1 cell high

                if (widthGrid > 3) {
                    return BAR;
                } else {
                    return SQUARE_SMALL;
                }

            } else { // 2+ cells high

                // Example: 6 by 2 cells gives 6 / 2.9 ≈ 2.07, which is above 2, and heightGrid 2.9
                // then leads to STANDARD_HIGH.
                if ((widthGrid / heightGrid) > 2) {
                    if (heightGrid >= 2) {
                        return STANDARD_HIGH;
                    } else {
                        return STANDARD;
                    }

                } else if (widthGrid > heightGrid
                        && Math.abs(heightGrid - widthGrid) <= 0.5f) {

                    // Reached when the width is above the scaled height by at most 0.5; 3 by 2
                    // cells compares 3 against 2.9 and gives SQUARE.
                    if (widthGrid > 3 && heightGrid > 3) {
                        return SQUARE_BIG;
                    } else {
                        return SQUARE;
                    }

                } else if ((widthGrid - heightGrid) <= 0.5) {

                    // Reached when the width is at most 0.5 above the scaled height but the square
                    // test failed, which covers every width not above the height; 2 by 2 cells (2
                    // against 2.9) gives TOWER_SLIM.
                    if (widthGrid < 3.5) {
                        return TOWER_SLIM;
                    } else {
                        return TOWER;
                    }

                } else {
                    // Wider shapes with a ratio up to 2, such as 4 by 2 cells (4 against 2.9),
                    // fall back to STANDARD.
                    return STANDARD;
                }
            }
        }

    }

    /**
     * An unknown or null key falls back to STANDARD; findByKey returns null for the same keys.
     */
    public static WidgetLayout fromKey(String key) {
        for (WidgetLayout layout : values()) {
            if (layout.layoutKey.equals(key)) {
                return layout;
            }
        }

        return STANDARD;
    }

    public static WidgetLayout findByKey(String key) {
        for (WidgetLayout layout : values()) {
            if (layout.layoutKey.equals(key)) {
                return layout;
            }
        }

        return null;
    }

    /**
     *
     * @param large album art size in large mode
     * @param small album art size in small mode
     * @return size in pixels
     */
    public int getAlbumArtSize(int large, int small, Context context) {
        int size;
        // Only the tower layouts use the small size and every other layout uses the large one; the
        // dp value is then converted to pixels for the given context.
        switch (this) {
            case TOWER:
            case TOWER_SLIM:
                size = small;
                break;
            default:
                size = large;
        }

        Logger.debug("album art size (dp): %s", size);

        return (int) DimensionUtils.dpToPx(size, context);
    }

    public String getKey() {
        return layoutKey;
    }

    public ArtworkLayout.ArtworkAlignment getArtworkAlignment() {
        // From API level S onward every layout reports NONE; the per-layout mapping below applies
        // only to earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ArtworkLayout.ArtworkAlignment.NONE;
        } else {
            switch (this) {
                case STANDARD:
                case STANDARD_HIGH:
                case BAR:
                case BAR_HIGH:
                    return ArtworkLayout.ArtworkAlignment.LEFT;
                case SQUARE:
                case SQUARE_SMALL:
                case SQUARE_BIG:
                    return ArtworkLayout.ArtworkAlignment.ALL;
                case TOWER:
                case TOWER_SLIM:
                    return ArtworkLayout.ArtworkAlignment.TOP;
                default:
                    return ArtworkLayout.ArtworkAlignment.LEFT;
            }
        }
    }

    public int getLayoutRes() {
        switch (this) {
            case STANDARD:
                return R.layout.musicwidget_standard;
            case STANDARD_HIGH:
                return R.layout.musicwidget_standard_high;
            case BAR:
                return R.layout.musicwidget_bar;
            case BAR_HIGH:
                return R.layout.musicwidget_bar_high;
            case TOWER:
                return R.layout.musicwidget_tower;
            case TOWER_SLIM:
                return R.layout.musicwidget_tower_slim;
            case SQUARE:
                return R.layout.musicwidget_square;
            case SQUARE_SMALL:
                return R.layout.musicwidget_square_small;
            case SQUARE_BIG:
                return R.layout.musicwidget_square_big;
        }

        // Java still needs a return after an enum switch that has no default, even though each
        // current constant returns above.
        return R.layout.musicwidget_standard;
    }

    public ArtworkLayout getArtworkLayout(Context context)
    {
        // The first caller's context and the alignment at that time are kept; later calls return
        // the same instance whatever context they pass.
        if (this.artworkLayout == null) {
            this.artworkLayout = new ArtworkLayout(context, getArtworkAlignment());
        }
        return this.artworkLayout;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * SQUARE_SMALL is excluded here; isSmallSquare reports it instead.
     */
    public boolean isSquare() {
        switch (this) {
            case SQUARE:
            case SQUARE_BIG:
                return true;
            default:
                return false;
        }
    }

    public boolean isSmallSquare() {
        switch (this) {
            case SQUARE_SMALL:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for STANDARD and STANDARD_HIGH, the same constants isStandard accepts.
     */
    public boolean isFullLayout() {
        switch (this) {
            case BAR:
            case BAR_HIGH:
            case SQUARE:
            case SQUARE_SMALL:
            case SQUARE_BIG:
            case TOWER:
            case TOWER_SLIM:
                return false;
            default:
                return true;
        }
    }

    /**
     * False for STANDARD, STANDARD_HIGH and SQUARE_SMALL.
     */
    public boolean hasLargeArt() {
        switch (this) {
            case BAR:
            case BAR_HIGH:
            case SQUARE:
            case SQUARE_BIG:
            case TOWER:
            case TOWER_SLIM:
                return true;
            default:
                return false;
        }
    }


    public boolean isStandard() {
        switch (this) {
            case STANDARD:
            case STANDARD_HIGH:
                return true;
            default:
                return false;
        }
    }
}
