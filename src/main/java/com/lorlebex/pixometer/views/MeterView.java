/*
 * Custom view that draws a row of equal boxes, one per character of an integer string followed by
 * one per character of a fraction string. Each box has an optional background, border and centred
 * glyph. Colours, strings and text size come from XML attributes or a style through setStyle, and
 * init turns them into Paint objects that onDraw uses. Any change to colours or text size must
 * pass through init before the next draw. The setters handle this, while setStyle(int) only
 * updates the fields.
 */
package com.lorlebex.pixometer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorlebex.pixometer.R;

public class MeterView extends View {

    /**
     * Used when the style gives no mv_textSize; unlike the argument of setTextSize, it is not
     * scaled by density.
     */
    private final static float DEFAULT_TEXT_SIZE = 20;
    /**
     * Box height as a multiple of textSize; the text baseline sits at textSize, leaving the extra
     * 0.3 below it.
     */
    private static final float HEIGHT_STRETCH = 1.3f;


    private float textSize;
    /**
     * Set in init to 1.1 times textSize, so neighbouring boxes are separated by a gap of a tenth
     * of textSize.
     */
    private float offset;
    private String integer = "";
    /**
     * A colour of 0 turns that layer off in onDraw instead of painting it.
     */
    private int integerColor;
    private int integerBorder;
    private int integerBackground;
    private String fraction = "";
    private int fractionColor;
    private int fractionBorder;
    private int fractionBackground;

    private Paint paintInteger;
    private Paint paintIntegerBorder;
    private Paint paintIntegerBackground;

    private Paint paintFraction;
    private Paint paintFractionBorder;
    private Paint paintFractionBackground;


    /**
     * Without attributes every colour and textSize stay 0, so nothing is drawn until setters
     * supply colours and a text size.
     */
    public MeterView(Context context) {
        super(context);
        init();
    }

