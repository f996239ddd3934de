// Stand-in for androidplot 0.9.x with only the members the app uses.
package com.androidplot.xy;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of (x, y) points, copied from the values it is made from.
 */
public class SimpleXYSeries {
    /**
     * How the values handed to the constructor are laid out.
     */
    public enum ArrayFormat {
        /** x0, y0, x1, y1, ... */
        XY_VALS_INTERLEAVED
    }

    private final List<Number> xVals = new ArrayList<>();
    private final List<Number> yVals = new ArrayList<>();
    private final String title;

    public SimpleXYSeries(List<? extends Number> values, ArrayFormat format, String title) {
        if (values.size() % 2 != 0) {
            throw new IllegalArgumentException("interleaved values need an even count, got " + values.size());
        }
        for (int i = 0; i < values.size(); i += 2) {
            xVals.add(values.get(i));
            yVals.add(values.get(i + 1));
        }
        this.title = title;
    }

    int size() {
        return xVals.size();
    }

    Number getX(int index) {
        return xVals.get(index);
    }

    Number getY(int index) {
        return yVals.get(index);
    }

    String getTitle() {
        return title;
    }
}
