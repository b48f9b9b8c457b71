// Part of the stand-in third-generation heater (a device): its bootloader, which the heater runs
// in OTA mode and reaches through the update characteristic (00060001). Each request is one
// packet [0x01][command][length LE][data][checksum LE][0x17]; each answer is one packet of the
// same form with a status (0 = done) in place of the command. The checksum is the bootloader's
// own type, CRC-16-CCITT (type 1 in a firmware file's header). Its flash holds rows FIRST_ROW to
// LAST_ROW of array 0; the application in it is sound once every row was programmed since the
// bootloader was entered.
package com.raldaria.heater.host;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

final class StandInBootloader {

    static final int SILICON_ID = 0x31800818;
    static final int SILICON_REV = 0x00;
    static final int FIRST_ROW = 0x40;
    static final int LAST_ROW = 0x47;
    private static final int ENTER = 0x38;
    private static final int FLASH_SIZE = 0x32;
    private static final int SEND_ROW = 0x39;
    private static final int VERIFY_ROW = 0x3A;
    private static final int VERIFY_FLASH = 0x31;
    private static final int EXIT = 0x3B;
    private static final int ERROR_CHECKSUM = 0x08;
    private static final int ERROR_ARRAY = 0x09;
    private static final int ERROR_ROW = 0x0A;
    private static final int ERROR_COMMAND = 0x05;

    private final Map<Integer, byte[]> mFlash = new HashMap<>();
    private final Map<Integer, byte[]> mProgrammed = new HashMap<>();

    /** The answer to one request packet; null for exit, which has none. */
    byte[] answer(byte[] packet, boolean rejectsRows) {
        int length = packet.length >= 7 ? (packet[2] & 0xFF) | ((packet[3] & 0xFF) << 8) : -1;
        // A packet that is too short, or whose length field disagrees with its size, also answers
        // ERROR_CHECKSUM here, where a bootloader of this protocol has a separate length error.
        // The start and end bytes are never checked.
        if (length < 0 || packet.length != 7 + length
                || ((packet[4 + length] & 0xFF) | ((packet[5 + length] & 0xFF) << 8)) != StandInOad.crc(packet, 0, 4 + length)) {
            return packet(ERROR_CHECKSUM);
        }
        int command = packet[1] & 0xFF;
        int array = length > 0 ? packet[4] & 0xFF : -1;
        int row = length >= 3 ? (packet[5] & 0xFF) | ((packet[6] & 0xFF) << 8) : -1;
        switch (command) {
            case ENTER:
                mProgrammed.clear();
                return packet(0, (byte) SILICON_ID, (byte) (SILICON_ID >> 8), (byte) (SILICON_ID >> 16),
                        (byte) (SILICON_ID >> 24), (byte) SILICON_REV, (byte) 1, (byte) 0, (byte) 0);
            case FLASH_SIZE:
                if (array != 0) return packet(ERROR_ARRAY);
                return packet(0, (byte) FIRST_ROW, (byte) (FIRST_ROW >> 8), (byte) LAST_ROW, (byte) (LAST_ROW >> 8));
            case SEND_ROW:
                if (array != 0) return packet(ERROR_ARRAY);
                if (rejectsRows || row < FIRST_ROW || row > LAST_ROW) return packet(ERROR_ROW);
                byte[] data = new byte[length - 3];
                System.arraycopy(packet, 7, data, 0, data.length);
                mFlash.put(row, data);
                mProgrammed.put(row, data);
                return packet(0);
            case VERIFY_ROW:
                if (array != 0) return packet(ERROR_ARRAY);
                if (!mFlash.containsKey(row)) return packet(ERROR_ROW);
                int sum = 0;
                for (byte b : mFlash.get(row)) sum += b & 0xFF;
                return packet(0, (byte) -sum);
            case VERIFY_FLASH:
                return packet(0, (byte) (isSound() ? 1 : 0));
            case EXIT:
                return null;
            default:
                // Every other command answers ERROR_COMMAND here, including ones a bootloader of
                // this protocol carries out, such as erasing a row or sending a row's data over
                // several packets.
                return packet(ERROR_COMMAND);
        }
    }

    boolean isSound() {
        return mProgrammed.size() == LAST_ROW - FIRST_ROW + 1;
    }

    /** The application in flash, row after row. */
    byte[] application() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int row = FIRST_ROW; row <= LAST_ROW; row++) all.writeBytes(mFlash.getOrDefault(row, new byte[0]));
        return all.toByteArray();
    }

    private static byte[] packet(int status, byte... data) {
        byte[] packet = new byte[7 + data.length];
        packet[0] = 0x01;
        packet[1] = (byte) status;
        packet[2] = (byte) data.length;
        packet[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, packet, 4, data.length);
        int checksum = StandInOad.crc(packet, 0, 4 + data.length);
        packet[4 + data.length] = (byte) checksum;
        packet[5 + data.length] = (byte) (checksum >> 8);
        packet[6 + data.length] = 0x17;
        return packet;
    }
}