    public MeterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Attributes are read before init, so the paints start with the styled colours and size.
        TypedArray style = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.MeterView, 0, 0);
        setStyle(style);
        init();
    }

    /**
     * Reads the attributes from a style resource. It replaces both strings and textSize as well,
     * and leaves the paints and offset as they were until init runs again, for example through
     * setTextSize.
     */
    public void setStyle(int style) {
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(style, R.styleable.MeterView);
        setStyle(typedArray);
    }

    private void setStyle(TypedArray typedArray) {
        try {
            // getString yields null for a missing attribute; empty strings keep onDraw and
            // onMeasure free of null checks.
            integer = typedArray.getString(R.styleable.MeterView_mv_integer);
            if (integer == null) {
                integer = "";
            }
            integerColor = typedArray.getColor(R.styleable.MeterView_mv_integerColor, 0);
            integerBorder = typedArray.getColor(R.styleable.MeterView_mv_integerBorder, 0);
            integerBackground = typedArray.getColor(R.styleable.MeterView_mv_integerBackground, 0);

            fraction = typedArray.getString(R.styleable.MeterView_mv_fraction);
            if (fraction == null) {
                fraction = "";
            }
            fractionColor = typedArray.getColor(R.styleable.MeterView_mv_fractionColor, 0);
            fractionBorder = typedArray.getColor(R.styleable.MeterView_mv_fractionBorder, 0);
            fractionBackground = typedArray.getColor(R.styleable.MeterView_mv_fractionBackground, 0);

            textSize = typedArray.getDimension(R.styleable.MeterView_mv_textSize, DEFAULT_TEXT_SIZE);
        } finally {
            // Recycling in finally releases the TypedArray even if a read throws.
            typedArray.recycle();
        }
    }

    private void init() {
        // Rebuilds every paint from the current fields, which is why the colour setters and
        // setTextSize call it after changing a field.
        offset = textSize * 1.1f;

        paintInteger = new Paint();
        paintInteger.setColor(integerColor);
        paintInteger.setTextSize(textSize);
        paintInteger.setStyle(Paint.Style.FILL);

        paintIntegerBorder = new Paint();
        paintIntegerBorder.setColor(integerBorder);
        paintIntegerBorder.setStyle(Paint.Style.STROKE);

        paintIntegerBackground = new Paint();
        paintIntegerBackground.setColor(integerBackground);
        paintIntegerBackground.setStyle(Paint.Style.FILL);

        paintFraction = new Paint();
        paintFraction.setColor(fractionColor);
        paintFraction.setTextSize(textSize);
        paintFraction.setStyle(Paint.Style.FILL);

        paintFractionBorder = new Paint();
        paintFractionBorder.setColor(fractionBorder);
        paintFractionBorder.setStyle(Paint.Style.STROKE);

        paintFractionBackground = new Paint();
        paintFractionBackground.setColor(fractionBackground);
        paintFractionBackground.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each box is drawn background first, then border, then text, so the border sits over the
        // fill. Box i spans offset*i to offset*i + textSize.
        for (int i = 0; i < integer.length(); i++) {
            if (integerBackground != 0)
                canvas.drawRect(offset * i, 0, offset * i + textSize, textSize * HEIGHT_STRETCH, paintIntegerBackground);
            if (integerBorder != 0)
                canvas.drawRect(offset * i, 0, offset * i + textSize, textSize * HEIGHT_STRETCH, paintIntegerBorder);
            // Draws only character i, centred horizontally in its box with its baseline at
            // textSize.
            if (integerColor != 0)
                canvas.drawText(integer, i, i + 1, offset * i + getCharPosition(paintInteger, integer, i), textSize, paintInteger);
        }

        for (int i = 0; i < fraction.length(); i++) {
            // Fraction boxes continue the same row after the integer boxes.
            int box = i + integer.length();
            if (fractionBackground != 0)
                canvas.drawRect(offset * box, 0, offset * box + textSize, textSize * HEIGHT_STRETCH, paintFractionBackground);
            if (fractionBorder != 0)
                canvas.drawRect(offset * box, 0, offset * box + textSize, textSize * HEIGHT_STRETCH, paintFractionBorder);
            if (fractionColor != 0)
                canvas.drawText(fraction, i, i + 1, offset * box + getCharPosition(paintFraction, fraction, i), textSize, paintFraction);
        }
    }

    private float getCharPosition(Paint paint, String text, int i) {
        // Half the box width minus half the glyph width; a glyph 8 px wide in a 20 px box starts
        // 10 - 4 = 6 px into the box.
        return textSize / 2 - paint.measureText(text, i, i + 1) / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Get size requirements from the parent's measure specs.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Desired size from the number of digit boxes
        int desiredWidth = 0;
        int desiredHeight = 0;
        if (integer.length() + fraction.length() > 0) {
            // The row holds n boxes with n-1 gaps. With textSize 20 and four characters, offset is
            // 22 and the width is 88 - 2 = 86, so desiredWidth becomes 87.
            float width = offset * integer.length() + offset * fraction.length() - textSize * 0.1f;
            desiredWidth = 1 + (int) width;
            desiredHeight = 1 + (int) (textSize * HEIGHT_STRETCH);
        }

        // Determine required size for the view, based on our needs and constraints from the parent.
        int width = widthSize, height = heightSize;

        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            width =  Math.min(desiredWidth, widthSize);
        } else {
            // Be whatever I would like
            width = desiredWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            // Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            // Be whatever I would like
            height = desiredHeight;
        }

        // Finish measurement with calculated values
        setMeasuredDimension(width, height);
    }


    public String getInteger() {
        return integer;
    }

    /**
     * A null string becomes empty, which means zero boxes.
     */
    public void setInteger(String integer) {
        this.integer = integer;
        if (this.integer == null) {
            this.integer = "";
        }
        invalidate();
    }

    public void setInteger(int digits) {
        StringBuilder stringBuilder = new StringBuilder();
        // Labels the boxes 1, 2, 3 and so on, one digit per box. For example, 3 gives "123" and
        // 11 gives "12345678901".
        for (int i = 1; i <= digits; i++) {
            stringBuilder.append(i % 10);
        }
        setInteger(stringBuilder.toString());
    }

    public String getFraction() {
        return fraction;
    }

    public void setFraction(String fraction) {
        this.fraction = fraction;
        if (this.fraction == null) {
            this.fraction = "";
        }
        invalidate();
    }

    public void setFraction(int digits) {
        StringBuilder stringBuilder = new StringBuilder();
        // Numbering continues after the integer labels, one digit per box. With integer "123" and
        // 2 digits this gives "45", with 7 integer digits and 3 it gives "890", so call it after
        // setInteger.
        for (int i = integer.length() + 1; i <= integer.length() + digits; i++) {
            stringBuilder.append(i % 10);
        }
        setFraction(stringBuilder.toString());
    }

    public int getIntegerColor() {
        return integerColor;
    }

    /**
     * Each colour setter stores the value, rebuilds all paints through init and redraws.
     * invalidate alone would not do, since each paint keeps the colour it was given.
     */
    public void setIntegerColor(int integerColor) {
        this.integerColor = integerColor;
        init();
        invalidate();
    }

    public int getIntegerBorder() {
        return integerBorder;
    }

    public void setIntegerBorder(int integerBorder) {
        this.integerBorder = integerBorder;
        init();
        invalidate();
    }

    public int getIntegerBackground() {
        return integerBackground;
    }

    public void setIntegerBackground(int integerBackground) {
        this.integerBackground = integerBackground;
        init();
        invalidate();
    }

    public int getFractionColor() {
        return fractionColor;
    }

    public void setFractionColor(int fractionColor) {
        this.fractionColor = fractionColor;
        init();
        invalidate();
    }

    public int getFractionBorder() {
        return fractionBorder;
    }

    public void setFractionBorder(int fractionBorder) {
        this.fractionBorder = fractionBorder;
        init();
        invalidate();
    }

    public int getFractionBackground() {
        return fractionBackground;
    }

    public void setFractionBackground(int fractionBackground) {
        this.fractionBackground = fractionBackground;
        init();
        invalidate();
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        // The argument is scaled by display density, so 16 becomes 32 px at density 2. getTextSize
        // returns the scaled pixel value, so passing it back in scales it again.
        this.textSize = textSize * getContext().getResources().getDisplayMetrics().density;
        init();
        invalidate();
    }

}
