/*
 * Checks a row-verify reply against a checksum computed locally from the row the caller passes to
 * parse. The reply must carry status RESPONSE_OK and one data byte equal to that checksum;
 * otherwise parse returns null.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

import com.zalrirel.android.ble.service.w31x.w318.task.ota.UpdateFileData;

public class VerifyRowResponse extends AbstractResponse {

    private final UpdateFileData.Row mRow;

    /**
     * The constructor is private, so instances are created only through parse, which always
     * supplies the row.
     */
    private VerifyRowResponse(UpdateFileData.Row row) {
        mRow = row;
    }

    @Override
    boolean parseData() {
        if (mData.length != 1) return false;
        // The checksum is the unsigned byte sum of the row checksum, array id, row number and data
        // length. The last two are written low byte first, and the sum is compared after it is cut
        // to a byte.
        byte[] rowBytes = new byte[6];//CHECKSUM:1 + ARRAY_ID:1 + ROW_NO:2 + SIZE:2
        rowBytes[0] = (byte) mRow.getRowCheckSum();
        rowBytes[1] = (byte) mRow.getArrayId();
        rowBytes[2] = (byte) mRow.getRowNo();
        rowBytes[3] = (byte) (mRow.getRowNo() >> 8);
        rowBytes[4] = (byte) mRow.getDataLength();
        rowBytes[5] = (byte) (mRow.getDataLength() >> 8);
        // For example, row checksum 0x10, array 0, row 1 and length 64 give 0x10+0x01+0x40 = 0x51,
        // which must match mData[0].
        return (byte) calculateRowChecksum(rowBytes) == mData[0];
    }

    private static int calculateRowChecksum(byte[] bytes) {
        int value = 0;
        int pos = bytes.length;
        for (; pos > 0x00; pos--) value += (int) bytes[pos - 1] & 0xFF;
        return value;
    }

    public static VerifyRowResponse parse(byte[] bytes, int headerSize, UpdateFileData.Row row) {
        final VerifyRowResponse response = new VerifyRowResponse(row);
        return response.parseMessageBytes(bytes, headerSize) && response.getValue() == RESPONSE_OK ? response : null;
    }

}
