/*
 * Extracts zip archives into a destination directory, reading one entry at a time from a
 * ZipInputStream. Each entry's path is canonicalised and checked against the destination before
 * anything is written. Extraction stops with IOException at the first entry that would land
 * outside it. For BIM archives, PNG entries are redirected to the zone thumbnail cache, and
 * extractFile skips paths containing a dot-prefixed segment.
 */
package com.weltavia.service;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtility {
    /**
     * Chunk size used when copying each entry's bytes to disk.
     */
    private static final int BUFFER_SIZE = 4096;

    /***
     * Extracts a zip file specified by the zipFilePath to a directory specified by
     * destDirectory (will be created if does not exists)
     *
     * @param zipFilePath
     * @param destDirectory
     * @throws IOException
     */
    public void unzip(SupportedSources source, String zipFilePath, String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        // mkdir creates only the last directory level.
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        // The file stream is closed when unZipStream closes the ZipInputStream that wraps it.
        unZipStream(source, new FileInputStream(zipFilePath), destDirectory);

    }

    public void unZipStream(SupportedSources source, InputStream stream, String destDirectory) throws IOException {

        ZipInputStream zipIn = new ZipInputStream(stream);
        try {
            File destBase = new File(destDirectory + File.separator);
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null) {
                String filePath = destDirectory + File.separator + entry.getName();
                // The check uses the path before any BIM redirect is applied.
                if (!isInsideDirectory(destBase, new File(filePath))) {
                    zipIn.close();
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (!entry.isDirectory()) {
                    // if the entry is a file, extracts it
                    String name = entry.getName().toLowerCase();
                    // The name is lowercased first, so "Views/A.PNG" matches and becomes the key
                    // "views/a" once every ".png" is removed. A name starting with ".png" does not
                    // match, because indexOf must be above 0.
                    if (source == SupportedSources.BIM && name.indexOf(".png") > 0) {
                        filePath = Configuration.getCurrentZoneThumbnailCache(name.replace(".png", ""));
                    }
                    extractFile(zipIn, filePath);
                } else {
                    // if the entry is a directory, make the directory
                    File dir = new File(filePath);
                    dir.mkdir();
                }
                // closeEntry skips any unread bytes, for example of a skipped hidden file, so the
                // next entry starts at its own data.
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } finally {
            zipIn.close();
        }

    }

    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The destination itself counts as inside.
        if (targetPath.equals(basePath)) {
            return true;
        }
        // Appending the separator keeps sibling prefixes from matching: with base "/d/out",
        // "/d/outside/x" fails while "/d/out/x" passes.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }

    /***
     * Extracts a zip entry (file entry)
     *
     * @param zipIn
     * @param filePath
     * @throws IOException
     */
    private void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        // Paths starting with "." or containing "/." after their first character, such as
        // "/d/.git/config", are skipped without writing.
        if (filePath.indexOf("/.") > 0 || filePath.startsWith(".")) {
            return;
        }
        File f = new File(filePath);
        File parentDir = new File(f.getParent());
        if (!parentDir.isDirectory()) {
            parentDir.mkdirs();
        }
        // An existing file makes createNewFile return false, and FileOutputStream then truncates
        // it, so existing files are overwritten.
        f.createNewFile();
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
        try {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read;
            // read returns -1 at the end of the current entry, not of the whole archive.
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        } finally {
            bos.close();
        }
    }

    /**
     * Only BIM changes extraction; UNKNOWN and CHECKLIST_TEMPLATES extract every entry under the
     * destination.
     */
    public enum SupportedSources {

        UNKNOWN,
        BIM,
        CHECKLIST_TEMPLATES
    }
}
