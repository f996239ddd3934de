// Stand-in for androidplot 0.9.x with only the members the app uses.
package com.androidplot.util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to pixels with the system display metrics.
 */
public class PixelUtils {
    private PixelUtils() {
    }

    public static float dpToPix(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
