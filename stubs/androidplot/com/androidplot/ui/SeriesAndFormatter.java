// Stand-in for androidplot 0.9.x with only the members the app uses.
package com.androidplot.ui;

/**
 * One entry of a plot's series registry: a series and the formatter it is drawn with.
 */
public class SeriesAndFormatter<S, F> {
    private final S series;
    private final F formatter;

    public SeriesAndFormatter(S series, F formatter) {
        this.series = series;
        this.formatter = formatter;
    }

    public S getSeries() {
        return series;
    }

    public F getFormatter() {
        return formatter;
    }
}
