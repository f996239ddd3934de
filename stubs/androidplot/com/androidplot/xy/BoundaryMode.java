// Stand-in for androidplot 0.9.x with only the members the app uses.
package com.androidplot.xy;

/**
 * How a plot's bounds are applied. Only FIXED exists here: the given bounds are used as they are.
 */
public enum BoundaryMode {
    FIXED
}
