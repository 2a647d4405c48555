package com.brivalor.util;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Color utility methods.
 */
public abstract class ColorUtil {
    private static final String TAG = ColorUtil.class.getSimpleName();


    /**
     * Same as calling Color.parseColor(), but in additions it supports color string such as 0x78363e. Throws an java.lang.IllegalArgumentException if
     * the color could not be parsed.
     */
    public static int parseColor(String str) throws IllegalArgumentException {
        // IllegalArgumentException is thrown by parseColor()
        str = str.toUpperCase(Locale.ENGLISH);
        // Example: "0x78363e" becomes "#78363E". Uppercasing first lets a lowercase "0x" match.
        if (str.startsWith("0X"))
            str = str.replace("0X", "#");

        return Color.parseColor(str);
    }


    /**
     * Get a 0-255 number indicating the luminance.
     */
    public static int getLuminance(int color) {
        // The weights sum to 1, so the result stays within 0-255. Pure red 0xFF0000 gives 76.
        return (int) ((Color.red(color) * 0.3f) + (Color.green(color) * 0.59f) + (Color.blue(color) * 0.11f));
    }


    /**
     * isLight() and isDark() are complementary. If isLight() returns true, isDark() will return false.
     */
    public static boolean isDark(int color) {
        return !isLight(color);
    }


    /**
     * Returns true if the luminance of the color is above 186.
     */
    public static boolean isLight(int color) {
        // Example: pure green 0x00FF00 has luminance 150, so it counts as dark.
        return getLuminance(color) > 186;
    }


    /**
     * Return a color if the color is light then return a darker version of the color, if its dark then return a lighter version.
     */
    public static int lightenDarkDarkenLight(int color, float amount) {
        // The sign of amount is ignored. The direction depends only on whether the color is dark.
        amount = Math.abs(amount);

        return lighten(color, isDark(color) ? amount : -amount);
    }


    /**
     * Darken the color if the amount < 0 otherwise lighten it.
     */
    public static int lighten(int color, float amount) {
        float[] hsl = new float[3];

        argbToHsl(color, hsl);

        // Lightness runs from 0 to 1, so an amount of 0.1 moves it by 10 percentage points. The
        // result is clamped to that range.
        hsl[2] += amount;
        if (hsl[2] < 0)
            hsl[2] = 0;
        else if (hsl[2] > 1)
            hsl[2] = 1;

        return hslToArgb(hsl, Color.alpha(color));
    }


    /**
     * Transform an ARGB value in an HSL value.
     */
    public static void argbToHsl(int argb, float[] hsl) {
        // Alpha is ignored here. lighten() passes the original alpha back in separately.
        float r = ((argb & 0x00FF0000) >> 16) / 255.0f;
        float g = ((argb & 0x0000FF00) >> 8) / 255.0f;
        float b = ((argb & 0x000000FF) >> 0) / 255.0f;

        float max = Math.max(Math.max(r, g), b);
        float min = Math.min(Math.min(r, g), b);
        float delta = max - min;

        float h;

        // Grey has no dominant channel, so hue and saturation are both 0.
        if (delta == 0)
            h = 0;
        else if (max == r) {
            h = ((g - b) / delta);

            if (h < 0)
                h += 6;
        } else if (max == g) {
            h = ((b - r) / delta) + 2;
        } else if (max == b) {
            h = ((r - g) / delta) + 4;
        } else {
            // We've got NaN, so just set the colour to a neutral red
            h = 0;
        }

        // Scales the 0-6 segment value to degrees: red 0, green 120, blue 240.
        h *= 60;

        // Now calculate the luminance
        float l = (max + min) / 2f;

        // Now calculate the saturation
        float s;

        if (delta == 0) {
            s = 0;
        } else {
            // delta > 0 means max > min, so l lies strictly between 0 and 1 and the divisor is
            // never zero.
            s = delta / (1 - Math.abs(2 * l - 1));
        }

        hsl[0] = h;
        hsl[1] = s;
        hsl[2] = l;
    }


