/*
 * Color helpers working in HSV space: shifting or scaling the value (brightness) channel, picking
 * a widget accent from a background color, and alpha-weighted blending of two ARGB colors. The
 * static methods only forward to one shared ColorMath instance.
 */
package app.util;

import android.graphics.Color;

import androidx.core.math.MathUtils;

import app.logging.Logger;

public final class ColorUtils {

    /**
     * The single ColorMath instance; its constructor is private, so this is the only one.
     */
    public static final ColorUtils.ColorMath companion = new ColorUtils.ColorMath();

    public static final int adjustBrightness(int col, float coef) {
        return ColorUtils.companion.adjustBrightness(col, coef);
    }

    public static final int getWidgetAccentColor(int colorBg) {
        return ColorUtils.companion.getWidgetAccentColor(colorBg);
    }

    public static final int scaleValue(int col, float coef) {
        return ColorUtils.companion.scaleValue(col, coef);
    }

    public static final int blendColors(int color1, int color2) {
        return ColorUtils.companion.blendColors(color1, color2);
    }

    public static final class ColorMath {
        private ColorMath() {
        }

        public final int adjustBrightness(int col, float coef) {
            float[] hsv = new float[3];
            Color.colorToHSV(col, hsv);
            // The value is shifted, not scaled, and then clamped, so 0.9 plus 0.2 gives 1.0 and
            // 0.3 minus 0.5 gives 0.0. Hue and saturation are kept.
            hsv[2] = MathUtils.clamp(hsv[2] + coef, 0.0F, 1.0F);

            return Color.HSVToColor(hsv);
        }

        public final int getWidgetAccentColor(int colorBg) {
            float[] hsv = new float[3];
            Color.colorToHSV(colorBg, hsv);
            Logger.log("Widget color value: %f", hsv[2]);
            // Dark backgrounds, with a value under 0.25, get a slightly brighter accent. Others
            // get a darker one, for example a value of 0.6 becomes 0.45.
            return this.adjustBrightness(colorBg, hsv[2] < 0.25F ? 0.05F : -0.15F);
        }

        public final int scaleValue(int col, float coef) {
            float[] hsv = new float[3];
            Color.colorToHSV(col, hsv);
            // Multiplied without clamping, for example 0.5 times 0.8 gives 0.4.
            hsv[2] *= coef;

            return Color.HSVToColor(hsv);
        }

        public final int blendColors(int color1, int color2) {
            int alpha1 = Color.alpha(color1);
            int alpha2 = Color.alpha(color2);
            // Channels are alpha-weighted averages; two transparent colors blend to transparent,
            // and 128 + 128 caps at 255.
            int alpha = alpha1 + alpha2;
            if (alpha == 0) return Color.TRANSPARENT;
            // Example: red 200 at alpha 255 blended with red 100 at alpha 85 gives (51000 + 8500)
            // / 340 = 175, with integer division truncating.
            int red = (Color.red(color1) * alpha1 + Color.red(color2) * alpha2) / alpha;
            int green = (Color.green(color1) * alpha1 + Color.green(color2) * alpha2) / alpha;
            int blue = (Color.blue(color1) * alpha1 + Color.blue(color2) * alpha2) / alpha;
            return Color.argb(Math.min(255, alpha), red, green, blue);
        }


    }
}
