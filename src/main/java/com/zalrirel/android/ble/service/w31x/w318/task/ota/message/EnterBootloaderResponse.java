/*
 * Parses a reply that needs status RESPONSE_OK and at least five data bytes, and turns those bytes
 * into two hex strings. parse returns null when either check fails.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

public class EnterBootloaderResponse extends AbstractResponse {

    private String mSiliconId;
    private String mSiliconRev;

    public EnterBootloaderResponse() {

    }

    @Override
    boolean parseData() {
        // A payload shorter than five bytes fails parsing before any hex conversion runs.
        if (mData.length < 5) return false;

        // The first string covers data range 0–4 and the second covers range 4–5.
        mSiliconId = toHexString(mData, 0, 4);
        mSiliconRev = toHexString(mData, 4, 5);

        return true;
    }

    public static EnterBootloaderResponse parse(byte[] bytes, int headerSize) {
        EnterBootloaderResponse response = new EnterBootloaderResponse();
        return response.parseMessageBytes(bytes, headerSize) && response.getValue() == RESPONSE_OK ? response : null;
    }

    public String getSiliconId() {
        return mSiliconId;
    }

    public String getSiliconRev() {
        return mSiliconRev;
    }

}
