/*
 * Feeds a fixed Bitmap through the camera-preview interface instead of a real camera. openCamera
 * takes the frame size from the bitmap. startPreview paints the bitmap once and then, on a
 * background timer, converts it to NV21 bytes and hands it to the listener as a frame about ten
 * times a second. setBitmap has to be called before openCamera, because a null bitmap makes
 * openCamera return NO_CAMERA. The focus, torch and flash members do nothing, and getFrameRotation
 * reports 0.
 */
package com.lorlebex.meterreading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class BitmapPreview extends CameraPreview {
    private static final String TAG = BitmapPreview.class.getCanonicalName();
    private Context context;
    private Bitmap bitmap;
    private Timer timer;

    public BitmapPreview(final Context context) {
        super(context, false);
        this.context = context;
    }

    public void setBitmap(@Nullable final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // The null check lets the view draw before setBitmap has been called. The bitmap is scaled
        // to fill the clip bounds and is drawn before super.dispatchDraw, so child views appear on
        // top of it.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, canvas.getClipBounds(), null);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean startPreview() {
        final Canvas canvas = surfaceView.getHolder().lockCanvas();
        // lockCanvas gives null while the surface cannot be drawn on; frames are delivered anyway.
        if (canvas != null) {
            canvas.drawBitmap(bitmap, null, canvas.getClipBounds(), null);
            surfaceView.getHolder().unlockCanvasAndPost(canvas);
        }

        // Timer(true) runs its tasks on a daemon thread. The first tick fires after 120 ms and
        // then every 100 ms, so roughly ten frames per second reach onFrame on that thread rather
        // than the UI thread. A new timer is created on each call.
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks are skipped until openCamera has set a positive size and both a listener
                // and a bitmap are present.
                if (listener != null && previewWidth > 0 && previewHeight > 0 && bitmap != null) {
                    // Each tick converts the bitmap again into a freshly allocated byte array, so
                    // every frame carries its own array.
                    final Frame frame = new Frame(bitmapToYuv(previewWidth, previewHeight, bitmap), previewWidth, previewHeight, 0);
                    listener.onFrame(BitmapPreview.this, frame);
                }
            }

            private byte[] bitmapToYuv(final int width, final int height, final Bitmap bitmap) {
                int[] argb = new int[width * height];
                // Reads width x height pixels from the top-left corner with a row stride of width,
                // giving row-major ARGB ints; openCamera takes width and height from the bitmap
                // itself.
                bitmap.getPixels(argb, 0, width, 0, 0, width, height);
                // NV21 layout: a full Y plane followed by interleaved V/U at quarter resolution,
                // one pair for each started 2x2 block. For example, 4x2 gives 8 + 4 = 12 bytes and
                // 4x3 gives 12 + 8 = 20.
                byte[] yuv = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
                encodeYuv(yuv, argb, width, height);
                return yuv;
            }

            void encodeYuv(byte[] yuv420sp, int[] argb, int width, int height) {
                final int frameSize = width * height;

                int yIndex = 0;
                int uvIndex = frameSize;
                int R, G, B, Y, U, V;
                int index = 0;
                for (int j = 0; j < height; j++) {
                    for (int i = 0; i < width; i++) {
                        // Alpha is ignored; red, green and blue come from bits 16-23, 8-15 and
                        // 0-7.
                        R = (argb[index] & 0xff0000) >> 16;
                        G = (argb[index] & 0xff00) >> 8;
                        B = (argb[index] & 0xff);
                        // well known RGB to YUV algorithm
                        Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                        // The coefficients are scaled by 256, +128 rounds, >>8 divides back, and
                        // the offsets give 16-based luma and 128-centred chroma. White gives Y =
                        // (220*255+128)>>8 + 16 = 235 and U = V = 128, while black gives Y = 16.
                        U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                        V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                        // Y is written as 8bit values for every pixel
                        yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                        // We only take V and U for each 2x2 block of pixels
                        if (j % 2 == 0 && index % 2 == 0) {
                            // V and U are written as 8bit values each
                            yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                            // V is written before U, which is the NV21 order. Only even rows at
                            // every other pixel write a pair, so a 4x2 image writes two pairs (4
                            // bytes) after its 8 Y bytes.
                            yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                        }
                        index++;
                    }
                }
            }
        }, 120, 100);
        return true;
    }

    @Override
    protected void stopPreview() {
        // stopPreview only cancels the timer, while releaseResources also purges it and drops the
        // reference; startPreview creates a new timer either way.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected CameraState openCamera() {
        // The preview size is the bitmap size. With no bitmap, the size fields keep their earlier
        // values and NO_CAMERA is returned.
        if (bitmap != null) {
            previewHeight = bitmap.getHeight();
            previewWidth = bitmap.getWidth();
        }
        return bitmap != null ? CameraState.OK : CameraState.NO_CAMERA;
    }

    @Override
    protected void releaseResources() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * This member and those below it have no effect on the bitmap source and report false, null or
     * 0.
     */
    @Override
    void applyFocusMode() {

    }

    @Override
    boolean isContinuousFocusPreferred() {
        return false;
    }

    @Override
    void setContinuousFocusPreferred(final boolean preferred) {
        // irrelevant for this class
    }

    @Override
    boolean cancelAutoFocus() {
        return false;
    }

    @Override
    boolean disableAutoFocus() {
        return false;
    }

    @Override
    boolean setFocusRegions(List<RectF> regions) {
        return false;
    }

    @Override
    boolean enableAutoFocus() {
        return false;
    }

    @Override
    boolean isAutoFocusing() {
        return false;
    }

    @Override
    void startAutoFocus() {

    }

    @Override
    boolean isAutoFocusEnabled() {
        return false;
    }

    @Override
    public int getFrameRotation() {
        return 0;
    }

    @Override
    String getFocusMode() {
        return null;
    }

    @Override
    public boolean hasTorch() {
        return false;
    }

    @Override
    public boolean isTorchOn() {
        return false;
    }

    @Override
    public boolean setFlashOn(boolean on) {
        return false;
    }
}
