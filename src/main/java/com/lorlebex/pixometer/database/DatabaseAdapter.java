/*
 * Keeps the app's meters, readings, image metadata with its annotations and rectangles, queued
 * delete urls and reading requests in a local SQLite database behind one adapter. A caller first
 * opens the shared handle with openToRead or openToWrite, then calls query and write methods that
 * all work through mDatabase, and finally calls close. Rows become model objects by reading
 * columns by position, so each row mapper depends on the column order of its CREATE statement.
 * Most writes try an insert first; when that throws an SQLException they return -2 internally and
 * retry as an update keyed by url or local id. Saving a reading first saves its image metadata,
 * which saves its annotations, which save their rectangles, and deletes run down the same chain.
 */
package com.lorlebex.pixometer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lorlebex.pixometer.models.AnnotationModel;
import com.lorlebex.pixometer.models.ImageMetaModel;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.models.ReadingRequestModel;
import com.lorlebex.pixometer.models.RectangleModel;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One instance holds one helper and at most one open handle at a time. Only open and close are
 * synchronized, so the query and write methods rely on the caller not sharing an open adapter
 * across threads while they run.
 */
public class DatabaseAdapter {
    private static final String TAG = DatabaseAdapter.class.getName();

    /**
     * Set only by the Context constructor. It hands out the database handle for the open methods
     * and for getData, and getData also closes it. SQLiteOpenHelper caches the handle it returns,
     * so both uses reach the same database object.
     */
    SQLiteOpenHelper mDBHelper;
    /**
     * The open handle, or null when closed. A non-null value makes a second openToRead or
     * openToWrite return false. Write and delete methods use it without a null check, so a
     * NullPointerException is caught by their general Exception branch and they return 0, false or
     * -1 instead of throwing.
     */
    SQLiteDatabase mDatabase;

    /**
     * Table names used in the CREATE statements and in the queries below. TABLE_READINGS is public
     * and TABLE_METERS is package-visible, so code outside this class can build SQL against those
     * two tables.
     */
    private static final String TABLE_IMAGES_META = "Image_Meta";
    public static final String TABLE_READINGS = "Readings";
    static final String TABLE_METERS = "Meters";

    private static final String TABLE_ANNOTATIONS = "Annotations";
    private static final String TABLE_RECTANGLES = "Rectangles";
    private static final String TABLE_DELETE_READINGS = "Delete_Readings";
    private static final String TABLE_READING_REQUESTS = "Reading_Requests";

    /**
     * Image_Meta column names. CREATE_IMAGES_META_TABLE writes these names as literals instead of
     * using the constants, so renaming a key here would not rename the column.
     * getImageMetaFromCursor also ignores the names and reads by position.
     */
    private static final String KEY_IM_ID = "id";
    private static final String KEY_IM_IMAGE = "image";
    private static final String KEY_IM_IMAGE_DOWNLOAD = "image_download";
    private static final String KEY_IM_CAMERA_MODEL = "camera_model";
    private static final String KEY_IM_FLASH = "flash";
    private static final String KEY_IM_FRAME_NUMBER = "frame_number";
    private static final String KEY_IM_SECONDS_SINCE_DETECTION = "seconds_since_detection";
    private static final String KEY_IM_SECONDS_SINCE_START = "seconds_since_start";
    private static final String KEY_IM_LAT = "lat";
    private static final String KEY_IM_LNG = "lng";
    private static final String KEY_IM_OS_VERSION = "os_version";
    private static final String KEY_IM_LORLEBEX_VERSION = "lorlebex_version";
    private static final String KEY_IM_IMAGE_PATH = "image_path";
    private static final String KEY_IM_HAS_LOCAL_MODIFICATIONS = "has_local_modifications";

    /**
     * Readings column names. The meter column holds the meter's url and meter_id holds its local
     * Meters id. CREATE_READINGS_TABLE also spells these names as literals.
     */
    private static final String KEY_READING_ID = "id";
    private static final String KEY_READING_APPLYING_PERSON = "applying_person";
    private static final String KEY_READING_IMAGE_META_ID = "image_meta_id";
    /**
     * Keys ending in _ST hold the second-tariff copy of the field with the same name, for meters
     * whose is_double_tariff flag is set.
     */
    private static final String KEY_READING_IMAGE_META_ID_ST = "image_second_tariff_meta_id";
    private static final String KEY_READING_METER = "meter";
    /**
     * Package-visible together with KEY_READING_DATE, so other code in this package can filter
     * readings by meter id or date.
     */
    static final String KEY_READING_METER_ID = "meter_id";
    private static final String KEY_READING_URL = "url";
    private static final String KEY_READING_CHANGED_HASH = "changed_hash";
    private static final String KEY_READING_CREATED = "created";
    private static final String KEY_READING_MODIFIED = "modified";
    private static final String KEY_READING_APPLIED_METHOD = "applied_method";
    static final String KEY_READING_DATE = "reading_date";
    private static final String KEY_READING_VALUE = "value";
    private static final String KEY_READING_VALUE_ST = "value_second_tariff";
    private static final String KEY_READING_PROVIDED_FRACTION_DIGITS = "provided_fraction_digits";
    private static final String KEY_READING_PROVIDED_FRACTION_DIGITS_ST = "provided_fraction_digits_second_tariff";
    private static final String KEY_READING_HAS_LOCAL_MODIFICATIONS = "has_local_modifications";

    /**
     * Meter keys are listed alphabetically, but the column order comes from CREATE_METERS_TABLE,
     * and createMeterFromCursor relies on that order.
     */
    static final String KEY_METER_ADDRESS = "address";
    static final String KEY_METER_APPEARANCE = "appearance";
    static final String KEY_METER_CHANGED_HASH = "changed_hash";
    static final String KEY_METER_CITY = "city";
    static final String KEY_METER_CREATED = "creation_date";
    static final String KEY_METER_DESCRIPTION = "meter_description";
    static final String KEY_METER_FRACTION_DIGITS = "fraction_digits";
    static final String KEY_METER_HAS_LOCAL_MODIFICATIONS = "has_local_modifications";
    static final String KEY_METER_ID = "id";
    static final String KEY_METER_IDENTIFIER = "meter_identifier";
    static final String KEY_METER_INTEGER_DIGITS = "integer_digits";
    static final String KEY_METER_IS_DOUBLE_TARIFF = "is_double_tariff";
    static final String KEY_METER_LABEL = "label";
    static final String KEY_METER_LOCATION = "meter_location";
    static final String KEY_METER_MODIFIED = "last_modified_date";
    static final String KEY_METER_OWNER = "owner";
    static final String KEY_METER_PHYSICAL_MEDIUM = "physical_medium";
    static final String KEY_METER_PHYSICAL_UNIT = "physical_unit";
    static final String KEY_METER_REGISTER_ORDER = "register_order";
    static final String KEY_METER_URL = "url";
    static final String KEY_METER_ZIP_CODE = "zip_code";

    /**
     * The image column holds the local Image_Meta id that owns the annotation. No UNIQUE rule is
     * set here, so one image can have any number of annotations.
     */
    private static final String KEY_ANNOTATION_ID = "id";
    private static final String KEY_ANNOTATION_MEANING = "meaning";
    private static final String KEY_ANNOTATION_TEXT = "text";
    private static final String KEY_ANNOTATION_IMAGE = "image";
    private static final String KEY_ANNOTATION_HAS_LOCAL_MODIFICATIONS = "has_local_modifications";

    /**
     * annotation_id holds the local Annotations id that owns the rectangle.
     */
    private static final String KEY_RECTANGLE_ID = "id";
    private static final String KEY_RECTANGLE_ANNOTATION_ID = "annotation_id";
    private static final String KEY_RECTANGLE_ANGLE = "angle";
    private static final String KEY_RECTANGLE_CENTER_X = "center_x";
    private static final String KEY_RECTANGLE_CENTER_Y = "center_y";
    private static final String KEY_RECTANGLE_HEIGHT = "height";
    private static final String KEY_RECTANGLE_WIDTH = "width";
    private static final String KEY_RECTANGLE_SHARPNESS = "sharpness";
    private static final String KEY_RECTANGLE_CONFIDENCE = "confidence";
    private static final String KEY_RECTANGLE_HAS_LOCAL_MODIFICATIONS = "has_local_modifications";

    private static final String KEY_DELETE_READING_URL = "url";

    /**
     * meter_url and reading_url hold server urls, not local ids. Requests are therefore joined to
     * meters and readings by url.
     */
    private static final String KEY_READING_REQUEST_ID = "id";
    private static final String KEY_READING_REQUEST_DELEGATE = "delegate";
    private static final String KEY_READING_REQUEST_MAX_EXPECTED_VALUE = "max_expected_value";
    private static final String KEY_READING_REQUEST_MAX_EXPECTED_VALUE_ST = "max_expected_value_second_tariff";
    private static final String KEY_READING_REQUEST_MIN_EXPECTED_VALUE = "min_expected_value";
    private static final String KEY_READING_REQUEST_MIN_EXPECTED_VALUE_ST = "min_expected_value_second_tariff";
    private static final String KEY_READING_REQUEST_OWNER = "owner";
    private static final String KEY_READING_REQUEST_PLANNED_READING_DATE = "planned_reading_date";
    private static final String KEY_READING_REQUEST_PLANNED_READING_DATE_END = "planned_reading_date_end";
    private static final String KEY_READING_REQUEST_CHANGED_HASH = "changed_hash";
    private static final String KEY_READING_REQUEST_URL = "url";
    private static final String KEY_READING_REQUEST_METER_URL = "meter_url";
    private static final String KEY_READING_REQUEST_READING_URL = "reading_url";

    /**
     * UNIQUE(url) is the conflict that sends a reading insert into the REPLACE or update path.
     * SQLite treats NULLs as distinct in a UNIQUE column, so several readings with a null url can
     * be stored side by side.
     */
    public static final String CREATE_READINGS_TABLE = "create table if not exists "
            + TABLE_READINGS
            + " ( id INTEGER PRIMARY KEY AUTOINCREMENT, applying_person text, "
            + "image_meta_id long, image_second_tariff_meta_id long, meter text, "
            + "meter_id long, url text, changed_hash text, created text, modified text, "
            + "applied_method text, reading_date text, value text, value_second_tariff text, "
            + "provided_fraction_digits int, provided_fraction_digits_second_tariff int, "
            + "has_local_modifications int, UNIQUE(url))";

    /**
     * UNIQUE(image) together with the integer primary key are the constraints that can make
     * insertImageMeta fall back to updateImageMeta.
     */
    public static final String CREATE_IMAGES_META_TABLE = "create table if not exists "
            + TABLE_IMAGES_META
            + " ( id INTEGER PRIMARY KEY AUTOINCREMENT, image text, image_download text, "
            + "camera_model text, flash int, frame_number int, seconds_since_detection real, "
            + "seconds_since_start real, lat real, lng real, os_version text, "
            + "lorlebex_version text, image_path text, has_local_modifications int, "
            + "UNIQUE( image ))";

