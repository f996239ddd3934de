package com.lorlebex.pixometer.database;

import com.lorlebex.pixometer.models.ImageMetaModel;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.models.ReadingRequestModel;

import java.util.List;

/**
 * Synchronous storage contract: every method returns its result directly, while DatabaseUI offers
 * listener-based calls for UI code. Call openDatabase before anything else and closeDatabase after
 * the last call; other calls are only defined between the two. Apart from openDatabase, failures
 * come back as return values rather than exceptions: false from the boolean methods, -1 from
 * updateMeter(MeterModel), and null from getMeter when no meter has that id. Callers must check
 * these values, because an ignored false looks the same as success. updateMeters expects the
 * complete set of meters, since meters missing from the list are deleted. Only use the
 * two-argument updateMeter when the resourceId itself changes; the one-argument form finds the
 * stored row by the meter's current id.
 */
public interface DatabaseService {

    /**
     * Open the data base for usage. This must be the FIRST method to call.
     *
     * @return false if opening fails.
     * @throws InterruptedException if a conccurrent access was detected
     */
    boolean openDatabase() throws InterruptedException;

    /**
     * Close the data base. This must be the LAST method to call at shutdown e.g. Service.OnDestroy().
     */
    void closeDatabase();

    /**
     * Insert a few readings. If there is a conflict new readings are overwritten.
     *
     * @param readings list with readings
     * @return false if a failure occured
     **/
    boolean insertReadings(List<ReadingModel> readings);

    /**
     * Update one reading. Update could be normal updates but also different ids e.g. a parent
     * reading was updated on the server but the new resourceId is different as before.
     *
     * @param oldReading the old version.
     * @param newReading a copy of the old resourceId but with the updated values.
     * @return false if a failure occured
     **/
    boolean updateReading(ReadingModel oldReading, ReadingModel newReading);

    /**
     * Update one reading, found by its id.
     *
     * @return the result of the update.
     **/
    long updateReading(ReadingModel reading);

    /**
     * @return a List with all readings and subreadings
     */
    List<ReadingModel> getReadings();

    /**
     * Insert new or update existing ones. Old meters are delete.
     *
     * @param newMeters List of all meters.
     * @return false if a an error occured.
     */
    boolean updateMeters(List<MeterModel> newMeters);

    /**
     * Delete meters.
     *
     * @return false if a an error occured.
     */
    boolean deleteMeters(List<MeterModel> meters);

    /**
     * Delete one reading. If this reading was a child, the parent is also updated.
     *
     * @param reading which should be deleted.
     * @return false if a an error occured.
     */
    boolean deleteReading(ReadingModel reading);

    /**
     * Delete readings. If a reading was a child, the parent is also updated.
     *
     * @param readings which should be deleted.
     * @return false if a an error occured.
     */
    boolean deleteReadings(List<ReadingModel> readings);

    /**
     * @return a List with all meters
     */
    List<MeterModel> getMeters();

    /**
     * Gets a meter with the id.
     *
     * @param resourceId of wanted meter.
     * @return meter with resourceId or null if meter with id not found.
     */
    MeterModel getMeter(String resourceId);

    /**
     * Insert a list of meter
     *
     * @param meters list with all meters
     * @return true if successful
     */
    boolean insertMeters(List<MeterModel> meters);

    /**
     * @param id a String.
     * @return true if the database contains an element with the same resourceId.
     */
    boolean hasMeter(String id);

    /**
     * Updates the resourceId of a meter. If you want to change only the fields of the meter use {@link #updateMeter(MeterModel)}.
     *
     * @param meter the new meter
     * @param oldUrl the resourceId, which the old meter has
     * @return id of changed layout
     */
    long updateMeter(MeterModel meter, String oldUrl);

    /**
     * Updates a meter. Does not make sens to use if you want to change the resourceId of a layout.
     * If you want to change the resourceId use {@link #updateMeter(MeterModel, String)}
     *
     * @param meter the updated meter.
     * @return ID of the layout, or -1 if an error occured
     */
    long updateMeter(MeterModel meter);

    /**
     * Deletes all stored data.
     */
    int deleteAllData();

    /**
     * Insert one delete URL to the DB.
     *
     * @return true if insertion was successful
     */
    boolean insertDeleteUrl(String deleteURL);

    /**
     * @return a List of strings with all deleteURLs
     */
    List<String> getAllDeleteUrls();

    /**
     * Deletes one delete URL
     *
     * @return true if the deletion was successful, false if an error occurred
     */
    boolean deleteDeleteUrl(String deleteUrl);

    /**
     * Deletes all readings in the database
     *
     * @return true if the deletion was successful, false if an error occurred
     */
    boolean deleteAllReadings();

    /**
     * Deletes all meters in the database
     *
     * @return true if the deletion was successful, false if an error occurred
     */
    boolean deleteAllMeters();

    /**
     * Deletes all readingsRequests in the database
     *
     * @return true if the deletion was successful, false if an error occurred
     */
    boolean deleteAllReadingRequests();

    /**
     * @param meter The meter for which all readings are returned
     * @return a List with all readings of one meter
     */
    List<ReadingModel> getReadingsForMeter(MeterModel meter);

    /**
     * @return a list of readings that have been altered locally and need to be updated on the
     * server
     */
    List<ReadingModel> getReadingsToUpdate();

    /**
     * @return a {@link List} of {@link MeterModel MeterModels} for which readings need to be saved
     * to the server
     */
    List<MeterModel> getMetersToUpload();

    /**
     * @return a List of images that needs to be uploaded to the Server
     */
    List<ImageMetaModel> getImagesToUpload();

    /**
     * @param imageMeta The imageMeta to update
     * @return a long id of the updated Meta
     */
    long updateImageMeta(ImageMetaModel imageMeta);

    /**
     * Insert reading requests to database.
     *
     * @return true if insertion was successful, false if an error occurred
     */
    boolean insertReadingRequests(List<ReadingRequestModel> readingRequests);

    /**
     * Insert one reading to the database.
     */
    long insertReading(ReadingModel reading);

    /**
     * @return a List of all ReadingsRequests with is valid time in a valid time window.
     * Depending on the current date.
     */
    List<ReadingRequestModel> getReadingRequests();

    /**
     * @return a List of ReadingsRequests
     */
    List<ReadingRequestModel> getReadingRequestsForMeterInValidPeriod(MeterModel meter);

    /**
     * @return a List of ReadingsRequests
     */
    List<ReadingRequestModel> getReadingRequestsForMeter(MeterModel meter);

    /**
     * @return a List of all {@link ImageMetaModel} saved in the DB
     */
    List<ImageMetaModel> getImageMetas();

    /**
     * Updates the image metas and image paths in the database.
     *
     * @param imageMeta the new imageMetaModel to store in the db
     */
    long updateImageMetaImagePath(ImageMetaModel imageMeta);

    /**
     * @return the next available ID for the given table
     */
    long getNextId(String table);

    /**
     * Deletes the reading request if they are already taken.
     * @param readingRequests to delete.
     * @return true if something was deleted.
     */
    boolean deleteReadingRequests(List<ReadingRequestModel> readingRequests);
}
