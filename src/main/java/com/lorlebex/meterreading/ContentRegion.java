package com.lorlebex.meterreading;

import android.graphics.Point;
import android.graphics.PointF;
import android.support.annotation.NonNull;

/**
 * Stores the position and size of a counter/register or complete meter.
 *
 * The 2D position is given by the coordinates of the center of the region's
 * minimum area rectangle. The size is given by the edge lengths of this
 * rectangle. Also, the orientation of the longer edge and the position in
 * the whole meter are given as additional information.
 *
 * Individual counters are indicated by the location field, so you can map
 * specific counters as read from your meter to the content regions in the
 * result field of MeterReadingResult.
 */
public class ContentRegion
{
    /** Enumeration of counter/register position */
    public enum Location
    {
        /**
         * The integer values are fixed at 1, 0 and -1. locationFromInt maps exactly these back and
         * throws for any other int.
         */
        UNKNOWN(0),
        TOP_OR_LEFT(1),
        BOTTOM_OR_RIGHT(-1);

        private final int intValue;

        Location(int value)
        {
            intValue = value;
        }

        public int getIntValue()
        {
            return intValue;
        }

        public static Location locationFromInt(final int location) throws EnumConstantNotPresentException
        {
            switch(location)
            {
                case 1:
                    return TOP_OR_LEFT;
                case 0:
                    return UNKNOWN;
                case -1:
                    return BOTTOM_OR_RIGHT;
            }
            throw new EnumConstantNotPresentException(Location.class, String.valueOf(location));
        }
    }

    /**
     * Center of the region's minimal area rectangle.
     * The origin of the coordinate system is the upper left corner of the image, positive x to the right,
     * positive y to the bottom. Units are pixels.
     */
    public float x;
    public float y;

    /**
     * Width and height are the lengths of the rectangle edges parallel to the angle direction (width) and
     * perpendicular to the angle direction (height), respectively.
     */
    public float width;
    public float height;

    /**
     * Angle between the width (longer edge of min. area rectangle) of the region and the horizontal axis of
     * the image in degrees. If x and y axes point left and down, respectively, a positive angle describes a
     * counter-clockwise rotation (mathematical convention).
     */
    public float angle;

    /** Indicates the position of this counter relative to other counters in the meter (unknown, top or left, bottom
     * or right).
     * Use this property to map specific counters as read from your meter to the content regions in the result field of
     * MeterReadingResult. */
    public Location location;

    /**
     * Recognition confidence (0.0 to 1.0).
     */
    public float confidence;

    /**
     * Value of this region (counter or register).
     */
    public String value;

    /**
     * Refined status of this region (counter or register).
     */
    public String status;

    /**
     * Status hint of this region (counter or register).
     */
    public String hint;

    /**
     * Refined OBIS code of this region (counter or register).
     */
    public String OBISCode;

    /**
     * Blurness value in range [0;1] (1 is best).
     */
    public float sharpness;

    /**
     * Copies the four corners of this region.
     * @exception NullPointerException @p corners is null
     * @exception IllegalArgumentException length of @p corners is not 4
     * @param corners Pre-initialized array of PointF whose length must be 4
     */
    public void copyCornersTo(@NonNull PointF[] corners) throws NullPointerException, IllegalArgumentException
    {
        // A null array fails here with NullPointerException, before the retry below is reached.
        if (corners.length != 4)
            throw new IllegalArgumentException("copyCornersTo() expects PointF array of size 4");

        // If any element is null, the catch replaces all four elements with new objects. Instances
        // already in the array are discarded, not reused.
        try
        {
            computeCorners(corners);
        }
        catch (final NullPointerException e)
        {
            // If there are null elements inside the array, it must be initialized. If the array already contains
            // all PointF elements, the second call should not throw
            for (int i = 0; i < corners.length; i++)
                corners[i] = new PointF();
            computeCorners(corners);
        }
    }

    /**
     * Copies the four corners of this region after rounding to integer values.
     * @exception NullPointerException @p corners is null
     * @exception IllegalArgumentException length of @p corners is not 4
     * @param corners Pre-initialized array of Point whose length must be 4
     */
    public void copyCornersTo(@NonNull Point[] corners) throws NullPointerException, IllegalArgumentException
    {
        // Null handling matches the PointF overload: one null element causes all four to be
        // replaced with new Point objects.
        if (corners.length != 4)
            throw new IllegalArgumentException("copyCornersTo() expects Point array of size 4");

        try
        {
            computeCorners(corners);
        }
        catch (final NullPointerException e)
        {
            // If there are null elements inside the array, it must be initialized. If the array already contains
            // all Point elements, the second call should not throw
            for (int i = 0; i < corners.length; i++)
                corners[i] = new Point();
            computeCorners(corners);
        }
    }

    /**
     * The angle is in degrees. Corners 0 and 1 lie at the -width end of the rectangle, and corners
     * 2 and 3 are their reflections through the center. Example: x=50, y=20, width=10, height=4,
     * angle=0 give cf=0.5 and sf=0, so the corners are (45,22), (45,18), (55,18), (55,22).
     * Elements are written in order, so an early null leaves earlier ones already changed.
     */
    private void computeCorners(@NonNull PointF[] corners) throws NullPointerException
    {
        final double angleRad = this.angle * Math.PI / 180.0f;
        final float cf = 0.5f * ((float)Math.cos(angleRad));
        final float sf = 0.5f * ((float)Math.sin(angleRad));
        corners[0].x = x - this.height * sf - this.width * cf;
        corners[0].y = y + this.height * cf - this.width * sf;
        corners[1].x = x + this.height * sf - this.width * cf;
        corners[1].y = y - this.height * cf - this.width * sf;
        corners[2].x = 2*x - corners[0].x;
        corners[2].y = 2*y - corners[0].y;
        corners[3].x = 2*x - corners[1].x;
        corners[3].y = 2*y - corners[1].y;
    }

    /**
     * Corners 0 and 1 are rounded first, and corners 2 and 3 are reflected from those rounded
     * values, not rounded independently. Example: x=50.25, width=10.3, angle=0 gives corner 0
     * x=round(45.1)=45, then corner 2 x=round(100.5-45)=56, where the exact 55.4 alone would round
     * to 55.
     */
    private void computeCorners(@NonNull Point[] corners) throws NullPointerException
    {
        final double angleRad = this.angle * Math.PI / 180.0f;
        final float cf = 0.5f * ((float)Math.cos(angleRad));
        final float sf = 0.5f * ((float)Math.sin(angleRad));
        corners[0].x = Math.round(x - this.height * sf - this.width * cf);
        corners[0].y = Math.round(y + this.height * cf - this.width * sf);
        corners[1].x = Math.round(x + this.height * sf - this.width * cf);
        corners[1].y = Math.round(y - this.height * cf - this.width * sf);
        corners[2].x = Math.round(2*x - corners[0].x);
        corners[2].y = Math.round(2*y - corners[0].y);
        corners[3].x = Math.round(2*x - corners[1].x);
        corners[3].y = Math.round(2*y - corners[1].y);
    }
}
