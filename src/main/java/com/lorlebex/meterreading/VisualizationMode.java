package com.lorlebex.meterreading;

/**
 * How recognized regions are drawn over the preview. See RegionOverlayView for the shape of each
 * mode. The constant names are stored in saved view state, so they must not change.
 */
public enum VisualizationMode
{
    None,
    Rectangle,
    Line,
    Cross,
    Bracket,
    EnclosingBrackets,
    Circle,
    Pixoculus
}
