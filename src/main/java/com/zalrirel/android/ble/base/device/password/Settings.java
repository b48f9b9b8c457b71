/*
 * Keeps password-device settings in one private SharedPreferences file. It holds a flag for the
 * reduced pairing security level, a three-state authentication result, and one cached password per
 * device address, with each address used directly as its key. Every writer uses apply(), so the
 * in-memory value changes at once and the disk write happens in the background. The register and
 * unregister methods let callers watch changes to any of these keys.
 */
package com.zalrirel.android.ble.base.device.password;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * password Settings.
 */
public class Settings {

    /**
     * PREFS_NAME.
     */
    public static final String PREFS_NAME = "password_device_service_settings";

    /**
     * 认证等级降低.
     */
    public static final String KEY_REDUCE_SECURITY_LEVEL = "key.reduce_security_level";

    /**
     * 认证结果.
     */
    public static final String KEY_AUTHENTICATION = "key.authentication";

    /**
     * 检测当前配对方式.
     *
     * @param context 上下文.
     * @return true为降低配对验证等级.
     */
    public static boolean isSecurityLevelReduced(final Context context) {
        // Returns false when the flag has never been written.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_REDUCE_SECURITY_LEVEL, false);
    }

    /**
     * 降低或提高配对验证等级.
     *
     * @param context 上下文.
     * @param reduce  等级.
     */
    public static void setSecurityLevelReduced(final Context context, final boolean reduce) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_REDUCE_SECURITY_LEVEL, reduce).apply();
    }

    /**
     * 获取设备密码.
     *
     * @param context  上下文.
     * @param address 地址.
     * @return 设备密码.
     */
    public static String getDevicePassword(final Context context, final String address) {
        // Returns null when no password is cached for that address; addresses share the key space
        // with the two KEY_ constants.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(address, null);
    }

    /**
     * 缓存设备密码.
     *
     * @param context  上下文.
     * @param address  设备唯一标识.
     * @param password 设备密码.
     */
    public static void saveDevicePassword(final Context context, final String address, final String password) {
        // Passing a null password removes the entry, since SharedPreferences treats putString with
        // null as a removal.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(address, password).apply();
    }

    public static void registerListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener l) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(l);
    }

    public static void unregisterListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener l) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(l);
    }

    /**
     * 获取授权结果.
     *
     * @param context 上下文.
     * @return true 为授权通过, 未设置时为null.
     */
    public static Boolean getAuthentication(final Context context) {
        String v = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_AUTHENTICATION, null);
        // The result is stored as a string so that "never set" can be told apart: a missing entry
        // gives null. parseBoolean turns any stored text other than "true", in any case, into
        // false.
        return v == null ? null : Boolean.parseBoolean(v);
    }

    /**
     * 设置授权结果.
     *
     * @param context 上下文.
     * @param authenticated 是否授权通过.
     */
    public static void setAuthentication(final Context context,final boolean authenticated) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_AUTHENTICATION, Boolean.toString(authenticated)).apply();
    }
}
