/*
 * Runs SendFirmwareFileTask against a heater end made of dynamic proxies and checks the first
 * write it makes, which is the image header. Each test builds a task from the identify answer of
 * the running image and passes it to send. It then reads mWritten for the bytes sent and mErrors
 * for the error codes reported. The checks cover picking the image for the slot the heater is not
 * running, refusing an image for the running slot or of the wrong length, and accepting an image
 * of 128 KiB.
 */
package com.zalrirel.android.ble.base.device.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.net.Uri;

import com.zalrirel.android.ble.base.connector.BleConnector;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.service.oad.BlockCharacteristic;
import com.zalrirel.android.ble.base.profile.service.oad.IdentifyCharacteristic;
import com.zalrirel.android.ble.base.profile.service.oad.OadService;
import com.zalrirel.android.ble.service.heater.profile.HeaterProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Which OAD image the app sends a heater, and the image header it offers before the blocks. */
@RunWith(RobolectricTestRunner.class)
public class OadImageTest {

    /**
     * Holds the value of each characteristic the task passes to a call named get, in call order. A
     * test clears it before each send it checks.
     */
    private final List<byte[]> mWritten = new ArrayList<>();
    /**
     * Holds error codes from the task's callback. It is never cleared, so a test expecting none
     * checks the whole list after all its sends.
     */
    private final List<Integer> mErrors = new ArrayList<>();

    /** The device end of SendFirmwareFileTask: the app's assets, the OAD profile, a link that records writes. */
    private final HeaterProfile mProfile = new HeaterProfile();
    private final BluetoothGattService mOad = new BluetoothGattService(OadService.sUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * Both proxies share one handler, so the device and the connector answer with the same
     * context, profile and OAD service.
     */
    private final BleConnector mConnector = proxy(BleConnector.class);
    private final BleDevice mDevice = proxy(BleDevice.class);

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getContext":
                    return RuntimeEnvironment.getApplication();
                case "getProfile":
                    return mProfile;
                case "getConnector":
                    return mConnector;
                case "getService":
                    return mOad;
                case "setCharacteristicNotification":
                    // Enabling notifications always reports success, so the task goes on to write
                    // the descriptor.
                    return true;
                case "get":
                    // args[0] is cast to the Characteristic being sent; its value at the time of
                    // the call is what the tests compare.
                    mWritten.add(((Characteristic) args[0]).getValue());
                    return null;
                default:
                    return null;
            }
        });
    }

    /** The heater's answer to the identify request: the header of the image it runs. */
    private static IdentifyCharacteristic.FirmwareInfo running(int version) {
        IdentifyCharacteristic identify = new IdentifyCharacteristic();
        // The identify value is the version's low byte, then its high byte, then 0x80 and 0, the
        // same layout as the first four header bytes the task writes.
        identify.setValue(new byte[] {(byte) version, (byte) (version >> 8), (byte) 0x80, 0});
        return identify.parseNotification();
    }

    /** Once block notifications are on, the task loads the image, then offers its header. */
    private void send(SendFirmwareFileTask task) {
        task.init(mDevice, new Task.Callback() {
            @Override
            public void onDone() {
            }

            @Override
            public void onError(int reason) {
                mErrors.add(reason);
            }
        }, null);
        task.execute();
        // Without this call the task keeps waiting and writes nothing.
        task.onDone(); // the notification's descriptor was written
    }

    public OadImageTest() {
        // Gives the OAD service a block characteristic that can notify and carries a client
        // configuration descriptor, which the task needs to turn notifications on. Field
        // initializers have already run, so mOad exists here.
        BluetoothGattCharacteristic block = new BluetoothGattCharacteristic(BlockCharacteristic.sUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        block.addDescriptor(new BluetoothGattDescriptor(Characteristic.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        mOad.addCharacteristic(block);
    }

    @Test
    public void aHeaterGetsTheImageForItsOtherSlot() {
        // Each entry holds an asset name, the four-character id expected in the header, and the
        // image version.
        String[][] images = {{"W312_v3.3_HW3.1_20161125", "W312", "0x0330"}, {"W311-02-H5.0_v4.1_20210322", "W311", "0x0410"}};
        for (String[] image : images) {
            for (int slot = 0; slot < 2; slot++) {
                // Cleared on each pass so that get(0) is the first write of this send.
                mWritten.clear();
                send(new SendFirmwareFileTask(running(0x0300 | slot), image[0]));
                // Bit 0 of the version marks the slot. For the W312 image, running 0x0300 (slot 0)
                // gets 0x0330 | 1 = 0x0331, and running 0x0301 gets 0x0330.
                int version = Integer.decode(image[2]) | (1 - slot);
                byte[] uid = image[1].getBytes();
                // The expected 12 bytes: the version low byte first, then 0x80 and 0, the first
                // four characters of the id, then four zeros.
                assertArrayEquals(image[0] + " for slot " + slot, new byte[] {(byte) version, (byte) (version >> 8), (byte) 0x80, 0,
                        uid[0], uid[1], uid[2], uid[3], 0, 0, 0, 0}, mWritten.get(0));
            }
        }
        assertEquals(new ArrayList<Integer>(), mErrors);
    }

    @Test
    public void anImageForTheRunningSlotOrOfAnotherLengthIsNotSent() throws IOException {
        byte[] imageB;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("W312_v3.3_HW3.1_20161125B.bin")) {
            imageB = in.readAllBytes();
        }
        File file = File.createTempFile("image", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), imageB);
        // Running 0x0321 is the B slot, the same slot imageB is built for, so the image is
        // refused.
        send(new SendFirmwareFileTask(running(0x0321), Uri.fromFile(file)));
        // The copy is 16 bytes shorter than the image, so it is refused even though the running
        // 0x0320 is the other slot.
        Files.write(file.toPath(), Arrays.copyOf(imageB, imageB.length - 16));
        send(new SendFirmwareFileTask(running(0x0320), Uri.fromFile(file)));
        // Both refusals report the same code, and nothing is written.
        assertEquals(Arrays.asList(100018, 100018), mErrors);
        assertEquals(0, mWritten.size());
    }

    @Test
    public void anImageOf128KiBOrMoreIsSent() throws IOException {
        // 0x8000 words of four bytes each is 131072 bytes, exactly 128 KiB.
        byte[] image = new byte[0x8000 * 4];
        image[4] = 0x21; // version 0x0321, the B slot
        image[5] = 0x03;
        image[7] = (byte) 0x80; // 0x8000 words
        File file = File.createTempFile("image", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), image);
        send(new SendFirmwareFileTask(running(0x0320), Uri.fromFile(file)));
        assertEquals(new ArrayList<Integer>(), mErrors);
        // The header written is the image's own bytes 4 to 7 (the version and the word count),
        // followed by eight zeros.
        assertArrayEquals(new byte[] {0x21, 0x03, 0, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0}, mWritten.get(0));
    }
}
