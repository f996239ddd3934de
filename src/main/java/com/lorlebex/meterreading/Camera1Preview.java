/*
 * Drives an android.hardware.Camera as the frame source of a CameraPreview. openCamera opens a
 * back-facing camera where possible, fits the preview size within 1280x800, sets NV21 and the
 * display rotation, and registers a single reusable callback buffer. Each preview frame goes to a
 * one-thread executor, which calls the listener and then gives the buffer back to the camera, so
 * the next frame arrives only after the previous one has been processed. Focus comes from the
 * preferred focus mode, from tap areas mapped through the inverse of the camera-to-preview matrix,
 * from retries after failed scans, and from a 5-second re-trigger in auto and macro modes. The
 * autoFocusing flag and the instance lock are shared by the UI callbacks, the executor thread and
 * releaseResources.
 */
package com.lorlebex.meterreading;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class Camera1Preview extends CameraPreview {
    private static final String TAG = Camera1Preview.class.getCanonicalName();
    /**
     * Null until openCamera opens a camera, and null again after releaseResources. It is set and
     * cleared under the instance lock, which the frame tasks also hold when they return the
     * buffer.
     */
    private Camera camera;

    /**
     * Filled by Camera.getCameraInfo in openCamera. getFrameRotation reads facing and orientation
     * from it, so the computed rotation only matches the camera after that call.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private boolean continuousFocusPreferred = true;

    private FrameCallback previewCallback = new FrameCallback();
    /**
     * Set when a focus scan is requested and cleared in onAutoFocus or cancelAutoFocus. While it
     * is set, startAutoFocus and applyFocusMode do nothing.
     */
    private boolean autoFocusing;
    /**
     * Time of the last ACTION_DOWN, used to tell a tap (under 200 ms) from a longer press.
     */
    private long lastTouchMillis = 0L;
    /**
     * The focus mode in force before disableAutoFocus switched to fixed; enableAutoFocus restores
     * it.
     */
    private String savedFocusMode = null;
    private ThreadPoolExecutor frameExecutor;
    /**
     * Restarted after each finished scan. The frame callback re-triggers focus once more than 5
     * seconds have passed on it.
     */
    private final FocusTimer focusTimer = new FocusTimer();
    /**
     * Counts consecutive failed scans and is reset to 0 on success.
     */
    private int focusRetryCount = 0;

    private AutoFocusListener autoFocusCallback = new AutoFocusListener();

    public Camera1Preview(final Context context) {
        super(context, true);
    }

    public Camera1Preview(final Context context, final AttributeSet attrs) {
        super(context, attrs, true);
    }

    private void createFrameExecutor() {
        // One worker thread and a queue of three. When the queue is full, DiscardOldestPolicy
        // drops the oldest waiting frame task so the newest one gets queued. The keep-alive only
        // affects threads above the core size, so the single worker stays alive.
        frameExecutor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<>(3));
        frameExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @Override
    protected CameraState openCamera() {
        // Open the relevant device, and access its camera features...
        Logger.logDebug(TAG, "Connecting to camera");
        int cameraNumber;
        // Back-facing cameras are tried first, and any camera if none of those opens. This is the
        // same lock that releaseResources and the frame tasks use around the camera field.
        synchronized (this) {
            cameraNumber = findAndOpenCamera(true);
            if (cameraNumber < 0) {
                cameraNumber = findAndOpenCamera(false);
            }
        }
        if (camera == null) {
            Log.e(TAG, "Could not open any camera.");
            return CameraState.NO_CAMERA;
        }
        final Camera.Parameters parameters = camera.getParameters();
        final List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        if (supportedPreviewSizes == null) {
            Log.e(TAG, "Did not get the list of supported preview sizes! Will stick to default.");
        } else {
            for (final Camera.Size size : supportedPreviewSizes) {
                Logger.logInfo(TAG, "  Supported preview size: " + size.width + "x" + size.height);
            }

            if (!supportedPreviewSizes.isEmpty()) {
                // Picks the largest supported size whose width is at most 1280 and height at most
                // 800; if no size fits, INCOMPATIBLE is returned.
                final Camera.Size desiredSize = chooseLargestPreviewSize(supportedPreviewSizes, 1280, 800);
                if (desiredSize == null) {
                    return CameraState.INCOMPATIBLE;
                }
                Logger.logDebug(TAG, "Set preview size to " + desiredSize.width + "x" + desiredSize.height);
                parameters.setPreviewSize(desiredSize.width, desiredSize.height);
            }
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setRecordingHint(false);
        // cameraInfo must be filled before getFrameRotation runs, because the rotation depends on
        // its facing and orientation.
        Camera.getCameraInfo(cameraNumber, cameraInfo);
        rotation = getFrameRotation();
        // setRotation applies to captured pictures and setDisplayOrientation to the on-screen
        // preview; both get the same angle.
        parameters.setRotation(rotation);
        camera.setDisplayOrientation(rotation);
        camera.setParameters(parameters);

        applyFocusMode();

        // Parameters are read back after setParameters, so the size fields and the buffer size
        // follow what the camera now reports.
        final Camera.Parameters params = camera.getParameters();
        previewWidth = params.getPreviewSize().width;
        previewHeight = params.getPreviewSize().height;
        Logger.logDebug(TAG, "surface size=(" + getWidth() + "x" + getHeight() + "), frame size=(" + previewWidth + "x" + previewHeight + ")");
        final int bitsPerPixel = ImageFormat.getBitsPerPixel(params.getPreviewFormat());
        // NV21 has 12 bits per pixel, so 1280x720 gives 1280*720*12/8 = 1,382,400 bytes.
        final int bufferSize = previewWidth * previewHeight * bitsPerPixel / 8;
        try {
            frameBuffer = new byte[bufferSize];
        } catch (final OutOfMemoryError outOfMemoryError) {
            Log.e(TAG, String.format("Not enough free memory to allocate %d bytes! Trying to free some memory and then repeating...", bufferSize));
            System.gc();
            try {
                frameBuffer = new byte[bufferSize];
            } catch (final OutOfMemoryError oome) {
                Log.e(TAG, "Still could not allocate enough memory!", oome);
                return CameraState.OUT_OF_MEMORY;
            }
        }
        createFrameExecutor();
        // Only this one buffer is registered, so the camera can fill a frame only after the buffer
        // has been handed back; the camera drops frames that arrive in the meantime.
        camera.addCallbackBuffer(frameBuffer);
        // And set the preview callback.
        camera.setPreviewCallbackWithBuffer(previewCallback);
        return CameraState.OK;
    }

    /**
     * Returns the index of the first camera that Camera.open succeeds on (only back-facing ones
     * when asked) and stores the opened camera in camera, or returns -1 if none opens. A camera
     * that fails with RuntimeException, for example because it is in use, is logged and skipped.
     */
    private int findAndOpenCamera(final boolean backFacingOnly) {
        int ret = -1;
        boolean success = false;
        for (int cameraNumber = 0; cameraNumber < Camera.getNumberOfCameras(); cameraNumber++) {
            Logger.logDebug(TAG, "Trying to open camera with new open(" + cameraNumber + ")");
            if (backFacingOnly) {
                final Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraNumber, camInfo);
                if (camInfo.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
                    continue;
                }
            }
            try {
                camera = Camera.open(cameraNumber);
                ret = cameraNumber;
                Logger.logDebug(TAG, "Camera " + cameraNumber + " was opened successfully");
                success = true;
                break;
            } catch (final RuntimeException exception) {
                Log.e(TAG, "Camera #" + cameraNumber + " failed to open: " + exception.getLocalizedMessage());
            }
            if (success) {
                break;
            }
        }
        return ret;
    }

    /**
     * As the camera in Android devices always delivers landscape images, we need to rotate them around for analysis,
     * if we show the app in portrait mode, for example.
     *
     * @return the angle required in degrees to display the frame in the same orientation as the preview
     */
    @Override
    public int getFrameRotation() {
        // The view's context must be an Activity, otherwise this cast throws ClassCastException.
        final Activity activity = (Activity) getContext();

        int rotationDegrees = 0;
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                rotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                rotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 270;
                break;
            default:
                Log.e(TAG, String.format("Rotation should always be one of the four 90 degrees variants. Unexpected value: %d", rotation));
                break;
        }

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            rotationDegrees = (360 - (cameraInfo.orientation + rotationDegrees) % 360) % 360;
        } else { // back-facing
            // Back-camera example: orientation 90 gives 90 at ROTATION_0, 0 at ROTATION_90, and
            // (90 - 270 + 360) % 360 = 180 at ROTATION_270.
            rotationDegrees = (cameraInfo.orientation - rotationDegrees + 360) % 360;
        }
        return rotationDegrees;
    }

    @Override
    protected boolean startPreview() {
        Logger.logDebug(TAG, "startPreview");
        try {
            // Chooses the output surface according to useTextureView. An IOException here returns
            // false before the preview is started.
            if (useTextureView) {
                camera.setPreviewTexture(textureView.getSurfaceTexture());
            } else {
                camera.setPreviewDisplay(surfaceView.getHolder());
            }
        } catch (final IOException e) {
            Log.e(TAG, "Could not set surface for preview: " + e.getMessage());
            return false;
        }
        try {
            camera.startPreview();
        } catch (final Exception e) {
            Log.e(TAG, "Camera preview could not be started!", e);
            // A failed start is reported to the listener as CANNOT_START_PREVIEW only while the
            // view is enabled.
            if (isEnabled() && listener != null) {
                listener.onStateChanged(this, CameraState.CANNOT_START_PREVIEW);
            }
            return false;
        }

        final Camera.Parameters parameters = camera.getParameters();

        // In non-continuous focus modes, trigger an initial autofocus
        if (Camera.Parameters.FOCUS_MODE_MACRO.equals(parameters.getFocusMode()) || Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())) {
            startAutoFocus();
        }
        return true;
    }

    @Override
    void startAutoFocus() {
        // The autoFocusing check keeps this method from requesting a second scan while one is
        // pending; onAutoFocus clears the flag.
        if (camera != null && !autoFocusing) {
            autoFocusing = true;
            camera.autoFocus(autoFocusCallback);
        }
    }

    @Override
    protected void stopPreview() {
        Logger.logDebug(TAG, "stopPreview");
        if (camera != null) {
            // Stops frame delivery, but the camera stays open until releaseResources.
            camera.stopPreview();
            camera.setPreviewCallback(null);
        }
    }

    @Override
    protected void releaseResources() {
        Logger.logDebug(TAG, "Disconnecting from camera");
        synchronized (this) {
            if (camera != null) {
                camera.release();
                // Under the same lock as the frame task's check, so a frame task that finishes
                // later sees null and does not queue the buffer again.
                camera = null;
            }
        }
        // purge removes cancelled tasks from the queue, and shutdownNow interrupts the worker and
        // discards the queued frame tasks.
        frameExecutor.purge();
        frameExecutor.shutdownNow();
    }

    @Override
    void applyFocusMode() {
        // Apply the preferred focus mode
        if (camera != null && !autoFocusing) {
            final Camera.Parameters parameters = camera.getParameters();
            final String focusMode = chooseFocusMode(parameters);
            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
                camera.setParameters(parameters);
            }
        }
    }

    @Override
    boolean isContinuousFocusPreferred() {
        return continuousFocusPreferred;
    }

    @Override
    void setContinuousFocusPreferred(final boolean preferred) {
        continuousFocusPreferred = preferred;
    }

    /**
     * Continuous-picture is preferred over continuous-video. Returns null when the device reports
     * neither mode or no list at all.
     */
    @Nullable
    private String findContinuousFocusMode(Camera.Parameters parameters) {
        final List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes == null) {
            return null;
        }
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        }
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        }
        return null;
    }

    /**
     * Order of choice: a continuous mode if preferred, then macro where allowed, then auto, then
     * any continuous mode as a last resort, or null if none is supported. For example, when
     * continuous is not preferred and the device offers auto and continuous-picture, auto is
     * chosen.
     */
    @Nullable
    private String chooseFocusMode(Camera.Parameters parameters) {
        final List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes == null) {
            return null;
        }
        if (isContinuousFocusPreferred()) {
            // prefer a continuous focus mode when enabled
            final String focusMode = findContinuousFocusMode(parameters);
            if (focusMode != null) {
                return focusMode;
            }
        }
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO) && isMacroFocusAllowed()) {
            return Camera.Parameters.FOCUS_MODE_MACRO;
        }
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        return findContinuousFocusMode(parameters);
    }

    @Override
    boolean setFocusRegions(List<RectF> regions) {
        if (camera == null) {
            return false;
        }
        final Camera.Parameters parameters = camera.getParameters();
        final int maxNumFocusAreas = parameters.getMaxNumFocusAreas();
        // Returns false without touching the camera when the device supports no focus areas or the
        // list is empty.
        if (maxNumFocusAreas <= 0 || regions.isEmpty()) {
            return false;
        }
        Logger.logDebug(TAG, "Setting focus area");
        try {
            // convert the dimensions of the focus rectangle to camera specific coordinates and
            // set them on the camera
            final Matrix inverseMatrix = getInverseTransformMatrix();
            final List<Camera.Area> focusAreas = new ArrayList<>();
            // Each region is mapped in place through the inverse matrix, so the caller's RectF
            // objects end up in camera coordinates. Left and top are clamped to -1000..999 and
            // right and bottom to -999..1000, so a region lying wholly off one side keeps a
            // one-unit edge; for example, left 1500 and right 1600 become 999 and 1000.
            for (final RectF region : regions) {
                // Regions beyond the device's maximum are ignored in list order.
                if (focusAreas.size() >= maxNumFocusAreas) {
                    Log.w(TAG, String.format("Device only supports %d focus areas, but we got %d, therefore only applying the first %d areas.", maxNumFocusAreas, regions.size(), maxNumFocusAreas));
                    break;
                }
                // camera coordinates!
                inverseMatrix.mapRect(region);
                // clamp to the camera area range of -1000..1000
                final Rect correctedRect = new Rect(
                        Math.max(-1000, Math.min(Math.round(region.left), 999)),
                        Math.max(-1000, Math.min(Math.round(region.top), 999)),
                        Math.max(-999, Math.min(Math.round(region.right), 1000)),
                        Math.max(-999, Math.min(Math.round(region.bottom), 1000))
                );
                // Every area gets weight 100 on the camera's 1..1000 weight scale.
                focusAreas.add(new Camera.Area(correctedRect, 100));
            }
            parameters.setFocusAreas(focusAreas);
            camera.setParameters(parameters);
            Logger.logDebug(TAG, "Starting auto focus for new area(s)");
            // The scan for the new areas is started here directly, without the autoFocusing check
            // that startAutoFocus does.
            autoFocusing = true;
            camera.autoFocus(autoFocusCallback);
            return true;
        } catch (Exception e) {
            // Any exception from the mapping or from setParameters is logged and reported as
            // false.
            Log.e(TAG, "Exception while setting focus area", e);
            return false;
        }
    }

    @Override
    boolean cancelAutoFocus() {
        // Returns false when no scan is pending. Otherwise the flag is cleared even if the camera
        // is gone.
        if (!autoFocusing) {
            return false;
        }
        autoFocusing = false;
        if (camera != null) {
            camera.cancelAutoFocus();
            // now remove the focus area
            final Camera.Parameters parameters = camera.getParameters();
            // Null focus areas let the camera pick its own focus region again.
            parameters.setFocusAreas(null);
            camera.setParameters(parameters);
            return true;
        }
        return false;
    }

    @Override
    boolean disableAutoFocus() {
        if (camera == null) {
            Log.w(TAG, "Camera is currently not available. Cannot disable auto-focus.");
            return false;
        }
        final Camera.Parameters parameters = camera.getParameters();
        // The current mode is kept so that enableAutoFocus can restore it after fixed focus.
        savedFocusMode = parameters.getFocusMode();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        camera.setParameters(parameters);

        return true;
    }

    @Override
    boolean enableAutoFocus() {
        if (camera == null) {
            Log.w(TAG, "Camera is currently not available. Cannot enable auto-focus.");
            return false;
        }

        final Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            Log.w(TAG, "Could not get current camera parameters. Cannot enable auto-focus.");
            return false;
        }

        // Falls back to chooseFocusMode when nothing usable was saved, for example when
        // enableAutoFocus runs without an earlier disableAutoFocus or the saved mode was already
        // fixed.
        if (savedFocusMode == null || savedFocusMode.isEmpty() || savedFocusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_FIXED)) {
            savedFocusMode = chooseFocusMode(parameters);
        }
        try {
            parameters.setFocusMode(savedFocusMode);
        } catch (Exception e) {
            Log.e(TAG, "Could not enable auto-focus due to an unexpected exception.");
            return false;
        }
        camera.setParameters(parameters);
        return true;
    }

    @Override
    boolean isAutoFocusing() {
        return autoFocusing;
    }

    @Override
    boolean isAutoFocusEnabled() {
        if (camera == null) {
            return false;
        }
        final Camera.Parameters parameters = camera.getParameters();
        // Every mode except fixed counts as auto-focus enabled, including the continuous modes.
        return !Camera.Parameters.FOCUS_MODE_FIXED.equals(parameters.getFocusMode());
    }

    @Override
    String getFocusMode() {
        if (camera == null) {
            return null;
        }
        return camera.getParameters().getFocusMode();
    }

    private boolean isMacroFocusAllowed() {
        // Macro focus mode is not used on Samsung devices
        return !"samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @Override
    public boolean hasTorch() {
        // Reports a torch only when the camera has a current flash mode and lists torch among its
        // supported flash modes.
        if (camera == null) {
            Log.w(TAG, "Camera is not yet available. Result of `hasTorch()` is flawed!");
            return false;
        }
        final Camera.Parameters camParam = camera.getParameters();
        if (camParam == null) {
            return false;
        }
        final String flashMode = camParam.getFlashMode();
        if (flashMode == null) {
            return false;
        }
        final List<String> supportedFlashModes = camParam.getSupportedFlashModes();
        //noinspection SimplifiableIfStatement
        if (supportedFlashModes == null || !supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean setFlashOn(boolean enable) {
        if (camera == null) {
            Log.w(TAG, "Camera is not yet available. Could not set torch state!");
            return false;
        }
        final Camera.Parameters params = camera.getParameters();
        final List<String> supportedFlashModes = params.getSupportedFlashModes();
        if (supportedFlashModes == null) {
            return false;
        }
        String flashMode = enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // An unsupported target mode is only logged and the method still returns true; it returns
        // false only when the camera is gone or lists no flash modes.
        if (supportedFlashModes.contains(flashMode)) {
            params.setFlashMode(flashMode);
            camera.setParameters(params);
        } else {
            Log.w(TAG, "The camera device does not support the destination flash mode: " + flashMode);
        }
        return true;
    }

    /**
     * Keeps the size with the largest area among those within both limits; on ties the earlier
     * size stays, and null means no size fits. For example, with limits 1280x800 and sizes
     * 1920x1080, 1280x720 and 640x480, the first is skipped and 1280x720 (921,600 pixels) beats
     * 640x480 (307,200).
     */
    protected Camera.Size chooseLargestPreviewSize(final List<Camera.Size> sizes, final int desiredWidth, final int desiredHeight) {
        Camera.Size largestSize = null;
        for (final Camera.Size size : sizes) {
            if (size.width > desiredWidth || size.height > desiredHeight) {
                continue;
            }
            if (largestSize == null) {
                largestSize = size;
            } else if (size.width * size.height > largestSize.width * largestSize.height) {
                largestSize = size;
            }
        }
        return largestSize;
    }

    @Override
    public boolean isTorchOn() {
        if (camera == null) {
            Log.w(TAG, "Camera is not yet available. Result of `isTorchOn()` is flawed!");
            return false;
        }
        final Camera.Parameters camParam = camera.getParameters();
        final String flash = camParam.getFlashMode();
        if (flash == null) {
            return false;
        }
        // Any mode other than off, such as auto or on, counts as the torch being on.
        return !flash.equals(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Computes a {@link Matrix} that is the inverse of the matrix that the camera preview gets
     * transformed by.
     *
     * @return A {@link Matrix} that represents the inverse of the given transformation.
     */
    public Matrix getInverseTransformMatrix() {
        // This maps to preview coordinates, the frame turned upright (see getPreviewSize), which
        // the regions given to setFocusRegions use, and inverts in place.
        final Point size = getPreviewSize();
        final Matrix matrix = getTransformMatrix(size.x, size.y);
        matrix.invert(matrix);
        return matrix;
    }

    public Matrix getTransformMatrix(final int width, final int height) {
        return getTransformMatrix(width, height, false);
    }

    /**
     * Computes a {@link Matrix} that transforms camera coordinates (-1000..1000) into a
     * coordinate system of the given width and height.
     *
     * @return A {@link Matrix} that represents the computed transformation.
     */
    public Matrix getTransformMatrix(final int width, final int height, final boolean mirrored) {
        // The steps are post-applied, so a point is first mirrored, then rotated by rotation
        // around the camera origin, shifted from -1000..1000 to 0..2000, and finally scaled to
        // width x height. With rotation 0 and a 1000x2000 target, (-1000,-1000) maps to (0,0),
        // (0,0) to (500,1000) and (1000,1000) to (1000,2000).
        final Matrix matrix = new Matrix();
        matrix.setScale(mirrored ? -1 : 1, 1);
        matrix.postRotate(rotation);
        // this is what camera coordinates in both directions range from
        final int camFov = 2000;
        matrix.postTranslate(camFov / 2, camFov / 2);
        matrix.postScale(width / (float) camFov, height / (float) camFov);

        return matrix;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handles the event first, and its result is returned unless a tap is
        // turned into a focus request.
        final boolean handled = super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchMillis = System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A tap is an up event within 200 ms of the last down. Such taps are consumed even
                // when setting the focus region fails.
                if (System.currentTimeMillis() - lastTouchMillis < 200) {
                    // a short tap focuses on the touched area
                    final float touchX = event.getX();
                    final float touchY = event.getY();
                    // This gives a square with sides of 80 dp centred on the touch point, taken
                    // from view to preview coordinates.
                    final float tolerance = DensityUtils.dpToPx(this, 40.0F);
                    final Point topLeft = toPreviewPoint(new Point(Math.round(touchX - tolerance), Math.round(touchY - tolerance)));
                    final Point bottomRight = toPreviewPoint(new Point(Math.round(touchX + tolerance), Math.round(touchY + tolerance)));
                    final RectF rect = new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
                    // onTouch is only reported when the focus region was applied.
                    if (setFocusRegions(Collections.singletonList(rect)) && listener != null) {
                        listener.onTouch(this, touchX, touchY);
                    }
                    return true;
                }
                break;
            }
        }
        return handled;
    }

    private class AutoFocusListener implements Camera.AutoFocusCallback {

        @Override
        public void onAutoFocus(final boolean success, final Camera camera) {
            Logger.logDebug(TAG, "Focus finished with success: " + success);
            // The flag is cleared first so that applyFocusMode and startAutoFocus below are not
            // skipped.
            autoFocusing = false;
            if (camera == null) { // was already closed, quit immediately
                Log.e(TAG, "Autofocus finished on a 'null' camera. This should not happen");
                return;
            }
            // Reapplies the preferred focus mode and restarts focusTimer, which the frame
            // callback's 5-second re-trigger reads.
            applyFocusMode();
            focusTimer.start();
            if (success) {
                focusRetryCount = 0;
                final Camera.Parameters parameters = camera.getParameters();
                // In the continuous modes a finished autoFocus leaves focus locked, and
                // cancelAutoFocus lets continuous focusing resume.
                if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(parameters.getFocusMode()) || Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(parameters.getFocusMode())) {
                    camera.cancelAutoFocus();
                }
            } else {
                // Failures 1 to 3 retry and the 4th cancels. Only a success resets the count, so
                // until then every further failure cancels at once.
                if (++focusRetryCount <= 3) {
                    // retry autofocusing a few times
                    startAutoFocus();
                } else {
                    camera.cancelAutoFocus();
                }
            }
        }
    }

    private class FrameCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            synchronized (sizeLock) {
                previewSize = null;
            }

            final int currentRotation = getFrameRotation();
            // True only when the two angles differ by exactly 180. Rotation 90 and current 270
            // give (90 - 270 + 360) % 180 = 0, while 90 and 0 give 450 % 180 = 90, which this
            // branch does not handle.
            if (rotation != currentRotation && (rotation - currentRotation + 360) % 180 == 0) {
                // the display was rotated by 180 degrees: restart the preview
                surfaceReady = false;
                updateState();
                surfaceReady = true;
                updateState();
                // No frame task runs for this frame, so the buffer is handed back here; without
                // this the camera would deliver no further frames.
                if (Camera1Preview.this.camera != null) {
                    Camera1Preview.this.camera.addCallbackBuffer(frameBuffer);
                }
                return;
            }

            // Captured now so the task uses the size and rotation in force when this frame
            // arrived, even if the fields change before it runs.
            final int w = previewWidth;
            final int h = previewHeight;
            final int r = rotation;

            // data is the single frameBuffer and goes back to the camera when the task ends, so
            // the next frame overwrites it; listeners should copy anything they keep.
            frameExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!CameraPreview.isExpired()) {
                        if (listener != null) {
                            try {
                                listener.onFrame(Camera1Preview.this, new Frame(data, w, h, r));
                            } catch (final Exception | Error e) {
                                Log.e(TAG, "Exception/error while processing frame", e);
                            }
                        }
                        if (isOverlayVisible()) {
                            // Uses postInvalidate because this runs on the executor thread.
                            postInvalidate();
                        }
                    }
                    // Uses the same lock as releaseResources, so the buffer is not returned to a
                    // released camera.
                    synchronized (Camera1Preview.this) {
                        if (Camera1Preview.this.camera != null) {
                            Camera1Preview.this.camera.addCallbackBuffer(frameBuffer);
                        }
                    }
                }
            });

            if (Camera1Preview.this.camera == null) {
                return;
            }

            // In non-continuous focus modes, retrigger the autofocus if it has not run yet or
            // finished more than 5 seconds ago
            final Camera.Parameters params = Camera1Preview.this.camera.getParameters();
            // In auto or macro mode only, starts a scan when none is pending and focusTimer has
            // not run yet or started more than 5 seconds ago, so focus is refreshed about 5
            // seconds after each scan ends.
            if ((Camera.Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode()) || Camera.Parameters.FOCUS_MODE_MACRO.equals(params.getFocusMode())) && !autoFocusing && (!focusTimer.isRunning() || focusTimer.elapsedSeconds() > 5d)) {
                startAutoFocus();
            }
        }
    }
}
