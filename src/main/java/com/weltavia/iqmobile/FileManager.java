/*
 * Extracts zip archives into a folder named after the archive and writes only entries whose
 * canonical path stays inside that folder. Both extract methods stream each entry through a
 * 2048-byte buffer. Both end at the first read or write error, one ignoring it and one logging it,
 * so a partly extracted folder can remain.
 */
package com.weltavia.iqmobile;

import com.weltavia.InquestLogcatHandler.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileManager {
    public static final String TAG = "FileManager";

    private static final int BUFFER = 2048;
    
    /**
     * Unpacks sourceLocation/zipped_file into targetLocation plus the file name minus its last
     * four characters. targetLocation is joined without a separator, so it needs a trailing slash:
     * "/data/out/" and "pkg.zip" give "/data/out/pkg/".
     */
    public void extractZipFilesFromDir(String zipped_file, String targetLocation, String sourceLocation) {
    	
    	int size;
         byte[] buffer = new byte[BUFFER];

         String org_file = sourceLocation + "/"+  zipped_file;
         String target_file = targetLocation + zipped_file.substring(0, (zipped_file.length() - 4));
         String newPath = target_file + "/";

         // mkdir creates only the last path level, so the parent must already exist; directory
         // entries below use the same single-level call.
         new File(newPath).mkdir();

         try (FileInputStream fis = new FileInputStream(
                     org_file);
              ZipInputStream zis = new ZipInputStream(fis)) {
             ZipEntry ze = null;

             while ((ze = zis.getNextEntry()) != null) {
                 if (!isInsideDir(new File(newPath + ze.getName()), newPath)) {
                     Log.e(TAG, "Skipping zip entry outside target directory: " + ze.getName());
                     continue;
                 }
                 if (ze.isDirectory()) {
                     String foldername = newPath + ze.getName() + "/";
                     new File(foldername).mkdir();
                     continue;
                 }

                 try (FileOutputStream fout = new FileOutputStream(
                         newPath + ze.getName())) {
                     while ((size = zis.read(buffer, 0, BUFFER)) != -1) {
                         fout.write(buffer, 0, size);
                     }
                     zis.closeEntry();
                     fout.close();
                 }
             }
         } catch (IOException e) {
             // Don't throw if unable to extract zip
         }

	}
    
    public void extractZipFiles(String zipfile) {
    	
    	ZipInputStream zis = null;
   	
    	try {
        
    		int size;
            
    		byte[] buffer = new byte[BUFFER];

            // The output folder sits beside the archive: "/sdcard/a/pkg.zip" gives filename "pkg"
            // and newPath "/sdcard/a/pkg/", dropping the last four characters as the extension.
            String zipFileLocation = zipfile;
            String filename = zipFileLocation.substring(zipFileLocation.lastIndexOf("/")+1,zipFileLocation.length() -4);
            String newPath = zipFileLocation.substring(0, zipFileLocation.lastIndexOf("/")+1) + filename +"/";

            new File(newPath).mkdir();

            try {
                FileInputStream fis = new FileInputStream(zipFileLocation);
                zis = new ZipInputStream(fis);
                ZipEntry ze = null;

                while ((ze = zis.getNextEntry()) != null) {
                    if (!isInsideDir(new File(newPath + ze.getName()), newPath)) {
                        Log.e(TAG, "Skipping zip entry outside target directory: " + ze.getName());
                        continue;
                    }
                    if (ze.isDirectory()) {
                        String foldername = newPath + ze.getName() + "/";
                        new File(foldername).mkdir();
                        continue;
                    }

                    try (FileOutputStream fout = new FileOutputStream(newPath + ze.getName())) {
                        while ((size = zis.read(buffer, 0, BUFFER)) != -1) {
                            fout.write(buffer, 0, size);
                        }
                        zis.closeEntry();
                    }
                }
            } catch (FileNotFoundException e) {

       	     Log.e(TAG, "FileNotFoundException", e);

            } catch (IOException e) {

            	Log.e(TAG, "IOException", e);
            }
    	}
    	
    	finally{
    		// Runs on every exit path, so the stream opened above is released even after an error.
    		IQUtils.closeQuietly(zis);
    	}
   

	}

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The prefix
     * gets a trailing separator so that a sibling such as "/a/pkg2" does not pass for base
     * "/a/pkg". An entry that resolves to the base itself is accepted.
     */
    private static boolean isInsideDir(File file, String baseDir) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
}
