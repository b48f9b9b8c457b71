/*
 * Sends each message to Logcat and, when enabled, to a file through SLF4J backed by Logback,
 * prefixed by mTag built from the component name and version. A ban-all flag or a banned tag hides
 * d and v from Logcat, while i, w and e always reach Logcat. File output at every level needs file
 * logging on and the tag not banned. Turning file logging on deletes the old file and attaches a
 * new file appender to the Logback root logger.
 */
package com.zalrirel.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyLog {

    private static final String TAG = "MyLog";

    private final String mTag;
    private final File mLogFile;
    /**
     * Starts false. mLogger stays null until the first switch-on runs configureLogger, and
     * allowLogToFile checks this flag first, so no log call touches mLogger before then.
     */
    private boolean mLogToFile;
    private Logger mLogger;
    private final boolean mBanAllTag;
    /**
     * A tag may be added more than once. unbanTag removes a single occurrence, so a tag banned
     * twice stays banned after one unban.
     */
    private List<String> mBannedTagList = new ArrayList<>();

    /**
     * Read only in the constructor, so it must be set before the MyLog is constructed; the same
     * holds for LOG_FILE_NAME.
     */
    public static boolean FORCE_EXTERNAL_STORAGE;
    public static String LOG_FILE_NAME = "app.heater.log";

    MyLog(Context context, String componentName,
          String version, boolean banAllTag) {
        if (FORCE_EXTERNAL_STORAGE) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                mLogFile = new File(
                        Environment.getExternalStorageDirectory(),
                        LOG_FILE_NAME);
            } else {
                mLogFile = new File(
                        context.getExternalFilesDir(null), LOG_FILE_NAME);
            }
        } else {
            // The default location is a logs subfolder of the app's internal files directory, for
            // example files/logs/app.heater.log.
            mLogFile = new File(
                    context.getFilesDir(),
                    "logs/" + LOG_FILE_NAME);
        }

        // A null part becomes empty, so component "app" with a null version gives "[app][]".
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (componentName == null) {
            sb.append("");
        } else {
            sb.append(componentName);
        }
        sb.append("][");
        if (version == null) {
            sb.append("");
        } else {
            sb.append(version);
        }
        sb.append("]");
        mTag = sb.toString();
        mBanAllTag = banAllTag;

        // This line goes only to Logcat, and only when ban-all is off, because file logging is
        // still off here.
        d(TAG, "The path of log file is " + mLogFile.getAbsolutePath());
    }

    private void resetLogger() {
        LoggerContext context
                = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset stops and detaches the appenders of the whole Logback context, which closes the
        // old file before clearLog deletes it.
        context.reset();
    }

    private void configureLogger() {
        LoggerContext context
                = (LoggerContext) LoggerFactory.getILoggerFactory();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.start();

        FileAppender<ILoggingEvent> logFileAppender = new FileAppender<>();
        logFileAppender.setContext(context);
        logFileAppender.setFile(mLogFile.getAbsolutePath());
        logFileAppender.setEncoder(encoder);
        logFileAppender.start();

        ch.qos.logback.classic.Logger logbackLogger
                = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger(
                Logger.ROOT_LOGGER_NAME);
        // Attaching to the root logger means every SLF4J logger in this Logback context writes
        // into this file, not only mLogger.
        logbackLogger.addAppender(logFileAppender);

        mLogger = LoggerFactory.getLogger(LogExt.class);
    }

    boolean isLogToFileEnabled() {
        return mLogToFile;
    }

    void logToFile(boolean enabled) {
        // Logged before the flag changes, so switching off still writes this line to the file and
        // switching on does not.
        d(TAG, "logToFile(" + enabled + ")");
        // Only an off-to-on change clears the file. Enabling twice keeps it, while turning off and
        // then on starts a new one.
        if (!mLogToFile && enabled) {
            clearLog();
        }
        mLogToFile = enabled;
    }

    private void clearLog() {
        d(TAG, "clearLog()");
        resetLogger();
        if (mLogFile.exists()) {
            mLogFile.delete();
        }
        configureLogger();
    }

    public void d(String tag, String msg) {
        if (allowLogToFile(tag)) {
            mLogger.debug("{} - [{}]{}", mTag, tag, msg);
        }
        if (!allowLog(tag)) return;
        // d messages appear in Logcat at info level.
        Log.i(mTag, "[" + tag + "]" + msg);
    }

    private boolean allowLogToFile(String tag) {
        if (!mLogToFile || mBannedTagList.contains(tag)) return false;
        return true;
    }

    private boolean allowLog(String tag) {
        if (mBanAllTag || mBannedTagList.contains(tag)) return false;
        return true;
    }

    public void d(String tag, String msg, Throwable tr) {
        if (allowLogToFile(tag)) {
            mLogger.debug("{} - [{}]{}", mTag, tag, msg, tr);
        }
        if (!allowLog(tag)) return;
        Log.i(mTag, "[" + tag + "]" + msg, tr);
    }

    public void v(String tag, String msg) {
        if (allowLogToFile(tag)) {
            mLogger.debug("{} - [{}]{}", mTag, tag, msg);
        }
        if (!allowLog(tag)) return;
        Log.v(mTag, "[" + tag + "]" + msg);
    }

    public void v(String tag, String msg, Throwable tr) {
        if (allowLogToFile(tag)) {
            mLogger.debug("{} - [{}]{}", mTag, tag, msg, tr);
        }
        if (!allowLog(tag)) return;
        Log.v(mTag, "[" + tag + "]" + msg, tr);
    }

    public void i(String tag, String msg) {
        if (allowLogToFile(tag)) {
            mLogger.info("{} - [{}]{}", mTag, tag, msg);
        }
        // i, w and e skip allowLog, so ban-all and banned tags hide them only from the file.
        Log.i(mTag, "[" + tag + "]" + msg);
    }

    public void i(String tag, String msg, Throwable tr) {
        if (allowLogToFile(tag)) {
            mLogger.info("{} - [{}]{}", mTag, tag, msg, tr);
        }
        Log.i(mTag, "[" + tag + "]" + msg, tr);
    }

    public void w(String tag, String msg) {
        if (allowLogToFile(tag)) {
            mLogger.warn("{} - [{}]{}", mTag, tag, msg);
        }
        Log.w(mTag, "[" + tag + "]" + msg);
    }

    public void w(String tag, String msg, Throwable tr) {
        if (allowLogToFile(tag)) {
            mLogger.warn("{} - [{}]{}", mTag, tag, msg, tr);
        }
        Log.w(mTag, "[" + tag + "]" + msg, tr);
    }

    public void e(String tag, String msg) {
        if (allowLogToFile(tag)) {
            mLogger.error("{} - [{}]{}", mTag, tag, msg);
        }
        Log.e(mTag, "[" + tag + "]" + msg);
    }

    public void e(String tag, String msg, Throwable tr) {
        if (allowLogToFile(tag)) {
            mLogger.error("{} - [{}]{}", mTag, tag, msg, tr);
        }
        Log.e(mTag, "[" + tag + "]" + msg, tr);
    }

    public void banTag(String tag) {
        mBannedTagList.add(tag);
    }

    void unbanTag(String tag) {
        mBannedTagList.remove(tag);
    }

    public File getLogFile() {
        return mLogFile;
    }
}
