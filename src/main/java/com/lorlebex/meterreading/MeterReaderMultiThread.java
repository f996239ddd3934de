/*
 * Wraps a native meter reader reached through two long handles, one for the reader and one for a
 * reusable result object, both created in the constructor. Frames are handed over with detect, and
 * checkAndGetResult polls the native side. Only when a poll yields a result does it copy the error
 * code, the three region lists, the recognized appearance, the result image, runtime and fps into
 * fields. The getters return those fields from the last successful poll. release destroys both
 * native objects and is called from finalize.
 */
package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import java.nio.IntBuffer;
import java.util.ArrayList;

class MeterReaderMultiThread
{
    enum ErrorCode
    {
        NO_ERROR,
        LICENSE_EXPIRED,
        INVALID_CONFIGURATION,
        UNKNOWN
    }

    /**
     * A handle of zero means no native object; release relies on this to skip destruction.
     */
    private long meterReaderHandle = 0;
    private long resultHandle = 0;

    private ErrorCode error = ErrorCode.NO_ERROR;
    /**
     * These lists stay null until the first poll that yields a result.
     */
    private ArrayList<ContentRegion> results;
    private ArrayList<ContentRegion> lastRegions;
    private ArrayList<ContentRegion> bestEffort;
    private MeterAppearance appearance = MeterAppearance.INVALID;
    /**
     * Pixel buffer and bitmap are kept between results and rebuilt only when the result image size
     * changes.
     */
    private int[] resultPixels = null;
    private Bitmap bitmap;
    private float runtime = 0;
    private float fps = 0;

    MeterReaderMultiThread(int numberOfCounters) throws IllegalArgumentException
    {
        meterReaderHandle = nativeCreateMeterReaderMultiThread(numberOfCounters);
        resultHandle = nativeCreateResultObject();
    }

    @Override
    protected void finalize() throws Throwable
    {
        release();
        super.finalize();
    }

    boolean setMeterAppearance(final String appearance)
    {
        return nativeSetMeterAppearance(this.meterReaderHandle, appearance);
    }

    /**
     * The mask is optional and may be null; the frame's raw bytes go to the native side together
     * with its width and height.
     */
    void detect(Frame frame, @Nullable final int[] mask, final int maskWidth, final int maskHeight,
                final int numMaskChannels, final int maskStride)
    {
        nativeDetect(this.meterReaderHandle, frame.getData(), frame.getWidth(), frame.getHeight(), mask, maskWidth, maskHeight, numMaskChannels, maskStride);
    }

    ErrorCode getError()
    {
        return error;
    }

    ArrayList<ContentRegion> getResults()
    {
        return results;
    }

    ArrayList<ContentRegion> getLastRegions()
    {
        return lastRegions;
    }

    ArrayList<ContentRegion> getBestEffort()
    {
        return bestEffort;
    }

    Bitmap getBitmap()
    {
        return bitmap;
    }

    MeterAppearance getMeterAppearance()
    {
        return appearance;
    }

    float getRuntime()
    {
        return runtime;
    }

    /**
     * The image is read in two steps: first its dimensions, then its pixels into an int array that
     * is wrapped and copied into an ARGB_8888 bitmap. A 640x480 image needs 307200 ints; a later
     * 480x640 image keeps the array, since the count is equal, but gets a new bitmap, since width
     * and height differ.
     */
    private void copyResultImage()
    {
        int dims[] = nativeGetResultImageDimensions(resultHandle);
        int width = dims[0];
        int height = dims[1];

        if (resultPixels == null || resultPixels.length != width * height)
            resultPixels = new int[width * height];
        nativeGetResultImage(resultHandle, resultPixels);
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(resultPixels));
    }

    boolean checkAndGetResult(final int numberOfCounters, final int imageWidth, final int imageHeight)
    {
        // If the native side reports no result, every field keeps its value from the previous
        // result.
        boolean hasResult = nativeCheckAndGetResultObject(this.meterReaderHandle, resultHandle, numberOfCounters, imageWidth, imageHeight);
        if (hasResult)
        {
            // Native codes map as 0 to NO_ERROR, 1 to INVALID_CONFIGURATION and 2 to
            // LICENSE_EXPIRED; any other value, for example 7, becomes UNKNOWN.
            int errorCode = nativeGetResultError(resultHandle);
            if (errorCode == 0)
                error = ErrorCode.NO_ERROR;
            else if (errorCode == 1)
                error = ErrorCode.INVALID_CONFIGURATION;
            else if (errorCode == 2)
                error = ErrorCode.LICENSE_EXPIRED;
            else
                error = ErrorCode.UNKNOWN;

            results = nativeGetResults(resultHandle);
            lastRegions = nativeGetLastRegions(resultHandle);
            bestEffort = nativeGetBestEffort(resultHandle);
            // meterAppearanceFromString throws EnumConstantNotPresentException for any string
            // outside its list; "invalid" yields INVALID.
            appearance = MeterAppearance.meterAppearanceFromString(nativeGetRecognizedMeterAppearanceString(resultHandle));
            copyResultImage();
            runtime = nativeGetRuntime(resultHandle);
            fps = nativeGetFps(resultHandle);
        }
        return hasResult;
    }

    void cancel()
    {
        nativeCancelMeterReading(this.meterReaderHandle);
    }

    /**
     * The result object is destroyed before the reader. Each handle is zeroed right after
     * destruction, so a second call does nothing.
     */
    private void release() {
        if (resultHandle != 0)
        {
            nativeDestroyResultObject(resultHandle);
            resultHandle = 0;
        }
        if (meterReaderHandle != 0)
        {
            nativeDestroyMeterReaderManager(meterReaderHandle);
            meterReaderHandle = 0;
        }
    }

    private native static long nativeCreateMeterReaderMultiThread(int numberOfCounters);
    private native static void nativeDestroyMeterReaderManager(long meterReaderHandle);
    private native static boolean nativeSetMeterAppearance(long meterReaderHandle, final String meterAppearance);
    private native static long nativeCreateResultObject();
    private native static void nativeDestroyResultObject(long resultHandle);

    private native static void nativeDetect(long meterReaderHandle, byte[] frame, int frameWidth, int frameHeight, @Nullable int[] mask,
                                            int maskWidth, int maskHeight, int numMaskChannels, int maskStride);
    private native static void nativeCancelMeterReading(long meterReaderHandle);

    private native static boolean nativeCheckAndGetResultObject(long meterReaderHandle, long resultHandle, int numberOfCounters, int frameWidth, int frameHeight);
    private native static String nativeGetRecognizedMeterAppearanceString(long resultHandle);
    private native static int nativeGetResultError(long resultHandle);
    private native static ArrayList<ContentRegion> nativeGetResults(long resultHandle);
    private native static ArrayList<ContentRegion> nativeGetLastRegions(long resultHandle);
    private native static ArrayList<ContentRegion> nativeGetBestEffort(long resultHandle);
    private native static void nativeGetResultImage(long resultHandle, int[] image);
    private native static int[] nativeGetResultImageDimensions(long resultHandle);
    private native static float nativeGetRuntime(long resultHandle);
    private native static float nativeGetFps(long resultHandle);
}
