package com.lorlebex.meterreading;

/**
 * An activity hosting a {@link MeterReadingFragment} must implement this listener.
 */
public interface CameraListener
{
    /**
     * Called once the camera is open. Torch queries are valid from here on.
     *
     * @param meterReadingFragment the meter reading fragment
     */
    void onCameraReady(MeterReadingFragment meterReadingFragment);

    /**
     * Called after the camera preview was laid out.
     *
     * @param meterReadingFragment the meter reading fragment
     * @param changed whether the size or position changed
     * @param left left position, relative to the parent
     * @param top top position, relative to the parent
     * @param right right position, relative to the parent
     * @param bottom bottom position, relative to the parent
     */
    void onLayoutChanged(MeterReadingFragment meterReadingFragment, boolean changed, int left, int top, int right, int bottom);
}
