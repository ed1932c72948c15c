package app.util;

public class SeekBarValueConverter {


    /**
     * Maps a widget size in dp onto launcher grid cells, in half cells.
     */
    public static float toGridCells(int value) {
        // Steps of 35 per half, e.g. -30 gives 0, 5 gives 0.5, 40 gives 1.
        return Math.round((value + 30f) * 2 / 70) / 2f;
    }

}
