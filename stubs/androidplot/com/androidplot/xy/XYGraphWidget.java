// Stand-in for androidplot 0.9.x with only the members the app uses.
package com.androidplot.xy;

import android.graphics.RectF;

import java.text.DecimalFormat;
import java.text.Format;

/**
 * The graph area inside the plot: its margins (room for the value labels), its size after layout
 * and the formats of the domain and range value labels.
 */
public class XYGraphWidget {
    /**
     * The graph's area in view pixels; paddedRect is the part inside the margins, where the series
     * are drawn. Empty until the plot has been laid out with room inside the margins.
     */
    public static class WidgetDimensions {
        public final RectF paddedRect = new RectF();
    }

    private final WidgetDimensions widgetDimensions = new WidgetDimensions();
    private final RectF outerRect = new RectF();
    private float marginLeft;
    private float marginTop;
    private float marginRight;
    private float marginBottom;
    private Format domainValueFormat = new DecimalFormat("0.##");
    private Format rangeValueFormat = new DecimalFormat("0.##");

    XYGraphWidget() {
    }

    public WidgetDimensions getWidgetDimensions() {
        return widgetDimensions;
    }

    public void setMargins(float left, float top, float right, float bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        layout(outerRect);
    }

    public void setRangeValueFormat(Format rangeValueFormat) {
        this.rangeValueFormat = rangeValueFormat;
    }

    void setDomainValueFormat(Format domainValueFormat) {
        this.domainValueFormat = domainValueFormat;
    }

    Format domainValueFormat() {
        return domainValueFormat;
    }

    Format rangeValueFormat() {
        return rangeValueFormat;
    }

    /**
     * Places the graph in the given area of the plot.
     */
    void layout(RectF area) {
        outerRect.set(area);
        widgetDimensions.paddedRect.set(area.left + marginLeft, area.top + marginTop,
                area.right - marginRight, area.bottom - marginBottom);
        if (widgetDimensions.paddedRect.isEmpty()) {
            // No room inside the margins (or not laid out yet).
            widgetDimensions.paddedRect.setEmpty();
        }
    }
}
