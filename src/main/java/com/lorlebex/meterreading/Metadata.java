package com.lorlebex.meterreading;

import android.graphics.Rect;

import java.util.List;

/**
 * Additional information delivered with every capture, describing how and when it was taken.
 */
public class Metadata
{
    /**
     * What triggered a capture. The names are stored by callers, so they must not change.
     */
    public enum CaptureType
    {
        /** All expected counters were read. */
        OCR,
        /** The capture was requested with initiateManualCapture. */
        MANUAL,
        /** The overall timeout was reached. */
        TIMEOUT,
        /** Counters stayed unreadable for the unreadable-counter timeout. */
        TIMEOUT_UNREADABLE_COUNTER,
        /** Nothing was detected for the timeout after the last detection. */
        TIMEOUT_AFTER_LAST_DETECTION
    }

    /** The appearance the reader recognized, or INVALID if none. */
    public final MeterAppearance recognizedMeterAppearance;
    /** Whether the torch was on. */
    public final boolean torchOn;
    /** The preview zoom factor. */
    public final double zoom;
    /**
     * The regions detected in the captured frame, in preview coordinates. It may be null, for
     * example for a manual capture without the native library.
     */
    public final List<ContentRegion> detectedRegions;
    /** Seconds since the preview first started. */
    public final double secondsSinceStart;
    /** Seconds since the first detection, or since start when nothing was detected. */
    public final double secondsSinceDetection;
    /** The number of frames processed so far. */
    public final int frameNumber;
    /** What triggered the capture. */
    public final CaptureType captureType;
    /** The region of interest the results were computed for, in preview coordinates. */
    public final Rect regionOfInterest;

    Metadata(MeterAppearance recognizedMeterAppearance, boolean torchOn, double zoom,
             List<ContentRegion> detectedRegions, double secondsSinceStart,
             double secondsSinceDetection, int frameNumber, CaptureType captureType,
             Rect regionOfInterest)
    {
        this.recognizedMeterAppearance = recognizedMeterAppearance;
        this.torchOn = torchOn;
        this.zoom = zoom;
        this.detectedRegions = detectedRegions;
        this.secondsSinceStart = secondsSinceStart;
        this.secondsSinceDetection = secondsSinceDetection;
        this.frameNumber = frameNumber;
        this.captureType = captureType;
        this.regionOfInterest = regionOfInterest;
    }
}
