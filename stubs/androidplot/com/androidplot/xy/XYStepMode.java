// Stand-in for androidplot 0.9.x with only the members the app uses.
package com.androidplot.xy;

/**
 * How an axis step value is read. Only SUBDIVIDE exists here: the value is the number of
 * divisions between the lower and the upper bound.
 */
public enum XYStepMode {
    SUBDIVIDE
}
