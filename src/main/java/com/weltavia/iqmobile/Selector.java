package com.weltavia.iqmobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.plugin.FileViewerPlugin;

import java.io.File;
import java.util.Locale;

/**
 * Lets the user pick an app to open a local file with. The file is shared through the app's
 * FileProvider (authority "<package>.fileprovider") with read permission for the chosen app.
 */
public class Selector {
    private static final String TAG = "Selector";

    private final FileViewerPlugin mPlugin;

    public Selector(FileViewerPlugin plugin) {
        this.mPlugin = plugin;
    }

    /**
     * A null MIME type is taken from the file's extension, and "*&#47;*" when that is unknown.
     */
    public void select(String filePath, String mimeType) {
        Activity activity = mPlugin.cordova.getActivity();
        File file = new File(filePath);
        if (mimeType == null || mimeType.isEmpty()) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
            if (mimeType == null) {
                mimeType = "*/*";
            }
        }
        try {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "Open with");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot open " + filePath, e);
        }
    }
}
