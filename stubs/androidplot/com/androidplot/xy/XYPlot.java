// Stand-in for androidplot 0.9.x with only the members the app uses.
package com.androidplot.xy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.androidplot.ui.SeriesAndFormatter;
import com.androidplot.util.PixelUtils;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * A View that draws its registered series as lines, points and fills scaled into the domain and
 * range bounds, with a title, value labels and grid lines at the step positions, and a legend of
 * the series titles while the legend is visible.
 */
public class XYPlot extends View {
    private final List<SeriesAndFormatter<SimpleXYSeries, LineAndPointFormatter>> seriesRegistry = new ArrayList<>();
    private final XYTitleWidget titleWidget = new XYTitleWidget();
    private final XYLegendWidget legendWidget = new XYLegendWidget();
    private final XYGraphWidget graphWidget = new XYGraphWidget();
    private final RectF plotRect = new RectF();
    private final Paint valueLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final float labelGap = PixelUtils.dpToPix(4);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float plotMarginLeft;
    private float plotMarginTop;
    private float plotMarginRight;
    private float plotMarginBottom;
    private Number domainLowerBoundary;
    private Number domainUpperBoundary;
    private Number rangeLowerBoundary;
    private Number rangeUpperBoundary;
    // Until a step is set, only the two bounds are labelled.
    private double domainSubdivisions = 1;
    private double rangeSubdivisions = 1;

