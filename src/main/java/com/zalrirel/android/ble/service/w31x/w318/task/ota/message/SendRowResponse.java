/*
 * Accepts a row-send reply only when parseMessageBytes succeeds and the status equals RESPONSE_OK;
 * otherwise parse returns null.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

public class SendRowResponse extends AbstractResponse {

    public static SendRowResponse parse(byte[] bytes, int headerSize) {
        final SendRowResponse response = new SendRowResponse();
        return response.parseMessageBytes(bytes, headerSize) && response.getValue() == RESPONSE_OK ? response : null;
    }

}