    /**
     * Transform an HSL value in an ARGB value.
     */
    public static int hslToArgb(float[] hsl, int alpha) {
        float h = hsl[0];
        float s = hsl[1];
        float l = hsl[2];

        float c = (1 - Math.abs(2 * l - 1)) * s;
        float hueSegment = h / 60;

        // Hue segment modulo 2
        float hueSegmentMod2 = hueSegment;
        // Hue is expected in [0, 360), so the segment is in [0, 6) and two subtractions are enough
        // for modulo 2.
        if (hueSegmentMod2 >= 4)
            hueSegmentMod2 -= 4;
        else if (hueSegmentMod2 >= 2)
            hueSegmentMod2 -= 2;

        float x = c * (1 - Math.abs(hueSegmentMod2 - 1));

        float r1, g1, b1;

        if (hueSegment < 1) {
            r1 = c;
            g1 = x;
            b1 = 0;
        } else if (hueSegment < 2) {
            r1 = x;
            g1 = c;
            b1 = 0;
        } else if (hueSegment < 3) {
            r1 = 0;
            g1 = c;
            b1 = x;
        } else if (hueSegment < 4) {
            r1 = 0;
            g1 = x;
            b1 = c;
        } else if (hueSegment < 5) {
            r1 = x;
            g1 = 0;
            b1 = c;
        } else {
            r1 = c;
            g1 = 0;
            b1 = x;
        }

        float m = l - 0.5f * c;
        // Adding 0.5 before truncating rounds to the nearest channel value.
        int r = (int) ((r1 + m) * 255 + 0.5f);
        int g = (int) ((g1 + m) * 255 + 0.5f);
        int b = (int) ((b1 + m) * 255 + 0.5f);

        // Example: hsl (0, 1, 0.5) with alpha 255 gives 0xFFFF0000. Alpha is expected in 0-255.
        return alpha << 24 | (r << 16) | (g << 8) | b;
    }


    /**
     * Will return the states of a ColorStateList
     */
    public static int[][] getStates(ColorStateList colorStateList) {
        int[][] states = null;

        try {
            // Reads a private platform field by reflection and returns null if it is absent or
            // cannot be read.
            Field f = ColorStateList.class.getDeclaredField("mStateSpecs");
            f.setAccessible(true);
            states = (int[][]) f.get(colorStateList);
            f.setAccessible(false);
        } catch (Exception e) {
            Assert.fail(TAG, e);
        }

        return states;
    }


    /**
     * Will return the colors of a ColorStateList
     */
    public static int[] getColors(ColorStateList colorStateList) {
        int[] colors = null;
        try {
            Field f = ColorStateList.class.getDeclaredField("mColors");
            f.setAccessible(true);
            colors = (int[]) f.get(colorStateList);
            f.setAccessible(false);
        } catch (Exception e) {
            Assert.fail(e);
        }

        return colors;
    }


    /**
     * Will return the color of a ColorDrawable
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getColor(ColorDrawable colorDrawable) {
        Assert.assertNotNull(colorDrawable);

        int color;
        // ColorDrawable.getColor() exists from Honeycomb on. Older versions read mState.mUseColor
        // by reflection and return 0 on failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            color = colorDrawable.getColor();
        } else {
            try {
                Field colorStateField = ColorDrawable.class.getDeclaredField("mState");
                colorStateField.setAccessible(true);

                Object colorStateObj = colorStateField.get(colorDrawable);
                Field f = colorStateObj.getClass().getDeclaredField("mUseColor");
                f.setAccessible(true);
                color = (Integer) f.get(colorStateObj);

                f.setAccessible(false);
                colorStateField.setAccessible(false);
            } catch (Exception e) {
                Assert.fail(e);
                color = 0;
            }
        }

        return color;
    }
}
