/*
 * Accepts a reply only if its status is RESPONSE_OK and its data is exactly one byte with value 1;
 * otherwise parse returns null.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

public class VerifyFlashResponse extends AbstractResponse {

    @Override
    boolean parseData() {
        return mData.length == 1 && mData[0] == 1;
    }

    public static VerifyFlashResponse parse(byte[] bytes, int headerSize) {
        final VerifyFlashResponse response = new VerifyFlashResponse();
        return response.parseMessageBytes(bytes, headerSize) && response.getValue() == RESPONSE_OK ? response : null;
    }

}
