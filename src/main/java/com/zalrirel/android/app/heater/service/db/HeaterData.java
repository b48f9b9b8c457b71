/*
 * Holds one immutable row of the heater table and the SQL that creates it. The type column stores
 * a DeviceType name, which the constructor turns back with valueOf, so a string naming no constant
 * throws IllegalArgumentException. getId returns the address, which the table marks UNIQUE and
 * HeaterDatabase uses as the key for updates and deletes.
 */
package com.zalrirel.android.app.heater.service.db;

import com.zalrirel.android.app.base.service.db.DeviceData;

public class HeaterData implements DeviceData {

    public enum DeviceType {
        DEFAULT,
        HEATER_2,
        HEATER_3,
    }

    public static final String TABLE_NAME="heater";
    public static final String COLUMN_NAME_NAME="name";
    public static final String COLUMN_NAME_ADDRESS="address";
    public static final String COLUMN_NAME_TYPE="type";
    public static final String COLUMN_NAME_LAST_POWER="last_power";
    /**
     * HeaterDatabase.save stores this flag as 1 or 0, and reading treats any value above 0 as
     * true.
     */
    public static final String COLUMN_NAME_AUTO_CONNECT="auto_conntect";
    public static final String SQL_CREATE_TABLE="CREATE TABLE "+TABLE_NAME+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
        COLUMN_NAME_NAME+" TEXT NOT NULL,"+
        COLUMN_NAME_ADDRESS+" TEXT NOT NULL UNIQUE,"+
        COLUMN_NAME_TYPE+" TEXT NOT NULL,"+
        COLUMN_NAME_LAST_POWER+" INTEGER,"+
        COLUMN_NAME_AUTO_CONNECT+" INTEGER NOT NULL)";

    public final String mName;
    public final String mAddress;
    public final DeviceType mType;
    public final int mLastPower;
    public final boolean mAutoConnect;

    public HeaterData(String name, String address, String type, int lastPower, boolean autoConnect) {
        mName=name;
        mAddress=address;
        mType=DeviceType.valueOf(type);
        mLastPower=lastPower;
        mAutoConnect=autoConnect;
    }

    @Override
    public String getId() {
        return mAddress;
    }

    @Override
    public String toString() {
        return "HeaterData"+"("+mName+", "+mAddress+", "+mType+", "+mLastPower+", "+mAutoConnect+")";
    }
}
