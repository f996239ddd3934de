// Stand-in for androidplot 0.9.x with only the members the app uses.
package com.androidplot.xy;

/**
 * The legend (series titles); XYPlot draws it at the bottom right of the plot area while visible.
 */
public class XYLegendWidget {
    boolean visible = true;

    XYLegendWidget() {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
