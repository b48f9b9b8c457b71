/*
 * Stores device records in a local SQLite database, one row per device address. getDeviceDataList
 * reads every row back as DefaultDeviceData. save looks the address up first, then updates the
 * existing row or inserts a new one. delete removes rows by address. The close required by
 * DeviceDatabase is provided by SQLiteOpenHelper.
 */
package com.zalrirel.android.app.base.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.List;

public class DefaultDeviceDatabase extends SQLiteOpenHelper implements DeviceDatabase {
    private static final String TAG = "DefaultDeviceDatabase";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "device.db";

    public DefaultDeviceDatabase(Context context) {
        this(context, DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * The null cursor factory makes queries return default cursors; the name and version are
     * passed in so a different file or schema version can be opened.
     */
    public DefaultDeviceDatabase(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so the device table exists before any
        // query.
        db.execSQL(DefaultDeviceData.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public List<DeviceData> getDeviceDataList() {
        LogExt.d(TAG, "getDeviceDataList()");
        List<DeviceData> deviceDataList = new ArrayList<DeviceData>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(DefaultDeviceData.TABLE_NAME, null, null, null, null, null, null);
            // An empty table returns the empty list here, and the finally block still closes the
            // cursor.
            if (!cursor.moveToFirst()) {
                return deviceDataList;
            }
            do {
                // The query passed a null projection, which returns all columns, so each index is
                // looked up by name rather than assumed.
                String name = cursor.getString(cursor.getColumnIndex(DefaultDeviceData.COLUMN_NAME_NAME));
                String address = cursor.getString(cursor.getColumnIndex(DefaultDeviceData.COLUMN_NAME_ADDRESS));
                String type = cursor.getString(cursor.getColumnIndex(DefaultDeviceData.COLUMN_NAME_TYPE));
                // A stored type string that is not an enum name throws here, and the whole read
                // fails instead of skipping that row.
                deviceDataList.add(new DefaultDeviceData(name, address, type));
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deviceDataList;
    }

    @Override
    public void save(DeviceData deviceData) {
        LogExt.d(TAG, "save(" + deviceData + ")");

        boolean exists = false;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Fetches only the address column for rows matching the address; the row count is all
            // that is needed to pick update or insert.
            cursor = db.query(
                    DefaultDeviceData.TABLE_NAME,

                    new String[]{DefaultDeviceData.COLUMN_NAME_ADDRESS},

                    DefaultDeviceData.COLUMN_NAME_ADDRESS + "=?",
                    new String[]{((DefaultDeviceData)deviceData).mAddress},

                    null, null, null
            );
            if (cursor.getCount() > 0) {
                exists = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Name and type are written in both cases, but the address is added only for an insert.
        // For an update the address is the match key and stays unchanged. Example: saving
        // ("Kitchen", "AA", DEFAULT) inserts row AA; saving ("Hall", "AA", DEFAULT) later renames
        // that same row.
        ContentValues values = new ContentValues();
        values.put(DefaultDeviceData.COLUMN_NAME_NAME, ((DefaultDeviceData)deviceData).mName);
        values.put(DefaultDeviceData.COLUMN_NAME_TYPE, ((DefaultDeviceData)deviceData).mType.toString());
        if (!exists) {
            values.put(DefaultDeviceData.COLUMN_NAME_ADDRESS, ((DefaultDeviceData)deviceData).mAddress);
        }

        if (exists) {
            // update
            getWritableDatabase().update(
                    DefaultDeviceData.TABLE_NAME,

                    values,

                    DefaultDeviceData.COLUMN_NAME_ADDRESS + "=?",
                    new String[]{((DefaultDeviceData)deviceData).mAddress}
            );
        } else {
            // insert
            getWritableDatabase().insert(
                    DefaultDeviceData.TABLE_NAME,
                    null,
                    values
            );
        }
    }

    @Override
    public void delete(DeviceData deviceData) {
        LogExt.d(TAG, "delete(" + deviceData + ")");

        // Deletes the row whose address matches; if no row matches, nothing changes.
        getWritableDatabase().delete(
                DefaultDeviceData.TABLE_NAME,
                DefaultDeviceData.COLUMN_NAME_ADDRESS + "=?",
                new String[] { ((DefaultDeviceData)deviceData).mAddress }
        );
    }
}
