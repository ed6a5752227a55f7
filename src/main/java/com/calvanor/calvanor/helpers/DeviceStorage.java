/*
 * Reads and writes a favourite flag for each key through an SQLite table opened by
 * CalvaNorDBHelper. open() must run before any other call, because it assigns the database that
 * the queries and writes use. Both lookups share one private query that selects only the favourite
 * column for a matching key.
 */
package com.calvanor.calvanor.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps the favourite flag of each blu key in the blukey table of Calvanor.db.
 */
public class DeviceStorage {
    private final CalvaNorDBHelper dbHelper;
    private SQLiteDatabase database;

    public DeviceStorage(Context context) {
        dbHelper = new CalvaNorDBHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public boolean bluKeyExists(String bluKey) {
        Cursor cursor = query(bluKey);
        try {
            // True when at least one row matches; the cursor is closed in every case.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public boolean getBluKeyFavorite(String bluKey) {
        Cursor cursor = query(bluKey);
        try {
            // Column 0 is the favourite value, the only column selected. A missing row, or any
            // value other than 1, reads as false.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds a row without looking for an existing one. For a key already stored,
     * updateFavoriteBluKey changes every row with that key.
     */
    public void insertFavoriteBluKey(String bluKey, int favorite) {
        ContentValues values = new ContentValues();
        values.put(CalvaNorDBHelper.DeviceTable.COLUMN_NAME_DEVICEID, bluKey);
        values.put(CalvaNorDBHelper.DeviceTable.COLUMN_NAME_FAVORITE, favorite);
        database.insert(CalvaNorDBHelper.DeviceTable.TABLE_NAME, null, values);
    }

    public void updateFavoriteBluKey(String bluKey, int favorite) {
        ContentValues values = new ContentValues();
        values.put(CalvaNorDBHelper.DeviceTable.COLUMN_NAME_FAVORITE, favorite);
        database.update(CalvaNorDBHelper.DeviceTable.TABLE_NAME, values,
                CalvaNorDBHelper.DeviceTable.COLUMN_NAME_DEVICEID + " = ?", new String[]{bluKey});
    }

    private Cursor query(String bluKey) {
        return database.query(CalvaNorDBHelper.DeviceTable.TABLE_NAME,
                new String[]{CalvaNorDBHelper.DeviceTable.COLUMN_NAME_FAVORITE},
                CalvaNorDBHelper.DeviceTable.COLUMN_NAME_DEVICEID + " = ?", new String[]{bluKey},
                null, null, null);
    }
}
