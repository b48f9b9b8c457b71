/*
 * Parses a reply of exactly four data bytes into a start index and an end index. It is accepted
 * only when the status is RESPONSE_OK and the end index is greater than the start index.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

import com.zalrirel.android.util.Utils;

public class GetFlashSizeResponse extends AbstractResponse {

    private short mStartIndex;
    private short mEndIndex;

    @Override
    boolean parseData() {
        if (mData.length != 4) return false;

        // Each index comes from a byte pair passed to Utils.buildUint16 with the higher-offset
        // byte first: bytes 1,0 for the start and bytes 3,2 for the end.
        mStartIndex = Utils.buildUint16(mData[1], mData[0]);
        mEndIndex = Utils.buildUint16(mData[3], mData[2]);

        // The values compared are signed shorts, so an index with its top bit set counts as
        // negative here.
        return mEndIndex > mStartIndex;
    }

    public static GetFlashSizeResponse parse(byte[] bytes, int headerSize) {
        final GetFlashSizeResponse response = new GetFlashSizeResponse();
        return response.parseMessageBytes(bytes, headerSize) && response.getValue() == RESPONSE_OK ? response : null;
    }

    public short getStartIndex() {
        return mStartIndex;
    }

    public short getEndIndex() {
        return mEndIndex;
    }

}
