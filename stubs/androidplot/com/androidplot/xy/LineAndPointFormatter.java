// Stand-in for androidplot 0.9.x with only the members the app uses.
package com.androidplot.xy;

import android.graphics.Paint;

import com.androidplot.util.PixelUtils;

/**
 * The paints a series is drawn with. A null color leaves that part out: no line, no points
 * (vertices) or no fill below the line; a null label formatter leaves out the point labels.
 */
public class LineAndPointFormatter {
    private Paint linePaint;
    private Paint vertexPaint;
    private Paint fillPaint;
    private final PointLabelFormatter pointLabelFormatter;

    public LineAndPointFormatter(Integer lineColor, Integer vertexColor, Integer fillColor,
                                 PointLabelFormatter pointLabelFormatter) {
        if (lineColor != null) {
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(PixelUtils.dpToPix(1));
            linePaint.setColor(lineColor);
        }
        if (vertexColor != null) {
            vertexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            vertexPaint.setStrokeCap(Paint.Cap.ROUND);
            vertexPaint.setStrokeWidth(PixelUtils.dpToPix(3));
            vertexPaint.setColor(vertexColor);
        }
        if (fillColor != null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
        }
        this.pointLabelFormatter = pointLabelFormatter;
    }

    public Paint getLinePaint() {
        return linePaint;
    }

    public void setLinePaint(Paint linePaint) {
        this.linePaint = linePaint;
    }

    public Paint getVertexPaint() {
        return vertexPaint;
    }

    public void setVertexPaint(Paint vertexPaint) {
        this.vertexPaint = vertexPaint;
    }

    public void setFillPaint(Paint fillPaint) {
        this.fillPaint = fillPaint;
    }

    Paint fillPaint() {
        return fillPaint;
    }

    PointLabelFormatter pointLabelFormatter() {
        return pointLabelFormatter;
    }
}
