/*
 * Persists HeaterData rows in the heater table of device.db through SQLiteOpenHelper.
 * getDeviceDataList reads every row back into HeaterData, save inserts or updates the row for an
 * address, and delete removes it by address. save and delete cast their argument to HeaterData, so
 * any other DeviceData throws ClassCastException.
 */
package com.zalrirel.android.app.heater.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrirel.android.app.base.service.db.DeviceData;
import com.zalrirel.android.app.base.service.db.DeviceDatabase;
import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.List;

public class HeaterDatabase extends SQLiteOpenHelper implements DeviceDatabase {

    private static final String TAG="HeaterDatabase";
    private static final String DATABASE_NAME="device.db";
    private static final int DATABASE_VERSION=2;

    public HeaterDatabase(Context context) {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(HeaterData.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Branches on newVersion, not oldVersion: any upgrade to version 2 drops the table and
        // recreates it empty, discarding every stored heater, and other targets change nothing.
        switch(newVersion) {
        case 2:
            db.execSQL("DROP TABLE IF EXISTS "+HeaterData.TABLE_NAME);
            onCreate(db);
            break;
        default:
            break;
        }
    }

    @Override
    public List<DeviceData> getDeviceDataList() {
        LogExt.d(TAG,"getDeviceDataList()");
        List<DeviceData> deviceDataList=new ArrayList<>();
        Cursor cursor=null;
        try {
            SQLiteDatabase db=getReadableDatabase();
            cursor=db.query(HeaterData.TABLE_NAME,null,null,null,null,null,null);
            // An empty table returns the empty list here, and the finally block still closes the
            // cursor.
            if(!cursor.moveToFirst())
                return deviceDataList;
            do {
                String name=cursor.getString(cursor.getColumnIndex(HeaterData.COLUMN_NAME_NAME));
                String address=cursor.getString(cursor.getColumnIndex(HeaterData.COLUMN_NAME_ADDRESS));
                String type=cursor.getString(cursor.getColumnIndex(HeaterData.COLUMN_NAME_TYPE));
                int lastPower=cursor.getInt(cursor.getColumnIndex(HeaterData.COLUMN_NAME_LAST_POWER));
                boolean autoConnect=cursor.getInt(cursor.getColumnIndex(HeaterData.COLUMN_NAME_AUTO_CONNECT))>0;
                // A type string that names no DeviceType makes this constructor throw, which
                // aborts the whole read after the cursor is closed.
                HeaterData deviceData=new HeaterData(name,address,type,lastPower,autoConnect);
                deviceDataList.add(deviceData);
            } while(cursor.moveToNext());
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return deviceDataList;
    }

    @Override
    public void save(DeviceData deviceData) {
        LogExt.d(TAG,"save("+deviceData+")");
        Cursor cursor=null;
        // Existence is checked first, then an update or an insert follows on the writable
        // database, keeping one row per address.
        boolean isExisting=false;
        try {
            SQLiteDatabase db=getReadableDatabase();
            String address=((HeaterData)deviceData).mAddress;
            cursor=db.query(HeaterData.TABLE_NAME,new String[]{HeaterData.COLUMN_NAME_ADDRESS},
                HeaterData.COLUMN_NAME_ADDRESS+"=?",new String[]{address},null,null,null);
            int count=cursor.getCount();
            isExisting=count>0;
        } finally {
            if(cursor!=null)
                cursor.close();
        }

        ContentValues values=new ContentValues();
        values.put(HeaterData.COLUMN_NAME_NAME,((HeaterData)deviceData).mName);
        values.put(HeaterData.COLUMN_NAME_TYPE,((HeaterData)deviceData).mType.toString());
        values.put(HeaterData.COLUMN_NAME_LAST_POWER,((HeaterData)deviceData).mLastPower);
        values.put(HeaterData.COLUMN_NAME_AUTO_CONNECT,((HeaterData)deviceData).mAutoConnect?1:0);
        // The address is written only on insert; on update it serves as the selection key and
        // stays unchanged.
        if(!isExisting)
            values.put(HeaterData.COLUMN_NAME_ADDRESS,((HeaterData)deviceData).mAddress);

        if(isExisting) {
            getWritableDatabase().update(HeaterData.TABLE_NAME,values,
                HeaterData.COLUMN_NAME_ADDRESS+"=?",new String[]{((HeaterData)deviceData).mAddress});
        } else {
            getWritableDatabase().insert(HeaterData.TABLE_NAME,null,values);
        }
    }

    @Override
    public void delete(DeviceData deviceData) {
        LogExt.d(TAG,"delete("+deviceData+")");
        // Deleting an address that has no row changes nothing.
        getWritableDatabase().delete(HeaterData.TABLE_NAME,
            HeaterData.COLUMN_NAME_ADDRESS+"=?",new String[]{((HeaterData)deviceData).mAddress});
    }
}
