/*
 * Stores passwords per device in the private preferences file sp.security, keyed by a mac string.
 * storePassword runs the password bytes through the native encodeInternalData and saves the result
 * as unpadded Base64. getStoredPassword undoes only the Base64 step, so callers get the encoded
 * bytes back, not the plain password. The native methods come from the w318_security library,
 * which is loaded when the class is first initialised.
 */
package com.zalroto.app.android.security.w318;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

public class Security {
    private static final String TAG = "Security";

    static {
        // Runs once, at class initialisation; if the library cannot be loaded, the class fails to
        // initialise and none of its methods can be used.
        System.loadLibrary("w318_security");
    }

    private static final String SP_NAME = "sp.security";

    public static native byte[] encodeInternalData(byte[] data);

    /**
     * 根据设备类型编码密码
     *
     * @param data        要编码的密码数据
     * @param deviceType  设备类型
     * @param randomKey   随机秘钥数据
     * @param randomKeyIn randomKey是否内嵌
     * @return 已编码密码数据
     */
    public static native byte[] encodePasswordData(byte[] data, byte deviceType,
                                                   byte[] randomKey, boolean randomKeyIn);

    /**
     * 根据已编码密码数据获取密码类型标识
     *
     * @param secretData 已编码密码数据
     * @return 密码类型标识
     */
    public static native boolean getPasswordFlag(byte[] secretData);

    public static boolean hasStoredPassword(Context context, String mac) {
        SharedPreferences sp =
                context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String base64 = sp.getString(mac, null);
        // A missing key and an empty string both count as no stored password.
        return !TextUtils.isEmpty(base64);
    }

    public static byte[] getStoredPassword(Context context, String mac) {
        LogExt.d(TAG, "getStoredPassword(., " + mac + ")");

        SharedPreferences sp =
                context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String base64 = sp.getString(mac, null);
        LogExt.d(TAG, "base64=" + base64);

        if (TextUtils.isEmpty(base64)) {
            LogExt.d(TAG, "result=null");
            return null;
        }

        // Decodes with the same NO_PADDING flag that storePassword uses, so the stored value turns
        // back into the exact bytes encodeInternalData returned.
        byte[] result = Base64.decode(base64, Base64.NO_PADDING);
        LogExt.d(TAG, "result=" + Utils.toHexString(result));
        return result;
    }

    public static void clearStoredPassword(Context context, String mac) {
        SharedPreferences sp =
                context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once, so a hasStoredPassword call right
        // after this returns false.
        sp.edit().remove(mac).apply();
    }

    public static void storePassword(Context context, String mac, String password) {
        LogExt.d(TAG, "storePassword(., " + mac + ", ***)");

        // getBytes() uses the platform default charset, so a non-ASCII password is encoded as that
        // charset's bytes.
        byte[] encodedPassword = encodeInternalData(password.getBytes());
        LogExt.d(TAG, "encodedPassword=" + Utils.toHexString(encodedPassword));

        String base64 = Base64.encodeToString(encodedPassword, Base64.NO_PADDING);
        LogExt.d(TAG, "base64=" + base64);

        SharedPreferences sp =
                context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Replaces any earlier value for the same mac; apply() writes to disk in the background.
        sp.edit().putString(mac, base64).apply();
    }
}
