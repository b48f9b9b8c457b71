/*
 * Builds the request for command 0x31, which has no payload. The inherited toBytes frames it with
 * the checksum type given at construction.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

public class VerifyFlashRequest extends AbstractRequest {

    private final static byte REQUEST_VERIFY_FLASH = (byte) 0x31;

    private final int mChecksumType;

    public VerifyFlashRequest(int checksumType) {
        mChecksumType = checksumType;
    }

    @Override
    public byte[] toBytes() {
        return toBytes(REQUEST_VERIFY_FLASH, null, mChecksumType);
    }

}
