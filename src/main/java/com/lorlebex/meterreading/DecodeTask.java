/*
 * Runs one barcode decode off the main thread. The AsyncTask background step hands the first Frame
 * and the fixed region to the BarcodeReader and, when something was found, asks the reader for a
 * result bitmap. The main-thread post step then passes the map and that bitmap to the
 * ResultCallback. The bitmap sits in a field between the two steps, so it belongs to this single
 * execution.
 */
package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Map;

class DecodeTask extends AsyncTask<Frame, Void, Map<BarcodeReadingResult, ContentRegion>> {

    private static final String LOG_TAG = DecodeTask.class.getCanonicalName();

    private final BarcodeReader reader;
    private final ResultCallback callback;
    private Rect region;
    /**
     * Stays null unless the decode found something and the bitmap could be built without running
     * out of memory.
     */
    private Bitmap resultBitmap = null;

    interface ResultCallback {
        void onResultReady(@NonNull Map<BarcodeReadingResult, ContentRegion> result,
                           @Nullable Bitmap inputBitmap);
    }

    DecodeTask(@NonNull BarcodeReader reader, @Nullable Rect region,
               @NonNull ResultCallback callback) {

        this.reader = reader;
        this.callback = callback;
        this.region = region;
    }

    @Override
    protected Map<BarcodeReadingResult, ContentRegion> doInBackground(Frame... params) {
        return decodeFrame(params);
    }

    @Override
    protected void onPostExecute(Map<BarcodeReadingResult, ContentRegion> result) {
        deliverResult(result);
    }

    /**
     * Tries to decode a barcode from one or more parameter sets
     *
     * @param params A collection of {@link Frame} objects, only the first one is used
     * @return A map containing the decoded barcode; content region will be 2d even for
     * 1d barcodes
     */
    protected Map<BarcodeReadingResult, ContentRegion> decodeFrame(Frame... params) {
        if (params != null && params.length > 0) {
            Frame param = params[0];
            Map<BarcodeReadingResult, ContentRegion> decodeResult;
            decodeResult = reader.decode(param, region);

            if (decodeResult != null && !decodeResult.isEmpty()) {
                // An out-of-memory error here costs only the bitmap: the decoded map is still
                // returned and delivered, with a null bitmap.
                try {
                    resultBitmap = reader.getResultBitmap();
                } catch (OutOfMemoryError e) {
                    Log.e(LOG_TAG, "Not enough free memory to get result bitmap!", e);
                    System.gc();
                }
            }
            return decodeResult;
        }
        // With no frame passed, null reaches onPostExecute and so the callback.
        return null;
    }

    protected void deliverResult(final Map<BarcodeReadingResult, ContentRegion> result) {
        super.onPostExecute(result);
        callback.onResultReady(result, resultBitmap);
    }

}
