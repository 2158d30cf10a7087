/*
 * Reads a JPEG's original capture time from its EXIF data.
 */
package com.weltavia.iqmobile;

import java.io.IOException;

import android.media.ExifInterface;

import org.apache.cordova.camera.ExifHelper;

public class IQImageUtils {
    private static final String LOG_TAG = IQImageUtils.class.getSimpleName();

    public static String getFileOrignalDateTime(String fileExt, String imageLocation) {
        String mOriginalTime = null;
        // Extension match ignores case; any other type, an IOException or a missing tag gives
        // null.
        if (fileExt.equalsIgnoreCase("jpg") || fileExt.equalsIgnoreCase("jpeg")) {
            String exifWriteFile = imageLocation;
            ExifHelper exif = new ExifHelper();
            try {
                // The file's EXIF is read and written back onto the same path before ExifInterface
                // reads DateTimeOriginal from it.
                exif.createInFile(exifWriteFile);
                exif.createOutFile(exifWriteFile);
                exif.writeExifData();
                exif.createInFile(exifWriteFile);
                exif.readExifData();
                mOriginalTime = new ExifInterface(exifWriteFile).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mOriginalTime;
    }
}
