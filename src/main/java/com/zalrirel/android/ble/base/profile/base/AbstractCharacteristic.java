/*
 * Base characteristic that holds its owning service and raw bytes; setting a value stores the
 * array and then has the subclass parse it into typed fields.
 */
package com.zalrirel.android.ble.base.profile.base;

public abstract class AbstractCharacteristic implements Characteristic {
    protected Service mService;
    protected byte[] mValue;

    public AbstractCharacteristic() {
    }

    public AbstractCharacteristic(byte[] value) {
        // Runs the subclass parse during construction, before the subclass's own field
        // initializers run.
        setValue(value);
    }

    @Override
    public void init(Service service) {
        mService = service;
    }

    @Override
    public Service getService() {
        return mService;
    }

    @Override
    public byte[] getValue() {
        return mValue;
    }

    @Override
    public void setValue(byte[] value) {
        mValue = value;
        parse();
    }

    protected abstract void parse();

    @Override
    public String toString() {
        return "Characteristic(UUID:" + getUuid() + ")";
    }
}
