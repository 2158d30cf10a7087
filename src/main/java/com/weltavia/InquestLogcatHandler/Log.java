/*
 * Static logging facade that can send each message to logcat and also append it, with a timestamp,
 * to a per-user text file. File writing is controlled by mIsUserLogcatAppender. That flag is set
 * by createLoggerFile, by SaveLogModeZoneWise, and by SetZoneLoggerModeOnOrOff from preferences
 * saved under the user id. appendLog writes only in the APPZONE app state, and it creates the file
 * the first time it is needed. Each level method tries the file first and then forwards non-null
 * messages to android.util.Log when mLogcatAppender is true.
 */
package com.weltavia.InquestLogcatHandler;

import android.content.SharedPreferences;

import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.Configuration;
import com.weltavia.service.tasks.SetAppState;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
    private static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * Target file, set by createLoggerFile and null until then.
     */
    static File mLogFile;
    private static String USER_LOGEER_ON_OFF_STATUS = "USER_LOGEER_ON_OFF_STATUS";
    /**
     * Gates forwarding to logcat only; it does not affect file writes.
     */
    public static boolean mLogcatAppender = true;
    /**
     * Gates file writes in appendLog and is also read by the crash handler and the log mode task.
     */
    public static boolean mIsUserLogcatAppender = false;

    /**
     * Creates the log folder and file if they are missing and turns user logging on. The flag is
     * set even if creating the file fails.
     */
    public static void createLoggerFile() {

        String dirPath = Configuration.getAppLogFileDirPath();
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String fileName = "android_" + Configuration.getCurrentZoneData().getUserName().replace(".com", ".txt");
        mLogFile = new File(dir.getAbsolutePath(), fileName);
        if (!mLogFile.exists()) {
            try {
                mLogFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mIsUserLogcatAppender = true;
    }

    /**
     * Sets the flag in memory and saves it under the current user's id, so each user keeps a
     * separate setting; commit writes synchronously.
     */
    public static void SaveLogModeZoneWise(boolean pLogMode) {
        mIsUserLogcatAppender = pLogMode;
        SharedPreferences preferences = IQMobile.appMobile.getSharedPreferences(
                USER_LOGEER_ON_OFF_STATUS, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(String.valueOf(AppUser.getCurrentUser().getUserId()), pLogMode);
        editor.commit();

    }

    /**
     * With no log files on disk, logging is off no matter what was saved. Otherwise the saved
     * value for this user is used, defaulting to false.
     */
    public static void SetZoneLoggerModeOnOrOff() {
        File[] logFiles = Configuration.getLogFile();
        if (logFiles == null || logFiles.length == 0) {
            mIsUserLogcatAppender = false;
        } else {
            SharedPreferences preferences = IQMobile.appMobile.getSharedPreferences(
                    USER_LOGEER_ON_OFF_STATUS, 0);
            mIsUserLogcatAppender = preferences.getBoolean(String.valueOf(AppUser.getCurrentUser().getUserId()), false);
        }
    }

    //Info Type
    public static void i(String tag, String string)
    {
        // A null message is still written to the file as "null" but is not sent to logcat.
        appendLog(tag + " : " + string);
        if(mLogcatAppender && string != null)
            android.util.Log.i(tag, string);
    }

    //Debug Type
    public static void d(String tag, String string)
    {
        appendLog(tag + " : " + string);
        if(mLogcatAppender && string != null)
            android.util.Log.d(tag, string);
    }

    //Error Type
    public static void e(String tag, String string)
    {
        appendLog(tag + " : " + string);
        if(mLogcatAppender && string != null)
            android.util.Log.e(tag, string);
    }

    //Error Type
    public static void e(String tag, String string, Throwable tr)
    {
        // The stack trace text comes from getStackTraceString, so it is empty for a null throwable
        // or a network host lookup failure.
        appendLog(tag + " : " + string + "\n" + getStackTraceString(tr));

        // Logcat is used only when both the message and the throwable are non-null.
        if(mLogcatAppender && string != null && tr != null)
            android.util.Log.e(tag, string, tr);
    }

    //Verbose Type
    public static void v(String tag, String string)
    {
        appendLog(tag + " : " + string);

        if(mLogcatAppender && string != null)
            android.util.Log.v(tag, string);
    }

    //Warn Type
    public static void w(String tag, String string)
    {
        appendLog(tag + " : " + string);

        if(mLogcatAppender && string != null)
            android.util.Log.w(tag, string);
    }

    /**
     * Returns "" for null, or when any throwable in the cause chain is an UnknownHostException.
     * For example, an IOException caused by one gives "". Otherwise it returns the full printed
     * trace of tr.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        Throwable t = tr;

        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Synchronized so lines from different threads are not interleaved in the file, and so that
     * createLoggerFile runs only once.
     */
    private static synchronized void appendLog(String text) {

        // Writes only while user logging is on, the app is in the APPZONE state, and the log
        // folder exists.
        if (mIsUserLogcatAppender && SetAppState.APP_STATE == Constants.AppState.APPZONE.getValue()) {

            File appLogFolder = new File(Configuration.getAppLogFileDirPath());
            if (!appLogFolder.exists()) {
                return;
            }
            File[] logFiles = Configuration.getLogFile();
            if (logFiles != null && logFiles.length > 0 && !mIsUserLogcatAppender) {
                return;
            }

            if (mLogFile == null) {
                // createLoggerFile sets mLogFile, so later calls skip this branch.
                createLoggerFile();
            }
            // Produces timestamps with millisecond precision; a new formatter is made for each
            // call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            try {
                // Append mode keeps earlier lines; the file is opened and closed for every line.
                FileWriter fw = new FileWriter(mLogFile, true);
                try {
                    fw.append(sdf.format(new Date()) + " : " + text + NEW_LINE);
                } finally {
                    fw.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
