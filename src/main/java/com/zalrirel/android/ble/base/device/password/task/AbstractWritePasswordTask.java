/*
 * Holds the password, and whether it is to be verified or created, for characteristic-write
 * subclasses; setData lets the constructor and later callers replace both together.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;

public abstract class AbstractWritePasswordTask extends AbstractWriteCharacteristicTask {
    public enum WriteType {
        VERIFY, CREATE
    }

    protected WriteType mWriteType;
    protected String mPassword;

    public AbstractWritePasswordTask(WriteType type, String password) {
        setData(type, password);
    }

    public void setData(WriteType type, String password) {
        mWriteType = type;
        mPassword = password;
    }
}
