/*
 * Frames outgoing bootloader commands and checks and unpacks incoming ones. Subclasses call
 * toBytes to build a packet and parseMessageBytes to validate one. Parsing stores the command or
 * status byte and the data, then defers to parseData for subclass decoding. Both sides must use
 * the same checksum type.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

/**
 * One bootloader packet: [0x01][command or status][length LE16][data][checksum LE16][0x17].
 * The checksum covers everything before it; its type comes from the firmware file's header:
 * 0 = 16-bit two's complement of the byte sum, 1 = CRC-16-CCITT.
 */
abstract class AbstractMessage implements IMessage {

    private static final byte START_OF_PACKET = 0x01;
    private static final byte END_OF_PACKET = 0x17;
    private static final int CHECKSUM_TYPE_CRC = 1;
    /**
     * Seven framing bytes: start, value, two length bytes, two checksum bytes and end. For
     * example, 3 data bytes give a 10-byte packet.
     */
    private static final int FRAME_SIZE = 7;

    private byte mValue;
    byte[] mData;

    protected byte[] toBytes(byte command, byte[] payload, int checksumType) {
        final int length = payload == null ? 0 : payload.length;
        final byte[] bytes = new byte[FRAME_SIZE + length];
        bytes[0] = START_OF_PACKET;
        bytes[1] = command;
        // Length is little-endian, low byte first: 300 is written as 0x2C then 0x01.
        bytes[2] = (byte) length;
        bytes[3] = (byte) (length >> 8);
        if (length > 0) System.arraycopy(payload, 0, bytes, 4, length);
        // Covers bytes 0 to 3 + length, so the start byte and header are included.
        final int checksum = checksum(bytes, 4 + length, checksumType);
        bytes[4 + length] = (byte) checksum;
        bytes[5 + length] = (byte) (checksum >> 8);
        bytes[6 + length] = END_OF_PACKET;
        return bytes;
    }

    boolean parseMessageBytes(byte[] bytes, int checksumType) {
        // Checks run in order: size, declared length, delimiters, checksum. Any failure returns
        // false and leaves mValue and mData from the previous parse.
        if (bytes == null || bytes.length < FRAME_SIZE) return false;
        final int length = (bytes[2] & 0xFF) | ((bytes[3] & 0xFF) << 8);
        if (bytes.length != FRAME_SIZE + length) return false;
        if (bytes[0] != START_OF_PACKET || bytes[bytes.length - 1] != END_OF_PACKET) return false;
        final int checksum = (bytes[4 + length] & 0xFF) | ((bytes[5 + length] & 0xFF) << 8);
        if (checksum != checksum(bytes, 4 + length, checksumType)) return false;
        mValue = bytes[1];
        mData = new byte[length];
        System.arraycopy(bytes, 4, mData, 0, length);
        // mData is filled first, so subclasses can read it in parseData.
        return parseData();
    }

    boolean parseData() {
        return true;
    }

    byte getValue() {
        return mValue;
    }

    static int checksum(byte[] bytes, int size, int checksumType) {
        if (checksumType == CHECKSUM_TYPE_CRC) {
            // Bits are taken least significant first, starting from 0xFFFF, and the result is
            // complemented.
            int crc = 0xFFFF;
            for (int i = 0; i < size; i++) {
                int b = bytes[i] & 0xFF;
                for (int bit = 0; bit < 8; bit++, b >>= 1) {
                    crc = ((crc ^ b) & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
                }
            }
            return ~crc & 0xFFFF;
        }
        int sum = 0;
        for (int i = 0; i < size; i++) sum += bytes[i] & 0xFF;
        // Two's complement, so the byte sum plus the checksum is 0 modulo 65536. Bytes summing to
        // 0x0105 give 0xFEFB.
        return (1 + ~sum) & 0xFFFF;
    }

    static String toHexString(byte[] bytes, int from, int to) {
        final StringBuilder builder = new StringBuilder();
        // Two uppercase hex digits per byte with no separators; from is inclusive and to is
        // exclusive.
        for (int i = from; i < to; i++) builder.append(String.format("%02X", bytes[i] & 0xFF));
        return builder.toString();
    }

}
