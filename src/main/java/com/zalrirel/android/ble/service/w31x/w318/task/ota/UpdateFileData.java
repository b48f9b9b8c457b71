/*
 * Parses a text firmware file into a header and a list of flash rows. parse reads line by line:
 * the first line becomes the Header and every later line becomes a Row. Both parsers use getMsb,
 * which reverses the order of two-digit hex pairs, before reading some fields. FirmwareUpdateTask
 * reads the header's checksum type and silicon values, and each row's array ID, number and data.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class UpdateFileData {

    private static final String TAG = "UpdateFileData";

    private Header mHeader;

    private List<Row> mRowList;

    private UpdateFileData(Header header, List<Row> rowList) {
        mHeader = header;
        mRowList = rowList;
    }

    public static UpdateFileData parse(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        List<Row> rowList = new ArrayList<>();
        Header header = null;
        try {
            String line = null;
            int rowCount = 0;
            while ((line = reader.readLine()) != null) {
                rowCount++;
                if (rowCount == 1) {
                    header = Header.parse(line);
                    continue;
                }
                rowList.add(Row.parse(line));
            }
            // An empty stream yields a null header and an empty row list rather than an exception.
            return new UpdateFileData(header, rowList);
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                LogExt.w(TAG, e.getMessage(), e);
            }
        }
    }

    Header getHeader() {
        return mHeader;
    }

    List<Row> getRowList() {
        return mRowList;
    }

    public static class Header {

        private final String mSiliconId;

        private final String mSiliconRev;

        private final int mChecksumType;

        private Header(String siliconId, String siliconRev, int checksumType) {
            mSiliconId = siliconId;
            mSiliconRev = siliconRev;
            mChecksumType = checksumType;
        }

        private static Header parse(String line) {
            // The whole header line is byte-reversed first: for "AABBCCDDEEFF" the reversed string
            // is "FFEEDDCCBBAA", which gives checksum type 0xFF, revision "EE" and silicon ID
            // "DDCCBBAA".
            String msbString = getMsb(line);
            String siliconId = getSiliconId(msbString);
            String siliconRev = getSiliconRev(msbString);
            int checksumType = getCheckSumType(msbString);
            return new Header(siliconId, siliconRev, checksumType);
        }

        private static String getSiliconId(String msbString) {
            return msbString.substring(4, 12);
        }

        private static String getSiliconRev(String msbString) {
            return msbString.substring(2, 4);
        }

        private static int getCheckSumType(String msbString) {
            return Integer.parseInt(msbString.substring(0, 2), 0x10);
        }

        String getSiliconId() {
            return mSiliconId;
        }

        String getSiliconRev() {
            return mSiliconRev;
        }

        public int getChecksumType() {
            return mChecksumType;
        }
    }

    public static class Row {

        private final int mArrayId;

        private final int mRowNo;

        private final int mDataLength;

        private final int mRowCheckSum;

        private final byte[] mData;

        private Row(int arrayId, int rowNo, int dataLength, int rowCheckSum, byte[] data) {
            mArrayId = arrayId;
            mRowNo = rowNo;
            mDataLength = dataLength;
            mRowCheckSum = rowCheckSum;
            mData = data;
        }

        private static Row parse(String line) {
            StringBuilder sbData = new StringBuilder(line);
            // The first character of the line is dropped, so all offsets below count from the
            // second character.
            sbData.deleteCharAt(0);

            int arrayId = Integer.parseInt(sbData.substring(0, 2), 0x10);
            String rowNoMsbString = getMsb(sbData.substring(2, 6));
            // The four row-number digits are byte-swapped by getMsb, so "3412" becomes "1234", and
            // the bytes 0x34 and 0x12 are passed to Utils.buildUint16 in that order. Because the
            // result is a short, a value with its top bit set becomes negative when widened to the
            // int field.
            short rowNo = Utils.buildUint16((byte) Integer.parseInt(rowNoMsbString.substring(2), 0x10),
                    (byte) Integer.parseInt(rowNoMsbString.substring(0, 2), 0x10));

            // Unlike the row number, the data length is read as four hex digits in the order they
            // appear, so "0080" means 128 bytes.
            int dataLength = Integer.parseInt(sbData.substring(6, 10), 0x10);

            // The checksum is the last two hex digits of the line; line.length() is one more than
            // the length of sbData, which is why the offsets end at line.length() - 1.
            int rowCheckSum = Integer.parseInt(sbData.substring(line.length() - 3, line.length() - 1), 0x10);

            String dataHexString = sbData.substring(10, line.length() - 2);
            byte[] data = new byte[dataLength];
            // Exactly dataLength bytes are decoded, two hex digits each, starting right after the
            // length field; if there are fewer digits than that, substring throws.
            for (int i = 0, j = 0; i < dataLength; i++, j += 2) {
                data[i] = (byte) Integer.parseInt(dataHexString.substring(j, j + 2), 0x10);
            }

            return new Row(arrayId, rowNo, dataLength, rowCheckSum, data);
        }

        public int getArrayId() {
            return mArrayId;
        }

        public int getRowNo() {
            return mRowNo;
        }

        public int getDataLength() {
            return mDataLength;
        }

        public int getRowCheckSum() {
            return mRowCheckSum;
        }

        public byte[] getData() {
            return mData;
        }
    }

    // Reverses the order of the two-character hex byte pairs in the string.
    private static String getMsb(String s) {
        StringBuilder sbMsb = new StringBuilder();
        int index = s.length();
        while (index > 0) {
            sbMsb.append(s.substring(index - 2, index));
            index -= 2;
        }
        return sbMsb.toString();
    }
}
