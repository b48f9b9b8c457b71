/*
 * Encodes one UpdateFileData.Row as a command 0x39 request. The array id, the row number and the
 * row data form the payload that goes to the inherited framing.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

import com.zalrirel.android.ble.service.w31x.w318.task.ota.UpdateFileData;

public class SendRowRequest extends AbstractRequest {

    private final static byte REQUEST_SEND_ROW = (byte) 0x39;

    private final UpdateFileData.Row mRow;
    private final int mChecksumType;

    public SendRowRequest(UpdateFileData.Row row, int checksumType) {
        mRow = row;
        mChecksumType = checksumType;
    }

    @Override
    public byte[] toBytes() {
        final byte[] rowData = mRow.getData();
        // The payload is three header bytes plus getDataLength data bytes, so a 64-byte row gives
        // 67 bytes. arraycopy throws if getData is shorter than that length.
        final byte[] rowBytes = new byte[3 + mRow.getDataLength()];//ARRAY_ID:1 + ROW_NO:2
        rowBytes[0] = (byte) mRow.getArrayId();
        // The row number is written low byte first, so row 0x0123 becomes 0x23 then 0x01. Any bits
        // above sixteen are dropped.
        rowBytes[1] = (byte) mRow.getRowNo();
        rowBytes[2] = (byte) (mRow.getRowNo() >> 8);
        System.arraycopy(rowData, 0, rowBytes, 3, mRow.getDataLength());
        return toBytes(REQUEST_SEND_ROW, rowBytes, mChecksumType);
    }

}
