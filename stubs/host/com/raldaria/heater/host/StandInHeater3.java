// Stand-in for a third-generation heater (a device): as the second generation, but it advertises
// its own config service, offers the OTA service instead of OAD, reports a work mode, keeps the
// Bluetooth control setting in config byte 0 bit 5, and its password slots are 18-byte blobs:
// [0x5A if set, else 0], then 17 bytes it picks for each link. A written password is
// [command, length, password bytes XORed with those 17 bytes], as stubs/native/w318_security.c
// encodes it. Work mode 1 written to 8e0c restarts it in OTA mode: it drops the link, comes back
// with work mode 1 and answers its bootloader (StandInBootloader) on the update characteristic;
// after an exit with a sound application it restarts in work mode 0 on the revisions it carries.
package com.raldaria.heater.host;

import com.zalrirel.android.app.heater.service.Heater3;
import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.WorkModeCharacteristic;
import com.zalrirel.android.ble.service.w31x.w318.profile.ConfigService;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.ota.UpdateCharacteristic;

import java.util.Random;
import java.util.UUID;

public class StandInHeater3 extends StandInHeater2 {

    private static final int SLOT_SIZE = 18;
    private static final int SET_MARK = 0x5A;
    private static final int ROW_MILLIS = 150;

    private final Random mRandom = new Random();
    private final byte[] mLinkBytes = new byte[SLOT_SIZE - 1];
    private final StandInBootloader mBootloader = new StandInBootloader();
    private boolean mOtaMode;

    public StandInHeater3(String address, String name) {
        super(address, name, 8.1f, 3.6f, 3.5f);
    }

    @Override
    public String generation() {
        return "Heater3";
    }

    @Override
    protected UUID advertisedService() {
        return ConfigService.sUuid;
    }

    @Override
    protected Profile profile() {
        return new Heater3.NewHeaterProfile();
    }

    @Override
    protected void onLinkUp() {
        super.onLinkUp();
        mRandom.nextBytes(mLinkBytes);
    }

    @Override
    protected byte[] readPassword(boolean superSlot) {
        byte[] slot = new byte[SLOT_SIZE];
        boolean set = (superSlot ? mPasswords.mSuper : mPasswords.mAdmin) != null;
        slot[0] = (byte) (set ? SET_MARK : 0);
        System.arraycopy(mLinkBytes, 0, slot, 1, mLinkBytes.length);
        return slot;
    }

    @Override
    protected void writePassword(boolean superSlot, byte[] value) {
        if (value.length < 2) return;
        int size = Math.min(value[1] & 0xFF, Math.max(0, value.length - 2));
        byte[] password = new byte[size];
        for (int i = 0; i < size; i++) password[i] = (byte) (value[2 + i] ^ mLinkBytes[i % mLinkBytes.length]);
        mPasswords.answer(superSlot, value[0], password);
    }

    @Override
    protected int workMode() {
        return mOtaMode ? 1 : 0;
    }

    @Override
    protected void writeOther(UUID uuid, byte[] value) {
        if (WorkModeCharacteristic.sUuid.equals(uuid) && value.length == 1 && (value[0] & 1) == 1 && !mOtaMode) {
            restart(() -> mOtaMode = true);
        } else if (UpdateCharacteristic.sUuid.equals(uuid) && mOtaMode) {
            byte[] answer = mBootloader.answer(value, rejectsFirmware());
            if (answer != null) {
                // programming a row takes the bootloader a moment
                mRadio.postDelayed(() -> notifyApp(UpdateCharacteristic.sUuid, answer), ROW_MILLIS);
            } else {
                restart(() -> {
                    if (!mBootloader.isSound()) return;
                    mOtaMode = false;
                    takeRevisions(mBootloader.application());
                });
            }
        } else {
            super.writeOther(uuid, value);
        }
    }

    @Override
    protected String state() {
        return super.state() + "  work mode " + workMode();
    }
}
