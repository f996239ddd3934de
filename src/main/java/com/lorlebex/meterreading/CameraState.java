package com.lorlebex.meterreading;

/**
 * State of a preview source. Every value but OK is reported to the preview listener as an error.
 */
public enum CameraState
{
    /** The source is open. */
    OK,
    /** No camera (or frame source) could be opened. */
    NO_CAMERA,
    /** The camera offers no preview size that fits within 1280x800. */
    INCOMPATIBLE,
    /** There was not enough memory for the frame buffer. */
    OUT_OF_MEMORY,
    /** The camera was opened, but its preview could not be started. */
    CANNOT_START_PREVIEW
}
