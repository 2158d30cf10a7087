/*
 * Renders PDF pages to PNG files with PlugPDF. The whole file is read into memory, opened with an
 * empty password and flattened. Each page index in [start, end) is then sized from 72-DPI units to
 * the requested DPI, drawn into a bitmap and written as PNG. After the loop, PDFHelper tasks write
 * the same bitmaps to the same paths again on a thread pool, and the call waits for all of them.
 * getThumbnail draws only the first page into a fixed 256x256 bitmap.
 */
package com.weltavia.pdftoimagelibrary;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import com.epapyrus.plugpdf.core.PDFDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class PlugPdfConverter implements PdfToImageConverter {

    private static final String TAG = "PdfToImage";

    private void convertPages(String filepath, String outputPath, int dpi, int startpageNum, int endPageNum, Map<String, String> pageNames) throws Exception {

        File baseDirPath = new File(outputPath);
        if(!baseDirPath.exists()){
            baseDirPath.mkdirs();
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filepath);
            // available() serves as the file length here; an empty file renders nothing and raises
            // no error.
            int size = inputStream.available();
            byte[] data;

            if (size > 0) {

                data = new byte[size];
                inputStream.read(data);
                PDFDocument pdfDocument = new PDFDocument(data, size, "");
                pdfDocument.flattenAnnots();
                List<PDFHelper> tasks = new ArrayList<PDFHelper>();
                // i is a zero-based page index while file names use i + 1, so start 0 and end 3
                // give _P1.png, _P2.png and _P3.png.
                for (int i = startpageNum; i < endPageNum; i++) {
                    String imageName =
                            String.format("_P%s.png", getPageName(i + 1, pageNames));
                    File targetFile = new File(baseDirPath, imageName);
                    String targetAbsPath = targetFile.getAbsolutePath();
                    Log.i(TAG, targetAbsPath);
                    PointF pageSize = pdfDocument.getPageSize(i);
                    // Page size is treated as 72-DPI units: 595x842 at dpi 150 scales by 150/72 to
                    // 1239.58x1754.17, and the int casts below truncate that to 1239x1754. Pages
                    // wider or taller than A2 use 75 DPI from getDPI instead.
                    pageSize = DpiHelper.convertDPI(pageSize, 72, DpiHelper.getDPI(pageSize, dpi));
                    int width = (int) pageSize.x;
                    int height = (int) pageSize.y;
                    // RGB_565 has no alpha channel and uses two bytes per pixel.
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    pdfDocument.drawPage(i, bitmap, width, height, 0, 0, width, height);
                    Log.i(TAG, targetAbsPath);
                    FileOutputStream fos = new FileOutputStream(new File(targetAbsPath));
                    try {
                        // PNG is lossless, so the quality hint is ignored; the same path is
                        // written again by this page's task after the loop.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        tasks.add(new PDFHelper(bitmap, targetAbsPath));
                    } finally {
                        fos.close();
                    }
                }
                ExecutorService executor = Executors.newCachedThreadPool();
                // invokeAll returns once every task has finished; get rethrows a task's
                // RuntimeException wrapped in ExecutionException, so one failed page ends the
                // whole call with an exception.
                for (Future<JSONObject> future : executor.invokeAll(tasks)) {
                    future.get();
                }
                executor.shutdown();
                pdfDocument.release();

            }
            inputStream.close();

        } catch (Exception e) {
            throw e;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

    }


    @Override
    public void convertPages(String filepath, String outputPath, int dpi, int startPageNum, Map<String, String> pageNames) throws Exception {
        // The range covers one page per name: start 2 with three names renders indices 2 to 4,
        // looked up under keys "3", "4" and "5".
        int endPageNum = startPageNum + pageNames.size();
        convertPages(filepath, outputPath, dpi, startPageNum, endPageNum, pageNames);
    }

    @Override
    public void convertPages(String filepath, String outputPath, int dpi, int startpageNum, int endPageNum) throws Exception {
        // Null pageNames makes getPageName use the page number itself.
        convertPages(filepath, outputPath, dpi, startpageNum, endPageNum, null);
    }


    @Override
    public Bitmap getThumbnail(String filepath) throws Exception {
        InputStream inputStream;
            inputStream = new FileInputStream(filepath);
            try {
            int size = inputStream.available();
            byte[] data;

            if (size > 0) {
                data = new byte[size];
                inputStream.read(data);
                PDFDocument pdfDocument = new PDFDocument(data, size, "");
                pdfDocument.flattenAnnots();
                Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
                // The first page is scaled to fill all 256x256 pixels whatever its aspect ratio;
                // an empty file returns null.
                pdfDocument.drawPage(0, bitmap, 256, 256, 0, 0, 256, 256);
                pdfDocument.release();
                return bitmap;
            }
            return null;
            } finally {
                inputStream.close();
            }
    }

    /**
     * Implements Callable so invokeAll can run it; call delegates to run and always returns null.
     */
    private static class PDFHelper implements Runnable, Callable<JSONObject> {
        Bitmap data;
        String desPath;

        public PDFHelper(Bitmap data, String desPath) {
            this.data = data;
            this.desPath = desPath;
        }

        @Override
        public JSONObject call() throws Exception {
            this.run();
            return null;
        }

        @Override
        public void run()  {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(new File(desPath));

                // compress returns false on failure, which becomes an IOException here and a
                // RuntimeException below.
                if (!data.compress(Bitmap.CompressFormat.PNG, 85, fos)) {
                    throw new IOException("Could not write " + desPath);
                }
                Log.i(TAG, "image saved");

                fos.close();
                // Cleared after closing so the finally block does not close the stream a second
                // time.
                fos = null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

    }

    private String getPageName(int pageNo, Map<String, String> pageNames) {
        // An empty map is treated like null, so names fall back to the page number.
        if (pageNames != null && pageNames.size() > 0) {
            return pageNames.get(String.valueOf(pageNo));
        }
        return String.valueOf(pageNo);
    }

}
