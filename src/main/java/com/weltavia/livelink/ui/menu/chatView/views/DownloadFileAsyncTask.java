/*
 * Runs a file copy on a background thread and reports back on the main thread. doInBackground
 * builds a destination path under Downloads, checks that it stays inside that directory and
 * streams the attachment into it; onPostExecute then hands the message to the listener.
 */
package com.weltavia.livelink.ui.menu.chatView.views;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.ui.menu.chatView.ChatViewPresenter;
import com.weltavia.livelink.ui.menu.chatView.models.ChatMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies an attachment's inputStream into the public Downloads directory, named by the message's
 * stream name. It returns the message on success and on failure, so the listener always clears
 * the progress bars; a failed copy deletes the partial file first.
 */
public class DownloadFileAsyncTask extends AsyncTask<ChatViewPresenter.AttachmentObject, Void, ChatMessage> {

    private OnTaskCompleted listener;
    public static final String TAG = DownloadFileAsyncTask.class.getSimpleName();

    public DownloadFileAsyncTask(OnTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected ChatMessage doInBackground(ChatViewPresenter.AttachmentObject... attachmentObjects) {
        // Only the first argument is read; calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException.
        ChatViewPresenter.AttachmentObject attachmentObject = attachmentObjects[0];
        File dest;
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (attachmentObject.chatMessage.chatInfo.getType() == LiveLinkConstants.ChatTypes.SCREENCAPTURE.getValue()) {
            dest = new File(downloadsDir
                    + File.separator + attachmentObject.chatMessage.chatInfo.getStreamName());
        } else {
            dest = new File(downloadsDir
                    + File.separator + attachmentObject.chatMessage.chatInfo.getStreamName());
        }
        // Closing the streams may fail as well
        try {
            FileOutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                Log.d("DownloadImage", "Reading and writing file");
                int read = 0;
                inputStream = attachmentObject.inputStream;
                // The check runs before the output file is opened: a stream name such as ../x
                // resolves to the parent of Downloads, fails the check, and no file is created or
                // truncated.
                if (!isInsideDirectory(downloadsDir, dest)) {
                    throw new IOException("File name resolves outside the downloads directory");
                }
                outputStream = new FileOutputStream(dest);
                while ((read = inputStream.read()) != -1) {
                    outputStream.write(read);
                }
                return attachmentObject.chatMessage;
            } catch (IOException e) {
                Log.d("DownloadImage", e.toString());
                // outputStream is non-null only once the file has been opened, so a failed path
                // check never deletes an existing file, while a failed copy removes the partial
                // one.
                if (outputStream != null) {
                    dest.delete();
                }
                return attachmentObject.chatMessage;
            } finally {
                // A failing close escapes to the outer catch, which logs it and still returns the
                // same message.
                if(inputStream != null) {
                    inputStream.close();
                }
                if(outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            Log.d("DownloadImage", e.toString());
            return attachmentObject.chatMessage;
        }
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        // The trailing separator stops a sibling path such as Downloads2/x from matching the
        // prefix Downloads/; the directory itself lacks that separator and does not match either.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    @Override
    protected void onPostExecute(ChatMessage message) {
        super.onPostExecute(message);
        Log.d(TAG, "Download success: " + message);
        // Runs on the main thread; listener must be non-null, since it is called without a check.
        listener.onTaskCompleted(message);
    }
}
