// Part of the stand-in heaters: the two password slots of a heater (admin and super) and the
// access one link has earned. A write is [command, password bytes...]: 0 verifies, 2 sets.
// Setting the super password needs super access unless none is set yet; setting the admin
// password needs super access. Each answer shows in the feature state bits the app reads.
package com.raldaria.heater.host;

import java.util.Arrays;

class Passwords {

    static final int VERIFY = 0;
    static final int SET = 2;

    private final int mWrongBit;
    private final int mAdminBit;
    private final int mSuperBit;
    byte[] mAdmin;
    byte[] mSuper;
    private int mSession;

    Passwords(int wrongBit, int adminBit, int superBit) {
        mWrongBit = wrongBit;
        mAdminBit = adminBit;
        mSuperBit = superBit;
    }

    /** A new link starts without access. */
    void newLink() {
        mSession = 0;
    }

    int bits() {
        return mSession;
    }

    /** [has a password] as a slot reads. */
    byte[] read(boolean superSlot) {
        return new byte[] {(byte) ((superSlot ? mSuper : mAdmin) != null ? 1 : 0)};
    }

    void write(boolean superSlot, byte[] value) {
        if (value.length < 1) return;
        answer(superSlot, value[0], Arrays.copyOfRange(value, 1, value.length));
    }

    /** Verifies or sets one slot; the result shows in bits(). */
    void answer(boolean superSlot, int command, byte[] password) {
        int slotBit = superSlot ? mSuperBit : mAdminBit;
        mSession &= ~mWrongBit;
        boolean ok;
        if (command == VERIFY) {
            ok = Arrays.equals(superSlot ? mSuper : mAdmin, password);
        } else if (command == SET) {
            boolean hasSuper = (mSession & mSuperBit) != 0;
            ok = hasSuper || (superSlot && mSuper == null);
            if (ok && superSlot) mSuper = password;
            if (ok && !superSlot) mAdmin = password;
        } else {
            ok = false;
        }
        mSession |= ok ? slotBit : mWrongBit;
    }

    boolean hasPassword() {
        return mSuper != null;
    }
}
