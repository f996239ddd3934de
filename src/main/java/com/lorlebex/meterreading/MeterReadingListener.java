package com.lorlebex.meterreading;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Use this meter reading listener extension to receive the readings of a {@link
 * MeterReadingFragment}.
 */
public interface MeterReadingListener extends CameraListener
{
    /**
     * Called when a capture was taken.
     *
     * @param meterReadingFragment the meter reading fragment
     * @param results one result per counter; empty when no reading could be made
     * @param resultImage image of the captured frame
     * @param metadata additional information about the capture
     */
    void onScanReadings(MeterReadingFragment meterReadingFragment, List<MeterReadingResult> results, Bitmap resultImage, Metadata metadata);

    /**
     * Called when a counter was detected for the first time.
     *
     * @param meterReadingFragment the meter reading fragment
     */
    void onFirstDetection(MeterReadingFragment meterReadingFragment);
}
