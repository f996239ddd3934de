/*
 * Receives camera preview events: readiness, taps, state changes, frames, layout and start/stop.
 * The previews shown deliver onFrame from a background timer or executor thread.
 */
package com.lorlebex.meterreading;

interface PreviewListener {

    void onCameraReady(CameraPreview cameraPreview);

    void onTouch(CameraPreview view, float x, float y);

    void onStateChanged(CameraPreview view, final CameraState state);

    void onFrame(CameraPreview view, final Frame frame);

    void onLayoutChanged(CameraPreview view, boolean changed, int left, int top, int right, int bottom);

    void onPreviewStopped(CameraPreview view);

    void onPreviewStarted(CameraPreview view);
}