    /**
     * Built from the KEY_METER constants in this order. createMeterFromCursor reads index 0 as id
     * through index 20 as zip_code, so a new column must be appended at the end or both places
     * must change together.
     */
    public static final String CREATE_METERS_TABLE = "create table if not exists "
            + TABLE_METERS + " ("
            + KEY_METER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_METER_OWNER + " text, "
            + KEY_METER_URL + " text, "
            + KEY_METER_CHANGED_HASH + " text, "
            + KEY_METER_CREATED + " text, "
            + KEY_METER_MODIFIED + " text, "
            + KEY_METER_APPEARANCE + " text, "
            + KEY_METER_FRACTION_DIGITS + " int, "
            + KEY_METER_IS_DOUBLE_TARIFF + " int, "
            + KEY_METER_LOCATION + " text, "
            + KEY_METER_IDENTIFIER + " text, "
            + KEY_METER_PHYSICAL_MEDIUM + " text, "
            + KEY_METER_PHYSICAL_UNIT + " text, "
            + KEY_METER_INTEGER_DIGITS + " int, "
            + KEY_METER_REGISTER_ORDER + " text, "
            + KEY_METER_HAS_LOCAL_MODIFICATIONS + " int, "
            + KEY_METER_ADDRESS + " text, "
            + KEY_METER_CITY + " text, "
            + KEY_METER_LABEL + " text, "
            + KEY_METER_DESCRIPTION + " text, "
            + KEY_METER_ZIP_CODE + " text, "
            + "UNIQUE(" + KEY_METER_URL + "))";

    /**
     * Only the id is unique. A replace with an existing id swaps that row out, while an annotation
     * without an id always adds a new row.
     */
    public static final String CREATE_ANNOTATIONS_TABLE = "create table if not exists "
            + TABLE_ANNOTATIONS + " ( "
            + KEY_ANNOTATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_ANNOTATION_MEANING + " text, "
            + KEY_ANNOTATION_TEXT + " text, "
            + KEY_ANNOTATION_IMAGE + " long, "
            + KEY_ANNOTATION_HAS_LOCAL_MODIFICATIONS + " int )";

    /**
     * UNIQUE(annotation_id) allows at most one rectangle per annotation. A REPLACE for an
     * annotation that already has a rectangle removes the old rectangle row.
     */
    public static final String CREATE_RECTANGLES_TABLE = "create table if not exists "
            + TABLE_RECTANGLES + " ( "
            + KEY_RECTANGLE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_RECTANGLE_ANNOTATION_ID + " long, "
            + KEY_RECTANGLE_ANGLE + " real, "
            + KEY_RECTANGLE_CENTER_X + " int, "
            + KEY_RECTANGLE_CENTER_Y + " int, "
            + KEY_RECTANGLE_HEIGHT + " int, "
            + KEY_RECTANGLE_WIDTH + " int, "
            + KEY_RECTANGLE_SHARPNESS + " real, "
            + KEY_RECTANGLE_CONFIDENCE + " real, "
            + KEY_RECTANGLE_HAS_LOCAL_MODIFICATIONS + " int, "
            + "UNIQUE( " + KEY_RECTANGLE_ANNOTATION_ID + " ))";

    /**
     * A single-column table with no id. It only queues reading urls, and getDeleteUrls reads
     * column 0. The UNIQUE rule makes a second insert of the same url fail.
     */
    public static final String CREATE_DELETE_READINGS_TABLE = "create table if not exists "
            + TABLE_DELETE_READINGS + " ( " + KEY_DELETE_READING_URL + " text, "
            + "UNIQUE( " + KEY_DELETE_READING_URL + " ))";

    /**
     * UNIQUE(url) is the conflict that makes insertReadingRequest fall back to
     * updateReadingRequest. getReadingRequestModelFromCursor depends on this column order.
     */
    public static final String CREATE_READING_REQUEST_TABLE = "create table if not exists "
            + TABLE_READING_REQUESTS + " ( "
            + KEY_READING_REQUEST_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_READING_REQUEST_DELEGATE + " text, "
            + KEY_READING_REQUEST_MAX_EXPECTED_VALUE + " real, "
            + KEY_READING_REQUEST_MAX_EXPECTED_VALUE_ST + " real, "
            + KEY_READING_REQUEST_MIN_EXPECTED_VALUE + " real, "
            + KEY_READING_REQUEST_MIN_EXPECTED_VALUE_ST + " real, "
            + KEY_READING_REQUEST_OWNER + " text, "
            + KEY_READING_REQUEST_PLANNED_READING_DATE + " text, "
            + KEY_READING_REQUEST_PLANNED_READING_DATE_END + " text, "
            + KEY_READING_REQUEST_CHANGED_HASH + " text, "
            + KEY_READING_REQUEST_URL + " text, "
            + KEY_READING_REQUEST_METER_URL + " text, "
            + KEY_READING_REQUEST_READING_URL + " text, "
            + "UNIQUE( " + KEY_READING_REQUEST_URL + " ))";

    /**
     * Passed with DATABASE_NAME to the helper in the Context constructor.
     */
    static final int DATABASE_VERSION = 2;
    static final String DATABASE_NAME = "pixometer.db";

    /**
     * mDBHelper stays null here, so openToRead, openToWrite and getData would throw
     * NullPointerException on an instance built this way. None of them catches that exception type
     * around the helper call.
     */
    public DatabaseAdapter() {
        super();
    }

