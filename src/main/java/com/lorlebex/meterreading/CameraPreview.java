package com.lorlebex.meterreading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Base of the frame sources. It holds the surface child the subclass draws or previews on and runs
 * the cycle enable -> surface ready -> openCamera -> startPreview, reporting each step to the
 * {@link PreviewListener}. The preview fills the view, centred and cropped, and is then scaled by
 * the zoom factor; toViewRect and toPreviewPoint map between the two coordinate systems. Preview
 * coordinates are those of the frame turned by its rotation, as the barcode reader and the overlays
 * use them.
 */
abstract class CameraPreview extends FrameLayout {
    private static final String TAG = CameraPreview.class.getCanonicalName();

    /**
     * Set once a native reader has reported LICENSE_EXPIRED (see MeterReadingView.onFrame). It is
     * the only licence signal the library has and it is never cleared.
     */
    static volatile boolean licenseExpired = false;

    // Frame size as the source delivers it, before rotation.
    protected int previewWidth;
    protected int previewHeight;
    protected byte[] frameBuffer;
    // Clockwise rotation in degrees that turns a frame upright for display.
    protected int rotation;
    protected PreviewListener listener;
    protected SurfaceView surfaceView;
    protected TextureView textureView;
    protected boolean useTextureView;
    // Guards previewSize, which a subclass sets to null whenever the frame size may have changed.
    protected final Object sizeLock = new Object();
    protected Point previewSize;
    protected boolean surfaceReady;

    private boolean cameraEnabled = false;
    private boolean cameraOpen = false;
    private boolean previewRunning = false;
    private double zoom = 1.0;
    private boolean debugOverlayVisible = false;
    private boolean overlayVisible = false;
    private boolean touchDown = false;
    @Nullable
    private String overlayText;
    @Nullable
    private Labeler overlayProvider;
    private Paint textPaint;

    CameraPreview(final Context context, final boolean useTextureView) {
        super(context);
        initialize(useTextureView);
    }

    CameraPreview(final Context context, final AttributeSet attrs, final boolean useTextureView) {
        super(context, attrs);
        initialize(useTextureView);
    }

