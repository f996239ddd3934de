/*
 * Walks all stored image metadata and makes sure each image exists as a local file, downloading
 * missing ones and writing the resulting path back to the database. The last constructed instance
 * is kept in a static field so the single-image download can find and cancel it. The loop stops
 * early on cancellation, when WiFi is missing and mobile downloads are not set to always, and on
 * any error, returning a code that onPostExecute only logs.
 */
package com.lorlebex.pixometer.networking.other;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.database.DatabaseService;
import com.lorlebex.pixometer.models.ImageMetaModel;
import com.lorlebex.pixometer.models.ImageModel;
import com.lorlebex.pixometer.networking.WebService;
import com.lorlebex.pixometer.networking.WebServiceManager;
import com.lorlebex.pixometer.networking.miscellaneous.NetworkException;
import com.lorlebex.pixometer.utils.Connectivity;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.Preferences;
import com.lorlebex.pixometer.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * Smart asynchronous background-download of meter images.
 */
public class DownloadImagesAsync extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = DownloadImagesAsync.class.getCanonicalName();

    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_CANCEL = 1;
    private static final int RESULT_TRY_AGAIN = 2;
    private static final int RESULT_NO_WIFI = 3;

    private final WebService webServiceManager;
    private final DatabaseService databaseManager;
    /**
     * Overwritten by each constructor call and never cleared, so it may refer to a finished task,
     * for which isRunning returns false.
     */
    private static DownloadImagesAsync instance;

    public static DownloadImagesAsync getInstance(){
        return instance;
    }

    public boolean isRunning() {
        // PENDING counts as running, so a task that has been constructed but not yet executed is
        // also cancelled by the single-image download.
        return getStatus() == Status.RUNNING || getStatus() == Status.PENDING;
    }

    public DownloadImagesAsync(Context context) {
        instance = this;

        webServiceManager = new WebServiceManager(context);
        databaseManager = new DatabaseManager(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Logging
        DebugLog.d(TAG, "Images Download started");
    }

    @Override
    protected Integer doInBackground(final Void... params) {


        // Get all image meta data
        try {
            // The database is open only for the metadata read and is closed before any network
            // work; each later update reopens it.
            databaseManager.openDatabase();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return RESULT_TRY_AGAIN;
        }
        final List<ImageMetaModel> images = databaseManager.getImageMetas();
        databaseManager.closeDatabase();

        // A null or empty list ends the run at once with RESULT_SUCCESS.
        if (images != null && images.size() > 0) {
            for (ImageMetaModel imageMeta : images) {

                // Asynchronous When canceled then return
                if (isCancelled()) {
                    return RESULT_CANCEL;
                }

                if (imageMeta == null) {
                    continue;
                }

                // A stored path wins. Otherwise a filename is derived from the download URL and
                // updateNeeded is set so it gets saved, even if the file already exists. Entries
                // with neither are skipped.
                String path = "";
                boolean updateNeeded = false;
                if (imageMeta.getImagePath() != null && !imageMeta.getImagePath().isEmpty()) {
                    path = imageMeta.getImagePath();
                } else {
                    if (imageMeta.getImageDownload() != null && !imageMeta.getImageDownload().isEmpty()) {
                        path = Utils.getFilenameFromString(imageMeta.getImageDownload());
                        updateNeeded = true;
                    } else {
                        // No path nor an url for downloading is there! So skip it...
                        continue;
                    }
                }
                boolean imageExists = new File(path).exists();

                if (!imageExists) {
                    // Any setting other than "always" requires WiFi. One missing image while off
                    // WiFi ends the whole run, including later images whose files already exist.
                    boolean mobileOptionAlways = Preferences.getMobileImageDownload().equals("always");
                    if (!Connectivity.isConnectedWifi() && !mobileOptionAlways) {
                        // No WiFi enabled
                        return RESULT_NO_WIFI;
                    }

                    // Download the image and save it to device, then update the meta data
                    final ImageModel image = new ImageModel();
                    // Only the download URL is set on the request model.
                    image.setImageDownload(imageMeta.getImageDownload());
                    try {
                        ImageModel downloadedImageModel = webServiceManager.getImage(image);

                        // Asynchronous When canceled then return
                        if (isCancelled()) {
                            return RESULT_CANCEL;
                        }
                        // The saved filename becomes the path, replacing any filename derived
                        // above.
                        final String filename = Utils.saveImage(downloadedImageModel.getBitmap(), imageMeta.getImageDownload());
                        imageMeta.setImagePath(filename);
                        updateNeeded = true;

                        // cancel(true) interrupts this sleep, and the resulting
                        // InterruptedException lands in the generic catch, yielding
                        // RESULT_TRY_AGAIN rather than RESULT_CANCEL.
                        Thread.sleep(1000); // Pause between downloads
                    } catch (NetworkException e) {
                        e.printStackTrace();
                        return RESULT_TRY_AGAIN;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return RESULT_TRY_AGAIN;
                    }
                } else {
                    // When the derived filename already exists as a file, that filename is
                    // recorded as the path.
                    if (updateNeeded) {
                        imageMeta.setImagePath(path);
                    }
                }

                // A write happens only when something changed; for example, a meta with a stored
                // path whose file exists is never written.
                if (updateNeeded && imageMeta.getImagePath() != null && !imageMeta.getImagePath().isEmpty()) {
                    // Update the meta object with a reference to the filename
                    try {
                        databaseManager.openDatabase();
                        databaseManager.updateImageMetaImagePath(imageMeta);
                        databaseManager.closeDatabase();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return RESULT_TRY_AGAIN;
                    }

                }
            }

        }
        return RESULT_SUCCESS;
    }


    @Override
    protected void onPostExecute(final Integer status) {
        super.onPostExecute(status);


        // The outcome is only logged and no caller receives it. A cancelled task does not reach
        // this method, because AsyncTask calls onCancelled instead.
        switch (status) {
            case RESULT_CANCEL:
                DebugLog.i(TAG, "Image Download stopped because of CANCEL");
                break;
            case RESULT_TRY_AGAIN:
                Log.e(TAG, "Image Download stopped because of unexpected error, will start service again");
                break;
            case RESULT_NO_WIFI:
                // Simply stop. Do not try to download the images, because WiFi is not connected.
                DebugLog.i(TAG, "Image Download stopped because of NO WiFi");

                break;
            default:
                DebugLog.i(TAG, "Image Download SUCCESS");
                break;
        }
    }


}
