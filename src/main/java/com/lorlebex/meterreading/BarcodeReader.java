package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

interface BarcodeReader {

    /**
     * Callers should check this first; an unavailable reader decodes nothing.
     */
    boolean isAvailable();

    /**
     * @param frame       bytes containing the image in a valid format
     * @param inputRegion region to try to decode the barcode from, if {@code null} the whole image
     *                    is tried
     * @return a map containing {@link BarcodeReadingResult} details about the decoded barcodes or
     * empty if no barcode was found
     */
    Map<BarcodeReadingResult,ContentRegion> decode(@NonNull Frame frame, @Nullable Rect inputRegion);

    /**
     * @param formats a list of barcode formats to try to decode
     * @return {@code true} if all passed formats are supported by the library
     */
    boolean setFormats(List<com.lorlebex.meterreading.BarcodeFormat> formats);

    @Nullable
    List<com.lorlebex.meterreading.BarcodeFormat> getFormats();

    @NonNull
    List<com.lorlebex.meterreading.BarcodeFormat> getSupportedFormats();

    /**
     * Image of the frame behind the last successful decode, or null when none is held.
     */
    @Nullable
    Bitmap getResultBitmap();

    void reset();

}
