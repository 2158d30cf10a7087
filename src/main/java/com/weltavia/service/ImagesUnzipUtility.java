/*
 * Extracts a zip archive into a destination folder and renames entries on the way. Names are
 * lowercased, POI tile archives are regrouped under poi_tiles, .png entries become icon.png inside
 * a folder of the same name, and content pages gain a .png extension. unzip opens the file and
 * delegates to unZipStream, which walks the entries in order and streams each file's bytes through
 * extractFile. Entries whose resolved path leaves the destination are skipped.
 */
package com.weltavia.service;

import com.weltavia.InquestLogcatHandler.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class ImagesUnzipUtility {
    private static final int BUFFER_SIZE = 4096;
    public static final String TAG = "ImagesUnzipUtility";

    /**
     * Extracts a zip file specified by the zipFilePath to a directory specified by
     * destDirectory (will be created if does not exists)
     *
     * @param zipFilePath
     * @param destDirectory
     * @throws IOException
     */

    public void unzip(String zipFilePath, String destDirectory, boolean isPoiTiles) throws IOException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            // Only the last folder is created here; the subfolders made with mkdirs in unZipStream
            // also create any missing parents.
            destDir.mkdir();
        }

        InputStream inputStream = new FileInputStream(zipFilePath);
        unZipStream(inputStream, destDirectory, isPoiTiles);
    }

    public void unZipStream(InputStream zipFile, String destDirectory, boolean isPoiTiles) throws IOException {
        // The destination is lowercased too, so every path built below from it and the lowercased
        // entry names is entirely lowercase.
        destDirectory = destDirectory.toLowerCase();
        try {
            File zipFolderDirectory = new File(destDirectory + File.separator + "streams");
            if (!zipFolderDirectory.exists()) {
                zipFolderDirectory.mkdirs();
            }
            File zipThumbnailFolderDirectory = new File(destDirectory + File.separator + "thumbnail");
            if (!zipThumbnailFolderDirectory.exists()) {
                zipThumbnailFolderDirectory.mkdirs();
            }
            File zipIconFolderDirectory = new File(destDirectory + File.separator + "appfiles");
            if (!zipIconFolderDirectory.exists()) {
                zipIconFolderDirectory.mkdirs();
            }
            // entries must stay inside the destination directory
            String destRoot = new File(destDirectory).getCanonicalPath() + File.separator;
            ZipArchiveInputStream in = new ZipArchiveInputStream(zipFile);
            try {
            ZipArchiveEntry entry = in.getNextZipEntry();
            while (entry != null) {
                String imagePath = entry.getName().toLowerCase();
                String separator = File.separator;
                // POI tile names with at least two hyphens lose their first folder, so a-b-c/x.jpg
                // becomes poi_tiles/x.jpg while tiles/x.jpg becomes poi_tiles/tiles/x.jpg; a
                // destination containing the fixed identifier keeps entry names unchanged.
                if (isPoiTiles && !destDirectory.contains("0b52fb2b-b3d5-e711-a546-065cdbb7dfd5")) {
                    String[] parts = imagePath.split("\\s*-\\s*");
                    List<String> extractImagePath = Arrays.asList(parts);
                    if (extractImagePath.size() > 2) {
                        imagePath = imagePath.substring(imagePath.indexOf("/") + 1);
                    }
                    imagePath = "poi_tiles/" + imagePath;
                }
                // A .png anywhere after the first character maps to a folder, so apps/logo.png
                // becomes destDirectory/apps/logo/icon.png.
                if (imagePath.indexOf(".png") > 0) {
                    // presumably its icon so proceed accordingly
                    imagePath = destDirectory + File.separator + imagePath.replace(".png", "") + File.separator + "icon.png";
                } else if (imagePath.indexOf("contentpages") > -1) {
                    imagePath = destDirectory + File.separator + imagePath + ".png";
                } else {
                    imagePath = destDirectory + File.separator + imagePath;
                }
                File file = new File(imagePath);
                // The canonical path resolves .. segments and links, so an entry such as ../x is
                // dropped rather than written outside destRoot.
                if (!file.getCanonicalPath().startsWith(destRoot)) {
                    entry = in.getNextZipEntry();
                    continue;
                }

                String path = file.getParent();
                File fileToUpdate = new File(path);
                if (!fileToUpdate.exists()) {
                    fileToUpdate.mkdirs();
                }
                // Directory entries only get their parent created; for a file entry, the data is
                // read from the archive stream's current entry.
                if (!entry.isDirectory()) {
                    // if the entry is a file, extracts it
                    extractFile(in, imagePath);
                }
                entry = in.getNextZipEntry();
            }
            } finally {
                in.close();
            }
        } catch (UnsupportedZipFeatureException e) {
            e.getFeature();
            Log.e(TAG,"UnsupportedZipFeatureException",e);
        }
    }

    /**
     * Extracts a zip entry (file entry)
     *
     * @param zipIn
     * @param filePath
     * @throws IOException
     */
    private void extractFile(ZipArchiveInputStream zipIn, String filePath) throws IOException {
        // Paths starting with a dot, or with a /. segment after the first character, are skipped,
        // which leaves hidden files and dot folders unextracted, and the entry's bytes are not
        // read.
        if (filePath.indexOf("/.") <= 0 && filePath.startsWith(".") == false) {
            File destFile = new File(filePath);
            File parentDir = new File(destFile.getParent());
            if (parentDir.isDirectory()) {
                parentDir.mkdirs();
            }
            destFile.createNewFile();


            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
            try {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            // read returns -1 at the end of the current entry rather than of the whole archive, so
            // this loop copies exactly one file.
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);

            }
            } finally {
                bos.close();
            }
        }
    }
}
