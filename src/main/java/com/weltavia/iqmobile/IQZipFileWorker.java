package com.weltavia.iqmobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.settings.SettingsActivity;
import com.weltavia.service.Configuration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * WorkManager worker. It copies the given paths into IQBackupFolder in the current zone temp
 * folder and zips that folder to IQBackupFolder.zip next to it.
 */
public class IQZipFileWorker extends Worker{

    public static final String TAG = IQZipFileWorker.class.getSimpleName();
    private IQZipCallBackHandler zipCallBackHandler;

    public IQZipFileWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Overridden method that does the actual work of zipping up the files & folders
     */
    @Override
    public ListenableWorker.Result doWork() {

        // The key must match the one written in initIQZipFileWorker.
        String[] filePathList = getInputData().getStringArray("filesToBeZipped");
        if (filePathList != null){
            zipFilesToBackupFolder(filePathList);
        }

        // Reports failure when the input was missing or no zip file was produced.
        if (filePathList == null || !new File(Configuration.getCurrentZoneTempFolder() + "/IQBackupFolder.zip").exists()) {
            return ListenableWorker.Result.failure();
        }
        return ListenableWorker.Result.success(getOutPutData());
    }

    /**
     * Output data reporting the status and the path of the zip file
     */
    private Data getOutPutData(){
        // Must build the same path as zipFolderToPath's target: temp folder + "/IQBackupFolder" +
        // ".zip".
        return new Data.Builder().putString("status", "success")
                .putString("zipFilePath", Configuration.getCurrentZoneTempFolder()+"/IQBackupFolder.zip").build();
    }

    /**
     * Copies the given files and folders into the backup folder and zips that folder up
     *
     * @param pathList paths of the files and folders to back up
     */
    private synchronized void zipFilesToBackupFolder(String[] pathList) {

        //We first setup the path to where our backup folder will reside, which is the backup folder in the tmp folder of the current zone
        final String backupFolderName = "/IQBackupFolder";
        final String backupFolderPathStr = Configuration.getCurrentZoneTempFolder() + backupFolderName;
        String currentFilePath = "";

        //We read all the paths in the the pathlist and copy over all the files and folders that that matches the path to the
        //backup folder path
        for (int i = 0; i < pathList.length; i++) {
            currentFilePath = pathList[i];
            File currentFile = new File(currentFilePath);
            // Paths that do not exist are skipped without a log.
            if (currentFile.exists()) {
                try {
                    // Each source goes under its own name in the backup folder. Two sources with
                    // the same name write into the same destination.
                    copyDirectoryFiles(currentFilePath, backupFolderPathStr + "/" + currentFile.getName());
                } catch (Exception e) {
                    Log.d(TAG, "Exception while zipping up file : "+e.getMessage());
                }
            }
        }

        //Then finally we convert the backup folder that resides in the zone tem folder into a zipped file called
        //IQBackupFolder.zip
        final String fileOrFolderPath = Configuration.getCurrentZoneTempFolder() + backupFolderName;
        final String zipFolderPath = Configuration.getCurrentZoneTempFolder() + backupFolderName + ".zip";
        boolean outcome = zipFolderToPath(fileOrFolderPath, zipFolderPath);

        //If the zip action was successfull, we clear off the contents of the backup folder so that we don't leave
        //unzipped files on the zone if not, we delete off the zipped files
        if (outcome == true){
            File backFolder = new File(fileOrFolderPath);
            IQUtils.deleteFolderContent(backFolder);

            IQUtils.deleteFile(fileOrFolderPath);
        } else {
            IQUtils.deleteFile(zipFolderPath);
        }
    }