    /**
     * Only creates the helper. No database is opened until openToRead or openToWrite is called.
     */
    public DatabaseAdapter(Context context) {
        super();
        mDBHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Setting mDatabase to null is what lets a later openToRead or openToWrite succeed. Calling
     * close twice is harmless because of the null check.
     */
    public synchronized void close() {
        if (mDatabase != null) {
            mDatabase.close();
        }

        mDatabase = null;
    }

    /**
     * Returns false when a handle is already open, when the lock check fails, or when the helper
     * throws an SQLException, which includes SQLiteException. On true, mDatabase holds the
     * readable handle until close.
     */
    public synchronized boolean openToRead() {
        if (mDatabase != null) {
            return false;
        }
        if (dbIsLockedByThread()){
            return false;
        }
        try {
            mDatabase = mDBHelper.getReadableDatabase();
        } catch (SQLException e) {
            Log.e(TAG, "error getting readable mDatabase: " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Same contract as openToRead but asks the helper for a writable handle. Insert, update and
     * delete methods need this to have succeeded first.
     */
    public synchronized boolean openToWrite() {
        if (mDatabase != null) {
            return false;
        }
        if (dbIsLockedByThread()){
            return false;
        }
        try {
            mDatabase = mDBHelper.getWritableDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Result codes: 0 success, -2 constraint violation such as a UNIQUE clash, -1 lock timeout or
     * any other error. The SQLiteConstraintException catch must stay above the SQLiteException
     * catch because it is a subclass and would otherwise never be reached.
     */
    public int executeSQLStatement(SQLiteStatement sqLiteStatement) {
        if (dbIsLockedByThread()) return -1;
        try {
            sqLiteStatement.execute();
            return 0;
        } catch (SQLiteConstraintException e) {
            Log.e(TAG, "SQLiteConstraintException e: " + e.getMessage());
            return -2;
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException e: " + e.getMessage());
            return -1;
        } catch (Exception e) {
            Log.e(TAG, "Exception e: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Same result codes as executeSQLStatement: 0, -2 for a constraint violation, -1 otherwise.
     * With no open handle, execSQL throws NullPointerException, which the last catch turns into
     * -1.
     */
    public int executeSQL(String sql) {
        if (dbIsLockedByThread()) return -1;
        try {
            mDatabase.execSQL(sql);
            return 0;
        } catch (SQLiteConstraintException e) {
            Log.e(TAG, "SQLiteConstraintException e: " + e.getMessage());
            return -2;
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException e: " + e.getMessage());
            return -1;
        } catch (Exception e) {
            Log.e(TAG, "Exception e: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Returns an open cursor that the caller must close, or null after a lock timeout or any
     * exception. Callers below check for null before use, or let the resulting
     * NullPointerException fall into their own catch.
     */
    public Cursor executeRawSQL(String sql, String[] selectionArgs) {
        if (dbIsLockedByThread()) return null;
        try {
            return mDatabase.rawQuery(sql, selectionArgs);
        } catch (SQLiteConstraintException e) {
            Log.e(TAG, "SQLiteConstraintException e: " + e.getMessage());
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException e: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception e: " + e.getMessage());
        }
        return null;
    }

    /**
     * Waits up to three sleeps of 5 ms, 15 ms in all, for the current thread to stop holding the
     * connection, then reports whether it still does. Trace when the thread holds it the whole
     * time: sleep, sleeps=1; sleep, 2; sleep, 3; break; returns true. When it is free at the
     * start: no sleep, the loop ends, returns false. With no open handle it returns false at once.
     */
    boolean dbIsLockedByThread(){
        if (mDatabase == null) return false;

        int maxSleeps = 3;
        int sleepMillis = 5;
        int sleeps = 0;
        do {
            if (mDatabase.isDbLockedByCurrentThread()) {
                SystemClock.sleep(sleepMillis);
                sleeps++;
            }
            // Checked after the sleep, so the third sleep happens before the loop stops. This
            // keeps the wait bounded even if the lock is never released.
            if (sleeps == maxSleeps) break;
        }
        while(mDatabase.isDbLockedByCurrentThread());

        // Queried once more rather than trusting the loop, so a lock released during the last
        // sleep still yields false.
        return mDatabase.isDbLockedByCurrentThread();
    }

    /**
     * The result always has two slots. Slot 0 holds the query cursor, positioned on the first row,
     * or null when there are no rows. Slot 1 holds a one-column "message" cursor with "Success" or
     * the exception text. The caller reads both slots and closes their cursors. This method opens
     * its own handle through the helper and does not use the lock check; it closes the helper
     * afterwards only when mDatabase is not open, since the helper shares one database with it.
     */
    public ArrayList<Cursor> getData(String query){
        //get writable database
        SQLiteDatabase sqlDB = mDBHelper.getWritableDatabase();
        // Names the single column of the status cursor that fills slot 1 of the result.
        String[] columns = new String[] { "message" };
        //an array list of cursor to save two cursors one has results from the query
        //other cursor stores error message if any errors are triggered
        ArrayList<Cursor> cursors = new ArrayList<Cursor>(2);
        MatrixCursor messageCursor= new MatrixCursor(columns);
        // Both slots are filled with null first, so set(0, …) and set(1, …) below cannot go out of
        // range and the list length is the same on every path.
        cursors.add(null);
        cursors.add(null);


        try{
            //execute the query results will be save in Cursor cursor
            Cursor cursor = sqlDB.rawQuery(query, null);


            //add value to messageCursor
            messageCursor.addRow(new Object[] { "Success" });

            cursors.set(1,messageCursor);
            // Only a cursor with rows goes into slot 0. moveToFirst then puts it on row 0, so the
            // caller can read straight away without moving it.
            if (null != cursor && cursor.getCount() > 0) {


                cursors.set(0,cursor);
                cursor.moveToFirst();

                return cursors ;
            }
            // An empty result cursor is closed here because slot 0 stays null and nothing else
            // would close it.
            if (cursor != null)
                cursor.close();
            return cursors;
        } catch(SQLException sqlEx){
            DebugLog.d("printing exception", sqlEx.getMessage());
            //if any exceptions are triggered save the error message to cursor an return the arraylist
            messageCursor.addRow(new Object[] { ""+sqlEx.getMessage() });
            cursors.set(1,messageCursor);
            return cursors;
        } catch(Exception ex){

            DebugLog.d("printing exception", ex.getMessage());

            //if any exceptions are triggered save the error message to cursor an return the arraylist
            messageCursor.addRow(new Object[] { ""+ex.getMessage() });
            cursors.set(1,messageCursor);
            return cursors;
        } finally {
            // Runs on every return path. When the adapter has its own handle open, the shared
            // database is left open so mDatabase stays usable.
            if (mDatabase == null)
                mDBHelper.close();
        }
    }

    /**
     * Reads the last AUTOINCREMENT value SQLite recorded for tableName in sqlite_sequence. Returns
     * 0 when the lock check fails, when the table has never had a row inserted (no sequence row,
     * so getLong throws and is caught), or when the cursor is null.
     */
    public long getIdForTable(String tableName) {
        long id = 0;
        if (dbIsLockedByThread()) return id;
        Cursor cursor = executeRawSQL("select * from sqlite_sequence where name = ?", new String[]{tableName});
        try {
            cursor.moveToFirst();
            // sqlite_sequence has the columns name and seq, so index 1 is the last id assigned in
            // that table.
            id = cursor.getLong(1);
        } catch (Exception e) {
            tableName = tableName == null ? "" : tableName;
            Log.e(TAG, "Could not get ID for table" + tableName, e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return id;
    }

    /**
     * Maps a meter's server url to its local row id. Returns 0 for a null cursor, no match or a
     * read error. getContentValuesFromReadings stores this value in each reading's meter_id.
     */
    long getIdForMeter(String url) {
        String query = String.format((Locale) null, "select %s from %s where %s == ?",
                KEY_METER_ID, TABLE_METERS, KEY_METER_URL);
        if (dbIsLockedByThread()) return 0;
        Cursor cursor = executeRawSQL(query, new String[]{url});
        if (cursor == null)
            return 0;
        // Closes the cursor and returns early so the empty case never reaches getLong, which would
        // throw on a cursor with no rows.
        if (cursor.getCount() == 0){
            cursor.close();
            return 0;
        }
        long meterID = 0;
        try {
            cursor.moveToFirst();
            meterID = cursor.getLong(0);
        } catch (Exception e) {
            url = url == null ? "" : url;
            Log.e(TAG, "Could not get id for meter " + url, e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return meterID;
    }

    /**
     * Matches on the meter_identifier column, not on url. Returns false both when no row matches
     * and when the query failed and gave a null cursor.
     */
    public boolean hasMeter(String identifier) {
        String query = String.format((Locale) null, "select * from %s where %s == ?",
                TABLE_METERS, KEY_METER_IDENTIFIER);
        if (dbIsLockedByThread()) return false;
        Cursor cursor = executeRawSQL(query, new String[]{identifier});
        boolean found = cursor != null && cursor.getCount() != 0;
        if (cursor != null)
            cursor.close();
        return found;
    }

    /**
     * Returns the first row whose meter_identifier equals identifier. Several meters can share an
     * identifier because that column has no UNIQUE rule. Returns null when the lock check fails,
     * on no match or on a null cursor.
     */
    public MeterModel getMeter(String identifier) {
        String query = String.format((Locale) null, "select * from %s where %s == ?",
                TABLE_METERS, KEY_METER_IDENTIFIER);
        if (dbIsLockedByThread()) return null;
        Cursor cursor = executeRawSQL(query, new String[]{identifier});
        if (cursor == null)
            return null;
        if (cursor.getCount() == 0){
            cursor.close();
            return null;
        }
        MeterModel meterModel = null;
        try {
            cursor.moveToFirst();
            meterModel = new MeterModel();
            createMeterFromCursor(cursor, meterModel);
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of meters", e);
        } finally {
            cursor.close();
        }
        return meterModel;
    }

    /**
     * Returns null only when the lock check fails. A failed query or an empty table gives an empty
     * list, and a read error partway through keeps the meters mapped before it.
     */
    public List<MeterModel> getMeters() {
        String query = String.format((Locale) null, "select * from %s", TABLE_METERS);
        if (dbIsLockedByThread()) return null;
        List<MeterModel> meters = new ArrayList<>();
        Cursor cursor = executeRawSQL(query, null);
        if (cursor == null)
            return meters;
        if (cursor.getCount() == 0){
            cursor.close();
            return meters;
        }
        try {
            cursor.moveToFirst();
            do {
                MeterModel m = new MeterModel();
                createMeterFromCursor(cursor, m);
                meters.add(m);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of meters", e);
        } finally {
            cursor.close();
        }
        return meters;
    }

    /**
     * Each constant carries SQLite date() modifiers. toString returns them so they can be placed
     * straight into the SQL text by String.format.
     */
    public enum Since {
        START_OF_DAY("'start of day'"),
        /**
         * SQLite's 'weekday 1' moves forward to the next Monday, or stays put on a Monday, and '-7
         * day' then goes back a week. On a Wednesday this gives the Monday two days earlier. On a
         * Monday it gives the Monday one week earlier.
         */
        START_OF_WEEK("'weekday 1', '-7 day'"),
        START_OF_MONTH("'start of month'");

        private final String text;

        Since(String modifiers) {
            this.text = modifiers;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * metersWithout=true keeps meters with no reading dated on or after the start that since
     * describes. false keeps meters with at least one such reading. Readings are matched to meters
     * through readings.meter = meters.url. A lock timeout or query failure yields an empty list,
     * not null.
     */
    public List<MeterModel> getMetersWithReadingsFrom(boolean metersWithout, Since since) {
        String query;
        // since is written into the SQL text through its toString, not bound as an argument.
        // date('now', …) gives a 'YYYY-MM-DD' string, so reading_date is compared as text against
        // it.
        if (metersWithout)
            query = String.format((Locale) null, "select * from %s where %s not in (select %s from %s where %s >= date('now', %s))",
                    TABLE_METERS, KEY_METER_URL, KEY_READING_METER, TABLE_READINGS, KEY_READING_DATE, since);
        else
            query = String.format((Locale) null, "select * from %s where %s in (select %s from %s where %s >= date('now', %s))",
                    TABLE_METERS, KEY_METER_URL, KEY_READING_METER, TABLE_READINGS, KEY_READING_DATE, since);
        List<MeterModel> meters = new ArrayList<>();
        if (dbIsLockedByThread()) return meters;
        Cursor cursor = executeRawSQL(query, null);
        if (cursor == null)
            return meters;
        if (cursor.getCount() == 0){
            cursor.close();
            return meters;
        }
        try {
            cursor.moveToFirst();
            do {
                MeterModel m = new MeterModel();
                createMeterFromCursor(cursor, m);
                meters.add(m);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of meters", e);
        } finally {
            cursor.close();
        }
        return meters;
    }

    /**
     * Meters whose url appears in no reading's meter column. Readings are linked by url here, not
     * by meter_id.
     */
    public List<MeterModel> getMetersWithoutReadings() {
        String query = String.format((Locale) null, "select * from %s where %s not in (select %s from %s)",
                TABLE_METERS, KEY_METER_URL, KEY_READING_METER, TABLE_READINGS);

        List<MeterModel> meters = new ArrayList<>();
        if (dbIsLockedByThread()) return meters;
        Cursor cursor = executeRawSQL(query, null);
        if (cursor == null)
            return meters;
        if (cursor.getCount() == 0){
            cursor.close();
            return meters;
        }

        try {
            cursor.moveToFirst();
            do {
                MeterModel m = new MeterModel();
                createMeterFromCursor(cursor, m);
                meters.add(m);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of meters", e);
        } finally {
            cursor.close();
        }
        return meters;
    }

    /**
     * Matches zip as a substring. For zip "10" the bound argument is "%10%", so "10115" and
     * "21073" both match. SQLite LIKE ignores case for ASCII letters.
     */
    public List<MeterModel> getMetersWithZip(String zip) {
        String query = String.format((Locale) null, "select * from %s where %s like ?",
                TABLE_METERS, KEY_METER_ZIP_CODE);
        List<MeterModel> meters = new ArrayList<>();
        if (dbIsLockedByThread()) return meters;
        Cursor cursor = executeRawSQL(query, new String[]{"%" + zip + "%"});
        if (cursor == null)
            return meters;
        if (cursor.getCount() == 0){
            cursor.close();
            return meters;
        }
        try {
            cursor.moveToFirst();
            do {
                MeterModel m = new MeterModel();
                createMeterFromCursor(cursor, m);
                meters.add(m);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of meters", e);
        } finally {
            cursor.close();
        }
        return meters;
    }

    /**
     * ?1 is a numbered parameter used five times, so the single bound value "%text%" is tested
     * against identifier, address, city, description and label. A row matching any of them is
     * returned once.
     */
    public List<MeterModel> searchMeters(String text) {
        String query = String.format((Locale) null,
                "select * from %s where %s like ?1 or %s like ?1 or %s like ?1 or %s like ?1 or %s like ?1",
                TABLE_METERS, KEY_METER_IDENTIFIER, KEY_METER_ADDRESS,
                KEY_METER_CITY, KEY_METER_DESCRIPTION, KEY_METER_LABEL);
        List<MeterModel> meters = new ArrayList<>();
        if (dbIsLockedByThread()) return meters;
        Cursor cursor = executeRawSQL(query, new String[]{"%" + text + "%"});
        if (cursor == null)
            return meters;
        if (cursor.getCount() == 0){
            cursor.close();
            return meters;
        }
        try {
            cursor.moveToFirst();
            do {
                MeterModel m = new MeterModel();
                createMeterFromCursor(cursor, m);
                meters.add(m);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of meters", e);
        } finally {
            cursor.close();
        }
        return meters;
    }

    /**
     * Fills meterModel by column position in CREATE_METERS_TABLE order. The cursor must come from
     * a select * on Meters and be positioned on a row. Index 10, the meter_identifier column, goes
     * to setMeterId.
     */
    void createMeterFromCursor(Cursor cursor, MeterModel meterModel) {
        meterModel.setId(cursor.getLong(0));
        meterModel.setOwner(cursor.getString(1));
        meterModel.setUrl(cursor.getString(2));
        meterModel.setChangedHash(cursor.getString(3));
        meterModel.setCreated(cursor.getString(4));
        meterModel.setModified(cursor.getString(5));
        meterModel.setAppearance(cursor.getString(6));
        meterModel.setFractionDigits(cursor.getInt(7));
        // Booleans are stored as 0 and 1. Only 1 reads as true, so any other stored value reads as
        // false.
        meterModel.setDoubleTariff(cursor.getInt(8) == 1);
        meterModel.setLocationInBuilding(cursor.getString(9));
        meterModel.setMeterId(cursor.getString(10));
        meterModel.setPhysicalMedium(cursor.getString(11));
        meterModel.setPhysicalUnit(cursor.getString(12));
        meterModel.setIntegerDigits(cursor.getInt(13));
        meterModel.setRegisterOrder(cursor.getString(14));
        meterModel.setLocalChanges(cursor.getInt(15) == 1);
        meterModel.setAddress(cursor.getString(16));
        meterModel.setCity(cursor.getString(17));
        meterModel.setLabel(cursor.getString(18));
        meterModel.setDescription(cursor.getString(19));
        meterModel.setZipCode(cursor.getString(20));
    }

    /**
     * Inserts a new meter row and returns its new local id. When the insert throws an
     * SQLException, such as a UNIQUE(url) clash, the meter is updated by url and that row's local
     * id is returned instead. Returns -2 when that update also changes nothing, and -1 on any
     * other error.
     */
    public long insertMeter(MeterModel meterModel) {
        ContentValues values = getContentValuesFromMeter(meterModel);
        long meterId = 0;
        try {
            // insertOrThrow makes a constraint clash throw instead of returning -1, which is what
            // lets the SQLException branch choose the update path.
            meterId = mDatabase.insertOrThrow(TABLE_METERS, "", values);
        } catch (SQLException e) {
            Log.e(TAG, "insertMeter.SQLException: " + e.getMessage());
            meterId = -2;
        } catch (Exception e) {
            Log.e(TAG, "insertMeter.Exception: " + e.getMessage());
            meterId = -1;
        }
        // The update runs only in the -2 case. A positive result replaces -2 with the local id of
        // the row that was updated.
        long updatedId = meterId == -2 ? updateMeter(meterModel) : 0;
        if (updatedId > 0)
            meterId = updatedId;
        return meterId;
    }

    /**
     * Uses the model's own url as both the key and the new value, so the row keeps its url.
     */
    public long updateMeter(MeterModel meterModel) {
        return updateMeter(meterModel, meterModel.getUrl());
    }

    /**
     * The WHERE clause uses the given url while the values carry meterModel's own url. Passing the
     * old url therefore lets a row's url be changed in place. The local id is not part of the
     * values and is kept. Returns that local id, read from the row when the model carries none,
     * or 0 when no row changed.
     */
    public long updateMeter(MeterModel meterModel, String url) {
        ContentValues values = getContentValuesFromMeter(meterModel);
        boolean success = false;
        try {
            // The url comes in as a bound argument, so a null url would throw when binding and
            // land in the catch, giving 0.
            int count = mDatabase.update(TABLE_METERS, values, KEY_METER_URL + " = ?", new String[]{url});
            success = count > 0;
        } catch (SQLException e) {
            Log.e(TAG, "updateMeter.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "updateMeter.Exception: " + e.getMessage());
        }
        // A model id of 0 means the id is not known locally, so it is looked up by the model's
        // url. That is the row's url after the update, which may differ from the url argument.
        return success ? (meterModel.getId() != 0 ? meterModel.getId() : getIdForMeter(meterModel.getUrl())) : 0;
    }

    /**
     * The id is not included, so inserts get an AUTOINCREMENT id and updates keep the existing
     * one. Booleans become 1 or 0 to match createMeterFromCursor.
     */
    @NonNull
    ContentValues getContentValuesFromMeter(MeterModel meterModel) {
        ContentValues values = new ContentValues();
        values.put(KEY_METER_OWNER, meterModel.getOwner());
        values.put(KEY_METER_URL, meterModel.getUrl());
        values.put(KEY_METER_CHANGED_HASH, meterModel.getChangedHash());
        values.put(KEY_METER_CREATED, meterModel.getCreated());
        values.put(KEY_METER_MODIFIED, meterModel.getModified());
        values.put(KEY_METER_APPEARANCE, meterModel.getAppearance());
        values.put(KEY_METER_FRACTION_DIGITS, meterModel.getFractionDigits());
        values.put(KEY_METER_IS_DOUBLE_TARIFF, meterModel.isDoubleTariff() ? 1 : 0);
        values.put(KEY_METER_LOCATION, meterModel.getLocationInBuilding());
        values.put(KEY_METER_IDENTIFIER, meterModel.getMeterId());
        values.put(KEY_METER_PHYSICAL_MEDIUM, meterModel.getPhysicalMedium());
        values.put(KEY_METER_PHYSICAL_UNIT, meterModel.getPhysicalUnit());
        values.put(KEY_METER_INTEGER_DIGITS, meterModel.getIntegerDigits());
        values.put(KEY_METER_REGISTER_ORDER, meterModel.getRegisterOrder());
        values.put(KEY_METER_HAS_LOCAL_MODIFICATIONS, meterModel.hasLocalChanges() ? 1 : 0);
        values.put(KEY_METER_ADDRESS, meterModel.getAddress());
        values.put(KEY_METER_CITY, meterModel.getCity());
        values.put(KEY_METER_LABEL, meterModel.getLabel());
        values.put(KEY_METER_DESCRIPTION, meterModel.getDescription());
        values.put(KEY_METER_ZIP_CODE, meterModel.getZipCode());
        return values;
    }

    /**
     * Deletes by url only. Readings and reading requests that point to this meter's url are left
     * in place. Returns true when at least one row was removed.
     */
    public boolean deleteMeter(MeterModel meterModel) {
        boolean success = false;
        try {
            int count = mDatabase.delete(TABLE_METERS,
                    KEY_METER_URL + " = ?",
                    new String[]{meterModel.getUrl()});
            success = count > 0;
        } catch (SQLException e) {
            Log.e(TAG, "deleteMeter.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteMeter.Exception: " + e.getMessage());
        }
        return success;
    }

    /**
     * Returns the number of rows removed, or 0 on error, so a 0 does not tell an empty table apart
     * from a failure.
     */
    public int deleteAllMeters() {
        try {
            return mDatabase.delete(TABLE_METERS, null, null);
        } catch (SQLException e) {
            Log.e(TAG, "deleteAllMeters.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteAllMeters.Exception: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Maps each row by position in CREATE_READINGS_TABLE order. A null or empty cursor gives an
     * empty list. Each row also runs its own image meta query, which loads annotations and
     * rectangles too, so n readings cost n or more extra queries.
     */
    private List<ReadingModel> getReadingsFromCursor(Cursor cursor) {
        List<ReadingModel> readings = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ReadingModel readingModel = new ReadingModel();
                readingModel.setId(cursor.getLong(0));
                readingModel.setApplyingPerson(cursor.getString(1));
                // A NULL image_meta_id reads as 0 through getLong, and getImageMeta(0) returns
                // null without a query. A reading without an image therefore gets a null image
                // meta.
                long imageMetaId = cursor.getLong(2);
                long imageMetaIdSecondTariff = cursor.getLong(3);
                readingModel.setMeter(cursor.getString(4));
                // 5 = KEY_READING_METER_ID
                readingModel.setUrl(cursor.getString(6));
                readingModel.setChangedHash(cursor.getString(7));
                readingModel.setCreated(cursor.getString(8));
                readingModel.setModified(cursor.getString(9));
                readingModel.setAppliedMethod(cursor.getString(10));
                readingModel.setReadingDate(cursor.getString(11));
                readingModel.setValue(cursor.getString(12));
                readingModel.setValueSecondTariff(cursor.getString(13));
                readingModel.setProvidedFractionDigits(cursor.getInt(14));
                readingModel.setProvidedFractionDigitsSecondTariff(cursor.getInt(15));
                readingModel.setLocalChanges(cursor.getInt(16) == 1);
                // Called while the outer cursor is still open, which works because each nested
                // query opens and closes its own cursor.
                readingModel.setImageMeta(getImageMeta(imageMetaId));
                if (imageMetaIdSecondTariff > 0)
                    readingModel.setImageSecondTariffMeta(getImageMeta(imageMetaIdSecondTariff));
                readings.add(readingModel);
            } while (cursor.moveToNext());
        }
        return readings;
    }

    /**
     * Reads readings whose has_local_modifications is 1. Returns null when the lock check fails. A
     * mapping error gives an immutable empty list, while a normal run gives a new ArrayList.
     */
    public List<ReadingModel> getReadingsToUpdate() {
        String query = String.format((Locale) null, "select * from %s where %s == %d",
                TABLE_READINGS, KEY_READING_HAS_LOCAL_MODIFICATIONS, 1);
        if (dbIsLockedByThread()) return null;
        List<ReadingModel> readings = Collections.emptyList();
        Cursor cursor = executeRawSQL(query, null);
        try {
            readings = getReadingsFromCursor(cursor);
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of readings to be updated", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return readings;
    }

    /**
     * Newest first by reading_date. Dates are text, so the order is correct only while every
     * stored date shares one sortable format such as ISO 8601.
     */
    public List<ReadingModel> getReadings() {
        String query = String.format((Locale) null, "select * from %s order by %s desc", TABLE_READINGS,
                KEY_READING_DATE);
        if (dbIsLockedByThread()) return null;
        List<ReadingModel> readings = Collections.emptyList();
        Cursor cursor = executeRawSQL(query, null);
        try {
            readings = getReadingsFromCursor(cursor);
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of readings", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return readings;
    }

    /**
     * count(*) always returns exactly one row, even with no matches. A null cursor makes
     * moveToFirst throw, the catch runs and 0 is returned.
     */
    public int getReadingsCount(String meterUrl) {
        String query = String.format((Locale) null, "select count(*) from %s where %s == ?",
                TABLE_READINGS, KEY_READING_METER);
        if (dbIsLockedByThread()) return 0;
        Cursor cursor = executeRawSQL(query, new String[]{meterUrl});
        int readingsCount = 0;
        try {
            cursor.moveToFirst();
            readingsCount = cursor.getInt(0);
        } catch (Exception e) {
            Log.e(TAG, "Could not get readings count!", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return readingsCount;
    }

    /**
     * Readings whose meter column equals meterUrl, newest first. Returns null on a lock timeout,
     * and an immutable empty list if mapping fails.
     */
    public List<ReadingModel> getReadings(String meterUrl) {
        String query = String.format((Locale) null, "select * from %s where %s == ? order by %s desc",
                TABLE_READINGS, KEY_READING_METER, KEY_READING_DATE);
        if (dbIsLockedByThread()) return null;
        List<ReadingModel> readings = Collections.emptyList();
        Cursor cursor = executeRawSQL(query, new String[]{meterUrl});
        try {
            readings = getReadingsFromCursor(cursor);
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of readings for meter " + meterUrl, e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return readings;
    }

    /**
     * Saves any image metas first so their local ids can be written into the reading row. Returns
     * the reading's new row id, the model id after a fallback update, -2 if that update also
     * fails, or -1 on other errors.
     */
    public long insertReading(ReadingModel readingModel) {
        long imageMetaId = readingModel.getImageMeta() != null
                ? insertImageMeta(readingModel.getImageMeta()) : 0,
                imageMetaIdSecondTariff = readingModel.getImageSecondTariffMeta() != null
                        ? insertImageMeta(readingModel.getImageSecondTariffMeta()) : 0;
        ContentValues values = getContentValuesFromReadings(readingModel, imageMetaId, imageMetaIdSecondTariff);
        long id = -2;
        try {
            // replaceOrThrow is INSERT OR REPLACE. A UNIQUE(url) clash deletes the old row and
            // inserts a new one with a fresh AUTOINCREMENT id, because no id is in values, so the
            // reading's local id changes and the model's id is not updated.
            id = mDatabase.replaceOrThrow(TABLE_READINGS, "", values);
        } catch (SQLException e) {
            Log.e(TAG, "insertReading.SQLException: " + e.getMessage());
            id = -2;
        } catch (Exception e) {
            Log.e(TAG, "insertReading.Exception: " + e.getMessage());
            id = -1;
        }
        // Only reached when the replace itself threw an SQLException. The update is keyed by the
        // model's local id, so a model with id 0 changes nothing and -2 is returned.
        if (id == -2) {
            if (updateReading(readingModel) > 0)
                id = readingModel.getId();
        }
        return id;
    }

    /**
     * Updates the image metas first. Their results are ids or 0, and a 0 leaves the reading's
     * stored link unchanged because getContentValuesFromReadings skips ids of 0. Returns the model
     * id when a row with that id changed, else 0.
     */
    public long updateReading(ReadingModel readingModel) {
        long imageMetaId = readingModel.getImageMeta() != null
                ? updateImageMeta(readingModel.getImageMeta()) : 0,
                imageMetaIdSecondTariff = readingModel.getImageSecondTariffMeta() != null
                        ? updateImageMeta(readingModel.getImageSecondTariffMeta()) : 0;
        ContentValues values = getContentValuesFromReadings(readingModel, imageMetaId, imageMetaIdSecondTariff);
        boolean success = false;
        try {
            // The id is concatenated into the WHERE clause as a long, so no bound argument is
            // needed.
            int count = mDatabase.update(TABLE_READINGS, values,
                    KEY_READING_ID + " = " + readingModel.getId(), null);
            success = count > 0;
        } catch (SQLException e) {
            Log.e(TAG, "updateReading.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "updateReading.Exception: " + e.getMessage());
        }
        return success ? readingModel.getId() : 0;
    }

    /**
     * Updates the first reading (oldReading) with new values of the second reading (newReading)
     */
    public boolean updateReading(ReadingModel oldReading, ReadingModel newReading) {
        long imageMetaId = 0, imageMetaIdSecondTariff = 0;
        if (oldReading.getImageMeta() != null && newReading.getImageMeta() != null) {
            // A new image meta without an id takes over the old one's id, so the update below
            // rewrites the same Image_Meta row instead of moving it to id 0.
            if (newReading.getImageMeta().getId() == 0)
                newReading.getImageMeta().setId(oldReading.getImageMeta().getId());
            imageMetaId = updateImageMeta(oldReading.getImageMeta(),
                    newReading.getImageMeta());
        }
        if (oldReading.getImageSecondTariffMeta() != null && newReading.getImageSecondTariffMeta() != null) {
            if (newReading.getImageSecondTariffMeta().getId() == 0)
                newReading.getImageSecondTariffMeta().setId(oldReading.getImageSecondTariffMeta().getId());
            imageMetaIdSecondTariff = updateImageMeta(oldReading.getImageSecondTariffMeta(),
                    newReading.getImageSecondTariffMeta());
        }

        // Only non-zero image ids are written, so when either side lacks an image meta the stored
        // image link is kept.
        ContentValues values = getContentValuesFromReadings(newReading,
                imageMetaId, imageMetaIdSecondTariff);
        boolean success = false;
        try {
            // Keyed by the old reading's id. The id column is not in values, so the row keeps that
            // id while every other field comes from newReading.
            int count = mDatabase.update(TABLE_READINGS, values,
                    KEY_READING_ID + " = " + oldReading.getId(), null);
            success = count > 0;
        } catch (SQLException e) {
            Log.e(TAG, "updateReading.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "updateReading.Exception: " + e.getMessage());
        }
        return success;
    }

    /**
     * Runs getIdForMeter once per call, so each save also queries Meters. A meter url that is not
     * stored gives meter_id 0. The id is never set here: inserts get a fresh id and updates keep
     * the old one.
     */
    @NonNull
    private ContentValues getContentValuesFromReadings(ReadingModel readingModel, long imageMetaId,
                                                       long imageMetaIdSecondTariff) {
        ContentValues values = new ContentValues();
        values.put(KEY_READING_APPLYING_PERSON, readingModel.getApplyingPerson());
        // Image ids of 0 or below are left out, not written as 0. An insert then stores NULL, and
        // an update leaves the column as it was.
        if (imageMetaId > 0)
            values.put(KEY_READING_IMAGE_META_ID, imageMetaId);
        if (imageMetaIdSecondTariff > 0)
            values.put(KEY_READING_IMAGE_META_ID_ST, imageMetaIdSecondTariff);
        long meterId = getIdForMeter(readingModel.getMeter());
        values.put(KEY_READING_METER, readingModel.getMeter());
        values.put(KEY_READING_METER_ID, meterId);
        values.put(KEY_READING_URL, readingModel.getUrl());
        values.put(KEY_READING_CHANGED_HASH, readingModel.getChangedHash());
        values.put(KEY_READING_CREATED, readingModel.getCreated());
        values.put(KEY_READING_MODIFIED, readingModel.getModified());
        values.put(KEY_READING_APPLIED_METHOD, readingModel.getAppliedMethod());
        values.put(KEY_READING_DATE, readingModel.getReadingDate());
        values.put(KEY_READING_VALUE, readingModel.getValue());
        values.put(KEY_READING_VALUE_ST, readingModel.getValueSecondTariff());
        values.put(KEY_READING_PROVIDED_FRACTION_DIGITS, readingModel.getProvidedFractionDigits());
        values.put(KEY_READING_PROVIDED_FRACTION_DIGITS_ST, readingModel.getProvidedFractionDigitsSecondTariff());
        values.put(KEY_READING_HAS_LOCAL_MODIFICATIONS, readingModel.hasLocalChanges() ? 1 : 0);
        return values;
    }

    /**
     * Image metas, with their annotations, rectangles and image files, are deleted before the
     * reading row. They are gone even if the reading delete then fails and returns false.
     */
    public boolean deleteReading(ReadingModel readingModel) {
        if (readingModel.getImageMeta() != null)
            deleteImageMeta(readingModel.getImageMeta());
        if (readingModel.getImageSecondTariffMeta() != null)
            deleteImageMeta(readingModel.getImageSecondTariffMeta());

        boolean success = false;
        try {
            int count = mDatabase.delete(TABLE_READINGS,
                    KEY_READING_ID + " = " + readingModel.getId(), null);
            success = count > 0;
        } catch (SQLException e) {
            Log.e(TAG, "deleteReading.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteReading.Exception: " + e.getMessage());
        }
        return success;
    }

    /**
     * Deletes reading rows only. Image_Meta, Annotations and Rectangles rows that belonged to them
     * stay.
     */
    public int deleteAllReadings() {
        try {
            return mDatabase.delete(TABLE_READINGS, null, null);
        } catch (SQLException e) {
            Log.e(TAG, "deleteAllReadings.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteAllReadings.Exception: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Maps the current row by position in CREATE_IMAGES_META_TABLE order and then loads its
     * annotations. The cursor must already be on a row. On an empty cursor it returns null, and
     * callers skip that.
     */
    private ImageMetaModel getImageMetaFromCursor(Cursor cursor) {
        ImageMetaModel imageMeta = new ImageMetaModel();
        // getCount is 0 for an empty result, and returning here keeps the getLong calls below from
        // throwing on a cursor with no current row.
        if (cursor.getCount() == 0) {
            return null;
        }
        imageMeta.setId(cursor.getLong(0));
        imageMeta.setImage(cursor.getString(1));
        imageMeta.setImageDownload(cursor.getString(2));
        imageMeta.setCameraModel(cursor.getString(3));
        imageMeta.setFlash(cursor.getInt(4) == 1);
        imageMeta.setFrameNumber(cursor.getInt(5));
        imageMeta.setSecondsSinceDetection(cursor.getFloat(6));
        imageMeta.setSecondsSinceStart(cursor.getFloat(7));
        imageMeta.setLat(cursor.getFloat(8));
        imageMeta.setLng(cursor.getFloat(9));
        imageMeta.setOsVersion(cursor.getString(10));
        imageMeta.setLorlebexVersion(cursor.getString(11));
        imageMeta.setImagePath(cursor.getString(12));
        imageMeta.setLocalChanges(cursor.getInt(13) == 1);

        // Loads the annotations in a separate query, and each annotation loads its rectangle, so
        // one image meta costs one query plus one per annotation.
        imageMeta.setAnnotations(getAnnotations(imageMeta.getId()));
        return imageMeta;
    }

    /**
     * Returns null only on a lock timeout. A null cursor throws inside the try and yields the
     * empty list. For an empty table, moveToFirst is false, getImageMetaFromCursor returns null
     * and is skipped, and moveToNext ends the loop.
     */
    public List<ImageMetaModel> getImageMetas() {
        String query = String.format((Locale) null, "select * from %s", TABLE_IMAGES_META);
        if (dbIsLockedByThread()) return null;
        List<ImageMetaModel> imageMetas = new ArrayList<>();
        Cursor cursor = executeRawSQL(query, null);
        try {
            cursor.moveToFirst();
            do {
                ImageMetaModel meta = getImageMetaFromCursor(cursor);
                if (meta != null)
                    imageMetas.add(meta);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of ImageMetaModels", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return imageMetas;
    }

    /**
     * Image metas whose has_local_modifications is 1. Returns null on a lock timeout and an empty
     * list when none match or the query fails.
     */
    public List<ImageMetaModel> getImagesToUpload() {
        String query = String.format((Locale) null, "select * from %s where %s == %d",
                TABLE_IMAGES_META, KEY_IM_HAS_LOCAL_MODIFICATIONS, 1);
        if (dbIsLockedByThread()) return null;
        List<ImageMetaModel> imageMetas = new ArrayList<>();
        Cursor cursor = executeRawSQL(query, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ImageMetaModel meta = getImageMetaFromCursor(cursor);
                    if (meta != null)
                        imageMetas.add(meta);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get images to upload", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return imageMetas;
    }

    /**
     * An id of 0 means no image and returns null without a query. The id is written into the SQL
     * with %d, so no argument binding is used. An id with no row makes getImageMetaFromCursor
     * return null.
     */
    public ImageMetaModel getImageMeta(long imageMetaId) {
        if (imageMetaId == 0)
            return null;
        String query = String.format((Locale) null, "select * from %s where %s == %d",
                TABLE_IMAGES_META, KEY_IM_ID, imageMetaId);
        if (dbIsLockedByThread()) return null;
        Cursor cursor = executeRawSQL(query, null);
        ImageMetaModel imageMeta = null;
        try {
            cursor.moveToFirst();
            imageMeta = getImageMetaFromCursor(cursor);
        } catch (Exception e) {
            Log.e(TAG, "Could not get ImageMetaModel for id" + imageMetaId, e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return imageMeta;
    }

    /**
     * Stores one image meta and then its annotations. Returns the new row id. If the insert throws
     * an SQLException it returns the model id when the fallback update matched a row, else -2.
     * Returns -1 for other errors.
     */
    public long insertImageMeta(ImageMetaModel imageInfo) {
        long imageId = 0;
        ContentValues values = new ContentValues();
        // A known id is kept so the row gets the same id. A clash on that id or on UNIQUE(image)
        // makes insertOrThrow throw, which leads to the update path.
        if (imageInfo.getId() > 0)
            values.put(KEY_IM_ID, imageInfo.getId());
        values.put(KEY_IM_IMAGE, imageInfo.getImage());
        values.put(KEY_IM_IMAGE_DOWNLOAD, imageInfo.getImageDownload());
        values.put(KEY_IM_CAMERA_MODEL, imageInfo.getCameraModel());
        values.put(KEY_IM_FLASH, imageInfo.isFlash() ? 1 : 0);
        values.put(KEY_IM_FRAME_NUMBER, imageInfo.getFrameNumber());
        values.put(KEY_IM_SECONDS_SINCE_DETECTION, imageInfo.getSecondsSinceDetection());
        values.put(KEY_IM_SECONDS_SINCE_START, imageInfo.getSecondsSinceStart());
        values.put(KEY_IM_LAT, imageInfo.getLat());
        values.put(KEY_IM_LNG, imageInfo.getLng());
        values.put(KEY_IM_OS_VERSION, imageInfo.getOsVersion());
        values.put(KEY_IM_LORLEBEX_VERSION, imageInfo.getLorlebexVersion());
        values.put(KEY_IM_IMAGE_PATH, imageInfo.getImagePath());
        values.put(KEY_IM_HAS_LOCAL_MODIFICATIONS, imageInfo.hasLocalChanges() ? 1 : 0);

        try {
            imageId = mDatabase.insertOrThrow(TABLE_IMAGES_META,
                    "", values);
        } catch (SQLException e) {
            DebugLog.d(TAG, "insertImageMeta failed. Trying to update");
            imageId = -2;
        } catch (Exception e) {
            Log.e(TAG, "insertImageMeta.Exception: " + e.getMessage());
            imageId = -1;
        }

        // On the update path, updateImageMeta saves the annotations itself, so they are not
        // inserted a second time here.
        if (imageId == -2) {
            long updatedId = updateImageMeta(imageInfo);
            if (updatedId > 0) {
                imageId = imageInfo.getId();
            }
        } else {
            // Each annotation is pointed at imageId before it is stored, so the Annotations rows
            // refer to this Image_Meta row.
            if (imageInfo.getAnnotations() != null) {
                for (AnnotationModel annotationModel : imageInfo.getAnnotations()) {
                    annotationModel.setImage(imageId);
                    insertAnnotation(annotationModel);
                }
            }
        }
        return imageId;
    }

    /**
     * Writes only image_path for the row with the model's id and leaves every other column alone.
     * Returns the id when a row changed, else 0.
     */
    public long updateImageMetaImagePath(ImageMetaModel imageInfo) {
        ContentValues values = new ContentValues();
        values.put(KEY_IM_IMAGE_PATH, imageInfo.getImagePath());
        boolean success = false;
        try {
            int count = mDatabase.update(TABLE_IMAGES_META, values,
                    KEY_IM_ID + " = " + imageInfo.getId(), null);
            success = count > 0;
        } catch (SQLException e) {
            Log.e(TAG, "updateImageMetaImagePath.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "updateImageMetaImagePath.Exception: " + e.getMessage());
        }
        return success ? imageInfo.getId() : 0;
    }

    /**
     * Updates the row with the model's id and returns that id, or 0 when no row matched.
     * Annotations are stored first through insertAnnotation, whose REPLACE keeps an annotation
     * that already has an id at that id.
     */
    public long updateImageMeta(ImageMetaModel imageInfo) {
        if (imageInfo.getAnnotations() != null) {
            for (AnnotationModel annotationModel : imageInfo.getAnnotations()) {
                annotationModel.setImage(imageInfo.getId());
                insertAnnotation(annotationModel);
            }
        }

        // Built without the id, so the row keeps its id. An empty or null path is left out so a
        // stored image path is not erased.
        ContentValues values = getContentValuesFromImageMetaUpdate(imageInfo);

        boolean success = false;
        try {
            int count = mDatabase.update(TABLE_IMAGES_META, values,
                    KEY_IM_ID + " = " + imageInfo.getId(), null);
            success = count > 0;
        } catch (SQLException e) {
            DebugLog.d(TAG, "updateImageMeta failed");
        } catch (Exception e) {
            Log.e(TAG, "updateImageMeta.Exception: " + e.getMessage());
        }
        return success ? imageInfo.getId() : 0;
    }

    /**
     * Replaces the old annotations with the new ones: the old ones and their rectangles are
     * deleted, then the new ones are inserted under newIM's id. The row found by oldIM's id is
     * then rewritten and given newIM's id. Returns newIM's id, or 0 when no row changed.
     */
    private long updateImageMeta(ImageMetaModel oldIM, ImageMetaModel newIM) {
        if (oldIM.getAnnotations() != null) {
            for (AnnotationModel annotationModel : oldIM.getAnnotations()) {
                deleteAnnotation(annotationModel);
            }
        }
        if (newIM.getAnnotations() != null) {
            for (AnnotationModel annotationModel : newIM.getAnnotations()) {
                annotationModel.setImage(newIM.getId());
                insertAnnotation(annotationModel);
            }
        }

        ContentValues values = getContentValuesFromImageMetaUpdate(newIM);
        // The id is put explicitly so the row takes newIM's id. updateReading(old, new) copies the
        // old id into newIM when newIM has none, so the id is usually unchanged.
        values.put(KEY_IM_ID, newIM.getId());

        boolean success = false;
        try {
            int count = mDatabase.update(TABLE_IMAGES_META, values,
                    KEY_IM_ID + " = " + oldIM.getId(), null);
            success = count > 0;
        } catch (SQLException e) {
            DebugLog.d(TAG, "updateImageMeta failed");
        } catch (Exception e) {
            Log.e(TAG, "updateImageMeta.Exception: " + e.getMessage());
        }
        return success ? newIM.getId() : 0;
    }

    /**
     * Shared by both updateImageMeta variants. The id is left out so each caller decides whether
     * the row keeps or changes it.
     */
    @NonNull
    private ContentValues getContentValuesFromImageMetaUpdate(ImageMetaModel imageInfo) {
        ContentValues values = new ContentValues();
        values.put(KEY_IM_IMAGE, imageInfo.getImage());
        values.put(KEY_IM_IMAGE_DOWNLOAD, imageInfo.getImageDownload());
        values.put(KEY_IM_CAMERA_MODEL, imageInfo.getCameraModel());
        values.put(KEY_IM_FLASH, imageInfo.isFlash() ? 1 : 0);
        values.put(KEY_IM_FRAME_NUMBER, imageInfo.getFrameNumber());
        values.put(KEY_IM_SECONDS_SINCE_DETECTION, imageInfo.getSecondsSinceDetection());
        values.put(KEY_IM_SECONDS_SINCE_START, imageInfo.getSecondsSinceStart());
        values.put(KEY_IM_LAT, imageInfo.getLat());
        values.put(KEY_IM_LNG, imageInfo.getLng());
        values.put(KEY_IM_OS_VERSION, imageInfo.getOsVersion());
        values.put(KEY_IM_LORLEBEX_VERSION, imageInfo.getLorlebexVersion());
        // Only a non-empty path is written, so a model that lost its path keeps the stored one.
        if (imageInfo.getImagePath() != null && !imageInfo.getImagePath().isEmpty())
            values.put(KEY_IM_IMAGE_PATH, imageInfo.getImagePath());
        values.put(KEY_IM_HAS_LOCAL_MODIFICATIONS, imageInfo.hasLocalChanges() ? 1 : 0);
        return values;
    }

    /**
     * Deletes annotations with their rectangles, then the row, then the image file. The file is
     * removed only when the row was actually deleted and a path was stored. Returns the number of
     * rows deleted, or 0 on error.
     */
    public int deleteImageMeta(ImageMetaModel imageMeta) {
        if (imageMeta.getAnnotations() != null) {
            for (AnnotationModel annotationModel : imageMeta.getAnnotations()) {
                deleteAnnotation(annotationModel);
            }
        }
        int count = 0;
        try {
            String path = imageMeta.getImagePath();
            count = mDatabase.delete(TABLE_IMAGES_META,
                    KEY_IM_ID + " = " + imageMeta.getId(), null);
            // The path is read before the delete and only used after a confirmed delete, so a
            // failed delete never removes the file.
            if (count > 0 && path != null && !path.isEmpty()) {
                Utils.deleteFile(path);
            }
        } catch (SQLException e) {
            Log.e(TAG, "deleteImageMeta.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteImageMeta.Exception: " + e.getMessage());
        }
        return count;
    }

    /**
     * Deletes image meta rows only. Annotations, rectangles and image files on disk are left in
     * place.
     */
    public int deleteAllImagesMeta() {
        try {
            return mDatabase.delete(TABLE_IMAGES_META, null, null);
        } catch (SQLException e) {
            Log.e(TAG, "deleteAllImagesMeta.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteAllImagesMeta.Exception: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Returns null on a lock timeout or for image id 0. Otherwise it returns a list, empty when no
     * annotation matches or the query fails, and each annotation carries its rectangle or null.
     */
    public List<AnnotationModel> getAnnotations(long imageId) {
        String query = String.format((Locale) null, "select * from %s where %s == %d",
                TABLE_ANNOTATIONS, KEY_ANNOTATION_IMAGE, imageId);
        // The query text is built before this check, but it is only run when the image id is
        // non-zero and the lock check passes.
        if (dbIsLockedByThread() || imageId == 0) return null;
        List<AnnotationModel> annotationModels = new ArrayList<>();
        Cursor cursor = executeRawSQL(query, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    AnnotationModel annotationModel = new AnnotationModel();
                    annotationModel.setId(cursor.getLong(0));
                    annotationModel.setMeaning(cursor.getString(1));
                    annotationModel.setText(cursor.getString(2));
                    // The image column is read with getInt although it is declared long, so the id
                    // is narrowed to int range when read back.
                    annotationModel.setImage(cursor.getInt(3));
                    annotationModel.setLocalChanges(cursor.getInt(4) == 1);
                    annotationModel.setRectangle(getRectangle(annotationModel));
                    annotationModels.add(annotationModel);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of Annotations", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return annotationModels;
    }

    /**
     * Uses REPLACE, so an annotation with an existing id replaces its row at that same id. Without
     * an id it becomes a new row. After a successful store, its rectangle is pointed at the
     * returned id and stored too.
     */
    public long insertAnnotation(AnnotationModel annotationModel) {
        ContentValues values = getContentValuesFromAnnotation(annotationModel);
        long id = 0;
        try {
            id = mDatabase.replaceOrThrow(TABLE_ANNOTATIONS,
                    "", values);
        } catch (SQLException e) {
            DebugLog.d(TAG, "insertAnnotation failed. Trying to update");
            id = -2;
        } catch (Exception e) {
            Log.e(TAG, "insertAnnotation.Exception: " + e.getMessage());
            id = -1;
        }
        // Reached only when the replace threw an SQLException. The update is keyed by the model's
        // id, so an id of 0 leaves the result at -2.
        if (id == -2) {
            if (updateAnnotation(annotationModel) > 0)
                id = annotationModel.getId();
        } else {
            // Tying the rectangle to the returned id keeps the Rectangles row linked to this
            // annotation's current row.
            if (annotationModel.getRectangle() != null) {
                annotationModel.getRectangle().setAnnotation(id);
                insertRectangle(annotationModel.getRectangle());
            }
        }
        return id;
    }

    /**
     * Stores the rectangle before updating the annotation row. Returns the annotation id when a
     * row with that id changed, else 0.
     */
    public long updateAnnotation(AnnotationModel annotationModel) {

        // The rectangle's annotation id is not set here, so it keeps whatever annotation id the
        // model already carries.
        if (annotationModel.getRectangle() != null) {
            insertRectangle(annotationModel.getRectangle());
        }
        ContentValues values = getContentValuesFromAnnotation(annotationModel);
        boolean success = false;
        try {
            int count = mDatabase.update(TABLE_ANNOTATIONS, values,
                    KEY_ANNOTATION_ID + " = " + annotationModel.getId(), null);
            success = count > 0;
        } catch (SQLException e) {
            DebugLog.d(TAG, "updateAnnotation failed");
        } catch (Exception e) {
            Log.e(TAG, "updateAnnotation.Exception: " + e.getMessage());
        }
        return success ? annotationModel.getId() : 0;
    }

    /**
     * The id is put only when positive, so an annotation without an id gets one from AUTOINCREMENT
     * and one with an id keeps it through REPLACE.
     */
    @NonNull
    private ContentValues getContentValuesFromAnnotation(AnnotationModel annotationModel) {
        ContentValues values = new ContentValues();
        if (annotationModel.getId() > 0)
            values.put(KEY_ANNOTATION_ID, annotationModel.getId());
        values.put(KEY_ANNOTATION_MEANING, annotationModel.getMeaning());
        values.put(KEY_ANNOTATION_TEXT, annotationModel.getText());
        values.put(KEY_ANNOTATION_IMAGE, annotationModel.getImage());
        values.put(KEY_ANNOTATION_HAS_LOCAL_MODIFICATIONS, annotationModel.hasLocalChanges() ? 1 : 0);
        return values;
    }

    /**
     * Deletes the rectangle by its own id first, then the annotation row by the annotation's id.
     * Returns the number of annotation rows removed, or 0 on error.
     */
    public int deleteAnnotation(AnnotationModel annotationModel) {
        if (annotationModel.getRectangle() != null)
            deleteRectangle(annotationModel.getRectangle());

        try {
            return mDatabase.delete(TABLE_ANNOTATIONS,
                    KEY_ANNOTATION_ID + " = " + annotationModel.getId(), null);
        } catch (SQLException e) {
            Log.e(TAG, "deleteAnnotation.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteAnnotation.Exception: " + e.getMessage());

        }
        return 0;
    }

    /**
     * Deletes annotation rows only. The Rectangles rows that referred to them remain.
     */
    public int deleteAllAnnotations() {
        try {
            return mDatabase.delete(TABLE_ANNOTATIONS, null, null);
        } catch (SQLException e) {
            Log.e(TAG, "deleteAllAnnotations.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteAllAnnotations.Exception: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Returns the one rectangle whose annotation_id matches; UNIQUE(annotation_id) allows no more
     * than one. Returns null for annotation id 0, on a lock timeout or when none exists. If
     * reading a column throws, the partly filled model is still returned.
     */
    public RectangleModel getRectangle(AnnotationModel annotationModel) {
        String query = String.format((Locale) null, "select * from %s where %s == %d",
                TABLE_RECTANGLES, KEY_RECTANGLE_ANNOTATION_ID, annotationModel.getId());
        // The query text is built before this check, but it runs only when the annotation id is
        // non-zero and the lock check passes.
        if (dbIsLockedByThread() || annotationModel.getId() == 0){
            return null;
        }
        Cursor cursor = executeRawSQL(query, null);
        RectangleModel rectangleModel = null;
        try {
            cursor.moveToFirst();
            rectangleModel = new RectangleModel();
            // An empty result closes the cursor and returns null instead of returning a model with
            // default values.
            if (cursor.getCount() != 0) {
                rectangleModel.setId(cursor.getLong(0));
                rectangleModel.setAnnotation(cursor.getInt(1));
                rectangleModel.setAngle(cursor.getDouble(2));
                rectangleModel.setCenterX(cursor.getInt(3));
                rectangleModel.setCenterY(cursor.getInt(4));
                rectangleModel.setHeight(cursor.getInt(5));
                rectangleModel.setWidth(cursor.getInt(6));
                rectangleModel.setSharpness(cursor.getDouble(7));
                rectangleModel.setConfidence(cursor.getDouble(8));
                rectangleModel.setLocalChanges(cursor.getInt(9) == 1);
            } else {
                cursor.close();
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get RectangleModel", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return rectangleModel;
    }

    /**
     * REPLACE resolves both an id clash and a UNIQUE(annotation_id) clash by removing the
     * conflicting row. Storing a second rectangle for an annotation therefore replaces its first
     * one. Returns the row id, the model id after a fallback update, -2 or -1.
     */
    public long insertRectangle(RectangleModel rectangleModel) {
        ContentValues values = getContentValuesFromRectangle(rectangleModel);
        long id = 0;
        try {
            id = mDatabase.replaceOrThrow(TABLE_RECTANGLES,
                    "", values);
        } catch (SQLException e) {
            DebugLog.d(TAG, "insertRectangle failed. Trying to update");
            id = -2;
        } catch (Exception e) {
            Log.e(TAG, "insertRectangle.Exception: " + e.getMessage());
            id = -1;
        }
        if (id == -2) {
            if (updateRectangle(rectangleModel) > 0)
                id = rectangleModel.getId();
        }
        return id;
    }

    /**
     * Keyed by the rectangle's own id. Returns that id when a row changed, else 0.
     */
    public long updateRectangle(RectangleModel rectangleModel) {
        ContentValues values = getContentValuesFromRectangle(rectangleModel);
        boolean success = false;
        try {
            int count = mDatabase.update(TABLE_RECTANGLES, values,
                    KEY_RECTANGLE_ID + " = " + rectangleModel.getId(), null);
            success = count > 0;
        } catch (SQLException e) {
            DebugLog.d(TAG, "updateRectangle failed");
        } catch (Exception e) {
            Log.e(TAG, "updateRectangle.Exception: " + e.getMessage());
        }
        return success ? rectangleModel.getId() : 0;
    }

    /**
     * The id is included only when positive, so a new rectangle gets its id from AUTOINCREMENT.
     */
    @NonNull
    private ContentValues getContentValuesFromRectangle(RectangleModel rectangleModel) {
        ContentValues values = new ContentValues();
        if (rectangleModel.getId() > 0)
            values.put(KEY_RECTANGLE_ID, rectangleModel.getId());
        values.put(KEY_RECTANGLE_ANNOTATION_ID, rectangleModel.getAnnotation());
        values.put(KEY_RECTANGLE_ANGLE, rectangleModel.getAngle());
        values.put(KEY_RECTANGLE_CENTER_X, rectangleModel.getCenterX());
        values.put(KEY_RECTANGLE_CENTER_Y, rectangleModel.getCenterY());
        values.put(KEY_RECTANGLE_HEIGHT, rectangleModel.getHeight());
        values.put(KEY_RECTANGLE_WIDTH, rectangleModel.getWidth());
        values.put(KEY_RECTANGLE_SHARPNESS, rectangleModel.getSharpness());
        values.put(KEY_RECTANGLE_CONFIDENCE, rectangleModel.getConfidence());
        values.put(KEY_RECTANGLE_HAS_LOCAL_MODIFICATIONS, rectangleModel.hasLocalChanges() ? 1 : 0);
        return values;
    }

    /**
     * Deletes by the rectangle's own id, not by annotation id. Returns rows removed or 0 on error.
     */
    public int deleteRectangle(RectangleModel rectangleModel) {
        try {
            return mDatabase.delete(TABLE_RECTANGLES,
                    KEY_RECTANGLE_ID + " = " + rectangleModel.getId(), null);
        } catch (SQLException e) {
            Log.e(TAG, "deleteRectangle.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteRectangle.Exception: " + e.getMessage());

        }
        return 0;
    }

    public int deleteAllRectangles() {
        try {
            return mDatabase.delete(TABLE_RECTANGLES, null, null);
        } catch (SQLException e) {
            Log.e(TAG, "deleteAllRectangles.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteAllRectangles.Exception: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Lists the queued urls from Delete_Readings. Returns null on a lock timeout. A null cursor
     * throws inside the try and yields the empty list.
     */
    public List<String> getDeleteUrls() {
        String query = String.format((Locale) null, "select * from %s",
                TABLE_DELETE_READINGS);
        if (dbIsLockedByThread()) return null;
        List<String> urls = new ArrayList<>();
        Cursor cursor = executeRawSQL(query, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    urls.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get URLs to be deleted", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return urls;
    }

    /**
     * Queues a reading url. Null or empty urls are rejected. A url that is already queued breaks
     * the UNIQUE rule, insertOrThrow throws, and false is returned, so a caller cannot tell a
     * duplicate from another failure.
     */
    public boolean insertDeleteUrl(String url) {
        if (url == null || url.isEmpty())
            return false;
        ContentValues values = new ContentValues();
        values.put(KEY_DELETE_READING_URL, url);
        boolean success = false;
        try {
            mDatabase.insertOrThrow(TABLE_DELETE_READINGS,
                    "", values);
            success = true;
        } catch (SQLException e) {
            Log.e(TAG, "insertDeleteUrl.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "insertDeleteUrl.Exception: " + e.getMessage());
        }
        return success;
    }

    /**
     * Removes a url from the queue. Returns true when a row was removed, and false when the url
     * was not queued or the delete failed.
     */
    public boolean deleteUrl(String url) {
        boolean success = false;
        try {
            int count = mDatabase.delete(TABLE_DELETE_READINGS,
                    KEY_DELETE_READING_URL + " = ?", new String[]{url});
            success = count > 0;
        } catch (SQLException e) {
            Log.e(TAG, "deleteUrl.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteUrl.Exception: " + e.getMessage());
        }
        return success;
    }

    /**
     * Clears the whole delete queue. Returns the number of rows removed, or 0 on error.
     */
    public int deleteAllUrls() {
        try {
            return mDatabase.delete(TABLE_DELETE_READINGS, null, null);
        } catch (SQLException e) {
            Log.e(TAG, "deleteAllUrls.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteAllUrls.Exception: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Selects meters whose url starts with a TEMP_ prefix. Returns null on a lock timeout and an
     * empty list when none match or the query fails.
     */
    public List<MeterModel> getMetersToUpload() {
        // String.format turns %% into %, giving the pattern 'TEMP_%'. In LIKE, _ matches any
        // single character and % any run, and ASCII letters match without regard to case.
        String query = String.format((Locale) null, "select * from %s where %s like 'TEMP_%%'",
                TABLE_METERS, KEY_METER_URL);
        if (dbIsLockedByThread()) return null;
        List<MeterModel> meters = new ArrayList<>();
        Cursor cursor = executeRawSQL(query, null);
        if (cursor == null)
            return meters;
        if (cursor.getCount() == 0){
            cursor.close();
            return meters;
        }
        try {
            cursor.moveToFirst();
            do {
                MeterModel m = new MeterModel();
                createMeterFromCursor(cursor, m);
                meters.add(m);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of meters", e);
        } finally {
            cursor.close();
        }
        return meters;
    }

    /**
     * The int id is written into the SQL through %s. Returns null on a lock timeout, a null cursor
     * or no match. A mapping error also leaves the result null.
     */
    public ReadingRequestModel getReadingRequest(int id) {
        String query = String.format((Locale) null, "select * from %s where %s == %s",
                TABLE_READING_REQUESTS, KEY_READING_REQUEST_ID, id);
        if (dbIsLockedByThread()) return null;
        Cursor cursor = executeRawSQL(query, null);
        if (cursor == null)
            return null;
        if (cursor.getCount() == 0){
            cursor.close();
            return null;
        }
        ReadingRequestModel readingRequestModel = null;
        try {
            cursor.moveToFirst();
            readingRequestModel = getReadingRequestModelFromCursor(cursor);
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of meters", e);
        } finally {
            cursor.close();
        }
        return readingRequestModel;
    }

    /**
     * Returns null on a lock timeout or a null cursor, and an empty list when the table is empty.
     * Callers must handle both cases.
     */
    public List<ReadingRequestModel> getReadingRequests() {
        String query = String.format((Locale) null, "select * from %s",
                TABLE_READING_REQUESTS);
        if (dbIsLockedByThread()) return null;
        Cursor cursor = executeRawSQL(query, null);
        if (cursor == null)
            return null;
        List<ReadingRequestModel> readingRequestModels = new ArrayList<>();
        if (cursor.getCount() == 0){
            cursor.close();
            return readingRequestModels;
        }

        try {
            cursor.moveToFirst();
            if (cursor.moveToFirst()){
                do {
                    readingRequestModels.add(getReadingRequestModelFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of meters", e);
        } finally {
            cursor.close();
        }
        return readingRequestModels;
    }

    /**
     * Delegates with the meter's url, since requests are linked by meter_url.
     */
    public List<ReadingRequestModel> getReadingRequestsForMeter(MeterModel meterModel) {
        return getReadingRequestsForMeter(meterModel.getUrl());
    }

    /**
     * Requests whose meter_url equals meterUrl. Same null and empty rules as getReadingRequests.
     */
    public List<ReadingRequestModel> getReadingRequestsForMeter(String meterUrl) {
        String query = String.format((Locale) null, "select * from %s where %s == ?",
                TABLE_READING_REQUESTS, KEY_READING_REQUEST_METER_URL);
        if (dbIsLockedByThread()) return null;
        Cursor cursor = executeRawSQL(query, new String[]{meterUrl});
        if (cursor == null)
            return null;
        List<ReadingRequestModel> readingRequestModels = new ArrayList<>();
        if (cursor.getCount() == 0){
            cursor.close();
            return readingRequestModels;
        }

        try {
            cursor.moveToFirst();
            if (cursor.moveToFirst()){
                do {
                    readingRequestModels.add(getReadingRequestModelFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of meters", e);
        } finally {
            cursor.close();
        }
        return readingRequestModels;
    }

    public List<ReadingRequestModel> getReadingRequestsForMeterInValidPeriod(MeterModel meterModel) {
        return getReadingRequestsForMeterInValidPeriod(meterModel.getUrl());
    }

    /**
     * Requests for meterUrl whose planned window contains today. The stored dates are compared as
     * text with date('now'), which is 'YYYY-MM-DD' in UTC, and both ends are inclusive.
     */
    public List<ReadingRequestModel> getReadingRequestsForMeterInValidPeriod(String meterUrl) {
        // Example: with today at D, a request starting at D-1 and ending at D passes, because
        // 'D-1' <= 'D' and 'D' >= 'D'.
        String query = String.format((Locale) null,
                "select * from %s where %s == ? and %s <= date('now') and %s >= date('now')",
                TABLE_READING_REQUESTS,
                KEY_READING_REQUEST_METER_URL,
                KEY_READING_REQUEST_PLANNED_READING_DATE,
                KEY_READING_REQUEST_PLANNED_READING_DATE_END);
        if (dbIsLockedByThread()) return null;
        Cursor cursor = executeRawSQL(query, new String[]{meterUrl});
        if (cursor == null)
            return null;
        List<ReadingRequestModel> readingRequestModels = new ArrayList<>();
        if (cursor.getCount() == 0){
            cursor.close();
            return readingRequestModels;
        }

        try {
            cursor.moveToFirst();
            if (cursor.moveToFirst()){
                do {
                    readingRequestModels.add(getReadingRequestModelFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get list of meters", e);
        } finally {
            cursor.close();
        }
        return readingRequestModels;
    }

    /**
     * Maps the row by position in CREATE_READING_REQUEST_TABLE order. The cursor must be on a row
     * of a select * from Reading_Requests. The reading itself is not loaded; only its url is set.
     */
    @NonNull
    private ReadingRequestModel getReadingRequestModelFromCursor(Cursor cursor) {
        ReadingRequestModel readingRequestModel = new ReadingRequestModel();
        readingRequestModel.setId(cursor.getLong(0));
        readingRequestModel.setDelegate(cursor.getString(1));
        readingRequestModel.setMaxExpectedValue(cursor.getDouble(2));
        readingRequestModel.setMaxExpectedValueST(cursor.getDouble(3));
        readingRequestModel.setMinExpectedValue(cursor.getDouble(4));
        readingRequestModel.setMinExpectedValueST(cursor.getDouble(5));
        readingRequestModel.setOwner(cursor.getString(6));
        readingRequestModel.setPlannedReadingDate(cursor.getString(7));
        readingRequestModel.setPlannedReadingDateEnd(cursor.getString(8));
        readingRequestModel.setChangedHash(cursor.getString(9));
        readingRequestModel.setUrl(cursor.getString(10));
        readingRequestModel.setMeterUrl(cursor.getString(11));
        readingRequestModel.setReadingUrl(cursor.getString(12));
        return readingRequestModel;
    }

    /**
     * Inserts without an id, so a new row gets an AUTOINCREMENT id. A UNIQUE(url) clash throws and
     * falls back to updateReadingRequest. Returns the new id, the model id after a matching
     * update, -2 or -1.
     */
    public long insertReadingRequest(ReadingRequestModel readingRequestModel) {
        ContentValues values = getContentValuesFromReadingRequest(readingRequestModel);
        long id = -2;
        try {
            id = mDatabase.insertOrThrow(TABLE_READING_REQUESTS, "", values);
        } catch (SQLException e) {
            Log.e(TAG, "insertReadingRequests.SQLException: " + e.getMessage());
            id = -2;
        } catch (Exception e) {
            Log.e(TAG, "insertReadingRequests.Exception: " + e.getMessage());
            e.printStackTrace();
            id = -1;
        }
        // The fallback update is keyed by the model's local id, so a request that only arrived
        // with its url and no local id stays at -2.
        if (id == -2) {
            if (updateReadingRequest(readingRequestModel) > 0)
                id = readingRequestModel.getId();
        }
        return id;
    }

    /**
     * Keyed by the model's local id. Returns that id when a row changed, else 0.
     */
    public long updateReadingRequest(ReadingRequestModel readingRequestModel) {
        ContentValues values = getContentValuesFromReadingRequest(readingRequestModel);
        boolean success = false;
        try {
            int count = mDatabase.update(TABLE_READING_REQUESTS, values,
                    KEY_READING_REQUEST_ID + " = " + readingRequestModel.getId(), null);
            success = count > 0;
        } catch (SQLException e) {
            Log.e(TAG, "updateReading.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "updateReading.Exception: " + e.getMessage());
        }
        return success ? readingRequestModel.getId() : 0;
    }

    /**
     * The id is never written, so inserts get a fresh one and updates keep the existing one.
     */
    @NonNull
    private ContentValues getContentValuesFromReadingRequest(ReadingRequestModel readingRequestModel) {
        ContentValues values = new ContentValues();
        values.put(KEY_READING_REQUEST_DELEGATE, readingRequestModel.getDelegate());
        values.put(KEY_READING_REQUEST_MAX_EXPECTED_VALUE, readingRequestModel.getMaxExpectedValue());
        values.put(KEY_READING_REQUEST_MAX_EXPECTED_VALUE_ST, readingRequestModel.getMaxExpectedValueST());
        values.put(KEY_READING_REQUEST_MIN_EXPECTED_VALUE, readingRequestModel.getMinExpectedValue());
        values.put(KEY_READING_REQUEST_MIN_EXPECTED_VALUE_ST, readingRequestModel.getMinExpectedValueST());
        values.put(KEY_READING_REQUEST_OWNER, readingRequestModel.getOwner());
        values.put(KEY_READING_REQUEST_PLANNED_READING_DATE, readingRequestModel.getPlannedReadingDate());
        values.put(KEY_READING_REQUEST_PLANNED_READING_DATE_END, readingRequestModel.getPlannedReadingDateEnd());
        values.put(KEY_READING_REQUEST_CHANGED_HASH, readingRequestModel.getChangedHash());
        values.put(KEY_READING_REQUEST_URL, readingRequestModel.getUrl());
        values.put(KEY_READING_REQUEST_METER_URL, readingRequestModel.getMeterUrl());
        // reading_url is written only when a reading is attached. On update, a missing reading
        // leaves the stored reading url unchanged, and on insert it stays NULL.
        if (readingRequestModel.getReading() != null)
            values.put(KEY_READING_REQUEST_READING_URL, readingRequestModel.getReading().getUrl());
        return values;
    }

    /**
     * Deletes by local id. Returns true when a row was removed.
     */
    public boolean deleteReadingRequest(ReadingRequestModel readingRequestModel) {
        boolean success = false;
        try {
            int count = mDatabase.delete(TABLE_READING_REQUESTS,
                    KEY_READING_REQUEST_ID + " = " + readingRequestModel.getId(), null);
            success = count > 0;
        } catch (SQLException e) {
            Log.e(TAG, "deleteReadingRequest.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteReadingRequest.Exception: " + e.getMessage());
        }
        return success;
    }

    /**
     * Clears all reading requests. Returns the number of rows removed, or 0 on error.
     */
    public int deleteAllReadingRequests() {
        try {
            return mDatabase.delete(TABLE_READING_REQUESTS, null, null);
        } catch (SQLException e) {
            Log.e(TAG, "deleteAllReadingRequests.SQLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "deleteAllReadingRequests.Exception: " + e.getMessage());
        }
        return 0;
    }

}
