// Part of the stand-in heaters of the first and second generation (a device): the OAD target
// behind the identify (f000ffc1) and block (f000ffc2) characteristics. The heater runs an image
// in slot A or B (bit 0 of the image version) and takes a new image only into the other slot:
// a one-byte identify write [slot] is answered with the running image's header when that is the
// slot it runs; a 12-byte header [version, length in 4-byte words, uid] opens the other slot and
// the heater asks for block 0 on the block characteristic. Each block [index LE, 16 bytes] is
// answered with the index of the next block it wants. After the last block it checks the image
// (CRC-16-CCITT of bytes 4.. in bytes 0-1) and restarts on it, reporting the revisions it carries.
package com.raldaria.heater.host;

import android.bluetooth.BluetoothGatt;

import com.zalrirel.android.ble.base.profile.service.oad.BlockCharacteristic;
import com.zalrirel.android.ble.base.profile.service.oad.IdentifyCharacteristic;

import java.util.UUID;

final class StandInOad {

    /** How long the heater takes to answer a write (a block goes to its flash). */
    static final int WRITE_MILLIS = 100;
    private static final int BLOCK_SIZE = 16;

    private final StandInHeater mHeater;
    private int mVersion;
    private int mWords;
    private byte[] mUid;
    private byte[] mImage;
    private int mNextBlock;

    StandInOad(StandInHeater heater, int version, int words, String uid) {
        mHeater = heater;
        mVersion = version;
        mWords = words;
        mUid = StandInHeater.ascii(uid);
    }

    boolean handles(UUID uuid) {
        return IdentifyCharacteristic.sUuid.equals(uuid) || BlockCharacteristic.sUuid.equals(uuid);
    }

    /** A heater that refuses firmware answers each block with an error. */
    int status(UUID uuid) {
        return mHeater.rejectsFirmware() && BlockCharacteristic.sUuid.equals(uuid)
                ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS;
    }

    void write(UUID uuid, byte[] value) {
        if (IdentifyCharacteristic.sUuid.equals(uuid)) {
            identify(value);
        } else if (mImage != null && value.length == 2 + BLOCK_SIZE && le16(value, 0) == mNextBlock) {
            System.arraycopy(value, 2, mImage, mNextBlock * BLOCK_SIZE, BLOCK_SIZE);
            mNextBlock++;
            mHeater.notifyApp(BlockCharacteristic.sUuid, new byte[] {(byte) mNextBlock, (byte) (mNextBlock >> 8)});
            if (mNextBlock * BLOCK_SIZE == mImage.length) finish();
        }
    }

    private void identify(byte[] value) {
        if (value.length == 1) {
            if (value[0] == (mVersion & 1)) mHeater.notifyApp(IdentifyCharacteristic.sUuid, header());
            return;
        }
        if (value.length < 8 || (le16(value, 0) & 1) == (mVersion & 1)) {
            mHeater.notifyApp(IdentifyCharacteristic.sUuid, header()); // refused: what it runs
            return;
        }
        mImage = new byte[le16(value, 2) * 4];
        mNextBlock = 0;
        mHeater.notifyApp(BlockCharacteristic.sUuid, new byte[] {0, 0});
    }

    /** A sound image becomes the running one; either way the heater restarts. */
    private void finish() {
        byte[] image = mImage;
        mImage = null;
        boolean sound = image.length >= BLOCK_SIZE && le16(image, 0) == crc(image, 4, image.length);
        mHeater.restart(() -> {
            if (!sound) return;
            mVersion = le16(image, 4);
            mWords = le16(image, 6);
            mUid = new byte[] {image[8], image[9], image[10], image[11]};
            mHeater.takeRevisions(image);
        });
    }

    private byte[] header() {
        return new byte[] {(byte) mVersion, (byte) (mVersion >> 8), (byte) mWords, (byte) (mWords >> 8),
                mUid[0], mUid[1], mUid[2], mUid[3]};
    }

    char slot() {
        return (mVersion & 1) == 1 ? 'B' : 'A';
    }

    private static int le16(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) | ((bytes[at + 1] & 0xFF) << 8);
    }

    /** CRC-16-CCITT, least significant bit first, start 0xFFFF, result inverted. */
    static int crc(byte[] bytes, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            int x = (crc ^ bytes[i]) & 0xFF;
            x = (x ^ (x << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (x << 8) ^ (x << 3) ^ (x >> 4)) & 0xFFFF;
        }
        return ~crc & 0xFFFF;
    }
}