    /**
     * Method that actually zips up the folder specied in the zipDirectory parameter and save its output in the
     * zipPath parameter and it returns a boolean value indicating the success or failure of this action
     */
    private boolean zipFolderToPath(String zipDirectory, String zipPath) {

        FileOutputStream fDir = null;
        ZipOutputStream zipDirectoryStream = null;
        try {
            File srcDir = new File(zipDirectory);
            // The zip file is created here, before any entry is written. This is why a failure
            // leaves a file that the caller deletes.
            fDir = new FileOutputStream(zipPath);
            zipDirectoryStream = new ZipOutputStream(new BufferedOutputStream(fDir));

            byte data[];

            // If the backup folder is a plain file, it is stored as one entry named by its last
            // path component. If it does not exist, opening it throws and false is returned.
            if (srcDir.isDirectory() == false) {
                data = new byte[2048];
                String unmodifiedFilePath = zipDirectory;
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                BufferedInputStream bufferedFileInputStream = new BufferedInputStream(fi, 2048);
                try {
                    ZipEntry entry = new ZipEntry(getLastPathComponent(unmodifiedFilePath));
                    zipDirectoryStream.putNextEntry(entry);
                    int count;
                    while ((count = bufferedFileInputStream.read(data, 0, 2048)) != -1) {
                        zipDirectoryStream.write(data, 0, count);
                    }
                } finally {
                    bufferedFileInputStream.close();
                }

            } else {
                // 15 is the length of "/IQBackupFolder", so entries are named relative to the backup folder
                zipSubFolder(zipDirectoryStream, srcDir, srcDir.getParent().length()+15);
            }
            zipDirectoryStream.close();
            return true;
        }
        catch (Exception e){
            Log.d(TAG, "Exception while zipping up file : "+e.getMessage());
        }
        finally {
            closeQuietly(zipDirectoryStream);
            closeQuietly(fDir);
        }
        return false;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Recursively writes the files of the given folder to the zip stream, naming each entry by its path
     * without the first basePathLength characters
     */
    private void zipSubFolder(ZipOutputStream zipStream, File folder, int basePathLength) throws IOException {

        // listFiles gives null for a non-directory or on an I/O error; that folder then
        // contributes nothing.
        File[] listOfCurrentPathFiles = folder.listFiles();
        if (listOfCurrentPathFiles != null) {
            

            for (File currentFile : listOfCurrentPathFiles) {
                // Only files become entries, so empty folders do not appear in the zip.
                if (currentFile.isDirectory() == false) {

                    byte[] data;
                    data = new byte[2048];
                    String unmodifiedFilePath = currentFile.getPath();
                    // Example: parent "/z/tmp" gives 6 + 15 = 21, so
                    // "/z/tmp/IQBackupFolder/a/log.txt" becomes the entry "/a/log.txt".
                    String relativePath = unmodifiedFilePath
                            .substring(basePathLength);
                    FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                    BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                    try {
                        ZipEntry entry = new ZipEntry(relativePath);
                        zipStream.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, 2048)) != -1) {
                            zipStream.write(data, 0, count);
                        }
                    } finally {
                        origin.close();
                    }
                } else {
                    // The base length stays fixed, so nested entries keep their subfolder path.
                    zipSubFolder(zipStream, currentFile, basePathLength);
                }
            }

        }

    }

    /**
     * Method that returns the last string that comes after a slash that is passed to this method
     */
    private String getLastPathComponent(String str) {
        // Examples: "a/b/c.txt" gives "c.txt", and "a/b/" gives "b" because split drops trailing
        // empty strings. "/" splits to an empty array and gives "".
        String[] segments = str.split("/");
        if (segments.length == 0) return "";
        String lastPathComponent = segments[segments.length - 1];
        return lastPathComponent;
    }

    /**
     * Method that copies over the file or folder that is being passed to this method at its source path
     * and writes it out to the right destination path
     */
    private void copyDirectoryFiles(String sourcePath, String destination) {
        // Any failure is printed and swallowed, so the caller cannot tell that an item was left
        // out.
        try {
            File src = new File(sourcePath);
            File dest = new File(destination);
            if (src.isDirectory()) {

                // Directories are only created as parents of copied files, so an empty source
                // folder leaves no trace in the backup.
                String files[] = src.list();
                if (files != null) {
                    for (String file : files) {
                        //construct the src and dest file structure
                        File srcFile = new File(src, file);
                        File destFile = new File(dest, file);

                        //recursive copy
                        copyDirectoryFiles(srcFile.getPath(), destFile.getPath());
                    }
                }

            } else {
                copyFile(src, dest);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Method that takes in two file path parameters and copies over the content at the source path to the destination path
     * specified in the source and destination parameters respectively
     */
    private void copyFile(File source, File destination) throws IOException {
        // Builds the whole missing parent chain of the destination.
        if (destination.getParentFile().exists() == false){
            destination.getParentFile().mkdirs();
        }
        if (destination.exists() == false) {
            destination.createNewFile();
        }

        FileChannel src = null;
        FileChannel target = null;
        try
        {
            src = new FileInputStream(source).getChannel();
            // Opening a FileOutputStream truncates the destination, so an earlier copy is
            // replaced, not appended to.
            target = new FileOutputStream(destination).getChannel();
            target.transferFrom(src, 0, src.size());
        }
        catch (Exception e){
            Log.d("File Copying excep ", e.getMessage());
        }
        finally {
            // Copy errors are only logged above; the channels are closed here either way.
            if (src != null)
                src.close();
            if (target != null)
                target.close();
        }

    }

    /**
     * Method that initializes the IQZipFileWorker
     */
    public static void initIQZipFileWorker(SettingsActivity activity, IQZipCallBackHandler zipCallBackHandler){

        // Only the app install log is handed to the worker.
        String[] inputFilePathEntries = new String[]{Configuration.getAppInstallLogFilePath()};

        Data mInputData = new Data.Builder().putStringArray("filesToBeZipped", inputFilePathEntries).build();

        final OneTimeWorkRequest mRequest = new OneTimeWorkRequest.Builder(IQZipFileWorker.class).addTag(TAG)
                .setInputData(mInputData).build();
        WorkManager.getInstance(activity).enqueue(mRequest);

        // LiveData.observe must be called on the main thread. The observer follows the activity's
        // lifecycle and stops when the activity is destroyed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WorkManager.getInstance(activity).getWorkInfoByIdLiveData(mRequest.getId())
                            .observe(activity, new Observer<WorkInfo>() {
                                @Override
                                public void onChanged(WorkInfo workInfo) {
                                    // Only SUCCEEDED and FAILED reach the callback; other states
                                    // such as CANCELLED are ignored.
                                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                                        Log.d("Task Status", "Success");
                                        zipCallBackHandler.onSuccess(workInfo.getOutputData().getString("zipFilePath"));

                                    } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                                        Log.d("Task Status", "Failed");
                                        zipCallBackHandler.onFailed("Failed to Email zip file...Try Again Later!!!");
                                    }
                                }
                            });
                }
                catch (Exception e){
                    Log.d("Exception in zip file worker : ", e.getMessage());
                }
            }
        });
    }


    /**
     * Callback for the outcome of the zip work
     */
    public interface IQZipCallBackHandler {
        public void onSuccess(String zipFilePath);
        public void onFailed(String message);
    }
}
