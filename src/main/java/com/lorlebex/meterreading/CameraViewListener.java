package com.lorlebex.meterreading;

/**
 * Use this listener to follow the camera of a {@link MeterReadingView}.
 */
public interface CameraViewListener
{
    /**
     * Called on the UI thread once the camera is open. Torch queries are valid from here on.
     *
     * @param meterReadingView the meter reading view
     */
    void onCameraViewCameraReady(MeterReadingView meterReadingView);

    /**
     * Called when the camera could not be opened or started. {@link
     * MeterReadingView#getCameraState()} tells why; calling it here suppresses the default error
     * dialog.
     *
     * @param meterReadingView the meter reading view
     */
    void onCameraViewCameraError(MeterReadingView meterReadingView);

    /**
     * Called on the UI thread after the camera preview was laid out.
     *
     * @param meterReadingView the meter reading view
     * @param changed whether the size or position changed
     * @param left left position, relative to the parent
     * @param top top position, relative to the parent
     * @param right right position, relative to the parent
     * @param bottom bottom position, relative to the parent
     */
    void onCameraViewLayoutChanged(MeterReadingView meterReadingView, boolean changed, int left, int top, int right, int bottom);
}
