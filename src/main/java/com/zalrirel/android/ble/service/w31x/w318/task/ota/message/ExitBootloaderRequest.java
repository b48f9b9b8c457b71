/*
 * Builds the request for command 0x3B, which has no payload. The inherited toBytes frames it with
 * the checksum type given at construction.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

public class ExitBootloaderRequest extends AbstractRequest {

    private final static byte REQUEST_EXIT_BOOTLOADER = (byte) 0x3B;

    private final int mChecksumType;

    public ExitBootloaderRequest(int checksumType) {
        mChecksumType = checksumType;
    }

    @Override
    public byte[] toBytes() {
        return toBytes(REQUEST_EXIT_BOOTLOADER, null, mChecksumType);
    }

}
