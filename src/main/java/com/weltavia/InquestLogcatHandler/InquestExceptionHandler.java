/*
 * Builds a crash report for uncaught exceptions and then hands the exception to the handler it
 * wrapped. The report holds the stack trace, the user id and name parsed from the stored app zone
 * session, and the device make, model, OS release and user agent. It goes through Log.i only when
 * user file logging is on. Log.i writes to the log file and may also echo to logcat. Forwarding
 * always happens last, so the earlier handler still runs its usual crash handling after the report
 * is written.
 */
package com.weltavia.InquestLogcatHandler;

import android.os.Build;

import com.weltavia.service.SmartAppStorageService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;

public class InquestExceptionHandler extends CordovaPlugin implements Thread.UncaughtExceptionHandler {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Handler that was installed before this one. It may be null, in which case nothing runs after
     * the report.
     */
    private final Thread.UncaughtExceptionHandler mDefaultOSUncaughtExceptionHandler;


    public InquestExceptionHandler(Thread.UncaughtExceptionHandler pDefaultOSUncaughtExceptionHandler) {
        mDefaultOSUncaughtExceptionHandler = pDefaultOSUncaughtExceptionHandler;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // Prints the whole stack trace, causes included, into an in-memory string.
        exception.printStackTrace(printWriter);
        StringBuilder errorReport = new StringBuilder();
        errorReport.append("\n************ CAUSE OF ERROR ************\n\n");
        errorReport.append(result.toString());

        errorReport.append("\n************ BUILD INFORMATION ***********\n");
        errorReport.append("UserID: ");

        // Any failure in parsing the session, such as a missing "data" or "userid", is caught so
        // the report still gets device information. If "userid" fails, the UserName line is left
        // out.
        try {
            String sessionId = SmartAppStorageService.getAppZoneSession();
            JSONObject json = new JSONObject(sessionId);
            JSONObject currentAppZoneData = json.getJSONObject("data");
            errorReport.append(String.valueOf(currentAppZoneData.getInt("userid")));
            errorReport.append(InquestExceptionHandler.LINE_SEPARATOR);
            errorReport.append("UserName: ");
            errorReport.append(currentAppZoneData.get("username"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        errorReport.append(InquestExceptionHandler.LINE_SEPARATOR).append("\n************ DEVICE INFORMATION ***********\n");
        errorReport.append("Make: ").append(Build.MANUFACTURER).append(LINE_SEPARATOR);
        errorReport.append("Model: ").append(Build.MODEL).append(LINE_SEPARATOR);
        errorReport.append("OS Version: ").append(Build.VERSION.RELEASE).append(LINE_SEPARATOR);

        final String webuserAgent = System.getProperty("http.agent");
        errorReport.append("UserAgent: ").append(webuserAgent).append(InquestExceptionHandler.LINE_SEPARATOR);

        // The report is logged only while user logging is on. Log.i skips logcat for a null
        // message, so an exception without a message logs only to the file there.
        if (Log.mIsUserLogcatAppender)
        {
            Log.i("RUNTIME_EXCEPTION_START", "********************************************");
            Log.i("RunTimeCrash", exception.getMessage());
            Log.i("RunTimeCrash", errorReport.toString());
            Log.i("RUNTIME_EXCEPTION_END", "********************************************");

        }

        // Runs after logging so the report is written before the earlier handler takes over the
        // thread's failure.
        if (mDefaultOSUncaughtExceptionHandler != null) {
            mDefaultOSUncaughtExceptionHandler.uncaughtException(thread, exception);
        }

    }

}
