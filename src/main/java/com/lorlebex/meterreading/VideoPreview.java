package com.lorlebex.meterreading;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Preview that plays a video asset instead of using a camera. The video advances 100 ms every 100
 * ms and starts over at its end; the current video frame is delivered the way BitmapPreview
 * delivers its image.
 */
class VideoPreview extends BitmapPreview {
    private static final String TAG = VideoPreview.class.getCanonicalName();
    private static final long FRAME_INTERVAL_MS = 100;

    private final String videoAssetName;
    private MediaMetadataRetriever retriever;
    private long durationMs;
    private long positionMs;
    private Timer frameTimer;

    public VideoPreview(final Context context, final AttributeSet attrs) {
        this(context, readVideoAssetName(context, attrs));
    }

    public VideoPreview(final Context context, final String videoAssetName) {
        super(context);
        this.videoAssetName = videoAssetName;
    }

    private static String readVideoAssetName(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MeterReadingView, 0, 0);
        try {
            return a.getString(R.styleable.MeterReadingView_videoAssetName);
        } finally {
            a.recycle();
        }
    }

    /**
     * Opens the asset and takes its first frame. NO_CAMERA when the asset cannot be opened or
     * yields no frame.
     */
    @Override
    protected CameraState openCamera() {
        retriever = new MediaMetadataRetriever();
        try {
            final AssetFileDescriptor fd = getContext().getAssets().openFd(videoAssetName);
            try {
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                closeAsset(fd);
            }
        } catch (final IOException | RuntimeException e) {
            Log.e(TAG, "Could not open the video asset " + videoAssetName, e);
            releaseRetriever();
            return CameraState.NO_CAMERA;
        }
        final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        durationMs = duration != null ? Long.parseLong(duration) : 0;
        positionMs = 0;
        setBitmap(retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST));
        final CameraState state = super.openCamera();
        if (state != CameraState.OK) {
            releaseRetriever();
        }
        return state;
    }

    /**
     * The retriever keeps its own reference to the video, so the asset is closed at once. A failed
     * close only costs the descriptor; on the JVM (Robolectric on JDK 17 without access to
     * java.io) closing throws a RuntimeException.
     */
    private static void closeAsset(final AssetFileDescriptor fd) {
        try {
            fd.close();
        } catch (final IOException | RuntimeException e) {
            Log.w(TAG, "Could not close the video asset", e);
        }
    }

    /**
     * Frames reach the listener only while the licence has not expired, as with Camera1Preview;
     * the other callbacks pass through.
     */
    @Override
    void setListener(@Nullable final PreviewListener listener) {
        super.setListener(listener == null ? null : new PreviewListener() {
            @Override
            public void onCameraReady(CameraPreview view) {
                listener.onCameraReady(view);
            }

            @Override
            public void onTouch(CameraPreview view, float x, float y) {
                listener.onTouch(view, x, y);
            }

            @Override
            public void onStateChanged(CameraPreview view, CameraState state) {
                listener.onStateChanged(view, state);
            }

            @Override
            public void onFrame(CameraPreview view, Frame frame) {
                if (!isExpired()) {
                    listener.onFrame(view, frame);
                }
            }

            @Override
            public void onLayoutChanged(CameraPreview view, boolean changed, int left, int top, int right, int bottom) {
                listener.onLayoutChanged(view, changed, left, top, right, bottom);
            }

            @Override
            public void onPreviewStopped(CameraPreview view) {
                listener.onPreviewStopped(view);
            }

            @Override
            public void onPreviewStarted(CameraPreview view) {
                listener.onPreviewStarted(view);
            }
        });
    }

    @Override
    protected boolean startPreview() {
        frameTimer = new Timer(true);
        frameTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                nextFrame();
            }
        }, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS);
        return super.startPreview();
    }

    /**
     * Moves on by one interval, back to 0 at the end of the video. A position without a frame
     * keeps the previous one.
     */
    private synchronized void nextFrame() {
        if (retriever == null) {
            return;
        }
        positionMs = durationMs > 0 ? (positionMs + FRAME_INTERVAL_MS) % durationMs : 0;
        final Bitmap frame = retriever.getFrameAtTime(positionMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
        if (frame != null) {
            setBitmap(frame);
            postInvalidate();
        }
    }

    @Override
    protected void stopPreview() {
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
        super.stopPreview();
    }

    @Override
    protected void releaseResources() {
        stopPreview();
        super.releaseResources();
        releaseRetriever();
    }

    private synchronized void releaseRetriever() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (final IOException e) {
                Log.e(TAG, "Could not release the video", e);
            }
            retriever = null;
        }
    }
}
