/*
 * Static helpers that reach the Bluetooth adapter and GATT connection state through the system
 * BluetoothManager, and that scan raw advertising bytes for service UUIDs. parseUUIDs walks
 * length-type-payload records, where each length byte counts the type byte plus its payload.
 * Records of types 0x02 and 0x03 hold 16-bit UUIDs, which are widened into full UUIDs with the
 * Bluetooth base UUID. Records of types 0x06 and 0x07 hold 128-bit UUIDs, which are read as
 * little-endian pairs of longs. All other record types are skipped.
 */
package com.zalrirel.android.ble.base.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.zalrirel.android.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothUtils {
    // check bluetooth adapter state.
    public static boolean isBluetoothEnabled(Context context) {
        // Fetches the adapter again on every call and reports whether it is switched on.
        return getBluetoothAdapter(context).isEnabled();
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        // The BluetoothManager system service is looked up on each call, and nothing is cached.
        BluetoothManager manager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    // check device connection state
    public static boolean isConnected(final Context context, BluetoothDevice device) {
        final int connectionState = getConnectionState(context, device);
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public static int getConnectionState(final Context context, BluetoothDevice device) {
        final BluetoothManager manager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);

        // This queries the GATT profile only; isConnected compares the result with
        // STATE_CONNECTED.
        return manager.getConnectionState(device, BluetoothProfile.GATT);
    }

    public static List<UUID> parseUUIDs(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<UUID>();
        int offset = 0;
        // The loop runs only while index offset+2 exists, so it needs room for the length byte,
        // the type byte and one payload byte. A trailing record shorter than three bytes is never
        // read, and a null array throws NullPointerException here.
        while (offset < (advertisedData.length - 2)) {
            // len counts the type byte plus the payload. Zero is treated as the end of the data,
            // and a length running past the array stops the scan with the UUIDs found so far.
            int len = Utils.toInt(advertisedData[offset++]);
            if (len == 0 || len > advertisedData.length - offset)
                break;

            // The type is read as a signed byte, but the matched codes 0x02 to 0x07 are all
            // positive, so matching is unaffected.
            int type = advertisedData[offset++];
            switch (type) {
                case 0x02:
                case 0x03:
                    // len still includes the type byte. For example, len 5 is the type plus two
                    // UUIDs: 5 becomes 3, then 1, which gives two iterations.
                    while (len > 2) {
                        int uuid16 = Utils.toInt(advertisedData[offset++]);
                        // The low byte comes first. For example, bytes 0x0D 0x18 give 0x180d,
                        // which becomes 0000180d-0000-1000-8000-00805f9b34fb.
                        uuid16 |= (Utils.toInt(advertisedData[offset++]) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb",
                                uuid16)));
                    }
                    break;
                case 0x06:
                case 0x07:
                    // Loop through the advertised 128-bit UUID's.
                    try {
                        // len 17 is the type byte plus one 16-byte UUID. Each pass consumes 16
                        // bytes.
                        while (len > 16) {
                            // The buffer starts at the current offset, and the post-increment
                            // advances offset by one.
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset++, 16)
                                    .order(ByteOrder.LITTLE_ENDIAN);

                            // Little endian: the least significant half comes first.
                            long leastSignificantBits = buffer.getLong();
                            // The first getLong reads the low 64 bits and this second one reads
                            // the high 64 bits.
                            long mostSignificantBits = buffer.getLong();

                            // Add the UUID to the list.
                            uuids.add(new UUID(mostSignificantBits, leastSignificantBits));

                            // Move the offset to read the next uuid.
                            offset += 15;
                            // The offset++ in the wrap call plus the += 15 move offset exactly 16
                            // bytes per UUID.
                            len -= 16;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // An out-of-range wrap is rethrown unchecked, so the caller gets an
                        // exception instead of a partial list.
                        throw new RuntimeException(e);
                    }
                    break;
                default:
                    // The type byte is already consumed, so only the len-1 payload bytes are
                    // skipped.
                    offset += (len - 1);
                    break;
            }
        }

        // The list keeps the UUIDs in the order they appear and is empty when none match.
        return uuids;
    }
}