    private void initialize(final boolean useTextureView) {
        this.useTextureView = useTextureView;
        final SurfaceCallbacks callbacks = new SurfaceCallbacks();
        if (useTextureView) {
            textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(callbacks);
            addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(callbacks);
            addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(DensityUtils.dpToPx(this, 14f));
        textPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
    }

    /**
     * Opens the source and sets previewWidth and previewHeight (and rotation, if any).
     *
     * @return OK, or the reason it could not be opened
     */
    protected abstract CameraState openCamera();

    /**
     * Starts delivering frames to the listener.
     *
     * @return whether the preview started
     */
    protected abstract boolean startPreview();

    protected abstract void stopPreview();

    protected abstract void releaseResources();

    abstract void applyFocusMode();

    abstract void startAutoFocus();

    abstract boolean isContinuousFocusPreferred();

    abstract void setContinuousFocusPreferred(boolean preferred);

    abstract boolean cancelAutoFocus();

    abstract boolean disableAutoFocus();

    abstract boolean enableAutoFocus();

    abstract boolean isAutoFocusing();

    abstract boolean isAutoFocusEnabled();

    abstract String getFocusMode();

    abstract boolean setFocusRegions(List<RectF> regions);

    public abstract int getFrameRotation();

    public abstract boolean hasTorch();

    public abstract boolean isTorchOn();

    public abstract boolean setFlashOn(boolean on);

    /**
     * True once a native reader has reported an expired licence. Camera1Preview and VideoPreview
     * then stop handing frames on; BitmapPreview goes on.
     */
    static boolean isExpired() {
        return licenseExpired;
    }

    /**
     * True once a native reader has reported an expired licence. Delivered images then carry the
     * trial mark.
     */
    static boolean isDitherSupported() {
        return licenseExpired;
    }

    void setListener(@Nullable final PreviewListener listener) {
        this.listener = listener;
    }

    void setOverlayProvider(@Nullable final Labeler overlayProvider) {
        this.overlayProvider = overlayProvider;
    }

    /**
     * Text drawn over the preview, for example why no reading is possible. Null or empty draws
     * nothing. It may be called from a frame thread.
     */
    void setOverlayText(@Nullable final String text) {
        final String old = overlayText;
        overlayText = text;
        if (old == null ? text != null : !old.equals(text)) {
            postInvalidate();
        }
    }

    /**
     * Starts the source as soon as the surface is ready.
     */
    void enable() {
        if (cameraEnabled) {
            return;
        }
        cameraEnabled = true;
        updateState();
    }

    /**
     * Stops and releases the source.
     */
    void disable() {
        if (!cameraEnabled) {
            return;
        }
        cameraEnabled = false;
        updateState();
    }

    /**
     * Brings the source in line with the enabled flag and surfaceReady: it is opened and started
     * when both hold, and stopped and released otherwise.
     */
    void updateState() {
        if (cameraEnabled && surfaceReady) {
            if (!cameraOpen) {
                start();
            }
        } else if (cameraOpen) {
            stop();
        }
    }

    private void start() {
        final CameraState state = openCamera();
        if (state != CameraState.OK) {
            Logger.logWarning(TAG, "Could not open the preview source: " + state);
            if (listener != null) {
                listener.onStateChanged(this, state);
            }
            return;
        }
        cameraOpen = true;
        synchronized (sizeLock) {
            previewSize = null;
        }
        if (listener != null) {
            listener.onCameraReady(this);
        }
        // A subclass reports a failed start itself where it knows the reason.
        if (!startPreview()) {
            releaseResources();
            cameraOpen = false;
            return;
        }
        previewRunning = true;
        // The preview size is known now, so the child and the mappings are laid out again.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
        if (listener != null) {
            listener.onPreviewStarted(this);
        }
    }

    private void stop() {
        if (previewRunning) {
            stopPreview();
            previewRunning = false;
        }
        releaseResources();
        cameraOpen = false;
        if (listener != null) {
            listener.onPreviewStopped(this);
        }
    }

    /**
     * The size of the preview in preview coordinates, that is the frame size with width and height
     * swapped for a rotation of 90 or 270 degrees. It is (0, 0) until the source is open.
     */
    Point getPreviewSize() {
        synchronized (sizeLock) {
            if (previewSize == null) {
                previewSize = rotation % 180 == 0
                        ? new Point(previewWidth, previewHeight)
                        : new Point(previewHeight, previewWidth);
            }
            return previewSize;
        }
    }

    /**
     * View pixels per preview pixel: the preview covers the whole view, cropped to keep its aspect
     * ratio, times the zoom factor. For example, a 400x200 preview in a 100x100 view gives 0.5 at
     * zoom 1. Returns 0 while the preview or the view has no size.
     */
    private float getPreviewScale(final Point size) {
        if (size.x <= 0 || size.y <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return 0f;
        }
        return (float) (Math.max(getWidth() / (float) size.x, getHeight() / (float) size.y) * zoom);
    }

    /**
     * Maps a rectangle from preview coordinates to view coordinates. Before the preview and the
     * view have a size, the rectangle is returned unchanged.
     */
    Rect toViewRect(final Rect previewRect) {
        final Point size = getPreviewSize();
        final float scale = getPreviewScale(size);
        if (scale == 0f) {
            return new Rect(previewRect);
        }
        // The scaled preview is centred, so it overhangs the view equally on both sides.
        final float offsetX = (getWidth() - size.x * scale) / 2f;
        final float offsetY = (getHeight() - size.y * scale) / 2f;
        return new Rect(
                Math.round(previewRect.left * scale + offsetX),
                Math.round(previewRect.top * scale + offsetY),
                Math.round(previewRect.right * scale + offsetX),
                Math.round(previewRect.bottom * scale + offsetY));
    }

    /**
     * Maps a point from view coordinates to preview coordinates, the inverse of toViewRect.
     */
    Point toPreviewPoint(final Point viewPoint) {
        final Point size = getPreviewSize();
        final float scale = getPreviewScale(size);
        if (scale == 0f) {
            return new Point(viewPoint);
        }
        final float offsetX = (getWidth() - size.x * scale) / 2f;
        final float offsetY = (getHeight() - size.y * scale) / 2f;
        return new Point(
                Math.round((viewPoint.x - offsetX) / scale),
                Math.round((viewPoint.y - offsetY) / scale));
    }

    double getZoom() {
        return zoom;
    }

    /**
     * Enlarges the preview about the view centre. Factors below 1 are taken as 1, so the preview
     * always covers the view.
     */
    void setZoom(final double factor) {
        zoom = Math.max(1.0, factor);
        requestLayout();
        invalidate();
    }

    /**
     * The debug flag: while it is set, the overlay provider's text is drawn over the preview.
     */
    boolean isDebugOverlayVisible() {
        return debugOverlayVisible;
    }

    void setDebugOverlayVisible(final boolean visible) {
        debugOverlayVisible = visible;
        postInvalidate();
    }

    /**
     * While set, the preview is redrawn on every frame and a capture taken during a touch waits
     * for a debug dialog.
     */
    boolean isOverlayVisible() {
        return overlayVisible;
    }

    void setOverlayVisible(final boolean visible) {
        overlayVisible = visible;
    }

    /**
     * Whether a finger is on the preview.
     */
    boolean isTouchDown() {
        return touchDown;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                // Claiming the gesture is what makes the rest of it, up to ACTION_UP, arrive here.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchDown = false;
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // The surface child takes the size of the scaled preview, centred, so the parts of it
        // outside the view are cropped.
        final View child = useTextureView ? textureView : surfaceView;
        final Point size = getPreviewSize();
        final float scale = getPreviewScale(size);
        if (scale == 0f) {
            child.layout(0, 0, right - left, bottom - top);
        } else {
            final int width = Math.round(size.x * scale);
            final int height = Math.round(size.y * scale);
            final int childLeft = (right - left - width) / 2;
            final int childTop = (bottom - top - height) / 2;
            child.layout(childLeft, childTop, childLeft + width, childTop + height);
        }
        if (listener != null) {
            listener.onLayoutChanged(this, changed, left, top, right, bottom);
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);

        final float margin = DensityUtils.dpToPx(this, 8f);
        float y = margin - textPaint.ascent();
        if (debugOverlayVisible && overlayProvider != null) {
            y = drawLines(canvas, overlayProvider.getDebugText(this), margin, y);
        }
        final String text = overlayText;
        if (text != null && !text.isEmpty()) {
            drawLines(canvas, text, margin, y);
        }
    }

    /**
     * Draws the lines of the text from the given baseline down and returns the next baseline.
     */
    private float drawLines(final Canvas canvas, final String text, final float x, float y) {
        for (final String line : text.split("\r?\n")) {
            canvas.drawText(line, x, y, textPaint);
            y += textPaint.getFontSpacing();
        }
        return y;
    }

    /**
     * Follows the surface of whichever child is in use.
     */
    private class SurfaceCallbacks implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            surfaceReady = true;
            updateState();
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            // The source must stop before the surface goes away.
            surfaceReady = false;
            updateState();
        }

        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
            surfaceReady = true;
            updateState();
        }

        @Override
        public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
            surfaceReady = false;
            updateState();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
        }
    }
}
