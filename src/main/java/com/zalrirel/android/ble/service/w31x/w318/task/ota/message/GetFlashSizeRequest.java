/*
 * Builds the request for command 0x32. Its one-byte payload is the array id, cut to its low eight
 * bits, and the checksum type goes to the inherited framing.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

public class GetFlashSizeRequest extends AbstractRequest {

    private final static byte REQUEST_GET_FLASH_SIZE = (byte) 0x32;

    private final int mArrayId;
    private final int mChecksumType;

    public GetFlashSizeRequest(int arrayId, int checksumType) {
        mArrayId = arrayId;
        mChecksumType = checksumType;
    }

    @Override
    public byte[] toBytes() {
        final byte[] bytes = new byte[]{(byte) mArrayId};
        return toBytes(REQUEST_GET_FLASH_SIZE, bytes, mChecksumType);
    }

}
