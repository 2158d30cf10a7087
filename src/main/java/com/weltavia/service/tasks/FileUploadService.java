/*
 * Prepares a local file and posts it to the current zone's devicedata upload endpoint, reporting
 * the outcome through a SyncQueueExecutionCallback. uploadAppFile picks the file by operation
 * type: a gzipped database copy, a zip of the zone code folder, a zip of the database plus cache
 * folder, or a zip of the log directory. Each builder stores its result in the shared static file
 * field. The file then goes to one of three senders: a hand-built multipart HttpURLConnection post
 * for content and reinitialization, the SyncService client for database refresh, or the
 * AsyncService client, started on the UI thread, for log and database backups. State passes
 * between calls through static fields, so getRequestParamsObject and the cancel branch of
 * sendFileToServer both use whatever file was prepared last.
 */
package com.weltavia.service.tasks;

import android.content.Intent;
import android.net.Uri;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.ProgressDialogFragment;
import com.weltavia.iqmobile.RefreshZoneDataBase;
import com.weltavia.iqmobile.SyncQueueExecutionCallback;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.iqmobile.core.PushService;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.AppzoneConnectRestClient;
import com.weltavia.service.Configuration;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileUploadService {
    public static final String TAG = "FileUploadService";
    /**
     * Last prepared upload file. uploadAppFile sets it to null at the start, and the get*File
     * builders fill it. getRequestParamsObject and the cancel path in sendFileToServer read it
     * later.
     */
    static File file;
    /**
     * Operation type of the most recent uploadAppFile call; -1 until the first call.
     */
    public static int mOperationType = -1;
    /**
     * UploadType query values that getUrl sends only to servers at version 16.6 or later.
     */
    private static String UPLOAD_TYPE_DB = "db";
    private static String UPLOAD_TYPE_CONTENT = "content";
    private static String UPLOAD_TYPE_LOG = "log";
    /**
     * True while a reinitialization upload runs inside sendFileToServer. It bypasses the
     * user-cancel check there and switches progress to a fixed band. The finally block in
     * sendFileToServer resets it.
     */
    static boolean mIsReinitliztionDBAndCacheUploadGoingOn;

    /**
     * Builds the URL first, then the file for the operation type, then hands both to a sender.
     * Database refresh skips the network check and the progress dialog. The four backup and log
     * types need a connection and fail the callback at once when offline. If no file could be
     * built, a toast is shown and the callback is never called.
     */
    public static void uploadAppFile(final SyncQueueExecutionCallback callback, final int operationType) throws FileNotFoundException {
        final String strUrl = getUrl(operationType);

        //save operation type
        mOperationType = operationType;


        String message = "";
        // Cleared so the null check below reflects only the builder run in this call.
        file = null;
        if (operationType == PushService.OPERATION_TYPE_REFRESH_DATABASE) {
            // getDBFile gzips the database as a side effect and sets file.
            if (getDBFile() == null) {
                message = "There is no DB file in device.";
                PushService.showToast(message);
                return;
            }
        } else if (operationType == PushService.OPERATION_TYPE_BACKUP_DEVICE || operationType == PushService.OPERATION_TYPE_BACKUP_DATABASE || operationType == PushService.OPERATION_TYPE_UPLOAD_LOG || operationType == PushService.OPERATION_TYPE_BACKUP_REINITILIZATION) {
            if (!NetworkUtils.isConnected()) {
                // Offline: the callback fails with a null throwable before any file is built.
                callback.onFailed(null);
                return;
            }

            // The content-upload title is the default; database backup and log upload replace it.
            String title = IQMobile.appMobile.getString(R.string.progress_contentupload_title);
            if (operationType == PushService.OPERATION_TYPE_BACKUP_DATABASE) {
                title = IQMobile.appMobile.getString(R.string.progress_databaseupload_title);
            } else if (operationType == PushService.OPERATION_TYPE_UPLOAD_LOG) {
                title = IQMobile.appMobile.getString(R.string.progress_upload_log_title);
            }
            // Reinitialization opens no dialog here; sendFileToServer maps its progress into a
            // fixed band.
            if (operationType != PushService.OPERATION_TYPE_BACKUP_REINITILIZATION) {
                IQUtils.updateProgressMessage(title, "", 0, false, true, IQMobile.appMobile);
            }

            if (operationType == PushService.OPERATION_TYPE_UPLOAD_LOG) {
                if (getLogFile() == null) {
                    message = "There is no log file in device.Please ON the loggin mode from setting page";
                }
            } else if (operationType == PushService.OPERATION_TYPE_BACKUP_DEVICE) {
                if (getContentFile() == null) {
                    message = "There is no content file in device.";
                }
            } else if (operationType == PushService.OPERATION_TYPE_BACKUP_DATABASE) {
                if (getDBFile() == null) {
                    message = "There is no DB file in device.";
                }
            } else if (operationType == PushService.OPERATION_TYPE_BACKUP_REINITILIZATION) {
                // The return value is ignored because the builder already sets the static file
                // field checked next.
                getReinitliztionDBAndCacheFile();
            }
            // No file was built, so the message is shown and the method returns without calling
            // the callback.
            if (file == null) {
                PushService.showToast(message);
                return;
            }
        }

        // Content and reinitialization uploads use the blocking HttpURLConnection sender, database
        // refresh uses SyncService, and log and database backup use AsyncService.
        if (operationType == PushService.OPERATION_TYPE_BACKUP_DEVICE || operationType == PushService.OPERATION_TYPE_BACKUP_REINITILIZATION) {
            fireContentFileUploadRequest(callback, file, strUrl, operationType);
        } else if (operationType == PushService.OPERATION_TYPE_REFRESH_DATABASE) {
            //fire Sync http request for DB upload
            fireSyncHttpDBUploadRequest(callback, file, strUrl, operationType);
        } else {

            //fire Async http request for DB or LOG file upload
            fireAsyncHttLogOrDBUploadRequest(callback, file, strUrl, operationType);
        }

    }

    /**
     * Writes a gzip of the current zone database to appzone.db in the zone temp folder and stores
     * it in file. A File object is always returned, whether or not compression succeeded, so the
     * null checks in uploadAppFile pass whenever this runs.
     */
    public static File getDBFile() {
        IQUtils.gzipFile(Configuration.getCurrentZoneDatabaseFile(), Configuration.getCurrentZoneTempFolder() + "/appzone.db");
        file = new File(Configuration.getCurrentZoneTempFolder() + "/appzone.db");
        return file;
    }

    /**
     * Zips the zone code directory into content.zip in the temp folder. Like getDBFile, it always
     * returns a File object.
     */
    private static File getContentFile() {
        IQUtils.zipFileAtPath(Configuration.getCurrentZoneCodeDir(), Configuration.getCurrentZoneTempFolder() + "/" + "content.zip");
        file = new File(Configuration.getCurrentZoneTempFolder() + "/content.zip");
        return file;
    }

    /**
     * Zips the zone database file and the app cache folder together into reinitiliaztion.zip.
     * makeZip receives the list along with a file count summed over both entries.
     */
    private static File getReinitliztionDBAndCacheFile() {
        File dateFile = new File(Configuration.getCurrentZoneDatabaseFile());
        File cacheFile = new File(Configuration.getCurrentAppZoneCacheFolder());
        List<File> filelist = new ArrayList<File>();
        filelist.add(dateFile);
        filelist.add(cacheFile);

        // File count summed across both entries before zipping, then passed to makeZip.
        int fileCount = 0;
        for (int index = 0; index < filelist.size(); index++) {
            File fileOrFolder = filelist.get(index);
            fileCount += IQUtils.countFilesInDirectory(fileOrFolder);

        }

        IQUtils.makeZip(filelist, Configuration.getCurrentZoneTempFolder() + "/reinitiliaztion.zip", fileCount, true);
        file = new File(Configuration.getCurrentZoneTempFolder() + "/reinitiliaztion.zip");
        return file;
    }

    /**
     * Copies the install log into the log directory, then zips that directory into
     * android_<user>_<yyyy-MM-dd>.zip. If Configuration.getLogFile returns no entries, nothing is
     * zipped. The current value of file is returned instead, which is null when called from
     * uploadAppFile.
     */
    private static File getLogFile() {
        CopyApplicationAppInitilizationFile();
        File log[] = Configuration.getLogFile();
        if (log != null && log.length > 0) {
            Date curDate = new Date();
            // The pattern is all digits, so the locale does not change the text: year, month and
            // day joined by hyphens.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
            // Every ".com" is removed from the user name before it goes into the file name; for
            // example, "user.com" becomes "user".
            String userName = Configuration.getCurrentZoneData().getUserName().replace(".com", "");
            String filename = Configuration.getCurrentZoneTempFolder() + "/" + "android_" + userName + "_" + format.format(curDate) + ".zip";
            IQUtils.zipFileAtPath(Configuration.getAppLogFileDirPath(), filename);
            file = new File(filename);
        }
        return file;
    }

    // copy application log file
    private static void CopyApplicationAppInitilizationFile() {
        // Creates the log directory if missing, then copies the install log into it as
        // AppInstallLog.txt so that the log zip includes it.
        String mobileFilePath = Configuration.getAppLogFileDirPath();

        File mobileLogDir = new File(mobileFilePath);
        if (!mobileLogDir.exists())
            mobileLogDir.mkdirs();


        String appLogFilePath = Configuration.getAppInstallLogFilePath();
        File appLogFile = new File(appLogFilePath);
        if (appLogFile.exists()) {
            IQUtils.copyFile(appLogFilePath, mobileFilePath + "/AppInstallLog" + ".txt");
        }
    }

    /**
     * Builds the relative upload path. sendFileToServer prefixes it with the zone URL; the REST
     * clients are given it unchanged. Servers at version 16.6 or later also get UploadType and the
     * URI-encoded user name. Older servers get only the device, user and session ids.
     */
    private static String getUrl(int operationType) {
        String strUrl = null;

        // Database is the default type. Log upload maps to log, and device backup and
        // reinitialization map to content.
        String uploadType = UPLOAD_TYPE_DB;
        if (operationType == PushService.OPERATION_TYPE_UPLOAD_LOG) {
            uploadType = UPLOAD_TYPE_LOG;
        } else if (operationType == PushService.OPERATION_TYPE_BACKUP_DEVICE || operationType == PushService.OPERATION_TYPE_BACKUP_REINITILIZATION) {
            uploadType = UPLOAD_TYPE_CONTENT;
        }

        if (IQUtils.GetServerVersionAsDouble() >= 16.6) {
            strUrl = "enterprisedesktop/anyconnect/devicedata/upload?DeviceId=" + Configuration.DeviceId + "&UserId=" + AppUser.getCurrentUser().getUserId() + "&UploadType=" + uploadType + "&UserName=" + Uri.encode(Configuration.currentZoneData.getUserName()) + "&sessionId=" + Configuration.getCurrentZoneData().getSession();
        } else {
            strUrl = "enterprisedesktop/anyconnect/devicedata/upload?DeviceId=" + Configuration.DeviceId + "&UserId=" + AppUser.getCurrentUser().getUserId() + "&sessionId=" + Configuration.getCurrentZoneData().getSession();

        }
        return strUrl;
    }

    /**
     * Runs on the calling thread and blocks until sendFileToServer returns. Reinitialization
     * always sends. Device backup sends only while the dialog's upload flag is set; otherwise it
     * stops the service and counts as cancelled. The temp file is then deleted, and the callback
     * fires: completed on the UI thread for success, failed otherwise, and none on cancel.
     */
    private static void fireContentFileUploadRequest(final SyncQueueExecutionCallback callback, final File file, final String strUrl, final int operationType) {
        String status = null;
        if (operationType == PushService.OPERATION_TYPE_BACKUP_REINITILIZATION) {
            // Set before sending, so sendFileToServer skips the user-cancel check and uses the
            // reinitialization progress band.
            mIsReinitliztionDBAndCacheUploadGoingOn = true;
            status = sendFileToServer(file, strUrl);


        } else if (operationType == PushService.OPERATION_TYPE_BACKUP_DEVICE) {

            if (ProgressDialogFragment.mIsFileUploadOperation) {
                status = sendFileToServer(file, strUrl);
            } else {
                file.delete();
                IQMobile.appMobile.stopService(new Intent(IQMobile.appMobile, FileUploadService.class));
                // This is the same status sendFileToServer returns on cancel, so both paths skip
                // the callback below.
                status = "cancelButtonPress";
            }
        }

        //delete the tem file
        file.delete();

        if (status != null && status.equals("cancelButtonPress")) {
            // cancelled by the user, no callback
        } else if (status != null && status.equals("success")) {
            IQMobile.appMobile.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted();
                }
            });

        } else {
            // Covers the "error" status. Unlike onCompleted, this call runs on the current thread
            // rather than the UI thread.
            callback.onFailed(null);
        }
    }

    /**
     * Posts the file through Configuration.AsyncService, starting the request on the UI thread;
     * results arrive in the anonymous handler. Progress updates the dialog until the user clears
     * the upload flag. At that point the request is cancelled, and mIsRequestCancel suppresses the
     * callback in both onSuccess and onFailure.
     */
    private static void fireAsyncHttLogOrDBUploadRequest(final SyncQueueExecutionCallback callback, final File file, final String strUrl, final int operationType) {
        final RequestParams params = getRequestParamsObject();
        params.setForceMultipartEntityContentType(true);

        IQMobile.appMobile.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AppzoneConnectRestClient appzoneConnectRestClient = Configuration.AsyncService;
                appzoneConnectRestClient.post(IQMobile.appMobile, strUrl, params, new AsyncHttpResponseHandler() {
                    // Per-request flag, set once onProgress cancels because the dialog flag was
                    // cleared.
                    boolean mIsRequestCancel = false;

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        // Percent of bytes written; for example, 512 of 2048 bytes gives 25.
                        long progressLong = (int) ((bytesWritten * 1.0 / totalSize) * 100);
                        if (ProgressDialogFragment.mIsFileUploadOperation) {
                            int progress = (int) progressLong;
                            if (progress <= 0) {
                                progress = 0;
                            }
                            IQUtils.updateProgressPercentage(progress, IQMobile.appMobile);
                        } else {
                            mIsRequestCancel = true;
                            appzoneConnectRestClient.cancelRequest();
                        }
                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            // When the user logcat appender is off, a successful upload deletes
                            // the whole app log directory.
                            if (!Log.mIsUserLogcatAppender) {
                                //clear old app log file
                                File file = new File(Configuration.getAppLogFileDirPath());
                                Configuration.deleteDirectory(file);
                            }
                            // Log uploads also empty the install log file.
                            if (operationType == PushService.OPERATION_TYPE_UPLOAD_LOG) {
                                //clear old app install log file content
                                IQUtils.deletFileContent(new File(Configuration.getAppInstallLogFilePath()));

                            }
                            // This file is the method parameter, the temp upload file. The
                            // directory variable above is scoped to the if block.
                            file.delete();
                            /*
                             Do not fire callback when user cancel the operations
							 */
                            if (!mIsRequestCancel) {
                                callback.onCompleted();
                            }

                        } catch (Exception e) {

                            // An exception thrown before onCompleted is only logged, and the
                            // callback does not fire.
                            Log.e(TAG, "Exception", e);
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                        // The temp file is removed on failure too.
                        file.delete();
						/*
						 Do not fire callback when user cancel the operations
						*/
                        if (!mIsRequestCancel) {
                            callback.onFailed(throwable);
                        }

                    }
                });
            }
        });
    }

    /**
     * Posts through Configuration.SyncService with the same multipart parameters. The handler
     * deletes the file and reports success or failure directly, with no cancel handling.
     */
    private static void fireSyncHttpDBUploadRequest(final SyncQueueExecutionCallback callback, final File file, final String strUrl, final int operationType) {
        final RequestParams params = getRequestParamsObject();
        params.setForceMultipartEntityContentType(true);
        Configuration.SyncService.post(IQMobile.appMobile, strUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    file.delete();
                    callback.onCompleted();
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Progress is shown only for servers at version 16.9 or later; on older servers
                // the dialog stays unchanged.
                if (IQUtils.GetServerVersionAsDouble() >= 16.9f) {
                    // Same percentage as the async handler; for example, 3 of 4 MB gives 75.
                    long progressLong = (int) ((bytesWritten * 1.0 / totalSize) * 100);
                    int progress = (int) progressLong;
                    if (progress <= 0) {
                        progress = 0;
                    }
                    IQUtils.updateProgressPercentage(progress, IQMobile.appMobile);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                file.delete();
                callback.onFailed(throwable);
            }
        });
    }


    /**
     * Attaches the static file field, not a parameter, as the Db_file part. If file is null or
     * missing, the params are returned empty, and an open failure is only printed.
     */
    private static RequestParams getRequestParamsObject() {
        RequestParams rp = new RequestParams();
        if (file != null && file.exists()) {
            try {
                // The stream is handed to RequestParams and is not closed here.
                rp.put("Db_file", new FileInputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return rp;
    }

    /**
     * Posts the file as one multipart/form-data part named uploadedfile over a chunked
     * HttpURLConnection. It streams the body in buffers of at most 2048 bytes and updates the
     * progress dialog after each one. The result is "success" on HTTP 200 and "cancelButtonPress"
     * when the user cleared the dialog flag outside a reinitialization. Any other outcome gives
     * "error".
     */
    public static String sendFileToServer(final File file, final String url) {
        final String attachmentName = "uploadedfile";
        int bytesRead, bytesAvailable, bufferSize;
        int minBufSize = 2048;
        String resultMessage = "error";
        long totalBytesReading = 0;

        final String crlf = "\r\n";
        String twoHyphens = "--";
        // Fixed boundary: the opening line is "--*****" and the closing line is "--*****--".
        String boundary = "*****";

        String strUrl = Configuration.getCurrentZoneUrl() + "/" + url;
        // the query string carries the session id, so only the path is logged
        Log.e("url", url.contains("?") ? url.substring(0, url.indexOf('?')) : url);

        long fileSize = file.length();
        FileInputStream FileInputStream = null;
        HttpURLConnection connection = null;
        try {
            FileInputStream = new FileInputStream(file);
            final URL link = new URL(strUrl);
            connection = (HttpURLConnection) link.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Chunked mode streams the body in 1024-byte chunks, so no Content-Length has to be
            // computed first.
            connection.setChunkedStreamingMode(1024);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            final DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + crlf);
            // filename is the File's string form, which is its path as the caller built it.
            String conStr = "Content-Disposition: form-data; name=\"" + attachmentName + "\"" + ";filename=\"" + file + "\"" + crlf;
            Log.i("Connstr", conStr);
            outputStream.writeBytes(conStr);
            // This blank line ends the part headers; the file bytes follow.
            outputStream.writeBytes(crlf);
            bytesAvailable = FileInputStream.available();
            // Buffer size is the smaller of the available bytes and 2048. For example, 500
            // available bytes give a 500-byte buffer, and that array is reused for every later
            // read.
            bufferSize = Math.min(bytesAvailable, minBufSize);
            byte[] buffer = new byte[bufferSize];
            //read file sequentially
            bytesRead = FileInputStream.read(buffer, 0, bufferSize);
            // The loop ends once read returns 0 or -1.
            while (bytesRead > 0) {
                try {
                    try {
                        outputStream.write(buffer, 0, bufferSize);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        return "error";
                    }
                    bytesAvailable = FileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, minBufSize);
                    bytesRead = FileInputStream.read(buffer, 0, bufferSize);
                    totalBytesReading = totalBytesReading + bytesRead;
                    // The cancel check runs after each chunk; a reinitialization upload is never
                    // cancelled here.
                    if (!ProgressDialogFragment.mIsFileUploadOperation && !mIsReinitliztionDBAndCacheUploadGoingOn) {
                        // cancelled by the user: remove the prepared upload file
                        FileUploadService.file.delete();
                        IQMobile.appMobile.stopService(new Intent(IQMobile.appMobile, FileUploadService.class));
                        return "cancelButtonPress";
                    } else {
                        long progressLong;
                        //app cache upload so show diffrent upload progress
                        if (mIsReinitliztionDBAndCacheUploadGoingOn) {
                            int appDBUplaodProgree;
                            // Reinitialization progress fits a fixed band: 15 to 30 when the flag
                            // is set, 5 to 30 otherwise. For example, at half the file, 0.5*15+15
                            // gives 22 and 0.5*25+5 gives 17.
                            if (RefreshZoneDataBase.mIsReinitializeUplaodAnyOperationToServer) {
                                appDBUplaodProgree = (int) ((float) totalBytesReading / fileSize * 15.0f) + 15;
                            } else {
                                appDBUplaodProgree = (int) ((float) totalBytesReading / fileSize * 25.0f) + 5;
                            }
                            progressLong = appDBUplaodProgree;
                        } else {
                            // Ordinary uploads show 0 to 100; for example, 1536 of 2048 bytes
                            // gives 75.
                            progressLong = ((totalBytesReading * 100) / fileSize);
                        }
                        int progress = (int) progressLong;
                        if (progress <= 0) {
                            progress = 0;
                        }
                        IQUtils.updateProgressPercentage(progress, IQMobile.appMobile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "error";
                }
            }

            // The closing boundary ends the multipart body.
            outputStream.writeBytes(crlf);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
            // The request is ended only on this normal path; on every other path the connection
            // is dropped, so the server gets no partial upload.
            FileInputStream.close();
            outputStream.flush();
            outputStream.close();
            // getResponseCode completes the request and reads the status line.
            final int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();
            Log.i("Server Response Code ", "" + serverResponseCode);
            Log.i("Server Response Message", serverResponseMessage);
            String responseStatus;
            // Only exactly 200 counts as success; any other code returns "error".
            if (serverResponseCode == 200) {
                responseStatus = "success";
            } else {
                responseStatus = "error";
            }

            resultMessage = responseStatus;
        } catch (Exception ex) {
            // An exception leaves resultMessage at its initial "error".
            Log.e("Send file Exception", ex.getMessage() + "");
            ex.printStackTrace();
        } finally {
            //resume the default status
            mIsReinitliztionDBAndCacheUploadGoingOn = false;
            // Closing here also covers the early returns inside the loop, which never reach the
            // close on the normal path.
            try {
                if (FileInputStream != null) {
                    FileInputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) {
                // Runs on every path, including the early cancel and error returns.
                connection.disconnect();
            }
        }
        return resultMessage;

    }

}
