/*
 * Wraps a single DatabaseAdapter so screens, the update service and background tasks can reach the
 * local meter, reading, image, URL and reading-request tables. Methods that take a listener try to
 * open the adapter at once; on success they run the operation, close the adapter and call the
 * listener on the calling thread, otherwise they hand a Callable to AsyncWait, which polls until
 * the adapter opens, runs it in the background and returns the result to the listener. The
 * listener-only variants always go through AsyncWait and show no dialog. The plain methods call
 * the adapter directly and expect the caller to have opened it, except the reading-request methods
 * that open and close it themselves.
 */
package com.lorlebex.pixometer.database;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.models.ImageMetaModel;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.models.ReadingRequestModel;
import com.lorlebex.pixometer.networking.other.DownloadImagesAsync;
import com.lorlebex.pixometer.service.UpdateService;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.Preferences;
import com.lorlebex.pixometer.utils.Utils;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Methods for interacting with the local database. The
 * following return values can be expected:
 * <p/>
 * <ul>
 * <li> boolean: success of the operation
 * <li> long: result reported by the database adapter
 * <li>  all other data-types as expected
 * </ul>
 */
public class DatabaseManager implements DatabaseUI, DatabaseService, DatabaseAsync {

    private static final String TAG = "DatabaseManager";
    /**
     * Above this many readings for one meter, getReadingsForMeter moves loading into AsyncWait
     * with a progress dialog instead of loading on the calling thread.
     */
    private static final int TOO_MANY_READINGS = 100;
    /**
     * Mode flag passed as the second execute argument to AsyncWait; doInBackground opens for
     * reading only when the flag equals this value, and any other value opens for writing.
     */
    int OPEN_TO_READ = 100;
    /**
     * Shared by every method here and by each AsyncWait; each operation opens it and closes it
     * afterwards, so a close in one path closes it for all.
     */
    private DatabaseAdapter mAdapter;
    /**
     * Write-mode flag; AsyncWait treats it, like any value other than OPEN_TO_READ, as a request
     * to open for writing.
     */
    private int OPEN_TO_WRITE = 200;

    /**
     * Leaves mAdapter null; of the methods here only closeDatabase and AsyncWait.onPostExecute
     * check for that.
     */
    public DatabaseManager() {

    }

    public DatabaseManager(Context context) {
        // One adapter is built per manager and reused for every open/close cycle.
        mAdapter = new DatabaseAdapter(context);
    }

    /**************************************************************************************************************************************************/
    /*                                                            UTIL METHODS                                                                        */
    /**************************************************************************************************************************************************/
    public boolean openDatabase() throws InterruptedException {
        // Blocks the calling thread, retrying every 50 ms until a write open succeeds, so it
        // returns true or throws InterruptedException from the sleep; it never returns false.
        while (!mAdapter.openToWrite()) {
            DebugLog.d(TAG, "Opening DB");
            Thread.sleep(50);
        }
        return true;
    }

    public void closeDatabase() {
        // The null check lets this run on a manager built with the no-argument constructor.
        if (mAdapter != null) {
            mAdapter.close();
        }
    }

