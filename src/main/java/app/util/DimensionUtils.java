/*
 * Converts dp to pixels using densityDpi / 160, so 8 dp at 480 dpi gives 24 px.
 */
package app.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DimensionUtils {

    public static float dpToPx(float dp, Context context){
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

}
