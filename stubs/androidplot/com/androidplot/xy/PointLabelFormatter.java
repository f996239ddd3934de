// Stand-in for androidplot 0.9.x with only the members the app uses.
package com.androidplot.xy;

import android.graphics.Paint;

import com.androidplot.util.PixelUtils;

/**
 * Draws each point's range value beside it, in the given text color.
 */
public class PointLabelFormatter {
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PointLabelFormatter(int textColor) {
        textPaint.setColor(textColor);
        textPaint.setTextSize(PixelUtils.dpToPix(10));
    }
}