    /**************************************************************************************************************************************************/
    /*                                                           GUI METHODS                                                                          */
    /**************************************************************************************************************************************************/
    @Override
    public void deleteAllData(final Context context, final DatabaseListener listener) {
        // Preferences, external files and the update service are cleared before the database, so
        // they are removed even if the database part later goes through AsyncWait.
        Preferences.deleteAllPreferences();
        Utils.deleteFilesInDirectory(Utils.getExternalStorageDirectory());
        UpdateService.stopService(context);

        //check if downloading
        if (DownloadImagesAsync.getInstance() != null && DownloadImagesAsync.getInstance().isRunning()) {
            DownloadImagesAsync.getInstance().cancel(true);
        }

        // When the adapter opens straight away, the total row count is delivered synchronously;
        // otherwise the same count arrives later from AsyncWait, or null if the delete throws.
        if (mAdapter.openToWrite()) {
            int deleted = deleteAllData();
            closeDatabase();
            listener.onDataReceived(deleted);
        } else {
            // AsyncWait reads only the Callable and the mode flag; any further execute arguments,
            // as in the other wrappers, are passed but not read by doInBackground.
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return deleteAllData();
                }
            }, OPEN_TO_WRITE);
        }
    }

    @Override
    public int deleteAllData() {
        // Sums the counts of rows removed from seven tables; for example 3 meters and 10 readings
        // with the rest empty gives 13. The adapter must already be open for writing.
        return mAdapter.deleteAllMeters() + mAdapter.deleteAllReadings() + mAdapter.deleteAllImagesMeta() + mAdapter.deleteAllAnnotations() + mAdapter.deleteAllRectangles() + mAdapter.deleteAllUrls() + mAdapter.deleteAllReadingRequests();
    }

    @Override
    public void insertMeter(final Context context, final MeterModel meter, final DatabaseListener listener) {
        // Same open-run-close-notify pattern as the other wrappers: the listener gets the
        // adapter's inserted id when the open succeeds, or the AsyncWait result otherwise.
        if (mAdapter.openToWrite()) {
            long inserted = insertMeter(meter);
            closeDatabase();
            listener.onDataReceived(inserted);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return insertMeter(meter);
                }
            }, OPEN_TO_WRITE, meter);
        }
    }

    @Override
    public void insertMeters(Context context, final List<MeterModel> meters, final DatabaseListener listener) {
        if (mAdapter.openToWrite()) {
            // True only when every meter got a positive id from the adapter; see
            // insertMeters(List).
            boolean inserted = insertMeters(meters);
            closeDatabase();
            listener.onDataReceived(inserted);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return insertMeters(meters);
                }
            }, OPEN_TO_WRITE, meters);
        }
    }

    @Override
    public void hasMeter(Context context, final String identifier, final DatabaseListener listener) {
        // Read-only queries open in read mode both here and in the AsyncWait fallback via
        // OPEN_TO_READ.
        if (mAdapter.openToRead()) {
            boolean hasMeter = hasMeter(identifier);
            closeDatabase();
            listener.onDataReceived(hasMeter);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return hasMeter(identifier);
                }
            }, OPEN_TO_READ, identifier);
        }
    }

    @Override
    public void getMeter(Context context, final String identifier, final DatabaseListener listener) {
        if (mAdapter.openToRead()) {
            // Calls the adapter directly; the async branch goes through getMeter(identifier),
            // which returns the same adapter result.
            MeterModel meter = mAdapter.getMeter(identifier);
            closeDatabase();
            listener.onDataReceived(meter);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return getMeter(identifier);
                }
            }, OPEN_TO_READ, identifier);
        }
    }

    @Override
    public void getMeters(Context context, final DatabaseListener listener) {
        if (mAdapter.openToRead()) {
            List<MeterModel> metersList = getMeters();
            closeDatabase();
            listener.onDataReceived(metersList);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return getMeters();
                }
            }, OPEN_TO_READ);
        }
    }

    @Override
    public void getMeters(final DatabaseListener listener) {
        // Always asynchronous and without a context, so no progress dialog is shown, even when the
        // database could be opened at once.
        new AsyncWait(listener).execute(new Callable() {
            @Override
            public Object call() throws Exception {
                return getMeters();
            }
        }, OPEN_TO_READ);
    }

    @Override
    public List<MeterModel> getMeters() {
        // Adapter passthrough with no open or close; callers must open the adapter first.
        return mAdapter.getMeters();
    }

    @Override
    public List<MeterModel> getMetersToUpload() {
        return mAdapter.getMetersToUpload();
    }

    @Override
    public void insertReadings(Context context, final List<ReadingModel> readings, final DatabaseListener listener) {
        if (mAdapter.openToWrite()) {
            boolean inserted = insertReadings(readings);
            closeDatabase();
            listener.onDataReceived(inserted);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return insertReadings(readings);
                }
            }, OPEN_TO_WRITE, readings);
        }
    }

    @Override
    public void insertReading(Context context, final ReadingModel reading, final DatabaseListener listener) {
        if (mAdapter.openToWrite()) {
            // The listener receives the adapter's return value for the insert as a Long.
            long insertedId = insertReading(reading);
            closeDatabase();
            listener.onDataReceived(insertedId);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return insertReading(reading);
                }
            }, OPEN_TO_WRITE, reading);
        }
    }

    @Override
    public void updateReading(Context context, final ReadingModel reading, final DatabaseListener listener) {
        if (mAdapter.openToWrite()) {
            // The listener receives the adapter's update result as a Long.
            long updated = updateReading(reading);
            closeDatabase();
            listener.onDataReceived(updated);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return updateReading(reading);
                }
            }, OPEN_TO_WRITE, reading);
        }
    }

    @Override
    public void deleteReading(Context context, final ReadingModel reading, final DatabaseListener listener) {
        if (mAdapter.openToWrite()) {
            // The listener receives a Boolean from the adapter's delete.
            boolean deleted = deleteReading(reading);
            closeDatabase();
            listener.onDataReceived(deleted);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return deleteReading(reading);
                }
            }, OPEN_TO_WRITE, reading);
        }
    }

    @Override
    public List<ReadingModel> getReadings() {
        return mAdapter.getReadings();
    }

    @Override
    public void getReadingsForMeter(final Context context, final MeterModel meter, final DatabaseListener listener) {
        // Built once so both asynchronous branches below run the same query, including the
        // consumption cost step in getReadingsForMeter.
        Callable task = new Callable() {
            @Override
            public Object call() throws Exception {
                return getReadingsForMeter(meter);
            }
        };

        if (mAdapter.openToRead()) {
            // Counts the meter's readings by URL first; with 150 readings the just-opened adapter
            // is closed and AsyncWait reopens it in the background behind a retrieving-data
            // dialog, while with 100 or fewer the list is loaded on the calling thread.
            if (mAdapter.getReadingsCount(meter.getUrl()) > TOO_MANY_READINGS) {
                this.closeDatabase();
                new AsyncWait(context, listener, context.getString(R.string.dialog_retrieving_data)).execute(task, OPEN_TO_READ, meter);
            } else {
                List<ReadingModel> readings = getReadingsForMeter(meter);
                // Closed before notifying so the listener starts with the adapter closed, as on
                // the asynchronous path.
                this.closeDatabase();
                listener.onDataReceived(readings);
            }
        } else {
            new AsyncWait(context, listener).execute(task, OPEN_TO_READ, meter);
        }
    }

    @Override
    public List<ReadingModel> getReadingsForMeter(MeterModel meter) {
        // Readings are looked up by the meter's URL, not by any other identifier.
        List<ReadingModel> meterReadings = mAdapter.getReadings(meter.getUrl());
        // The list is passed to the meter's calculateReadingConsumptionCosts before it is
        // returned, so every caller, synchronous or asynchronous, receives it after that step.
        meter.calculateReadingConsumptionCosts(meterReadings);
        return meterReadings;
    }

    @Override
    public void getReadingsToUpdate(final Context context, final DatabaseListener listener) {
        if (mAdapter.openToRead()) {
            List<ReadingModel> updates = getReadingsToUpdate();
            closeDatabase();
            listener.onDataReceived(updates);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return getReadingsToUpdate();
                }
            }, OPEN_TO_READ);
        }
    }

    @Override
    public List<ReadingModel> getReadingsToUpdate() {
        return mAdapter.getReadingsToUpdate();
    }

    @Override
    public void getImagesToUpload(final Context context, final DatabaseListener listener) {
        if (mAdapter.openToRead()) {
            // Read-mode variant of the same wrapper pattern; the listener receives the adapter's
            // list of image metas to upload.
            List<ImageMetaModel> images = getImagesToUpload();
            closeDatabase();
            listener.onDataReceived(images);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return getImagesToUpload();
                }
            }, OPEN_TO_READ);
        }
    }

    @Override
    public List<ImageMetaModel> getImagesToUpload() {
        return mAdapter.getImagesToUpload();
    }

    @Override
    public List<ImageMetaModel> getImageMetas() {
        return mAdapter.getImageMetas();
    }

    @Override
    public void updateImageMeta(Context context, final ImageMetaModel imageMeta, final DatabaseListener listener) {
        if (mAdapter.openToWrite()) {
            long updated = updateImageMeta(imageMeta);
            closeDatabase();
            listener.onDataReceived(updated);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return updateImageMeta(imageMeta);
                }
            }, OPEN_TO_WRITE, imageMeta);
        }
    }

    @Override
    public void updateImageMetaImagePath(Context context, final ImageMetaModel imageMeta, final DatabaseListener listener) {
        if (mAdapter.openToWrite()) {
            // Like updateImageMeta but goes through the adapter's separate image-path update; the
            // listener gets its Long result.
            long updated = updateImageMetaImagePath(imageMeta);
            closeDatabase();
            listener.onDataReceived(updated);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return updateImageMetaImagePath(imageMeta);
                }
            }, OPEN_TO_WRITE, imageMeta);
        }
    }

    @Override
    public void getNextId(Context context, final String table, final DatabaseListener listener) {
        if (mAdapter.openToRead()) {
            // Maps to the adapter's getIdForTable for the given table name; the listener receives
            // a Long.
            long nextId = getNextId(table);
            closeDatabase();
            listener.onDataReceived(nextId);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return getNextId(table);
                }
            }, OPEN_TO_READ, table);
        }
    }

    @Override
    public void getAllDeleteUrls(Context context, final DatabaseListener listener) {
        if (mAdapter.openToRead()) {
            List<String> deleteUrls = getAllDeleteUrls();
            closeDatabase();
            listener.onDataReceived(deleteUrls);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return getAllDeleteUrls();
                }
            }, OPEN_TO_READ);
        }
    }

    @Override
    public void insertDeleteUrl(Context context, final String deleteUrl, final DatabaseListener listener) {
        if (mAdapter.openToWrite()) {
            // The listener receives the adapter's Boolean result for storing the URL.
            boolean inserted = insertDeleteUrl(deleteUrl);
            closeDatabase();
            listener.onDataReceived(inserted);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return insertDeleteUrl(deleteUrl);
                }
            }, OPEN_TO_WRITE, deleteUrl);
        }
    }

    @Override
    public void deleteDeleteUrl(Context context, final String deleteUrl, final DatabaseListener listener) {
        if (mAdapter.openToWrite()) {
            boolean deleted = deleteDeleteUrl(deleteUrl);
            closeDatabase();
            listener.onDataReceived(deleted);
        } else {
            new AsyncWait(context, listener).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    return deleteDeleteUrl(deleteUrl);
                }
            }, OPEN_TO_WRITE, deleteUrl);
        }
    }

    /**************************************************************************************************************************************************/
    /*                                                           GUI ASYNC METHODS                                                                    */
    /**************************************************************************************************************************************************/

    @Override
    public boolean deleteAllMeters() {
        // True only if at least one row was removed, so an already empty table gives false.
        return mAdapter.deleteAllMeters() > 0;
    }

    @Override
    public boolean deleteAllReadings() {
        // Same rule as deleteAllMeters: zero deleted rows gives false.
        return mAdapter.deleteAllReadings() > 0;
    }

    @Override
    public void getMetersWithoutReadings(final DatabaseListener listener) {
        // The task calls the adapter directly; AsyncWait opens it in read mode beforehand and
        // closes it afterwards.
        Callable task = new Callable() {
            @Override
            public Object call() throws Exception {
                return mAdapter.getMetersWithoutReadings();
            }
        };
        new AsyncWait(listener).execute(task, OPEN_TO_READ);
    }

    @Override
    public void getMetersWithZip(final String zip, final DatabaseListener listener) {
        Callable task = new Callable() {
            @Override
            public Object call() throws Exception {
                return mAdapter.getMetersWithZip(zip);
            }
        };
        // The zip is passed to execute as well, but only the task closure uses it.
        new AsyncWait(listener).execute(task, OPEN_TO_READ, zip);
    }

    @Override
    public void getMetersWithReadingsFrom(final DatabaseListener listener, final boolean metersWithout, final DatabaseAdapter.Since since) {
        Callable task = new Callable() {

            @Override
            public Object call() throws Exception {
                // Both filter arguments are captured by the closure and forwarded to the adapter
                // unchanged.
                return mAdapter.getMetersWithReadingsFrom(metersWithout, since);
            }
        };

        new AsyncWait(listener).execute(task, OPEN_TO_READ);
    }

    @Override
    public void searchMeters(final String input, final DatabaseListener listener) {
        Callable task = new Callable() {
            @Override
            public Object call() throws Exception {
                return mAdapter.searchMeters(input);
            }
        };
        new AsyncWait(listener).execute(task, OPEN_TO_READ, input);
    }

    /**
     * AsyncTask to wait for database access
     */
    class AsyncWait extends AsyncTask<Object, Void, Object> {

        /**
         * Null when built with the listener-only constructor, which is what suppresses the
         * progress dialog.
         */
        private Context context;
        private String dialogText;
        private DatabaseListener listener;
        private ProgressDialog dialog;

        public AsyncWait(DatabaseListener listener) {
            this.listener = listener;
        }

        public AsyncWait(final Context context, final DatabaseListener listener) {
            this.listener = listener;
            this.context = context;
            // Callers that give a context but no text get the update-in-progress string.
            this.dialogText = context.getString(R.string.update_in_progress);
        }

        public AsyncWait(final Context context, final DatabaseListener listener, final String dialogText) {
            this.listener = listener;
            this.context = context;
            this.dialogText = dialogText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (context != null) {
                // Indeterminate and not cancelable, with an empty title, so the user cannot
                // dismiss it; it stays up until onPostExecute.
                dialog = ProgressDialog.show(context, "", dialogText, true, false);
            }
        }

        @Override
        protected Object doInBackground(Object... objects) {
            Object result = null;

            // Anything other than a Callable here is skipped and the listener receives null.
            Object task = objects[0];
            // The second argument must be an Integer; another type fails the cast.
            int openMode = (Integer) objects[1];

            boolean success = false;
            // No timeout: the loop keeps retrying until the adapter opens in the requested mode.
            while (!success) {
                success = openMode == OPEN_TO_READ ? mAdapter.openToRead() : mAdapter.openToWrite();
                try {
                    // The sleep also runs after the successful attempt, so each task waits at
                    // least 10 ms before its query.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (task instanceof Callable) {

                try {
                    // An exception from the task is printed and the result stays null, so the
                    // listener then receives null.
                    result = ((Callable) task).call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return result != null ? result : null;

        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread after the background work; the adapter is closed before the
            // listener runs, so the listener starts with it closed.
            super.onPostExecute(o);
            if (mAdapter != null) {
                mAdapter.close();
            }
            // Dismissal is guarded because the dialog may no longer be attached to a window;
            // failure is logged and the listener is still notified.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.e(TAG, "Could not dismiss ProgressDialog", e);
                    }
                }
            }

            // Called even when the result is null, so listeners must handle null as failure or no
            // data.
            if (listener != null) {
                listener.onDataReceived(o);
            }
        }
    }

    /**************************************************************************************************************************************************/
    /*                                                           SERVICE METHODS                                                                    */
    /**************************************************************************************************************************************************/

    @Override
    public boolean hasMeter(String identifier) {
        // Service methods from here down pass through to the adapter without opening or closing it
        // unless they say otherwise.
        return mAdapter.hasMeter(identifier);
    }

    @Override
    public MeterModel getMeter(String identifier) {
        return mAdapter.getMeter(identifier);
    }

    @Override
    public boolean insertMeters(List<MeterModel> meters) {
        // Counts positive ids and keeps going after a failed insert; with 3 meters where one
        // insert returns -1 the count is 2, so the result is false. An empty list gives 0 == 0 and
        // returns true.
        int insertedCount = 0;
        for (MeterModel meter : meters) {
            long inserted = insertMeter(meter);
            if (inserted > 0) {
                insertedCount++;
            }
        }
        return insertedCount == meters.size();
    }

    public long insertMeter(MeterModel meter) {
        return mAdapter.insertMeter(meter);
    }

    @Override
    public long updateMeter(MeterModel meter) {
        return mAdapter.updateMeter(meter);
    }

    @Override
    public long updateMeter(MeterModel meter, String oldUrl) {
        // Passes the previous URL along with the meter to the adapter's two-argument update.
        return mAdapter.updateMeter(meter, oldUrl);
    }

    @Override
    public boolean updateMeters(List<MeterModel> meters) {
        // Same counting rule as insertMeters: true only if every update returned a positive value,
        // and true for an empty list.
        int updatedCount = 0;
        for (MeterModel meter : meters) {
            long updated = mAdapter.updateMeter(meter);
            if (updated > 0) {
                updatedCount++;
            }
        }
        return updatedCount == meters.size();
    }

    @Override
    public boolean deleteMeters(List<MeterModel> meters) {
        // Tries every meter even after a failure; the result is false if any delete failed and
        // true for an empty list.
        boolean success = true;
        for (MeterModel meter : meters) {
            if (!mAdapter.deleteMeter(meter)) {
                success = false;
            }
        }
        return success;
    }

    @Override
    public boolean insertReadings(List<ReadingModel> readings) {
        int insertedCount = 0;
        for (ReadingModel reading : readings) {
            // Calls the adapter directly instead of insertReading; the counting rule matches
            // insertMeters.
            long inserted = mAdapter.insertReading(reading);
            if (inserted > 0) {
                insertedCount++;
            }
        }
        return insertedCount == readings.size();
    }

    @Override
    public boolean deleteReadings(List<ReadingModel> readings) {
        boolean success = true;
        for (ReadingModel reading : readings) {
            // Goes through deleteReading, so any change to that method also applies to batch
            // deletes.
            if (!deleteReading(reading)) {
                success = false;
            }
        }
        return success;
    }

    @Override
    public long insertReading(ReadingModel reading) {
        return mAdapter.insertReading(reading);
    }

    @Override
    public long updateReading(ReadingModel reading) {
        return mAdapter.updateReading(reading);
    }

    /**
     * Not part of any implemented interface; returns the adapter's boolean for replacing
     * oldReading with newReading.
     */
    public boolean updateReading(ReadingModel oldReading, ReadingModel newReading) {
        return mAdapter.updateReading(oldReading, newReading);
    }

    @Override
    public boolean deleteReading(ReadingModel reading) {
        return mAdapter.deleteReading(reading);
    }

    @Override
    public long updateImageMeta(ImageMetaModel imageMeta) {
        return mAdapter.updateImageMeta(imageMeta);
    }

    @Override
    public long updateImageMetaImagePath(ImageMetaModel imageMeta) {
        return mAdapter.updateImageMetaImagePath(imageMeta);
    }

    @Override
    public long getNextId(String table) {
        return mAdapter.getIdForTable(table);
    }

    @Override
    public List<String> getAllDeleteUrls() {
        return mAdapter.getDeleteUrls();
    }

    @Override
    public boolean insertDeleteUrl(String deleteUrl) {
        return mAdapter.insertDeleteUrl(deleteUrl);
    }

    @Override
    public boolean deleteDeleteUrl(String deleteUrl) {
        return mAdapter.deleteUrl(deleteUrl);
    }

    public long insertReadingRequest(ReadingRequestModel readingRequestModel) {
        // Opens for writing and closes afterward itself, so the caller must not rely on the
        // adapter staying open after this call.
        mAdapter.openToWrite();
        long id = mAdapter.insertReadingRequest(readingRequestModel);
        closeDatabase();
        return id;
    }

    @Override
    public List<ReadingRequestModel> getReadingRequestsForMeter(MeterModel meterModel) {
        // Opens and closes the adapter around the query, like insertReadingRequest, so it can be
        // called without opening first.
        mAdapter.openToWrite();
        List<ReadingRequestModel> requests = mAdapter.getReadingRequestsForMeter(meterModel);
        closeDatabase();
        return requests;
    }

    @Override
    public List<ReadingRequestModel> getReadingRequestsForMeterInValidPeriod(MeterModel meterModel) {
        // Same self-managed open and close as getReadingRequestsForMeter, but the adapter query is
        // limited to requests in their valid period.
        mAdapter.openToWrite();
        List<ReadingRequestModel> requests = mAdapter.getReadingRequestsForMeterInValidPeriod(meterModel);
        closeDatabase();
        return requests;
    }

    /**
     * Varargs form; called with no arguments it returns true. Each request is tried even after a
     * failure.
     */
    public boolean deleteReadingRequests(ReadingRequestModel... requests) {
        boolean success = true;
        for (ReadingRequestModel request : requests) {
            if (!mAdapter.deleteReadingRequest(request)) {
                success = false;
            }
        }
        return success;
    }

    @Override
    public boolean deleteAllReadingRequests() {
        // True only if at least one request row was removed; an empty table gives false.
        int deleted = mAdapter.deleteAllReadingRequests();
        return deleted > 0;
    }

    @Override
    public boolean insertReadingRequests(List<ReadingRequestModel> requests) {
        int insertedCount = 0;
        for (ReadingRequestModel request : requests) {
            // Calls the adapter directly, so unlike insertReadingRequest it does not open or
            // close; counting rule as in insertMeters.
            long inserted = mAdapter.insertReadingRequest(request);
            if (inserted > 0) {
                insertedCount++;
            }
        }
        return insertedCount == requests.size();
    }

    @Override
    public List<ReadingRequestModel> getReadingRequests() {
        return mAdapter.getReadingRequests();
    }

    public boolean deleteReadingRequest(ReadingRequestModel readingRequest) {
        return mAdapter.deleteReadingRequest(readingRequest);
    }

    @Override
    public boolean deleteReadingRequests(List<ReadingRequestModel> readingRequests) {
        boolean success = true;
        for (ReadingRequestModel request : readingRequests) {
            // Delegates per item to deleteReadingRequest; false if any delete failed, true for an
            // empty list.
            if (!this.deleteReadingRequest(request)) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Synchronous counterparts of the listener-based meter queries; the adapter must already be
     * open.
     */
    public List<MeterModel> getMetersWithoutReadings() {
        return mAdapter.getMetersWithoutReadings();
    }

    public List<MeterModel> getMetersWithZip(String zip) {
        return mAdapter.getMetersWithZip(zip);
    }

    public List<MeterModel> getMetersWithReadingsFrom(boolean metersWithout, DatabaseAdapter.Since since) {
        return mAdapter.getMetersWithReadingsFrom(metersWithout, since);
    }

    public List<MeterModel> searchMeters(String input) {
        return mAdapter.searchMeters(input);
    }

    /**
     * Counts readings by meter URL, the same query getReadingsForMeter uses for its size check;
     * the adapter must be open.
     */
    public int getReadingCount(String url) {
        return mAdapter.getReadingsCount(url);
    }
}
