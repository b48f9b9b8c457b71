/*
 * Parses short .cyacd texts and builds or parses single bootloader packets, checking field order,
 * byte order and both checksum types. The packets here start with 0x01 and end with 0x17. Between
 * them come a status or command byte, a two-byte little-endian length, the data, and a two-byte
 * little-endian checksum.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.EnterBootloaderRequest;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.EnterBootloaderResponse;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.SendRowResponse;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.VerifyRowResponse;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** How a .cyacd firmware file is read, and the bootloader packets the Heater3 update builds and accepts. */
public class BootloaderFileAndMessagesTest {

    /**
     * These are the checksum type codes as the file header's last byte gives them.
     */
    private static final int SUM = 0;
    private static final int CRC = 1;

    private static UpdateFileData parse(String text) throws IOException {
        return UpdateFileData.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    public void headerIsReadByteReversedAndRowNumbersBigEndian() throws IOException {
        // The header holds silicon id 31 80 08 18, which is read reversed, then revision 00 and
        // checksum type 01. The row holds array 00, row 0102, length 0004, four data bytes and
        // checksum CB, which is 0x100 minus 0x35, the sum of the bytes before it.
        UpdateFileData file = parse("318008180001\n:00010200040A0B0C0DCB\n");
        assertEquals("18088031", file.getHeader().getSiliconId());
        assertEquals("00", file.getHeader().getSiliconRev());
        assertEquals(CRC, file.getHeader().getChecksumType());
        UpdateFileData.Row row = file.getRowList().get(0);
        assertEquals(0x0102, row.getRowNo());
        assertEquals(4, row.getDataLength());
        assertArrayEquals(bytes(0x0A, 0x0B, 0x0C, 0x0D), row.getData());
        assertEquals(0xCB, row.getRowCheckSum());
    }

    @Test
    public void requestsCarryTheFilesChecksumType() {
        // With SUM the checksum is the two's complement of the byte sum. 0x01 + 0x38 = 0x39 gives
        // 0xFFC7, sent low byte first as C7 FF.
        assertArrayEquals(bytes(0x01, 0x38, 0, 0, 0xC7, 0xFF, 0x17), new EnterBootloaderRequest(SUM).toBytes());
        assertArrayEquals(bytes(0x01, 0x38, 0, 0, 0x09, 0xA0, 0x17), new EnterBootloaderRequest(CRC).toBytes());
    }

    @Test
    public void aCorruptedAnswerOrARejectedRowFailsTheUpdate() throws IOException {
        byte[] entered = bytes(0x01, 0, 8, 0, 0x18, 0x08, 0x80, 0x31, 0, 1, 0, 0, 0x61, 0xA4, 0x17);
        EnterBootloaderResponse response = EnterBootloaderResponse.parse(entered, CRC);
        assertEquals("18088031", response.getSiliconId());
        assertEquals("00", response.getSiliconRev());
        // Flipping one bit of the silicon id breaks the CRC, so the parse returns null.
        entered[5] ^= 1;
        assertNull(EnterBootloaderResponse.parse(entered, CRC));

        // Status 0 is accepted with checksum 0xFFFF for a sum of 1. Status 0x0A carries a valid
        // checksum, 0xFFF5, and is refused for its status alone.
        assertNotNull(SendRowResponse.parse(bytes(0x01, 0x00, 0, 0, 0xFF, 0xFF, 0x17), SUM));
        assertNull("row refused", SendRowResponse.parse(bytes(0x01, 0x0A, 0, 0, 0xF5, 0xFF, 0x17), SUM));

        // the bootloader answers a row with the two's complement of its data's sum
        UpdateFileData.Row row = parse("318008180001\n:00010200040A0B0C0DCB\n").getRowList().get(0);
        // The data bytes 0A + 0B + 0C + 0D sum to 0x2E, whose two's complement is 0xD2. The
        // packet's byte sum 0xD4 gives the checksum 0xFF2C.
        assertNotNull(VerifyRowResponse.parse(bytes(0x01, 0, 1, 0, 0xD2, 0x2C, 0xFF, 0x17), SUM, row));
        // 0xD3 with its matching checksum 0xFF2B is a well-formed packet, so the null comes from
        // the row check alone.
        assertNull(VerifyRowResponse.parse(bytes(0x01, 0, 1, 0, 0xD3, 0x2B, 0xFF, 0x17), SUM, row));
    }
}
