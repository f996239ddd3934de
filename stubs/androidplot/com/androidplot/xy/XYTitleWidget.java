// Stand-in for androidplot 0.9.x with only the members the app uses.
package com.androidplot.xy;

import android.graphics.Color;
import android.graphics.Paint;

import com.androidplot.util.PixelUtils;

/**
 * The plot's title; XYPlot draws it centred at the top of the plot area.
 */
public class XYTitleWidget {
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    String text = "";

    XYTitleWidget() {
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(PixelUtils.dpToPix(12));
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }

    public void setLabelPaint(Paint labelPaint) {
        this.labelPaint = labelPaint;
    }
}
