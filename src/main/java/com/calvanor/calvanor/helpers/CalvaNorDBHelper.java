/*
 * Defines the SQLite schema for two tables and builds them the first time the database is opened:
 * one for devices (a text id, an image path, image bytes and a favorite flag) and one for firmware
 * (a version string and image bytes). The SQL strings are assembled from the names in the nested
 * table classes, which callers also use for queries. Any version change, upgrade or downgrade,
 * drops both tables and recreates them empty, so all stored rows are lost.
 */
package com.calvanor.calvanor.helpers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.calvanor.payrangesdk.helpers.PRLog;

/**
 * Class used to create the tables that store favorited blu key information and firmware images.
 * Also provides the definition for the names of the tables and columns.
 */
class CalvaNorDBHelper extends SQLiteOpenHelper
{
    // If you change the DB schema, you must increment the database version.
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "Calvanor.db";

    /**
     * Each type string starts with a space so it can follow a column name directly, e.g.
     * "deviceid" + " TEXT" gives "deviceid TEXT".
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String BLOB_TYPE = " BLOB";
    private static final String COMMA_SEP = ",";

    /**
     * Produces "CREATE TABLE blukey (_id INTEGER PRIMARY KEY,deviceid TEXT,image TEXT,image_data
     * BLOB,favorite INTEGER )", with "_id" coming from BaseColumns.
     */
    private static final String SQL_CREATE_BLUKEY =
            "CREATE TABLE " + CalvaNorDBHelper.DeviceTable.TABLE_NAME + " (" +
                    CalvaNorDBHelper.DeviceTable._ID + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    CalvaNorDBHelper.DeviceTable.COLUMN_NAME_DEVICEID + TEXT_TYPE + COMMA_SEP +
                    CalvaNorDBHelper.DeviceTable.COLUMN_NAME_IMAGE + TEXT_TYPE + COMMA_SEP +
                    DeviceTable.COLUMN_NAME_IMAGE_DATA + BLOB_TYPE + COMMA_SEP +
                    CalvaNorDBHelper.DeviceTable.COLUMN_NAME_FAVORITE + INTEGER_TYPE + " " + ")";

    private static final String SQL_CREATE_FIRMWARE =
            "CREATE TABLE " + FirmwareImageTable.TABLE_NAME + " (" +
                    FirmwareImageTable._ID + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    FirmwareImageTable.COLUMN_NAME_FW_VERSION + TEXT_TYPE + COMMA_SEP +
                    FirmwareImageTable.COLUMN_NAME_FW_IMAGE + BLOB_TYPE + " " +
                    ")";

    /**
     * IF EXISTS keeps the drop from throwing when the table was never created.
     */
    private static final String SQL_DELETE_BLUKEY =
            "DROP TABLE IF EXISTS " + CalvaNorDBHelper.DeviceTable.TABLE_NAME;
    private static final String SQL_DELETE_FIRMWARE =
            "DROP TABLE IF EXISTS " + FirmwareImageTable.TABLE_NAME;

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file has no schema version yet.
        db.execSQL(SQL_CREATE_BLUKEY);
        db.execSQL(SQL_CREATE_FIRMWARE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try
        {
            // A failed drop is only logged, so the recreation below still runs.
            db.execSQL(SQL_DELETE_BLUKEY);
            db.execSQL(SQL_DELETE_FIRMWARE);
        }
        catch (SQLException ex)
        {
            if(PRLog.ENABLE_LOGS)
                PRLog.v("CalvanorDbHelper"," SQLException onUpgrade method " + ex.getLocalizedMessage());
        }
        onCreate(db);
    }

    public CalvaNorDBHelper(Context context) {
        // The stored schema version is compared with DATABASE_VERSION on open, and that decides
        // whether onUpgrade or onDowngrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws, so this override sends a downgrade down
        // the same drop-and-recreate path.
        onUpgrade(db, oldVersion, newVersion);
    }

    /* Inner class that defines the tables contents */
    public static abstract class DeviceTable implements BaseColumns {
        public static final String TABLE_NAME = "blukey";
        public static final String COLUMN_NAME_DEVICEID = "deviceid";
        public static final String COLUMN_NAME_IMAGE = "image";
        /**
         * Unlike the other column names, this one is package-private and so is visible only inside
         * this package.
         */
        static final String COLUMN_NAME_IMAGE_DATA = "image_data";
        public static final String COLUMN_NAME_FAVORITE = "favorite";
    }

    public static abstract class FirmwareImageTable implements BaseColumns {
        public static final String TABLE_NAME = "firmware";
        public static final String COLUMN_NAME_FW_VERSION = "version";
        public static final String COLUMN_NAME_FW_IMAGE = "fw_image";
    }
}
