/*
 * Describes one stored device as an immutable record: a display name, an address and a type. The
 * address is the row key, since the table's address column is UNIQUE and getId returns it.
 * SQL_CREATE_TABLE builds the schema from the column constants.
 */
package com.zalrirel.android.app.base.service.db;

public class DefaultDeviceData implements DeviceData {
    /**
     * All operands are compile-time constants, so the whole concatenation is a constant and can
     * refer to the column names declared below it.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + DefaultDeviceData.TABLE_NAME + " (" +
            "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            DefaultDeviceData.COLUMN_NAME_NAME + " TEXT NOT NULL," +
            DefaultDeviceData.COLUMN_NAME_ADDRESS + " TEXT NOT NULL UNIQUE," +
            DefaultDeviceData.COLUMN_NAME_TYPE + " TEXT NOT NULL" +
            ")";

    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_ADDRESS = "address";
    public static final String COLUMN_NAME_TYPE = "type";
    public static final String TABLE_NAME = "device";

    public enum DeviceType {
        DEFAULT,
    }

    public final String mName;
    public final String mAddress;
    public final DeviceType mType;

    public DefaultDeviceData(String name, String address, String type) {
        mName = name;
        mAddress = address;
        // The stored type must match an enum constant name exactly, so only "DEFAULT" is accepted;
        // any other string throws IllegalArgumentException and null throws NullPointerException.
        mType = DeviceType.valueOf(type);
    }

    @Override
    public String getId() {
        return mAddress;
    }

    @Override
    public String toString() {
        return "DefaultDeviceData(" + mName + ", " + mAddress + ", " + mType + ")";
    }
}
