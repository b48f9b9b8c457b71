/*
 * Builds the request for command 0x38, which has no payload. The inherited toBytes frames it with
 * the checksum type given at construction.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

public class EnterBootloaderRequest extends AbstractRequest {

    private final static byte REQUEST_ENTER_BOOTLOADER = (byte) 0x38;

    private final int mChecksumType;

    public EnterBootloaderRequest(int checksumType) {
        mChecksumType = checksumType;
    }

    @Override
    public byte[] toBytes() {
        return toBytes(REQUEST_ENTER_BOOTLOADER, null, mChecksumType);
    }

}
