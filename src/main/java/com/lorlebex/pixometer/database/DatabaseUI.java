/*
 * Declares the database operations the UI layer calls for readings, meters, image metadata, delete
 * URLs and table IDs. Every method returns void and takes a Context plus a DatabaseListener, so
 * any result or failure can reach the caller only through that listener or through changes to the
 * objects passed in, never through a return value.
 */
package com.lorlebex.pixometer.database;

import android.content.Context;

import com.lorlebex.pixometer.models.ImageMetaModel;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;

import java.util.List;

public interface DatabaseUI {

    /**
     * Adds the given readings to the database.
     */
    void insertReadings(Context context, List<ReadingModel> readings, DatabaseListener listener);

    void insertReading(Context context, ReadingModel reading, DatabaseListener listener);

    void updateReading(Context context, ReadingModel reading, DatabaseListener listener);

    void getMeter(Context context, String id, DatabaseListener listener);

    void getMeters(Context context, DatabaseListener listener);

    /**
     * Single-meter insert; DatabaseService offers only the list form insertMeters, so there is no
     * one-item counterpart there.
     */
    void insertMeter(Context context, MeterModel meter, DatabaseListener listener);

    void insertMeters(Context context, List<MeterModel> meters, DatabaseListener listener);

    void deleteAllData(Context context, DatabaseListener listener);

    void insertDeleteUrl(Context context, String deleteUrl, DatabaseListener listener);

    void hasMeter(Context context, String id, DatabaseListener listener);

    void getAllDeleteUrls(Context context, DatabaseListener listener);

    void getImagesToUpload(Context context, DatabaseListener listener);

    void updateImageMeta(Context context, ImageMetaModel imageMeta, DatabaseListener listener);

    /**
     * table names the table whose next free ID is wanted, as in DatabaseService.getNextId(String).
     */
    void getNextId(Context context, String table, DatabaseListener listener);

    void deleteDeleteUrl(Context context, String deleteUrl, DatabaseListener listener);

    void getReadingsToUpdate(Context context, DatabaseListener listener);

    void getReadingsForMeter(Context context, MeterModel meter, DatabaseListener listener);

    void deleteReading(Context context, ReadingModel reading, DatabaseListener listener);

    void updateImageMetaImagePath(Context context, ImageMetaModel imageMeta, DatabaseListener listener);

}
