// Stand-in for a heater (a device, not rebuilt): it advertises its generation's service, accepts
// the app's GATT connection through Robolectric's Bluetooth shadows, offers the services of its
// generation and answers reads, writes and notifications from the state it keeps. Each event
// reaches the app later on the main looper, as a phone's Bluetooth stack delivers it.
package com.raldaria.heater.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.base.profile.base.Service;
import com.zalrirel.android.ble.service.heater.profile.HeaterProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StandInHeater {

    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    private static final int LINK_DELAY_MILLIS = 100;
    private static final int RESTART_MILLIS = 1000;
    private static final Pattern FIRMWARE = Pattern.compile("FW-(\\d+\\.\\d+) SW-(\\d+\\.\\d+)");

    public final String address;
    public final BluetoothDevice device;
    protected final Handler mRadio = new Handler(Looper.getMainLooper());
    protected String mName;
    protected float mHardwareVersion;
    protected float mFirmwareVersion;
    protected float mSoftwareVersion;
    private boolean mNear = true;
    private int mRssi = -55;
    private boolean mRefusesBonding;
    private boolean mRejectsFirmware;
    /** The OAD target, for the generations that are updated by OAD. */
    protected StandInOad mOad;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();
    private final Set<UUID> mNotifying = new HashSet<>();

    protected StandInHeater(String address, String name, float hardware, float firmware, float software) {
        this.address = address;
        mName = name;
        mHardwareVersion = hardware;
        mFirmwareVersion = firmware;
        mSoftwareVersion = software;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** Heater, Heater2 or Heater3. */
    public abstract String generation();

    protected abstract UUID advertisedService();

    /** The services this heater offers: those of its generation's profile. */
    protected abstract Profile profile();

    protected abstract byte[] read(UUID characteristic);

    protected abstract void write(UUID characteristic, byte[] value);

    /** A new link: what the heater grants lasts for one link only. */
    protected void onLinkUp() {
    }

    /** Called each second of the phone's clock while the heater is in range. */
    protected void everySecond() {
    }

    // ---- what the owner can do with the heater ----

    public boolean isNear() {
        return mNear;
    }

    /** Out of range drops the link; back in range it advertises again. */
    public void setNear(boolean near) {
        mNear = near;
        if (!near) dropLink();
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
        if (mGatt != null) shadowOf(mGatt).setRssi(rssi);
    }

    public int getRssi() {
        return mRssi;
    }

    /** A heater that refuses pairing makes the phone's bonding fail. */
    public void setRefusesBonding(boolean refuses) {
        mRefusesBonding = refuses;
    }

    public boolean refusesBonding() {
        return mRefusesBonding;
    }

    /** The heater tips over (or is stood up again) and tells the app, if it is connected. */
    public abstract void setTilted(boolean tilted);

    /** A heater that rejects firmware refuses each block or row of an update. */
    public void setRejectsFirmware(boolean rejects) {
        mRejectsFirmware = rejects;
    }

    public boolean rejectsFirmware() {
        return mRejectsFirmware;
    }

    /** The heater restarts a moment later: the link drops, and it comes back changed. */
    void restart(Runnable change) {
        mRadio.postDelayed(() -> {
            change.run();
            dropLink();
        }, RESTART_MILLIS);
    }

    /** The revisions new firmware carries as text ("FW-3.1 SW-3.3"). */
    void takeRevisions(byte[] firmware) {
        Matcher matcher = FIRMWARE.matcher(new String(firmware, StandardCharsets.ISO_8859_1));
        if (!matcher.find()) return;
        mFirmwareVersion = Float.parseFloat(matcher.group(1));
        mSoftwareVersion = Float.parseFloat(matcher.group(2));
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected() && !shadowOf(mGatt).isClosed();
    }

    public String getName() {
        return mName;
    }

    public String describe() {
        return address + "  " + generation() + "  \"" + mName + "\"  "
                + (mNear ? "near" : "away") + "  " + (isConnected() ? "connected" : "not connected")
                + "  rssi " + mRssi + "  HW " + mHardwareVersion + " FW " + mFirmwareVersion
                + " SW " + mSoftwareVersion + (mOad != null ? " (OAD image " + mOad.slot() + ")" : "")
                + (mRejectsFirmware ? "  rejects firmware" : "") + state();
    }

    protected String state() {
        return "";
    }

    // ---- the radio ----

    /** One advertisement to every LE scan that is running, unless connected or away. */
    void advertise() {
        if (!mNear || isConnected() || !BluetoothAdapter.getDefaultAdapter().isEnabled()) return;
        byte[] record = scanRecord();
        for (BluetoothAdapter.LeScanCallback callback
                : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, mRssi, record);
        }
    }

    void tick() {
        if (mNear) everySecond();
    }

    /** Flags, then the 128-bit service UUID (least significant byte first), then the name. */
    private byte[] scanRecord() {
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        // Unlike a legacy BLE advertisement, which carries at most 31 bytes, this record has no
        // cap: its fixed part is 23 bytes, so any name over 8 UTF-8 bytes makes it longer than a
        // real legacy advertisement could be, and the full name still reaches every scan callback.
        byte[] record = new byte[3 + 18 + 2 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 17;
        record[4] = 0x07;
        long lsb = advertisedService().getLeastSignificantBits();
        long msb = advertisedService().getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            record[5 + i] = (byte) (lsb >>> (8 * i));
            record[13 + i] = (byte) (msb >>> (8 * i));
        }
        record[21] = (byte) (1 + name.length);
        record[22] = 0x09;
        System.arraycopy(name, 0, record, 23, name.length);
        return record;
    }

    /** The link breaks as when the heater goes out of range or Bluetooth goes off. */
    void dropLink() {
        if (isConnected()) shadowOf(mGatt).notifyDisconnection(address);
    }

    // ---- GATT ----

    private void onNewGatt(BluetoothGatt gatt) {
        mGatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        mApp = shadow.getGattCallback();
        mCharacteristics.clear();
        mNotifying.clear();
        for (Service service : services(profile())) {
            BluetoothGattService offered =
                    new BluetoothGattService(service.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : characteristics(service)) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                                | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                // Robolectric answers a read only when the characteristic holds a value
                characteristic.setValue(new byte[0]);
                offered.addCharacteristic(characteristic);
                shadow.allowCharacteristicNotification(characteristic);
                mCharacteristics.put(uuid, characteristic);
            }
            shadow.addDiscoverableService(offered);
        }
        shadow.setGattCallback(new Link(gatt));
        shadow.setRssi(mRssi);
        if (!mNear) return; // no answer: the phone's attempt times out
        mRadio.postDelayed(() -> {
            if (mGatt == gatt && !shadow.isClosed()) {
                onLinkUp();
                shadow.notifyConnection(address);
            }
        }, LINK_DELAY_MILLIS);
    }

    @SuppressWarnings("unchecked")
    private static List<Service> services(Profile profile) {
        return (List<Service>) field(Profile.class, profile, "mServiceList");
    }

    @SuppressWarnings("unchecked")
    private static Set<UUID> characteristics(Service service) {
        return ((Map<UUID, Class<?>>) field(service.getClass(), service, "mCharacteristicClassMap")).keySet();
    }

    /** A hidden field of the owner (static when owner is null), looked up from type upwards; null if none. */
    static Object field(Class<?> type, Object owner, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** Notifies (or indicates) a new value, if the app enabled it. */
    protected void notifyApp(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
        BluetoothGatt gatt = mGatt;
        if (!isConnected() || characteristic == null || !mNotifying.contains(uuid)) return;
        BluetoothGattCallback app = mApp;
        mRadio.post(() -> {
            if (mGatt != gatt || !isConnected()) return;
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        });
    }

    private byte[] answer(UUID uuid) {
        if (HARDWARE_REVISION.equals(uuid)) return ascii("HW-" + mHardwareVersion);
        if (FIRMWARE_REVISION.equals(uuid)) return ascii(firmwarePrefix() + "-" + mFirmwareVersion);
        if (SOFTWARE_REVISION.equals(uuid)) return ascii("SW-" + mSoftwareVersion);
        byte[] value = read(uuid);
        return value == null ? new byte[0] : value;
    }

    /** The firmware revision's prefix is the one the app's heater profile looks for. */
    private static String firmwarePrefix() {
        return (String) field(HeaterProfile.class, null, "HEATER_FIRMWARE_REVISION_PREFIX");
    }

    static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** The heater's end of one link: each event goes on to the app a moment later. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt mLinkGatt;
        private final BluetoothGattCallback mLinkApp = mApp;

        Link(BluetoothGatt gatt) {
            mLinkGatt = gatt;
        }

        private void later(Runnable event) {
            mRadio.post(event);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            later(() -> mLinkApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> mLinkApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = answer(characteristic.getUuid());
            later(() -> {
                characteristic.setValue(value);
                mLinkApp.onCharacteristicRead(gatt, characteristic, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            UUID uuid = characteristic.getUuid();
            if (mGatt == mLinkGatt && mOad != null && mOad.handles(uuid)) {
                int answer = mOad.status(uuid);
                // the heater answers when it has written the block to its flash
                mRadio.postDelayed(() -> {
                    if (mGatt != mLinkGatt) return;
                    characteristic.setValue(value);
                    mLinkApp.onCharacteristicWrite(gatt, characteristic, answer);
                    if (answer == BluetoothGatt.GATT_SUCCESS) mOad.write(uuid, value);
                }, StandInOad.WRITE_MILLIS);
                return;
            }
            later(() -> {
                characteristic.setValue(value);
                mLinkApp.onCharacteristicWrite(gatt, characteristic, status);
            });
            if (mGatt == mLinkGatt) write(uuid, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (value != null && value.length > 0 && value[0] != 0) {
                mNotifying.add(uuid);
            } else {
                mNotifying.remove(uuid);
            }
            later(() -> mLinkApp.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            later(() -> mLinkApp.onReadRemoteRssi(gatt, mRssi, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            later(() -> mLinkApp.onMtuChanged(gatt, mtu, status));
        }
    }
}
