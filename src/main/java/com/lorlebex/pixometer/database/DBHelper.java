/*
 * Creates and migrates the app's local SQLite schema through Android's SQLiteOpenHelper, which
 * calls onCreate when the database file does not exist yet and onUpgrade when the stored version
 * is lower than the version given to the constructor. onCreate builds all seven tables in their
 * latest layout. onUpgrade brings a version-1 database to that same layout by adding the
 * Reading_Requests table and five columns to Meters. Any column added to one path has to be added
 * to the other, or fresh and upgraded installs end up with different schemas.
 */
package com.lorlebex.pixometer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class assembles the single database tables (Meter, Reading, ImageMeta, Annotations,
 * Rectangles, Reading Requests & Deleted Readings).
 * Here, the setup, upgrade, structure and further specifics of the tables are determined.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * The version argument is the schema version; passing a value higher than the one stored in
     * the file makes the helper run onUpgrade on first access.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE(url) constraint makes a second insert with the same url conflict, while rows
        // with a null url never conflict with each other because SQLite treats NULLs as distinct.
        db.execSQL("create table if not exists Meters (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "owner text, " +
                "url text, " +
                "changed_hash text, " +
                "creation_date text, " +
                "last_modified_date text, " +
                "appearance text, " +
                "fraction_digits int, " +
                "is_double_tariff int, " +
                "meter_location text, " +
                "meter_identifier text, " +
                "physical_medium text, " +
                "physical_unit text, " +
                "integer_digits int, " +
                "register_order text, " +
                "has_local_modifications int, " +
                "address text, " +
                "city text, " +
                "label text, " +
                "meter_description text, " +
                "zip_code text, " +
                "UNIQUE(url))");

        // Readings point to meters and image metadata only through plain id and url columns
        // without foreign key constraints, so deleting a meter leaves its readings in place; the
        // "long" type name gets NUMERIC affinity in SQLite.
        db.execSQL("create table if not exists Readings ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "applying_person text, " +
                "image_meta_id long, " +
                "image_second_tariff_meta_id long, " +
                "meter text, " +
                "meter_id long, " +
                "url text, " +
                "changed_hash text, " +
                "created text, " +
                "modified text, " +
                "applied_method text, " +
                "reading_date text, " +
                "value text, " +
                "value_second_tariff text, " +
                "provided_fraction_digits int, " +
                "provided_fraction_digits_second_tariff int, " +
                "has_local_modifications int, " +
                "UNIQUE(url))");

        // Each image value can appear at most once, so inserting metadata for an image already
        // stored conflicts.
        db.execSQL("create table if not exists Image_Meta ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "image text, " +
                "image_download text, " +
                "camera_model text, " +
                "flash int, " +
                "frame_number int, " +
                "seconds_since_detection real, " +
                "seconds_since_start real, " +
                "lat real, " +
                "lng real, " +
                "os_version text, " +
                "lorlebex_version text, " +
                "image_path text, " +
                "has_local_modifications int, " +
                "UNIQUE( image ))");

        // With no UNIQUE constraint here, several annotations may share the same image value.
        db.execSQL("create table if not exists Annotations ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "meaning text, " +
                "text text, " +
                "image long, " +
                "has_local_modifications int )");

        // UNIQUE(annotation_id) allows at most one rectangle per annotation.
        db.execSQL("create table if not exists Rectangles ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "annotation_id long, " +
                "angle real, " +
                "center_x int, " +
                "center_y int, " +
                "height int, " +
                "width int, " +
                "sharpness real, " +
                "confidence real, " +
                "has_local_modifications int, " +
                "UNIQUE( annotation_id ))");

        // This table has no id column and stores only urls; recording the same url twice
        // conflicts.
        db.execSQL("create table if not exists Delete_Readings ( " +
                "url text, " +
                "UNIQUE( url ))");

        db.execSQL("create table if not exists Reading_Requests ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "delegate text, " +
                "max_expected_value real, " +
                "max_expected_value_second_tariff real, " +
                "min_expected_value real, " +
                "min_expected_value_second_tariff real, " +
                "owner text, " +
                "planned_reading_date text, " +
                "planned_reading_date_end text, " +
                "changed_hash text, " +
                "url text, " +
                "meter_url text, " +
                "reading_url text, " +
                "UNIQUE( url ))");
    }

    /**
     * Only oldVersion 1 is handled, so a database at version 1 gains the new table and columns,
     * while any other old version is left unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == 1){
            // "if not exists" makes this step harmless when the table is already present; its
            // definition matches the one in onCreate.
            db.execSQL("create table if not exists Reading_Requests ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "delegate text, " +
                    "max_expected_value real, " +
                    "max_expected_value_second_tariff real, " +
                    "min_expected_value real, " +
                    "min_expected_value_second_tariff real, " +
                    "owner text, " +
                    "planned_reading_date text, " +
                    "planned_reading_date_end text, " +
                    "changed_hash text, " +
                    "url text, " +
                    "meter_url text, " +
                    "reading_url text, " +
                    "UNIQUE( url ))");

            // ADD COLUMN has no "if not exists" form and fails if the column already exists, which
            // the oldVersion check guards against; existing Meters rows get null in each new
            // column.
            db.execSQL(String.format("alter table %s add column %s text;",
                    "Meters", "address"));
            db.execSQL(String.format("alter table %s add column %s text;",
                    "Meters", "city"));
            db.execSQL(String.format("alter table %s add column %s text;",
                    "Meters", "label"));
            db.execSQL(String.format("alter table %s add column %s text;",
                    "Meters", "meter_description"));
            db.execSQL(String.format("alter table %s add column %s text;",
                    "Meters", "zip_code"));
        }
    }
}
