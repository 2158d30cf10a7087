package com.weltavia.service;

import com.weltavia.iqmobile.IQUtils;

import java.io.File;

/**
 * To add files in the app queued files folder.
 */
public class FileStorageService {

    /**
     * This method is used to copy a file into the app queued file folder.
     *
     * @param sourceFileName : source file path
     * @param targetFileName : destination file name
     * @return queued file local path
     */
    public static String moveFileToQueue(String sourceFileName, String targetFileName) {
        // mkdir creates only the last folder, so the parent of the queue folder must already
        // exist.
        String queuedFilesFolder = Configuration.getQueuedFilesFolder();
        File queueFile = new File(queuedFilesFolder);
        if (!queueFile.exists()) {
            queueFile.mkdir();
        }
        String targetPath = Configuration.getQueuedFilePath(targetFileName);
        // The source is copied, not moved; the original file stays where it was.
        IQUtils.copyFile(sourceFileName, targetPath);
        return targetPath;
    }

    /**
     * This will copy/move existing file in queue to new filename in queue.
     *
     * @param fromFileName context pathfrom file name
     * @param toFileName   context to File Name
     * @return new moved file local path
     */
    public static String copyFileInQueue(String fromFileName, String toFileName) {
        String queuedFilesFolder = Configuration.getQueuedFilesFolder();
        File queueFile = new File(queuedFilesFolder);
        if (!queueFile.exists()) {
            queueFile.mkdir();
        }
        String targetPath = Configuration.getQueuedFilePath(toFileName);
        String fromFilePath = Configuration.getQueuedFilePath(fromFileName);
        IQUtils.copyFile(fromFilePath, targetPath);
        // Removing the source after the copy makes this a move within the queue. The result of
        // delete is ignored.
        new File(fromFilePath).delete();
        return targetPath;
    }

    public static File[] getFilesFromQueue() {
        String queuedFilesFolder = Configuration.getQueuedFilesFolder();
        File queueFile = new File(queuedFilesFolder);
        // listFiles returns null when the queue folder does not exist or is not a directory.
        return queueFile.listFiles();
    }
}
