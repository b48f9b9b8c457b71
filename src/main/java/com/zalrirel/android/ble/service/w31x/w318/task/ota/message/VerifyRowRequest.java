/*
 * Encodes the command 0x3A request for one row. It carries the row's address and no row data.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

import com.zalrirel.android.ble.service.w31x.w318.task.ota.UpdateFileData;

public class VerifyRowRequest extends AbstractRequest {

    private final static byte REQUEST_VERIFY_ROW = (byte) 0x3A;

    private final UpdateFileData.Row mRow;
    private final int mChecksumType;

    public VerifyRowRequest(UpdateFileData.Row row, int checksumType) {
        mRow = row;
        mChecksumType = checksumType;
    }

    @Override
    public byte[] toBytes() {
        // The three bytes are the array id, then the row number low byte first, the same header
        // SendRowRequest uses. For example, row 5 in array 1 gives 01 05 00.
        byte[] rowBytes = new byte[3];
        rowBytes[0] = (byte) mRow.getArrayId();
        rowBytes[1] = (byte) mRow.getRowNo();
        rowBytes[2] = (byte) (mRow.getRowNo() >> 8);
        return toBytes(REQUEST_VERIFY_ROW, rowBytes, mChecksumType);
    }

}
