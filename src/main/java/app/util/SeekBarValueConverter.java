package app.util;

public class SeekBarValueConverter {


    /**
     * Maps the value onto 0, 0.5 or 1.
     */
    public static float toSeekBarValue(int value) {
        // Steps of 35 per half, e.g. -30 gives 0, 5 gives 0.5, 40 gives 1.
        float accuratedVal = (value + 30f) * 2 / 70;
        return Math.round(accuratedVal) / 2f;
    }

}
