/*
 * Static helpers shared across the app: string emptiness checks, lenient JSON parsing, alert,
 * progress and toast UI, UTC and local time formatting, whole-file text read and write, display
 * measurements, and values read from the active zone and the stored zone session. Several methods
 * read the static LiveLink.liveLinkCtx and the Configuration singleton state, so those must be set
 * up before such helpers are called. Session helpers parse the stored session JSON on every call
 * rather than caching it, and they report any parsing failure as null or 0 instead of throwing.
 */
package com.weltavia.livelink.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.weltavia.livelink.Configuration;
import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.R;
import com.weltavia.livelink.data.model.ZoneInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Pattern meant for getCurrentUTCTime; it carries day and month names, so the output depends
     * on the locale the formatter is built with.
     */
    public static final String DATE_FORMAT_1 = "EEE, d MMM yyyy HH:mm:ss";
    /**
     * Matches a name made of non-whitespace characters that ends in a dot plus jpg, png, gif or
     * bmp, with the extension case-insensitive: "photo.JPG" matches, "photo.jpeg" does not.
     */
    private static final String IMAGE_PATTERN =
            "([^\\s]+(\\.(?i)(jpg|png|gif|bmp))$)";

    /**
     * Does not trim, so "  " counts as non-empty here; use empty() to treat whitespace-only text
     * as empty.
     */
    public static boolean isNotNullOrEmpty(String input) {
        if (input != null && !input.isEmpty()) {
            return true;
        } else return false;
    }

    public static boolean isNullOrEmpty(String input) {
        if (input == null || input.isEmpty()) {
            return true;
        } else return false;
    }

    /**
     * Returns null for null, whitespace-only or malformed input, so callers must null-check rather
     * than expect an exception.
     */
    public static JSONObject toJsonData(String dataString) {
        JSONObject jsonData = null;
        try {
            if (dataString != null && dataString.trim().length() > 0) {
                jsonData = new JSONObject(dataString);
            }
        } catch (JSONException e) {
            // invalid JSON yields null
        }
        return jsonData;
    }

    public static boolean isTablet() {
        // Reads a boolean resource through the static app context, which must already be set.
        return LiveLink.liveLinkCtx.getResources().getBoolean(R.bool.isTablet);
    }

    public static void showNeedPermissionMessage(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getResources().getString(R.string.permissions_denied_title));
        alertDialogBuilder.setMessage(context.getResources().getString(R.string.permissions_denied_msg));
        // Not cancelable, so the dialog closes only through the Ok button.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    public static void showAlert(Context context, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Same non-cancelable one-button dialog, titled with the app name and showing the given
        // message.
        alertDialogBuilder.setTitle(context.getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    public static long getCurrentDateTime() {
        return System.currentTimeMillis();
    }


    /**
     * Always formats in UTC with English day and month names, whatever the device zone and
     * language, so that every receiver reads it back. A new SimpleDateFormat is built per call
     * because instances are not thread-safe.
     */
    public static String getCurrentUTCTime(long dateTime, String dateFormat) {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(dateTime);
        return format.format(date);
    }

    public static String getCurrentTime(long dateTime, String dateFormat) {
        // Unlike getCurrentUTCTime, this uses the device's default zone and locale, so the same
        // instant formats differently across devices.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        Date date = new Date(dateTime);
        return format.format(date);
    }

    /**
     * The dialog is returned unshown; the caller must call show() and later dismiss() it, since
     * back presses cannot cancel it.
     */
    public static ProgressDialog getProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public static void showToast(String msg) {
        // Long-duration toast shown through the static app context, so it needs no activity.
        Toast.makeText(LiveLink.liveLinkCtx, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Fetch text content from a file
     *
     * @param aFile The text file to read
     * @return The text file's content.
     */
    public static String readFile(File aFile) throws IOException {
        if (aFile == null) {
            throw new IOException("File cannot be null");
        }

        StringBuilder contents = new StringBuilder();
        // A file that does not exist leaves the builder untouched, so the result is "" rather than
        // an exception.
        readFile(contents, aFile);

        return contents.toString();
    }

    /**
     * Fetch text from a file and place it in a StringBuilder
     *
     * @param content content of file
     * @param aFile   The text file to read
     * @throws IOException if an error occurs
     */

    private static void readFile(StringBuilder content, File aFile) throws IOException {
        if (aFile.exists()) {
            BufferedReader input = new BufferedReader(new FileReader(aFile));
            try {
                String line = null;    //not declared within while loop
                // readLine strips line terminators and nothing re-adds them, so lines "a" and "b"
                // come back as "ab".
                while ((line = input.readLine()) != null) {
                    content.append(line);
                }
            } finally {
                // Closing in finally releases the file handle even when a read throws.
                input.close();
            }
        }
    }


    /**
     * Write a String to disk
     *
     * @param contents data to be written
     * @param filepath destination file
     */
    public static void writeToFile(String contents, String filepath) throws IOException {
        File mFile = new File(filepath);
        // Deleting and recreating makes the write replace any previous content instead of
        // appending to it.
        if (mFile.exists()) {
            mFile.delete();
        }
        mFile.createNewFile();

        // The writer uses the platform default charset.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(mFile));
        try {
            outputStreamWriter.write(contents);
        } finally {
            // close() flushes buffered characters; without it the file could stay empty or
            // partial.
            outputStreamWriter.close();
        }
    }

    /**
     * Trims first, so null, "" and "   " all return true.
     */
    public static boolean empty(String value) {
        if (value == null) return true;
        if (value.trim().isEmpty()) return true;
        return false;
    }

    public static boolean isCurrentUser(String uniqueId) {
        // Compares case-insensitively against the logged-in user's id; uniqueId must be non-null
        // and logged-in user info must be available.
        return uniqueId.equalsIgnoreCase(Configuration.getLoggedInUserInfo().getUniqueId());

    }

    public static boolean validateImgPattern(String imgFileName) {
        Pattern pattern = Pattern.compile(IMAGE_PATTERN);
        // Whitespace is stripped before matching, so "my photo.png" is tested as "myphoto.png" and
        // matches; the pattern is recompiled on every call.
        Matcher matcher = pattern.matcher(imgFileName.replaceAll("\\s+", ""));
        return matcher.matches();
    }

    public static double getDeviceDiagonalInches() {
        // Uses the system display metrics rather than the app context, so it needs no prior setup.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Pixels divided by dots per inch gives physical inches per axis, and the diagonal follows
        // by Pythagoras: 1080x1920 at 420 dpi gives about 2.57 by 4.57 inches, so about 5.24.
        float yInches = (dm.heightPixels / dm.ydpi);
        float xInches = (dm.widthPixels / dm.xdpi);
        return Math.sqrt(xInches * xInches + yInches * yInches);
    }

    public static double getDeviceDensity() {
        DisplayMetrics dm = LiveLink.liveLinkCtx.getResources().getDisplayMetrics();
        // Scale factor relative to the 160 dpi baseline, where 1.0 is the baseline and 2.0 means
        // twice as many pixels per dp.
        return dm.density;
    }

    public static WindowManager.LayoutParams getLayoutParams(Dialog d) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the window's current attributes keeps its other settings, and only size and
        // gravity are overridden; the caller must apply the result to the window for it to take
        // effect.
        lp.copyFrom(d.getWindow().getAttributes());

        // Set the width and height params
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Gravity
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    public static double GetServerVersionAsDouble() {
        ZoneInfo zoneInfo = Configuration.getActiveZoneInfo();
        if (zoneInfo != null) {
            // keep the first separator, drop the later ones so the version parses as a double
            String strDoubleVersion = zoneInfo.getVersion().replaceAll("[^\\d.]", "");
            strDoubleVersion = strDoubleVersion.substring(0, 3) + strDoubleVersion
                    .substring(3, strDoubleVersion.length()).replaceAll("[^0-9a-zA-Z\\s]", "");
            return Double.parseDouble(strDoubleVersion);
        } else {
            // No active zone is reported as version 0.
            return 0;
        }
    }

    public static long getCurrentUTCLong() {
        // Epoch milliseconds do not depend on the calendar's zone, so this gives the same value as
        // System.currentTimeMillis.
        Calendar currentUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return currentUTC.getTimeInMillis();
    }

    public static String getProjectPlanType() {
        try {
            String session = Configuration.getAppZoneSession(LiveLink.liveLinkCtx);
            JSONObject jSession = new JSONObject(session);
            // Expects a top-level "data" object with an int "plan"; a missing "data" yields null
            // from optJSONObject, and the resulting exception is caught below, so the method
            // returns null.
            JSONObject jData = jSession.optJSONObject("data");
            int planType = jData.getInt("plan");
            // The int is mapped to the enum and then to the value returned.
            return LiveLinkConstants.ProjectPlanType.fromPlanType(LiveLinkConstants.ProjectPlanType.fromInt(planType));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static long getProjectId() {
        try {
            String session = Configuration.getAppZoneSession(LiveLink.liveLinkCtx);
            JSONObject jSession = new JSONObject(session);
            JSONObject jData = jSession.optJSONObject("data");
            // "projectId" holds a JSON string that is parsed a second time: data.projectId =
            // "{\"Id\":42}" returns 42.
            String projectId = jData.getString("projectId");
            JSONObject jProjectId = new JSONObject(projectId);
            return jProjectId.getLong("Id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any parse or lookup failure returns 0, so 0 must be read as an unknown project.
        return 0;
    }

    public static void showToastMsg(String msg){
        // Restyles the default toast view with a tinted rounded background and white message text.
        Toast toast = Toast.makeText(LiveLink.liveLinkCtx, msg, Toast.LENGTH_LONG);

        View view = toast.getView();
        view.setBackground(LiveLink.liveLinkCtx.getResources().getDrawable(R.drawable.btn_rounded_corner));
        view.setBackgroundTintList(ColorStateList.valueOf(LiveLink.liveLinkCtx.getResources().getColor(R.color.background_mask_color_on_mute)));

        TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
        // getDimension already returns pixels, so the size is set in PX units to avoid scaling it
        // a second time.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveLink.liveLinkCtx.getResources().getDimension(R.dimen.chat_text_size));
        text.setTextColor(Color.WHITE);

        toast.show();
    }
}
