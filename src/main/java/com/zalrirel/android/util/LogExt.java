/*
 * Static front for one shared MyLog: each logging, tag and file method forwards to it. init
 * records the context, component name, version and ban-all flag, but those values are read only
 * when getLogExt first builds the MyLog. init must therefore run before the first call to take
 * effect.
 */
package com.zalrirel.android.util;

import android.content.Context;

import java.io.File;

/**
 * Log to console and file.
 */
public class LogExt {

    private static MyLog sLogExt;
    private static Context sContext;
    private static String sComponentName;
    private static String sVersion;
    /**
     * Defaults to true, so a MyLog built before init keeps d and v output out of Logcat.
     */
    private static boolean sBanAllTag = true;

    private LogExt() { }

    public static void init(
            Context context, String componentName, String version,
            boolean banAllTag) {
        sContext = context;
        sComponentName = componentName;
        sVersion = version;
        sBanAllTag = banAllTag;
    }

    public static void v(String tag, String msg) {
        getLogExt(sComponentName, sVersion, sBanAllTag).v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        getLogExt(sComponentName, sVersion, sBanAllTag).v(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        getLogExt(sComponentName, sVersion, sBanAllTag).d(tag, msg);
    }

    /**
     * The parameters reach the constructor only on first creation. The lock makes concurrent first
     * calls build a single instance, and later calls return that instance whatever arguments they
     * pass.
     */
    private static MyLog getLogExt(
            String componentName, String version, boolean banAllTag) {
        synchronized (LogExt.class) {
            if (sLogExt == null) {
                sLogExt = new MyLog(
                        sContext, componentName, version, banAllTag);
            }
        }
        return sLogExt;
    }

    public static void d(String tag, String msg, Throwable tr) {
        getLogExt(sComponentName, sVersion, sBanAllTag).d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        getLogExt(sComponentName, sVersion, sBanAllTag).i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        getLogExt(sComponentName, sVersion, sBanAllTag).i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        getLogExt(sComponentName, sVersion, sBanAllTag).w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        getLogExt(sComponentName, sVersion, sBanAllTag).w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        getLogExt(sComponentName, sVersion, sBanAllTag).e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        getLogExt(sComponentName, sVersion, sBanAllTag).e(tag, msg, tr);
    }

    public static void banTag(String tag) {
        getLogExt(sComponentName, sVersion, sBanAllTag).banTag(tag);
    }

    public static void unbanTag(String tag) {
        getLogExt(sComponentName, sVersion, sBanAllTag).unbanTag(tag);
    }

    public static void logToFile(boolean logToFile) {
        // Like the other methods, these create the shared MyLog on first use
        // if no log call has created it yet.
        getLogExt(sComponentName, sVersion, sBanAllTag).logToFile(logToFile);
    }

    public static boolean isLogToFileEnabled() {
        return getLogExt(sComponentName, sVersion, sBanAllTag).isLogToFileEnabled();
    }

    /**
     * The path is fixed when the MyLog is built; changing LOG_FILE_NAME or FORCE_EXTERNAL_STORAGE
     * later does not move it.
     */
    public static File getLogFile() {
        return getLogExt(sComponentName, sVersion, sBanAllTag).getLogFile();
    }
}
