package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * Use this barcode reading listener extension to find out if barcodes were
 * recognized.
 */
public interface BarcodeReadingListener extends CameraListener
{
    /**
     * Called when a barcode was recognized.
     *
     * @param meterReadingFragment the meter reading fragment
     * @param results list of barcode reading results
     * @param resultImage image captured during barcode reading
     * @param metadata additional information about the reading result
     */
    void onScanBarcodes(@NonNull MeterReadingFragment meterReadingFragment, @NonNull List<BarcodeReadingResult> results, @NonNull Bitmap resultImage, @NonNull Metadata metadata);
}
