package com.lorlebex.meterreading;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Use this meter reading listener extension to receive the readings of a {@link
 * MeterReadingView}.
 */
public interface MeterReadingViewListener extends CameraViewListener
{
    /**
     * Called on the UI thread when a capture was taken.
     *
     * @param meterReadingView the meter reading view
     * @param results one result per counter; empty when no reading could be made
     * @param resultImage image of the captured frame
     * @param metadata additional information about the capture
     */
    void onScanReadings(MeterReadingView meterReadingView, List<MeterReadingResult> results, Bitmap resultImage, Metadata metadata);

    /**
     * Called on the UI thread when a counter was detected for the first time.
     *
     * @param meterReadingView the meter reading view
     */
    void onFirstDetection(MeterReadingView meterReadingView);
}
