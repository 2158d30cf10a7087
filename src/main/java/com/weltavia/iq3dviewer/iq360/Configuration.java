/*
 * Builds paths under the app's external cache directory for camera data, creating the camera
 * folder when it is missing, and saves a JSON object as text to a fixed info file in that folder.
 * A saved file replaces any earlier copy, and a reader joins a file's lines into one string.
 */
package com.weltavia.iq3dviewer.iq360;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class Configuration {
    public static final String TAG = "Configuration";

    /**
     * Set once when the class first loads, so IQMobile.appMobile must already be set by the time
     * any member here is first used.
     */
    public static String _storagePath = IQMobile.appMobile.getExternalCacheDir().getAbsolutePath();

    /**
     * Every call checks for the folder and creates it only if it is missing; mkdir makes just one
     * level, so the cache directory itself must already exist for creation to work.
     */
    public static String getIQ360CameraFolder() {
        String strPath = String.format("%s%s%s",
                _storagePath,
                File.separator,
                "IQ360AcquireImageActivity");

        File file = new File(strPath);
        if (!file.exists()) {
            file.mkdir();
        }

        return strPath;
    }

    public static String getIQ360CameraInfoFile() {
        return String.format("%s%s%s",
                getIQ360CameraFolder(),
                File.separator,
                "theta360.txt");
    }

    /**
     * Lines are joined with no separator, so a file holding "a" and "b" on two lines reads back as
     * "ab". A file that does not exist gives an empty string, and a read error is logged, not
     * thrown, so the caller gets whatever was read before it.
     */
    private static String readFile(File file) throws IOException {
        if (file == null) {
            throw new IOException("File cannot be null");
        }

        StringBuilder text = new StringBuilder();
        String line;
        BufferedReader br;
        try {
            if (file.exists()) {
                br = new BufferedReader(new FileReader(file));

                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }

        return text.toString();
    }

    /**
     * Any failure, including a null jsonObject or a write error, is logged and swallowed, so the
     * caller is never told that the save did not happen.
     */
    public static void saveIQ360Info(JSONObject jsonObject) {
        try {
            writeToFile(jsonObject.toString(), getIQ360CameraInfoFile());
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The old file is deleted and a new one created, so the result holds only data; the finally
     * block closes the writer even when write throws, and the writer uses the platform default
     * charset.
     */
    private static void writeToFile(String data, String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        file.createNewFile();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
        try {
            outputStreamWriter.write(data);
        } finally {
            outputStreamWriter.close();
        }
    }
}