    public XYPlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        valueLabelPaint.setColor(Color.DKGRAY);
        valueLabelPaint.setTextSize(PixelUtils.dpToPix(10));
        legendPaint.setTextSize(PixelUtils.dpToPix(10));
        gridPaint.setColor(Color.LTGRAY);
    }

    public void setTitle(String title) {
        titleWidget.text = title;
    }

    public XYTitleWidget getTitleWidget() {
        return titleWidget;
    }

    public XYLegendWidget getLegendWidget() {
        return legendWidget;
    }

    public XYGraphWidget getGraphWidget() {
        return graphWidget;
    }

    public Paint getBorderPaint() {
        return borderPaint;
    }

    public void setBorderPaint(Paint borderPaint) {
        this.borderPaint = borderPaint;
    }

    public void setPlotMargins(float left, float top, float right, float bottom) {
        plotMarginLeft = left;
        plotMarginTop = top;
        plotMarginRight = right;
        plotMarginBottom = bottom;
        layoutWidgets();
    }

    public void setDomainValueFormat(Format domainValueFormat) {
        graphWidget.setDomainValueFormat(domainValueFormat);
    }

    /**
     * Sets the domain bounds; FIXED, the only mode here, uses them as they are.
     */
    public void setDomainBoundaries(Number lowerBoundary, Number upperBoundary, BoundaryMode mode) {
        domainLowerBoundary = lowerBoundary;
        domainUpperBoundary = upperBoundary;
    }

    /**
     * Sets the range bounds; FIXED, the only mode here, uses them as they are.
     */
    public void setRangeBoundaries(Number lowerBoundary, Number upperBoundary, BoundaryMode mode) {
        rangeLowerBoundary = lowerBoundary;
        rangeUpperBoundary = upperBoundary;
    }

    /**
     * Sets the number of domain divisions (SUBDIVIDE, the only mode here); at least one is drawn.
     */
    public void setDomainStep(XYStepMode mode, double value) {
        domainSubdivisions = value;
    }

    /**
     * Sets the number of range divisions (SUBDIVIDE, the only mode here); at least one is drawn.
     */
    public void setRangeStep(XYStepMode mode, double value) {
        rangeSubdivisions = value;
    }

    public void addSeries(SimpleXYSeries series, LineAndPointFormatter formatter) {
        seriesRegistry.add(new SeriesAndFormatter<>(series, formatter));
    }

    /**
     * Removes every series.
     */
    public void clear() {
        seriesRegistry.clear();
    }

    /**
     * The live list of series in drawing order; changes to it change what is drawn.
     */
    public List<SeriesAndFormatter<SimpleXYSeries, LineAndPointFormatter>> getSeriesRegistry() {
        return seriesRegistry;
    }

    public void redraw() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        layoutWidgets();
    }

    private void layoutWidgets() {
        plotRect.set(getPaddingLeft() + plotMarginLeft, getPaddingTop() + plotMarginTop,
                getWidth() - getPaddingRight() - plotMarginRight, getHeight() - getPaddingBottom() - plotMarginBottom);
        graphWidget.layout(plotRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutWidgets();
        RectF graph = graphWidget.getWidgetDimensions().paddedRect;

        if (borderPaint != null) {
            canvas.drawRect(plotRect, borderPaint);
        }
        drawTitle(canvas);
        if (domainLowerBoundary == null || domainUpperBoundary == null
                || rangeLowerBoundary == null || rangeUpperBoundary == null) {
            return;
        }
        if (domainUpperBoundary.doubleValue() > domainLowerBoundary.doubleValue()) {
            drawDomainLabels(canvas, graph);
        }
        if (rangeUpperBoundary.doubleValue() > rangeLowerBoundary.doubleValue()) {
            drawRangeLabels(canvas, graph);
        }

        canvas.save();
        canvas.clipRect(graph);
        for (SeriesAndFormatter<SimpleXYSeries, LineAndPointFormatter> entry : seriesRegistry) {
            drawSeries(canvas, graph, entry.getSeries(), entry.getFormatter());
        }
        canvas.restore();

        if (legendWidget.visible) {
            drawLegend(canvas);
        }
    }

    private void drawTitle(Canvas canvas) {
        Paint titlePaint = titleWidget.getLabelPaint();
        String text = titleWidget.text;
        if (titlePaint != null && text != null && !text.isEmpty()) {
            canvas.drawText(text, plotRect.centerX() - titlePaint.measureText(text) / 2,
                    plotRect.top - titlePaint.ascent(), titlePaint);
        }
    }

    private void drawDomainLabels(Canvas canvas, RectF graph) {
        int divisions = divisions(domainSubdivisions);
        double lower = domainLowerBoundary.doubleValue();
        double step = (domainUpperBoundary.doubleValue() - lower) / divisions;
        float baseline = graph.bottom + labelGap - valueLabelPaint.ascent();
        for (int i = 0; i <= divisions; i++) {
            double value = lower + step * i;
            float x = toX(value, graph);
            canvas.drawLine(x, graph.top, x, graph.bottom, gridPaint);
            String label = graphWidget.domainValueFormat().format(value);
            canvas.drawText(label, x - valueLabelPaint.measureText(label) / 2, baseline, valueLabelPaint);
        }
    }

    private void drawRangeLabels(Canvas canvas, RectF graph) {
        int divisions = divisions(rangeSubdivisions);
        double lower = rangeLowerBoundary.doubleValue();
        double step = (rangeUpperBoundary.doubleValue() - lower) / divisions;
        float centring = -(valueLabelPaint.ascent() + valueLabelPaint.descent()) / 2;
        for (int i = 0; i <= divisions; i++) {
            double value = lower + step * i;
            float y = toY(value, graph);
            canvas.drawLine(graph.left, y, graph.right, y, gridPaint);
            String label = graphWidget.rangeValueFormat().format(value);
            canvas.drawText(label, graph.left - labelGap - valueLabelPaint.measureText(label), y + centring,
                    valueLabelPaint);
        }
    }

    private void drawSeries(Canvas canvas, RectF graph, SimpleXYSeries series, LineAndPointFormatter formatter) {
        // Points without a finite x and y are left out; their neighbours are joined.
        float[] xs = new float[series.size()];
        float[] ys = new float[series.size()];
        Number[] yValues = new Number[series.size()];
        int count = 0;
        for (int i = 0; i < series.size(); i++) {
            Number x = series.getX(i);
            Number y = series.getY(i);
            // In androidplot a null x or y ends the line and fill there and starts a new segment
            // after it, while this stub drops the point and carries one unbroken line across the
            // gap.
            if (isFinite(x) && isFinite(y)) {
                xs[count] = toX(x.doubleValue(), graph);
                ys[count] = toY(y.doubleValue(), graph);
                yValues[count] = y;
                count++;
            }
        }
        if (count == 0) {
            return;
        }

        Paint fillPaint = formatter.fillPaint();
        if (fillPaint != null) {
            Path area = new Path();
            area.moveTo(xs[0], graph.bottom);
            for (int i = 0; i < count; i++) {
                area.lineTo(xs[i], ys[i]);
            }
            area.lineTo(xs[count - 1], graph.bottom);
            area.close();
            canvas.drawPath(area, fillPaint);
        }
        Paint linePaint = formatter.getLinePaint();
        if (linePaint != null) {
            for (int i = 1; i < count; i++) {
                canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], linePaint);
            }
        }
        Paint vertexPaint = formatter.getVertexPaint();
        if (vertexPaint != null) {
            for (int i = 0; i < count; i++) {
                canvas.drawPoint(xs[i], ys[i], vertexPaint);
            }
        }
        PointLabelFormatter pointLabels = formatter.pointLabelFormatter();
        if (pointLabels != null) {
            for (int i = 0; i < count; i++) {
                String label = graphWidget.rangeValueFormat().format(yValues[i]);
                canvas.drawText(label, xs[i] - pointLabels.textPaint.measureText(label) / 2, ys[i] - labelGap,
                        pointLabels.textPaint);
            }
        }
    }

    /**
     * Writes the series titles from right to left along the top of the plot area, each in its
     * series' color.
     */
    private void drawLegend(Canvas canvas) {
        float right = plotRect.right;
        float baseline = plotRect.top - legendPaint.ascent();
        for (int i = seriesRegistry.size() - 1; i >= 0; i--) {
            SeriesAndFormatter<SimpleXYSeries, LineAndPointFormatter> entry = seriesRegistry.get(i);
            String title = entry.getSeries().getTitle();
            if (title == null || title.isEmpty()) {
                continue;
            }
            legendPaint.setColor(seriesColor(entry.getFormatter()));
            float width = legendPaint.measureText(title);
            canvas.drawText(title, right - width, baseline, legendPaint);
            right -= width + 2 * labelGap;
        }
    }

    private int seriesColor(LineAndPointFormatter formatter) {
        if (formatter.getLinePaint() != null) {
            return formatter.getLinePaint().getColor();
        }
        if (formatter.getVertexPaint() != null) {
            return formatter.getVertexPaint().getColor();
        }
        if (formatter.fillPaint() != null) {
            return formatter.fillPaint().getColor();
        }
        return valueLabelPaint.getColor();
    }

    private float toX(double value, RectF graph) {
        return scale(value, domainLowerBoundary, domainUpperBoundary, graph.left, graph.right);
    }

    private float toY(double value, RectF graph) {
        return scale(value, rangeLowerBoundary, rangeUpperBoundary, graph.bottom, graph.top);
    }

    /**
     * Maps value from the bounds onto from..to; without a positive span every value lands midway.
     */
    private static float scale(double value, Number lowerBoundary, Number upperBoundary, float from, float to) {
        double lower = lowerBoundary.doubleValue();
        double span = upperBoundary.doubleValue() - lower;
        double fraction = span > 0 ? (value - lower) / span : 0.5;
        return (float) (from + fraction * (to - from));
    }

    private static int divisions(double subdivisions) {
        return Math.max(1, (int) Math.round(subdivisions));
    }

    private static boolean isFinite(Number number) {
        return number != null && !Double.isNaN(number.doubleValue()) && !Double.isInfinite(number.doubleValue());
    }
}
